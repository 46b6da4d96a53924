package dev.jalnonex.encbench

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** App state and jobs: grid and custom runs, HW check, content, results, uploads. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val app get() = getApplication<Application>()
    private val main = Handler(Looper.getMainLooper())

    val store = SequenceStore(Runs.sequencesDir(app))
    val installId: String = Settings.installId(app)
    val encoders: List<EncoderInfo> = EncoderCatalog.list()
    val gridCodecs: List<Pair<CodecPlan, List<EncoderInfo>>> =
        Grid.CODECS.map { plan -> plan to encoders.filter { it.mime == plan.mime } }

    // Stops whatever runs now: a grid, a custom session or a HW check.
    @Volatile private var stopHandler: (() -> Unit)? = null

    var running by mutableStateOf(false); private set
    /** True once a run has ended, so the Test tab can point to the results. */
    var runEnded by mutableStateOf(false); private set
    var stats by mutableStateOf<LiveStats?>(null); private set
    var progress by mutableStateOf<GridProgress?>(null); private set
    val log = mutableStateListOf<String>()

    var testerKey by mutableStateOf(Settings.testerKey(app)); private set
    var deviceLabel by mutableStateOf<String?>(null); private set
    var gpuLabel by mutableStateOf<String?>(null); private set
    var update by mutableStateOf<UpdateCheck.Update?>(null); private set
    var telemetry by mutableStateOf<Telemetry.Sample?>(null); private set

    // Grid choices and the planned points per codec id and mode label.
    var quick by mutableStateOf(true); private set
    var gridContent by mutableStateOf<SequenceMeta?>(null)
    var pointCounts by mutableStateOf<Map<String, Map<String, Int>>>(emptyMap()); private set

    // Content: synthetic presets and real clips, each with its state ("ready", "37%", "error").
    var syntheticSequences by mutableStateOf(Synthetic.presets.map { SeqItem(it.meta, stateOf(it.meta)) }); private set
    var realSequences by mutableStateOf(store.listLocal().filter { !it.generated }.map { SeqItem(it, "ready") }); private set
    var downloadBanner by mutableStateOf<String?>(null); private set

    // The custom card's choices, as typed.
    var customEncoder by mutableStateOf(encoders.firstOrNull())
    var customContent by mutableStateOf(Synthetic.presets.first().meta)
    var customFps by mutableStateOf("30")
    var customBitrate by mutableStateOf("8000")
    var customDuration by mutableStateOf("30")
    var customProfile by mutableStateOf(LiveProfile.RECORD)

    var localResults by mutableStateOf<List<ResultPoint>>(emptyList()); private set
    var serverResults by mutableStateOf<ServerResults?>(null); private set
    var loadingServer by mutableStateOf(false); private set
    var serverError by mutableStateOf<String?>(null); private set
    var hiddenHeights by mutableStateOf(emptySet<Int>()); private set
    var hiddenFps by mutableStateOf(emptySet<Int>()); private set

    init {
        viewModelScope.launch {
            // Chipset.info is collected once, here off the main thread, for both labels.
            val (device, gpu) = withContext(Dispatchers.IO) {
                DeviceInfo.label(JSONObject(File(Runs.deviceInfoDir(app), "device.json").readText())) to
                    Chipset.gpuLabel(Chipset.info)
            }
            deviceLabel = device
            gpuLabel = gpu
            refreshCodecControl()
            update = withContext(Dispatchers.IO) { checkForUpdate(app) }
        }
    }

    private fun stateOf(meta: SequenceMeta) = if (store.isReady(meta)) "ready" else ""

    /** Runs [block] later on the main thread. */
    fun post(block: () -> Unit) {
        main.post(block)
    }

    fun addLog(line: String) {
        log += line
    }

    fun updateTesterKey(key: String) {
        Settings.setTesterKey(app, key)
        testerKey = key
    }

    /** The tester key of an encbench://key/CODE link. */
    fun activateKey(code: String) {
        updateTesterKey(code)
        addLog("tester key set")
    }

    fun setQuick() { quick = true }
    fun setFull() { quick = false }

    /** Loads the stored probe results, then counts each codec's grid points per mode. */
    suspend fun refreshCodecControl() {
        pointCounts = withContext(Dispatchers.Default) {
            Grid.loadProbes(Runs.probeFile(app))
            gridCodecCounts(this@MainViewModel)
        }
    }

    /** Grid.FULL labels with at least one point for the codec. */
    fun supportedModes(codecId: String): List<String> =
        Grid.FULL.map { it.label }.filter { (pointCounts[codecId]?.get(it) ?: 0) > 0 }

    // --------------------------------------------------------------------------- runs

    /** One GridRun per codec with encoders, one after the other, on the chosen content. */
    fun start() {
        if (running) return
        val label = if (quick) "quick" else "full"
        val modes = if (quick) Grid.QUICK else Grid.FULL
        val content = gridContent
        val plans = gridCodecs.filter { it.second.isNotEmpty() }
        begin()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    for ((i, pair) in plans.withIndex()) {
                        val (plan, encs) = pair
                        val grid = GridRun(
                            app, label, plan, modes, encs, store, content, ::postStats, ::postLog,
                            afterPoint = ::upload,
                            onPoint = { done, total, next ->
                                post { progress = GridProgress(content?.name ?: "synthetic", plan.label, i + 1, plans.size, done, total, next) }
                            },
                        )
                        stopHandler = grid::stop
                        if (grid.run().optString("status") == "stopped") break
                    }
                }
            } catch (e: Exception) {
                addLog("grid failed: ${e.message}")
            }
            end()
            refreshGrid()
            refreshLocalResults()
        }
    }

    fun stop() {
        stopHandler?.invoke()
    }

    /** One EncodeSession with the custom card's choices. */
    fun startCustom() = runCustom { enc, seq, fps, kbps, seconds ->
        val cfg = EncodeConfig(enc, seq, fps, kbps, customProfile, seconds)
        val dir = Runs.newRunDir(app, cfg)
        val session = EncodeSession(app, cfg, store.file(seq), dir, ::postStats, ::postLog)
        stopHandler = stopAction(session)
        val r = withContext(Dispatchers.IO) { session.run() }
        addLog("custom ${enc.name}: ${r.getString("status")}, " +
            "${r.optDouble("avg_kbps").takeIf { it.isFinite() }?.let { EncodeSession.fmt(it, 0) } ?: "–"} kbps")
        upload(dir)
    }

    /** HW check of the custom card's encoder against its software reference. */
    fun hwCheck() = runCustom { enc, seq, fps, kbps, _ ->
        val dir = Runs.hwCheckDir(app, enc)
        val check = HwCheck(app, enc, HwCheck.referenceFor(enc, encoders), seq, store.file(seq), fps, kbps, dir,
            ::postStats, ::postLog)
        stopHandler = HwCheckStopReference(check)
        val out = withContext(Dispatchers.IO) { check.run() }
        addLog("hw check ${enc.name}: ${out.getJSONObject("verdict").getString("label")}")
        upload(dir)
    }

    /**
     * Checks the custom card's fields, makes its content ready (generated or downloaded) and runs
     * [job]; a field that is not a positive number is refused with a message.
     */
    private fun runCustom(job: suspend (EncoderInfo, SequenceMeta, Int, Int, Int) -> Unit) {
        if (running) return
        val enc = customEncoder ?: return addLog("no encoder on this phone")
        val fps = customFps.toIntOrNull()?.takeIf { it > 0 } ?: return addLog("fps must be a positive number")
        val kbps = customBitrate.toIntOrNull()?.takeIf { it > 0 } ?: return addLog("bitrate must be a positive number of kbps")
        val seconds = customDuration.toIntOrNull()?.takeIf { it > 0 } ?: return addLog("duration must be a positive number of seconds")
        val meta = customContent
        begin()
        viewModelScope.launch {
            try {
                job(enc, ready(meta), fps, kbps, seconds)
            } catch (e: Exception) {
                addLog("${enc.name} failed: ${e.message}")
            }
            end()
        }
    }

    /** [meta] once stored: a synthetic preset is generated, a real clip downloaded. */
    private suspend fun ready(meta: SequenceMeta): SequenceMeta {
        if (store.isReady(meta)) return meta
        val stored = withContext(Dispatchers.IO) {
            if (meta.generated) generateSynthetic(Synthetic.presets.first { it.meta == meta })
            else meta.also { downloadSequence(this@MainViewModel, it) }
        }
        setSeqState(meta, "ready")
        return stored
    }

    private fun begin() {
        running = true
        runEnded = false
        progress = null
        stats = null
    }

    private fun end() {
        stopHandler = null
        running = false
        runEnded = true
    }

    private fun postStats(st: LiveStats) = post { stats = st }
    private fun postLog(line: String) = post { addLog(line) }

    /** Uploads [dir] off the main thread when a tester key is set. */
    private fun upload(dir: File) {
        val key = Settings.testerKey(app)
        if (key.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val r = Uploader(key, installId).upload(dir, Uploader.unmetered(app))
            postLog("upload ${dir.name}: ${r.sent}/${r.total}" + (r.error?.let { " · $it" } ?: ""))
        }
    }

    // --------------------------------------------------------------------------- content

    fun setSeqState(meta: SequenceMeta, state: String) {
        fun List<SeqItem>.with() = map { if (it.meta.sha256 == meta.sha256) it.copy(state = state) else it }
        realSequences = realSequences.with()
        syntheticSequences = syntheticSequences.with()
    }

    fun setRealDownload(text: String?) {
        downloadBanner = text
    }

    /** Makes a ready real clip the grid content when none is chosen or the chosen one is not ready. */
    fun selectReadyContent() {
        if (gridContent?.let(store::isReady) == true) return
        realSequences.firstOrNull { it.state == "ready" }?.let { gridContent = it.meta }
    }

    /** Fetches the clip list, kept beside the clips stored before. */
    fun loadManifest() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { fetchRemoteManifest(serverUrl(MANIFEST_URL)) }
                realSequences = list.map { SeqItem(it, stateOf(it)) } +
                    realSequences.filter { old -> list.none { it.sha256 == old.meta.sha256 } }
                addLog("clip list: ${list.size} clips")
            } catch (e: Exception) {
                addLog("clip list failed: ${e.message}")
            }
        }
    }

    fun download(meta: SequenceMeta) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { downloadSequence(this@MainViewModel, meta) }
                setSeqState(meta, "ready")
                selectReadyContent()
            } catch (e: Exception) {
                setSeqState(meta, "error")
                addLog("download ${meta.name} failed: ${e.message}")
            }
        }
    }

    /** Downloads every clip that is not ready yet. */
    fun downloadAll() {
        viewModelScope.launch { DownloadRealLoop(realSequences.filter { it.state != "ready" }.map { it.meta }) }
    }

    fun sampleTelemetry() {
        viewModelScope.launch {
            telemetry = withContext(Dispatchers.IO) { takeTelemetrySample(createTelemetry(app)) }
        }
    }

    // --------------------------------------------------------------------------- results

    fun refreshLocalResults() {
        viewModelScope.launch { localResults = withContext(Dispatchers.IO) { loadLocalResults() } }
    }

    fun refreshServerResults() {
        loadingServer = true
        viewModelScope.launch {
            try {
                serverResults = withContext(Dispatchers.IO) { loadServerResults() }
                serverError = null
            } catch (e: Exception) {
                serverError = e.message ?: e.toString()
            }
            loadingServer = false
        }
    }

    fun toggleHeight(h: Int, all: List<Int>) { hiddenHeights = toggled(hiddenHeights, h, all) }
    fun toggleFps(f: Int, all: List<Int>) { hiddenFps = toggled(hiddenFps, f, all) }

    /** Shows a hidden value, or hides a shown one unless it is the last shown value of [all]. */
    private fun toggled(hidden: Set<Int>, v: Int, all: List<Int>) = when {
        v in hidden -> hidden - v
        all.count { it !in hidden } <= 1 -> hidden
        else -> hidden + v
    }

    /** A mode label such as "1080p60" is visible when neither its height nor its fps is hidden. */
    fun modeVisible(label: String): Boolean =
        label.substringBefore('p').toIntOrNull() !in hiddenHeights &&
            label.substringAfter('p').toIntOrNull() !in hiddenFps

    companion object {
        const val MANIFEST_URL = "https://results.example/encbench/sequences/manifest.json"
    }
}
