// Stand-in for an "av1-lossless-mp4" clip: the phone would decode a real MP4 with AV1. Here a clip
// is this small container, written by the stand-in server and read back by the stand-in
// MediaExtractor; each sample is one I420 frame compressed with Deflater, which the stand-in AV1
// decoder inflates again, so the round trip is lossless like the real one.
// Layout (big-endian): "EBPK", width, height, fps, frames, then per frame its length and bytes.
package dev.jalnonex.encbench.stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

class PackedClip(val width: Int, val height: Int, val fps: Int, val samples: List<ByteArray>) {
    val mime get() = "video/av01"

    companion object {
        private const val MAGIC = 0x4542504B // "EBPK"

        /** Packs [frames] raw I420 frames read from [yuv] into [out]. */
        fun pack(yuv: InputStream, width: Int, height: Int, fps: Int, frames: Int, out: File) {
            val frame = ByteArray(width * height * 3 / 2)
            DataOutputStream(out.outputStream().buffered()).use { o ->
                o.writeInt(MAGIC); o.writeInt(width); o.writeInt(height); o.writeInt(fps); o.writeInt(frames)
                repeat(frames) {
                    DataInputStream(yuv).readFully(frame)
                    val packed = deflate(frame)
                    o.writeInt(packed.size); o.write(packed)
                }
            }
        }

        fun read(file: File): PackedClip = DataInputStream(file.inputStream().buffered()).use { i ->
            require(i.readInt() == MAGIC) { "not a packed clip: $file" }
            val w = i.readInt(); val h = i.readInt(); val fps = i.readInt(); val n = i.readInt()
            PackedClip(w, h, fps, List(n) { ByteArray(i.readInt()).also(i::readFully) })
        }

        fun deflate(data: ByteArray, level: Int = Deflater.BEST_SPEED): ByteArray {
            val d = Deflater(level)
            d.setInput(data); d.finish()
            val out = java.io.ByteArrayOutputStream(data.size / 2 + 64)
            val buf = ByteArray(64 * 1024)
            while (!d.finished()) out.write(buf, 0, d.deflate(buf))
            d.end()
            return out.toByteArray()
        }

        /** Inflates a sample back into [dst] and returns the byte count. */
        fun inflate(sample: ByteArray, off: Int, len: Int, dst: ByteArray): Int {
            val f = Inflater()
            f.setInput(sample, off, len)
            var n = 0
            while (!f.finished() && n < dst.size) n += f.inflate(dst, n, dst.size - n)
            f.end()
            return n
        }
    }
}
