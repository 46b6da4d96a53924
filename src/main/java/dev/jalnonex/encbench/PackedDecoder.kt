package dev.jalnonex.encbench

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

// Decodes the AV1 track of a packed file with a chosen decoder, writes each frame as tight I420
// to the output stream and returns the SHA-256 of all frames as lowercase hex.
object PackedDecoder {
    private const val MIME = "video/av01"
    private const val TIMEOUT_US = 10_000L

    // Every AV1 decoder MediaCodecList lists, software-only decoders ahead of the others.
    fun candidates(): List<String> =
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(MIME, true) } }
            .sortedBy { if (it.isSoftwareOnly) 0 else 1 }
            .map { it.name }

    fun decode(file: File, decoder: String, meta: SequenceMeta, out: OutputStream, onFrame: (Int) -> Unit): String {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(file.path)
            val track = (0 until ex.trackCount)
                .firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MIME }
                ?: throw IOException("no AV1 track")
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track).apply {
                // Flexible YUV makes getOutputImage return a YUV_420_888 image whatever the
                // decoder's native layout.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            }
            codec = MediaCodec.createByCodecName(decoder)
            codec.configure(fmt, null, null, 0)
            codec.start()

            val digest = MessageDigest.getInstance("SHA-256")
            val i420 = ByteArray(meta.frameBytes)
            val info = MediaCodec.BufferInfo()
            var eos = false
            var nFrames = 0
            var idle = 0
            while (true) {
                if (!eos) {
                    val ii = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val n = ex.readSampleData(buf, 0)
                        // A negative size means the extractor has no samples left, so an empty
                        // buffer carries the end-of-stream flag.
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true }
                        else { codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (oi >= 0) {
                    idle = 0
                    // End-of-stream usually arrives with size 0; a frame and EOS can also share a
                    // buffer. Handle the frame first, then decide whether we are done.
                    if (info.size > 0) {
                        val img = codec.getOutputImage(oi) ?: throw IOException("no output image")
                        img.use { copyI420(it, i420, meta.width, meta.height) }
                        // This check comes before writing, so the output never holds more than
                        // meta.frames frames.
                        if (nFrames >= meta.frames) throw IOException("more than ${meta.frames} frames")
                        out.write(i420)
                        digest.update(i420)
                        nFrames++; onFrame(nFrames)
                    }
                    codec.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    // Skips the idle count, so only empty polls after end of input count toward a
                    // stall.
                    continue
                }
                // Each empty poll waits up to TIMEOUT_US, so 500 polls is about 5 seconds with no
                // output.
                if (eos) { if (++idle > 500) throw IOException("decoder stalled after $nFrames frames") }
            }
            if (nFrames != meta.frames) throw IOException("$nFrames frames, expected ${meta.frames}")
            // Two lowercase hex digits per byte give 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        } finally { codec?.runCatching { stop() }; codec?.release(); ex.release() }
    }

    // Compact a (possibly cropped, strided) YUV_420_888 image to tight I420, honouring the crop
    // rect: a decoder may hand back a larger image with a crop window rather than tightly sized planes.
    private fun copyI420(img: Image, dst: ByteArray, w: Int, h: Int) {
        // A larger image is accepted and cropped, but a smaller one cannot fill the frame.
        if (img.width < w || img.height < h)
            throw IOException("decoded ${img.width}x${img.height}, expected ${w}x${h}")
        val rect = img.cropRect
        var o = 0
        for ((p, plane) in img.planes.withIndex()) {
            // Chroma planes are half size each way, so 1920x1080 luma gives 960x540 chroma.
            val shift = if (p == 0) 0 else 1
            val pw = w shr shift
            val buf = plane.buffer
            val rowStride = plane.rowStride
            val ps = plane.pixelStride
            val left = rect.left shr shift
            val top = rect.top shr shift
            for (y in 0 until (h shr shift)) {
                // Crop offsets are halved for chroma as well, and the left offset is scaled by
                // pixel stride.
                val base = (top + y) * rowStride + left * ps
                // Contiguous samples are copied a row at a time; otherwise, as with interleaved
                // chroma at pixel stride 2, each sample is gathered.
                if (ps == 1) { buf.position(base); buf.get(dst, o, pw); o += pw }
                else for (x in 0 until pw) dst[o++] = buf.get(base + x * ps)
            }
        }
    }
}
