// Stand-in for MediaExtractor's native layer (the MP4 parser): a shadow of MediaExtractor's natives,
// replacing Robolectric's ShadowMediaExtractor (registered with shadows= in robolectric.properties).
// It reads the PackedClip container that stands in for an "AV1 lossless MP4": one video/av01
// track, one sync sample per frame at pts = i / fps. Any other file fails like an unknown
// container does on a phone.
package dev.jalnonex.encbench.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.IBinder
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
open class StandInExtractor {
    private var clip: PackedClip? = null
    private var selected = false
    private var pos = 0

    @Implementation protected fun native_setup() {}
    @Implementation protected fun native_finalize() {}

    @Implementation
    protected fun nativeSetDataSource(http: IBinder?, path: String, keys: Array<String>?, values: Array<String>?) {
        clip = try { PackedClip.read(File(path)) } catch (e: Exception) {
            throw IOException("Failed to instantiate extractor.", e)
        }
    }

    @Implementation protected fun getTrackCount(): Int = if (clip != null) 1 else 0

    @Implementation
    protected fun getTrackFormatNative(index: Int): Map<String, Any> {
        val c = track(index)
        return hashMapOf(
            MediaFormat.KEY_MIME to c.mime, MediaFormat.KEY_WIDTH to c.width, MediaFormat.KEY_HEIGHT to c.height,
            MediaFormat.KEY_FRAME_RATE to c.fps, MediaFormat.KEY_DURATION to c.samples.size * 1_000_000L / c.fps,
            MediaFormat.KEY_MAX_INPUT_SIZE to (c.samples.maxOfOrNull { it.size } ?: 0),
            "csd-0" to ByteBuffer.wrap(Headers.csd(c.mime, c.width, c.height)!!),
        )
    }

    @Implementation protected fun selectTrack(index: Int) { track(index); selected = true }
    @Implementation protected fun unselectTrack(index: Int) { track(index); selected = false }

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        val c = clip ?: return
        // The seek mode is ignored here and pos always becomes the frame at or before timeUs, e.g.
        // 2510000 µs at 30 fps gives sample 75, whereas the real extractor with SEEK_TO_NEXT_SYNC
        // would move on to sample 76.
        pos = (timeUs * c.fps / 1_000_000).toInt().coerceIn(0, c.samples.size)
    }

    @Implementation
    protected fun advance(): Boolean {
        val c = current() ?: return false
        pos++
        return pos < c.samples.size
    }

    @Implementation
    protected fun readSampleData(buf: ByteBuffer, offset: Int): Int {
        val s = current()?.samples?.get(pos) ?: return -1
        require(buf.capacity() - offset >= s.size) { "sample of ${s.size} bytes does not fit the buffer" }
        buf.duplicate().apply { clear(); position(offset) }.put(s)
        buf.limit(offset + s.size)
        buf.position(offset)
        return s.size
    }

    @Implementation protected fun getSampleTrackIndex(): Int = if (current() != null) 0 else -1
    @Implementation protected fun getSampleTime(): Long = current()?.let { pos * 1_000_000L / it.fps } ?: -1
    @Implementation protected fun getSampleSize(): Long = current()?.samples?.get(pos)?.size?.toLong() ?: -1
    @Implementation protected fun getSampleFlags(): Int = if (current() != null) MediaExtractor.SAMPLE_FLAG_SYNC else -1
    @Implementation protected fun release() { clip = null }

    private fun track(index: Int): PackedClip {
        val c = clip
        require(c != null && index == 0) { "no track $index" }
        return c
    }

    /** The clip while a selected track still has a sample at [pos]. */
    private fun current(): PackedClip? = clip?.takeIf { selected && pos < it.samples.size }
}
