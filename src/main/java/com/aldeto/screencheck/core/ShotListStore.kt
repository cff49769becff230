package com.aldeto.screencheck.core

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Loads and saves the shot list as `ShotList.json` in a directory, using the sorted encoding.
 * Tolerant of damage: an unreadable file is set aside rather than silently discarded, and a missing
 * or corrupt list is rebuilt in memory from the preferences the caller hands in.
 */
object ShotListStore {

    data class Loaded(val list: ShotList, val source: Source)

    /**
     * SAVED means the file decoded, MIGRATED means there was no file or it couldn't be read, and
     * RECOVERED means a bad file was renamed aside.
     */
    enum class Source { SAVED, MIGRATED, RECOVERED }

    private const val FILE_NAME = "ShotList.json"

    fun load(directory: File, preferences: LivePrevisPreferences): Loaded {
        val file = File(directory, FILE_NAME)
        if (!file.exists()) {
            return Loaded(ShotList.migrating(preferences), Source.MIGRATED)
        }
        // A read failure is treated like a missing file, and the file stays where it is.
        val text = runCatching { file.readText() }.getOrNull()
            ?: return Loaded(ShotList.migrating(preferences), Source.MIGRATED)

        val decoded = runCatching { SCJson.decodeFromString(ShotList.Serializer, text) }.getOrNull()
        if (decoded != null) return Loaded(decoded, Source.SAVED)

        // The file exists but is not a shot list: set it aside under a timestamped name.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val stamp = format.format(Date())
        file.renameTo(File(directory, "ShotList-unreadable-$stamp.json"))
        return Loaded(ShotList.migrating(preferences), Source.RECOVERED)
    }

    @Throws(IOException::class)
    fun save(list: ShotList, directory: File) {
        // Creates the directory so the first save works in a fresh location.
        directory.mkdirs()
        val target = File(directory, FILE_NAME)
        val temp = File(directory, "$FILE_NAME.tmp")
        // The whole list is written to the temp file before the existing file is touched.
        temp.writeText(SCJsonSorted.encode(ShotList.Serializer, list))
        // Replace the old file in one step where the platform supports it, never truncating it first.
        if (!temp.renameTo(target)) {
            target.delete()
            // The list then stays in the temp file, and the caller learns the save failed.
            if (!temp.renameTo(target)) throw IOException("$target could not be replaced.")
        }
    }
}
