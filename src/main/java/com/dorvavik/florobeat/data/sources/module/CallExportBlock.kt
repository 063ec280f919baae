package com.dorvavik.florobeat.data.sources.module

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Acquires a VM for the module from the pool, calls the exported function on it and
 * hands the VM back to the pool afterwards.
 *
 * A failure to acquire the VM yields a failed Result (cancellation is rethrown);
 * errors thrown by the call itself propagate after the VM has been released.
 */
internal class CallExportBlock(
    private val moduleId: String,
    private val pool: QuickJsExecutor.Pool,
    private val functionName: String,
    private val args: List<String>,
) : suspend (CoroutineScope) -> Result<String> {
    override suspend fun invoke(scope: CoroutineScope): Result<String> {
        val js = try {
            QuickJsExecutor.acquire(moduleId, pool)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving a
            // failed Result.
            if (e is CancellationException) throw e
            return Result.failure(e)
        }
        try {
            return QuickJsExecutor.callOn(js, moduleId, functionName, args)
        } finally {
            // trySend does not suspend, so the VM is handed back on both success and failure
            // without waiting.
            pool.free.trySend(js)
        }
    }
}
