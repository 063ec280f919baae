package com.dorvavik.florobeat.ui.screens

import android.content.Context
import com.dorvavik.florobeat.R

/** "3 months", for the backup export and import messages. */
internal fun countOfMonths(context: Context, months: Int): String =
    context.resources.getQuantityString(R.plurals.listening_month_count, months, months)
