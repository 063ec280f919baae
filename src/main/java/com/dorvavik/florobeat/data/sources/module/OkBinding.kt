package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.binding.AsyncFunctionBinding

/** Async binding that does nothing and returns "ok". */
class OkBinding : AsyncFunctionBinding<String> {
    /**
     * Arguments are ignored and the call always completes with "ok".
     */
    override suspend fun invoke(args: Array<Any?>) = "ok"
}
