// Stand-in for a phone's video encoder core (what the codec's firmware or libavc/libaom would do).
// A plain but real codec (DPCM): each sample is predicted, in key frames from its reconstructed
// left neighbour, otherwise from the reconstructed previous frame shifted by a global motion
// vector; the prediction error is quantised with a dead zone and a step set by the frame's QP, and
// the levels are compressed with Deflater. So the bytes depend on the frame's content and fall as
// QP rises. The QP comes from the QP bound keys, from KEY_QUALITY (constant quality) or from a
// small rate controller steering towards KEY_BIT_RATE. Hardware encoders code two slices of each
// frame in parallel (a second thread), software ones one. The payload (the step, then each slice's
// length and deflated levels) is wrapped in the codec's own framing: Annex-B NAL units with real
// SPS/PPS (and VPS) for H.264/H.265, OBUs with a real sequence header for AV1, a VP9 frame marker;
// only the slice/frame payload inside is this codec's own.
package dev.jalnonex.encbench.stubs

import android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ
import android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.zip.Deflater
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

internal class StandInEncoder(
    private val mime: String,
    private val lay: YuvLayout,
    fmt: MediaFormat,
    /** Whether the codec honours this parameter key as a QP bound (standard or vendor key). */
    qpKey: (String) -> Boolean,
    /** Slices coded in parallel, each by its own thread (hardware codecs have 2 engines here). */
    slices: Int,
) {
    class Frame(val data: ByteArray, val key: Boolean, val qp: Int, val picType: Int)

    private val maxQp = if (mime == MediaFormat.MIMETYPE_VIDEO_AVC || mime == MediaFormat.MIMETYPE_VIDEO_HEVC) 51 else 63
    private val fps = fmt.getNumber(MediaFormat.KEY_FRAME_RATE).toDouble()
    private val keyEveryUs: Long = fmt.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).toDouble().let {
        if (it < 0) Long.MAX_VALUE else (it * 1e6 - 500_000 / fps).toLong()
    }
    private val prepend = fmt.getInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 0) == 1
    private val mode = fmt.getInteger(MediaFormat.KEY_BITRATE_MODE, BITRATE_MODE_VBR)
    @Volatile var bitrate = fmt.getInteger(MediaFormat.KEY_BIT_RATE, 0)
    @Volatile var forceKey = false

    // [min, max] per picture type (I, P), from keys like video-qp-i-min or vendor.x.qp-p-max.
    private val bounds = arrayOf(intArrayOf(0, maxQp), intArrayOf(0, maxQp))
    init {
        for (k in fmt.keys.filter { qpKey(it) && "qp" in it.lowercase() && (it.endsWith("min") || it.endsWith("max")) }) {
            val v = fmt.getInteger(k).coerceIn(0, maxQp)
            val types = when (Regex("qp[-_.]?([ipb])[-_.]").find(k.lowercase())?.groupValues?.get(1)) {
                "i" -> listOf(0); "p" -> listOf(1); "b" -> emptyList(); else -> listOf(0, 1)
            }
            for (t in types) bounds[t][if (k.endsWith("min")) 0 else 1] = v
        }
    }

    // Rate control: a QP that follows the P-frame size error and a bucket of bytes over target.
    private var qpf = if (mode == BITRATE_MODE_CQ) {
        maxQp * (100 - fmt.getInteger(MediaFormat.KEY_QUALITY, 50).coerceIn(0, 100)) / 100.0
    } else {
        // A first guess from bits per pixel: 0.1 bpp ≈ QP 40 on the H.264 scale for this codec.
        val bpp = bitrate / (fps * lay.width * lay.height)
        (40 - 6 * ln(bpp.coerceAtLeast(1e-4) / 0.1) / ln(2.0)) * maxQp / 51
    }
    private var bucket = 0.0

    // Reconstructed frames in I420 order; planes as (offset in codec buffer, stride, pixel stride,
    // width, height, offset in the reconstruction).
    private val n = lay.width * lay.height + 2 * lay.cw * lay.ch
    private var cur = ByteArray(n)
    private var prev = ByteArray(n)
    private val planes = arrayOf(
        intArrayOf(0, lay.stride, 1, lay.width, lay.height, 0),
        intArrayOf(lay.uOff, lay.cStride, lay.pix, lay.cw, lay.ch, lay.width * lay.height),
        intArrayOf(lay.vOff, lay.cStride, lay.pix, lay.cw, lay.ch, lay.width * lay.height + lay.cw * lay.ch),
    )
    // By prediction error + 255: its level, and the level scaled back by the step.
    private val level = ByteArray(511)
    private val back = IntArray(511)
    private var mv = IntArray(2)
    private var lastKeyUs = Long.MIN_VALUE
    private var frames = 0

    /** One slice: luma rows [from, to) of the frame and the whole of some chroma planes. */
    private inner class Slice(val from: Int, val to: Int, val chroma: List<Int>) {
        val res = ByteArray((to - from) * lay.width + chroma.size * lay.cw * lay.ch) // levels
        var out = ByteArray(res.size + res.size / 500 + 64)
        var len = 0
        val deflater = Deflater(Deflater.BEST_SPEED, true)

        fun code(mem: ByteArray, key: Boolean) {
            var o = 0
            fun rows(p: Int, r0: Int, r1: Int, shift: Int) {
                val (off, stride, pix, w, h, rec) = planes[p]
                val cols = IntArray(w) { (it + (mv[0] shr shift)).coerceIn(0, w - 1) }
                for (r in r0 until r1) {
                    if (key) intra(mem, off + r * stride, pix, w, rec + r * w, res, o)
                    else inter(mem, off + r * stride, pix, w, rec + r * w, res, o,
                        rec + (r + (mv[1] shr shift)).coerceIn(0, h - 1) * w, cols)
                    o += w
                }
            }
            rows(0, from, to, 0)
            for (p in chroma) rows(p, 0, lay.ch, 1)
        }

        fun deflate() {
            // Dense levels (low QP, noise) gain little from string matching: Huffman coding only
            // is about as small there and much faster.
            var nonzero = 0
            for (i in res.indices step 61) if (res[i].toInt() != 0) nonzero++
            deflater.reset()
            deflater.setStrategy(if (nonzero * 61 > res.size / 4) Deflater.HUFFMAN_ONLY else Deflater.DEFAULT_STRATEGY)
            deflater.setInput(res)
            deflater.finish()
            len = 0
            while (!deflater.finished()) {
                if (len == out.size) out = out.copyOf(out.size * 2)
                len += deflater.deflate(out, len, out.size - len)
            }
        }
    }

    private val parts = if (slices > 1) listOf(Slice(0, lay.height / 2, listOf(1)), Slice(lay.height / 2, lay.height, listOf(2)))
        else listOf(Slice(0, lay.height, listOf(1, 2)))
    private val helper = if (parts.size > 1) Executors.newSingleThreadExecutor { r ->
        Thread(r, "stand-in encoder slice").apply { isDaemon = true }
    } else null

    /** Codec-specific data, sent first as the BUFFER_FLAG_CODEC_CONFIG buffer (null for VP9). */
    val csd: ByteArray? = Headers.csd(mime, lay.width, lay.height)
    val csdParts: List<ByteArray> = Headers.parts(mime, lay.width, lay.height)

    /**
     * Encodes the frame in [mem]; [consumed] is called once the input has been read, so the
     * caller can hand the input buffer back while the levels are being compressed.
     */
    fun encode(mem: ByteArray, ptsUs: Long, consumed: () -> Unit): Frame {
        val key = frames == 0 || forceKey || ptsUs - lastKeyUs >= keyEveryUs
        if (key) { lastKeyUs = ptsUs; forceKey = false }
        val t = if (key) 0 else 1
        val qp = (if (mode == BITRATE_MODE_CQ) qpf else qpf - (if (key) 2 else 0))
            .roundToInt().coerceIn(bounds[t][0], bounds[t][1])
        val step = stepFor(qp)
        for (e in -255..255) {
            val l = (abs(e) + step / 3) / step * (if (e < 0) -1 else 1)
            level[e + 255] = l.toByte()
            back[e + 255] = l * step
        }
        mv = if (key) IntArray(2) else motion(mem)
        inParallel { it.code(mem, key) }
        consumed()
        inParallel { it.deflate() }

        // Payload: the step, then each slice's length (LEB128) and its deflated levels.
        val payload = ByteArrayOutputStream(parts.sumOf { it.len } + 16)
        payload.write(step)
        for (s in parts) { Headers.leb128(payload, s.len); payload.write(s.out, 0, s.len) }
        val data = Headers.frame(mime, key, key && prepend, csdParts, payload.toByteArray())
        val tmp = prev; prev = cur; cur = tmp
        frames++
        if (mode != BITRATE_MODE_CQ && bitrate > 0) control(data.size, key)
        return Frame(data, key, qp, if (key) MediaFormat.PICTURE_TYPE_I else MediaFormat.PICTURE_TYPE_P)
    }

    fun close() { helper?.shutdownNow() }

    private fun inParallel(work: (Slice) -> Unit) {
        val other = helper?.submit { work(parts[1]) }
        work(parts[0])
        try { other?.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    /** H.264-like scale: the step doubles every 6 QP (QP 22 → 8, QP 40 → 64 on the 0-51 scale). */
    private fun stepFor(qp: Int) = (0.625 * 2.0.pow(qp * 51.0 / maxQp / 6)).roundToInt().coerceIn(1, 255)

    private fun control(bytes: Int, key: Boolean) {
        val target = bitrate / 8.0 / fps
        bucket += bytes - target
        if (!key) qpf += (ln(bytes / target) / ln(2.0)).coerceIn(-3.0, 3.0)
        qpf += (bucket / (target * fps)).coerceIn(-1.0, 1.0)
        qpf = qpf.coerceIn(bounds[1][0].toDouble(), bounds[1][1].toDouble())
    }

    /** Predicts each sample from the reconstructed one to its left. */
    private fun intra(mem: ByteArray, i0: Int, pix: Int, w: Int, r0: Int, res: ByteArray, o0: Int) {
        val level = level; val back = back; val cur = cur
        var i = i0
        var left = 128
        for (x in 0 until w) {
            val e = (mem[i].toInt() and 0xff) - left + 255
            res[o0 + x] = level[e]
            left = (left + back[e]).coerceIn(0, 255)
            cur[r0 + x] = left.toByte()
            i += pix
        }
    }

    /** Predicts each sample from the previous frame's reconstruction, shifted by the motion. */
    private fun inter(mem: ByteArray, i0: Int, pix: Int, w: Int, r0: Int, res: ByteArray, o0: Int, p0: Int, cols: IntArray) {
        val level = level; val back = back; val cur = cur; val prev = prev
        var i = i0
        for (x in 0 until w) {
            val pred = prev[p0 + cols[x]].toInt() and 0xff
            val e = (mem[i].toInt() and 0xff) - pred + 255
            res[o0 + x] = level[e]
            cur[r0 + x] = (pred + back[e]).coerceIn(0, 255).toByte()
            i += pix
        }
    }

    /** Global motion: the whole-pixel shift of the previous frame that best predicts this luma. */
    private fun motion(mem: ByteArray): IntArray {
        val w = lay.width; val h = lay.height
        var best = Long.MAX_VALUE
        val v = IntArray(2)
        for (dy in -RANGE..RANGE) for (dx in -RANGE..RANGE) {
            var sad = 0L
            var y = RANGE
            while (y < h - RANGE) {
                val a = y * lay.stride
                val b = (y + dy) * w + dx
                var x = RANGE
                while (x < w - RANGE) { sad += abs((mem[a + x].toInt() and 0xff) - (prev[b + x].toInt() and 0xff)); x += 8 }
                y += 32
            }
            if (sad < best) { best = sad; v[0] = dx; v[1] = dy }
        }
        return v
    }

    private operator fun IntArray.component6() = this[5]

    private companion object {
        const val RANGE = 4
    }
}

/** Bitstream framing and parameter sets. */
internal object Headers {
    private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC
    private const val AV1 = MediaFormat.MIMETYPE_VIDEO_AV1

    /** Parameter sets as they go in front of a sync frame (Annex-B NAL units, or the AV1 OBU). */
    fun parts(mime: String, w: Int, h: Int): List<ByteArray> = when (mime) {
        AVC -> listOf(nal(byteArrayOf(0x67), avcSps(w, h)), nal(byteArrayOf(0x68), avcPps()))
        HEVC -> listOf(nal(byteArrayOf(0x40, 1), hevcVps()), nal(byteArrayOf(0x42, 1), hevcSps(w, h)),
            nal(byteArrayOf(0x44, 1), hevcPps()))
        AV1 -> listOf(obu(1, av1SequenceHeader(w, h)))
        else -> emptyList()
    }

    fun csd(mime: String, w: Int, h: Int): ByteArray? = when (mime) {
        AVC, HEVC -> parts(mime, w, h).reduce(ByteArray::plus)
        // av1C: marker/version, profile 0 + level, 4:2:0 8-bit flags, no presentation delay.
        AV1 -> byteArrayOf(0x81.toByte(), av1Level(w, h).toByte(), 0x0C, 0) + parts(mime, w, h)[0]
        else -> null
    }

    fun frame(mime: String, key: Boolean, withHeaders: Boolean, headers: List<ByteArray>, p: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(p.size + p.size / 64 + 64)
        when (mime) {
            AVC, HEVC -> {
                if (withHeaders) headers.forEach(o::write)
                val hdr = when {
                    mime == AVC -> byteArrayOf(if (key) 0x65 else 0x41)
                    key -> byteArrayOf(0x26, 1) // IDR_W_RADL
                    else -> byteArrayOf(0x02, 1) // TRAIL_R
                }
                o.write(nal(hdr, p))
            }
            AV1 -> {
                o.write(byteArrayOf(0x12, 0)) // temporal delimiter
                if (withHeaders) headers.forEach(o::write)
                o.write(obu(6, p))
            }
            // VP9 frame marker: profile 0, key frames with the sync code.
            else -> { o.write(if (key) byteArrayOf(0x82.toByte(), 0x49, 0x83.toByte(), 0x42) else byteArrayOf(0x86.toByte())); o.write(p) }
        }
        return o.toByteArray()
    }

    /** Start code, header, then the payload with emulation prevention bytes. */
    private fun nal(hdr: ByteArray, p: ByteArray): ByteArray {
        val o = ByteArray(4 + hdr.size + p.size + p.size / 2 + 1)
        o[3] = 1
        hdr.copyInto(o, 4)
        var n = 4 + hdr.size
        var zeros = 0
        for (b in p) {
            if (zeros >= 2 && (b.toInt() and 0xff) <= 3) { o[n++] = 3; zeros = 0 }
            o[n++] = b
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return o.copyOf(n)
    }

    fun leb128(o: ByteArrayOutputStream, value: Int) {
        var v = value
        while (v >= 0x80) { o.write((v and 0x7f) or 0x80); v = v ushr 7 }
        o.write(v)
    }

    private fun obu(type: Int, p: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(p.size + 8)
        o.write((type shl 3) or 2)
        leb128(o, p.size)
        o.write(p)
        return o.toByteArray()
    }

    private class Bits {
        private val o = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(v: Long, bits: Int) = apply { for (i in bits - 1 downTo 0) bit(((v ushr i) and 1).toInt()) }
        fun u(v: Int, bits: Int) = u(v.toLong() and 0xffffffffL, bits)
        fun ue(v: Int) = apply { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(0, len - 1); u(x, len) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        private fun bit(b: Int) { cur = (cur shl 1) or b; if (++n == 8) { o.write(cur); cur = 0; n = 0 } }
        fun trailing(): ByteArray { bit(1); while (n != 0) bit(0); return o.toByteArray() }
    }

    private fun avcSps(w: Int, h: Int): ByteArray {
        val mbW = (w + 15) / 16; val mbH = (h + 15) / 16
        val b = Bits().u(100, 8).u(0, 8).u(if (mbW * mbH > 8192) 51 else 40, 8) // High profile
            .ue(0).ue(1).ue(0).ue(0).u(0, 1).u(0, 1) // sps id, 4:2:0, 8 bit, no scaling lists
            .ue(0).ue(2).ue(1).u(0, 1).ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1)
        val cropR = (mbW * 16 - w) / 2; val cropB = (mbH * 16 - h) / 2
        if (cropR + cropB > 0) b.u(1, 1).ue(0).ue(cropR).ue(0).ue(cropB) else b.u(0, 1)
        return b.u(0, 1).trailing() // no VUI
    }

    private fun avcPps() = Bits().ue(0).ue(0).u(0, 1).u(0, 1).ue(0).ue(0).ue(0).u(0, 1).u(0, 2)
        .se(0).se(0).se(0).u(1, 1).u(0, 1).u(0, 1).trailing()

    private fun Bits.hevcProfileTierLevel(level: Int) = u(0, 2).u(0, 1).u(1, 5).u(0x60000000, 32) // Main
        .u(1, 1).u(0, 1).u(0, 1).u(1, 1).u(0L, 44).u(level, 8)

    private fun hevcLevel(w: Int, h: Int) = if (w * h > 2_228_224) 153 else 123 // 5.1 or 4.1

    private fun hevcVps() = Bits().u(0, 4).u(1, 1).u(1, 1).u(0, 6).u(0, 3).u(1, 1).u(0xffff, 16)
        .hevcProfileTierLevel(123).u(1, 1).ue(1).ue(0).ue(0).u(0, 6).ue(0).u(0, 1).u(0, 1).trailing()

    private fun hevcSps(w: Int, h: Int): ByteArray {
        val aw = (w + 7) / 8 * 8; val ah = (h + 7) / 8 * 8
        val b = Bits().u(0, 4).u(0, 3).u(1, 1).hevcProfileTierLevel(hevcLevel(w, h)).ue(0).ue(1).ue(aw).ue(ah)
        if (aw != w || ah != h) b.u(1, 1).ue(0).ue((aw - w) / 2).ue(0).ue((ah - h) / 2) else b.u(0, 1)
        return b.ue(0).ue(0).ue(4).u(1, 1).ue(1).ue(0).ue(0) // 8 bit, POC lsb 8 bits, 2 pictures
            .ue(0).ue(3).ue(0).ue(3).ue(0).ue(0) // CTB 64, TB 4..32
            .u(0, 1).u(0, 1).u(0, 1).u(0, 1).ue(0).u(0, 1).u(0, 1).u(0, 1).u(0, 1).u(0, 1).trailing()
    }

    private fun hevcPps() = Bits().ue(0).ue(0).u(0, 1).u(0, 1).u(0, 3).u(0, 1).u(0, 1).ue(0).ue(0).se(0)
        .u(0, 1).u(0, 1).u(0, 1).se(0).se(0).u(0, 1).u(0, 1).u(0, 1).u(0, 1).u(0, 1).u(0, 1).u(0, 1)
        .u(0, 1).u(0, 1).u(0, 1).ue(0).u(0, 1).u(0, 1).trailing()

    private fun av1Level(w: Int, h: Int) = if (w * h > 2_228_224) 12 else 8 // seq_level_idx 5.0 or 4.0

    private fun av1SequenceHeader(w: Int, h: Int): ByteArray {
        val level = av1Level(w, h)
        val b = Bits().u(0, 3).u(0, 1).u(0, 1) // profile 0, not still, full header
            .u(0, 1).u(0, 1).u(0, 5).u(0, 12).u(level, 5) // no timing info, one operating point
        if (level > 7) b.u(0, 1) // main tier
        return b.u(15, 4).u(15, 4).u(w - 1, 16).u(h - 1, 16) // 16-bit frame size fields
            .u(0, 1).u(0, 1).u(0, 7) // no frame ids, 64x64 superblocks, coding tools and order hints off
            .u(1, 1).u(1, 1) // screen content tools and integer mv chosen per frame
            .u(0, 1).u(0, 1).u(0, 1) // no superres, cdef, restoration
            .u(0, 1).u(0, 1).u(0, 1).u(0, 1).u(0, 2).u(0, 1) // 8-bit 4:2:0, no colour description
            .u(0, 1).trailing() // no film grain
    }
}
