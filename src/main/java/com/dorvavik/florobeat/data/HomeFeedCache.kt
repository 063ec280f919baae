package com.dorvavik.florobeat.data

import android.content.Context
import com.dorvavik.florobeat.data.model.HomeShelf
import com.dorvavik.florobeat.data.model.ShelfItem
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The last home feed on disk, so the next start shows it at once while the network refresh runs. */
object HomeFeedCache {

    private var file: File? = null

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, "home_feed.json")
    }

    /** The saved shelves, or null when nothing (readable) was saved. */
    fun loadCached(): List<HomeShelf>? {
        val f = file?.takeIf { it.exists() } ?: return null
        return runCatching {
            Json.parseToJsonElement(f.readText()).jsonArray.map { s ->
                val shelf = s.jsonObject
                HomeShelf(
                    title = shelf.str("title").orEmpty(),
                    items = shelf["items"]!!.jsonArray.map { i ->
                        val item = i.jsonObject
                        ShelfItem(
                            title = item.str("title").orEmpty(),
                            subtitle = item.str("subtitle").orEmpty(),
                            thumbnailUrl = item.str("thumbnailUrl"),
                            videoId = item.str("videoId"),
                            browseId = item.str("browseId"),
                            playlistId = item.str("playlistId"),
                        )
                    },
                    subtitle = shelf.str("subtitle"),
                )
            }
        }.onFailure { DebugLog.w("FloroBeat", "home cache unreadable", it) }.getOrNull()
    }

    fun saveCache(shelves: List<HomeShelf>) {
        val f = file ?: return
        val json: JsonArray = buildJsonArray {
            shelves.forEach { shelf ->
                addJsonObject {
                    put("title", shelf.title)
                    put("subtitle", shelf.subtitle)
                    putJsonArray("items") {
                        shelf.items.forEach { item ->
                            addJsonObject {
                                put("title", item.title)
                                put("subtitle", item.subtitle)
                                put("thumbnailUrl", item.thumbnailUrl)
                                put("videoId", item.videoId)
                                put("browseId", item.browseId)
                                put("playlistId", item.playlistId)
                            }
                        }
                    }
                }
            }
        }
        // Written aside and renamed, so a crash mid-write leaves the previous feed readable.
        runCatching {
            val tmp = File(f.path + ".tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(f)
        }.onFailure { DebugLog.w("FloroBeat", "home cache not saved", it) }
    }

    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
}
