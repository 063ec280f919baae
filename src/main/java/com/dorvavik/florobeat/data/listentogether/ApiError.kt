/*
 * Serializable error body in which the JSON key "error" fills code, and fields left out of the
 * JSON take their defaults.
 */
package com.dorvavik.florobeat.data.listentogether

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    @SerialName("error") val code: String = "",
    val message: String = "",
)
