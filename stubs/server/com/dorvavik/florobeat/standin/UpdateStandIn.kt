// Stand-in for the app's update feed: GitHub's latest-release API (/repos/{owner}/{repo}/releases/latest)
// for the app's repository, and the download of the release's APK. It holds one release, newer
// than the app's own version; its APK is a small zip (an APK is one) made here and served whole.
package com.dorvavik.florobeat.standin

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val VERSION = "1.1.0"

private val APK: ByteArray by lazy {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
        zip.write("versionName=$VERSION".toByteArray())
        zip.closeEntry()
    }
    bytes.toByteArray()
}

fun Route.updateFeed(base: String) {
    get("/repos/{owner}/{repo}/releases/latest") {
        val name = "${call.parameters["repo"]}-$VERSION.apk"
        val release = j(
            "tag_name" to "v$VERSION",
            "name" to VERSION,
            "body" to "Smoother lyrics and a faster start.",
            "assets" to listOf(j("name" to name, "size" to APK.size, "browser_download_url" to "$base/releases/download/v$VERSION/$name")),
        )
        call.respondText(release.toString(), ContentType.Application.Json)
    }
    get("/releases/download/v$VERSION/{file}") {
        call.respondBytes(APK, ContentType.parse("application/vnd.android.package-archive"))
    }
}
