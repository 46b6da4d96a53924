/*
 * Builds lists of ResultPoint from two sources: the grid.json file in each run directory returned
 * by Runs.list, and a summary JSON fetched over HTTP. local walks the runs in order and resolves
 * codec id and sequence once per file. It then converts each entry through parseGridPoint, tags it
 * with the run directory name and drops repeated grid points. server reads a device id-to-label
 * map and a flat points array into ServerResults. The object keeps no state between calls, and
 * server blocks on the network.
 */
package dev.jalnonex.encbench

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Result points, each carrying its device: runs this phone kept (local
 * grid.json files) plus the published results (fetched summary.json).
 * This only reads grid.json.
 */
object ResultsData {

    /**
     * Never opened directly; server passes it through serverUrl first.
     */
    const val SUMMARY_URL = "https://results.example/encbench/results/summary.json"

    /**
     * Every run this phone keeps, flattened to result points for [device].
     */
    fun local(ctx: Context, device: String): List<ResultPoint> {
        val out = ArrayList<ResultPoint>()
        // Holds one composite key per kept point; because runs are visited in Runs.list order, the
        // earliest-listed run wins for a duplicate.
        val seen = HashSet<String>()
        for (dir in Runs.list(ctx)) {
            // A missing file or unparseable JSON skips that directory instead of failing the whole
            // list.
            val g = File(dir, "grid.json").takeIf { it.exists() }
                ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() } ?: continue
            val pts = g.optJSONArray("points") ?: continue
            // Empty runs are skipped, which also keeps the label fallback below from reading a
            // nonexistent first point.
            if (pts.length() == 0) continue
            // Current schema carries codec id + sequence name; older runs map
            // back by label, and codecs this build doesn't know are skipped.
            val codecId = g.optJSONObject("codec")?.optString("id")
                ?: codecId(pts.getJSONObject(0).optString("codec")) ?: continue
            // A missing or empty sequence name falls back to Grid.SYNTHETIC.
            val sequence = g.optJSONObject("sequence")?.optString("name")
                ?.takeIf { it.isNotEmpty() } ?: Grid.SYNTHETIC
            for (i in 0 until pts.length()) {
                // The loop index becomes order; points without rate_control come back null and are
                // dropped.
                val p = parseGridPoint(pts.getJSONObject(i), device, sequence, codecId, i)
                    ?.copy(run = dir.name) ?: continue
                // The same grid point can appear in more than one run; keep the first.
                if (seen.add("${p.sequence}|${p.codec}|${p.encoder}|${p.mode}|${p.method}|${p.value}"))
                    // The key leaves out kbps and run, so a later run's different measurement of
                    // the same point is discarded.
                    out.add(p)
            }
        }
        return out
    }

    private fun parseGridPoint(
        p: JSONObject, device: String, sequence: String, codec: String, order: Int,
    ): ResultPoint? {
        // Method and value come only from this object, so a point without it is unusable.
        val rc = p.optJSONObject("rate_control") ?: return null
        // When frames is absent, all three frame counts default to 0.
        val frames = p.optJSONObject("frames")
        // optDouble yields NaN for missing keys; takeIf turns that into null.
        return ResultPoint(
            device = device,
            sequence = sequence,
            codec = codec,
            encoder = p.optString("encoder"),
            mode = p.optString("mode"),
            method = rc.optString("method"),
            value = rc.optInt("value"),
            kbps = p.optDouble("avg_kbps").takeIf { it.isFinite() },
            qpAvg = p.optDouble("qp_avg").takeIf { it.isFinite() },
            framesOut = frames?.optInt("output") ?: 0,
            planned = frames?.optInt("planned") ?: 0,
            dropped = frames?.optInt("dropped_input") ?: 0,
            status = p.optString("status"),
            batteryC = p.optJSONObject("telemetry_end")?.optDouble("battery_temp_c")
                ?.takeIf { it.isFinite() },
            order = order,
        )
    }

    /** The published summary (GET, 10 s connect / 20 s read timeouts),
     *  flattened to points. Blocking — run off the main thread. */
    fun server(): ServerResults {
        val conn = URL(serverUrl(SUMMARY_URL)).openConnection() as HttpURLConnection
        try {
            // Both timeouts are set before responseCode, which is what starts the request.
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            val code = conn.responseCode
            // Any status other than 200, including redirects not followed, throws instead of
            // parsing.
            if (code != 200) throw IOException("results: HTTP $code")
            val j = JSONObject(conn.inputStream.bufferedReader().readText())
            // Missing arrays become empty, giving empty results rather than an error.
            val devicesArr = j.optJSONArray("devices") ?: JSONArray()
            val pointsArr = j.optJSONArray("points") ?: JSONArray()
            // associate keeps the last label when a device id repeats.
            val devices = (0 until devicesArr.length())
                .map { devicesArr.getJSONObject(it) }
                .associate { it.optString("id") to it.optString("label") }
            // Published points carry no battery reading but do carry PSNR, SSIM and VMAF, which
            // local points never set.
            val points = (0 until pointsArr.length()).map { pointsArr.getJSONObject(it) }
                .map { p ->
                    ResultPoint(
                        device = p.optString("device"),
                        sequence = p.optString("sequence").ifEmpty { Grid.SYNTHETIC },
                        codec = p.optString("codec"),
                        encoder = p.optString("encoder"),
                        mode = p.optString("mode"),
                        method = p.optString("method"),
                        value = p.optInt("value"),
                        kbps = p.optDouble("kbps").takeIf { it.isFinite() },
                        qpAvg = p.optDouble("qp_avg").takeIf { it.isFinite() },
                        framesOut = p.optInt("frames_out"),
                        planned = p.optInt("planned"),
                        dropped = p.optInt("dropped"),
                        status = p.optString("status"),
                        batteryC = null,
                        order = p.optInt("order"),
                        psnr = p.optDouble("psnr_avg").takeIf { it.isFinite() },
                        ssim = p.optDouble("ssim").takeIf { it.isFinite() },
                        vmaf = p.optDouble("vmaf").takeIf { it.isFinite() },
                    )
                }
            // A missing or empty generated_at becomes null.
            return ServerResults(
                generatedAt = j.optString("generated_at").ifEmpty { null },
                devices = devices,
                points = points,
            )
        } finally {
            // Runs on both the normal return and the IOException path.
            conn.disconnect()
        }
    }

    /**
     * The first codec with a matching label wins; unknown labels give null, so local skips that
     * run.
     */
    private fun codecId(label: String): String? =
        Grid.CODECS.firstOrNull { it.label == label }?.id
}
