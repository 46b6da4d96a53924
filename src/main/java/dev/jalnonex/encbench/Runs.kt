/*
 * Lays out on-disk storage for benchmark runs and builds shareable exports. Run, hardware-check
 * and grid folders sit under "runs" in the external files dir, or the internal files dir when that
 * is unavailable, and are named from a second-resolution timestamp. status reads marker JSON
 * inside such a folder to summarise it. zip and capabilitiesFile write into a cache "share"
 * folder, and shareIntent then exposes those files through a FileProvider.
 */
package dev.jalnonex.encbench

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Runs {

    fun root(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "runs").apply { mkdirs() }

    fun sequencesDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "sequences")

    /** Directory path for a run; not created here. */
    fun newRunDir(ctx: Context, cfg: EncodeConfig): File {
        // The timestamp leads the name, so sorting by name in list puts the newest run first; two
        // runs with the same config started in the same second get the same path.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        // A config at 1920x1080, 30 fps and 4000 kbps contributes "_1920x1080p30_4000k_"; dots are
        // removed from the codec before lowercasing.
        val name = "${ts}_${cfg.encoder.codec.replace(".", "").lowercase()}" +
            "_${cfg.encoder.name}_${cfg.seq.width}x${cfg.seq.height}p${cfg.fps}" +
            "_${cfg.bitrateKbps}k_${cfg.profile.name.lowercase()}"
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so a
        // slash in an encoder name cannot create a subfolder.
        return File(root(ctx), name.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    }

    /** Directory path for a per-encoder HW check. */
    fun hwCheckDir(ctx: Context, enc: EncoderInfo): File {
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        return File(root(ctx), "${ts}_hwcheck_${enc.name}".replace(Regex("[^A-Za-z0-9._-]"), "_"))
    }

    /** Parent folder for one grid sweep. */
    fun newGridDir(ctx: Context, label: String): File {
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        // The label is used as given, so callers must pass a string that is already valid as a
        // single path component.
        return File(root(ctx), "${ts}_grid_$label")
    }

    /** Cached result of the rate probe. */
    fun probeFile(ctx: Context): File = File(ctx.filesDir, "rate_probe_${BuildInfo.VERSION}.json")

    /** Device info + encoder catalog. Collected once and reused afterwards. */
    fun deviceInfoDir(ctx: Context): File {
        val dir = File(ctx.filesDir, "device_${BuildInfo.VERSION}")
        // encoders.json is written last, so its presence marks a complete cache; if an earlier
        // write fails, the next call collects again. The folder name carries the build version, so
        // a new build re-collects.
        if (!File(dir, "encoders.json").exists()) {
            dir.mkdirs()
            File(dir, "device.json").writeText(DeviceInfo.collect(ctx).toString(2))
            File(dir, "encoders.json").writeText(EncoderCatalog.dump().toString(2))
        }
        return dir
    }

    /**
     * Only subdirectories are listed; a missing or unreadable root yields an empty list instead of
     * null.
     */
    fun list(ctx: Context): List<File> =
        (root(ctx).listFiles { f -> f.isDirectory } ?: emptyArray()).sortedByDescending { it.name }

    fun status(dir: File): String {
        // grid parent: show sweep progress instead of a run summary.
        val gridFile = File(dir, "grid.json")
        // A grid parent reads like "grid running: 3/10 points", and an unparsable grid.json gives
        // plain "grid"; a run without a readable summary status shows "incomplete".
        var s = if (gridFile.exists()) runCatching {
            val g = JSONObject(gridFile.readText())
            "grid ${g.optString("status", "running")}: " +
                "${g.optInt("done")}/${g.optInt("planned")} points"
        }.getOrElse { "grid" } else runCatching {
            JSONObject(File(dir, "summary.json").readText()).getString("status")
        }.getOrElse { "incomplete" }
        // Append the upload status, if any.
        Uploader.status(dir)?.let { s += " · $it" }
        return s
    }

    fun zip(ctx: Context, dir: File): File {
        val out = File(shareDir(ctx), "${dir.name}.zip")
        // Each entry path is prefixed with the folder name, so the archive unpacks into one
        // folder; an earlier zip with the same name is overwritten.
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                zos.putNextEntry(ZipEntry("${dir.name}/${f.relativeTo(dir).path}"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        return out
    }

    fun capabilitiesFile(ctx: Context): File {
        // Device info is collected fresh here rather than read from the cached deviceInfoDir copy.
        val info = DeviceInfo.collect(ctx)
        val name = "capabilities_${info.optString("manufacturer")}_${info.optString("model")}.json"
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val f = File(shareDir(ctx), name)
        f.writeText(
            JSONObject().put("device", info).put("encoders", EncoderCatalog.dump()).toString(2),
        )
        return f
    }

    fun shareIntent(ctx: Context, file: File, mime: String): Intent {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // configured to cover the share folder.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, file.name)
    }

    private fun shareDir(ctx: Context): File =
        File(ctx.cacheDir, "share").apply { mkdirs() }
}
