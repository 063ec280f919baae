// Stand-in helper: builds the JSON replies of the stand-in services from plain Kotlin values.
package com.dorvavik.florobeat.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A JSON object of [p]; null values are left out, as the services leave out absent fields. */
fun j(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { el(it) })
    else -> error("no JSON form for ${v::class}")
}

/** The string at [path] (object keys) under this element, or null. */
fun JsonElement?.str(vararg path: String): String? {
    var e = this
    for (k in path) e = (e as? JsonObject)?.get(k)
    return (e as? JsonPrimitive)?.contentOrNull
}

fun JsonElement?.at(vararg path: String): JsonElement? {
    var e = this
    for (k in path) e = (e as? JsonObject)?.get(k)
    return e
}

val JsonElement?.strs: List<String> get() = (this as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
