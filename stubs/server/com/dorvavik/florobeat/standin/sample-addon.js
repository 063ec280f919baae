// Sample addon module (stand-in): what a user-added source looks like. The app loads it into
// QuickJS and calls its exports with string arguments; each asks the addon's backend (beside the
// manifest, on the stand-in server) and hands back its answer as a string.

async function get(path) {
    const r = await fetch(path);
    if (r.status === 404) return "";
    if (!r.ok) throw new Error("backend answered HTTP " + r.status + " for " + path);
    return await r.text();
}

// A JSON array of {id, title, artist, album, duration, quality}.
export async function search(query, limit, waitForAll) {
    return await get("api/search?q=" + encodeURIComponent(query) + "&limit=" + limit);
}

// quality is "lossless", "best" or a bitrate cap in kbps; a JSON stream, or "" when there is none.
export async function stream(id, quality) {
    return await get("api/stream?id=" + encodeURIComponent(id) + "&quality=" + quality);
}

export async function health() {
    const answer = await get("api/ping");
    console.info("sample addon backend:", answer);
    return answer;
}
