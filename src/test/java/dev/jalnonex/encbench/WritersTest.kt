/*
 * Writes tiny streams through StreamWriters.create, which picks the container from the MIME type,
 * then reads the finished files back at fixed byte offsets, so any change to a header layout shows
 * up as a wrong number here. The IVF checks assume a 32-byte file header and a 12-byte header per
 * frame (a 4-byte size and an 8-byte pts), all little-endian. Mosaic is checked both through its
 * axis index map and through one small I420 build.
 */
package dev.jalnonex.encbench

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Stream and window files (StreamWriters, IvfWriter, AnnexBWriter) and the mosaic fit. */
class WritersTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each Int is cut to its low byte, so values above 127, such as 0x81, become negative Bytes.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun ivfHeaderCarriesSizeRateAndTheFrameCount() {
        val f = tmp.newFile("w.ivf")
        // VP9 goes to an IVF file and takes a null codec config.
        StreamWriters.create("video/x-vnd.on2.vp9", f, 1280, 720, 30, null).use {
            it.write(bytes(1, 2, 3), true)
            it.write(bytes(4), false)
        }
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("DKIF", String(f.readBytes(), 0, 4))
        assertEquals("VP90", String(f.readBytes(), 8, 4))
        assertEquals(listOf(1280, 720), listOf(b.getShort(12).toInt(), b.getShort(14).toInt()))
        // Rate 30 over scale 1, then the frame count 2, which is only known once use closes the
        // writer.
        assertEquals(listOf(30, 1, 2), listOf(b.getInt(16), b.getInt(20), b.getInt(24)))
        // Frame 1: size 3, pts 0; frame 2: size 1, pts 1.
        assertEquals(listOf(3L, 0L, 1L, 1L), listOf(b.getInt(32).toLong(), b.getLong(36), b.getInt(47).toLong(), b.getLong(51)))
        // 60 bytes in all: the 32-byte header, plus each frame's 12-byte header and its data.
        assertEquals(32 + 12 + 3 + 12 + 1, f.length().toInt())
    }

    @Test fun av1SequenceHeaderGoesAfterTheTemporalDelimiterOfTheFirstFrameOnly() {
        val seqHeader = bytes(0x0A, 0x01, 0x55)
        val f = tmp.newFile("a.ivf")
        // The 4-byte av1C prefix (first byte 0x81) is dropped from the codec config.
        StreamWriters.create("video/av01", f, 64, 64, 30, bytes(0x81, 0, 0, 0) + seqHeader).use {
            it.write(bytes(0x12, 0x00, 0x32, 0x01, 0x77), true)
            it.write(bytes(0x12, 0x00, 0x32, 0x01, 0x78), false)
        }
        val b = f.readBytes()
        // The first frame's data starts at 44 (32 + 12). The three header bytes go after its first
        // two, so the 5 written bytes become 8, ending at 52.
        assertArrayEquals(bytes(0x12, 0x00, 0x0A, 0x01, 0x55, 0x32, 0x01, 0x77), b.copyOfRange(44, 52))
        // The second frame's header then takes 52 to 63, and its 5 bytes start at 64, unchanged.
        assertArrayEquals(bytes(0x12, 0x00, 0x32, 0x01, 0x78), b.copyOfRange(64, 69))
        // A frame that already has one gets none.
        val g = tmp.newFile("b.ivf")
        // Here the config has no prefix, and the frame begins with the sequence header itself.
        StreamWriters.create("video/av01", g, 64, 64, 30, seqHeader).use { it.write(seqHeader + bytes(0x32, 0x00), true) }
        assertArrayEquals(seqHeader + bytes(0x32, 0x00), g.readBytes().copyOfRange(44, 49))
    }

    @Test fun annexBWritesTheConfigThenTheFrames() {
        val f = tmp.newFile("s.h264")
        StreamWriters.create("video/avc", f, 64, 64, 30, bytes(0, 0, 0, 1, 0x67)).use { it.write(bytes(0, 0, 0, 1, 0x65), true) }
        // Annex B has no container: the config bytes and the frame are simply concatenated.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x65), f.readBytes())
        assertEquals(listOf("h264", "h265", "ivf"), listOf("video/avc", "video/hevc", "video/av01").map(StreamWriters::extension))
    }

    @Test fun mosaicMirrorsAndCentresOnEvenOffsets() {
        // Mapping 10 output positions onto a 4-wide source reflects at each edge, repeating the
        // edge index: 0..3, then 3..0, then 0, 1.
        assertArrayEquals(intArrayOf(0, 1, 2, 3, 3, 2, 1, 0, 0, 1), Mosaic.axis(10, 4, 0))
        // A 1920-wide source fitted to 1280 starts 320 in, half the 640 excess; the 960-into-640
        // case likewise starts at 160.
        assertEquals(320, Mosaic.axis(1280, 1920, 0)[0])
        assertEquals(160, Mosaic.axis(640, 960, 1)[0])
        // 4x2 source into 6x2: columns mirror at the right edge, chroma likewise.
        val src = bytes(1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 30, 40)
        // A 6x2 I420 frame is 12 luma bytes plus a 3x1 U plane and a 3x1 V plane.
        val dst = ByteArray(6 * 2 * 3 / 2)
        Mosaic(4, 2, 6, 2).build(src, dst)
        // Luma rows 1 2 3 4 and 5 6 7 8 each gain a mirrored 4 3 and 8 7. The 2x1 chroma planes 10
        // 20 and 30 40 widen to three by repeating the edge sample.
        assertArrayEquals(bytes(1, 2, 3, 4, 4, 3, 5, 6, 7, 8, 8, 7, 10, 20, 20, 30, 40, 40), dst)
    }
}
