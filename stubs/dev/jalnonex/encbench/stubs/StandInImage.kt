// Stand-in for the platform's MediaCodec.MediaImage: a YUV_420_888 Image over a codec buffer, and
// YuvLayout, where the planes of one 4:2:0 frame sit in that buffer. Hardware codecs here use NV12
// (one interleaved chroma plane, which the U and V planes view one byte apart) with rows padded to
// 64 bytes; software codecs use planar I420 with rows padded to 16.
package dev.jalnonex.encbench.stubs

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

internal class YuvLayout(
    val width: Int, val height: Int, val semiPlanar: Boolean, val stride: Int, val sliceHeight: Int,
) {
    val cw = (width + 1) / 2
    val ch = (height + 1) / 2
    val cStride = if (semiPlanar) stride else stride / 2
    val uOff = stride * sliceHeight
    val vOff = if (semiPlanar) uOff + 1 else uOff + cStride * (sliceHeight / 2)
    val size = if (semiPlanar) uOff + stride * (sliceHeight / 2) else vOff + cStride * (sliceHeight / 2)
    /** Bytes between two chroma samples of one plane. */
    val pix = if (semiPlanar) 2 else 1

    /** A fresh image over [mem]; each call gets new plane buffers, as the platform's do. */
    fun image(mem: ByteArray, timestampUs: Long): Image {
        val yLen = stride * (height - 1) + width
        val cLen = cStride * (ch - 1) + pix * (cw - 1) + 1
        fun plane(off: Int, len: Int, row: Int, p: Int) =
            StandInImage.StandInPlane(ByteBuffer.wrap(mem, off, len).slice(), row, p)
        return StandInImage(width, height, timestampUs * 1000, arrayOf(
            plane(0, yLen, stride, 1), plane(uOff, cLen, cStride, pix), plane(vOff, cLen, cStride, pix)))
    }

    /** Lays a tight I420 frame out in [mem]. */
    fun fromI420(src: ByteArray, mem: ByteArray) {
        for (r in 0 until height) System.arraycopy(src, r * width, mem, r * stride, width)
        val u0 = width * height
        val v0 = u0 + cw * ch
        for (r in 0 until ch) {
            if (!semiPlanar) {
                System.arraycopy(src, u0 + r * cw, mem, uOff + r * cStride, cw)
                System.arraycopy(src, v0 + r * cw, mem, vOff + r * cStride, cw)
            } else {
                var d = uOff + r * cStride
                for (x in 0 until cw) { mem[d] = src[u0 + r * cw + x]; mem[d + 1] = src[v0 + r * cw + x]; d += 2 }
            }
        }
    }

    companion object {
        private fun align(v: Int, a: Int) = (v + a - 1) / a * a
        fun forCodec(width: Int, height: Int, hardware: Boolean) =
            if (hardware) YuvLayout(width, height, true, align(width, 64), align(height, 16))
            else YuvLayout(width, height, false, align(width, 16), align(height, 2))
    }
}

internal class StandInImage(
    private val w: Int, private val h: Int, private val ts: Long, private val planes: Array<Plane>,
) : Image() {
    init { mIsImageValid = true }

    /**
     * Unlike the platform's MediaCodec.MediaImage, whose format, width, height and timestamp
     * getters throw IllegalStateException once the image is closed, these four here stay readable
     * after close; only getPlanes checks validity.
     */
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = ts
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> { throwISEIfImageIsInvalid(); return planes }
    override fun close() { mIsImageValid = false }

    class StandInPlane(private val buf: ByteBuffer, private val row: Int, private val pix: Int) : Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = pix
        override fun getBuffer() = buf
    }
}
