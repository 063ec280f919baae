package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.binding.AsyncFunctionBinding
import kotlinx.coroutines.delay

/** Async binding: waits for the milliseconds given as the second argument, then returns "0". */
class DelayBinding : AsyncFunctionBinding<String> {
    override suspend fun invoke(args: Array<Any?>): String {
        // Index 1 holds the milliseconds; a missing or non-numeric value means no wait.
        delay(args.getOrNull(1)?.toString()?.toLongOrNull() ?: 0L)
        return "0"
    }
}
