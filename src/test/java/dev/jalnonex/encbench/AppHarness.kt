package dev.jalnonex.encbench

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.jalnonex.encbench.stubs.StandInDevice
import dev.jalnonex.encbench.stubs.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/** The app as its host starts it: the stand-in server and device in place, then MainActivity. */
abstract class AppHarness {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createEmptyComposeRule()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StandInServer
    protected lateinit var scenario: ActivityScenario<MainActivity>
    protected lateinit var vm: MainViewModel

    @Before fun serve() {
        // A phone has one Application per process; Robolectric makes one per test in one process,
        // while lifecycle's default factory keeps the first it saw. Let it take this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server = StandInServer(tmp.newFolder(), setOf(KEY)).start()
        System.setProperty("encbench.server", server.url)
    }

    @After fun close() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
        System.clearProperty("encbench.server")
    }

    /** Installs the device (all encoders unless [mimes] and kinds say less) and launches the app. */
    protected fun launch(
        intent: Intent = Intent(app, MainActivity::class.java),
        mimes: List<String> = Grid.CODECS.map { it.mime }, hardware: Boolean = true, software: Boolean = true,
    ) {
        StandInDevice.install(app, mimes, hardware, software)
        scenario = ActivityScenario.launch(intent)
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        rule.waitUntil(20_000) { vm.deviceLabel != null }
    }

    protected fun tab(label: String) = rule.onAllNodesWithText(label)[0].performClick()

    protected fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Waits for [condition], running meanwhile what the app's threads post to the main looper. */
    protected fun waitFor(seconds: Int = 60, condition: () -> Boolean) = rule.waitUntil(seconds * 1000L) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Stores a clip of the stand-in server before launch, as an earlier download would have. */
    protected fun storeClip(name: String = "street"): SequenceMeta {
        val store = SequenceStore(Runs.sequencesDir(app))
        val meta = store.fetchManifest(serverUrl(MainViewModel.MANIFEST_URL)).first { it.name == name }
        store.download(meta) {}
        return meta
    }

    protected fun json(f: File) = JSONObject(f.readText())

    companion object {
        const val KEY = "tester-1"
    }
}
