/*
 * Drives the Results tab through AppHarness. The grid helper writes a grid.json folder with QP
 * points at 720p30 and 1080p30 and known bitrates. Tests put that folder under Runs.root for this
 * phone, or upload copies from other installs to the harness server, then launch, open Results and
 * wait for the view model to load. The assertions go through visible text, the view model's hidden
 * heights and server error, and, in one test, pixels captured from a chart.
 */
package dev.jalnonex.encbench

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Results tab: this phone's grid results, and those of other phones from the server. */
@RunWith(RobolectricTestRunner::class)
class ResultsTest : AppHarness() {
    /** A grid folder as GridRun leaves it: QP points at 720p30 and 1080p30. */
    private fun grid(parent: File, name: String, kbpsAt: (String, Int) -> Double): File {
        val points = JSONArray()
        // Writes one point for each mode and QP of the first codec; the battery temperature rises
        // 0.25 °C with each point already added, so the temperature chart has a slope.
        for (mode in listOf("720p30", "1080p30")) for (qp in Grid.CODECS[0].qp) points.put(JSONObject()
            .put("name", "${mode}_$qp").put("mode", mode).put("codec", "H.264").put("encoder", "c2.vendor.avc.encoder")
            .put("rate_control", JSONObject().put("method", "qp").put("value", qp)).put("status", "ok")
            .put("avg_kbps", kbpsAt(mode, qp))
            .put("frames", JSONObject().put("planned", 150).put("output", 150).put("dropped_input", 0))
            .put("telemetry_end", JSONObject().put("battery_temp_c", 30.0 + points.length() / 4.0)))
        val dir = File(parent, name).apply { mkdirs() }
        File(dir, "grid.json").writeText(JSONObject().put("codec", Grid.CODECS[0].toJson())
            .put("sequence", JSONObject().put("name", "synth1")).put("points", points).toString())
        return dir
    }

    /**
     * Bitrate falls as QP rises: 4000/(qp-10) kbps at 720p and 9000/(qp-10) at 1080p, so QP 30
     * gives 200 and 450.
     */
    private fun kbps(mode: String, qp: Int) = (if (mode == "720p30") 4000.0 else 9000.0) / (qp - 10)

    @Test fun thisPhonesResultsAreChartedWithFiltersAndCoverage() {
        grid(Runs.root(app), "20260101-000000_grid_quick_h264_synth1", ::kbps)
        // Stores QP as the probe choice for the hardware encoder.
        Runs.probeFile(app).writeText("""{"c2.vendor.avc.encoder": "qp"}""")
        launch(mimes = listOf("video/avc"), software = false)
        tab("Results")
        // The 10 points are two modes times the codec's QP values.
        waitFor(20) { vm.localResults.size == 10 }
        for (title in listOf("Bitrate at each QP", "Did it keep up live?", "Battery temperature during the run"))
            rule.onNodeWithText(title).performScrollTo()
        // Modes with no local points are listed as not measured, while 4320p30 is reported as
        // unsupported by this phone's H.264 encoders.
        rule.onNodeWithText("Not measured yet: 1080p60, 2160p30, 2160p60 (run Full or Custom test)").assertExists()
        rule.onNodeWithText("Not supported by this phone's H.264 encoders: 4320p30").assertExists()
        click("720p")
        assertEquals(setOf(720), vm.hiddenHeights)
        // The last height shown stays shown.
        click("1080p")
        // Hiding 1080p as well would leave no height shown, so the click is ignored.
        assertEquals(setOf(720), vm.hiddenHeights)
        click("720p")
        assertEquals(emptySet<Int>(), vm.hiddenHeights)
    }

    /**
     * Native graphics mode makes captureToImage draw real pixels for the bitmap comparison.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aTapOnAChartShowsItsValuesAfterItsSeriesChanged() {
        grid(Runs.root(app), "20260101-000000_grid_quick_h264_synth1", ::kbps)
        launch(mimes = listOf("video/avc"), software = false)
        tab("Results")
        waitFor(20) { vm.localResults.size == 10 }
        fun chartTop(): Int {
            rule.onAllNodesWithText("Show table")[0].performScrollTo()
            // The chart's top is the bottom edge of its "Mbps on a log scale" caption, found after
            // scrolling the first Show table control into view.
            return rule.onNodeWithText("Mbps on a log scale", substring = true).fetchSemanticsNode().boundsInRoot.bottom.toInt()
        }
        // Taps the horizontal centre of the root, 120 dp below the chart's top.
        fun tapChart() = chartTop().let { top -> rule.onRoot().performTouchInput { this.click(Offset(centerX, top + 120.dp.toPx())) } }
        // Crops a strip 200 pixels high and the full width, starting at the chart's top.
        fun chart() = chartTop().let { top -> rule.onRoot().captureToImage().asAndroidBitmap().let { Bitmap.createBitmap(it, 0, top, it.width, 200) } }
        // This tap selects a point before the series change.
        tapChart()
        // Hiding 720p leaves the chart other series over the same QPs, and no selection.
        click("720p")
        val before = chart()
        tapChart()
        // A tap after the change must still draw a tooltip, so the image must differ from the one
        // taken just before it.
        assertFalse("no tooltip", before.sameAs(chart()))
    }

    @Test fun otherPhonesComeFromTheServerAndItsFailureIsShown() {
        for ((install, model) in listOf("phone-a" to "Alpha", "phone-b" to "Beta")) {
            // Other phones report twice this phone's bitrates.
            val dir = grid(tmp.newFolder(install), "20260101-000000_grid_quick_h264_synth1") { m, qp -> 2 * kbps(m, qp) }
            File(dir, "device.json").writeText(JSONObject().put("manufacturer", "Acme").put("model", model).toString())
            // Uploads each grid folder to the harness server under its own install id, without
            // streams.
            Uploader(KEY, install).upload(dir, streams = false)
        }
        grid(Runs.root(app), "20260101-000000_grid_quick_h264_synth1", ::kbps)
        launch(mimes = listOf("video/avc"), software = false)
        tab("Results")
        waitFor(20) { vm.serverResults != null && vm.localResults.isNotEmpty() }
        rule.onNodeWithText("Server: 2 phones", substring = true).performScrollTo()
        rule.onNodeWithText("H.264 · Mbps at each QP · 2 other phones").performScrollTo()
        rule.onNodeWithText("Appears once the server has scored", substring = true).performScrollTo()
        // Closing the server makes the next refresh fail.
        server.close()
        click("Refresh")
        waitFor(20) { vm.serverError != null }
        rule.onNodeWithText("Server results unavailable:", substring = true).performScrollTo()
    }
}
