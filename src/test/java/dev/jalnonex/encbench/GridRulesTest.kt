/*
 * Checks Grid's planning rules against a StandInDevice with a hardware AVC encoder and a software
 * VP9 encoder. The tests cover which sequence frame rates suit a mode, how many frames an input
 * loops, and which rate-control methods each encoder offers. They also cover the points each
 * method yields and how a stored probe result overrides the method. The probe test writes through
 * saveProbe and rereads through loadProbes, so it relies on Grid keeping that choice between
 * calls.
 */
package dev.jalnonex.encbench

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.jalnonex.encbench.stubs.StandInDevice
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The grid's rules: which content suits a mode, how long inputs loop, which points each encoder gets. */
@RunWith(RobolectricTestRunner::class)
class GridRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val h264 = Grid.CODECS[0]
    private lateinit var hw: EncoderInfo
    private lateinit var sw: EncoderInfo

    @Before fun device() {
        StandInDevice.install(app, listOf("video/avc", "video/x-vnd.on2.vp9"))
        val all = EncoderCatalog.list()
        hw = all.first { it.name == "c2.vendor.avc.encoder" }
        sw = all.first { it.name == "c2.android.vp9.encoder" }
    }

    /**
     * Only the frame rate differs between the sequences these tests build.
     */
    private fun seq(fps: Int) = SequenceMeta("s", "0", 1920, 1080, fps, 60, "yuv420p", 0, "u")

    @Test fun contentSuitsAModeItsFrameRateDecimatesTo() {
        assertTrue(Grid.suits(seq(60), GridMode(1920, 1080, 30)))
        assertTrue(Grid.suits(seq(25), GridMode(1920, 1080, 30)))
        assertTrue(Grid.suits(seq(50), GridMode(1920, 1080, 30)))
        assertFalse(Grid.suits(seq(24), GridMode(1920, 1080, 60)))
        // 25, 50 and 60 fps all suit a 30 fps mode, while 24 and 90 fps do not suit a 60 fps mode.
        assertFalse(Grid.suits(seq(90), GridMode(1920, 1080, 60)))
    }

    @Test fun inputsLoopToTheByteTargetButAtLeastOneSecond() {
        assertEquals(257, Grid.loopFrames(GridMode(1920, 1080, 30)))
        // At 8K the one-second floor wins: 30 frames at 30 fps and 60 frames at 60 fps.
        assertEquals(30, Grid.loopFrames(GridMode(7680, 4320, 30)))
        assertEquals(60, Grid.loopFrames(GridMode(7680, 4320, 60)))
    }

    @Test fun pointsFollowTheRateControlMethod() {
        val mode = GridMode(1280, 720, 30)
        // The hardware encoder offers QP, quality and bitrate in that order; the software one
        // offers only bitrate.
        assertEquals(listOf("qp", "quality", "bitrate"), Grid.methods(hw))
        assertEquals(listOf("bitrate"), Grid.methods(sw))
        assertEquals(h264.qp.map { RateControl.Qp(it) }, Grid.points(h264, hw, mode, "qp").map { it.rate })
        assertEquals(listOf(90, 75, 60, 45, 30).map { RateControl.Quality(it) }, Grid.points(h264, hw, mode, "quality").map { it.rate })
        // 0.32 bits a pixel at 1280x720x30 is 8847 kbps, and so on down.
        assertEquals(listOf(8847, 4424, 2212, 1106, 553), Grid.points(h264, hw, mode, "bitrate").map { it.bitrateKbps })
        // A size or rate the encoder can't do gets no points.
        assertEquals(emptyList<GridPoint>(), Grid.points(Grid.CODECS[3], sw, GridMode(3840, 2160, 30)))
        assertEquals(emptyList<GridPoint>(), Grid.points(h264, hw, GridMode(7680, 4320, 30)))
    }

    @Test fun aStoredProbeResultChoosesTheMethod() {
        val file = File(app.filesDir, "probe.json")
        Grid.saveProbe(file, hw.name, "bitrate")
        // saveProbe takes effect at once: with bitrate stored, every point uses bitrate instead of
        // QP, which heads the method list.
        assertTrue(Grid.points(h264, hw, GridMode(1280, 720, 30)).all { it.rate == RateControl.Bitrate })
        file.writeText("""{"${hw.name}": "quality"}""")
        // loadProbes rereads the file, which replaces bitrate with quality for this encoder.
        Grid.loadProbes(file)
        assertEquals("quality", Grid.probedMethod(hw.name))
        assertTrue(Grid.points(h264, hw, GridMode(1280, 720, 30)).all { it.rate is RateControl.Quality })
    }
}
