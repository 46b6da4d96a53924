package dev.jalnonex.encbench

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/** Writes the codec config, then each encoded frame, to a raw Annex-B stream. */
class AnnexBWriter(file: File, csd: ByteArray?) : WindowWriter {
    /**
     * 1 shl 20 gives a 1 MiB buffer, so most frames do not hit the file directly.
     */
    private val out = BufferedOutputStream(FileOutputStream(file), 1 shl 20)

    init {
        // When config data is present, it is written once, before any frame. Null skips it.
        csd?.let { out.write(it) }
    }

    override fun write(frame: ByteArray, key: Boolean) {
        // Frames are appended exactly as given; no start codes or separators are added here.
        out.write(frame)
    }

    override fun close() {
        // Closing flushes the buffer. Without it, the last buffered frames never reach the file.
        out.close()
    }
}
