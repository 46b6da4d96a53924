/*
 * Runs whole flows from the Test tab through AppHarness and checks the folders each one leaves
 * under Runs. The flows are grid runs stopped midway, a custom run, an HW check, synthetic content
 * made on demand, and uploads to the harness server. Helpers find a run folder by part of its
 * name, fill labelled text fields, and read the window's keep-screen-on and brightness state. Runs
 * go on in the background, so tests poll the view model or files with waitFor. Probe results and
 * the tester key are set before launch so the app finds them at start.
 */
package dev.jalnonex.encbench

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Test tab's runs: quick and full grid, custom run, HW check, synthetic content, uploads. */
@RunWith(RobolectricTestRunner::class)
class RunsTest : AppHarness() {
    private val avc = listOf("video/avc")

    /**
     * Returns the first run folder whose name contains part, or null, which the wait conditions
     * treat as not started yet.
     */
    private fun run(part: String) = Runs.list(app).firstOrNull { part in it.name }

    private fun field(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /**
     * True if the view or any of its descendants has keepScreenOn set, searched depth first.
     */
    private fun keptOn(v: View): Boolean =
        v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { keptOn(v.getChildAt(it)) })

    private fun window(): Pair<Boolean, Float> {
        var w = false to 0f
        // Read on the activity through the scenario; the pair is the keep-on flag and the window
        // brightness.
        scenario.onActivity { w = keptOn(it.window.decorView) to it.window.attributes.screenBrightness }
        return w
    }

    /** A probe result stored before: read at start, so the grid need not probe again. */
    private fun probed(method: String) = Runs.probeFile(app).writeText("""{"c2.vendor.avc.encoder": "$method"}""")

    @Test fun quickGridMeasuresPointsUploadsThemAndStops() {
        probed("bitrate")
        Settings.setTesterKey(app, KEY)
        launch(mimes = avc, software = false)
        // With a probe result stored, the quick plan for this encoder is 10 points.
        rule.onNodeWithText("H.264: 10 points").assertExists()
        click("Start")
        // Waits until grid.json exists and reports at least one finished point.
        waitFor(90) { run("_grid_quick_h264_synth1")?.let { File(it, "grid.json").exists() && json(File(it, "grid.json")).getInt("done") >= 1 } == true }
        rule.onNodeWithText("Running · synthetic").assertExists()
        click("Stop")
        waitFor(30) { !vm.running }
        val dir = run("_grid_quick_h264_synth1")!!
        val grid = json(File(dir, "grid.json"))
        assertEquals("stopped", grid.getString("status"))
        // planned stays at 10 even though the grid was stopped early.
        assertEquals(10, grid.getInt("planned"))
        val point = grid.getJSONArray("points").getJSONObject(0)
        // The stored probe result is used: no probing, and bitrate points where QP would be the default.
        assertEquals(0, grid.getJSONObject("rate_probe").length())
        assertEquals("ok" to "bitrate", point.getString("status") to point.getJSONObject("rate_control").getString("method"))
        // More than 100 of the point's frames came out, and its frames.csv holds more than 100
        // lines.
        assertTrue(point.getJSONObject("frames").getInt("output") > 100)
        assertTrue(File(dir, "points/${point.getString("name")}/frames.csv").readLines().size > 100)
        // Each finished point's grid folder is uploaded with the tester key.
        waitFor(20) { File(server.root, "uploads/${vm.installId}/${dir.name}/grid.json").exists() }
    }

    @Test fun fullGridListsTheModesTheEncodersLack() {
        probed("qp")
        launch(mimes = avc, software = false)
        click("Full")
        // Full plans 25 points: five modes times five QPs.
        rule.onNodeWithText("H.264: 25 points").assertExists()
        click("Start")
        waitFor(60) { run("_grid_full_h264_synth1")?.let { File(it, "grid.json").exists() } == true }
        click("Stop")
        waitFor(30) { !vm.running }
        val grid = json(File(run("_grid_full_h264_synth1")!!, "grid.json"))
        // 4320p30 is left out of the five modes and recorded as unsupported.
        assertEquals(JSONArray(listOf("4320p30")).toString(), grid.getJSONArray("unsupported_modes").toString())
        assertEquals(5, grid.getJSONArray("modes").length())
        assertEquals("stopped", grid.getString("status"))
    }

    @Test fun customRunWritesItsFilesKeepsTheScreenOnAndRefusesBadFields() {
        val clip = storeClip()
        launch(mimes = avc)
        click("H.264 · SW · c2.android.avc.encoder")
        click("${clip.label} · ready")
        field("Duration (s)", "2")
        // A non-numeric bitrate blocks the start and shows an error, and nothing runs.
        field("Bitrate (kbps)", "fast")
        click("Start custom")
        rule.onNodeWithText("bitrate must be a positive number of kbps").assertExists()
        assertFalse(vm.running)
        field("Bitrate (kbps)", "1500")
        click("Start custom")
        // While it runs, the window is kept on and dimmed to 20 %; after, both are handed back.
        rule.waitForIdle()
        assertTrue(vm.running)
        assertEquals(true to 0.2f, window())
        waitFor(60) { !vm.running }
        rule.waitForIdle()
        // After the run, keep-on is cleared and brightness goes back to BRIGHTNESS_OVERRIDE_NONE,
        // the system's own value.
        assertEquals(false to WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window())
        // The folder name carries codec, encoder, size and frame rate, bitrate and profile.
        val dir = run("_h264_c2.android.avc.encoder_640x360p30_1500k_record")!!
        assertEquals(1500, json(File(dir, "config.json")).getInt("bitrate_kbps"))
        val summary = json(File(dir, "summary.json"))
        assertEquals("ok", summary.getString("status"))
        val frames = summary.getJSONObject("frames")
        // 2 s at 30 fps plans 60 frames.
        assertEquals(60, frames.getInt("planned"))
        assertTrue(frames.getInt("output") > 30)
        // frames.csv has one header line plus one row for each output frame.
        assertEquals(frames.getInt("output") + 1, File(dir, "frames.csv").readLines().size)
        assertTrue(File(dir, "telemetry.csv").readLines().size > 1)
        assertTrue(File(dir, "windows").isDirectory)
        assertTrue(vm.log.any { it.startsWith("custom c2.android.avc.encoder: ok, ") })
    }

    @Test fun hwCheckComparesWithTheSoftwareEncoderAndLogsItsVerdict() {
        val clip = storeClip()
        launch(mimes = avc)
        click("${clip.label} · ready")
        click("HW check")
        // The HW check runs both encoders twice each, so it gets the longest wait.
        waitFor(150) { !vm.running }
        val dir = run("_hwcheck_c2.vendor.avc.encoder")!!
        val check = json(File(dir, "hw_check.json"))
        assertEquals("c2.android.avc.encoder", check.getString("reference"))
        val measured = check.getJSONObject("measured")
        // Each encoder has a free run and a run under CPU load, and all four must succeed.
        for (enc in listOf("c2.vendor.avc.encoder", "c2.android.avc.encoder")) for (run in listOf("free", "cpu_load"))
            assertEquals("ok", measured.getJSONObject(enc).getJSONObject(run).getString("status"))
        val label = check.getJSONObject("verdict").getString("label")
        assertTrue(vm.log.contains("hw check c2.vendor.avc.encoder: $label"))
        assertEquals("hw check: $label", json(File(dir, "summary.json")).getString("status"))
    }

    @Test fun syntheticContentIsGeneratedOnDemandThenUsed() {
        launch(mimes = avc, software = false)
        val preset = Synthetic.presets.first()
        // Before any choice is made, the custom content is the first synthetic preset.
        assertEquals(preset.meta, vm.customContent)
        field("Duration (s)", "1")
        click("Start custom")
        val states = mutableSetOf<String>()
        // Samples the preset's state on every poll, keeping the progress states seen while it is
        // made.
        waitFor(120) { states += vm.syntheticSequences.first().state; !vm.running }
        // At least one sampled state must be a percentage.
        assertTrue(states.toString(), states.any { it.endsWith("%") })
        assertEquals("ready", vm.syntheticSequences.first().state)
        assertTrue(vm.store.isReady(preset.meta))
        val dir = run("_c2.vendor.avc.encoder_1280x720p30_8000k_record")!!
        // The run records the preset's SHA-256, which ties it to the content that was made.
        assertEquals(preset.sha256, json(File(dir, "config.json")).getJSONObject("sequence").getString("sha256"))
        assertEquals("ok", json(File(dir, "summary.json")).getString("status"))
    }

    @Test fun finishedRunsAreUploadedWithTheKeyAndRefusedWithoutAValidOne() {
        storeClip()
        Settings.setTesterKey(app, KEY)
        launch(mimes = avc, software = false)
        click("street · 640x360@30 · 60 fr · ready")
        field("Duration (s)", "1")
        click("Start custom")
        // Waits for the first upload line in the log.
        waitFor(60) { vm.log.any { it.startsWith("upload ") } }
        val dir = run("_h264_")!!
        val sent = File(server.root, "uploads/${vm.installId}/${dir.name}")
        assertTrue(File(sent, "summary.json").exists() && File(sent, "config.json").exists())
        tab("Tools")
        rule.onNodeWithText(Runs.status(dir)).performScrollTo()
        // The Tools tab status counts uploaded files as n of m.
        assertTrue(Runs.status(dir), Runs.status(dir).matches(Regex("ok · uploaded (\\d+)/\\d+")))
        // A key the server does not know: nothing is taken, and the refusal is logged.
        tab("Test")
        // The new key applies to the next upload.
        vm.updateTesterKey("unknown")
        click("Start custom")
        waitFor(60) { vm.log.count { it.startsWith("upload ") } == 2 }
        // The second upload is refused, and its log line ends with HTTP 403.
        assertTrue(vm.log.last { it.startsWith("upload ") }.endsWith("HTTP 403"))
    }
}
