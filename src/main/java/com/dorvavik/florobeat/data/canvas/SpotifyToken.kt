package com.dorvavik.florobeat.data.canvas

import android.content.Context
import android.content.SharedPreferences

/** Where the canvas lookups' access token is kept between starts. */
object SpotifyToken {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("spotify_token", Context.MODE_PRIVATE)
    }
}
