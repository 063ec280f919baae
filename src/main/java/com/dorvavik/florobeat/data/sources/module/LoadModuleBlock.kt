package com.dorvavik.florobeat.data.sources.module

import com.dorvavik.florobeat.data.TrackLog

/** Create an engine for the module and register a new pool for it. Re-loading replaces the old pool. */
internal suspend fun loadModuleBlock(jsCode: String, fetchBase: String?, moduleId: String): Result<Unit> {
    // A failed engine build leaves the pools map untouched, so any earlier pool for moduleId stays
    // registered.
    return runCatching { QuickJsExecutor.newEngine(jsCode, fetchBase) }
        .onSuccess { js ->
            val pool = QuickJsExecutor.Pool(jsCode, fetchBase)
            // This first engine seeds the pool, counted as started and made, then offered as idle.
            pool.started = 1
            pool.made += js
            pool.free.trySend(js)

            // Swap in the new Pool under the engine lock.
            synchronized(QuickJsExecutor.engineLock) { QuickJsExecutor.pools[moduleId] = pool }
        }
        .onFailure { e ->
            TrackLog.e("FloroBeat", "  ✗ loadModule FAILED for $moduleId: ${e.message}", e)
        }
        .map { }
}
