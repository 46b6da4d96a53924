// The host's part of starting the app, which a phone does and Robolectric does here: starts the
// stand-in server (a tester key it accepts can be given with -Dencbench.key=KEY; the app then gets
// it through its encbench://key link), installs the stand-in device, points the app at the server
// (encbench.server), launches MainActivity and writes a screenshot of each tab to target/screens.
// Not part of the test run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package dev.jalnonex.encbench.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.jalnonex.encbench.MainActivity
import dev.jalnonex.encbench.Tab
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val key = System.getProperty("encbench.key")
        StandInServer(Files.createTempDirectory("encbench-server").toFile(), setOfNotNull(key)).start().use { server ->
            System.setProperty("encbench.server", server.url)
            StandInDevice.install(ApplicationProvider.getApplicationContext())
            val launch = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            if (key != null) launch.setAction(Intent.ACTION_VIEW).data = Uri.parse("encbench://key/$key")
            ActivityScenario.launch<MainActivity>(launch).use {
                val dir = File("target/screens").apply { mkdirs() }
                for (tab in Tab.entries) {
                    rule.onAllNodesWithText(tab.label)[0].performClick()
                    rule.waitForIdle()
                    val png = File(dir, "${tab.name.lowercase()}.png")
                    png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: ${png.absolutePath}")
                }
            }
        }
    }
}
