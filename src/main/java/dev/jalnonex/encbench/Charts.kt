/*
 * Draws the benchmark's charts in Compose: number and rate labels, a titled card with an optional
 * text table, a Canvas line chart, a colour legend, a status grid and a wrapping row layout.
 * LineChart gathers every series' x and y values and builds y ticks with logTicks or linearTicks.
 * Its x ticks come from logTicks or from the raw x values, held in an XAxis that maps values to
 * pixels. It then draws grid, labels, series and a tap tooltip in that order, so later layers
 * paint over earlier ones. Every composable reads its colours from LocalChartColors, and Legend
 * lays out its entries through WrapRow.
 */
package dev.jalnonex.encbench

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/** Mbps label for axis/legend ticks; consistent compact style. */
fun fmtMbps(v: Double): String = when {
    // Larger values get fewer decimals: 123.4 uses zero places, 12.0 uses one and then drops a
    // trailing ".0".
    v >= 100 -> EncodeSession.fmt(v, 0)
    // Below 10 the two-decimal text has trailing zeros and then a bare dot stripped, so a result
    // such as "2.00" becomes "2." and then "2", and "1.50" becomes "1.5".
    v >= 10 -> EncodeSession.fmt(v, 1).removeSuffix(".0")
    else -> EncodeSession.fmt(v, 2).trimEnd('0').trimEnd('.')
}

/** Label for a rate-control value: the QP or quality value, otherwise a kbps value shown in Mbps. */
fun rateText(method: String, value: Int): String = when (method) {
    "qp" -> "QP $value"
    "quality" -> "quality $value"
    else -> "${fmtMbps(value / 1000.0)} Mbps"
}

/** A titled card for one chart. An optional [table] is offered behind a "Show table" toggle, a
 *  text rendering of the same rows the chart shows. */
@Composable
fun ChartCard(
    title: String,
    subtitle: String? = null,
    table: List<List<String>>? = null,
    content: @Composable () -> Unit,
) {
    val c = LocalChartColors.current
    // The table toggle lives only in this card's composition and starts hidden on each new card.
    var showTable by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = c.surface,
        border = BorderStroke(1.dp, c.grid),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(
                subtitle,
                color = c.inkSecondary,
                fontSize = 13.sp,
            )
            content()
            // Row 0 is treated as a header by DataTable, so a table with only a header row offers
            // no toggle.
            if (table != null && table.size > 1) {
                TextButton(onClick = { showTable = !showTable }, modifier = Modifier.padding(0.dp)) {
                    Text(if (showTable) "Hide table" else "Show table")
                }
                if (showTable) DataTable(table)
            }
        }
    }
}

/**
 * Renders rows as weighted text columns, with row 0 styled as a SemiBold header. The first column
 * gets weight 1.6 against 1 for each other column, so in a three-column table it takes 1.6/3.6,
 * about 44% of the width.
 */
@Composable
private fun DataTable(rows: List<List<String>>) {
    val c = LocalChartColors.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        rows.forEachIndexed { i, row ->
            Row(verticalAlignment = Alignment.Top) {
                row.forEachIndexed { j, cell ->
                    Text(
                        cell,
                        modifier = Modifier.weight(if (j == 0) 1.6f else 1f),
                        color = if (i == 0) c.inkSecondary else c.ink,
                        fontSize = 12.sp,
                        fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * A small multi-series line chart drawn on a [Canvas]. [xLog]/[yLog] give logarithmic axes.
 * [legend] defaults to the series labels; pass an empty list to suppress. [series].points are sorted
 * by x before plotting; missing (NaN/non-finite) values are skipped. [height] is the plot area; a
 * [rememberTextMeasurer] labels the axes. Tapping selects an x category and shows a tooltip with
 * every series' value; tapping the same category again dismisses it.
 */
@Composable
fun LineChart(
    series: List<ChartSeries>,
    xFormat: (Double) -> String,
    yFormat: (Double) -> String,
    yLog: Boolean = false,
    xLog: Boolean = false,
    legend: List<Pair<String, Color>> = series.map { it.label to it.color },
    height: Dp = 220.dp,
    xTitle: String? = null,
    yTitle: String? = null,
) {
    val c = LocalChartColors.current
    val measurer = rememberTextMeasurer()
    // The distinct, sorted x values from all series serve both as linear x ticks and as the tap
    // targets.
    val xs = series.flatMap { s -> s.points.map { it.first } }.distinct().sorted()
    // Non-finite values are dropped, and so are values of zero or below on a log axis, since their
    // logarithm is undefined.
    val ys = series.flatMap { s -> s.points.map { it.second } }.filter { it.isFinite() && (!yLog || it > 0) }
    // With nothing plottable a placeholder is shown instead of an empty canvas.
    if (xs.isEmpty() || ys.isEmpty()) {
        Text("No data yet", color = c.inkSecondary, fontSize = 13.sp)
        return
    }
    val dataMin = ys.min(); val dataMax = ys.max()
    val yTicks = if (yLog) logTicks(dataMin, dataMax) else linearTicks(dataMin, dataMax)
    // A log x axis is used only when the smallest x is positive; otherwise the raw x values become
    // the ticks.
    val axX = if (xLog && xs.first() > 0) logTicks(xs.first(), xs.last()).let { t ->
        XAxis(t, t.first(), t.last(), true)
    } else XAxis(xs, xs.first(), xs.last(), false)
    // The y scale spans the outer ticks, not just the data.
    val yMin = yTicks.first(); val yMax = yTicks.last()

    // Keyed on series, so new data clears any open tooltip.
    val selected = remember(series) { mutableStateOf<Double?>(null) }
    val axisStyle = TextStyle(color = c.muted, fontSize = 11.sp)
    val onStyle = TextStyle(color = c.ink, fontSize = 12.sp)

    // Plot rect insets: left for y-labels, bottom for x-labels.
    val lPad = 48.dp; val rPad = 12.dp; val tPad = if (yTitle != null) 24.dp else 8.dp
    val bPad = if (xTitle != null) 44.dp else 24.dp
    // Extra height is added for each title, matching the larger pads. The plot area is therefore
    // always height minus 32dp, e.g. 188dp for the default 220dp.
    Canvas(
        Modifier.fillMaxWidth().height(height + (if (xTitle != null) 20.dp else 0.dp) + (if (yTitle != null) 16.dp else 0.dp))
            .pointerInput(xs, selected) {
                // The nearest x value is found by pixel distance, using the same x0/x1 insets as
                // the drawing code, so a tap lands on what is drawn.
                detectTapGestures { offset ->
                    val x0 = lPad.toPx(); val x1 = size.width - rPad.toPx()
                    val nearest = xs.minBy { abs(axX.pos(it, x0, x1) - offset.x) }
                    // Tapping the already selected category toggles it off; any other tap moves
                    // the selection.
                    selected.value = if (selected.value == nearest) null else nearest
                }
            },
    ) {
        val x0 = lPad.toPx(); val x1 = size.width - rPad.toPx()
        val y0 = tPad.toPx(); val y1 = size.height - bPad.toPx()
        // Maps a value to a pixel row as a fraction of the way from yMin to yMax, flipped because
        // screen y grows downward. Linear 0..10 puts 5 at the midpoint, and log 1..100 puts 10
        // there. Both tick functions return a last tick above the first, so the divisor is never
        // zero.
        fun py(v: Double): Float {
            val f = if (yLog) (ln(v) - ln(yMin)) / (ln(yMax) - ln(yMin)) else (v - yMin) / (yMax - yMin)
            return (y1 - (y1 - y0) * f).toFloat()
        }
        // Axis titles: y in the top-left corner, x centred along the bottom edge.
        if (yTitle != null) drawText(measurer.measure(yTitle, axisStyle), topLeft = Offset(0f, 0f))
        if (xTitle != null) {
            val t = measurer.measure(xTitle, axisStyle)
            drawText(t, topLeft = Offset((x0 + x1 - t.size.width) / 2f, size.height - t.size.height))
        }
        // Horizontal grid + y labels.
        for (tv in yTicks) {
            val ty = py(tv)
            drawLine(c.grid, Offset(x0, ty), Offset(x1, ty), strokeWidth = 1f)
            val l = measurer.measure(yFormat(tv), axisStyle)
            drawText(l, topLeft = Offset(x0 - l.size.width - 6.dp.toPx(), py(tv) - l.size.height / 2f))
        }
        // The x baseline is drawn in the axis colour over the grid.
        drawLine(c.axis, Offset(x0, y1), Offset(x1, y1), strokeWidth = 1f)
        // x labels, thinned by the space they need so adjacent labels never collide.
        val xt = axX.ticks
        // Every label is measured up front so the widest one sets the spacing for all of them.
        val xLabels = xt.map { measurer.measure(xFormat(it), axisStyle) }
        val labelW = xLabels.maxOf { it.size.width } + 8.dp.toPx()
        // This is the number of ticks per kept label. For example, 20 ticks, 60px labels and a
        // 540px plot give ceil(20*60/600) = 2, so every other label is drawn.
        val keepEvery = max(1, ceil(xt.size * labelW / (x1 - x0 + labelW)).toInt())
        xt.forEachIndexed { i, v ->
            if (i % keepEvery != 0 && i != xt.lastIndex) return@forEachIndexed
            // Drops a stride label that sits closer than one stride to the forced last label,
            // while the first label is kept. With 11 ticks and a stride of 3, indices 0, 3, 6 and
            // 10 are drawn, and 9 is skipped.
            if (i != xt.lastIndex && xt.lastIndex - i < keepEvery && i != 0) return@forEachIndexed
            val tx = axX.pos(v, x0, x1)
            drawLine(c.grid, Offset(tx, y0), Offset(tx, y1), strokeWidth = 1f)
            val l = xLabels[i]
            drawText(l, topLeft = Offset(tx - l.size.width / 2f, y1 + 6.dp.toPx()))
        }
        // Series, muted ones first so the coloured ones paint on top.
        for (s in series.sortedBy { !it.muted }) {
            // Sorting by x makes the path run left to right, whatever order the points were
            // supplied in.
            val pts = s.points.filter { it.second.isFinite() && (!yLog || it.second > 0) }.sortedBy { it.first }
            if (pts.isEmpty()) continue
            val col = if (s.muted) c.muted.copy(alpha = 0.6f) else s.color
            val path = Path()
            pts.forEachIndexed { idx, (xv, yv) ->
                val px = axX.pos(xv, x0, x1); val pyv = py(yv)
                if (idx == 0) path.moveTo(px, pyv) else path.lineTo(px, pyv)
            }
            drawPath(path, col, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Dots are drawn only on coloured series with 12 or fewer points. A 6dp
            // surface-coloured disc under a 4dp coloured one leaves a 2dp ring that separates the
            // dot from crossing lines.
            if (!s.muted && pts.size <= 12) pts.forEach { (xv, yv) ->
                val center = Offset(axX.pos(xv, x0, x1), py(yv))
                drawCircle(c.surface, 6.dp.toPx(), center)
                drawCircle(col, 4.dp.toPx(), center)
            }
        }

        // Tooltip for the selected category.
        val sel = selected.value
        if (sel != null) {
            val cx = axX.pos(sel, x0, x1)
            drawLine(c.axis, Offset(cx, y0), Offset(cx, y1), strokeWidth = 1f)
            // Only coloured series with a point at exactly the selected x contribute a row; the
            // others are left out of the tooltip.
            val rows = series.filter { !it.muted }
                .mapNotNull { s -> s.points.firstOrNull { it.first == sel }?.let { s to "${s.label}: ${yFormat(it.second)}" } }
            if (rows.isNotEmpty()) {
                val head = measurer.measure(xFormat(sel), onStyle.copy(fontWeight = FontWeight.SemiBold))
                val lines = rows.map { (s, text) -> s.color to measurer.measure(text, onStyle) }
                val pad = 8.dp.toPx(); val sw = 8.dp.toPx()
                // Width is the wider of the header and the widest line, where a line counts its
                // swatch, a 6dp gap and its text, plus padding on both sides.
                val w = max(head.size.width.toFloat(), lines.maxOf { it.second.size.width + sw + 6.dp.toPx() }) + 2 * pad
                val h = head.size.height + lines.sumOf { it.second.size.height } + 2 * pad
                // The tooltip opens to the right of the marker line if it fits inside the canvas,
                // and flips to the left otherwise.
                val tx = if (axX.pos(sel, x0, x1) + w + 10.dp.toPx() <= size.width) axX.pos(sel, x0, x1) + 10.dp.toPx()
                else axX.pos(sel, x0, x1) - w - 10.dp.toPx()
                // The fill is drawn first and the 1px border over it.
                drawRoundRect(c.surface, Offset(tx, y0), Size(w, h), CornerRadius(pad))
                drawRoundRect(c.axis, Offset(tx, y0), Size(w, h), CornerRadius(pad), style = Stroke(width = 1f))
                drawText(head, topLeft = Offset(tx + pad, y0 + pad))
                // Series lines stack below the header, each advancing by its own measured height.
                var ly = y0 + pad + head.size.height
                for ((col, line) in lines) {
                    drawCircle(col, sw / 2f, Offset(tx + pad + sw / 2f, ly + line.size.height / 2f))
                    drawText(line, topLeft = Offset(tx + pad + sw + 6.dp.toPx(), ly))
                    ly += line.size.height
                }
            }
        }
    }
    // A legend appears only with two or more entries, so a single series or an empty list shows
    // none.
    if (legend.size >= 2) Legend(legend)
}

/** A wrapping colour legend. */
@Composable
fun Legend(items: List<Pair<String, Color>>) {
    val c = LocalChartColors.current
    // WrapRow lets the legend entries flow onto further lines on narrow screens.
    WrapRow(hSpacing = 14.dp, vSpacing = 4.dp) {
        items.forEach { (label, col) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(col, shape = CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(label, color = c.inkSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A labelled grid of coloured status cells, each showing its text on the status colour.
 * [cell] maps (row, col) to the cell, or null to draw an empty cell with a dash.
 */
@Composable
fun StatusTable(rows: List<String>, cols: List<String>, cell: (r: Int, col: Int) -> StatusCell?) {
    val c = LocalChartColors.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // This 64dp spacer matches the row label width, so the column headers line up over the
            // 52dp cells.
            Spacer(Modifier.width(64.dp))
            cols.forEach { Text(it, color = c.muted, fontSize = 11.sp, modifier = Modifier.width(52.dp)) }
        }
        rows.forEachIndexed { i, r ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(r, color = c.inkSecondary, fontSize = 12.sp, modifier = Modifier.width(64.dp))
                cols.forEachIndexed { j, _ ->
                    val cl = cell(i, j)
                    // GOOD and empty cells share the grid background and differ only in text
                    // colour.
                    val bg = when (cl?.status) {
                        CellStatus.GOOD -> c.grid
                        CellStatus.WARNING -> c.warning
                        CellStatus.CRITICAL -> c.critical
                        null -> c.grid
                    }
                    val fg = when (cl?.status) {
                        // On warning and critical backgrounds the text colour is chosen by
                        // c.onStatus from that background.
                        CellStatus.WARNING, CellStatus.CRITICAL -> c.onStatus(bg)
                        CellStatus.GOOD -> c.inkSecondary
                        null -> c.muted
                    }
                    Box(modifier = Modifier.size(52.dp, 28.dp).background(bg, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center) {
                        Text(cl?.text ?: "–", color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** A simple wrapping row: lays [content] left-to-right and wraps lines. */
@Composable
fun WrapRow(hSpacing: Dp = 8.dp, vSpacing: Dp = 8.dp, content: @Composable () -> Unit) {
    Layout(content = content) { measurables, constraints ->
        val hSpPx = hSpacing.roundToPx(); val vSpPx = vSpacing.roundToPx()
        // Children are measured with zero minimums so they keep their natural size instead of
        // stretching to the row.
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        var y = 0; var x = 0; var lineH = 0
        val positions = placeables.map { p ->
            if (x > 0 && x + p.width > constraints.maxWidth) { y += lineH + vSpPx; x = 0; lineH = 0 }
            val pos = x to y
            x += p.width + hSpPx; lineH = max(lineH, p.height)
            pos
        }
        // The height is the last line's top plus its tallest child; with no children it is 0.
        val totalH = y + lineH
        layout(constraints.maxWidth, totalH.coerceAtLeast(0)) {
            placeables.forEachIndexed { i, p -> p.place(positions[i].first, positions[i].second) }
        }
    }
}

/**
 * Ticks for a logarithmic axis, a 1–2–5 ladder per decade clamped to the data range.
 */
private fun logTicks(lo: Double, hi: Double): List<Double> {
    val steps = listOf(1.0, 2.0, 5.0)
    // Candidate ticks run from one decade below lo to one above hi, so the searches that follow
    // always find a match. lo must be positive, which both callers ensure.
    val ticks = ((floor(log10(lo)).toInt() - 1)..(ceil(log10(hi)).toInt() + 1))
        .flatMap { e -> steps.map { it * 10.0.pow(e) } }
    // For lo 3 and hi 40, start is 2 and end is 50, giving 2, 5, 10, 20, 50. If lo and hi are both
    // exactly a tick, such as 10, end moves to the next rung, 20, so the axis has a nonzero span.
    val start = ticks.last { it <= lo }; val end = ticks.first { it >= hi }.let { if (it == start) ticks[ticks.indexOf(it) + 1] else it }
    return ticks.filter { it in start..end }
}

/** "Nice" round ticks covering [lo, hi] for a linear axis; a flat series (lo == hi) still gets a
 *  span of at least one step. */
private fun linearTicks(lo: Double, hi: Double): List<Double> {
    // A flat series spans its own magnitude, or 1 when that is smaller, so the arithmetic below
    // never takes log10(0).
    val span = if (hi > lo) hi - lo else max(abs(hi), 1.0)
    val raw = span / 4.0
    val mag = 10.0.pow(floor(log10(raw)))
    // The step is the smallest 1, 2, 5 or 10 multiple of the magnitude that covers a quarter of
    // the span. For 0 to 37, raw is 9.25 and the step is 10.
    val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * mag }.first { it >= raw }
    val start = floor(lo / step) * step
    var end = ceil(hi / step) * step
    // A flat series that sits on a step boundary gets one extra step. For lo = hi = 0 the step is
    // 0.5 and the ticks are 0 and 0.5.
    if (end <= start) end = start + step
    // The half-step tolerance keeps the final tick when repeated floating-point addition lands
    // slightly past end. For 0 to 37 this yields 0, 10, 20, 30, 40.
    return generateSequence(start) { it + step }.takeWhile { it <= end + step / 2.0 }.toList()
}
