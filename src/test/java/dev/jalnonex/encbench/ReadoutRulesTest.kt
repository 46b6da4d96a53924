/*
 * Covers the read-side helpers behind the device line, the Results tab and the HW check. Chipset
 * labels and CpuMonitor arithmetic are checked on hand-built JSON and snapshots. ResultsData.local
 * reads grid.json files written under Runs.root. ResultsData.server talks to a local HttpServer
 * reached through the encbench.server system property, which the @After hook clears. HwCheck runs
 * against an input file that does not exist, so every encode fails and the verdict has to fall
 * back.
 */
package dev.jalnonex.encbench

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules behind the device line, the results and the HW check's verdict. */
@RunWith(RobolectricTestRunner::class)
class ReadoutRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun unset() {
        // Clearing the property after each test keeps later tests away from the stopped local
        // server.
        System.clearProperty("encbench.server")
    }

    @Test fun chipsetLabelPrefersNameThenModelThenPlatform() {
        // With a name present, the label is the name followed by the model in parentheses.
        assertEquals("Snapdragon 8 Gen 3 (SM8650)",
            Chipset.label(JSONObject().put("soc_model", "SM8650").put("soc_name", "Snapdragon 8 Gen 3")))
        // A null name falls back to manufacturer and model.
        assertEquals("Mediatek MT6789",
            Chipset.label(JSONObject().put("soc_manufacturer", "Mediatek").put("soc_model", "MT6789").put("soc_name", JSONObject.NULL)))
        // A null model falls back to the platform string.
        assertEquals("kona", Chipset.label(JSONObject().put("soc_model", JSONObject.NULL).put("platform", "kona")))
        // The renderer string loses its (TM) mark; a gpu block that holds only an error gives
        // null.
        assertEquals("Adreno 740", Chipset.gpuLabel(JSONObject().put("gpu", JSONObject().put("renderer", "Adreno (TM) 740"))))
        assertNull(Chipset.gpuLabel(JSONObject().put("gpu", JSONObject().put("error", "no EGL"))))
    }

    @Test fun busyCoresClampsEachCoreAndSkipsOfflineOrUnreadOnes() {
        val cpu = CpuMonitor()
        val n = Runtime.getRuntime().availableProcessors()
        // Builds idle times sized to this machine's cores: the given values first, then -1 for
        // every remaining core, which busyCores skips as unread.
        fun idle(vararg v: Long) = LongArray(n) { v.getOrElse(it) { -1L } }
        val on = BooleanArray(n) { true }
        val a = CpuMonitor.Snap(0, idle(0, 0), on, 0)
        // 2000 µs of wall time: 500 µs idle is 0.75 busy; more idle than wall time counts as 0.
        val b = CpuMonitor.Snap(2_000_000, idle(500, 3000), on, 0)
        // Core 0 is 1 - 500/2000 = 0.75 busy, core 1 clamps to 0 and the -1 cores add nothing, so
        // the sum is 0.75.
        assertEquals(0.75, cpu.busyCores(a, b)!!, 1e-9)
        // Marking core 0 offline drops its 0.75, which leaves only core 1's clamped 0.
        val off = CpuMonitor.Snap(2_000_000, idle(500, 3000), BooleanArray(n) { it != 0 }, 0)
        assertEquals(0.0, cpu.busyCores(a, off)!!, 1e-9)
        // A start snapshot without idle times gives null rather than a number.
        assertNull(cpu.busyCores(CpuMonitor.Snap(0, null, on, 0), b))
        // 1500 of own CPU time over 1,000,000,000 ns of wall time reads as 1.5 cores, so own time
        // counts in milliseconds.
        assertEquals(1.5, cpu.ownCores(CpuMonitor.Snap(0, null, on, 0), CpuMonitor.Snap(1_000_000_000, null, on, 1500)), 1e-9)
    }

    /**
     * Writes one run folder's grid.json under Runs.root, with an optional codec block, the
     * sequence street and the given points.
     */
    private fun grid(dir: String, codec: JSONObject?, vararg points: JSONObject) =
        File(Runs.root(app), dir).apply { mkdirs() }.resolve("grid.json").writeText(
            JSONObject().put("codec", codec).put("sequence", JSONObject().put("name", "street"))
                .put("points", JSONArray(points.toList())).toString())

    /**
     * One ok QP point at 720p30 with 150 of 150 frames out and none dropped, ending at a battery
     * temperature of 31.5 °C; a null kbps is written as JSON null.
     */
    private fun point(codec: String, qp: Int, kbps: Double?) = JSONObject().put("codec", codec).put("encoder", "enc")
        .put("mode", "720p30").put("rate_control", JSONObject().put("method", "qp").put("value", qp))
        .put("avg_kbps", kbps ?: JSONObject.NULL).put("status", "ok")
        .put("frames", JSONObject().put("planned", 150).put("output", 150).put("dropped_input", 0))
        .put("telemetry_end", JSONObject().put("battery_temp_c", 31.5))

    @Test fun localResultsReadCurrentAndOlderGridFiles() {
        grid("20260101-000000_grid_quick_h264_street", JSONObject().put("id", "h264"), point("H.264", 22, 900.0))
        // Older runs carry no codec block: the codec is found by the label of point 0.
        grid("20250101-000000_grid_quick_h265_street", null, point("H.265", 22, 700.0), point("H.265", 27, null))
        // MPEG-9 matches no known codec label, so this run adds no points.
        grid("20240101-000000_grid_quick_x_street", null, point("MPEG-9", 22, 1.0))
        // A run with a codec block but no points adds nothing.
        grid("20230101-000000_grid_quick_empty", JSONObject().put("id", "h264"))
        // The same point again in an older run: the newer one is kept.
        grid("20220101-000000_grid_quick_h264_street", JSONObject().put("id", "h264"), point("H.264", 22, 100.0))
        val pts = ResultsData.local(app, "me")
        // The newest run comes first: the 2026 H.264 point, then both 2025 H.265 points, with the
        // null bitrate kept as null.
        assertEquals(listOf("h264" to 900.0, "h265" to 700.0, "h265" to null), pts.map { it.codec to it.kbps })
        assertEquals("20260101-000000_grid_quick_h264_street", pts[0].run)
        assertEquals(31.5, pts[0].batteryC!!, 0.0)
        // order is each point's index within its own run's points array.
        assertEquals(listOf(0, 0, 1), pts.map { it.order })
        assertTrue(pts.all { it.device == "me" && it.sequence == "street" && it.realtime })
    }

    @Test fun serverResultsFailOnAnErrorStatus() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request gets 503 with no body, which length -1 declares.
        http.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        http.start()
        try {
            System.setProperty("encbench.server", "http://127.0.0.1:${http.address.port}")
            // A 503 reply surfaces as an IOException whose message names the HTTP code.
            assertEquals("results: HTTP 503", assertThrows(IOException::class.java) { ResultsData.server() }.message)
        } finally {
            http.stop(0)
        }
    }

    @Test fun hwCheckVerdictLabels() {
        val seq = SequenceMeta("one", "00", 64, 64, 30, 1, "yuv420p", 6144, "x")
        // none.yuv does not exist and the sequence declares a single frame, so no encode can
        // succeed.
        fun label(enc: EncoderInfo) = HwCheck(app, enc, null, seq, File(app.filesDir, "none.yuv"), 30, 1000,
            File(Runs.root(app), "hw_${enc.name}"), {}, {}).run().getJSONObject("verdict").getString("label")
        // A one-frame sequence fails every run; the declared software flag still decides first.
        assertEquals("unknown (run failed)", label(EncoderInfo("hw.enc", "video/avc", true, false, true)))
        assertEquals("software (declared)", label(EncoderInfo("sw.enc", "video/avc", false, true, false)))
    }

    @Test fun hwCheckReferenceIsTheOsSoftwareEncoderOfTheSameMime() {
        val hw = EncoderInfo("c2.vendor.avc", "video/avc", true, false, true)
        val other = EncoderInfo("c2.other.avc", "video/avc", false, true, false)
        val os = EncoderInfo("c2.android.avc.encoder", "video/avc", false, true, false)
        val hevc = EncoderInfo("c2.android.hevc.encoder", "video/hevc", false, true, false)
        // The OS software encoder of the same MIME is picked over another software AVC encoder and
        // over HEVC, whatever the list order.
        assertEquals(os, HwCheck.referenceFor(hw, listOf(hevc, other, os, hw)))
        // When that encoder is absent, the other software encoder of the same MIME is taken.
        assertEquals(other, HwCheck.referenceFor(hw, listOf(hevc, other, hw)))
        // The OS encoder itself gets no reference, even with another software AVC encoder listed.
        assertNull(HwCheck.referenceFor(os, listOf(other, os)))
    }
}
