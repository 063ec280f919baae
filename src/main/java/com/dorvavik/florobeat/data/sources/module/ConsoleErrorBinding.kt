package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.binding.FunctionBinding
import com.dorvavik.florobeat.data.TrackLog

/** Binding: logs its arguments, joined by spaces, at ERROR. */
class ConsoleErrorBinding : FunctionBinding<Any> {
    override fun invoke(args: Array<Any?>): Any {
        // The [JS-ERR] prefix marks script errors under the shared FloroBeat tag.
        val msg = args.joinToString(" ") { it?.toString() ?: "null" }
        TrackLog.e("FloroBeat", "[JS-ERR] $msg")
        return Unit
    }
}
