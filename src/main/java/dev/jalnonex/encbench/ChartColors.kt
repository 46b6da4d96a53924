/*
 * Bundles already-resolved colours for chart drawing: surface, ink, grid, axis, per-series palette
 * and three status fills.
 */
package dev.jalnonex.encbench

import androidx.compose.ui.graphics.Color

/** Resolved chart colours. */
class ChartColors(
    val surface: Color,
    val ink: Color,
    val inkSecondary: Color,
    val muted: Color,
    val grid: Color,
    val axis: Color,
    val series: List<Color>,
    val good: Color,
    val warning: Color,
    val critical: Color,
) {
    /**
     * Exact colour equality picks near-black text only on the warning fill; any other fill,
     * including good or critical, gets white.
     */
    fun onStatus(fill: Color): Color = if (fill == warning) Color(0xFF0B0B0B) else Color.White
}
