/*
 * Describes one party member as a serializable value; decoding uses the listed defaults for absent
 * fields.
 */
package com.dorvavik.florobeat.data.listentogether

import kotlinx.serialization.Serializable

/**
 * Only memberId lacks a default, so decoding fails when it is absent.
 */
@Serializable
data class PartyMember(
    val memberId: String,
    val userId: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val isHost: Boolean = false,
    val connected: Boolean = false,
    val joinedAtMs: Long = 0,
    val lastSeenMs: Long = 0,
)
