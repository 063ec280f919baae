package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.dorvavik.florobeat.data.TrackLog

/**
 * Console logging bindings – forward JavaScript console output to TrackLog.
 */
/** Binding: logs its arguments, joined by spaces, at DEBUG. */
class ConsoleDebugBinding : FunctionBinding<Any> {
    override fun invoke(args: Array<Any?>): Any {
        // Null arguments print as "null", so the arguments ("a", null) are logged as "a null".
        val msg = args.joinToString(" ") { it?.toString() ?: "null" }
        TrackLog.d("FloroBeat", "[JS] $msg")
        return Unit
    }
}
