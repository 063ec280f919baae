package com.dorvavik.florobeat.data.stats

import androidx.annotation.StringRes
import com.dorvavik.florobeat.R

/** The stretch of listening a Replay summary covers; stats are kept per calendar month. */
enum class ReplayPeriod(@StringRes val label: Int) {
    THIS_MONTH(R.string.this_month),
    ALL_TIME(R.string.all_time),
}
