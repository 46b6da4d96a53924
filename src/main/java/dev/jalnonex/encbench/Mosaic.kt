package dev.jalnonex.encbench

/** Fits `srcW x srcH` 4:2:0 frames into `width x height` by mirror-tiling the source and cropping
 *  a `width x height` window, without a scaler. On an identity fit (== source) every output
 *  coordinate maps to itself, so the frame is copied unchanged. */
class Mosaic(
    private val srcW: Int,
    private val srcH: Int,
    val width: Int,
    val height: Int,
) {
    val identity: Boolean get() = width == srcW && height == srcH

    // Per-axis output->source index maps; planes differ only by stride/offset. Chroma computes
    // its crop offset in luma units, so it stays aligned with luma.
    private val luma = Plane(axis(width, srcW, 0), axis(height, srcH, 0))
    private val chroma = Plane(axis(width / 2, srcW / 2, 1), axis(height / 2, srcH / 2, 1))

    /** Writes one frame into [dst] (the `width x height` 4:2:0 region). */
    fun build(src: ByteArray, dst: ByteArray) {
        val yS = srcW * srcH
        val cS = yS / 4
        val yD = width * height
        val cD = yD / 4
        luma.copy(src, 0, srcW, dst, 0, width)
        // U starts right after the luma plane and V right after U, each a quarter of the luma
        // size.
        chroma.copy(src, yS, srcW / 2, dst, yD, width / 2)
        chroma.copy(src, yS + cS, srcW / 2, dst, yD + cD, width / 2)
    }

    companion object {
        // Source index for each output coord: map into the doubled source [0,2*src) and fold back
        // into [0,src) as a mirror. A smaller output is centered on an even offset in luma units.
        fun axis(out: Int, src: Int, shift: Int): IntArray {
            // Offset is half the shortfall rounded down to even luma units, then shifted into this
            // plane: 1920 to 1280 gives luma 320 and chroma 160, so both crops line up.
            val off = (if (out shl shift < src shl shift) ((src shl shift) - (out shl shift)) / 4 * 2 else 0) shr shift
            return IntArray(out) { i ->
                val p = (i + off) % (src * 2)
                // Folding repeats each edge sample: src=4, out=10 maps to 0,1,2,3,3,2,1,0,0,1.
                if (p >= src) src * 2 - 1 - p else p
            }
        }
    }

    private class Plane(cols: IntArray, private val rows: IntArray) {
        // cols[] split once into runs of consecutive source columns, element = {dst col, src col, len, step}:
        // step is +1 for a forward run (one arraycopy) or -1 for a mirrored run (copied backwards).
        private val runs = ArrayList<IntArray>()

        init {
            var i = 0
            while (i < cols.size) {
                // A run is mirrored only when the next column is one lower; a lone column becomes
                // a forward run of length 1.
                val step = if (i + 1 < cols.size && cols[i + 1] == cols[i] - 1) -1 else 1
                var n = 1
                while (i + n < cols.size && cols[i + n] == cols[i] + n * step) n++
                runs.add(intArrayOf(i, cols[i], n, step))
                i += n
            }
        }

        fun copy(src: ByteArray, srcOff: Int, srcStride: Int, dst: ByteArray, dstOff: Int, dstStride: Int) {
            for (r in rows.indices) {
                val s = srcOff + rows[r] * srcStride
                val d = dstOff + r * dstStride
                for (run in runs) {
                    val dc = run[0]
                    val sc = run[1]
                    val n = run[2]
                    // Mirrored runs copy byte by byte, reading leftward from sc.
                    if (run[3] == 1) System.arraycopy(src, s + sc, dst, d + dc, n)
                    else for (k in 0 until n) dst[d + dc + k] = src[s + sc - k]
                }
            }
        }
    }
}
