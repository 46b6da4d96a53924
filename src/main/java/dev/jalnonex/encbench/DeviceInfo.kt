/*
 * Gathers device identity and current state into a JSONObject, and builds a one-line readable
 * label from that object. collect reads Build constants, memory, power and display services,
 * Chipset info and per-core sysfs max frequencies. label reads back keys that collect writes, so
 * the key names in both must stay in step. readLong is the shared sysfs reader for this object and
 * CpuMonitor.
 */
package dev.jalnonex.encbench

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.view.Display
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DeviceInfo {

    /** Identification + state snapshot. */
    fun collect(ctx: Context): JSONObject {
        val am = ctx.getSystemService(ActivityManager::class.java)
        // getMemoryInfo fills the passed object in place, so also hands back the populated
        // MemoryInfo.
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val pm = ctx.getSystemService(PowerManager::class.java)
        @Suppress("DEPRECATION")
        val display = ctx.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val cores = Runtime.getRuntime().availableProcessors()
        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("device", Build.DEVICE)
            put("product", Build.PRODUCT)
            put("hardware", Build.HARDWARE)
            put("board", Build.BOARD)
            put("soc_manufacturer", Chipset.info.opt("soc_manufacturer"))
            put("soc_model", Chipset.info.opt("soc_model"))
            put("soc_name", Chipset.info.opt("soc_name"))
            put("chipset", Chipset.info)
            put("android_release", Build.VERSION.RELEASE)
            put("sdk_int", Build.VERSION.SDK_INT)
            put("security_patch", Build.VERSION.SECURITY_PATCH)
            put("fingerprint", Build.FINGERPRINT)
            put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            put("ram_total_bytes", mi.totalMem)
            put("cpu_cores", cores)
            // max CPU frequency per core (kHz); null where the sysfs field can't be read
            put("cpu_max_freq_khz", JSONArray((0 until cores).map { c ->
                readLong("/sys/devices/system/cpu/cpu$c/cpufreq/cpuinfo_max_freq") ?: JSONObject.NULL
            }))
            // getDisplay can return null; the refresh rate is then stored as JSON null rather than
            // omitted.
            put("display_refresh_hz", display?.refreshRate?.toDouble() ?: JSONObject.NULL)
            // Read once at collect time, so it reflects thermal state before a run, not during it.
            put("thermal_status_at_collect", pm.currentThermalStatus)
            put("power_save_mode", pm.isPowerSaveMode)
            put("app_version", BuildInfo.VERSION)
        }
    }

    fun label(d: JSONObject): String =
        "${d.optString("manufacturer")} ${d.optString("model")} · ${Chipset.label(d.optJSONObject("chipset") ?: JSONObject())} · Android ${d.optString("android_release")}"

    /**
     * Any exception (missing file, denied read, non-numeric text) yields null; for example
     * "1800000\n" trims and parses to 1800000.
     */
    fun readLong(path: String): Long? =
        try { File(path).readText().trim().toLong() } catch (e: Exception) { null }
}
