/*
 * Walks the Tools tab's real-footage flow through the UI while watching the view model's clip
 * states. It loads the clip list, downloads the first clip on its own, then downloads the rest.
 * Once every clip is ready and stored, the Test tab offers the second clip as content.
 */
package dev.jalnonex.encbench

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Real footage from the Tools tab: the clip list, one download, all the rest, then test content. */
@RunWith(RobolectricTestRunner::class)
class FootageTest : AppHarness() {
    @Test fun clipsAreListedDownloadedCheckedAndOfferedAsContent() {
        launch()
        tab("Tools")
        click("Load list")
        // The list must hold exactly two clips before any download starts.
        waitFor(20) { vm.realSequences.size == 2 }
        // One raw clip on its own.
        rule.onAllNodesWithText("Download")[0].performScrollTo().performClick()
        waitFor(60) { vm.realSequences[0].state == "ready" }
        // The first clip that becomes ready is made the grid's content.
        assertEquals("street", vm.gridContent?.name)
        // The rest: the packed clip, decoded by the AV1 decoder and checked against its SHA-256.
        click("Download all")
        waitFor(120) { vm.realSequences.all { it.state == "ready" } && vm.downloadBanner == null }
        assertTrue(vm.log.contains("real footage: 2/2 clips ready"))
        assertTrue(vm.realSequences.all { vm.store.isReady(it.meta) })
        tab("Test")
        rule.onNodeWithText("park · 640x360@30 · 60 fr").assertExists()
    }
}
