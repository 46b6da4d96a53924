package dev.jalnonex.encbench

import java.io.File

object StreamWriters {
    /** File extension for a codec's MIME. */
    fun extension(mime: String): String = when (mime) {
        "video/avc" -> "h264"   // Annex-B
        "video/hevc" -> "h265"  // Annex-B
        else -> "ivf"
    }

    /**
     * The right [WindowWriter] for `mime`. `csd` is the encoder's
     * codec-specific data, or null if there is none.
     */
    fun create(
        mime: String,
        file: File,
        width: Int,
        height: Int,
        fps: Int,
        csd: ByteArray?,
    ): WindowWriter = when (mime) {
        "video/av01" -> IvfWriter(file, "AV01", width, height, fps, av1ConfigObus(csd))
        "video/hevc", "video/avc" -> AnnexBWriter(file, csd)
        "video/x-vnd.on2.vp8" -> IvfWriter(file, "VP80", width, height, fps, null)
        "video/x-vnd.on2.vp9" -> IvfWriter(file, "VP90", width, height, fps, null)
        else -> throw IllegalArgumentException("no writer for $mime")
    }

    /** Drops a leading 4-byte header (first byte 0x81) from AV1 `csd`, leaving the OBU bytes. */
    private fun av1ConfigObus(csd: ByteArray?): ByteArray? {
        // An empty csd is treated like null, so no config OBUs are passed on.
        if (csd == null || csd.isEmpty()) return null
        // The prefix is stripped only when bytes remain after it. A csd of 4 or fewer bytes passes
        // through whole.
        val hasPrefix = (csd[0].toInt() and 0xff) == 0x81 && csd.size > 4
        return if (hasPrefix) csd.copyOfRange(4, csd.size) else csd
    }
}
