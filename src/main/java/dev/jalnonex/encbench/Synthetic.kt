/*
 * Produces deterministic raw YUV 4:2:0 video from integer-only hashed value noise and a moving
 * striped disc, hashing the bytes with SHA-256 as they are written. generate opens a part file
 * from the store, streams write into it, then commits the part with metadata whose sha256 is the
 * digest just computed. write builds one Renderer per call and reuses a single frame buffer, so
 * each frame is rendered, written and hashed before the next overwrites it. Renderer precomputes
 * oversized luma and chroma textures once, so per-frame work is an offset lookup plus per-pixel
 * noise.
 */
package dev.jalnonex.encbench

import java.io.OutputStream
import java.security.MessageDigest
import java.util.stream.IntStream

/** Deterministic synthetic sequences: spatially band-limited noise + moving edges. */
object Synthetic {
    class Preset(val width: Int, val height: Int, val fps: Int, val sha256: String, val seconds: Int = SECONDS) {
        val frames get() = fps * seconds
        /**
         * A non-default length gets a suffix, e.g. seconds = 1 gives "synth1-1s".
         */
        val name get() = if (seconds == SECONDS) NAME else "$NAME-${seconds}s"
        /**
         * The byte size is computed in Long: 1920x1080 gives 3,110,400 bytes per frame, times 180
         * frames (60 fps, 3 s) is 559,872,000, beyond Int range.
         */
        val meta get() = SequenceMeta(
            name, sha256, width, height, fps, frames, "yuv420p",
            width.toLong() * height * 3 / 2 * frames, "generated:$name",
        )
    }

    val presets = listOf(
        Preset(1280, 720, 60, "71e55b2b5d1ab758f2794bf7bf573204183a65e01a4acf1b26a92fb92039fcd7"),
        Preset(1920, 1080, 60, "a6eb0010ad75b7385e187b262a58f9210f9df5b49d90eccccdb655428f9f9100"),
        Preset(3840, 2160, 30, "071a0d8aef2c8d5d7ddbd7af9cd472c3609daad8e3dc71235c72edb1a3c72a15"),
    )

    fun generate(p: Preset, store: SequenceStore, onProgress: (Int, Int) -> Unit): SequenceMeta {
        // Resolution and fps in the key keep presets with the same name apart, e.g. the 3840x2160
        // grid sources at 30 and 60 fps.
        val part = store.partFile("${p.name}_${p.width}x${p.height}_${p.fps}")
        // use closes the 1 MiB buffered stream, flushing it before commit sees the file.
        val sha = part.outputStream().buffered(1 shl 20).use {
            write(p.width, p.height, p.fps, it, onProgress, p.seconds)
        }
        // The stored digest is the one computed here, not the preset's expected value.
        val meta = p.meta.copy(sha256 = sha)
        store.commit(part, meta)
        return meta
    }

    /**
     * Write the fixed synthetic stream to [out] and return its sha256.
     * Pure function of (width, height, fps, seconds) — sha is stable and verifiable.
     */
    fun write(
        width: Int, height: Int, fps: Int, out: OutputStream,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        seconds: Int = SECONDS,
    ): String {
        val frames = fps * seconds
        val r = Renderer(width, height, fps, frames)
        // Layout is the Y plane (w*h), then U and V planes of (w/2)*(h/2) each.
        val frame = ByteArray(width * height * 3 / 2)
        val md = MessageDigest.getInstance("SHA-256")
        for (i in 0 until frames) {
            r.render(i, frame)
            out.write(frame)
            md.update(frame)
            // Progress is 1-based, so the final call is (frames, frames).
            onProgress(i + 1, frames)
        }
        // 32 digest bytes become 64 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** One-second sources for the grid. */
    val gridSources = listOf(
        Preset(1280, 720, 30, "859f4ad26d1b531b8f6b12d8193b71f13a27a72c37fba3588edfd4966b90dfa0", 1),
        Preset(1920, 1080, 60, "c54b6600640782b36f20b5a60a28223807f6142400faade578faa3c775f5d05a", 1),
        Preset(3840, 2160, 30, "77c520dfab9620ca9f8ebf9969009de9004a749c96ad9e12d8cdb1a8f54e625f", 1),
        Preset(3840, 2160, 60, "e51f47dec23cb350e4aa01f8c24a87c3e493de7fccc9747789c642023d94d9db", 1),
        Preset(7680, 4320, 30, "1212777198c812dad15bcef9e18803743d770dcadac8042b241aa8da64bde93c", 1),
    )

    const val NAME = "synth1"
    const val SECONDS = 3
    // Content constants are frozen. Do not alter: shas depend on them.
    private const val GOLDEN = -0x61c8864f
    private const val NX = 0x27d4eb2f
    private const val NY = 0x165667b1
    private const val LS = -0x3d4d51c3
    private const val LY = -0x7a143589

    /**
     * Kotlin Int multiplication wraps, so this xor-shift/multiply hash gives the same bits on
     * every JVM.
     */
    private fun mix(v0: Int): Int {
        var v = v0
        v = v xor (v ushr 16); v *= 0x7feb352d
        v = v xor (v ushr 15); v *= -0x7b935975
        return v xor (v ushr 16)
    }

    /**
     * Value-noise upsample with fixed-point bilinear interpolation:
     * one "octave" of the generated texture. Grid coords are integer divisions,
     * all deterministic, no floats.
     */
    private class Octave(width: Int, height: Int, private val k: Int, seed: Int) {
        /**
         * Two spare lattice columns (and rows) keep the p + 1 and lw + p + 1 neighbours in bounds
         * at the right and bottom edges.
         */
        private val lw = (width shr k) + 2
        /**
         * Each lattice value is the hash's top 8 bits (0..255), seeded by column, row and seed.
         */
        private val lat = IntArray(lw * ((height shr k) + 2)) { i ->
            mix((i % lw) * GOLDEN + (i / lw) * LY + LS * seed) ushr 24
        }
        private val s = 1 shl k
        /**
         * The four bilinear weights sum to s*s, so shr 2k rescales; e.g. k = 2, fx = 1, fy = 0
         * gives (3*a + b) * 4 shr 4 = (3a + b) / 4.
         */
        fun at(x: Int, y: Int): Int {
            val fx = x and (s - 1)
            val fy = y and (s - 1)
            val p = (y shr k) * lw + (x shr k)
            return (lat[p] * (s - fx) * (s - fy) + lat[p + 1] * fx * (s - fy) +
                    lat[lw + p] * (s - fx) * fy + lat[lw + p + 1] * fx * fy) shr (2 * k)
        }
    }

    private class Renderer(private val w: Int, private val h: Int, private val fps: Int, private val frames: Int) {
        /**
         * Pan speed scales with width: 96/48 px/s at 1920, 64/32 at 1280.
         */
        private val vx = w * 96 / 1920   // ~96 px/s at 1080p
        private val vy = w * 48 / 1920
        /**
         * Largest pan reached on the last frame, e.g. 179 * 96 / 60 = 286 px at 1080p60 for 3 s;
         * textures are widened by it.
         */
        private val maxPx = (frames - 1) * vx / fps
        private val maxPy = (frames - 1) * vy / fps
        // Pre-panned planes: frame f = copy at offset (v*f/fps) — O(pixels)/frame.
        private val tw = w + maxPx
        /**
         * Octaves at k = 6, 4, 2 are weighted 2:1:1, averaged, then contrast is doubled around 128
         * before clamping to 16..235.
         */
        private val luma = texture(tw, h + maxPy, listOf(6 to 11, 4 to 12, 2 to 13), 235) { x, y, o ->
            ((o[0].at(x, y) * 2 + o[1].at(x, y) + o[2].at(x, y)).shr(2) - 128) * 2 + 128
        }
        private val ctw = w / 2 + maxPx / 2
        private val cth = h / 2 + maxPy / 2
        private val uTex = texture(ctw, cth, listOf(5 to 2), 240) { x, y, o -> ((o[0].at(x, y) - 128) shr 1) + 128 }
        private val vTex = texture(ctw, cth, listOf(5 to 3), 240) { x, y, o -> ((o[0].at(x, y) - 128) shr 1) + 128 }

        /**
         * Stripes are at least 2 px wide; 8 px at 1920.
         */
        private val radius = h / 6
        private val stripe = maxOf(2, w / 240)

        fun render(f: Int, out: ByteArray) {
            val px = vx * f / fps
            val py = vy * f / fps
            // Striped disc: center moves from a quarter to three quarters of the width, a third to two thirds of the height.
            val dcx = w / 4 + (w / 2) * f / frames
            val dcy = h / 3 + (h / 3) * f / frames
            val r2 = radius * radius
            // Folding the frame index into the hash changes the grain every frame.
            val fk = f * GOLDEN

            // Each parallel row writes only its own slice starting at w*y, so the output is the
            // same in any thread order.
            IntStream.range(0, h).parallel().forEach { y ->
                val dy = y - dcy
                val row = (y + py) * tw + px
                var o = w * y
                for (x in 0 until w) {
                    val dx = x - dcx
                    val g = if (dx * dx + dy * dy < r2)
                        // Adding w*4 keeps the numerator positive, so truncating division gives
                        // uniform bands across the disc.
                        if ((dx + dy + w * 4) / stripe and 1 == 0) 200 else 50
                    else
                        luma[row + x].toInt() and 0xFF
                    val n = mix(x * NX + y * NY + fk + 1)
                    // Grain is in -6..6.
                    val noise = (n ushr 24) % 13 - 6
                    out[o++] = (g + noise).coerceIn(16, 235).toByte()
                }
            }

            val cw = w / 2
            val h2 = h / 2
            val uBase = w * h
            val vBase = uBase + cw * h2
            val cpx = px / 2
            val cpy = py / 2
            // Chroma plane uses size/2 coords (Y coords at same index scaled by 2).
            IntStream.range(0, h2).parallel().forEach { y ->
                val dy = y * 2 - dcy
                val row = (y + cpy) * ctw + cpx
                var o = y * cw
                for (x in 0 until cw) {
                    val dx = x * 2 - dcx
                    val inside = dx * dx + dy * dy < r2
                    val u0 = if (inside) 90 else uTex[row + x].toInt() and 0xFF
                    val v0 = if (inside) 200 else vTex[row + x].toInt() and 0xFF
                    val n = mix(x * NX + y * NY + fk + 2)
                    // U takes the hash's top byte and V the next byte, each offset -2..2; salt 2
                    // keeps this hash distinct from the luma one.
                    out[uBase + o] = ((n ushr 24) % 5 + u0 - 2).coerceIn(16, 240).toByte()
                    out[vBase + o] = (((n ushr 16) and 0xFF) % 5 + v0 - 2).coerceIn(16, 240).toByte()
                    o++
                }
            }
        }

        private fun texture(
            width: Int, height: Int, spec: List<Pair<Int, Int>>, max: Int,
            value: (Int, Int, List<Octave>) -> Int,
        ): ByteArray {
            // All octaves share the texture's size so their lattices cover every sampled
            // coordinate.
            val octaves = spec.map { (k, seed) -> Octave(width, height, k, seed) }
            val buf = ByteArray(width * height)
            IntStream.range(0, height).parallel().forEach { y ->
                val base = y * width
                for (x in 0 until width) buf[base + x] = value(x, y, octaves).coerceIn(16, max).toByte()
            }
            return buf
        }
    }
}
