/*
 * Runs one MediaCodec encode benchmark and records it. It plans a looping frame schedule from a
 * source sequence, configures the encoder in callback mode, and feeds prepared frames from the
 * calling thread, either paced to fps or as fast as input buffers free up. Outputs are handled on
 * a dedicated callback thread. Input and output are joined by timestamp: ptsUs(k) goes out with
 * each frame, and onFrame rounds the pts back to k to index the shared timeline arrays. A
 * single-thread ticker samples telemetry and CPU once a second. run() writes config, CSVs, window
 * files and summary.json into runDir and returns the summary object.
 */
package dev.jalnonex.encbench

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import java.io.BufferedWriter
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * One encode run end to end: plan the loop, feed input frames, collect outputs
 * on a callback thread, sample telemetry once a second, and write everything
 * to [runDir].
 *
 * Output frames are matched to inputs by presentation timestamp (pts = k / fps).
 */
class EncodeSession(
    private val ctx: Context,
    private val cfg: EncodeConfig,
    private val seqFile: File,
    private val runDir: File,
    private val onStats: (LiveStats) -> Unit,
    private val onLog: (String) -> Unit,
) {
    /**
     * Volatile because stop() is called from another thread while the encode loop polls this flag
     * once per frame; it only decides the "stopped" status when no failure was recorded.
     */
    @Volatile
    private var stopRequested = false

    /** Asks the encode loop to stop after the current frame. */
    fun stop() {
        stopRequested = true
    }

    // Loop plan: the frame pushed at position k is a pure function of k.
    private var loopFrames = 0
    /**
     * Number of distinct source frames that are prepared; frameAt never returns an index at or
     * above this.
     */
    private var uniqueFrames = 0
    /**
     * Number of timeline slots; this sizes the per-k arrays and bounds k in both the encode loop
     * and onFrame.
     */
    private var totalFrames = 0
    private var loopSec = 0.0
    /**
     * Maps a zero-based pass index to the label of the window file captured for that pass.
     */
    private var windowLabels = emptyMap<Int, String>()

    /** Frame pushed at output position [k] (ping-pong when enabled). */
    private fun frameAt(k: Int): Int {
        // With ping-pong and uniqueFrames=4, loopFrames=6 and k=0..5 gives 0,1,2,3,2,1, so neither
        // end frame is repeated. Without ping-pong, uniqueFrames equals loopFrames, so this
        // reduces to k mod loopFrames.
        val p = k % loopFrames
        return if (p < uniqueFrames) p else loopFrames - p
    }

    /**
     * Set in configure before the codec starts, then only read on the callback thread.
     */
    private var statsEnabled = false

    /**
     * The callback reads this to ignore errors while draining, and the ticker reads it to keep
     * encode-phase samples only.
     */
    @Volatile private var phase = "init"
    /**
     * Highest k queued so far; drain uses it for the end-of-stream pts and tick derives the
     * current pass from it.
     */
    @Volatile private var lastSubmitted = -1
    /**
     * nanoTime at which frame 0 is due; also the zero point for out_t_ms, drop times and telemetry
     * time.
     */
    private var t0 = 0L

    // Timelines indexed by k. -1 in latencyUs = no output observed.
    private lateinit var submitNs: LongArray
    /**
     * submitNs stays 0 for any k that was never queued, which summarizeFrames and onFrame treat as
     * "not submitted". submitLateUs is how far past its target a frame was queued.
     */
    private lateinit var submitLateUs: IntArray
    private lateinit var latencyUs: IntArray

    /**
     * Created inside run's try block, so the finally block checks isInitialized before releasing
     * it.
     */
    private lateinit var codec: MediaCodec
    @Volatile private var outputFormat: String? = null
    @Volatile private var csd: ByteArray? = null
    /**
     * Set from the callback thread, the caught exception or onError; the first value set is kept
     * in each of those places.
     */
    @Volatile private var failure: Throwable? = null

    /**
     * Input buffer indices offered by the codec; in paced mode an empty queue at a frame's due
     * time means that frame is dropped.
     */
    private val freeInputs = LinkedBlockingQueue<Int>()
    /**
     * Opened once when an output buffer carrying the end-of-stream flag arrives.
     */
    private val eos = CountDownLatch(1)
    private val framesOut = AtomicLong()
    private val bytesOut = AtomicLong()
    private val dropped = AtomicInteger()
    /**
     * Time of the newest output frame, used for throughput_fps.
     */
    @Volatile private var lastOutNs = 0L

    // Windowed telemetry (only the ticker and the callback thread touch these).
    private var lastTickNs = 0L
    private var lastFrames = 0L
    private var lastBytes = 0L
    /**
     * Guarded by its own monitor: the callback thread appends latencies and each tick swaps them
     * out.
     */
    private val recentLatUs = ArrayList<Int>()

    // Telemetry observed during the encode phase, for the measured per-encode cost.
    private val cpu = CpuMonitor()
    /**
     * Previous CPU snapshot for per-tick deltas; seeded at encode start and replaced on every
     * tick.
     */
    @Volatile private var lastTickSnap: CpuMonitor.Snap? = null
    /**
     * Both lists are guarded by the encodeCurrentUa monitor because the ticker fills them while
     * encodeLoad copies them.
     */
    private val encodeCurrentUa = ArrayList<Long>()
    private val encodeGpuPct = ArrayList<Int>()
    private val burnersStop = AtomicBoolean(false)
    private val burners = ArrayList<Thread>()

    /**
     * Newest tick sample; report and window summaries reuse it instead of sampling again.
     */
    @Volatile private var latestSample: Telemetry.Sample? = null

    /**
     * Written only from onFrame on the callback thread and closed in finishOutput.
     */
    private var framesCsv: BufferedWriter? = null
    // Whole output stream when saveStream is on.
    private var stream: WindowWriter? = null
    private val windowsDir = File(runDir, "windows")

    // Per-pass output windows saved to windowsDir.
    private var curPass = -1
    private var window: WindowWriter? = null
    private var win: WindowStats? = null
    private val windows = JSONArray()
    /**
     * Passes whose window has already been opened, so each pass is captured at most once.
     */
    private val captured = HashSet<Int>()

    // Average QP from encoding statistics, when the encoder reports it.
    private val qpSum = AtomicLong()
    private val qpFrames = AtomicInteger()

    fun run(): JSONObject {
        val result = JSONObject()
        result.put("started_at", iso(System.currentTimeMillis()))
        runDir.mkdirs()
        windowsDir.mkdirs()
        File(runDir, "config.json").writeText(cfg.toJson().toString(2))
        if (cfg.writeDeviceInfo) {
            File(runDir, "device.json").writeText(DeviceInfo.collect(ctx).toString(2))
            File(runDir, "encoders.json").writeText(EncoderCatalog.dump().toString(2))
        }

        val tele = Telemetry(ctx)
        result.put("telemetry_start", sampleJson(tele.sample()))
        if (tele.thermalZones.isNotEmpty()) {
            result.put("thermal_zones", JSONArray(tele.thermalZones.map { it.first }))
        }

        // Start of wall_s, which also covers setup and drain.
        val start = System.nanoTime()
        var cbThread: HandlerThread? = null
        var ticker: ScheduledExecutorService? = null
        var dropsCsv: BufferedWriter? = null
        var telCsv: BufferedWriter? = null
        // Guards codec.stop() so it only runs after start succeeded.
        var started = false
        try {
            // Must run first because it sets uniqueFrames, allocates the timeline arrays and
            // writes the loop JSON that is read back below.
            planLoop(result)

            report("configure")
            codec = MediaCodec.createByCodecName(cfg.encoder.name)
            // Codec callbacks are delivered on their own thread.
            cbThread = HandlerThread("enc-callback", Process.THREAD_PRIORITY_URGENT_DISPLAY)
                .also { it.start() }
            // configure registers the callback with this handler, so every codec callback runs on
            // cbThread.
            result.put("format", configure(Handler(cbThread.looper)))
            codec.start()
            started = true

            report("prepare")
            // Probe the encoder's input image layout with the first free buffer,
            // then hand the buffer back.
            val probeIdx = freeInputs.poll(5, TimeUnit.SECONDS)
                ?: throw IllegalStateException("encoder offered no input buffer")
            val probe = codec.getInputImage(probeIdx)
                ?: throw IllegalStateException("encoder has no flexible YUV input image")
            val layout = InputLayout.probe(probe)
            // The probe index goes back into the queue so the encode loop can use it.
            freeInputs.put(probeIdx)
            result.put("input_layout", layout.toJson())

            // Preparation can take a while, so it reports progress.
            val srcStep = result.getJSONObject("loop").getInt("source_step")
            val mos = Mosaic(cfg.seq.width, cfg.seq.height, cfg.width, cfg.height)
            // Unique frame i is source frame i*srcStep; with srcStep=2 and uniqueFrames=3 that is
            // 0, 2, 4.
            val frames = PreparedFrames.prepare(
                cfg.seq, seqFile,
                IntArray(uniqueFrames) { it * srcStep },
                mos, layout,
                File(ctx.externalCacheDir ?: ctx.cacheDir, "prepared"),
            ) { done, total ->
                if (done % 10 == 0 || done == total) report("prepare $done/$total")
            }

            framesCsv = File(runDir, "frames.csv").bufferedWriter().also {
                it.write("k,pass,pts_us,bytes,key,latency_us,submit_late_us,out_t_ms,qp_avg,pic_type\n")
            }
            val drops = File(runDir, "drops.csv").bufferedWriter()
                .also { it.write("k,t_ms\n") }
            dropsCsv = drops
            val tCsv = File(runDir, "telemetry.csv").bufferedWriter().also {
                it.write("${tele.csvHeader},pass,out_fps,kbps,lat_p50_ms,lat_p95_ms,dropped," +
                    "cpu_busy_cores,app_cpu_cores\n")
            }
            telCsv = tCsv

            // Measured before the burner threads start, so the baseline excludes that artificial
            // load.
            if (cfg.measureBaseline) result.put("cpu_baseline", baseline(tele))
            startBurners(cfg.cpuLoadThreads)

            // --- encode phase ----------------------------------------------------
            phase = "encode"
            t0 = System.nanoTime() + 200_000_000 // first frame 200 ms out
            // Kept as a double so k*periodNs does not accumulate rounding; at 30 fps it is
            // 33,333,333.3 ns.
            val periodNs = 1_000_000_000.0 / cfg.fps
            // Only unpaced runs check this deadline; paced runs end after totalFrames =
            // durationSec*fps.
            val endNs = t0 + cfg.durationSec * 1_000_000_000L
            // YUV 4:2:0 frame size; 1280x720 gives 1,382,400 bytes.
            val inputBytes = cfg.width * cfg.height * 3 / 2

            // The first tick fires one second after scheduling, then every second.
            ticker = Executors.newSingleThreadScheduledExecutor().also {
                it.scheduleAtFixedRate({ tick(tele, tCsv) }, 1, 1, TimeUnit.SECONDS)
            }

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            sleepUntil(t0)

            // The CPU snapshot at encode start is the base for both cpu_encode and the first tick
            // delta.
            val c0 = cpu.snap()
            lastTickSnap = c0
            for (k in 0 until totalFrames) {
                if (stopRequested || failure != null) break
                val target: Long
                val idx: Int
                // Paced: wait until frame k is due; if no buffer is free then, k is dropped, its
                // time is logged to drops.csv and its submitNs stays 0.
                if (cfg.paced) {
                    target = t0 + (k * periodNs).toLong()
                    sleepUntil(target)
                    val free = freeInputs.poll()
                    if (free == null) {
                        dropped.incrementAndGet()
                        drops.write("$k,${(System.nanoTime() - t0) / 1_000_000}\n")
                        continue
                    }
                    idx = free
                } else {
                    // Unpaced: wait up to 1 s for a buffer; if none arrives, k is skipped, and
                    // lateness then measures only the time spent filling the image.
                    if (System.nanoTime() >= endNs) break
                    idx = freeInputs.poll(1, TimeUnit.SECONDS) ?: continue
                    target = System.nanoTime()
                }
                val img = codec.getInputImage(idx) ?: throw IllegalStateException("null input image")
                frames.fill(img, frameAt(k))

                val now = System.nanoTime()
                // Stamped after the image is filled, so latency excludes the fill time.
                submitNs[k] = now
                submitLateUs[k] = ((now - target) / 1000).toInt()
                codec.queueInputBuffer(idx, 0, inputBytes, ptsUs(k), 0)
                lastSubmitted = k
            }
            // Measured before stopBurners, so the window covers exactly the loop.
            result.put("cpu_encode", encodeLoad(c0, cpu.snap()))
            stopBurners()

            // --- drain -------------------------------------------------------------
            phase = "drain"
            // End of stream is only sent when something was queued and nothing failed. Its pts is
            // one period after the last frame.
            if (failure == null && lastSubmitted >= 0) {
                // If no input buffer frees up within 2 s, end of stream is not sent and the drain
                // is skipped.
                freeInputs.poll(2, TimeUnit.SECONDS)?.let { idx ->
                    codec.queueInputBuffer(
                        idx, 0, 0,
                        ptsUs(lastSubmitted + 1),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                    )
                    if (!eos.await(5, TimeUnit.SECONDS)) {
                        onLog("end of stream not confirmed within 5 s")
                    }
                }
            }
        } catch (t: Throwable) {
            // Keeps an earlier failure from the callback thread rather than replacing it.
            if (failure == null) failure = t
        } finally {
            // Teardown order: stop the load threads, stop the ticker so nothing writes
            // telemetry.csv after it closes, stop and release the codec, then flush output state.
            stopBurners()
            ticker?.shutdownNow()
            ticker?.awaitTermination(2, TimeUnit.SECONDS)
            if (started) runCatching { codec.stop() }
            // Release runs whenever the codec was created, even if configure or start threw.
            if (::codec.isInitialized) runCatching { codec.release() }
            cbThread?.let {
                // Flush the last windows on the callback thread, then stop it.
                val done = CountDownLatch(1)
                // Window and framesCsv state belongs to the callback thread, so finishOutput is
                // posted there and awaited for up to 5 s.
                Handler(it.looper).post { finishOutput(); done.countDown() }
                done.await(5, TimeUnit.SECONDS)
                it.quitSafely()
            } ?: finishOutput()
            runCatching { dropsCsv?.close() }
            runCatching { telCsv?.close() }
        }

        val failed = failure
        // A failure outranks a stop request, which outranks "ok".
        result.put("status", when { failed != null -> "failed"; stopRequested -> "stopped"; else -> "ok" })
        if (failed != null) result.put("error", failed.stackTraceToString().take(4000))
        result.put("wall_s", (System.nanoTime() - start) / 1e9)
        result.put("output_format", outputFormat ?: JSONObject.NULL)
        result.put("csd_bytes", csd?.size ?: 0)
        // Sampled after the encoder is released.
        result.put("telemetry_end", sampleJson(Telemetry(ctx).sample()))
        // Skipped when planLoop threw before allocating the arrays.
        if (::latencyUs.isInitialized) summarizeFrames(result)
        result.put("windows", windows)

        File(runDir, "summary.json").writeText(result.toString(2))
        report(result.getString("status"))
        return result
    }

    // --- planning -----------------------------------------------------------

    private fun planLoop(result: JSONObject) {
        // With a 60 fps source and 30 fps output, srcStep is 2. A 24 fps source at 30 fps rounds
        // 0.8 up to 1, and maxOf keeps the step at least 1.
        val srcStep = maxOf(1, (cfg.seq.fps.toDouble() / cfg.fps).roundToInt())
        // With 300 source frames at step 2, 150 frames are usable.
        val usable = cfg.seq.frames / srcStep
        if (cfg.pingPong) {
            // Ping-pong plays the unique frames forward, then backward.
            uniqueFrames = minOf(usable, cfg.maxLoopFrames)
            require(uniqueFrames >= 2) { "sequence too short: ${cfg.seq.frames} frames at step $srcStep" }
            // The two end frames are not repeated, so 150 unique frames give a 298-frame loop.
            loopFrames = 2 * uniqueFrames - 2
        } else {
            // The loop is rounded down to whole seconds. With loopSeconds=10, fps=30 and 100
            // usable frames: min(300,100)=100, 100/30=3, 3*30=90 frames.
            loopFrames = minOf(cfg.loopSeconds * cfg.fps, usable) / cfg.fps * cfg.fps
            require(loopFrames >= cfg.fps) {
                "sequence too short: ${cfg.seq.frames} frames at step $srcStep for ${cfg.fps} fps"
            }
            uniqueFrames = loopFrames
        }
        loopSec = loopFrames.toDouble() / cfg.fps
        // Unpaced runs budget MAX_UNPACED_FPS frames per second; they also stop
        // at the wall-clock deadline.
        totalFrames = cfg.durationSec * (if (cfg.paced) cfg.fps else MAX_UNPACED_FPS)
        // Only complete passes count, so 1800 frames with a 298-frame loop give 6 passes.
        val totalPasses = totalFrames / loopFrames

        // Pass index -> window label; requests outside the run are skipped.
        windowLabels = if (!cfg.saveWindows) emptyMap() else buildMap {
            // Requested passes are 1-based; keys are 0-based.
            for (p in cfg.windowPasses) if (p in 1..totalPasses) put(p - 1, "pass%03d".format(Locale.ROOT, p))
            for (t in cfg.windowTimesSec) {
                // A time request picks the first pass starting at or after t. With loopSec=10,
                // t=25 gives index 3, the pass starting at 30 s. putIfAbsent lets an explicit pass
                // request keep its label.
                val pass = ceil(t / loopSec).toInt()
                if (pass < totalPasses) putIfAbsent(pass, "t%04ds".format(Locale.ROOT, t))
            }
        }

        submitNs = LongArray(totalFrames)
        submitLateUs = IntArray(totalFrames)
        // Filled with -1 so a frame that never produces output reads as "no output observed".
        latencyUs = IntArray(totalFrames) { -1 }
        result.put(
            "loop", JSONObject()
                .put("frames", loopFrames)
                .put("seconds", loopSec)
                .put("source_step", srcStep)
                .put("passes", totalPasses)
                .put("ping_pong", cfg.pingPong)
                .put("unique_frames", uniqueFrames)
                .put("windows", JSONObject(windowLabels.entries.associate { it.value to it.key + 1 })),
        )
    }

    // --- input --------------------------------------------------------------

    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            freeInputs.offer(index)
        }

        // The time is taken before any copying, so latency excludes callback work.
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            val now = System.nanoTime()
            try {
                val buf = codec.getOutputBuffer(index)
                if (buf != null && info.size > 0) {
                    // Codec config data is kept as csd and not counted as a frame; window writers
                    // opened later are given it.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        csd = bytes(buf, info)
                    } else {
                        var qp = -1
                        var type = -1
                        // Per-buffer output format carries average QP and picture type; -1 means
                        // not reported.
                        if (statsEnabled) {
                            val f = codec.getOutputFormat(index)
                            qp = f.getInteger(MediaFormat.KEY_VIDEO_QP_AVERAGE, -1)
                            type = f.getInteger(MediaFormat.KEY_PICTURE_TYPE, -1)
                        }
                        onFrame(buf, info, now, qp, type)
                    }
                }
                // The buffer is released only after onFrame has copied what it needs.
                codec.releaseOutputBuffer(index, false)
            } catch (t: Exception) {
                // Errors during the drain phase are not recorded as a failure.
                if (failure == null && phase != "drain") failure = t
            }
            // Checked outside the try, so the latch still opens if processing this buffer threw.
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos.countDown()
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            if (failure == null) failure = e
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            outputFormat = format.toString()
        }
    }

    private fun configure(cbHandler: Handler): JSONObject {
        val caps = EncoderCatalog.capabilities(cfg.encoder.name, cfg.encoder.mime)
        val wantQ = cfg.rate is RateControl.Quality
        // Quality runs ask for constant quality, and RTC bitrate runs for CBR. Everything else, QP
        // runs included, gets VBR.
        val mode = when {
            wantQ -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ
            cfg.profile == LiveProfile.RTC && cfg.rate == RateControl.Bitrate ->
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            else -> MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
        }
        // When the mode is unsupported, the bitrate-mode key is left out and the report says
        // "encoder default".
        val supports = caps?.encoderCapabilities?.isBitrateModeSupported(mode) == true
        // Only constant-quality runs fail on an unsupported mode; the others fall back.
        require(!wantQ || supports) { "encoder has no constant-quality mode" }
        // QP runs request the encoder's highest bitrate so the rate cap stays out of the way.
        val bitrate = if (cfg.rate is RateControl.Qp) {
            // Falls back to 200,000,000 when the encoder reports no bitrate range.
            caps?.videoCapabilities?.bitrateRange?.upper ?: 200_000_000
        } else {
            // Converts kbps to bits per second.
            cfg.bitrateKbps * 1000
        }
        // Requires API 33 and the encoding-statistics feature; onFrame and buildFormat both read
        // this flag.
        statsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            caps?.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_EncodingStatistics) == true
        val qpKeys = if (cfg.rate is RateControl.Qp) QpControl.keys(cfg.encoder.name, caps) else emptyList()

        // Try the realtime keys first and fall back without them if configure
        // rejects the format.
        var req = buildFormat(bitrate, supports, mode, qpKeys, withRealtimeKeys = true)
        // The callback is set before configure; after reset it is set again before the second
        // configure.
        codec.setCallback(callback, cbHandler)
        var realtimeKeys = true
        try {
            codec.configure(req, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            onLog("configure with realtime keys failed: $e — retrying without them")
            // The codec is reset before it is configured again.
            codec.reset()
            codec.setCallback(callback, cbHandler)
            realtimeKeys = false
            req = buildFormat(bitrate, supports, mode, qpKeys, withRealtimeKeys = false)
            codec.configure(req, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }
        // Records the format that was actually accepted, plus whether the realtime keys survived.
        return JSONObject()
            .put("requested", req.toString())
            .put("realtime_keys", realtimeKeys)
            .put("bitrate_mode", if (supports) EncoderCatalog.bitrateModeName(mode) else "encoder default")
            .put("bitrate_requested", if (wantQ) JSONObject.NULL else bitrate)
            .put("encoding_statistics", statsEnabled)
            .put("qp_control", if (cfg.rate is RateControl.Qp) QpControl.method(cfg.encoder.name, caps) else JSONObject.NULL)
            .put("qp_keys", JSONArray(qpKeys))
            .put("input_format", runCatching { codec.inputFormat.toString() }.getOrNull() ?: JSONObject.NULL)
    }

    private fun buildFormat(
        bitrate: Int,
        supports: Boolean,
        mode: Int,
        qpKeys: List<String>,
        withRealtimeKeys: Boolean,
    ) = MediaFormat.createVideoFormat(cfg.encoder.mime, cfg.width, cfg.height).apply {
        // Flexible YUV makes input reachable through getInputImage, which the probe and the encode
        // loop rely on.
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        // Constant-quality requests carry no bitrate.
        if (cfg.rate !is RateControl.Quality) setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, cfg.fps)
        // RTC runs place one keyframe per loop.
        setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, if (cfg.profile == LiveProfile.RTC) loopSec.toFloat() else 1f)
        if (supports) setInteger(MediaFormat.KEY_BITRATE_MODE, mode)
        when (val rate = cfg.rate) { // exhaustive
            is RateControl.Qp -> {
                require(qpKeys.isNotEmpty()) { "encoder has no QP control" }
                // Every encoder-specific QP key gets the same value.
                for (ax in qpKeys) setInteger(ax, rate.qp)
            }
            is RateControl.Quality -> setInteger(MediaFormat.KEY_QUALITY, rate.quality)
            is RateControl.Bitrate -> Unit // bitrate already set above
        }
        if (statsEnabled) setInteger(MediaFormat.KEY_VIDEO_ENCODING_STATISTICS_LEVEL, MediaFormat.VIDEO_ENCODING_STATISTICS_LEVEL_1)
        if (withRealtimeKeys) {
            // Paced runs ask for realtime priority (0), unpaced runs for best effort (1).
            setInteger(MediaFormat.KEY_PRIORITY, if (cfg.paced) 0 else 1)
            // Unpaced runs request an operating rate of Short.MAX_VALUE (32767).
            setInteger(MediaFormat.KEY_OPERATING_RATE, if (cfg.paced) cfg.fps else Short.MAX_VALUE.toInt())
            // Every IDR carries SPS/PPS, so each window file is self-contained.
            setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
            if (cfg.profile == LiveProfile.RTC) {
                // Set by its string key.
                setInteger(KEY_MAX_B_FRAMES, 0)
                // Low-latency output is requested only on API 30 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setInteger(MediaFormat.KEY_LATENCY, 1)
            }
        }
    }

    // --- output (callback thread) ---------------------------------------------

    private fun onFrame(buf: ByteBuffer, info: MediaCodec.BufferInfo, now: Long, qp: Int, picType: Int) {
        // Rounds pts back to k. At 30 fps, k=1 goes out as 33,333 µs; (33,333*30 +
        // 500,000)/1,000,000 = 1.
        val k = ((info.presentationTimeUs * cfg.fps + 500_000) / 1_000_000).toInt()
        // Outputs whose pts falls outside the timeline are ignored entirely, including stats, CSV
        // and windows.
        if (k !in 0 until totalFrames) return
        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        // -1 for any k that has no submit time.
        val lat = if (submitNs[k] != 0L) ((now - submitNs[k]) / 1000).toInt() else -1
        latencyUs[k] = lat
        lastOutNs = now
        framesOut.incrementAndGet()
        bytesOut.addAndGet(info.size.toLong())
        // Synchronized because tick swaps this list on the ticker thread.
        if (lat >= 0) synchronized(recentLatUs) { recentLatUs.add(lat) }
        if (qp >= 0) {
            qpSum.addAndGet(qp.toLong())
            qpFrames.incrementAndGet()
        }

        // Zero-based pass; frames.csv writes it 1-based.
        val pass = k / loopFrames
        framesCsv?.write("$k,${pass + 1},${info.presentationTimeUs},${info.size}," +
            "${if (key) 1 else 0},$lat,${submitLateUs[k]},${(now - t0) / 1_000_000}," +
            "${if (qp >= 0) qp else ""},${if (picType >= 0) picType else ""}\n")

        // Full stream, when requested.
        if (cfg.saveStream) {
            // Created lazily on the first frame, with whatever csd has been captured by then.
            val w = stream ?: StreamWriters.create(
                cfg.encoder.mime, File(runDir, streamName),
                cfg.width, cfg.height, cfg.fps, csd,
            ).also { stream = it }
            w.write(bytes(buf, info), key)
        }

        // A new pass closes the current window and opens the next one if it is
        // requested and not yet captured. A frame of an earlier pass handed out late (B-frames
        // reorder output) stays in the current window.
        if (pass > curPass) {
            closeWindow()
            curPass = pass
            // A window opens only for a labelled pass, and only once per pass.
            if (pass in windowLabels && captured.add(pass)) openWindow(pass)
        }
        // Frames are written and counted only while a window is open.
        window?.let {
            it.write(bytes(buf, info), key)
            win?.add(info.size, key, lat)
        }
    }

    private fun openWindow(pass: Int) {
        val label = windowLabels.getValue(pass)
        // The file name is the label plus the stream extension for the encoder's MIME type.
        val file = File(windowsDir, "$label.${StreamWriters.extension(cfg.encoder.mime)}")
        window = StreamWriters.create(
            cfg.encoder.mime, file, cfg.width, cfg.height, cfg.fps, csd,
        )
        win = WindowStats(label, pass, file.name)
    }

    private fun closeWindow() {
        // Does nothing when no window is open; otherwise it closes the file and appends its stats
        // to windows.
        val w = window ?: return
        runCatching { w.close() }
        window = null
        win?.let { windows.put(it.toJson()) }
        win = null
    }

    private fun finishOutput() {
        // Run on the callback thread, or after it is gone, because it closes state that onFrame
        // writes.
        closeWindow()
        stream?.let { runCatching { it.close() } }
        stream = null
        runCatching { framesCsv?.close() }
        framesCsv = null
    }

    // --- telemetry tick ---------------------------------------------------------

    private fun tick(tele: Telemetry, csv: BufferedWriter) {
        // Runs on the ticker thread. The catch keeps a failing tick from ending the schedule,
        // since a scheduled task that throws is not run again.
        try {
            val now = System.nanoTime()
            val s = tele.sample()
            latestSample = s

            // The first tick assumes exactly one second has passed.
            val dt = if (lastTickNs == 0L) 1.0 else (now - lastTickNs) / 1e9
            val frames = framesOut.get()
            val bytes = bytesOut.get()
            // For example, 30 new frames over 1.0 s gives 30 fps.
            val fps = (frames - lastFrames) / dt
            // For example, 250,000 new bytes over 1.0 s gives 2000 kbps.
            val kbps = (bytes - lastBytes) * 8 / 1000.0 / dt
            lastTickNs = now
            lastFrames = frames
            lastBytes = bytes

            val lat: IntArray
            // Copy and clear under the lock, so each latency is counted in exactly one tick.
            synchronized(recentLatUs) {
                lat = recentLatUs.toIntArray()
                recentLatUs.clear()
            }
            lat.sort()
            // Index is floor(n*q), clamped to the last element. With n=20 and q=0.95 that is 19;
            // with n=10 and q=0.5 it is 5. Results are in ms, and 0.0 when empty.
            fun pct(q: Double) = if (lat.isEmpty()) 0.0 else lat[minOf(lat.size - 1, (lat.size * q).toInt())] / 1e3

            val tSec = (now - t0) / 1e9
            // 1-based pass of the last queued frame; 0 before anything is queued.
            val pass = if (lastSubmitted >= 0) lastSubmitted / loopFrames + 1 else 0
            val snap = cpu.snap()
            val prev = lastTickSnap
            // Null when there is no earlier snapshot, which leaves the CSV columns empty.
            val busy = if (prev != null) cpu.busyCores(prev, snap) else null
            val app = if (prev != null) cpu.ownCores(prev, snap) else null
            lastTickSnap = snap

            // Only encode-phase samples feed the cpu_encode averages.
            if (phase == "encode") {
                synchronized(encodeCurrentUa) {
                    s.currentUa?.let { encodeCurrentUa.add(it) }
                    s.gpuBusyPct?.let { encodeGpuPct.add(it) }
                }
            }

            // Telemetry columns first, then the session's own.
            csv.write(
                tele.csvRow(tSec, s) + "," +
                    listOf(pass, fmt(fps, 2), fmt(kbps, 1), fmt(pct(0.5), 2), fmt(pct(0.95), 2), dropped.get(),
                        busy?.let { fmt(it, 2) } ?: "", app?.let { fmt(it, 3) } ?: "").joinToString(",") + "\n",
            )

            onStats(
                LiveStats(phase, tSec, pass, fps, kbps, pct(0.5), pct(0.95), dropped.get(),
                    s.thermalStatus, s.headroom, s.batteryTempC),
            )
        } catch (e: Exception) {
            onLog("telemetry: $e")
        }
    }

    // --- summary ----------------------------------------------------------------

    private fun summarizeFrames(result: JSONObject) {
        // Counts k that were actually queued; dropped and skipped slots stay 0.
        val submitted = submitNs.count { it != 0L }
        val lat = latencyUs.filter { it >= 0 }.toIntArray()

        // Lateness only of frames that were queued.
        val late = submitLateUs.indices.filter { submitNs[it] != 0L }.map { submitLateUs[it] }
        val out = framesOut.get()
        result.put(
            "frames", JSONObject()
                .put("planned", totalFrames)
                .put("submitted", submitted)
                .put("output", out)
                .put("dropped_input", dropped.get())
                .put("submit_late_max_ms", (late.maxOrNull() ?: 0) / 1e3)
                .put("submit_late_over_half_period", late.count { it > 500_000 / cfg.fps }),
        )
        result.put("latency_ms", percentiles(lat))
        if (qpFrames.get() > 0) result.putFinite("qp_avg", qpSum.get().toDouble() / qpFrames.get())
        if (cfg.saveStream) result.put("stream", streamName)
        result.put("bytes", bytesOut.get())
        if (out > 0) {
            // Duration comes from the output frame count: 1800 frames at 30 fps is 60 s, and
            // 15,000,000 bytes over that is 2000 kbps.
            result.putFinite("avg_kbps", bytesOut.get() * 8.0 / 1000.0 / (out.toDouble() / cfg.fps))
        }
        // Runs from frame 0's due time to the last output; it needs an output after t0.
        if (out > 0 && lastOutNs > t0) {
            result.putFinite("throughput_fps", out / ((lastOutNs - t0) / 1e9))
        }
    }

    private fun baseline(tele: Telemetry): JSONObject {
        // Idle measurement of about 3 s: CPU deltas over the whole span, and current from six
        // samples.
        report("baseline")
        val s0 = cpu.snap()
        val ua = ArrayList<Long>()
        repeat(6) { // six samples, 500 ms apart
            Thread.sleep(500)
            tele.sample().currentUa?.let(ua::add)
        }
        val s1 = cpu.snap()
        return JSONObject()
            .putNum("busy_cores", cpu.busyCores(s0, s1))
            .put("app_cpu_cores", cpu.ownCores(s0, s1))
            .putNum("current_ua_avg", ua.takeIf { it.isNotEmpty() }?.average())
            .put("cpuidle_readable", cpu.available)
    }

    private fun encodeLoad(c0: CpuMonitor.Snap, c1: CpuMonitor.Snap): JSONObject {
        val current: List<Long>
        val gpu: List<Int>
        synchronized(encodeCurrentUa) {
            // Copied under the lock because the ticker may still be appending.
            current = ArrayList(encodeCurrentUa)
            gpu = ArrayList(encodeGpuPct)
        }
        return JSONObject()
            .put("seconds", (c1.wallNs - c0.wallNs) / 1e9)
            .putNum("busy_cores", cpu.busyCores(c0, c1))
            .put("app_cpu_cores", cpu.ownCores(c0, c1))
            .putNum("current_ua_avg", current.takeIf { it.isNotEmpty() }?.average())
            // Null when no GPU load samples were read.
            .putNum("gpu_busy_pct_avg", gpu.takeIf { it.isNotEmpty() }?.average())
    }

    private fun startBurners(n: Int) {
        burnersStop.set(false)
        // Each thread spins until burnersStop is set; n=0 starts none.
        repeat(n) { i -> burners += thread(name = "cpu-load-$i") { burn(burnersStop) } }
    }

    private fun stopBurners() {
        burnersStop.set(true)
        // Waits up to 1 s per thread. This runs at loop end and again in finally, where the
        // cleared list makes it a no-op.
        for (t in burners) t.join(1000)
        burners.clear()
    }

    private fun report(p: String) {
        // Also sets phase, which the callback and tick compare against "encode" and "drain".
        phase = p
        val s = latestSample
        onStats(LiveStats(p,
            thermalStatus = s?.thermalStatus ?: 0,
            headroom = s?.headroom ?: Float.NaN,
            batteryTempC = s?.batteryTempC))
    }

    /**
     * At 30 fps, k=45 gives 1,500,000 µs; the division truncates.
     */
    private fun ptsUs(k: Int): Long = k * 1_000_000L / cfg.fps

    private val streamName get() = "stream.${StreamWriters.extension(cfg.encoder.mime)}"

    private fun sampleJson(s: Telemetry.Sample) = JSONObject()
        .put("thermal_status", s.thermalStatus)
        .putFinite("thermal_headroom", s.headroom.toDouble())
        .put("battery_temp_c", s.batteryTempC?.toDouble() ?: JSONObject.NULL)
        .put("battery_pct", s.batteryLevel)
        .put("plugged", s.plugged)
        .put("current_ua", s.currentUa ?: JSONObject.NULL)

    // --- windows ------------------------------------------------------------

    private inner class WindowStats(
        val label: String,
        val pass: Int,
        val file: String,
    ) {
        var frames = 0
        var bytes = 0L
        var keys = 0
        var firstKey = false
        val lat = ArrayList<Int>()
        fun add(size: Int, key: Boolean, latUs: Int) {
            // Records whether the first frame written to the window was a keyframe.
            if (frames == 0) firstKey = key
            frames++; bytes += size; if (key) keys++
            if (latUs >= 0) lat.add(latUs)
        }
        // start_s is the pass index times loopSec; kbps treats frames/fps as the window duration.
        fun toJson(): JSONObject {
            val j = JSONObject()
                .put("label", label)
                .put("pass", pass + 1)
                .put("start_s", pass * loopSec)
                .put("file", file)
                .put("frames", frames)
                .put("frames_expected", loopFrames)
                .put("bytes", bytes)
                .putFinite("kbps", bytes * 8.0 / 1000.0 / (frames.toDouble() / cfg.fps))
                .put("keyframes", keys)
                .put("starts_with_keyframe", firstKey)
                .put("latency_ms", percentiles(lat.toIntArray()))
            // Uses the newest tick sample at the moment the window closes.
            j.put("telemetry", latestSample?.let { sampleJson(it) } ?: JSONObject.NULL)
            return j
        }
    }

    companion object {
        private const val KEY_MAX_B_FRAMES = "max-bframes"

        // Frames budgeted per second of an unpaced run.
        private const val MAX_UNPACED_FPS = 480

        /**
         * Copies info.size bytes starting at info.offset, moving buf's position and limit in the
         * process.
         */
        private fun bytes(buf: ByteBuffer, info: MediaCodec.BufferInfo): ByteArray {
            val a = ByteArray(info.size)
            buf.position(info.offset)
            buf.limit(info.offset + info.size)
            buf.get(a)
            return a
        }

        /**
         * Locale.ROOT keeps '.' as the decimal separator in CSV and JSON.
         */
        fun fmt(v: Double, digits: Int) = "%.${digits}f".format(Locale.ROOT, v)

        /**
         * Sorts the array in place and uses the same floor(n*q) index rule as tick. Values are
         * converted from µs to ms.
         */
        fun percentiles(us: IntArray): JSONObject {
            us.sort()
            fun pct(q: Double) =
                if (us.isEmpty()) 0.0 else us[minOf(us.size - 1, (us.size * q).toInt())] / 1e3
            return JSONObject()
                .put("n", us.size)
                .put("p50", pct(0.5))
                .put("p95", pct(0.95))
                .put("p99", pct(0.99))
                .put("max", (us.lastOrNull() ?: 0) / 1e3)
        }

        /**
         * The final value is written here so the computation has an observable result.
         */
        @Volatile
        private var burnSink = 0.0

        private fun burn(stop: AtomicBoolean) {
            var x = 1.0
            while (!stop.get()) {
                // Check the stop flag once per batch of iterations.
                for (i in 0 until 100_000) x = x * 1.0000001 + 1e-9
                // Reset keeps x finite.
                if (x > 1e100) x = 1.0
            }
            burnSink = x
        }

        // Sleeps until an absolute System.nanoTime() target.
        private fun sleepUntil(target: Long) {
            while (true) {
                val d = target - System.nanoTime()
                if (d <= 0) return
                // parkNanos can return early, so the loop re-checks the remaining time.
                LockSupport.parkNanos(d)
            }
        }

        private fun iso(ms: Long): String {
            // A new formatter is made per call, printing UTC in ISO form.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date(ms))
        }
    }
}
