package dev.jalnonex.encbench

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes encoded access units to an IVF file. Frames are streamed; the header is written
 * with a frame count of 0 and patched in close().
 *
 * IVF layout:
 *   DKIF magic + version (2 LE) + header length (2 LE, 32)
 *   FourCC[4] + width (2) + height (2) + timebase den (4) + timebase num (4) + frame count (4) + reserved (4)
 *   per frame: frame size (4) + pts (8) + data
 */
class IvfWriter(
    private val file: File,
    fourcc: String,
    width: Int,
    height: Int,
    fps: Int,
    private val av1SeqHeader: ByteArray?, // inserted into the first frame if it carries no sequence header
) : WindowWriter {
    private val out = BufferedOutputStream(FileOutputStream(file), 1 shl 20)
    private var frames = 0

    init {
        val h = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
        h.put("DKIF".toByteArray()).putShort(0).putShort(32)
        h.put(fourcc.toByteArray())
        // Width and height are truncated to 16 bits.
        h.putShort(width.toShort()).putShort(height.toShort())
        // Timebase is 1/fps, so pts counts frames; the frame-count placeholder and reserved word
        // are 0.
        h.putInt(fps).putInt(1).putInt(0).putInt(0)
        out.write(h.array())
    }

    override fun write(frame: ByteArray, key: Boolean) {
        // The first frame gets the AV1 sequence header if it doesn't already contain one.
        val data = if (frames == 0 && av1SeqHeader != null && !hasSequenceHeader(frame))
            withSeqHeader(frame, av1SeqHeader) else frame

        val fh = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
        // pts is the frame index; at 30 fps frame 45 sits at 1.5 s.
        fh.putInt(data.size).putLong(frames.toLong())
        out.write(fh.array())
        out.write(data)
        frames++
    }

    override fun close() {
        // Closing flushes the 1 MiB buffer first; patching before that would let a still-buffered
        // header later overwrite the count with 0.
        out.close()
        // Frame count goes into the IVF header at offset 24.
        RandomAccessFile(file, "rw").use { r ->
            r.seek(24); r.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frames).array())
        }
    }

    /** True if this AV1 temporal unit already carries a Sequence Header OBU. */
    private fun hasSequenceHeader(tu: ByteArray): Boolean {
        var p = 0
        while (p < tu.size) {
            val h = tu[p].toInt() and 0xFF
            // OBU header byte: bits 6-3 are the type, bit 2 the extension flag, bit 1 the size
            // flag.
            val type = (h shr 3) and 0xF
            if (type == 1) return true                 // OBU_SEQUENCE_HEADER
            val hasSize = (h shr 1) and 1
            // Without a size field the OBU runs to the end, so this counts as "no header" and one
            // gets inserted.
            if (hasSize == 0) return false             // no size field: can't skip cheaply, give up
            p += 1 + ((h shr 2) and 1)                 // skip ext-header byte if present
            var size = 0L; var shift = 0
            while (p < tu.size) {                      // LEB128 payload size
                val b = tu[p++].toInt() and 0xFF
                size = size or ((b and 0x7F).toLong() shl shift); shift += 7
                if (b and 0x80 == 0) break
            }
            p += size.toInt()                          // skip past this OBU's payload
        }
        return false
    }

    /** Splice the Sequence Header OBU in after a leading Temporal Delimiter OBU, or prepend it. */
    private fun withSeqHeader(tu: ByteArray, seq: ByteArray): ByteArray {
        // A leading TD OBU is 0x12 0x00; insert the header after it.
        return if (tu.size >= 2 && tu[0] == 0x12.toByte() && tu[1] == 0x00.toByte())
            // 0x12 0x00 is a Temporal Delimiter OBU (type 2, size flag set, empty payload), which
            // must stay first in the unit.
            tu.copyOfRange(0, 2) + seq + tu.copyOfRange(2, tu.size)
        else
            seq + tu
    }
}
