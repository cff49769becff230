package com.aldeto.screencheck.core

import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A planned shot: the background plate plus the camera configuration chosen
 * for it (lens, plate distance, tracking mode) and the scene number and take
 * used on the slate.
 *
 * When decoding, fields that are absent or invalid fall back to these
 * declared defaults.
 */
@Serializable(with = ShotScene.Serializer::class)
data class ShotScene(
    val id: UUID = UUID.randomUUID(),
    val number: String = "1",
    val name: String = "",
    val plate: ScenePlate = ScenePlate.Preset(PrevisBackgroundPreset.SOUNDSTAGE),
    val lens: CinemaLensSettings = CinemaLensSettings(),
    val plateDistance: Double = 12.0,
    val backgroundTracking: BackgroundTrackingMode = BackgroundTrackingMode.FIXED,
    val notes: String = "",
    /** Take number used on this scene's slate. */
    val take: Int = 1,
) {
    /**
     * A non-blank name wins. With a blank name and number "4" this gives "Scene 4"; if both are
     * blank it gives "Untitled Scene".
     */
    val title: String
        get() = name.trim().ifEmpty {
            val num = number.trim()
            if (num.isEmpty()) "Untitled Scene" else "Scene $num"
        }

    val fullTitle: String
        get() {
            val n = name.trim()
            val num = number.trim()
            // With number "3" and name "Car" this gives "Scene 3 · Car"; otherwise it falls back
            // to title.
            return if (n.isNotEmpty() && num.isNotEmpty()) "Scene $num · $n" else title
        }

    /**
     * The slate takes the number untrimmed, unlike the titles.
     */
    val slate: SlateMetadata get() = SlateMetadata(scene = number, take = take)

    /** Apply this Scene's lens, plate distance and tracking mode to [settings]. */
    fun applyTo(settings: LivePrevisSettings): LivePrevisSettings = settings.copy(
        backgroundTracking = backgroundTracking,
        plateDistance = plateDistance,
        lens = lens,
    )

    /** Adopt the lens, plate distance and tracking mode of [settings] into this Scene. */
    fun adopt(settings: LivePrevisSettings): ShotScene = copy(
        lens = settings.lens,
        plateDistance = settings.plateDistance,
        backgroundTracking = settings.backgroundTracking,
    )

    /** Adopt a slate's scene number and take (the take is kept at least 1). */
    fun adopt(slate: SlateMetadata): ShotScene =
        copy(number = slate.scene, take = maxOf(1, slate.take))

    /**
     * Switch the plate source to [plate]. A plate without a file only
     * replaces the plate. For a file plate, a panorama moves background
     * tracking to PANORAMA; a non-panorama file moves PANORAMA tracking back
     * to FIXED and keeps any other tracking mode.
     */
    fun usePlate(plate: ScenePlate): ShotScene {
        val file = plate.plateFile ?: return copy(plate = plate)
        val target = if (file.isPanorama) BackgroundTrackingMode.PANORAMA
        else if (backgroundTracking == BackgroundTrackingMode.PANORAMA) BackgroundTrackingMode.FIXED
        else backgroundTracking
        return copy(plate = plate, backgroundTracking = target)
    }

    object Serializer : KSerializer<ShotScene> {
        /**
         * Wire declares no defaults, so every field is written on encode.
         */
        @Serializable private data class Wire(
            @Serializable(with = UuidSerializer::class) val id: UUID,
            val number: String,
            val name: String,
            @Serializable(with = ScenePlate.Serializer::class) val plate: ScenePlate,
            val lens: CinemaLensSettings,
            val plateDistance: Double,
            val backgroundTracking: BackgroundTrackingMode,
            val notes: String,
            val take: Int,
        )

        /**
         * Values pass through a JsonObject, so the descriptor is the JsonObject's and not one
         * describing Wire's fields.
         */
        override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ShotScene) {
            // Encoding goes through SCJson into a JsonObject, so this works only with JSON
            // encoders.
            encoder.encodeSerializableValue(
                JsonObject.serializer(),
                SCJson.encodeToJsonElement(
                    Wire.serializer(),
                    Wire(
                        value.id, value.number, value.name, value.plate, value.lens,
                        value.plateDistance, value.backgroundTracking, value.notes, value.take,
                    ),
                ).jsonObject,
            )
        }

        override fun deserialize(decoder: Decoder): ShotScene {
            // The cast means this serializer only decodes JSON; any other decoder fails with a
            // ClassCastException.
            val obj = (decoder as JsonDecoder).decodeJsonElement().jsonObject
            val defaults = ShotScene() // declared defaults fill in missing or undecodable fields
            // A missing key, a JSON null or a value that fails to decode each yield the default,
            // so one bad field never discards the whole scene.
            fun <T : Any> field(key: String, strategy: DeserializationStrategy<T>, default: T): T =
                obj[key]?.let { json ->
                    runCatching { SCJson.decodeFromJsonElement(strategy, json) }.getOrNull()
                } ?: default
            // The distance must be finite and positive. For example, 0, -3 or NaN all become the
            // default of 12.0.
            val plateDistance = field(
                "plateDistance", Double.serializer(), defaults.plateDistance,
            ).takeIf { it.isFinite() && it > 0 } ?: defaults.plateDistance
            // The take is kept at least 1 here, as in adopt(slate), so a stored 0 or -2 loads as
            // take 1.
            return ShotScene(
                id = field("id", UuidSerializer, UUID.randomUUID()),
                number = field("number", String.serializer(), defaults.number),
                name = field("name", String.serializer(), defaults.name),
                plate = field("plate", ScenePlate.Serializer, defaults.plate),
                lens = field("lens", CinemaLensSettings.serializer(), defaults.lens),
                plateDistance = plateDistance,
                backgroundTracking = field(
                    "backgroundTracking", BackgroundTrackingMode.serializer(), defaults.backgroundTracking,
                ),
                notes = field("notes", String.serializer(), defaults.notes),
                take = field("take", Int.serializer(), defaults.take).coerceAtLeast(1),
            )
        }
    }
}
