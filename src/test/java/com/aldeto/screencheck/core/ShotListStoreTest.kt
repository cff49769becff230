/*
 * Covers ShotListStore saving and loading. A round trip reports SAVED and returns an equal list.
 * An unparseable file is renamed aside and replaced by a list rebuilt from the preferences,
 * reported as RECOVERED. A save that cannot replace the file throws IOException.
 */
package com.aldeto.screencheck.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class ShotListStoreTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Uses the last background preset, which the recovery test expects to find on the rebuilt
     * scene's plate.
     */
    private val preferences = LivePrevisPreferences(backgroundPreset = PrevisBackgroundPreset.entries.last())

    @Test
    fun savedListLoadsBackTheSame() {
        val directory = File(folder.root, "Scenes")
        val (added, scene) = ShotList.migrating(preferences).addScene()
        val list = added.update(scene.id) { it.copy(name = "Car", notes = "Night", take = 3) }.select(scene.id)

        ShotListStore.save(list, directory)
        // Loading with default preferences shows that the saved file, not the preferences,
        // supplies the list.
        val loaded = ShotListStore.load(directory, LivePrevisPreferences())

        assertEquals(ShotListStore.Source.SAVED, loaded.source)
        assertEquals(list, loaded.list)
        assertEquals("Scene 2 · Car", loaded.list.current.fullTitle)
    }

    @Test
    fun unreadableFileIsSetAsideAndTheListRebuilt() {
        File(folder.root, "ShotList.json").writeText("{\"scenes\": [oops")

        val loaded = ShotListStore.load(folder.root, preferences)

        assertEquals(ShotListStore.Source.RECOVERED, loaded.source)
        assertFalse(File(folder.root, "ShotList.json").exists())
        // The renamed file is the only one left in the folder, and it keeps the broken text
        // unchanged.
        val aside = folder.root.listFiles()!!.single()
        assertEquals(true, aside.name.startsWith("ShotList-unreadable-"))
        assertEquals("{\"scenes\": [oops", aside.readText())
        assertEquals(ScenePlate.Preset(preferences.backgroundPreset), loaded.list.scenes.single().plate)
    }

    @Test
    fun aListThatCannotReplaceTheFileFailsTheSave() {
        // A folder where the file goes can be neither replaced nor deleted.
        File(folder.root, "ShotList.json/inside").mkdirs()
        assertThrows(IOException::class.java) { ShotListStore.save(ShotList.migrating(preferences), folder.root) }
    }
}
