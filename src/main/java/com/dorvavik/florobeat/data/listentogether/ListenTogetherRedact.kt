package com.dorvavik.florobeat.data.listentogether

// Strip anything secret-shaped before an error ends up in a visible log line.
// Longest handles go first so a shorter one never cuts into a longer match.
internal fun ListenTogether.redact(msg: String?): String? {
    if (msg == null) return null
    var s: String = msg
    for (h in secretHandles.sortedByDescending { it.length }) {
        // Replaces every occurrence, so a handle logged twice is masked both times.
        s = s.replace(h, "[redacted]")
    }
    return s
}
