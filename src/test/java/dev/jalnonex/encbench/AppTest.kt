package dev.jalnonex.encbench

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.jalnonex.encbench.stubs.StandInDevice
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launch, tabs, the tester key, sharing, the update check and the device readout. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppHarness() {
    @Test fun launchShowsTheTestTabAndEachTabItsScreen() {
        launch()
        rule.onNodeWithText("Grid test").assertExists()
        tab("Results")
        rule.onNodeWithText("Refresh").assertExists()
        tab("Tools")
        rule.onNodeWithText("Load list").assertExists()
        tab("Test")
        rule.onNodeWithText("Custom test").assertExists()
    }

    @Test fun keyLinkSetsTheTesterKeyAndOtherLinksAreIgnored() {
        StandInDevice.install(app)
        fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s)).setClass(app, MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, link("encbench://key/ABC123")).setup()
        assertEquals("ABC123", Settings.testerKey(app))
        c.newIntent(link("encbench://key/XYZ"))
        assertEquals("XYZ", Settings.testerKey(app))
        for (other in listOf("encbench://other/Q", "https://key/Q", "encbench://key")) c.newIntent(link(other))
        assertEquals("XYZ", Settings.testerKey(app))
        // The manifest routes such links to MainActivity.
        val resolved = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("encbench://key/Q")), 0)
        assertEquals(MainActivity::class.java.name, resolved.single().activityInfo.name)
        c.pause().stop().destroy()
    }

    @Test fun testerKeyFieldStoresTheKey() {
        launch()
        tab("Tools")
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("typed-key")
        waitFor(10) { vm.testerKey == "typed-key" }
        assertEquals("typed-key", Settings.testerKey(app))
    }

    private fun sharedFile(): Uri {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test fun capabilitiesAndRunsAreSharedThroughTheFileProvider() {
        val run = File(Runs.root(app), "20260101-000000_custom").apply { mkdirs() }
        File(run, "summary.json").writeText("""{"status":"ok"}""")
        launch()
        tab("Tools")
        click("Share capabilities")
        waitFor(20) { shadowOf(app).peekNextStartedActivity() != null }
        val caps = sharedFile()
        assertEquals("dev.jalnonex.encbench.files", caps.authority)
        val json = JSONObject(app.contentResolver.openInputStream(caps)!!.bufferedReader().readText())
        assertEquals(vm.encoders.size, json.getJSONArray("encoders").length())
        rule.onNodeWithText("ok").assertExists()
        click("Share")
        waitFor(20) { shadowOf(app).peekNextStartedActivity() != null }
        val names = ZipInputStream(app.contentResolver.openInputStream(sharedFile())).use { z ->
            generateSequence { z.nextEntry?.name }.toList()
        }
        assertEquals(listOf("${run.name}/summary.json"), names)
    }

    @Test fun newerVersionIsShownWithItsLink() {
        File(server.root, "encbench/version.json")
            .writeText("""{"version_code": 503, "version_name": "0.5.3", "apk": "apk/encbench-0.5.3.apk"}""")
        launch()
        waitFor(20) { vm.update != null }
        tab("Tools")
        rule.onNodeWithText("Version 0.5.3 is available.").assertExists()
        click("Get 0.5.3")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${server.url}/encbench/apk/encbench-0.5.3.apk", view.dataString)
    }

    @Test fun deviceLineAndTelemetryReadout() {
        launch()
        rule.onNodeWithText("Android 15", substring = true).assertExists()
        assertTrue(vm.deviceLabel!!, vm.deviceLabel!!.endsWith("Android 15"))
        tab("Tools")
        waitFor(20) { vm.telemetry != null }
        rule.onNodeWithText("Thermal status: none").performScrollTo()
        rule.onNodeWithText("Battery:", substring = true).assertExists()
    }
}
