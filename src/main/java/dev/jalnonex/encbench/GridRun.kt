/*
 * Runs a benchmark grid and records it in one directory. It writes device and encoder
 * descriptions, then probes each encoder's rate-control methods, then plans the points for each
 * mode. Each mode's points run in a seeded shuffled order, one EncodeSession at a time, with a
 * thermal cool-down before each. grid.json is rewritten after every point. stop() may be called
 * from another thread: the `stopped` flag and `current` session are shared with run(). run() is
 * meant to be called once.
 */
package dev.jalnonex.encbench

import android.content.Context
import android.os.PowerManager
import java.io.File
import kotlin.math.roundToInt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one encode per grid point, serially and in a shuffled order, and writes the device,
 * encoder and per-point results into a grid directory.
 */
class GridRun(
    private val ctx: Context,
    private val label: String,
    private val codec: CodecPlan,
    modes: List<GridMode>,
    private val encoders: List<EncoderInfo>,
    private val store: SequenceStore,
    /** Null: generate the Synthetic 1 reference on demand. */
    private val content: SequenceMeta?,
    private val onStats: (LiveStats) -> Unit,
    private val onLog: (String) -> Unit,
    private val afterPoint: (File) -> Unit,
    private val onPoint: (done: Int, planned: Int, next: GridPoint?) -> Unit = { _, _, _ -> },
) {
    // The session now encoding, for the probe or for a grid point, so that stop() can interrupt
    // it; it is cleared once that session returns.
    @Volatile private var current: EncodeSession? = null
    // Once set, it is never reset. It is checked before each mode and each point, in the probe
    // loop and in the cool-down loop.
    @Volatile private var stopped = false

    val dir: File
    // This property shadows the constructor parameter, so the parameter keeps every mode. It must
    // be declared before wrongRate, which subtracts this filtered list from the parameter. With
    // null content, every mode is kept.
    private val modes = modes.filter { content == null || Grid.suits(content, it) }
    /** Modes that do not suit the content and are left out of the grid. */
    private val wrongRate = modes - this.modes.toSet()

    init {
        // Synthetic runs use Grid.SYNTHETIC in the directory name, as they have no sequence name.
        val name = content?.name ?: Grid.SYNTHETIC
        dir = Runs.newGridDir(ctx, "${label}_${codec.id}_$name")
    }

    // The flag is set before the session is stopped, which lets run() catch a stop that arrives
    // between creating a session and publishing it.
    fun stop() {
        stopped = true
        current?.stop()
    }

    fun run(): JSONObject {
        dir.mkdirs()
        File(dir, "device.json").writeText(DeviceInfo.collect(ctx).toString(2))
        File(dir, "encoders.json").writeText(EncoderCatalog.dump().toString(2))

        // Probing finishes, and stores its choices through Grid.saveProbe, before any points are
        // planned below.
        val probe = probeMethods()

        // The seed is written as shuffle_seed, so the point order can be rebuilt with the same
        // Random.
        val seed = System.currentTimeMillis()
        val rng = Random(seed)
        // Each mode is paired with its points across all encoders. An empty list marks the mode as
        // unsupported, and it is listed under unsupported_modes.
        val planned = modes.map { mode ->
            mode to encoders.flatMap { Grid.points(codec, it, mode) }
        }
        val total = planned.sumOf { it.second.size }

        val points = JSONArray()
        // `points` is the same array that rows are appended to later, so each save includes the
        // rows finished so far.
        val grid = JSONObject()
            .put("version", 1)
            .put("label", label)
            .put("codec", codec.toJson())
            .put("started_at", System.currentTimeMillis())
            .put("seconds_per_point", Grid.SECONDS)
            .put("sequence", if (content != null) JSONObject()
                .put("name", content.name).put("sha256", content.sha256)
                .put("category", content.category) else JSONObject().put("name", Grid.SYNTHETIC))
            .put("loop", if (content != null) "ping-pong" else "forward")
            .put("loop_seconds", if (content != null) JSONObject.NULL else 1)
            .put("shuffle_seed", seed)
            .put("encoders", JSONArray(encoders.map { it.name }))
            .put("rate_probe", probe)
            .put("modes", JSONArray(planned.filter { it.second.isNotEmpty() }.map { it.first.label }))
            .put("unsupported_modes",
                JSONArray(planned.filter { it.second.isEmpty() }.map { it.first.label }))
            .put("frame_rate_mismatch", JSONArray(wrongRate.map { it.label }))
            .put("planned", total)
            .put("done", 0)
            .put("points", points)
        // Saved before any encode, so even a run that crashes leaves a grid.json with its plan.
        save(grid)

        // The estimate allows 8 seconds per point and rounds up to whole minutes. For example, 20
        // points give (160 + 59) / 60 = 3 min.
        onLog("grid $label ${codec.label} ${content?.name ?: "synthetic"}: $total points, " +
            "about ${(total * 8 + 59) / 60} min of encoding")
        // wrongRate can only be non-empty when content is non-null, because the filter keeps every
        // mode for null content.
        if (wrongRate.isNotEmpty()) onLog(
            "${content?.name} is ${content?.fps} fps: skips ${wrongRate.joinToString { it.label }}")

        val tel = Telemetry(ctx)
        // A single baseline for the whole grid. Every cool-down compares against this start and
        // not against the previous point.
        val telStart = tel.sample()
        try {
            for ((mode, pts) in planned) {
                if (stopped) continue
                if (pts.isEmpty()) continue
                val source = if (content == null) ensureSource(mode.source)
                             else realSource(content, mode)
                // A mode without a source adds no rows, so `done` stays below `planned`.
                if (source == null) continue
                // Only the order within a mode is shuffled. The modes still run in list order.
                for (p in pts.shuffled(rng)) {
                    if (stopped) break
                    onPoint(points.length(), total, p)
                    val cooldown = coolDown(tel, telStart)
                    val cfg = EncodeConfig(
                        encoder = p.encoder, seq = source, fps = mode.fps, bitrateKbps = p.bitrateKbps,
                        profile = LiveProfile.RECORD, durationSec = Grid.SECONDS,
                        rate = p.rate, width = mode.width,
                        height = mode.height, pingPong = content != null,
                        maxLoopFrames = Grid.loopFrames(mode),
                    )
                    val session = EncodeSession(
                        ctx, cfg, store.file(source),
                        File(dir, "points/${p.name}"), onStats, onLog,
                    )
                    // Published before the check below, so a stop() from now on can reach this
                    // session.
                    current = session
                    // A stop() since the check above (during the cool-down, say) found no session.
                    if (stopped) break
                    // Blocks until the encode ends or is stopped. It returns a result object whose
                    // fields row() copies.
                    val r = session.run()
                    current = null
                    points.put(row(p, r, cooldown))
                    grid.put("done", points.length())
                    save(grid)
                    // optDouble gives NaN for a missing key, which the log prints as a dash.
                    onLog("${points.length()}/$total ${p.name}: ${r.getString("status")}, " +
                        "${r.optDouble("avg_kbps").takeIf { !it.isNaN() }?.roundToInt() ?: "–"} kbps" +
                        (r.optDouble("qp_avg").takeIf { !it.isNaN() }?.let { ", QP ${EncodeSession.fmt(it, 1)}" } ?: ""))
                    afterPoint(dir)
                }
                // Remove the inputs prepared for this mode before the next one.
                File(ctx.externalCacheDir ?: ctx.cacheDir, "prepared").deleteRecursively()
            }
            grid.put("status", if (stopped) "stopped" else "ok")
        } catch (t: Throwable) {
            // The point being encoded when the error was thrown gets no row. The stack trace is
            // cut to 4000 characters.
            grid.put("status", "failed").put("error", t.stackTraceToString().take(4000))
        }
        // A null next point tells the listener that the grid has ended.
        onPoint(points.length(), total, null)
        grid.put("finished_at", System.currentTimeMillis())
        save(grid)
        return grid
    }

    private fun save(grid: JSONObject) {
        // Rewrites the whole file on every call.
        File(dir, "grid.json").writeText(grid.toString(2))
    }

    // --- rate-control probe -----------------------------------------------------------

    /** Probes each encoder once at the first and last point of every candidate method. */
    private fun probeMethods(): JSONObject {
        val out = JSONObject()
        for (enc in encoders) {
            // Bitrate is the fallback and is never probed. Encoders that already have a probed
            // method are skipped.
            val methods = Grid.methods(enc).filter { it != "bitrate" && Grid.probedMethod(enc.name) == null }
            if (methods.isEmpty() || stopped) continue
            // With no probe source, probing ends for all the remaining encoders.
            val source = ensureSource(Grid.PROBE_MODE.source) ?: break
            var chosen = "bitrate"
            val tried = JSONArray()
            for (m in methods) {
                val pair = Grid.points(codec, enc, Grid.PROBE_MODE, m)
                if (pair.size < 2) continue
                onStats(LiveStats("checking how ${enc.name} takes $m"))
                // The first and last points in the list are recorded as bytes_best and
                // bytes_worst.
                val lo = shortRun(pair.first(), source)
                val hi = shortRun(pair.last(), source)
                val bLo = lo.optLong("bytes")
                val bHi = hi.optLong("bytes")
                // The method works only if both runs succeed and the first output is more than 1.3
                // times the last. For example, 1,400,000 against 1,000,000 bytes passes, but
                // 1,200,000 does not. A missing byte count reads as 0.
                val ok = lo.optString("status") == "ok" &&
                    hi.optString("status") == "ok" && bLo > bHi * 1.3
                tried.put(JSONObject().put("method", m).put("works", ok)
                    .put("bytes_best", bLo).put("bytes_worst", bHi)
                    .put("error", lo.optString("error").ifEmpty { hi.optString("error") }
                        .lineSequence().firstOrNull()))
                // The first method that works is kept, and any later methods are not tried.
                if (ok) { chosen = m; break }
            }
            // Saved even when the result falls back to bitrate.
            Grid.saveProbe(Runs.probeFile(ctx), enc.name, chosen)
            out.put(enc.name, JSONObject().put("method", chosen).put("tried", tried))
            onLog("${enc.name}: quality is set by ${if (chosen == "bitrate") "bitrate (no working QP or quality control)" else chosen}")
        }
        return out
    }

    private fun shortRun(p: GridPoint, source: SequenceMeta): JSONObject {
        // A 2-second encode. Width and height are not passed, unlike the grid points.
        val cfg = EncodeConfig(
            encoder = p.encoder, seq = source, fps = p.mode.fps, bitrateKbps = p.bitrateKbps,
            profile = LiveProfile.RECORD, durationSec = 2,
            rate = p.rate,
        )
        val s = EncodeSession(ctx, cfg, store.file(source), File(dir, "probe/${p.name}"), onStats, onLog)
        current = s
        val r = s.run()
        current = null
        return r
    }

    // --- source -----------------------------------------------------------------------

    private fun realSource(seq: SequenceMeta, mode: GridMode): SequenceMeta? {
        if (!store.isReady(seq)) {
            onLog("skip ${mode.label}: ${seq.name} is not downloaded")
            return null
        }
        // Allows 1.5 bytes per pixel for each looped frame. For example, 1920×1080 gives 3,110,400
        // bytes per frame, so 300 frames need about 933 MB.
        val need = mode.width.toLong() * mode.height * 3L / 2 * Grid.loopFrames(mode)
        val free = (ctx.externalCacheDir ?: ctx.cacheDir).usableSpace
        if (free < need) {
            onLog("skip ${mode.label}: needs ${need / 1_000_000} MB, ${free / 1_000_000} MB free")
            return null
        }
        return seq
    }

    /**
     * Returns the stored synthetic sequence for a preset, generating it when missing, or null
     * when there is not enough free space for it.
     */
    private fun ensureSource(p: Synthetic.Preset): SequenceMeta? {
        if (store.isReady(p.meta)) return p.meta
        // Generation needs twice the preset's size in free space.
        val need = 2L * p.meta.bytes
        val free = Runs.sequencesDir(ctx).usableSpace
        if (free < need) {
            onLog("skip ${p.width}x${p.height}@${p.fps}: needs ${need / 1_000_000} MB, " +
                "${free / 1_000_000} MB free")
            return null
        }
        // Progress is reported only on every fifth frame and on the last one.
        val meta = Synthetic.generate(p, store) { done, total ->
            if (done % 5 == 0 || done == total)
                onStats(LiveStats("generating ${p.width}x${p.height}@${p.fps} $done/$total"))
        }
        // A hash mismatch only logs a warning; the generated sequence is still used.
        if (meta.sha256 != p.sha256)
            onLog("warning: ${p.name} ${p.width}x${p.height} differs from the reference")
        return meta
    }

    companion object {
        private const val MAX_COOL_S = 45
    }

    /**
     * Waits, up to [MAX_COOL_S] seconds, while the device is throttling or its battery is more
     * than 2 °C warmer than at the start of the grid.
     */
    private fun coolDown(tel: Telemetry, start: Telemetry.Sample): JSONObject {
        val t0 = System.nanoTime()
        var s = tel.sample()
        // The loop samples every 2 s for at most 45 s. The time limit is checked only after each
        // sleep, so the wait can run slightly past it.
        while (coolDownHot(start, s) && !stopped &&
               System.nanoTime() - t0 < MAX_COOL_S * 1_000_000_000L) {
            onStats(LiveStats("cooling down", thermalStatus = s.thermalStatus, headroom = s.headroom,
                batteryTempC = s.batteryTempC))
            Thread.sleep(2000)
            s = tel.sample()
        }
        return JSONObject()
            .put("waited_s", (System.nanoTime() - t0) / 1e9)
            .put("still_hot", coolDownHot(start, s))
            .put("thermal_status", s.thermalStatus)
            .putFinite("thermal_headroom", s.headroom.toDouble())
            .put("battery_temp_c", s.batteryTempC?.toDouble() ?: JSONObject.NULL)
    }

    // The device counts as hot at THERMAL_STATUS_MODERATE or above, or when the battery is more
    // than 2 °C over the start. For example, a start of 31.0 °C makes 33.5 hot, but 33.0 is not.
    private fun coolDownHot(start: Telemetry.Sample, s: Telemetry.Sample) =
        s.thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE ||
            (s.batteryTempC != null && start.batteryTempC != null &&
             s.batteryTempC!! > start.batteryTempC!! + 2f)

    // The stream path is given relative to the grid directory and is null when the session named
    // no stream. Only the first line of an error is kept.
    private fun row(p: GridPoint, r: JSONObject, cooldown: JSONObject): JSONObject {
        return JSONObject()
            .put("name", p.name)
            .put("mode", p.mode.label)
            .put("codec", p.encoder.codec)
            .put("encoder", p.encoder.name)
            .put("rate_control", p.rate.toJson(p.bitrateKbps))
            .put("status", r.optString("status"))
            .put("avg_kbps", r.opt("avg_kbps"))
            .put("qp_avg", r.opt("qp_avg"))
            .put("throughput_fps", r.opt("throughput_fps"))
            .put("frames", r.opt("frames"))
            .put("latency_ms", r.opt("latency_ms"))
            .put("stream", r.optString("stream").ifEmpty { null }?.let { "points/${p.name}/$it" })
            .put("cooldown", cooldown)
            .put("telemetry_start", r.opt("telemetry_start"))
            .put("telemetry_end", r.opt("telemetry_end"))
            .put("error", r.optString("error").lineSequence().firstOrNull()?.ifEmpty { null })
    }
}
