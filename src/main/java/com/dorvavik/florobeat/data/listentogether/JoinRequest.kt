/*
 * Serializable join payload in which avatarUrl is nullable and is null when not given.
 */
package com.dorvavik.florobeat.data.listentogether

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val userId: String,
    val deviceId: String,
    val displayName: String,
    val avatarUrl: String? = null,
)
