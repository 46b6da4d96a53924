/*
 * Drives EncodeSession end to end on the device StandInDevice installs, over a one-second 320x180
 * synthetic sequence written before each test, and reads the JSON summary each run returns.
 * encoder(true) and encoder(false) rely on the catalog listing both a hardware and a software AVC
 * encoder. The assertions cover the loop plan (ping-pong, frame step, too-short input), which
 * passes become window files, and how configure falls back or refuses for each rate-control mode.
 * They also check how InputLayout names a YUV image's layout from its plane strides and buffer
 * positions.
 */
package dev.jalnonex.encbench

import android.app.Application
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import dev.jalnonex.encbench.stubs.StandInDevice
import dev.jalnonex.encbench.stubs.StandInImage
import dev.jalnonex.encbench.stubs.YuvLayout
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EncodeSession's loop plan, windows and configure paths, and InputLayout's probe of input images. */
@RunWith(RobolectricTestRunner::class)
class EncodeRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var seq: SequenceMeta
    private lateinit var seqFile: File

    @Before fun device() {
        StandInDevice.install(app, listOf("video/avc"))
        seqFile = File(app.filesDir, "s.yuv")
        // Synthetic.write returns the SHA of what it wrote, so seq's hash matches the bytes in
        // seqFile; seconds = 1 gives the 30 frames SequenceMeta declares.
        val sha = seqFile.outputStream().use { Synthetic.write(320, 180, 30, it, seconds = 1) }
        seq = SequenceMeta("s", sha, 320, 180, 30, 30, "yuv420p", seqFile.length(), "u")
    }

    /**
     * Takes the first catalog entry with the given hardware flag and throws NoSuchElementException
     * if there is none.
     */
    private fun encoder(hw: Boolean) = EncoderCatalog.list().first { it.hardware == hw }

    /**
     * Every run has baseline measuring and device info switched off and writes to its own folder
     * under filesDir, so a test that runs twice passes a distinct name to keep the outputs apart.
     */
    private fun run(cfg: EncodeConfig, name: String = "run"): JSONObject =
        EncodeSession(app, cfg.copy(measureBaseline = false, writeDeviceInfo = false), seqFile, File(app.filesDir, name), {}, {}).run()

    @Test fun pingPongLoopsUniqueFramesForwardAndBack() {
        val r = run(EncodeConfig(encoder(true), seq, 30, 1000, LiveProfile.RECORD, 1, pingPong = true, maxLoopFrames = 10))
        val loop = r.getJSONObject("loop")
        // Ping-pong over 10 unique frames plays 10 forward, then 8 back without the two
        // turn-around frames, so one pass is 18 frames.
        assertEquals(listOf(10, 18, 1), listOf(loop.getInt("unique_frames"), loop.getInt("frames"), loop.getInt("passes")))
        assertEquals("ok", r.getString("status"))
        // Without ping-pong, the loop is whole seconds of the source.
        val fwd = run(EncodeConfig(encoder(true), seq, 15, 1000, LiveProfile.RECORD, 1), "fwd").getJSONObject("loop")
        // A 15 fps loop from the 30 fps source takes every second frame: step 2, 15 frames, all
        // unique.
        assertEquals(listOf(2, 15, 15), listOf(fwd.getInt("source_step"), fwd.getInt("frames"), fwd.getInt("unique_frames")))
    }

    @Test fun aSequenceTooShortForTheLoopFails() {
        val r = run(EncodeConfig(encoder(true), seq.copy(frames = 20), 30, 1000, LiveProfile.RECORD, 1))
        assertEquals("failed", r.getString("status"))
        // 20 frames at step 1 cannot fill one second at 30 fps; the error text is also the
        // assertion message, so a mismatch shows it.
        assertTrue(r.getString("error"), r.getString("error").contains("sequence too short: 20 frames at step 1 for 30 fps"))
        val pp = run(EncodeConfig(encoder(true), seq, 30, 1000, LiveProfile.RECORD, 1, pingPong = true, maxLoopFrames = 1), "pp")
        // maxLoopFrames = 1 leaves nothing to bounce between, so ping-pong also reports the
        // sequence too short.
        assertTrue(pp.getString("error").contains("sequence too short"))
    }

    @Test fun requestedPassesAreSavedAsWindowFilesStartingWithAKeyFrame() {
        val r = run(EncodeConfig(encoder(true), seq, 30, 1000, LiveProfile.RECORD, 2, loopSeconds = 1,
            windowPasses = listOf(2, 9), windowTimesSec = listOf(1, 60), saveStream = true))
        val windows = r.getJSONArray("windows")
        // The run has two one-second passes, so pass 9 and the 60 s time lie beyond it and only
        // pass002 is planned.
        assertEquals(JSONObject(mapOf("pass002" to 2)).toString(), r.getJSONObject("loop").getJSONObject("windows").toString())
        val w = windows.getJSONObject(0)
        assertEquals(listOf("pass002.h264", 30, true), listOf(w.getString("file"), w.getInt("frames"), w.getBoolean("starts_with_keyframe")))
        // The window file also holds the codec config bytes, csd_bytes, which its reported size
        // leaves out.
        assertEquals(w.getLong("bytes"), File(app.filesDir, "run/windows/pass002.h264").length() - r.getInt("csd_bytes"))
        // The whole stream holds both passes, so it is larger than one window.
        assertTrue(File(app.filesDir, "run/stream.h264").length() > w.getLong("bytes"))
        // With B-frames the last frame of pass 1 comes out after the first of pass 2: the window
        // holds all 30 frames of pass 2 and, after its first, that late one, as a cut of the stream would.
        StandInDevice.useBFrames(encoder(true).name)
        val b = run(EncodeConfig(encoder(true), seq, 30, 1000, LiveProfile.RECORD, 2, loopSeconds = 1,
            windowPasses = listOf(2)), "b").getJSONArray("windows").getJSONObject(0)
        assertEquals(31 to true, b.getInt("frames") to b.getBoolean("starts_with_keyframe"))
    }

    @Test fun configureFallsBackWithoutRealtimeKeysAndRefusesWhatTheEncoderLacks() {
        // The hardware encoder rejects the prepend-header key, so an RTC run must configure
        // without realtime keys rather than fail.
        StandInDevice.refuse(encoder(true).name, MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES)
        val r = run(EncodeConfig(encoder(true), seq, 30, 1000, LiveProfile.RTC, 1))
        assertEquals("ok", r.getString("status"))
        assertFalse(r.getJSONObject("format").getBoolean("realtime_keys"))
        assertEquals("CBR", r.getJSONObject("format").getString("bitrate_mode"))
        val q = run(EncodeConfig(encoder(false), seq, 30, 1000, LiveProfile.RECORD, 1, rate = RateControl.Quality(50)), "q")
        // Constant quality on the software encoder is refused with an error, with no fallback.
        assertTrue(q.getString("error").contains("encoder has no constant-quality mode"))
        // QP runs: standard keys on the hardware encoder, vendor keys on the software one.
        val hw = run(EncodeConfig(encoder(true), seq, 30, 1000, LiveProfile.RECORD, 1, rate = RateControl.Qp(30)), "hq")
        val sw = run(EncodeConfig(encoder(false), seq, 30, 1000, LiveProfile.RECORD, 1, rate = RateControl.Qp(30)), "sq")
        assertEquals("android" to "vendor", hw.getJSONObject("format").getString("qp_control") to sw.getJSONObject("format").getString("qp_control"))
        // A QP run on the hardware encoder reports 200,000,000 as its requested bitrate.
        assertEquals(200_000_000, hw.getJSONObject("format").getInt("bitrate_requested"))
        // Only the standard-key path gives an average QP in the summary.
        assertTrue(hw.has("qp_avg") && !sw.has("qp_avg"))
    }

    /**
     * Builds a 4x4 image: a 16-byte Y plane with row stride 4 and pixel stride 1, then U and V
     * planes from the given buffers with row stride 4 and the given pixel strides.
     */
    private fun image(u: ByteBuffer, v: ByteBuffer, uPix: Int, vPix: Int) = StandInImage(4, 4, 0, arrayOf(
        StandInImage.StandInPlane(ByteBuffer.allocate(16), 4, 1),
        StandInImage.StandInPlane(u, 4, uPix), StandInImage.StandInPlane(v, 4, vPix)))

    @Test fun inputLayoutIsProbedFromTheImage() {
        // forCodec with true gives a 64x64 buffer that probes as NV12 with a chroma row stride of
        // 64; with false it probes as I420.
        val nv12 = InputLayout.probe(YuvLayout.forCodec(64, 64, true).let { it.image(ByteArray(it.size), 0) })
        assertEquals("NV12" to 64, nv12.toJson().getString("chroma") to nv12.uRowStride)
        assertEquals("I420", InputLayout.probe(YuvLayout.forCodec(64, 64, false).let { it.image(ByteArray(it.size), 0) })
            .toJson().getString("chroma"))
        // V one byte before U in the same memory is NV21.
        val mem = ByteArray(9)
        // U is the 7 bytes from offset 1 and V the 7 bytes from offset 0 of one array, both with
        // pixel stride 2, so V leads by one byte.
        val nv21 = InputLayout.probe(image(ByteBuffer.wrap(mem, 1, 7).slice(), ByteBuffer.wrap(mem, 0, 7).slice(), 2, 2))
        assertTrue(nv21.semiPlanar && nv21.vFirst)
        // Together the planes span bytes 0 through 7, which is 8 chroma bytes.
        assertEquals(8, nv21.chromaBytes)
        // Unequal pixel strides, 1 and 2, are rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { InputLayout.probe(image(ByteBuffer.allocate(7), ByteBuffer.allocate(7), 1, 2)) }
        // Pixel stride 2 in two separate buffers that share no memory is rejected as well.
        assertThrows(IllegalStateException::class.java) { InputLayout.probe(image(ByteBuffer.allocate(7), ByteBuffer.allocate(7), 2, 2)) }
    }
}
