// Stand-in for MediaCodec's native layer (libmedia_jni + Codec2) behind the codecs StandInDevice
// lists: a shadow of MediaCodec's private natives, replacing Robolectric's ShadowMediaCodec
// (registered with shadows= in robolectric.properties). Each codec has its own worker thread
// that does the coding, so the caller's thread only hands buffers over, as on a phone.
//  - Encoders (StandInEncoder does the coding) take YUV_420_888 input images: NV12 with padded rows
//    from hardware encoders, I420 from software ones. Output: the codec-config buffer first (not for
//    VP9), then one buffer per frame with the input's pts, BUFFER_FLAG_KEY_FRAME on sync frames and,
//    when encoding statistics were asked for, "video-qp-average" and "picture-type" in
//    getOutputFormat(index); END_OF_STREAM comes back as an empty last buffer. configure() rejects
//    sizes, colour formats and bitrate modes the capabilities don't list (IllegalArgumentException)
//    and keys the codec was told to refuse with StandInDevice.refuse (CodecException). An encoder
//    set with StandInDevice.useBFrames hands frames out of pts order.
//  - Decoders (AV1) inflate each PackedClip sample back into the frame and hand it out as an image.
// Both ways of driving a codec work: callbacks on the set Handler (asynchronous) and dequeue calls
// (synchronous).
package dev.jalnonex.encbench.stubs

import android.media.MediaCodec
import android.media.MediaCodec.BufferInfo
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.EncoderCapabilities
import android.media.MediaCodecList
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(MediaCodec::class)
open class StandInCodec {
    @RealObject private lateinit var real: MediaCodec

    private class Job(val index: Int, val offset: Int, val size: Int, val pts: Long, val flags: Int)
    private class Out(val data: ByteArray, val info: BufferInfo, val stats: Map<String, Any>?)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private lateinit var spec: StandInDevice.Spec
    private lateinit var info: MediaCodecInfo
    private var callback: MediaCodec.Callback? = null
    private var configured = false
    private var running = false
    private var released = false
    private var inputEos = false
    private var announced = false
    private var inFormat: Map<String, Any> = emptyMap()
    private var outFormat = HashMap<String, Any>()
    private var lay: YuvLayout? = null
    private var encoder: StandInEncoder? = null
    private var stats = false
    private var bFrames = false
    private var held: Out? = null // a B-frame, handed out after the next frame
    private var inputSize = 0
    private var inputs = emptyArray<ByteArray>()
    private val outputs = arrayOfNulls<Out>(OUTPUTS)
    private val clientIn = HashSet<Int>()
    private val clientOut = HashSet<Int>()
    private val freeIn = ArrayDeque<Int>()
    private val freeOut = ArrayDeque<Int>()
    private val readyOut = ArrayDeque<Int>() // synchronous mode; FORMAT_CHANGED marks a format change
    private var error: RuntimeException? = null
    private val jobs = LinkedBlockingQueue<Job>()
    private var worker: Thread? = null
    private var busy = false
    private var workNs = 0L

    @Implementation
    protected fun native_setup(name: String, nameIsType: Boolean, encoder: Boolean, pid: Int, uid: Int) {
        val found = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.firstOrNull {
            if (nameIsType) it.isEncoder == encoder && it.supportedTypes.any { t -> t.equals(name, true) }
            else it.name == name
        }
        spec = found?.let { StandInDevice.spec(it.name) }
            ?: throw IllegalArgumentException("Failed to initialize $name, error 0xfffffffe (NAME_NOT_FOUND)")
        info = found
    }

    @Implementation
    protected fun native_setCallback(cb: MediaCodec.Callback?) = lock.withLock { callback = cb }

    /**
     * crypto and descrambler are accepted but never used, so nothing here decrypts or descrambles
     * input as the platform's codecs can.
     */
    @Implementation
    protected fun native_configure(
        keys: Array<String>?, values: Array<Any?>?, surface: Surface?, crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descrambler: Any?, flags: Int,
    ) = lock.withLock {
        check(!released && !configured && !running) { "configure() in the wrong state" }
        val fmt = MediaFormat()
        keys?.forEachIndexed { i, k ->
            when (val v = values!![i]) {
                is Int -> fmt.setInteger(k, v)
                is Long -> fmt.setLong(k, v)
                is Float -> fmt.setFloat(k, v)
                is String -> fmt.setString(k, v)
                is ByteBuffer -> fmt.setByteBuffer(k, v)
            }
        }
        val caps = info.getCapabilitiesForType(spec.mime)
        fun bad(why: String): Nothing = throw IllegalArgumentException("${spec.name}: $why")
        if (flags and MediaCodec.CONFIGURE_FLAG_ENCODE != 0 != spec.encoder) bad("encode flag does not match the codec")
        // Any Surface makes configure fail here, while the platform lets a decoder render straight
        // to an output Surface.
        if (surface != null) bad("no surface output here")
        if (!spec.mime.equals(fmt.getString(MediaFormat.KEY_MIME), true)) bad("mime ${fmt.getString(MediaFormat.KEY_MIME)}")
        if (!fmt.containsKey(MediaFormat.KEY_WIDTH) || !fmt.containsKey(MediaFormat.KEY_HEIGHT)) bad("no size")
        val w = fmt.getInteger(MediaFormat.KEY_WIDTH)
        val h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
        if (!caps.videoCapabilities.isSizeSupported(w, h)) bad("unsupported size ${w}x$h")
        val color = fmt.getInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible)
        if (color !in caps.colorFormats) bad("unsupported color format $color")
        val layout = YuvLayout.forCodec(w, h, spec.hardware)
        if (spec.encoder) {
            StandInDevice.refused(spec.name).firstOrNull(fmt::containsKey)?.let {
                throw codecException("${spec.name} refused $it")
            }
            for (k in listOf(MediaFormat.KEY_FRAME_RATE, MediaFormat.KEY_I_FRAME_INTERVAL)) if (!fmt.containsKey(k)) bad("no $k")
            val ec = caps.encoderCapabilities
            val mode = fmt.getInteger(MediaFormat.KEY_BITRATE_MODE, EncoderCapabilities.BITRATE_MODE_VBR)
            if (!ec.isBitrateModeSupported(mode)) bad("bitrate mode $mode not supported")
            if (mode == EncoderCapabilities.BITRATE_MODE_CQ) {
                if (fmt.getInteger(MediaFormat.KEY_QUALITY, ec.qualityRange.lower) !in ec.qualityRange) bad("quality out of range")
            } else if (fmt.getInteger(MediaFormat.KEY_BIT_RATE, 0) <= 0) bad("no bitrate")
            val qpBounds = caps.isFeatureSupported(CodecCapabilities.FEATURE_QpBounds)
            stats = caps.isFeatureSupported(CodecCapabilities.FEATURE_EncodingStatistics) &&
                fmt.getInteger(MediaFormat.KEY_VIDEO_ENCODING_STATISTICS_LEVEL, 0) > 0
            bFrames = StandInDevice.bFrames(spec.name) && fmt.getInteger("max-bframes", 1) > 0
            encoder = StandInEncoder(spec.mime, layout, fmt, { k ->
                (qpBounds && k.startsWith("video-qp-")) || k in spec.vendorParameters
            }, slices = if (spec.hardware) 2 else 1)
            inputSize = layout.size
            inFormat = entries(fmt) + mapOf("color-format" to color, "stride" to layout.stride, "slice-height" to layout.sliceHeight)
            outFormat = hashMapOf(MediaFormat.KEY_MIME to spec.mime, MediaFormat.KEY_WIDTH to w, MediaFormat.KEY_HEIGHT to h,
                MediaFormat.KEY_FRAME_RATE to fmt.getNumber(MediaFormat.KEY_FRAME_RATE))
            if (fmt.containsKey(MediaFormat.KEY_BIT_RATE)) outFormat[MediaFormat.KEY_BIT_RATE] = fmt.getInteger(MediaFormat.KEY_BIT_RATE)
        } else {
            encoder = null
            inputSize = maxOf(fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0), w * h * 3 / 2 + 65536)
            inFormat = entries(fmt)
            outFormat = hashMapOf(MediaFormat.KEY_MIME to MediaFormat.MIMETYPE_VIDEO_RAW, MediaFormat.KEY_WIDTH to w,
                MediaFormat.KEY_HEIGHT to h, "stride" to layout.stride, "slice-height" to layout.sliceHeight,
                "crop-left" to 0, "crop-top" to 0, "crop-right" to w - 1, "crop-bottom" to h - 1,
                MediaFormat.KEY_COLOR_FORMAT to if (layout.semiPlanar) CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    else CodecCapabilities.COLOR_FormatYUV420Planar)
        }
        lay = layout
        configured = true
    }

    @Implementation
    protected fun native_start() {
        lock.withLock {
            check(configured && !running) { "start() in the wrong state" }
            if (inputs.firstOrNull()?.size != inputSize) inputs = Array(INPUTS) { ByteArray(inputSize) }
            running = true
            inputEos = false
            for (i in 0 until OUTPUTS) freeOut.add(i)
            for (i in 0 until INPUTS) giveInput(i)
        }
        worker = Thread(::work, "stand-in ${spec.name}").also { it.isDaemon = true; it.start() }
    }

    @Implementation protected fun native_stop() = halt(keepConfig = false)
    @Implementation protected fun native_flush() {
        halt(keepConfig = true)
        if (lock.withLock { callback == null }) native_start() // asynchronous mode resumes with start()
    }
    @Implementation protected fun native_reset() { halt(keepConfig = false); lock.withLock { callback = null } }
    @Implementation protected fun native_release() { halt(keepConfig = false); lock.withLock { released = true } }
    @Implementation protected fun native_finalize() = stopWorker()

    /** Stops the worker and takes all buffers back. */
    private fun halt(keepConfig: Boolean) {
        stopWorker()
        lock.withLock {
            running = false
            configured = configured && keepConfig
            listOf(clientIn, clientOut, freeIn, freeOut, readyOut).forEach { it.clear() }
            outputs.fill(null)
            held = null
            jobs.clear()
            error = null
            if (!keepConfig) { announced = false; encoder?.close(); encoder = null }
        }
        if (spec.encoder) {
            if (busy) StandInDevice.encoderBusy(spec.hardware, false)
            if (workNs > 0) StandInDevice.encoderWorked(spec.hardware, workNs / 1e9)
            busy = false; workNs = 0
        }
    }

    private fun stopWorker() {
        val w = worker ?: return
        worker = null
        w.interrupt()
        if (w !== Thread.currentThread()) w.join()
    }

    @Implementation
    protected fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int): Unit =
        lock.withLock {
            check(running) { "queueInputBuffer() while not running" }
            if (inputEos) throw codecException("queueInputBuffer() after end of stream")
            if (!clientIn.remove(index)) throw codecException("input buffer $index is not owned by the client")
            if (offset < 0 || size < 0 || offset + size > inputSize) throw codecException("bad range $offset+$size")
            if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) inputEos = true
            jobs.put(Job(index, offset, size, presentationTimeUs, flags))
        }

    @Implementation
    protected fun native_dequeueInputBuffer(timeoutUs: Long): Int = lock.withLock {
        check(running && callback == null) { "dequeueInputBuffer() needs a running codec in synchronous mode" }
        if (!await(timeoutUs) { freeIn.isNotEmpty() }) return MediaCodec.INFO_TRY_AGAIN_LATER
        freeIn.removeFirst().also { clientIn.add(it) }
    }

    @Implementation
    protected fun native_dequeueOutputBuffer(info: BufferInfo, timeoutUs: Long): Int = lock.withLock {
        check(running && callback == null) { "dequeueOutputBuffer() needs a running codec in synchronous mode" }
        if (!await(timeoutUs) { readyOut.isNotEmpty() || error != null }) return MediaCodec.INFO_TRY_AGAIN_LATER
        error?.let { throw it }
        val i = readyOut.removeFirst()
        if (i == FORMAT_CHANGED) return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        clientOut.add(i)
        outputs[i]!!.info.let { info.set(it.offset, it.size, it.presentationTimeUs, it.flags) }
        i
    }

    @Implementation
    protected fun releaseOutputBuffer(index: Int, render: Boolean, updatePts: Boolean, timeNs: Long) = lock.withLock {
        check(running) { "releaseOutputBuffer() while not running" }
        if (!clientOut.remove(index)) throw codecException("output buffer $index is not owned by the client")
        outputs[index] = null
        freeOut.add(index)
        changed.signalAll()
    }

    @Implementation
    protected fun getBuffer(input: Boolean, index: Int): ByteBuffer? = lock.withLock {
        check(running) { "getBuffer() while not running" }
        // Both kinds of buffer wrap heap arrays, so neither is direct as the platform's buffers
        // are, and input buffers even expose their backing array.
        if (input) inputs.getOrNull(index)?.takeIf { index in clientIn }?.let { ByteBuffer.wrap(it) }
        else outputs.getOrNull(index)?.takeIf { index in clientOut }
            ?.let { ByteBuffer.wrap(it.data, it.info.offset, it.info.size).asReadOnlyBuffer() }
    }

    @Implementation
    protected fun getImage(input: Boolean, index: Int): android.media.Image? = lock.withLock {
        check(running) { "getImage() while not running" }
        val l = lay ?: return null
        if (input) inputs.getOrNull(index)?.takeIf { spec.encoder && index in clientIn }?.let { l.image(it, 0) }
        else outputs.getOrNull(index)?.takeIf { !spec.encoder && index in clientOut && it.info.size > 0 }
            ?.let { l.image(it.data, it.info.presentationTimeUs) }
    }

    @Implementation
    protected fun getFormatNative(input: Boolean): Map<String, Any> = lock.withLock {
        check(configured) { "not configured" }
        HashMap(if (input) inFormat else outFormat)
    }

    @Implementation
    protected fun getOutputFormatNative(index: Int): Map<String, Any> = lock.withLock {
        val o = outputs.getOrNull(index)?.takeIf { index in clientOut }
            ?: throw codecException("output buffer $index is not owned by the client")
        HashMap(outFormat).apply { o.stats?.let(::putAll) }
    }

    @Implementation protected fun native_getSupportedVendorParameters(): List<String> = ArrayList(spec.vendorParameters)
    @Implementation protected fun getCanonicalName(): String = spec.name
    @Implementation protected fun getOwnCodecInfo(): MediaCodecInfo = info

    // The platform marks its (direct, Android-only) ByteBuffers accessible or not; plain JVM buffers
    // have no such switch, so that bookkeeping is skipped.
    @Implementation protected fun invalidateByteBufferLocked(b: Array<ByteBuffer>?, index: Int, input: Boolean) {}
    @Implementation protected fun validateInputByteBufferLocked(b: Array<ByteBuffer>?, index: Int) {}
    @Implementation protected fun revalidateByteBuffer(b: Array<ByteBuffer>?, index: Int, input: Boolean) {}
    @Implementation protected fun validateOutputByteBufferLocked(b: Array<ByteBuffer>?, index: Int, info: BufferInfo) {}
    @Implementation protected fun validateOutputByteBuffersLocked(b: Array<ByteBuffer>?, index: Int, infos: ArrayDeque<BufferInfo>) {}
    @Implementation protected fun invalidateByteBuffersLocked(b: Array<ByteBuffer>?) {}
    @Implementation protected fun freeByteBufferLocked(b: ByteBuffer?) {}

    // --- worker -----------------------------------------------------------------------------------

    private fun work() {
        val frame = if (spec.encoder) ByteArray(0) else ByteArray(lay!!.width * lay!!.height * 3 / 2)
        try {
            while (true) {
                val job = jobs.take()
                if (job.size > 0) {
                    if (spec.encoder) encode(job) else decode(job, frame)
                } else giveInput(job.index)
                if (job.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    held?.let { held = null; emit(it.data, it.info, it.stats) }
                    emit(ByteArray(0), BufferInfo().apply { set(0, 0, job.pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }, null)
                }
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            val ce = e as? MediaCodec.CodecException ?: codecException(e.toString())
            lock.withLock {
                if (callback != null) post(CB_ERROR, 0, ce) else { error = ce; changed.signalAll() }
            }
        }
    }

    private fun encode(job: Job) {
        val enc = encoder!!
        // H.264 keeps SPS and PPS apart in csd-0 and csd-1, the others have one csd-0.
        val csd = if (spec.mime == MediaFormat.MIMETYPE_VIDEO_AVC) enc.csdParts else listOfNotNull(enc.csd)
        if (announce(csd.mapIndexed { i, b -> "csd-$i" to ByteBuffer.wrap(b) })) enc.csd?.let {
            emit(it, BufferInfo().apply { set(0, it.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG) }, null)
        }
        if (!busy) { busy = true; StandInDevice.encoderBusy(spec.hardware, true) }
        val t0 = System.nanoTime()
        val f = enc.encode(inputs[job.index], job.pts) { giveInput(job.index) }
        workNs += System.nanoTime() - t0
        val stats = if (!stats) null
            else mapOf<String, Any>(MediaFormat.KEY_VIDEO_QP_AVERAGE to f.qp, MediaFormat.KEY_PICTURE_TYPE to f.picType)
        val bi = BufferInfo().apply {
            set(0, f.data.size, job.pts, if (f.key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        }
        if (bFrames && !f.key && held == null) { held = Out(f.data, bi, stats); return }
        emit(f.data, bi, stats)
        held?.let { held = null; emit(it.data, it.info, it.stats) }
    }

    private fun decode(job: Job, frame: ByteArray) {
        val n = PackedClip.inflate(inputs[job.index], job.offset, job.size, frame)
        giveInput(job.index)
        if (n != frame.size) throw codecException("sample at ${job.pts} µs inflates to $n bytes, not ${frame.size}")
        val l = lay!!
        val mem = ByteArray(l.size)
        l.fromI420(frame, mem)
        announce(emptyList())
        emit(mem, BufferInfo().apply { set(0, mem.size, job.pts, 0) }, null)
    }

    /** The output format change, once, ahead of the first output; true if it happened now. */
    private fun announce(extra: List<Pair<String, ByteBuffer>>): Boolean = lock.withLock {
        if (announced) return false
        announced = true
        outFormat.putAll(extra)
        if (callback != null) post(CB_FORMAT_CHANGED, 0, HashMap(outFormat)) else readyOut.add(FORMAT_CHANGED)
        changed.signalAll()
        true
    }

    /** Hands an input buffer (back) to the client. */
    private fun giveInput(i: Int) = lock.withLock {
        if (!running) return
        if (callback != null) { clientIn.add(i); post(CB_INPUT, i, null) } else { freeIn.add(i); changed.signalAll() }
    }

    /** Waits for a free output buffer, fills it and hands it to the client. */
    private fun emit(data: ByteArray, bi: BufferInfo, stats: Map<String, Any>?) = lock.withLock {
        while (freeOut.isEmpty()) changed.await()
        val i = freeOut.removeFirst()
        outputs[i] = Out(data, bi, stats)
        if (callback != null) { clientOut.add(i); post(CB_OUTPUT, i, bi) } else { readyOut.add(i); changed.signalAll() }
    }

    /** Waits (holding [lock]) until [ready], for [timeoutUs] (negative: for ever). */
    private inline fun await(timeoutUs: Long, ready: () -> Boolean): Boolean {
        var left = timeoutUs * 1000
        while (!ready()) {
            if (timeoutUs < 0) changed.await() else if (left <= 0) return false else left = changed.awaitNanos(left)
        }
        return true
    }

    private fun post(what: Int, index: Int, obj: Any?) { POST.invoke(real, 1, what, index, obj) }

    companion object {
        /**
         * Every codec gets exactly four input and eight output buffers, whereas on the platform
         * the counts come from the codec component.
         */
        private const val INPUTS = 4
        private const val OUTPUTS = 8
        private const val FORMAT_CHANGED = -2
        // MediaCodec's EVENT_CALLBACK kinds.
        private const val CB_INPUT = 1
        private const val CB_OUTPUT = 2
        private const val CB_ERROR = 3
        private const val CB_FORMAT_CHANGED = 4

        private val POST = MediaCodec::class.java.getDeclaredMethod("postEventFromNative",
            Int::class.java, Int::class.java, Int::class.java, Any::class.java).apply { isAccessible = true }

        private fun entries(f: MediaFormat): Map<String, Any> = f.keys.mapNotNull { k ->
            when (f.getValueTypeForKey(k)) {
                MediaFormat.TYPE_INTEGER -> f.getInteger(k)
                MediaFormat.TYPE_LONG -> f.getLong(k)
                MediaFormat.TYPE_FLOAT -> f.getFloat(k)
                MediaFormat.TYPE_STRING -> f.getString(k)
                else -> f.getByteBuffer(k)
            }?.let { k to it }
        }.toMap()

        internal fun codecException(msg: String): MediaCodec.CodecException =
            MediaCodec.CodecException::class.java
                .getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
                .apply { isAccessible = true }
                .newInstance(0x80001001.toInt(), 0, msg) // ERROR_UNSUPPORTED, fatal
    }
}
