/*
 * Holds every setting for one encode run and turns it into a JSON object. Width and height default
 * to the sequence's own size unless given. toJson builds the object and asks cfgEncoder, the
 * sequence and the rate control for their parts. measureBaseline, writeDeviceInfo and
 * maxLoopFrames are not written to the JSON.
 */
package dev.jalnonex.encbench

import org.json.JSONArray
import org.json.JSONObject

/** Full configuration for one encode run. */
data class EncodeConfig(
    val encoder: EncoderInfo,
    val seq: SequenceMeta,
    val fps: Int,
    val bitrateKbps: Int,
    val profile: LiveProfile,
    val durationSec: Int,
    val loopSeconds: Int = 3,
    val windowPasses: List<Int> = listOf(5),
    val windowTimesSec: List<Int> = listOf(30, 60, 120, 300),
    val paced: Boolean = true,
    val cpuLoadThreads: Int = 0,
    val saveWindows: Boolean = true,
    val rate: RateControl = RateControl.Bitrate,
    /** Record the raw encoder output. */
    val saveStream: Boolean = false,
    val measureBaseline: Boolean = true,
    val writeDeviceInfo: Boolean = true,
    val width: Int = seq.width,
    val height: Int = seq.height,
    val pingPong: Boolean = false,
    /** Cap on source frames per loop pass. */
    val maxLoopFrames: Int = Int.MAX_VALUE,
) {
    /**
     * When saveWindows is false, both window lists are still written, as empty arrays. For
     * example, windowPasses [5] becomes []. The profile is written by its enum name, and rate
     * control is serialized with bitrateKbps passed in.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("encoder", cfgEncoder())
        .put("sequence", seq.toJson())
        .put("width", width).put("height", height)
        .put("ping_pong", pingPong).put("fps", fps)
        .put("bitrate_kbps", bitrateKbps).put("profile", profile.name)
        .put("duration_s", durationSec).put("loop_seconds", loopSeconds)
        .put("window_passes", JSONArray(if (saveWindows) windowPasses else emptyList()))
        .put("window_times_s", JSONArray(if (saveWindows) windowTimesSec else emptyList()))
        .put("paced", paced).put("cpu_load_threads", cpuLoadThreads)
        .put("rate_control", rate.toJson(bitrateKbps))
        .put("save_stream", saveStream)

    /**
     * Copies five EncoderInfo fields into a nested object stored under "encoder".
     */
    private fun cfgEncoder() = JSONObject()
        .put("name", encoder.name).put("mime", encoder.mime)
        .put("codec", encoder.codec).put("hardware", encoder.hardware)
        .put("software_only", encoder.softwareOnly)
}
