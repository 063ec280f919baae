package com.dorvavik.florobeat.notifications

import android.content.Context
import com.dorvavik.florobeat.data.DebugLog
import pushmessaging.PushMessaging

/** Registers this install with the push service; its token is what the server addresses. */
object FcmTokenManager {
    var token: String? = null
        private set

    fun init(context: Context) {
        PushMessaging.init(context)
        token = runCatching { PushMessaging.token() }
            .onFailure { DebugLog.w("FloroBeat", "push token unavailable", it) }
            .getOrNull()
    }
}
