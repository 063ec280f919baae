package com.dorvavik.florobeat.data.canvas

import android.content.Context
import java.io.File

/** Where looping canvas videos are kept, under the app's cache so the system may reclaim them. */
object CanvasCache {
    var dir: File? = null
        private set

    fun init(context: Context) {
        dir = File(context.cacheDir, "canvas").apply { mkdirs() }
    }
}
