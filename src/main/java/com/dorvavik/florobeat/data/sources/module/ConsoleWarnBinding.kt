package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.dorvavik.florobeat.data.TrackLog

/** Binding: logs its arguments, joined by spaces, at WARN. */
class ConsoleWarnBinding : FunctionBinding<Any> {
    override fun invoke(args: Array<Any?>): Any {
        // Null arguments print as "null"; the [JS-WARN] prefix marks script output.
        val msg = args.joinToString(" ") { it?.toString() ?: "null" }
        TrackLog.w("FloroBeat", "[JS-WARN] $msg")
        return Unit
    }
}
