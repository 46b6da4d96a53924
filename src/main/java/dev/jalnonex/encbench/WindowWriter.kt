package dev.jalnonex.encbench

import java.io.Closeable
import java.io.IOException

/** Receives frames one at a time; [key] flags key frames. */
interface WindowWriter : Closeable {
    /**
     * Called once per frame. A failed write throws IOException.
     */
    @Throws(IOException::class)
    fun write(frame: ByteArray, key: Boolean)
}
