package com.aldeto.screencheck.core

// Conduction between shots and the live state, both directions:
//
//   a shot         -> live state   opening it becomes the active scene
//   live state     -> shot         Keep writes the live state onto it
object SceneSync {
    data class LiveState(
        val preferences: LivePrevisPreferences,
        val slate: SlateMetadata,
    )

    /**
     * Scene settings replace the live ones; the preset changes only for a Preset plate.
     */
    fun applyScene(scene: ShotScene, preferences: LivePrevisPreferences): LivePrevisPreferences {
        val adopted = scene.applyTo(preferences.settings)
        // A scene whose plate is a Preset also switches the preferences to that preset.
        return preferences.copy(
            settings = adopted,
            backgroundPreset = (scene.plate as? ScenePlate.Preset)?.preset ?: preferences.backgroundPreset,
        )
    }

    fun liveState(list: ShotList, preferences: LivePrevisPreferences) = LiveState(
        preferences = applyScene(list.current, preferences),
        slate = list.current.slate,
    )

    /**
     * Keep: live settings, then slate, are adopted onto the current shot.
     */
    fun keepLiveState(list: ShotList, settings: LivePrevisSettings, slate: SlateMetadata): ShotList =
        list.updateCurrent {
            it.adopt(settings).adopt(slate)
        }
}
