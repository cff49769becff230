package com.aldeto.screencheck.core

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Deterministic JSON serialization with sorted object keys, so two encodes of the same value
 * produce identical output.
 */
object SCJsonSorted {

    /** Pretty-printed JSON of [value] with all object keys recursively sorted ascending. */
    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String {
        val element = SCJson.encodeToJsonElement(serializer, value)
        return SCJsonPretty.encodeToString(JsonElement.serializer(), element.sort())
    }

    /**
     * Keys sort by String natural order, which is case-sensitive; array elements keep their order,
     * and only objects nested inside them get sorted.
     */
    private fun JsonElement.sort(): JsonElement = when (this) {
        is JsonObject -> JsonObject(
            toSortedMap().mapValues { (_, v) -> v.sort() },
        )
        is JsonArray -> JsonArray(map { it.sort() })
        else -> this
    }
}
