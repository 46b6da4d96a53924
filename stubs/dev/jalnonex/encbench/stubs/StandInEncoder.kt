// Stand-in for a phone's video encoder core (what the codec's firmware or libavc/libaom would do).
// A plain but real codec (DPCM): each sample is predicted, in key frames from its reconstructed
// left neighbour, otherwise from the reconstructed previous frame at the same place; the
// prediction error is quantised with a dead zone and a step set by the frame's QP, and the levels
// are compressed with Deflater. So the bytes depend on the frame's content and fall as QP rises.
// The QP comes from the QP bound keys, from KEY_QUALITY (constant quality) or from a small rate
// controller steering towards KEY_BIT_RATE. Hardware encoders code two slices of each frame in
// parallel (a second thread), software ones one. The payload (the step, then each slice's length
// and deflated levels) is wrapped in the codec's framing: Annex-B NAL units for H.264/H.265 after
// parameter sets that carry the frame size, OBUs with a sequence header for AV1, a VP9 frame marker.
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
    private val bitrate = fmt.getInteger(MediaFormat.KEY_BIT_RATE, 0)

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
            fun rows(p: Int, r0: Int, r1: Int) {
                val (off, stride, pix, w, _, rec) = planes[p]
                for (r in r0 until r1) {
                    if (key) intra(mem, off + r * stride, pix, w, rec + r * w, res, o)
                    else inter(mem, off + r * stride, pix, w, rec + r * w, res, o)
                    o += w
                }
            }
            rows(0, from, to)
            for (p in chroma) rows(p, 0, lay.ch)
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
        val key = frames == 0 || ptsUs - lastKeyUs >= keyEveryUs
        if (key) lastKeyUs = ptsUs
        val t = if (key) 0 else 1
        val qp = (if (mode == BITRATE_MODE_CQ) qpf else qpf - (if (key) 2 else 0))
            .roundToInt().coerceIn(bounds[t][0], bounds[t][1])
        val step = stepFor(qp)
        for (e in -255..255) {
            val l = (abs(e) + step / 3) / step * (if (e < 0) -1 else 1)
            level[e + 255] = l.toByte()
            back[e + 255] = l * step
        }
        inParallel { it.code(mem, key) }
        consumed()
        inParallel { it.deflate() }

        // Payload: the step, then each slice's length (LEB128) and its deflated levels.
        val payload = ByteArrayOutputStream(parts.sumOf { it.len } + 16)
        // The payload is the quantiser step followed by deflated DPCM levels rather than a real
        // H.264, HEVC, AV1 or VP9 slice, so only the NAL, OBU or frame-marker wrapping around it
        // follows the codec's format.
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

    /** Predicts each sample from the previous frame's reconstruction at the same place. */
    private fun inter(mem: ByteArray, i0: Int, pix: Int, w: Int, r0: Int, res: ByteArray, o0: Int) {
        val level = level; val back = back; val cur = cur; val prev = prev
        var i = i0
        for (x in 0 until w) {
            val pred = prev[r0 + x].toInt() and 0xff
            val e = (mem[i].toInt() and 0xff) - pred + 255
            res[o0 + x] = level[e]
            cur[r0 + x] = (pred + back[e]).coerceIn(0, 255).toByte()
            i += pix
        }
    }

    private operator fun IntArray.component6() = this[5]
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

    /** A parameter set's payload: the frame size, all a decoder of this codec needs. */
    private fun size(w: Int, h: Int) = byteArrayOf((w shr 8).toByte(), w.toByte(), (h shr 8).toByte(), h.toByte())

    /**
     * These parameter sets carry only the width and height as two 16-bit big-endian numbers, e.g.
     * 1920x1080 gives 07 80 04 38, whereas a real SPS also holds the profile, level, chroma format
     * and many other coding fields.
     */
    private fun avcSps(w: Int, h: Int) = size(w, h)
    private fun avcPps() = byteArrayOf(0)
    private fun hevcVps() = byteArrayOf(0)
    private fun hevcSps(w: Int, h: Int) = size(w, h)
    private fun hevcPps() = byteArrayOf(0)
    private fun av1Level(w: Int, h: Int) = if (w * h > 2_228_224) 12 else 8 // seq_level_idx 5.0 or 4.0
    private fun av1SequenceHeader(w: Int, h: Int) = size(w, h)
}
