/*
 * Subscribes to or unsubscribes from each topic to match the setting; each topic is tried on its
 * own, so one failure is logged and the rest still sync.
 */
package com.dorvavik.florobeat.notifications

import com.dorvavik.florobeat.data.DebugLog
import pushmessaging.PushMessaging

/** Keeps the push topics in line with the push-notifications setting. */
object NotificationTopicManager {
    private val TOPICS = listOf("updates")

    fun syncSubscriptions(enabled: Boolean) {
        for (topic in TOPICS) {
            runCatching { if (enabled) PushMessaging.subscribe(topic) else PushMessaging.unsubscribe(topic) }
                .onFailure { DebugLog.w("FloroBeat", "push topic $topic not synced", it) }
        }
    }
}
