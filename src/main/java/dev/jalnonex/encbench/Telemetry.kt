/*
 * Telemetry probes sysfs once, at construction, to fix which CPU frequency files, thermal zones
 * and GPU load file it will read. sample() then reads those files together with battery and
 * PowerManager values into a Sample. csvRow() flattens a Sample into a line whose columns match
 * csvHeader. Both follow the same lists, so cpuFreqFiles and thermalZones must not change between
 * writing the header and writing rows. Missing readings become empty CSV cells.
 */
package dev.jalnonex.encbench

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.io.File

/** Reads thermal/power/frequency telemetry and emits CSV rows. All reads are best-effort. */
class Telemetry(ctx: Context) {

    private val app = ctx.applicationContext
    private val pm = app.getSystemService(PowerManager::class.java)
    private val bm = app.getSystemService(BatteryManager::class.java)
    private val cores = Runtime.getRuntime().availableProcessors()

    /**
     * The list is kept only if every core's file parses as a number; one unreadable core drops
     * them all, so per-core columns appear for all cores or for none.
     */
    private val cpuFreqFiles: List<File> =
        (0 until cores).map { File("/sys/devices/system/cpu/cpu$it/cpufreq/scaling_cur_freq") }
            .let { if (it.all { f -> DeviceInfo.readLong(f.path) != null }) it else emptyList() }

    /**
     * Zones are sorted by numeric suffix, so thermal_zone10 follows thermal_zone2, and names
     * without a number go last. A zone is kept only when its type file reads and its temp file
     * parses.
     */
    val thermalZones: List<Pair<String, File>> =
        (File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") } ?: emptyArray())
            .sortedBy { it.name.removePrefix("thermal_zone").toIntOrNull() ?: Int.MAX_VALUE }
            .mapNotNull { d ->
                val temp = File(d, "temp")
                val type = runCatching { File(d, "type").readText().trim() }.getOrNull()
                if (type != null && DeviceInfo.readLong(temp.path) != null) type to temp else null
            }

    // Best-effort GPU busy %: first readable of the candidate paths. Null if none readable.
    private val gpuBusyFile: File? = listOf(
        "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
        "/sys/kernel/gpu/gpu_busy",
        "/sys/class/misc/mali0/device/utilization",
    ).map { File(it) }.firstOrNull { readPercent(it) != null }
    /**
     * Accepts text such as "37 %" or "37": it trims, drops one trailing percent sign, trims again
     * and parses. Anything else gives null.
     */
    private fun readPercent(f: File): Int? =
        runCatching { f.readText().trim().removeSuffix("%").trim().toInt() }.getOrNull()

    /**
     * Columns line up one-for-one with csvRow: nine fixed fields, then cpuN_khz for each frequency
     * file, then tz_<type> for each kept zone.
     */
    val csvHeader: String = (listOf(
        "t_s", "thermal_status", "thermal_headroom", "battery_temp_c", "battery_pct",
        "plugged", "current_ua", "voltage_mv", "gpu_busy_pct",
    ) + cpuFreqFiles.indices.map { "cpu${it}_khz" } + thermalZones.map { "tz_${it.first}" }).joinToString(",")

    data class Sample(
        val gpuBusyPct: Int?,
        val thermalStatus: Int,
        val headroom: Float,
        val batteryTempC: Float?,
        val batteryLevel: Int,
        val plugged: Int,
        val currentUa: Long?,
        val voltageMv: Int?,
        val cpuFreqKhz: List<Long?>,
        val zoneTemps: List<Long?>,
    )

    fun sample(): Sample {
        // Passing a null receiver returns the sticky battery intent without subscribing. A null
        // result makes temperature, plugged and voltage fall back to their defaults.
        val batt = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The extra is in tenths of a degree, so 312 becomes 31.2 °C; Int.MIN_VALUE marks it as
        // absent.
        val tempTenths = batt?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val current = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) // µA
        // Current values of Long.MIN_VALUE or 0 are treated as unavailable. Headroom is NaN below
        // Android R and is otherwise a forecast 0 seconds ahead.
        return Sample(
            gpuBusyPct = gpuBusyFile?.let(::readPercent),
            thermalStatus = pm.currentThermalStatus,
            headroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getThermalHeadroom(0) else Float.NaN,
            batteryTempC = if (tempTenths == Int.MIN_VALUE) null else tempTenths / 10f,
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            plugged = batt?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1,
            currentUa = if (current == Long.MIN_VALUE || current == 0L) null else current,
            voltageMv = batt?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it > 0 },
            cpuFreqKhz = cpuFreqFiles.map { DeviceInfo.readLong(it.path) },
            zoneTemps = thermalZones.map { DeviceInfo.readLong(it.second.path) },
        )
    }

    /**
     * Null fields and NaN headroom become empty cells, so every row keeps the header's column
     * count.
     */
    fun csvRow(tSec: Double, s: Sample): String = (listOf(
        EncodeSession.fmt(tSec, 3), s.thermalStatus, if (s.headroom.isNaN()) "" else EncodeSession.fmt(s.headroom.toDouble(), 4),
        s.batteryTempC ?: "", s.batteryLevel, s.plugged, s.currentUa ?: "", s.voltageMv ?: "", s.gpuBusyPct ?: "",
    ) + s.cpuFreqKhz.map { it ?: "" } + s.zoneTemps.map { it ?: "" }).joinToString(",")

    companion object {
        // An unknown status renders as "?" followed by the number, e.g. 9 gives "?9".
        fun thermalName(status: Int) = when (status) {
            PowerManager.THERMAL_STATUS_NONE -> "none"
            PowerManager.THERMAL_STATUS_LIGHT -> "light"
            PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
            PowerManager.THERMAL_STATUS_SEVERE -> "severe"
            PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
            else -> "?$status"
        }
    }
}
