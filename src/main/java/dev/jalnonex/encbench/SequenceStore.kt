package dev.jalnonex.encbench

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Downloaded sequences: one directory holding `<sha>.yuv`, its
 * `<sha>.json` sidecar, and a `<sha>.part` while bytes arrive.
 */
class SequenceStore(private val dir: File) {
    init { dir.mkdirs() }

    fun file(meta: SequenceMeta) = File(dir, "${meta.sha256}.yuv")

    /** A sequence is complete iff its file is exactly the advertised size. */
    fun isReady(meta: SequenceMeta) = file(meta).length() == meta.bytes

    /** All fully-downloaded sequences, sorted by name. */
    fun listLocal(): List<SequenceMeta> =
        dir.listFiles { f -> f.name.endsWith(".json") }
            .orEmpty()
            .mapNotNull {
                // Unreadable or malformed sidecars are skipped instead of failing the whole
                // listing.
                runCatching { SequenceMeta.fromJson(JSONObject(it.readText())) }.getOrNull()
            }
            .filter(::isReady)
            .sortedBy { it.name }

    /** Fetches the manifest at `manifestUrl` and resolves each entry against that URL. */
    fun fetchManifest(manifestUrl: String): List<SequenceMeta> {
        val conn = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            // A non-200 reply is rejected before the body is parsed.
            if (conn.responseCode != 200) throw IOException("manifest: HTTP ${conn.responseCode}")
            val root = JSONObject(conn.inputStream.bufferedReader().readText())
            val arr = root.getJSONArray("sequences")
            return (0 until arr.length()).map {
                SequenceMeta.fromJson(arr.getJSONObject(it), manifestUrl)
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Downloads the sequence into `<sha>.yuv`, resuming a partial file via an
     * HTTP Range request when the server honors it.
     *
     * Plain sequences download raw. Packed sequences download the AV1 MP4,
     * decode it to a scratch YUV, check the result's SHA-256 and size, and
     * only then rename the result over `<sha>.yuv`. If no decoder succeeds the
     * scratch file is deleted and an IOException is thrown.
     */
    fun download(meta: SequenceMeta, onProgress: (String) -> Unit) {
        val part = File(dir, "${meta.sha256}.part")

        meta.packed?.let { packed ->
            if (packed.format != "av1-lossless-mp4") {
                throw IOException("unknown packed format ${packed.format}")
            }
            val mp4 = File(dir, "${packed.sha256}.mp4")
            // An MP4 already at full size is reused without refetching.
            if (mp4.length() != packed.bytes) {
                val mp4Part = File(dir, "${packed.sha256}.mp4.part")
                fetch(packed.url, mp4Part, packed.bytes, packed.sha256) { done, total ->
                    onProgress("${100 * done / total}%")
                }
                if (!mp4Part.renameTo(mp4)) throw IOException("rename failed: ${mp4Part.name}")
            }

            // Try each decoder and keep the first whose output matches the sequence hash.
            val failures = mutableListOf<String>()
            for (decoder in PackedDecoder.candidates()) {
                val sha = try {
                    // outputStream() truncates, so each decoder writes into an empty scratch file.
                    part.outputStream().buffered(1024 * 1024).use { out ->
                        PackedDecoder.decode(mp4, decoder, meta, out) { n ->
                            if (n % 10 == 0) onProgress("decoding $n/${meta.frames}")
                        }
                    }
                } catch (e: Throwable) {
                    Log.w("EncBench", "decode ${meta.name} with $decoder", e)
                    failures += "$decoder: $e"
                    continue
                }
                // Both the hash and the size must match before the decoded file is committed.
                if (sha == meta.sha256 && part.length() == meta.bytes) {
                    // The MP4 is an intermediate; keep only the verified YUV.
                    mp4.delete()
                    commit(part, meta)
                    return
                }
                failures += "$decoder: different frames"
            }
            // The MP4 is kept, so a retry skips straight to decoding.
            part.delete()
            // An empty list means candidates() offered no decoder at all.
            val why = failures.joinToString("; ").ifEmpty { "no AV1 decoder" }
            throw IOException("no decoder reproduced ${meta.name}: $why")
        }

        fetch(meta.url, part, meta.bytes, meta.sha256) { done, total ->
            onProgress("${100 * done / total}%")
        }
        commit(part, meta)
    }

    /**
     * Streams `url` into `part` (appending when a Range resume is granted),
     * reporting `(done, total)` as it goes, then verifies size + SHA-256.
     */
    private fun fetch(
        url: String,
        part: File,
        bytes: Long,
        sha: String,
        onProgress: (Long, Long) -> Unit,
    ) {
        var have = part.length()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Range is sent only for a non-empty part shorter than the target. An empty, complete
            // or oversized part gets a plain request, and a 200 reply then overwrites it.
            if (have in 1 until bytes) setRequestProperty("Range", "bytes=$have-")
        }
        try {
            val resumed = conn.responseCode == HttpURLConnection.HTTP_PARTIAL
            if (!resumed && conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("download: HTTP ${conn.responseCode}")
            }
            // A server may ignore Range and answer 200 with the whole body, so counting restarts
            // at zero and the stream below truncates instead of appending.
            if (!resumed) have = 0
            var done = have
            FileOutputStream(part, resumed).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(1024 * 1024)
                    var lastReport = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Reports about every 8 MiB. A 100 MiB file gives 12 reports here plus the
                        // final one after the loop.
                        if (done - lastReport >= 8 * 1024 * 1024) {
                            onProgress(done, bytes)
                            lastReport = done
                        }
                    }
                }
            }
            onProgress(done, bytes)
        } finally {
            conn.disconnect()
        }

        // A short file is kept so a later call can resume it. Only a hash mismatch deletes the
        // part, since its bytes are wrong rather than incomplete.
        if (part.length() != bytes) {
            throw IOException("download: size ${part.length()} != $bytes")
        }
        if (sha256(part) != sha) {
            part.delete()
            throw IOException("download: SHA-256 mismatch")
        }
    }

    /** Scratch file for `name`. */
    fun partFile(name: String): File = File(dir, "$name.part")

    /** Renames `part` over `<sha>.yuv` and writes the sidecar. */
    fun commit(part: File, meta: SequenceMeta) {
        // The sidecar is written after the rename. listLocal finds entries by sidecar, so a
        // sequence appears only once its YUV is in place.
        if (!part.renameTo(file(meta))) throw IOException("rename failed: ${part.name}")
        File(dir, "${meta.sha256}.json").writeText(meta.toJson().toString(2))
    }

    companion object {
        /** Streams `f` through SHA-256; used to verify both raw and MP4 blobs. */
        fun sha256(f: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins ->
                val buf = ByteArray(1024 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Produces 64 lowercase hex characters. Hashes are compared as strings, so advertised
            // hashes must use the same form.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
