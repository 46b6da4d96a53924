package dev.jalnonex.encbench

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pushes session files to the upload server. Each uploaded file gets a "$relPath $size" line
 * in `.uploaded` in the session dir, so files already sent are skipped on later runs.
 */
class Uploader(private val key: String, private val installId: String) {
    class Result(val sent: Int, val total: Int, val error: String?)

    fun upload(dir: File, streams: Boolean, shouldStop: () -> Boolean = { false }): Result {
        synchronized(LOCK) {
            val marker = File(dir, MARKER)
            val done = if (marker.exists()) marker.readLines().toMutableSet()
            else mutableSetOf()
            val all = files(dir)
            // Small text files go first; the bulk files follow only when streams are wanted.
            val (small, bulk) = all.partition { it.extension in SMALL }
            val queue = small + if (streams) bulk else emptyList()
            var error: String? = null
            for (f in queue) {
                val id = id(dir, f)
                if (id in done) continue
                // Checked only between files, never in the middle of a PUT.
                if (shouldStop()) break
                try {
                    put(serverUrl("$BASE_URL$installId/${dir.name}/${f.relativeTo(dir).path}"), f)
                } catch (e: Exception) {
                    error = "${f.name}: $e"
                    // The first failure ends the run, and the remaining files wait for a later
                    // call.
                    break
                }
                done += id
                // Appended right after each successful PUT, so a stop or failure keeps the
                // progress already made.
                marker.appendText("$id\n")
            }
            // Counted against the files present now, so marker lines for deleted or resized files
            // are ignored. The total includes bulk files even when streams is false.
            val sent = all.count { id(dir, it) in done }
            return Result(sent, all.size, error)
        }
    }

    private fun put(url: String, f: File) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 60_000
                // Streams the body at its known length instead of buffering the whole file.
                setFixedLengthStreamingMode(f.length())
                setRequestProperty("X-EncBench-Key", key)
                setRequestProperty("Content-Type", "application/octet-stream")
            }
            c.outputStream.use { out -> f.inputStream().use { it.copyTo(out, 65_536) } }
            val code = c.responseCode
            // A non-2xx response throws, so the file is not recorded as uploaded.
            if (code !in 200..299) throw IOException("HTTP $code")
        } finally {
            c.disconnect()
        }
    }

    companion object {
        // The key travels in a request header.
        const val BASE_URL = "https://uploads.example/encbench/api/upload/"
        private const val MARKER = ".uploaded"
        private val SMALL = setOf("json", "csv")
        // Serializes uploads across all instances.
        private val LOCK = Any()

        /**
         * Skips the marker so the upload record is never uploaded itself.
         */
        private fun files(dir: File): List<File> =
            dir.walkTopDown().filter { it.isFile && it.name != MARKER }.toList()

        /**
         * Size is part of the id, so a file whose length changed since its upload is sent again.
         */
        private fun id(dir: File, f: File) = "${f.relativeTo(dir).path} ${f.length()}"

        fun status(dir: File): String? {
            val marker = File(dir, MARKER)
            // Null until at least one file has been uploaded.
            if (!marker.exists()) return null
            val done = marker.readLines().toSet()
            val all = files(dir)
            val sent = all.count { id(dir, it) in done }
            return "uploaded $sent/${all.size}"
        }

        /** True if the active network is unmetered. */
        fun unmetered(ctx: Context): Boolean {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // No active network or no capabilities counts as metered.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
    }
}
