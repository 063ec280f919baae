package com.dorvavik.florobeat.data.lyrics

/** Where a lyric line sits horizontally. */
enum class LyricAlignment { Start, End }
