package dev.jalnonex.encbench

import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

/** The benchmark grid: resolution × content × (codec + encoder), with inputs of [SECONDS] looped in one file. */
object Grid {
    /** Synthetic content preset. */
    const val SYNTHETIC = "synth1"

    const val SECONDS = 5
    /**
     * A 1920×1080 frame is 3,110,400 bytes, so 257 frames are looped. At 7680×4320 only 16 fit,
     * which is raised to the 30-frame minimum.
     */
    private const val LOOP_BYTES = 800_000_000L // each input is looped to about this many bytes of YUV 4:2:0

    // Fixed modes
    val QUICK = listOf(GridMode(1280, 720, 30), GridMode(1920, 1080, 30))
    val FULL = QUICK + listOf(GridMode(1920, 1080, 60), GridMode(3840, 2160, 30), GridMode(3840, 2160, 60), GridMode(7680, 4320, 30))

    val CODECS = listOf(
        CodecPlan(MediaFormat.MIMETYPE_VIDEO_AVC, "h264", "H.264", listOf(17, 22, 27, 32, 37), "0-51"),
        CodecPlan(MediaFormat.MIMETYPE_VIDEO_HEVC, "h265", "H.265", listOf(17, 22, 27, 32, 37), "0-51"),
        CodecPlan(MediaFormat.MIMETYPE_VIDEO_AV1, "av1", "AV1", listOf(21, 28, 34, 40, 46), "0-63"),
        CodecPlan(MediaFormat.MIMETYPE_VIDEO_VP9, "vp9", "VP9", listOf(21, 28, 34, 40, 46), "0-63"),
    )
    private val QUALITY_STEPS = listOf(0.9, 0.75, 0.6, 0.45, 0.3) // position within the quality range
    private val BPP = listOf(0.32, 0.16, 0.08, 0.04, 0.02)        // bits per pixel (bitrate points)

    val PROBE_MODE = GridMode(1280, 720, 30)

    /** Whether the sequence's frame rate can be decimated by a whole step to roughly the mode's frame rate. */
    fun suits(seq: SequenceMeta, mode: GridMode): Boolean {
        // Step is a whole decimation factor and never drops below 1. For example, 60 fps to 30
        // gives step 2 and ratio 1.0, but 24 fps to 60 gives step 1 and ratio 0.4, which fails.
        val step = max(1, (seq.fps.toDouble() / mode.fps).roundToInt())
        val d = seq.fps.toDouble() / step / mode.fps
        return d in 0.8..1.25
    }

    /** Number of frames to loop so the input reaches [LOOP_BYTES], but at least one second. */
    fun loopFrames(mode: GridMode): Int =
        max(mode.fps, (LOOP_BYTES / (mode.width.toLong() * mode.height * 3 / 2)).toInt())

    /** Loads the probed rate-control method per encoder name ("qp"|"quality"|"bitrate"); null if unreadable. */
    fun loadProbes(file: File): Unit? =
        synchronized(probed) {
            // Unreadable or malformed JSON leaves the map unchanged, and file entries are merged
            // in rather than replacing it.
            runCatching { JSONObject(file.readText()) }.getOrNull()?.let { json ->
                for (key in json.keys()) probed[key] = json.getString(key)
            }
        }

    fun saveProbe(file: File, encoder: String, method: String) {
        synchronized(probed) {
            probed[encoder] = method
            file.writeText(JSONObject(probed).toString(2))
        }
    }

    fun probedMethod(encoder: String): String? = synchronized(probed) { probed[encoder] }

    private val probed = HashMap<String, String>()

    /** Rate-control methods the encoder supports, in order of preference. */
    fun methods(enc: EncoderInfo): List<String> {
        val caps = EncoderCatalog.capabilities(enc.name, enc.mime) ?: return listOf("bitrate")
        return buildList {
            if (QpControl.keys(enc.name, caps).isNotEmpty()) add("qp")
            if (caps.encoderCapabilities?.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ) == true) add("quality")
            add("bitrate")
        }
    }

    /** Rate-control points of one codec × encoder × mode. */
    fun points(codec: CodecPlan, enc: EncoderInfo, mode: GridMode, method: String? = null): List<GridPoint> {
        val caps = EncoderCatalog.capabilities(enc.name, enc.mime) ?: return emptyList()
        val video = caps.videoCapabilities ?: return emptyList()
        if (!video.areSizeAndRateSupported(mode.width, mode.height, mode.fps.toDouble()))
            return emptyList()
        val ec = caps.encoderCapabilities ?: return emptyList()
        // An explicit method wins over the probed one, which wins over the first supported one.
        // Methods never returns an empty list.
        return when (method ?: (probedMethod(enc.name) ?: methods(enc).first())) {
            "qp" -> codec.qp.map { GridPoint(mode, enc, RateControl.Qp(it), 0) }
            "quality" -> {
                val range = ec.qualityRange
                // A range of 0..100 gives 90, 75, 60, 45 and 30, while a narrow range such as 0..2
                // collapses to 2 and 1 after distinct.
                QUALITY_STEPS.map { q -> (range.lower + (range.upper - range.lower) * q).roundToInt() }
                    .distinct().map { GridPoint(mode, enc, RateControl.Quality(it), 0) }
            }
            else -> BPP.map { bpp ->
                val kbps = (mode.width * bpp * mode.height * mode.fps / 1e3).roundToInt()
                // For example, 1920×1080 at 30 fps and 0.32 bpp is 19,907 kbps, capped at the
                // encoder's upper bitrate in kbps.
                GridPoint(mode, enc, RateControl.Bitrate, kbps.coerceAtMost(video.bitrateRange.upper / 1000))
            }
        }
    }
}
