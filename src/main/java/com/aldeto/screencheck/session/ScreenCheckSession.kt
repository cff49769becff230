package com.aldeto.screencheck.session

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.aldeto.screencheck.core.LivePrevisPreferences
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.LiveSetupObservation
import com.aldeto.screencheck.core.NamedScreenCheckSetup
import com.aldeto.screencheck.core.PlannerReport
import com.aldeto.screencheck.core.PlateMath
import com.aldeto.screencheck.core.PrevisBackgroundPreset
import com.aldeto.screencheck.core.SCJson
import com.aldeto.screencheck.core.ScenePlate
import com.aldeto.screencheck.core.ScenePlateFile
import com.aldeto.screencheck.core.ScenePlateStore
import com.aldeto.screencheck.core.SceneSync
import com.aldeto.screencheck.core.ScreenCheckState
import com.aldeto.screencheck.core.ScreenEvennessMeasurement
import com.aldeto.screencheck.core.ShotList
import com.aldeto.screencheck.core.ShotListStore
import com.aldeto.screencheck.core.ShotScene
import com.aldeto.screencheck.core.SlateMetadata
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.gl.BackgroundPlate
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Session-scoped owner of the screen-check state and configuration:
 * the planner, named setups, live-previs settings, slate, shot list
 * and device role. Keeps the engine in step with the current scene.
 *
 * Construction reads and writes storage and prunes unused plates.
 */
class ScreenCheckSession(
    private val context: Context,
    val engine: LivePrevisEngine,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other pending saves. Main.immediate
     * runs launches at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val prefs = context.getSharedPreferences("screen-check", Context.MODE_PRIVATE)
    /**
     * Any stored value other than "monitor", including none, means CAMERA.
     */
    private val _role = MutableStateFlow(
        if (prefs.getString(ROLE_KEY, null) == "monitor") DeviceRole.MONITOR else DeviceRole.CAMERA,
    )
    val role: StateFlow<DeviceRole> = _role.asStateFlow()

    /** The last accepted static evenness measurement, reported by [observation]. */
    var lastEvenness: ScreenEvennessMeasurement? = null

    val scenesDirectory = File(context.filesDir, "Scenes")
    private val plateDirectory = File(scenesDirectory, "Plates")

    /** Restored from the preferences; every change persists after a
     *  quiet interval. */
    private val _planner = MutableStateFlow(
        load("screen-check.planner.state.v1", ScreenCheckState.serializer()) ?: ScreenCheckState(),
    )
    val planner: StateFlow<ScreenCheckState> = _planner.asStateFlow()

    private val _setups =
        MutableStateFlow(load("screen-check.named-setups.v1", ListSerializer(NamedScreenCheckSetup.serializer())) ?: emptyList())
    val namedSetups: StateFlow<List<NamedScreenCheckSetup>> = _setups.asStateFlow()

    private val _shotList: MutableStateFlow<ShotList>
    val shotList: StateFlow<ShotList>

    /** Live-previs configuration of the current scene. Restored at
     *  startup; every change persists after a quiet interval. See
     *  [updateSettings], [SceneSync], and [setShotList]. */
    private val _live: MutableStateFlow<LivePrevisPreferences>
    val live: StateFlow<LivePrevisPreferences>

    /** Slate metadata of the current scene. */
    private val _slate: MutableStateFlow<SlateMetadata>
    val slate: StateFlow<SlateMetadata>

    /** The last plate problem to show; cleared by [clearPlateIssue]. */
    private val _plateIssue = MutableStateFlow<String?>(null)
    val plateIssue: StateFlow<String?> = _plateIssue.asStateFlow()

    private var plannerSave: Job? = null
    private var shotListSave: Job? = null

    /** False when the shot list was recovered, so unreferenced plates
     *  are kept rather than pruned. */
    private val prunesPlates: Boolean

    /** Staging area for imported plates; emptied at startup. */
    private val stagingDirectory = File(context.cacheDir, "ScenePlateStaging")

    init {
        val preferences = LivePrevisPreferences.decode(prefs.getString("screen-check.live-previs.preferences.v1", null))
        val loaded = ShotListStore.load(scenesDirectory, preferences)
        val current = SceneSync.liveState(loaded.list, preferences)
        _live = MutableStateFlow(
            current.preferences.copy(
                settings = current.preferences.settings.copy(
                    screenDistance = PlannerReport.expectedScreenDistance(_planner.value),
                ),
            ),
        )
        live = _live.asStateFlow()
        _slate = MutableStateFlow(current.slate)
        slate = _slate.asStateFlow()
        _shotList = MutableStateFlow(loaded.list)
        shotList = _shotList.asStateFlow()
        prunesPlates = loaded.source != ShotListStore.Source.RECOVERED
        // A list that was not read from a saved file is written at once, so the next start finds
        // it saved. A failed write is ignored.
        if (loaded.source != ShotListStore.Source.SAVED) {
            runCatching { ShotListStore.save(loaded.list, scenesDirectory) }
        }
        // A recovered list may not reference every plate, so nothing is deleted in that case.
        if (prunesPlates) ScenePlateStore.prune(loaded.list.platePaths, plateDirectory)
        // Leftovers from imports interrupted by a previous exit are discarded.
        stagingDirectory.deleteRecursively()
        // The engine gets the settings before the plate.
        engine.update(_live.value.settings)
        applyPlate(loaded.list.current.plate)
    }

    private fun <T> load(key: String, serializer: KSerializer<T>): T? =
        prefs.getString(key, null)?.let {
            // Missing or undecodable JSON yields null, so callers fall back to defaults.
            runCatching { SCJson.decodeFromString(serializer, it) }.getOrNull()
        }

    private fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        prefs.edit().putString(key, SCJson.encodeToString(serializer, value)).apply()
    }

    // --- Live previs ---------------------------------------------------

    val settings: LivePrevisSettings get() = _live.value.settings

    /** Applies a settings change immediately, keeps it with the current
     *  scene and persists it shortly after. */
    fun updateSettings(change: (LivePrevisSettings) -> LivePrevisSettings) {
        val settings = change(_live.value.settings)
        // No-op changes skip the engine update, the scene copy and the save.
        if (settings == _live.value.settings) return
        _live.value = _live.value.copy(settings = settings)
        engine.update(settings)
        keepLiveStateWithCurrentScene()
        // Only the last change in a 300 ms burst is written, and it reads the latest value when it
        // fires.
        liveSave?.cancel()
        liveSave = scope.launch {
            delay(300)
            save("screen-check.live-previs.preferences.v1", LivePrevisPreferences.serializer(), _live.value)
        }
    }

    private var liveSave: Job? = null

    /** Replaces the slate metadata of the current scene. */
    fun setSlate(slate: SlateMetadata) {
        if (slate == _slate.value) return
        _slate.value = slate
        keepLiveStateWithCurrentScene()
    }

    // --- Scene navigation -----------------------------------------------

    val currentScene: ShotScene get() = _shotList.value.current

    /** Selects a saved scene and applies its plate. */
    fun selectScene(id: UUID) = setShotList(_shotList.value.select(id))

    fun addScene() = setShotList(_shotList.value.addScene().first)

    /**
     * An unknown id yields null, and the list is left unchanged.
     */
    fun duplicateScene(id: UUID) =
        _shotList.value.duplicate(id)?.let { setShotList(it.first) }

    fun deleteScene(id: UUID) = setShotList(_shotList.value.delete(id))

    fun moveScene(from: Int, to: Int) =
        setShotList(_shotList.value.move(setOf(from), to))

    fun updateScene(scene: ShotScene) = setShotList(_shotList.value.update(scene))

    // --- Mutation: the one path that keeps everything coherent -----------

    private var isApplyingScene = false

    /** Replaces the list and applies its consequences: the live settings,
     *  the slate, the engine's plate, plate pruning and delayed
     *  persistence.
     *
     *  `isApplyingScene` keeps the settings and slate updates from
     *  writing back into the list while it is applied. */
    private fun setShotList(next: ShotList) {
        val previous = _shotList.value
        // An equal list is a no-op, which also ends the loop between setShotList and
        // keepLiveStateWithCurrentScene.
        if (next == previous) return
        _shotList.value = next
        // The scene's stored settings and slate become the live ones. The flag below stops those
        // assignments from being copied back into the list.
        val applied = SceneSync.liveState(next, _live.value)
        isApplyingScene = true
        if (applied.preferences != _live.value) {
            _live.value = applied.preferences
            engine.update(applied.preferences.settings)
        }
        if (applied.slate != _slate.value) _slate.value = applied.slate
        isApplyingScene = false
        // The plate is reapplied when the current scene's plate changes or another scene becomes
        // current, even if both scenes use the same plate. Edits to other scenes leave the engine
        // alone.
        if (previous.current.plate != next.current.plate ||
            previous.currentSceneID != next.currentSceneID
        ) {
            applyPlate(next.current.plate)
        }
        // Pruning runs only when the set of referenced plate paths actually changed.
        if (prunesPlates && previous.platePaths != next.platePaths) {
            ScenePlateStore.prune(next.platePaths, plateDirectory)
        }
        // Debounced: a burst of edits within 300 ms ends in one write. It saves the list as it is
        // at write time, not `next`.
        shotListSave?.cancel()
        shotListSave = scope.launch {
            delay(300)
            withContext(Dispatchers.IO) {
                runCatching { ShotListStore.save(_shotList.value, scenesDirectory) }
            }
        }
    }

    /** Copies the live settings and slate into the current scene, unless
     *  a scene is being applied. */
    private fun keepLiveStateWithCurrentScene() {
        if (isApplyingScene) return
        val next = SceneSync.keepLiveState(_shotList.value, _live.value.settings, _slate.value)
        if (next != _shotList.value) setShotList(next)
    }

    /** Commits scene edits immediately, replacing any pending delayed
     *  write. */
    fun saveShotListNow() {
        // The write happens synchronously on the calling thread. A failure is ignored.
        shotListSave?.cancel()
        runCatching { ShotListStore.save(_shotList.value, scenesDirectory) }
    }

    // --- Plates --------------------------------------------------------

    /** Imports the picked document on the I/O dispatcher, then puts the
     *  stored file on the scene [sceneId] (the current scene by default).
     *  Failures are reported through [plateIssue]. */
    fun adoptPlate(uri: Uri, isVideo: Boolean, sceneId: UUID = currentScene.id) {
        scope.launch {
            val staged = withContext(Dispatchers.IO) {
                runCatching {
                    // This fallback is used when the provider reports no display name.
                    val name = displayName(uri) ?: if (isVideo) "Video.mp4" else "Photo"
                    val stream = context.contentResolver.openInputStream(uri)
                        ?: error("The file could not be opened.")
                    var file = stream.use { ScenePlateStore.stage(it, name, stagingDirectory) }
                    // A photo name without an extension gets one from its first 16 bytes, so the
                    // stored file has a usable type. For example, the fallback "Photo" becomes
                    // "Photo.<ext>".
                    if (!isVideo && '.' !in name) {
                        val header = ByteArray(16)
                        file.inputStream().use { it.read(header) }
                        val renamed = File(file.parentFile, "$name.${ScenePlateStore.fileExtension(header)}")
                        file.renameTo(renamed)
                        file = renamed
                    }
                    val panoramic = if (isVideo) {
                        BackgroundPlate.videoSize(file).third
                    } else {
                        // inJustDecodeBounds reads only the width and height; no pixels are
                        // decoded for the panorama check.
                        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(file.absolutePath, options)
                        PlateMath.isPanorama(options.outWidth.toDouble(), options.outHeight.toDouble())
                    }
                    // Photo labels drop the extension, e.g. "Beach.jpg" becomes "Beach". Video
                    // names go through PlateMath.displayName.
                    Triple(file, panoramic, if (isVideo) PlateMath.displayName(name) else name.substringBeforeLast('.'))
                }
            }
            // This runs back on the main dispatcher, so adopting the file and updating the list
            // happen on the same thread as every other list change.
            staged.onSuccess { (file, panoramic, base) ->
                val saved = ScenePlateStore.adopt(file, plateDirectory)
                // For example, a panoramic "Beach" is shown as "360° Beach".
                val label = if (panoramic) "360° $base" else base
                val descriptor = ScenePlateFile(saved, label, panoramic)
                val plate = if (isVideo) ScenePlate.Video(descriptor) else ScenePlate.Photo(descriptor)
                // sceneId is fixed when the import starts, so the plate lands on that scene even
                // if the user switches scenes while the file is copied.
                setShotList(_shotList.value.update(sceneId) { it.usePlate(plate) })
            }
            // The message may be null, which shows no issue.
            staged.onFailure { _plateIssue.value = it.message }
        }
    }

    fun usePreset(preset: PrevisBackgroundPreset) =
        setShotList(_shotList.value.updateCurrent { it.usePlate(ScenePlate.Preset(preset)) })

    /** Routes the current scene's plate to the engine; a missing plate
     *  file puts the scene back on Soundstage. */
    private fun applyPlate(plate: ScenePlate) {
        val source = when (plate) {
            is ScenePlate.Preset -> BackgroundPlate.Source.Preset(plate.preset)
            is ScenePlate.Photo, is ScenePlate.Video -> {
                // A plate with no path is treated like a missing file.
                val file = plate.plateFile?.path?.let { ScenePlateStore.file(it, plateDirectory) }
                if (file == null || !file.exists()) {
                    _plateIssue.value = "The plate for ${currentScene.fullTitle} could not be " +
                        "opened, so the scene is back on Soundstage."
                    // The replacement is a preset, so the nested applyPlate takes the preset
                    // branch and cannot recurse again. It also hands the engine its plate, which
                    // is why this path returns before engine.usePlate.
                    setShotList(_shotList.value.updateCurrent { it.copy(plate = ScenePlate.Preset(PrevisBackgroundPreset.SOUNDSTAGE)) })
                    return
                }
                if (plate is ScenePlate.Video) {
                    BackgroundPlate.Source.Video(file, plate.file.isPanorama)
                } else {
                    BackgroundPlate.Source.Photo(file, (plate as ScenePlate.Photo).file.isPanorama)
                }
            }
        }
        engine.usePlate(source)
    }

    fun clearPlateIssue() {
        _plateIssue.value = null
    }

    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    // --- Planner -------------------------------------------------------

    fun updatePlanner(change: (ScreenCheckState) -> ScreenCheckState) {
        val next = change(_planner.value)
        if (next == _planner.value) return
        _planner.value = next
        // The planner drives the live screen distance. updateSettings ignores it when the distance
        // is unchanged.
        updateSettings { it.copy(screenDistance = PlannerReport.expectedScreenDistance(next)) }
        plannerSave?.cancel()
        plannerSave = scope.launch {
            delay(300)
            save("screen-check.planner.state.v1", ScreenCheckState.serializer(), _planner.value)
        }
    }

    /** Adopts a measured live distance into the plan. */
    fun applyMeasuredDistanceToPlan(measured: Double) =
        updatePlanner { PlannerReport.applyMeasuredDistance(it, measured) }

    fun saveCurrentSetup(name: String) {
        val trimmed = name.trim()
        // Blank or whitespace-only names are ignored.
        if (trimmed.isEmpty()) return
        // The newest setup goes first. Names may repeat, because each setup gets a fresh id.
        _setups.value = listOf(
            NamedScreenCheckSetup(
                UUID.randomUUID(),
                trimmed,
                _planner.value,
                NamedScreenCheckSetup.referenceSeconds(System.currentTimeMillis()),
            ),
        ) + _setups.value
        // Setups are written immediately, not debounced.
        save("screen-check.named-setups.v1", ListSerializer(NamedScreenCheckSetup.serializer()), _setups.value)
    }

    fun load(setup: NamedScreenCheckSetup) = updatePlanner { setup.state }

    fun delete(setup: NamedScreenCheckSetup) {
        // Removal is by id, so setups sharing a name are unaffected.
        _setups.value = _setups.value.filterNot { it.id == setup.id }
        save("screen-check.named-setups.v1", ListSerializer(NamedScreenCheckSetup.serializer()), _setups.value)
    }

    /** Combines the live engine's readings and the last static evenness
     *  measurement into a [LiveSetupObservation]. */
    fun observation(): LiveSetupObservation {
        val s = engine.state.value
        return LiveSetupObservation(
            s.coverage,
            s.measuredScreenDistance,
            s.framesPerSecond,
            lastEvenness,
        )
    }

    /** The copyable setup report for the current planner/live state. */
    fun report(): String = PlannerReport.report(_planner.value, observation())

    // --- Role ----------------------------------------------------------

    /** Changes the device role immediately and persists it. */
    fun setRole(role: DeviceRole) {
        _role.value = role
        prefs.edit().putString(ROLE_KEY, if (role == DeviceRole.MONITOR) "monitor" else "camera").apply()
    }

    companion object {
        const val ROLE_KEY = "screen-check.monitor.role"
    }
}
