/*
 * Builds one JSON description of the device's chip and turns it into short display strings.
 * collect reads SoC fields from Build or from getprop through prop, then maps the model to a
 * marketing name through NAMES and guesses a vendor when Build has none. It attaches per-core data
 * from cpu and GPU strings from gpu. label and gpuLabel read only that JSON, so they work on any
 * object of the same shape.
 */
package dev.jalnonex.encbench

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Chipset identification: SoC from android.os.Build.SOC_* (API 31+) with fallbacks
 *  (ro.hardware.chipname / ro.board.platform / Build.HARDWARE), SoC name mapping, per-core CPU
 *  microarchitecture and frequencies from /proc/cpuinfo, and EGL/GLES2 renderer via a pbuffer. */
object Chipset {
    /**
     * collect runs only on first access. That first read starts getprop processes and creates an
     * EGL context, and later reads return the same object.
     */
    val info: JSONObject by lazy { collect() }

    /**
     * An entry written as JSONObject.NULL comes back from optString as the text "null", so it is
     * filtered like an empty value. With soc_name "Snapdragon 8 Gen 3" and soc_model "SM8650", the
     * result is "Snapdragon 8 Gen 3 (SM8650)".
     */
    fun label(c: JSONObject): String {
        val m = c.optString("soc_model").takeIf { it.isNotEmpty() && it != "null" }
        val n = c.optString("soc_name").takeIf { it.isNotEmpty() && it != "null" }
        return when {
            n != null -> "$n ($m)"
            m != null -> listOf(c.optString("soc_manufacturer"), m).filter { it.isNotEmpty() && it != "null" }.joinToString(" ")
            else -> c.optString("platform").takeIf { it.isNotEmpty() && it != "null" } ?: Build.HARDWARE
        }
    }

    /**
     * Returns null when the gpu object is missing, holds only an error, or has an empty renderer.
     * "Adreno (TM) 740" becomes "Adreno 740". A renderer still longer than 32 characters is cut
     * before its first " (".
     */
    fun gpuLabel(c: JSONObject): String? {
        val r = c.optJSONObject("gpu")?.optString("renderer")
        return if (r.isNullOrEmpty()) null else r.replace("(TM) ", "").let { if (it.length > 32) it.substringBefore(" (") else it }
    }

    private fun collect(): JSONObject {
        val platform = prop("ro.board.platform")
        val chipname = prop("ro.hardware.chipname")
        // SOC_MODEL exists only since API 31; otherwise fall back to ro.hardware.chipname,
        // then a known ro.board.platform codename, then a Mediatek "mt..." platform
        val model = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL.takeIf { it.isNotEmpty() } else null)
            ?: chipname
            ?: PLATFORMS[platform]
            ?: platform?.takeIf { it.startsWith("mt") }?.uppercase()
        // android.os.Build.SOC_MANUFACTURER is API 31+ too; without it the manufacturer is
        // guessed from the model/platform prefix
        val manufacturer = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER.takeIf { it.isNotEmpty() } else null)
            ?: guessVendor(platform, model)
        // Every key is always present, with JSONObject.NULL standing for an unknown value.
        // soc_name uppercases the model first, so "sm8650" still finds "SM8650".
        return JSONObject()
            .put("soc_manufacturer", manufacturer ?: JSONObject.NULL)
            .put("soc_model", model ?: JSONObject.NULL)
            .put("soc_source", when {
                // "android" is reported only when SOC_MODEL itself supplied the model.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL.isNotEmpty() -> "android"
                model == null -> JSONObject.NULL
                // Any model that did not come from SOC_MODEL or chipname came from a PLATFORMS
                // codename or an "mt" platform.
                model == chipname -> "chipname"
                else -> "platform"
            })
            .put("soc_name", model?.let { NAMES[it.uppercase()] } ?: JSONObject.NULL)
            .put("platform", platform ?: JSONObject.NULL)
            .put("chipname", chipname ?: JSONObject.NULL)
            .put("vendor_security_patch", prop("ro.vendor.build.security_patch") ?: JSONObject.NULL)
            .put("cpu", cpu())
            .put("gpu", gpu())
    }

    /** Best-effort vendor guess from the hardware name and well-known SoC model/platform
     *  prefixes, null otherwise. */
    private fun guessVendor(platform: String?, model: String?): String? = when {
        // The first matching branch wins, so Build.HARDWARE "qcom" decides before any model or
        // platform prefix is looked at.
        Build.HARDWARE == "qcom" -> "QTI"
        model?.startsWith("SM") == true -> "QTI"
        platform?.startsWith("mt") == true -> "Mediatek"
        // Lowercasing lets both "Exynos2200" and "S5E9925" match.
        model?.lowercase()?.let { it.startsWith("exynos") || it.startsWith("s5e") } == true -> "Samsung"
        else -> null
    }

    /**
     * Keys are uppercase because lookups uppercase the model before matching.
     */
    private val NAMES = mapOf(
        "SM8750" to "Snapdragon 8 Elite", "SM8650" to "Snapdragon 8 Gen 3",
        "SM8550" to "Snapdragon 8 Gen 2", "SM8475" to "Snapdragon 8+ Gen 1",
        "SM8450" to "Snapdragon 8 Gen 1", "SM8350" to "Snapdragon 888/888+",
        "SM8250" to "Snapdragon 865/865+/870", "SM8150" to "Snapdragon 855/855+/860",
        "SM7325" to "Snapdragon 778G/778G+", "SM7225" to "Snapdragon 750G",
        "SM7125" to "Snapdragon 720G", "SM6375" to "Snapdragon 695",
        "MT6989" to "Dimensity 9300/9300+", "MT6985" to "Dimensity 9200/9200+",
        "MT6983" to "Dimensity 9000/9000+", "MT6893" to "Dimensity 1200/1300",
        "S5E9945" to "Exynos 2400", "S5E9925" to "Exynos 2200",
        "S5E8835" to "Exynos 1380", "S5E8825" to "Exynos 1280"
    )

    /** "CPU implementer:CPU part" from /proc/cpuinfo to core name */
    private val CORES = mapOf(
        "0x41:0xd03" to "Cortex-A53", "0x41:0xd04" to "Cortex-A35", "0x41:0xd05" to "Cortex-A55",
        "0x41:0xd07" to "Cortex-A57", "0x41:0xd08" to "Cortex-A72", "0x41:0xd09" to "Cortex-A73",
        "0x41:0xd0a" to "Cortex-A75", "0x41:0xd0b" to "Cortex-A76", "0x41:0xd0d" to "Cortex-A77",
        "0x41:0xd41" to "Cortex-A78", "0x41:0xd44" to "Cortex-X1", "0x41:0xd46" to "Cortex-A510",
        "0x41:0xd47" to "Cortex-A710", "0x41:0xd48" to "Cortex-X2", "0x41:0xd4d" to "Cortex-A715",
        "0x41:0xd4e" to "Cortex-X3", "0x41:0xd80" to "Cortex-A520", "0x41:0xd81" to "Cortex-A720",
        "0x41:0xd82" to "Cortex-X4",
        "0x51:0x802" to "Kryo 3xx Gold (A75)", "0x51:0x803" to "Kryo 3xx Silver (A55)",
        "0x51:0x804" to "Kryo 4xx Gold (A76)", "0x51:0x805" to "Kryo 4xx Silver (A55)"
    )

    /**
     * Used only when SOC_MODEL and chipname are both unavailable. The model it yields is then
     * looked up in NAMES, so "kalama" ends as "Snapdragon 8 Gen 2".
     */
    private val PLATFORMS = mapOf(
        "msmnile" to "SM8150", "kona" to "SM8250", "lahaina" to "SM8350",
        "taro" to "SM8450", "kalama" to "SM8550", "pineapple" to "SM8650", "sun" to "SM8750"
    )

    /**
     * A process that fails to start or read yields null, and so does empty output. That null lets
     * the ?: chains in collect fall through to the next source.
     */
    private fun prop(name: String): String? = runCatching {
        ProcessBuilder("getprop", name).redirectErrorStream(true).start().let { p ->
            val text = p.inputStream.bufferedReader().use { it.readText() }.trim()
            // The output is read to its end before waiting, so the child never stalls on a full
            // pipe.
            p.waitFor()
            // Closes the child's other pipes now rather than at garbage collection.
            p.destroy()
            text
        }
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun cpu(): JSONObject {
        val text = runCatching { File("/proc/cpuinfo").readText() }.getOrDefault("")
        // /proc/cpuinfo is split into blocks separated by blank lines. A block without a numeric
        // processor field, such as a trailing Hardware block, is dropped. An unreadable file gives
        // no cores.
        val cores = text.split(Regex("\\n\\s*\\n")).mapNotNull { blk ->
            val n = cpuField(blk, "processor")?.toIntOrNull() ?: return@mapNotNull null
            val impl = cpuField(blk, "CPU implementer")
            val part = cpuField(blk, "CPU part")
            // Implementer 0x41 with part 0xd05 gives the key "0x41:0xd05", which maps to
            // Cortex-A55. A missing field puts "null" into the key, so the lookup finds nothing.
            val key = "$impl:$part"
            // When this read yields null, max_khz is stored as JSONObject.NULL.
            val maxKhz = DeviceInfo.readLong("/sys/devices/system/cpu/cpu$n/cpufreq/cpuinfo_max_freq")
            JSONObject().put("cpu", n)
                .put("implementer", impl ?: JSONObject.NULL).put("part", part ?: JSONObject.NULL)
                .put("name", CORES[key] ?: JSONObject.NULL).put("max_khz", maxKhz ?: JSONObject.NULL)
        }
        // Cores are grouped by name, falling back to part and then to "core", together with max
        // kHz; optLong turns NULL into 0. Groups are sorted by rising frequency. For example,
        // 1800000 kHz is passed to fmt as 1.8, and a group at 0 kHz gets no GHz suffix.
        val summary = cores.groupBy { ((it.opt("name") as? String) ?: (it.opt("part") as? String) ?: "core") to it.optLong("max_khz") }
            .entries.sortedBy { it.key.second }.joinToString(" + ") { (k, v) ->
                val freq = if (k.second > 0) " " + EncodeSession.fmt(k.second / 1e6, 1) + " GHz" else ""
                "${v.size}× ${k.first}$freq"
            }
        // With no cores parsed, the array is empty and the summary is an empty string.
        return JSONObject().put("cores", JSONArray(cores)).put("summary", summary)
    }

    /**
     * Captures the first token after the colon on a line starting with the field name. For
     * example, "CPU part : 0xd05" yields "0xd05".
     */
    private fun cpuField(b: String, name: String): String? =
        Regex("^$name\\s*:\\s*(\\S+)", RegexOption.MULTILINE).find(b)?.groupValues?.get(1)

    /**
     * Any exception, including the error calls below, becomes {"error": ...}, and gpuLabel then
     * returns null.
     */
    private fun gpu(): JSONObject = runCatching {
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val ver = IntArray(2)
        // The EGL major and minor versions are written to ver[0] and ver[1].
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) error("eglInitialize failed")
        val cfg = arrayOfNulls<EGLConfig>(1)
        val num = IntArray(1)
        val cfgAttrs = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)
        // Asks for one config that supports both ES2 rendering and pbuffer surfaces.
        if (!EGL14.eglChooseConfig(dpy, cfgAttrs, 0, cfg, 0, 1, num, 0) || num[0] <= 0) error("no EGL config")
        val ctxAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        val ctx = EGL14.eglCreateContext(dpy, cfg[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0)
        // A 1x1 pbuffer gives the context a surface to be current on, which glGetString needs in
        // order to answer.
        val pbuf = EGL14.eglCreatePbufferSurface(dpy, cfg[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        try {
            // A context or surface that failed to be created shows up here as a failed
            // make-current.
            if (!EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) error("eglMakeCurrent failed")
            JSONObject().put("renderer", GLES20.glGetString(GLES20.GL_RENDERER))
                .put("vendor", GLES20.glGetString(GLES20.GL_VENDOR)).put("version", GLES20.glGetString(GLES20.GL_VERSION))
        } finally {
            // The context is unbound from this thread before the surface and context are
            // destroyed. The display itself stays initialized.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(dpy, pbuf); EGL14.eglDestroyContext(dpy, ctx)
        }
    }.getOrElse { JSONObject().put("error", it.toString()) }
}
