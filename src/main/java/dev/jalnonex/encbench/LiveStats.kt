package dev.jalnonex.encbench

/** Live-mode counters. */
data class LiveStats(
    val phase: String,
    val elapsedSec: Double = 0.0,
    val pass: Int = 0,
    val outFps: Double = 0.0,
    val kbps: Double = 0.0,
    val latP50Ms: Double = 0.0,
    val latP95Ms: Double = 0.0,
    val dropped: Int = 0,
    val thermalStatus: Int = 0,
    val headroom: Float = Float.NaN,
    val batteryTempC: Float? = null,
)
