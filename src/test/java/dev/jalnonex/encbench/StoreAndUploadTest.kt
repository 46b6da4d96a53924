/*
 * Each test starts a fresh StandInServer on its own temporary folder, puts its URL in the
 * encbench.server system property and gives SequenceStore a second temporary folder, then tears
 * all of it down afterwards. The tests drive the real classes end to end over HTTP: manifest URLs
 * and hashes as parsed by SequenceMeta, resumed and failing downloads with their part files, and
 * uploads. Upload results are checked both in the returned counts and in what the server wrote to
 * disk under uploads/.
 */
package dev.jalnonex.encbench

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.jalnonex.encbench.stubs.StandInServer
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clip downloads (SequenceStore, SequenceMeta) and uploads (Uploader) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StoreAndUploadTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer
    private lateinit var store: SequenceStore

    @Before fun serve() {
        // The server accepts only the key "good"; uploaderIsRefusedWithAWrongKey relies on any
        // other key getting HTTP 403.
        server = StandInServer(tmp.newFolder(), setOf("good")).start()
        System.setProperty("encbench.server", server.url)
        store = SequenceStore(tmp.newFolder())
    }

    @After fun close() {
        server.close()
        // Cleared so that no later test sees the URL of a server that is already closed.
        System.clearProperty("encbench.server")
    }

    private fun manifest() = store.fetchManifest("${server.url}/encbench/sequences/manifest.json")

    @Test fun manifestUrlsResolveAgainstTheManifest() {
        val o = JSONObject().put("name", "a").put("sha256", "ABC").put("width", 2).put("height", 2).put("fps", 30)
            .put("frames", 1).put("pix_fmt", "yuv420p").put("bytes", 6).put("url", "clips/a.yuv")
            .put("packed", JSONObject().put("format", "f").put("url", "https://cdn.example/a.pack").put("bytes", 3).put("sha256", "DEF"))
        // The manifest URL is the base, so the relative "clips/a.yuv" resolves against the
        // manifest's folder x/. The absolute packed URL stays as given, and both hashes come back
        // lower-cased ("ABC" becomes "abc").
        val m = SequenceMeta.fromJson(o, "https://host.example/x/manifest.json")
        assertEquals("https://host.example/x/clips/a.yuv", m.url)
        assertEquals("https://cdn.example/a.pack", m.packed!!.url)
        assertEquals("abc" to "def", m.sha256 to m.packed!!.sha256)
        // Without a base, the relative URL is kept unchanged.
        assertEquals(o.getString("url"), SequenceMeta.fromJson(o).url)
        assertEquals(listOf("street", "park"), manifest().map { it.name })
    }

    @Test fun downloadResumesWithRangeAndChecksSizeAndHash() {
        // street has no packed form, so it is downloaded as a raw YUV file.
        val street = manifest().first { it.packed == null }
        // A part of wrong bytes is resumed, not fetched again, so the whole fails the hash and goes.
        store.partFile(street.sha256).writeBytes(ByteArray(1_000_000))
        // The hash mismatch surfaces as an IOException with exactly this message.
        assertEquals("download: SHA-256 mismatch", assertThrows(IOException::class.java) { store.download(street) {} }.message)
        assertFalse(store.partFile(street.sha256).exists())
        // A part of right bytes is resumed to the whole clip.
        store.partFile(street.sha256).writeBytes(File(server.root, "encbench/sequences/street.yuv").readBytes().copyOf(1_000_000))
        val progress = mutableListOf<String>()
        // Progress arrives as strings through the callback, and the last one reported must be
        // 100%.
        store.download(street) { progress += it }
        assertTrue(store.isReady(street))
        assertEquals("100%", progress.last())
        // Only street is listed locally, since park was never fetched.
        assertEquals(listOf(street), store.listLocal())
    }

    @Test fun downloadFailsOnHttpErrorAndKeepsAShortPart() {
        val street = manifest().first { it.packed == null }
        // Each copy gets its own hash, and so its own part file, so no part left by an earlier
        // case is resumed; this URL names a file the server does not have.
        val missing = street.copy(sha256 = "1".repeat(64), url = "${server.url}/encbench/sequences/none.yuv")
        assertEquals("download: HTTP 404", assertThrows(IOException::class.java) { store.download(missing) {} }.message)
        // Claiming 10 more bytes than the server sends leaves the finished transfer short. The
        // message gives the received size, then the expected one, and the part file keeps exactly
        // the bytes received without being marked ready.
        val longer = street.copy(sha256 = "2".repeat(64), bytes = street.bytes + 10)
        assertEquals("download: size ${street.bytes} != ${street.bytes + 10}",
            assertThrows(IOException::class.java) { store.download(longer) {} }.message)
        assertEquals(street.bytes, store.partFile(longer.sha256).length())
        assertFalse(store.isReady(longer))
    }

    @Test fun uploaderSendsEachFileOnceAndSkipsStreamsOnMeteredNetworks() {
        // The folder's name, run1, becomes the last part of the server path uploads/inst/run1.
        val dir = tmp.newFolder("run1")
        File(dir, "summary.json").writeText("{}")
        File(dir, "frames.csv").writeText("k\n1\n")
        File(dir, "stream.h264").writeBytes(ByteArray(5000))
        val up = Uploader("good", "inst")
        // With streams off, stream.h264 is left out: 2 of the 3 files are sent, total still counts
        // all 3, and the status reads "uploaded 2/3".
        val r1 = up.upload(dir, streams = false)
        assertEquals(Triple(2, 3, null), Triple(r1.sent, r1.total, r1.error))
        assertEquals("uploaded 2/3", Uploader.status(dir))
        val stored = File(server.root, "uploads/inst/run1")
        assertEquals(setOf("summary.json", "frames.csv"), stored.list()!!.toSet())
        // Files sent before are skipped; a file whose size changed is sent again.
        File(stored, "summary.json").delete()
        File(dir, "frames.csv").appendText("2\n")
        val r2 = up.upload(dir, streams = true)
        // The 3 sent are summary.json from before, frames.csv again after growing by two bytes,
        // and stream.h264 now that streams are allowed.
        assertEquals(3 to 3, r2.sent to r2.total)
        assertEquals(setOf("frames.csv", "stream.h264"), stored.list()!!.toSet())
        // The resent file replaces the server copy whole rather than being appended to it.
        assertEquals("k\n1\n2\n", File(stored, "frames.csv").readText())
    }

    @Test fun uploaderIsRefusedWithAWrongKey() {
        val dir = tmp.newFolder("run2")
        File(dir, "summary.json").writeText("{}")
        val r = Uploader("wrong", "inst").upload(dir, streams = true)
        assertEquals(0, r.sent)
        // The error must end with the HTTP status; the full error is passed as the assertion's
        // failure text.
        assertTrue(r.error!!, r.error!!.endsWith("HTTP 403"))
        // A refused upload records no status and creates nothing on the server.
        assertNull(Uploader.status(dir))
        assertFalse(File(server.root, "uploads/inst").exists())
    }
}
