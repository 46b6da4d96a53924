package dev.jalnonex.encbench

import android.content.Context
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Classifies how much of an encoder really runs on the CPU, by running it flat out
 * and watching what that does to everything else the chip is doing:
 *
 *  1. Throughput drop under CPU load. A hardware block has its own clock; a software
 *     encoder shares cores with the OS, so its fps collapses when every core is kept busy.
 *  2. CPU work per frame versus a software encoder. Measured as core-time
 *     above idle per output frame, so it does not depend on how fast either encoder is.
 *  3. Extra battery charge per frame versus the same software encoder.
 *
 * The reference is the OS encoder for the same codec ({@code c2.android.*}), or failing
 * that another software-only encoder for the same MIME type.
 */
class HwCheck(
    private val ctx: Context,
    private val target: EncoderInfo,
    private val reference: EncoderInfo?,
    private val seq: SequenceMeta,
    private val seqFile: File,
    private val fps: Int,
    private val bitrateKbps: Int,
    private val dir: File,
    private val onStats: (LiveStats) -> Unit,
    private val onLog: (String) -> Unit,
) {
    /**
     * Written by stop() from another thread and read by run() between sessions, so both fields are
     * volatile.
     */
    @Volatile private var stopped = false
    @Volatile private var current: EncodeSession? = null

    fun stop() {
        // The flag is set before stopping the session so that run() starts no further session once
        // this one returns.
        stopped = true
        current?.stop()
    }

    fun run(): JSONObject {
        dir.mkdirs()
        val cores = Runtime.getRuntime().availableProcessors()
        val measured = JSONObject()

        for (enc in listOfNotNull(target, reference)) {
            val perEnc = JSONObject()
            // Every encoder runs twice: once idle, and once with one burner per core. After a
            // stop, each later encoder still gets an empty entry in measured.
            for ((label, burners) in listOf("free" to 0, "cpu_load" to cores)) {
                if (stopped) break
                onLog("hw check: ${enc.name} · $label")
                val s = EncodeSession(
                    ctx,
                    EncodeConfig(enc, seq, fps, bitrateKbps, LiveProfile.RECORD, RUN_SECONDS,
                        cpuLoadThreads = burners),
                    seqFile, File(dir, "${enc.name}_${label}"),
                    { st -> onStats(st.copy(phase = "check ${enc.codec} ${enc.kind} · $label · ${st.phase}")) },
                    onLog,
                )
                // Published before the blocking run() so that stop() can reach the session in
                // progress.
                current = s
                // A stop() that came after the check above reached the previous session only.
                if (stopped) break
                perEnc.put(label, metrics(s.run()))
            }
            measured.put(enc.name, perEnc)
        }

        val verdict = verdict(measured)
        val out = JSONObject()
            .put("encoder", target.name)
            .put("codec", target.codec)
            .put("reference", reference?.name ?: JSONObject.NULL)
            .put("fps", fps)
            .put("bitrate_kbps", bitrateKbps)
            .put("resolution", "${seq.width}x${seq.height}")
            .put("measured", measured)
            .put("verdict", verdict)

        File(dir, "hw_check.json").writeText(out.toString(2))
        val status = if (stopped) "stopped" else "hw check: ${verdict.getString("label")}"
        File(dir, "summary.json").writeText(JSONObject().put("status", status).put("hw_check", verdict).toString(2))
        return out
    }

    private fun metrics(s: JSONObject): JSONObject {
        val base = s.optJSONObject("cpu_baseline") ?: JSONObject()
        val cpu = s.optJSONObject("cpu_encode") ?: JSONObject()
        val throughput = s.optDouble("throughput_fps")
        // Missing keys read as NaN, which carries through to the ratios in verdict. Example: 0.5
        // busy cores at 30 fps gives 0.5 / 30 * 1000 ≈ 16.7 core-ms per frame.
        val busyCores = cpu.optDouble("busy_cores") - base.optDouble("busy_cores")
        // abs keeps the delta independent of the sign of the reported current. Dividing by fps
        // gives µC per frame: 300000 µA at 30 fps is 10000 µC, and 300 mA.
        val ua = abs(cpu.optDouble("current_ua_avg")) - abs(base.optDouble("current_ua_avg"))
        return JSONObject()
            .put("status", s.optString("status"))
            .putNum("throughput_fps", throughput)
            .putNum("busy_cores_delta", busyCores)
            .putNum("cpu_core_ms_per_frame", busyCores / throughput * 1000.0)
            .putNum("current_ma_delta", ua / 1000.0)
            .putNum("charge_uc_per_frame", ua / throughput)
            .putNum("app_cpu_cores", cpu.optDouble("app_cpu_cores"))
            .putNum("gpu_busy_pct_avg", cpu.optDouble("gpu_busy_pct_avg"))
            .put("error", s.optString("error").lineSequence().firstOrNull() ?: "")
    }

    private fun verdict(measured: JSONObject): JSONObject {
        val t = measured.optJSONObject(target.name) ?: JSONObject()
        val free = t.optJSONObject("free") ?: JSONObject()
        val loaded = t.optJSONObject("cpu_load") ?: JSONObject()
        // Only the reference's unloaded run is compared against.
        val ref = reference?.let { measured.optJSONObject(it.name)?.optJSONObject("free") }
        val signals = JSONArray()

        // Example: 12 fps under load against 30 fps free gives 0.4, reported as 40%. NaN or
        // Infinity from missing or zero fps is skipped.
        val throughputRatio = loaded.optDouble("throughput_fps") / free.optDouble("throughput_fps")
        if (throughputRatio.isFinite() && throughputRatio < 0.6)
            signals.put("throughput drops to ${pct(throughputRatio)}% when all cores are busy")

        val coreRatio = run {
            val t1 = free.optDouble("cpu_core_ms_per_frame")
            val r = ref?.optDouble("cpu_core_ms_per_frame") ?: Double.NaN
            if (t1.isFinite() && r.isFinite() && r > 0) t1 / r else Double.NaN
        }
        when {
            // Without a usable reference, fall back to the absolute load above idle.
            coreRatio.isFinite() -> if (coreRatio >= 0.3)
                signals.put("CPU work per frame is ${pct(coreRatio)}% of the software encoder's")
            // Used only when there is no finite ratio. A finite ratio below 0.3 adds no signal and
            // does not fall through to this check.
            free.optDouble("busy_cores_delta") > 1.0 ->
                signals.put("uses ${EncodeSession.fmt(free.optDouble("busy_cores_delta"), 1)} cores above idle")
        }

        val chargeRatio = run {
            val a = free.optDouble("charge_uc_per_frame")
            val b = ref?.optDouble("charge_uc_per_frame") ?: Double.NaN
            if (a.isFinite() && b.isFinite() && b > 0) a / b else Double.NaN
        }
        if (chargeRatio.isFinite() && chargeRatio >= 0.5)
            signals.put("extra battery charge per frame is ${pct(chargeRatio)}% of the software encoder's")

        // Order matters. The declared software-only flag and a failed run override any
        // measurement. A single signal is only "uncertain".
        val label = when {
            target.softwareOnly -> "software (declared)"
            free.optString("status") != "ok" -> "unknown (run failed)"
            signals.length() == 0 && target.hardware -> "hardware (confirmed)"
            signals.length() == 0 -> "probably hardware"
            signals.length() >= 2 -> "software-like"
            else -> "uncertain"
        }

        return JSONObject()
            .put("label", label)
            .put("declared_hardware", target.hardware)
            .put("declared_software_only", target.softwareOnly)
            .put("signals", signals)
            .putNum("throughput_ratio_under_cpu_load", throughputRatio)
            .put("cpuidle_readable", CpuMonitor().available)
    }

    private fun pct(v: Double) = (100 * v).roundToInt()

    companion object {
        const val RUN_SECONDS = 6

        /**
         * The OS software encoder for the same MIME type (`c2.android.*`), else any other
         * software-only encoder for it; null when [target] is itself software-only.
         */
        fun referenceFor(target: EncoderInfo, all: List<EncoderInfo>): EncoderInfo? {
            // A software-only target is compared against nothing. The first search cannot return
            // the target itself, since the target is not software-only.
            if (target.softwareOnly) return null
            return all.firstOrNull {
                it.mime == target.mime && it.softwareOnly && it.name.startsWith("c2.android.")
            } ?: all.firstOrNull { it.mime == target.mime && it.softwareOnly && it.name != target.name }
        }
    }
}
