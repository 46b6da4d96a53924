/*
 * Describes one plotted series as labelled, coloured value pairs, optionally muted.
 */
package dev.jalnonex.encbench

import androidx.compose.ui.graphics.Color

class ChartSeries(
    val label: String,
    val color: Color,
    val points: List<Pair<Double, Double>>,
    val muted: Boolean = false,
)
