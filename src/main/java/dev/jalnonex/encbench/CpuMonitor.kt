package dev.jalnonex.encbench

import java.io.File

/**
 * System-wide CPU occupancy over a run, not just our process, alongside this process's own share.
 *
 * Busy cores = Σ core utilisation = Σ_online (1 − idle_us_delta/wall_us_delta).
 * idle_us is the cumulative per-core idle counter (sum of the cpuidle state `time` files in sysfs).
 * No readable counter ⇒ ownCores only.
 */
class CpuMonitor {
    private val cores = Runtime.getRuntime().availableProcessors()
    private val idleFiles: List<List<File>> = (0 until cores).map { c ->
        File("/sys/devices/system/cpu/cpu$c/cpuidle").listFiles { f -> f.name.startsWith("state") }
            ?.map { File(it, "time") } ?: emptyList()
    }
    /** Counter readable from the app? */
    val available: Boolean = idleFiles[0].isNotEmpty() && idleUs(0) != null

    class Snap(val wallNs: Long, val idleUs: LongArray?, val online: BooleanArray, val ownCpuMs: Long)

    fun snap(): Snap {
        val now = System.nanoTime()
        /**
         * A core whose counter can't be read is stored as -1, so busyCores skips it.
         */
        val idle = if (available) LongArray(cores) { idleUs(it) ?: -1L } else null
        val on = BooleanArray(cores) { c ->
            DeviceInfo.readLong("/sys/devices/system/cpu/cpu$c/online")?.let { it != 0L } != false
        }  // missing or unreadable file ⇒ treated as online
        return Snap(now, idle, on, android.os.Process.getElapsedCpuTime())
    }

    /** Busy cores over the window between two snapshots; null without a counter. */
    fun busyCores(a: Snap, b: Snap): Double? {
        val ia = a.idleUs ?: return null; val ib = b.idleUs ?: return null
        val wallUs = (b.wallNs - a.wallNs) / 1_000.0
        if (wallUs <= 0) return null
        var busy = 0.0
        for (c in 0 until cores) {
            if (!a.online[c] || !b.online[c] || ia[c] < 0 || ib[c] < 0) continue
            // The result is clamped per core so no core counts below 0 or above 1. Example: 2000
            // µs of wall time with 500 µs idle gives 0.75.
            busy += (1.0 - (ib[c] - ia[c]) / wallUs).coerceIn(0.0, 1.0)
        }
        return busy
    }

    private fun idleUs(c: Int): Long? {
        var sum = 0L
        // One unreadable state file voids the core's whole sum, because a partial sum would
        // understate idle time.
        for (f in idleFiles[c]) sum += DeviceInfo.readLong(f.path) ?: return null
        return sum
    }

    /** This process's CPU occupancy over the window, in cores (1.0 = one full thread). */
    fun ownCores(a: Snap, b: Snap): Double {
        val wallMs = (b.wallNs - a.wallNs) / 1_000_000.0
        // Example: 1500 ms of CPU over 1000 ms of wall time gives 1.5 cores.
        return if (wallMs > 0) (b.ownCpuMs - a.ownCpuMs) / wallMs else 0.0
    }
}
