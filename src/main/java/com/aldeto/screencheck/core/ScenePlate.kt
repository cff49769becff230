/*
 * Models the background scene as one of three variants and converts it to and from a single JSON
 * object keyed by a "kind" string. Encoding writes the kind, then either a "preset" or a "file"
 * entry, each encoded through SCJson. Decoding reads the kind first and then chooses both the
 * variant and which entry to parse. Only JSON formats are supported, because the decoder is cast
 * to JsonDecoder.
 */
package com.aldeto.screencheck.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The scene behind the talent: either a [Preset] (no file), a [Photo] still, or a [Video]
 * moving plate, the latter two backed by a [ScenePlateFile].
 */
@Serializable(with = ScenePlate.Serializer::class)
sealed class ScenePlate {
    data class Preset(val preset: PrevisBackgroundPreset) : ScenePlate()
    data class Photo(val file: ScenePlateFile) : ScenePlate()
    data class Video(val file: ScenePlateFile) : ScenePlate()

    /** Display label (preset title or the file name). */
    val title: String
        get() = when (this) {
            is Preset -> this.preset.title
            is Photo -> this.file.name
            is Video -> this.file.name
        }

    /** Serialized kind discriminator. */
    val kind: String
        get() = when (this) {
            is Preset -> "preset"
            is Photo -> "photo"
            is Video -> "video"
        }

    /** The attached file, if any. */
    val plateFile: ScenePlateFile?
        get() = when (this) {
            is Preset -> null
            is Photo -> this.file
            is Video -> this.file
        }

    object Serializer : KSerializer<ScenePlate> {
        /**
         * Reuses JsonObject's descriptor, which matches the JsonObject serializer used for writing
         * at the end of serialize and the raw element read in deserialize.
         */
        override val descriptor: SerialDescriptor =
            JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ScenePlate) {
            // A Photo becomes {"kind":"photo","file":{...}} and a Preset becomes
            // {"kind":"preset","preset":...}, so each object carries exactly one payload key
            // besides kind.
            val obj = buildJsonObject {
                put("kind", value.kind)
                when (value) {
                    is Preset -> put(
                        "preset",
                        SCJson.encodeToJsonElement(PrevisBackgroundPreset.serializer(), value.preset),
                    )
                    is Photo -> put(
                        "file",
                        SCJson.encodeToJsonElement(ScenePlateFile.serializer(), value.file),
                    )
                    is Video -> put(
                        "file",
                        SCJson.encodeToJsonElement(ScenePlateFile.serializer(), value.file),
                    )
                }
            }
            encoder.encodeSerializableValue(JsonObject.serializer(), obj)
        }

        override fun deserialize(decoder: Decoder): ScenePlate {
            // Throws ClassCastException for a non-JSON decoder, and jsonObject throws if the
            // element is not an object.
            val obj = (decoder as JsonDecoder).decodeJsonElement().jsonObject
            // A kind that is absent, not a primitive, or JSON null gives null here and takes the
            // else branch.
            return when ((obj["kind"] as? JsonPrimitive)?.contentOrNull) {
                "photo" -> Photo(deserializeFile(obj))
                "video" -> Video(deserializeFile(obj))
                // Unknown or missing kind, or an unreadable preset, falls back to SOUNDSTAGE
                else -> Preset(
                    runCatching {
                        // If "preset" is missing, the !! throws inside runCatching, so that case
                        // also ends at the default.
                        SCJson.decodeFromJsonElement(
                            PrevisBackgroundPreset.serializer(),
                            obj["preset"]!!,
                        )
                    }.getOrDefault(PrevisBackgroundPreset.SOUNDSTAGE),
                )
            }
        }

        /**
         * Photo and video have no fallback, unlike presets. A missing "file" throws
         * IllegalStateException, and a malformed file lets the decode error propagate.
         */
        private fun deserializeFile(obj: JsonObject): ScenePlateFile =
            SCJson.decodeFromJsonElement(
                ScenePlateFile.serializer(),
                obj["file"] ?: throw IllegalStateException("missing file"),
            )
    }
}
