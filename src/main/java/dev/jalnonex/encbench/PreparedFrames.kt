/*
 * Converts chosen frames of a raw 4:2:0 sequence into the encoder's input layout, caches them in
 * one file, and copies one frame at a time into encoder input images. prepare names the cache file
 * after the sequence hash, mosaic size, index step, frame count and layout key. It runs convert
 * only when that file's length differs from the expected total, then memory-maps each frame's
 * region read-only. fill copies one mapped frame into an image's planes, laid out the same way
 * convert wrote it.
 */
package dev.jalnonex.encbench

import android.media.Image
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Selected frames of a sequence, converted once into the encoder's YUV input
 * layout, cached as a file in the cache directory and memory-mapped per frame.
 */
class PreparedFrames private constructor(
    val layout: InputLayout,
    private val maps: List<MappedByteBuffer>,
) : Closeable {
    /**
     * Equals the number of source indices given to prepare, one mapping per frame.
     */
    val count: Int get() = maps.size

    /** Fill a dequeued encoder input image; asserts the image layout still
     *  matches the prepared one. */
    fun fill(img: Image, i: Int) {
        // Checked on every call, because the copies below use offsets fixed when the frames were
        // prepared.
        check(layout.matches(img)) { "encoder input layout changed mid-session" }
        val src = maps[i]
        val p = img.planes
        val y = p[0]; val u = p[1]; val v = p[2]
        // Each cached frame holds the Y plane first, then either separate U and V planes or one
        // interleaved chroma plane starting at yBytes.
        y.buffer.put(slice(src, 0, layout.yBytes))
        var o = layout.yBytes
        if (!layout.semiPlanar) {
            u.buffer.put(slice(src, o, layout.uBytes)); o += layout.uBytes
            v.buffer.put(slice(src, o, layout.vBytes))
        } else {
            // Semi-planar: the second chroma buffer views the interleaved data
            // one byte later, so after copying through the first buffer only
            // its last byte is still missing.
            val (first, firstCnt, second, secondCnt) = if (layout.vFirst)
                Quad(v.buffer, layout.vBytes, u.buffer, layout.uBytes)
            else
                Quad(u.buffer, layout.uBytes, v.buffer, layout.vBytes)
            first.put(slice(src, o, firstCnt))
            // Absolute put: index secondCnt - 1 of the second buffer maps to interleaved offset
            // secondCnt, which the first buffer's view cannot reach; it does not move the buffer's
            // position.
            second.put(secondCnt - 1, src[o + secondCnt])
        }
    }

    private fun slice(src: ByteBuffer, off: Int, len: Int): ByteBuffer {
        // The duplicate shares the mapped bytes but has its own position and limit, so the cached
        // mapping stays unchanged between calls.
        val b = src.duplicate()
        b.position(off); b.limit(off + len)
        return b
    }

    private data class Quad(
        val a: ByteBuffer, val aBytes: Int, val b: ByteBuffer, val bBytes: Int,
    )

    override fun close() {}

    companion object {
        fun prepare(
            seq: SequenceMeta, seqFile: File, srcIndices: IntArray,
            mosaic: Mosaic, layout: InputLayout, cacheDir: File,
            onProgress: (Int, Int) -> Unit,
        ): PreparedFrames {
            cacheDir.mkdirs()
            // The step is taken from the first two indices, so [0, 3, 6] gives 3, and a single
            // index gives 1.
            val step = if (srcIndices.size > 1) srcIndices[1] - srcIndices[0] else 1
            val out = File(cacheDir,
                "${seq.sha256.take(16)}_${mosaic.width}x${mosaic.height}_s${step}_n" +
                "${srcIndices.size}_${layout.key}.prep")
            val total = layout.frameBytes * srcIndices.size.toLong()
            // A missing file has length 0, so it is always rebuilt; a file of exactly the right
            // size is reused without checking its content.
            if (out.length() != total) convert(seq, seqFile, srcIndices, mosaic, layout, out, onProgress)

            // Each frame gets its own mapping and is loaded into memory up front. The mappings
            // stay valid after the file is closed.
            val maps = RandomAccessFile(out, "r").use { raf ->
                srcIndices.indices.map { i ->
                    raf.channel.map(FileChannel.MapMode.READ_ONLY,
                        i.toLong() * layout.frameBytes, layout.frameBytes.toLong()).also { it.load() }
                }
            }
            return PreparedFrames(layout, maps)
        }

        private fun convert(
            seq: SequenceMeta, seqFile: File, srcIndices: IntArray,
            mosaic: Mosaic, layout: InputLayout, out: File,
            onProgress: (Int, Int) -> Unit,
        ) {
            // Chroma planes are half size in each direction: 1920x1080 gives 960x540, so cSize is
            // 518400.
            val w = mosaic.width; val h = mosaic.height; val cw = w / 2; val ch = h / 2
            val ySize = w * h; val cSize = cw * ch
            val src = ByteArray(seq.frameBytes)
            // sc stays null for an identity mosaic, so the source frame is used directly without
            // building a copy.
            val sc = if (mosaic.identity) null else ByteArray(ySize + 2 * cSize)
            val dst = ByteArray(layout.frameBytes)
            val tmp = File(out.path + ".tmp")
            RandomAccessFile(seqFile, "r").use { raf ->
                BufferedOutputStream(FileOutputStream(tmp), 1 shl 20).use { os ->
                    for ((n, si) in srcIndices.withIndex()) {
                        // Source frames are stored back to back at a fixed size, so frame si
                        // starts at si * frameBytes.
                        raf.seek(si.toLong() * seq.frameBytes)
                        raf.readFully(src)
                        val f = if (sc != null) { mosaic.build(src, sc); sc } else src

                        // Y, row by row into the layout's stride
                        for (r in 0 until h)
                            // Stride padding is never written, so it keeps the zeros of the new
                            // array.
                            System.arraycopy(f, r * w, dst, r * layout.yRowStride, w)

                        val cbOff = ySize
                        val crOff = ySize + cSize
                        val o = layout.yBytes
                        if (!layout.semiPlanar) {
                            for (r in 0 until ch) {
                                System.arraycopy(f, cbOff + r * cw, dst, o + r * layout.uRowStride, cw)
                                System.arraycopy(f, crOff + r * cw, dst,
                                    o + layout.uBytes + r * layout.vRowStride, cw)
                            }
                        } else {
                            val aOff = if (layout.vFirst) crOff else cbOff
                            val bOff = if (layout.vFirst) cbOff else crOff
                            for (r in 0 until ch) {
                                // In semi-planar layouts each interleaved row advances by
                                // uRowStride and holds two bytes per chroma sample.
                                var d = o + r * layout.uRowStride
                                val s = r * cw
                                for (i in 0 until cw) {
                                    dst[d] = f[aOff + s + i]
                                    dst[d + 1] = f[bOff + s + i]
                                    d += 2
                                }
                            }
                        }
                        // Every frame writes frameBytes bytes, so the finished file matches the
                        // total that prepare checks.
                        os.write(dst)
                        onProgress(n + 1, srcIndices.size)
                    }
                }
            }
            // Writing to .tmp and renaming afterwards means an interrupted conversion never leaves
            // a partial file under the cache name.
            check(tmp.renameTo(out)) { "prepare: rename failed" }
        }
    }
}
