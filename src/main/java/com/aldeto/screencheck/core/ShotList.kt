package com.aldeto.screencheck.core

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The shot list: an ordered list of [scenes][scenes] plus a [currentSceneID].
 * It has a private constructor, a sanitizing `of` factory, and functional
 * mutators that hand back new copies.
 *
 * Two invariants:
 *  1. there is ALWAYS at least one scene — an empty list sanitizes to a single
 *     blank scene and [delete] refuses to remove the last one; and
 *  2. [currentSceneID] ALWAYS points at a scene in [scenes] — on a delete it
 *     moves to the scene that took the removed one's slot (or the previous one
 *     at the end), and an off-list id is ignored outright.
 */
@Serializable(with = ShotList.Serializer::class)
class ShotList private constructor(
    val scenes: List<ShotScene>,
    val currentSceneID: UUID
) {
    /** The scene the canvas is showing now. */
    val current: ShotScene get() = scenes.firstOrNull { it.id == currentSceneID } ?: scenes[0]

    fun scene(id: UUID): ShotScene? = scenes.firstOrNull { it.id == id }

    /** Paths of the plate files the scenes reference. */
    val platePaths: Set<String> get() = scenes.mapNotNull { it.plate.plateFile?.path }.toSet()

    fun select(id: UUID): ShotList =
        if (scenes.any { it.id == id }) ShotList(scenes, id) else this

    fun update(scene: ShotScene): ShotList = update(scene.id) { scene }

    fun update(id: UUID, change: (ShotScene) -> ShotScene): ShotList {
        val index = scenes.indexOfFirst { it.id == id }
        if (index < 0) return this
        val next = scenes.toMutableList()
        val edited = change(next[index])
        // The id is forced back to the original so the closure can never rename a scene, which
        // keeps ids unique and currentSceneID pointing at a real scene.
        next[index] = edited.copy(id = id)
        return ShotList(next, currentSceneID)
    }

    fun updateCurrent(change: (ShotScene) -> ShotScene): ShotList =
        update(currentSceneID, change)

    /** A new scene appended at the end, numbered off the highest leading digits
     *  in the list (gaps and named numbers survive), taking over the current lens. */
    fun addScene(): Pair<ShotList, ShotScene> {
        val scene = ShotScene(number = nextSceneNumber(), lens = current.lens)
        return Pair(ShotList(scenes + scene, currentSceneID), scene)
    }

    /**
     * A copy of [id] landed directly below the original. The number is the
     * original's with the first unused setup letter appended (`205` → `205A`,
     * `205A` → `205B`, …); a number with no numeric core takes the first free
     * `"<number> N"` form, and a blank number the next scene number. null when
     * [id] isn't in the list.
     */
    fun duplicate(id: UUID): Pair<ShotList, ShotScene>? {
        val index = scenes.indexOfFirst { it.id == id }
        if (index < 0) return null
        // The copy gets a fresh id and starts again at take 1.
        val copy = scenes[index].copy(id = UUID.randomUUID(), number = duplicateNumber(scenes[index].number), take = 1)
        val next = scenes.toMutableList()
        next.add(index + 1, copy)
        return Pair(ShotList(next, currentSceneID), copy)
    }

    /** [id] removed; deleting the LAST scene is refused (the pad needs one).
     *  Removing the current scene re-homes current to the next scene in order,
     *  or the previous one when it was at the end. */
    fun delete(id: UUID): ShotList {
        val index = scenes.indexOfFirst { it.id == id }
        // The size check comes first, so a one-scene list stays unchanged even for a matching id.
        if (scenes.size <= 1 || index < 0) return this
        val next = scenes.toMutableList()
        next.removeAt(index)
        // After removeAt, the scene at index is the one that took the slot; at the end index
        // equals next.size, so minOf falls back one. Deleting c from [a,b,c] gives minOf(2, 1) =
        // 1, which is b.
        val currentID = if (id == currentSceneID) next[minOf(index, next.size - 1)].id else currentSceneID
        return ShotList(next, currentID)
    }

    /**
     * Move [source] (indices into the CURRENT order) so the block lands where it
     * preserves the relative order — `[0,1,2].move({0,2}, toOffset = 0)` is
     * `[0,2,1]`. [destination] is a List.move toOffset: compute
     * `minus = source.count { it < destination }`, then place at
     * `clamp(destination - minus, 0, remaining.size)` of the ORDER MINUS SOURCE.
     * When no index in [source] is valid this same list is handed back. The
     * current scene rides along by identity.
     */
    fun move(source: Set<Int>, destination: Int): ShotList {
        // Sorting keeps the block in list order whatever the set's iteration order is;
        // out-of-range indices are dropped here.
        val block = source.filter { it in scenes.indices }.sorted().map { scenes[it] }
        if (block.isEmpty()) return this
        val remaining = scenes.filterIndexed { index, _ -> index !in source }.toMutableList()
        val before = source.count { it < destination }
        // Example: [a,b,c,d] with source {0,2} and destination 4 leaves remaining [b,d] and before
        // = 2, so the block lands at index 2, giving [b,d,a,c].
        remaining.addAll((destination - before).coerceIn(0, remaining.size), block)
        return ShotList(remaining, currentSceneID)
    }

    /** The number a new bare scene gets: one past the highest leading digit run. */
    fun nextSceneNumber(): String = ((scenes.mapNotNull { leadingInteger(it.number) }.maxOrNull() ?: 0) + 1).toString()

    /** Duplicate's numbering pass — each rule skips numbers already taken:
     *  a pure core (`205`) takes `205` + the first free setup letter
     *  (`205A` → `205B` → …); a core with a single setup-letter suffix (`205A`)
     *  takes the letters after it (`205B` → `205C` → …); anything else takes
     *  the first free `"<number> N"`, counting from 2. */
    fun duplicateNumber(number: String): String {
        val trimmed = number.trim()
        if (trimmed.isEmpty()) return nextSceneNumber()
        // Numbers are compared trimmed and uppercased, so an existing 205a blocks 205A.
        val taken = scenes.map { it.number.trim().uppercase() }.toSet()
        // A number like A12 has an empty core and goes straight to the serial form.
        val core = trimmed.takeWhile { it in '0'..'9' }
        val suffix = trimmed.drop(core.length).uppercase()
        if (core.isNotEmpty()) {
            // The setup letters a candidate may step through: all of them for pure
            // digits, the ones after the suffix for a single setup-letter suffix.
            val firstLetterIndex = when {
                suffix.isEmpty() -> 0
                suffix.length == 1 && SETUP_LETTERS.indexOf(suffix[0]) >= 0 -> SETUP_LETTERS.indexOf(suffix[0]) + 1
                else -> null
            }
            if (firstLetterIndex != null) {
                SETUP_LETTERS.drop(firstLetterIndex).forEach { letter ->
                    if ("$core$letter" !in taken) return "$core$letter"
                }
            }
        }
        var serial = 2
        // This is also reached when every setup letter is taken. For example, Intro with Intro 2
        // already present becomes Intro 3.
        while ("$trimmed $serial".uppercase() in taken) serial++
        return "$trimmed $serial"
    }

    /** Value equality by scenes and current id. */
    override fun equals(other: Any?): Boolean =
        other is ShotList && other.scenes == scenes && other.currentSceneID == currentSceneID

    /**
     * This combines the same two fields that equals compares.
     */
    override fun hashCode(): Int = 31 * scenes.hashCode() + currentSceneID.hashCode()

    companion object {
        const val FILE_NAME = "ShotList.json"

        /** Version written into the file's `version` field. */
        const val FILE_VERSION = 1

        /** Letters appended to a duplicated scene's number; I and O are left out. */
        const val SETUP_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"

        /**
         * Sanitize a decoded or migrated list into a well-formed value: never
         * empty (a blank scene stands in), duplicate scene ids deduped by
         * re-minting the repeats' ids (the first keeps its id), and a current id
         * that isn't in the list re-homed to the first scene.
         */
        fun of(scenes: List<ShotScene> = emptyList(), currentSceneID: UUID? = null): ShotList {
            val seen = mutableSetOf<UUID>()
            // Only repeats are re-minted, so a current id equal to a duplicated id keeps pointing
            // at the first occurrence.
            val cleaned = scenes.map { scene ->
                val next = if (scene.id in seen) scene.copy(id = UUID.randomUUID()) else scene
                seen.add(next.id)
                next
            }.ifEmpty { listOf(ShotScene()) }
            val current = if (currentSceneID != null && currentSceneID in seen) {
                currentSceneID
            } else {
                cleaned[0].id
            }
            return ShotList(cleaned, current)
        }

        /**
         * The first-run migration: the preferences become the seed scene — their
         * settings adopted by a scene whose plate is the preferences'
         * `backgroundPreset`.
         */
        fun migrating(preferences: LivePrevisPreferences): ShotList = of(
            listOf(
                ShotScene(plate = ScenePlate.Preset(preferences.backgroundPreset))
                    .adopt(preferences.settings)
            )
        )

        /** The integer formed by the leading digit run of the trimmed number,
         *  or null when there is none. */
        fun leadingInteger(number: String): Int? =
            number.trim().takeWhile { it in '0'..'9' }.toIntOrNull()
    }

    /**
     * Encodes as a JSON object: a version int, the scene array, and the current
     * scene's id in `currentSceneID` ([UuidSerializer]). Written through
     * [SCJson]; an unreadable current id is dropped at decode.
     */
    object Serializer : KSerializer<ShotList> {
        override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

        @Serializable
        private data class Wire(
            val version: Int = FILE_VERSION,
            val scenes: List<ShotScene>,
            @Serializable(with = UuidSerializer::class) val currentSceneID: UUID? = null,
        )

        override fun serialize(encoder: Encoder, value: ShotList) {
            /**
             * Wire is built without a version, so it carries FILE_VERSION.
             */
            val tree = SCJson.encodeToJsonElement(Wire.serializer(), Wire(scenes = value.scenes, currentSceneID = value.currentSceneID))
            encoder.encodeSerializableValue(JsonObject.serializer(), tree.jsonObject)
        }

        override fun deserialize(decoder: Decoder): ShotList {
            val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
            // A missing scenes key throws, but an empty array passes and of turns it into one
            // blank scene.
            val scenes = SCJson.decodeFromJsonElement(ListSerializer(ShotScene.serializer()), json["scenes"]
                ?: error("$FILE_NAME has no scenes"))
            val current = json["currentSceneID"]?.let {
                // A malformed id becomes null, so of re-homes current to the first scene instead
                // of failing the whole file.
                runCatching { SCJson.decodeFromJsonElement(UuidSerializer, it) }.getOrNull()
            }
            return of(scenes, current)
        }
    }
}
