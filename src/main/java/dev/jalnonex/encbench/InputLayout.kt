package dev.jalnonex.encbench

import android.media.Image
import kotlin.math.max
import org.json.JSONObject

/**
 * Byte layout of one YUV frame in a codec input [Image]: row strides, chroma
 * arrangement and plane sizes.
 */
data class InputLayout(
    val yRowStride: Int,
    val uRowStride: Int,
    val vRowStride: Int,
    val semiPlanar: Boolean,
    /** Only meaningful for [semiPlanar]: whether V precedes U in the interleaved plane. */
    val vFirst: Boolean,
    val yBytes: Int,
    val uBytes: Int,
    val vBytes: Int,
) {
    /**
     * Size of the chroma region. For I420 it is both planes; for NV12/NV21 the two
     * planes overlap, so it is the larger one plus the one byte of offset between them.
     */
    val chromaBytes: Int
        get() = if (semiPlanar) max(uBytes, vBytes) + 1 else uBytes + vBytes
    val frameBytes: Int
        get() = yBytes + chromaBytes

    /** Compact identifier of this layout. */
    val key: String
        get() = "y${yRowStride}_u${uRowStride}_v${vRowStride}_" +
            "${if (semiPlanar) (if (vFirst) "nv21" else "nv12") else "i420"}_" +
            "${yBytes}_${uBytes}_${vBytes}"

    /** True when [img] still has the geometry this layout was probed from. */
    fun matches(img: Image): Boolean {
        // Only strides, the chroma pixel stride and the luma size are compared. The chroma byte
        // counts and the plane order are taken on trust.
        val p = img.planes
        return p[0].rowStride == yRowStride && p[1].rowStride == uRowStride &&
            p[2].rowStride == vRowStride && p[1].pixelStride == (if (semiPlanar) 2 else 1) &&
            p[0].buffer.remaining() == yBytes
    }

    fun toJson(): JSONObject = JSONObject()
        .put("y_row_stride", yRowStride)
        .put("u_row_stride", uRowStride)
        .put("v_row_stride", vRowStride)
        .put("chroma", if (semiPlanar) (if (vFirst) "NV21" else "NV12") else "I420")
        .put("y_bytes", yBytes)
        .put("u_bytes", uBytes)
        .put("v_bytes", vBytes)

    companion object {
        /**
         * Reads geometry off [img] itself. For semi-planar images it also works out by
         * experiment which chroma plane comes first in the interleaved data.
         */
        fun probe(img: Image): InputLayout {
            val planes = img.planes
            val y = planes[0]
            val u = planes[1]
            val v = planes[2]

            require(y.pixelStride == 1) { "unsupported luma pixel stride ${y.pixelStride}" }
            val semiPlanar = when {
                // Mixed chroma strides, such as 1 and 2, are rejected rather than guessed.
                u.pixelStride == 1 && v.pixelStride == 1 -> false
                u.pixelStride == 2 && v.pixelStride == 2 -> true
                else -> error("unsupported chroma pixel strides ${u.pixelStride}/${v.pixelStride}")
            }

            var vFirst = false
            if (semiPlanar) {
                // Write markers through one plane and read them back through the other:
                // if U's second byte shows up as V's first, U leads; otherwise V must lead.
                val ub = u.buffer
                val vb = v.buffer
                // Absolute put and get leave buffer positions alone, so the remaining() sizes read
                // below still cover whole planes. These writes overwrite the first chroma bytes of
                // this image. The markers stay below 0x80, so toInt() compares without masking.
                ub.put(0, 0x11.toByte()); vb.put(0, 0x22.toByte())
                ub.put(1, 0x33.toByte())
                // If V's byte 0 reads 0x33, V starts one byte after U, which is NV12. Otherwise V
                // must start one byte before U. If it does not, the two planes do not share memory
                // and the layout is rejected.
                if (vb.get(0).toInt() != 0x33) {
                    vb.put(1, 0x44.toByte())
                    check(ub.get(0).toInt() == 0x44) { "semi-planar chroma planes do not overlap" }
                    vFirst = true
                }
            }

            return InputLayout(
                yRowStride = y.rowStride,
                uRowStride = u.rowStride,
                vRowStride = v.rowStride,
                semiPlanar = semiPlanar,
                vFirst = vFirst,
                yBytes = y.buffer.remaining(),
                uBytes = u.buffer.remaining(),
                vBytes = v.buffer.remaining(),
            )
        }
    }
}
