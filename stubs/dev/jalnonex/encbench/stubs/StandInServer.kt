// Stand-in for the project's servers, which tests can't reach: the results server
// (/encbench/results/summary.json, built from the uploads), the update server (/encbench/version.json
// and other files under root, written by whoever starts it), the upload server
// (PUT /encbench/api/upload/<installId>/<run>/<path>, guarded by the X-EncBench-Key header) and the
// clip server (/encbench/sequences/manifest.json with one raw and one packed clip). The app is pointed
// here by the system property encbench.server = url. Serves files under root with Range resume.
package dev.jalnonex.encbench.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.jalnonex.encbench.SequenceStore
import dev.jalnonex.encbench.Synthetic
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(val root: File, private val keys: Set<String>, port: Int = 0) : Closeable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool = Executors.newCachedThreadPool()
    val url: String = "http://127.0.0.1:${http.address.port}"

    fun start(): StandInServer {
        writeClips()
        http.executor = pool
        http.createContext("/") { x ->
            try {
                val path = x.requestURI.path ?: "/"
                val parts = path.split('/').filter { it.isNotEmpty() }
                when {
                    ".." in parts -> x.send(400)
                    x.requestMethod == "PUT" && path.startsWith(UPLOAD) -> upload(x, parts.drop(3))
                    x.requestMethod != "GET" -> x.send(405)
                    path == SUMMARY -> x.send(200, summary().toString(2).toByteArray(), JSON)
                    else -> serve(x, File(root, parts.joinToString("/")))
                }
            } catch (e: Exception) {
                runCatching { x.send(500) }
            } finally {
                x.close()
            }
        }
        http.start()
        return this
    }

    override fun close() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Two 640x360@30 clips of 60 frames: "street" raw, "park" (inverted street) packed. */
    private fun writeClips() {
        val dir = File(root, "encbench/sequences").apply { mkdirs() }
        val street = File(dir, "street.yuv")
        val streetSha = street.outputStream().buffered().use { Synthetic.write(W, H, FPS, it, seconds = SECONDS) }
        val raw = File.createTempFile("park", ".yuv", dir)
        val pack = File(dir, "park.pack")
        try {
            raw.outputStream().buffered().use { o ->
                Synthetic.write(W, H, FPS, object : OutputStream() {
                    override fun write(b: Int) = o.write(b xor 0xFF)
                    override fun write(b: ByteArray, off: Int, len: Int) =
                        o.write(ByteArray(len) { (b[off + it].toInt() xor 0xFF).toByte() })
                }, seconds = SECONDS)
            }
            raw.inputStream().buffered().use { PackedClip.pack(it, W, H, FPS, FPS * SECONDS, pack) }
            val park = clip("park", SequenceStore.sha256(raw), raw.length()).put("packed", JSONObject()
                .put("format", "av1-lossless-mp4").put("url", pack.name)
                .put("bytes", pack.length()).put("sha256", SequenceStore.sha256(pack)))
            val seqs = JSONArray().put(clip("street", streetSha, street.length())).put(park)
            File(dir, "manifest.json").writeText(JSONObject().put("sequences", seqs).toString(2))
        } finally {
            raw.delete()
        }
    }

    private fun clip(name: String, sha: String, bytes: Long) = JSONObject()
        .put("name", name).put("sha256", sha).put("width", W).put("height", H).put("fps", FPS)
        .put("frames", FPS * SECONDS).put("pix_fmt", "yuv420p").put("bytes", bytes)
        .put("url", "$name.yuv").put("category", "real")

    /** GET of a file under root; `Range: bytes=N-` gets 206 with Content-Range. */
    private fun serve(x: HttpExchange, f: File) {
        if (!f.isFile) return x.send(404)
        val len = f.length()
        val from = Regex("bytes=(\\d+)-").matchEntire(x.requestHeaders.getFirst("Range") ?: "")
            ?.groupValues?.get(1)?.toLong()
        if (from != null && from >= len) {
            x.responseHeaders.set("Content-Range", "bytes */$len")
            return x.send(416)
        }
        if (from != null) x.responseHeaders.set("Content-Range", "bytes $from-${len - 1}/$len")
        x.responseHeaders.set("Accept-Ranges", "bytes")
        x.responseHeaders.set("Content-Type", if (f.extension == "json") JSON else "application/octet-stream")
        val start = from ?: 0
        x.sendResponseHeaders(if (from != null) 206 else 200, if (len == start) -1 else len - start)
        FileInputStream(f).use { it.channel.position(start); it.copyTo(x.responseBody) }
    }

    /** PUT /encbench/api/upload/<installId>/<run>/<path...> with a known key. */
    private fun upload(x: HttpExchange, parts: List<String>) {
        val allowed = x.requestHeaders.getFirst("X-EncBench-Key")?.let { it in keys } == true
        if (!allowed || parts.size < 3) {
            x.requestBody.copyTo(OutputStream.nullOutputStream())
            return x.send(if (allowed) 400 else 403)
        }
        val f = File(root, "uploads/" + parts.joinToString("/"))
        val existed = f.exists()
        f.parentFile.mkdirs()
        f.outputStream().use { x.requestBody.copyTo(it) }
        x.send(if (existed) 200 else 201)
    }

    /** Devices and points from every uploaded grid.json; no quality scores. */
    private fun summary(): JSONObject {
        val devices = JSONArray()
        val points = JSONArray()
        fun read(f: File) = runCatching { JSONObject(f.readText()) }.getOrNull()
        fun JSONObject.v(k: String): Any? = opt(k).takeIf { it != JSONObject.NULL }
        for (inst in File(root, "uploads").listFiles(File::isDirectory).orEmpty().sortedBy { it.name }) {
            val runs = inst.listFiles(File::isDirectory).orEmpty().sortedBy { it.name }
            val dev = runs.firstNotNullOfOrNull { read(File(it, "device.json")) }
            devices.put(JSONObject().put("id", inst.name)
                .put("label", dev?.let { "${it.optString("manufacturer")} ${it.optString("model")}" }))
            for (run in runs) {
                val g = read(File(run, "grid.json")) ?: continue
                val pts = g.optJSONArray("points") ?: continue
                for (i in 0 until pts.length()) {
                    val p = pts.optJSONObject(i) ?: continue
                    val rc = p.optJSONObject("rate_control")
                    val fr = p.optJSONObject("frames")
                    points.put(JSONObject().put("device", inst.name)
                        .put("sequence", g.optJSONObject("sequence")?.v("name"))
                        .put("codec", g.optJSONObject("codec")?.v("id"))
                        .put("encoder", p.v("encoder")).put("mode", p.v("mode"))
                        .put("method", rc?.v("method")).put("value", rc?.v("value"))
                        .put("kbps", p.v("avg_kbps")).put("qp_avg", p.v("qp_avg"))
                        .put("frames_out", fr?.v("output")).put("planned", fr?.v("planned"))
                        .put("dropped", fr?.v("dropped_input")).put("status", p.v("status"))
                        .put("order", i))
                }
            }
        }
        return JSONObject().put("generated_at", Instant.now().toString())
            .put("devices", devices).put("points", points)
    }

    private fun HttpExchange.send(code: Int, body: ByteArray = ByteArray(0), type: String = "text/plain") {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    private companion object {
        const val W = 640
        const val H = 360
        const val FPS = 30
        const val SECONDS = 2
        const val UPLOAD = "/encbench/api/upload/"
        const val SUMMARY = "/encbench/results/summary.json"
        const val JSON = "application/json"
    }
}
