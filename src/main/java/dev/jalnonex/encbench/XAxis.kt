package dev.jalnonex.encbench

import kotlin.math.ln

/** Maps values on the X axis to screen positions, linearly or on a log scale. */
internal class XAxis(val ticks: List<Double>, val min: Double, val max: Double, val log: Boolean) {
    fun pos(v: Double, left: Float, right: Float): Float {
        // A degenerate range puts every value at the midpoint.
        if (max <= min) return (left + right) / 2
        // Log mode needs positive v and min. With min 1, max 100 and v 10, the value lands
        // halfway.
        val x = if (log) ln(v) - ln(min) else v - min
        val span = if (log) ln(max) - ln(min) else max - min
        return (left + (right - left) * (x / span)).toFloat()
    }
}
