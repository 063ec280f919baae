package com.dorvavik.florobeat.ui.components

/**
 * One transient queue notice. [id] is the host's content key, so two notices with the same
 * [message] but different ids are animated as different contents.
 */
data class QueueActionNotice(
    val id: Int,
    val message: String,
)
