/*
 * Builds the results tab. It merges this phone's stored results with results fetched from a
 * server, and lets the user pick a sequence, codec, encoder and which resolutions and frame rates
 * are visible, all through chips. ResultsScreen keeps these picks in saveable state. It narrows
 * the point list step by step: sequence, then codec, then encoder, then the newest run's sweep
 * method, then visible modes. Each card then receives its own slice of what is left. Mode
 * visibility is read from the view model, so the filter chips, the cards and the comparison all
 * use the same hidden heights and frame rates.
 */
package dev.jalnonex.encbench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// -------------------------------------------------------------------------------- filters

/** Lists the supported modes not measured yet and the modes this phone's encoders lack. */
@Composable
private fun ModeCoverage(vm: MainViewModel, codec: CodecPlan, measured: Set<String>) {
    val supported = vm.supportedModes(codec.id)
    // With no supported modes known for this codec, nothing is shown at all, not even the list of
    // unsupported modes.
    if (supported.isEmpty()) return
    // Untested means supported but absent from the measured set. With supported 1080p30 and 720p30
    // and only 720p30 measured, the first line lists 1080p30.
    val untested = supported.filter { it !in measured }
    // Unsupported labels come from Grid.FULL, so a mode outside that grid never appears in this
    // list.
    val unsupported = Grid.FULL.map { it.label }.filter { it !in supported }
    listOfNotNull(
        untested.takeIf { it.isNotEmpty() }?.let { "Not measured yet: ${it.joinToString()} (run Full or Custom test)" },
        unsupported.takeIf { it.isNotEmpty() }?.let { "Not supported by this phone's ${codec.label} encoders: ${it.joinToString()}" },
    ).forEach {
        // At most two lines are drawn, and a line is left out when its list is empty.
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Converts kilobits to megabits by dividing by 1000, so 2500 kbps gives 2.5.
 */
private fun mbps(kbps: Double) = kbps / 1000.0

/** Axis and column label for one sweep value: a QP, a quality setting or a bitrate target in kbps. */
private fun rateLabel(method: String, v: Double) =
    if (method == "qp") "QP ${v.toInt()}"
    else if (method == "quality") "q ${v.toInt()}"
    else "${fmtMbps(v / 1000.0)}M"

// -------------------------------------------------------------------------------- screen

@Composable
fun ResultsScreen(vm: MainViewModel) {
    // Keyed on Unit, so this runs when the screen enters composition rather than on every
    // recomposition. Server results are fetched only if none are held yet, while local results are
    // always reloaded.
    LaunchedEffect(Unit) {
        vm.refreshLocalResults()
        if (vm.serverResults == null) vm.refreshServerResults()
    }

    val server = vm.serverResults
    val serverPoints = server?.points.orEmpty()
    // Local points come first, but the order does not matter here because the values below are
    // deduplicated and sorted.
    val allPoints = vm.localResults + serverPoints

    // Sorted alphabetically, so the sequence chip order stays stable across refreshes.
    val sequences = allPoints.map { it.sequence }.distinct().sorted()
    var showSequence by rememberSaveable { mutableStateOf<String?>(null) }
    // The user's choice is used only while it still has points. Otherwise the sequence of the
    // newest local run is used, and failing that the first sequence in sorted order.
    val sequence = showSequence.takeIf { it in sequences }
        ?: vm.localResults.maxByOrNull { it.run }?.sequence ?: sequences.firstOrNull()

    // Every view below depends on these per-sequence lists, so switching sequence changes codecs,
    // encoders and cards together.
    val localPoints = vm.localResults.filter { it.sequence == sequence }
    val serverPointsForSequence = server?.let {
        // A copy of the server results, keeping generatedAt and the device names but holding only
        // this sequence's points.
        ServerResults(it.generatedAt, it.devices, it.points.filter { p -> p.sequence == sequence })
    }
    val allForSequence = localPoints + serverPointsForSequence?.points.orEmpty()

    // Keeps Grid.CODECS order, and lists only codecs with at least one local or server point for
    // the sequence.
    val codecs = Grid.CODECS.filter { plan -> allForSequence.any { it.codec == plan.id } }
    var codecName by rememberSaveable { mutableStateOf<String?>(null) }
    // Falls back to the first listed codec when the saved name has no points here. A null codec
    // means there are no points at all for the sequence.
    val codec = codecs.firstOrNull { it.id == codecName } ?: codecs.firstOrNull()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Results", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

        // This empty state shows only when neither local nor server results hold any point.
        if (codec == null) {
            Text(
                "No results yet. Run a test on the Test tab; charts of this phone and of every " +
                    "phone that sent results appear here.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // The sequence chips are hidden when only one sequence exists. The synthetic sequence
            // gets a readable label.
            if (sequences.size > 1) {
                WrapRow {
                    sequences.forEach {
                        // Setting showSequence recomposes the whole screen, and the codec and
                        // encoder are then re-picked from the new sequence's points.
                        FilterChip(selected = it == sequence, onClick = { showSequence = it },
                            label = { Text(if (it == Grid.SYNTHETIC) "synthetic" else it) })
                    }
                }
            }
            WrapRow {
                codecs.forEach {
                    FilterChip(selected = it == codec, onClick = { codecName = it.id },
                        label = { Text(it.label) })
                }
            }

            // ---- Encoder choice, when this phone has results from more than one
            val localForCodec = localPoints.filter { it.codec == codec.id }
            val encoderNames = localForCodec.map { it.encoder }.distinct()
            // Keyed on the codec id, so the saved encoder choice resets whenever the codec
            // changes.
            var encoderName by rememberSaveable(codec.id) { mutableStateOf<String?>(null) }
            // Encoder names keep the order of first appearance in the local points, and the first
            // one is the default.
            val encoder = encoderNames.firstOrNull { it == encoderName } ?: encoderNames.firstOrNull()
            // Only this phone's encoders are offered. Server points from other phones do not add
            // chips.
            if (encoderNames.size > 1) {
                WrapRow {
                    encoderNames.forEach { name ->
                        FilterChip(selected = name == encoder, onClick = { encoderName = name }, label = { Text(name) })
                    }
                }
            }
            val serverForCodec = serverPointsForSequence?.points.orEmpty().filter { it.codec == codec.id }
            // The filter chips cover modes found locally or on the server for this codec,
            // including other phones' modes, so CompareCard can be filtered by the same chips.
            ModeFilters(vm, Grid.FULL.filter { mode -> (localForCodec + serverForCodec).any { it.mode == mode.label } })
            val encoderPoints = localForCodec.filter { it.encoder == encoder }
            // Only the sweep method of the newest run is charted.
            val latest = encoderPoints.maxByOrNull { it.run }
            // Mixing a QP sweep with a bitrate sweep would put incompatible x values on one axis.
            // So points from older runs of a different method are dropped.
            val sweep = encoderPoints.filter { it.method == latest?.method }
            // Coverage is computed from the whole sweep below, so hiding a mode does not make it
            // appear unmeasured.
            val points = sweep.filter { vm.modeVisible(it.mode) }
            val measured = sweep.map { it.mode }.toSet()
            ModeCoverage(vm, codec, measured)
            // An empty sweep means this phone has no local points for the codec. In that case the
            // charts are skipped, but the temperature and comparison cards still run.
            if (sweep.isEmpty()) {
                Text(
                    "This phone has no ${codec.label} results yet.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else if (points.isEmpty()) {
                Text("No points for the selected resolutions and frame rates.", style = MaterialTheme.typography.bodyMedium)
            } else {
                // ---- 1. Bitrate produced at each setting
                BitrateCard(codec, encoder.orEmpty(), points)

                // ---- 2. Quality at each bitrate (server-scored)
                QualityCard(codec, serverPointsForSequence?.points.orEmpty()
                    .filter { it.device == vm.installId && it.codec == codec.id && it.encoder == encoder && vm.modeVisible(it.mode) })

                // ---- 3. Did it keep up live
                RealtimeCard(points)
            }

            // ---- 4. Battery temperature during the newest run
            sweep.maxOfOrNull { it.run }?.let { run -> TemperatureCard(points.filter { it.run == run }) }

            // ---- 5. This phone against other phones
            CompareCard(vm, codec, serverPointsForSequence, localPoints)
        }

        // Shown whether or not any codec has results, so Refresh stays reachable from the empty
        // state.
        ServerLine(vm, serverPointsForSequence)
    }
}

/** Chips that show or hide heights and frame rates; left out when there is nothing to choose. */
@Composable
private fun ModeFilters(vm: MainViewModel, modes: List<GridMode>) {
    val heights = modes.map { it.height }.distinct().sorted()
    val fpss = modes.map { it.fps }.distinct().sorted()
    // With a single height and a single frame rate, there is nothing to filter, so no chips are
    // drawn.
    if (heights.size < 2 && fpss.size < 2) return
    // Each row appears only when it has at least two choices. The full list of heights or rates is
    // passed to the toggle along with the tapped value.
    if (heights.size > 1) WrapRow {
        heights.forEach { height ->
            ModeFilterCheck("${height}p", height !in vm.hiddenHeights) { vm.toggleHeight(height, heights) }
        }
    }
    if (fpss.size > 1) WrapRow {
        fpss.forEach { fps -> ModeFilterCheck("$fps fps", fps !in vm.hiddenFps) { vm.toggleFps(fps, fpss) } }
    }
}

/**
 * The check icon is shown only on selected chips, so a hidden mode reads as an unticked chip.
 */
@Composable
private fun ModeFilterCheck(label: String, checked: Boolean, toggle: () -> Unit) =
    FilterChip(
        selected = checked, onClick = toggle, label = { Text(label) },
        leadingIcon = if (checked) {
            { Icon(Icons.Filled.Check, contentDescription = null) }
        } else null,
    )

// -------------------------------------------------------------------------------- cards

@Composable
private fun BitrateCard(codec: CodecPlan, encoder: String, points: List<ResultPoint>) {
    // Series follow Grid.FULL order, so colours and legend stay the same across codecs.
    val labels = Grid.FULL.map { it.label }.filter { label -> points.any { it.mode == label } }
    // All points share one method, because ResultsScreen passes only the newest run's sweep
    // method.
    val method = points.first().method
    val series = labels.map { label ->
        ChartSeries(
            label,
            modeColor(label),
            points.filter { it.mode == label && it.kbps != null }.map { it.value.toDouble() to mbps(it.kbps!!) },
        )
    }
    // The sorted distinct values become the columns of the non-bitrate table.
    val settings = points.map { it.value }.distinct().sorted()
    // A bitrate sweep gets one row per point, ordered by mode and then highest target first. Other
    // methods get a grid with one row per mode and a dash where a mode lacks that setting.
    val table = if (method == "bitrate") {
        listOf(listOf("Mode", "Target Mbps", "Produced Mbps")) +
            points.sortedWith(compareBy<ResultPoint> { labels.indexOf(it.mode) }.thenByDescending { it.value })
                .map {
                    // The target is stored in kbps and shown in Mbps, so 8000 becomes
                    // fmtMbps(8.0).
                    listOf(
                        it.mode,
                        fmtMbps(it.value / 1000.0),
                        it.kbps?.let { kbps -> fmtMbps(mbps(kbps)) } ?: "–",
                    )
                }
    } else {
        // One column per sweep value, in ascending order.
        listOf(listOf("Mbps") + settings.map { rateLabel(method, it.toDouble()) }) +
            labels.map { label ->
                listOf(label) + settings.map { setting ->
                    points.find { it.mode == label && it.value == setting }?.kbps?.let { fmtMbps(mbps(it)) } ?: "–"
                }
            }
    }
    // The title, subtitle, x title and log x axis all depend on the method. Only a bitrate sweep
    // uses a log x axis, because its targets span several orders of magnitude.
    ChartCard(
        if (method == "qp") "Bitrate at each QP"
        else if (method == "quality") "Bitrate at each quality setting"
        else "Bitrate reached for each target",
        "${codec.label} · $encoder · " + if (method == "bitrate")
            "target against the bitrate produced; points on the diagonal hit their target."
        else "Mbps on a log scale. Efficiency needs quality too: PSNR, SSIM and VMAF below.",
        table,
    ) {
        LineChart(
            series, { rateLabel(method, it) }, ::fmtMbps, yLog = true, xLog = method == "bitrate",
            xTitle = if (method == "qp") "QP set on the encoder · lower = higher quality"
            else if (method == "quality") "Quality setting · higher = better"
            else "Target bitrate (no QP control on this encoder)",
            yTitle = "Mbps produced",
        )
    }
}

@Composable
private fun QualityCard(codec: CodecPlan, serverPoints: List<ResultPoint>) {
    // Each metric carries its value getter and a digits pair: the first number is for the table
    // and the second for the axis. For example, SSIM shows 4 decimals in the table and 3 on the
    // axis.
    val metrics = listOf(
        Triple("PSNR", { p: ResultPoint -> p.psnr }, Pair(2, 0)),
        Triple("SSIM", { p: ResultPoint -> p.ssim }, Pair(4, 3)),
        Triple("VMAF", { p: ResultPoint -> p.vmaf }, Pair(1, 0)),
    )
    // Not keyed, so the chosen metric survives changes of codec and encoder.
    var metricName by rememberSaveable { mutableStateOf("PSNR") }
    // Falls back to the first metric when the chosen one has no values here.
    val (name, quality, digits) = metrics
        .find { it.first == metricName && serverPoints.any { p -> it.second(p) != null } }
        ?: metrics.first()
    // A point is charted only if it has both a bitrate and a value for the chosen metric.
    val scored = serverPoints.filter { it.kbps != null && quality(it) != null }
    val labels = Grid.FULL.map { it.label }.filter { label -> scored.any { it.mode == label } }
    ChartCard(
        "Quality at each bitrate",
        if (scored.isEmpty()) "Appears once the server has scored this phone's ${codec.label} streams " +
            "against the source. Streams are uploaded with the tester key."
        else "${codec.label} · higher and further left is more efficient · measured against the source",
        if (scored.isEmpty()) null else listOf(
            listOf("Mode", "Mbps", if (name == "PSNR") "PSNR dB" else name),
        ) + scored.sortedWith(compareBy<ResultPoint> { labels.indexOf(it.mode) }.thenBy { it.kbps })
                .map {
                    // Non-null is guaranteed by the scored filter above.
                    val value = quality(it)!!
                    listOf(it.mode, fmtMbps(mbps(it.kbps!!)), EncodeSession.fmt(value, digits.first))
                },
    ) {
        // With nothing scored, the card shows only its explanation, with no table, chart or metric
        // chips.
        if (scored.isNotEmpty()) {
            val series = labels.map { label ->
                ChartSeries(
                    label,
                    modeColor(label),
                    scored.filter { it.mode == label }.map { mbps(it.kbps!!) to quality(it)!! },
                )
            }
            LineChart(
                series,
                { "${fmtMbps(it)}M" },
                { EncodeSession.fmt(it, digits.second) },
                xLog = true,
                xTitle = "Mbps produced",
                yTitle = if (name == "PSNR") "PSNR dB" else name,
            )
            WrapRow {
                // A metric chip is disabled when no point has that metric, which matches the
                // fallback used when picking the metric.
                metrics.forEach { (label, value, _) ->
                    FilterChip(selected = label == name, onClick = { metricName = label }, label = { Text(label) },
                        enabled = serverPoints.any { value(it) != null })
                }
            }
        }
    }
}

@Composable
private fun RealtimeCard(points: List<ResultPoint>) {
    val labels = Grid.FULL.map { it.label }.filter { label -> points.any { it.mode == label } }
    // QP rows sort by ascending value. Any other method sorts by descending value.
    val method = points.first().method
    // One row per mode, highest bitrate first: ascending QP, or descending target.
    val byMode = labels.map { label ->
        points.filter { it.mode == label }
            .sortedWith(compareBy<ResultPoint> { if (method == "qp") it.value else -it.value })
    }
    // Compares each mode's full list of settings. If every mode ran the same settings, the columns
    // can be labelled with real values.
    val settings = byMode.map { row -> row.map { it.value } }.distinct()
    val sameSettings = settings.size == 1
    val settingColumns = if (sameSettings) {
        // Otherwise the columns are just positions: with rows of 4 and 6 points the headers are L1
        // to L6, and shorter rows leave blank cells.
        byMode.first().map { rateLabel(method, it.value.toDouble()) }
    } else {
        (1..byMode.maxOf { it.size }).map { "L$it" }
    }
    ChartCard(
        "Did it keep up live?",
        "✓ every frame on time · ! frames dropped · ✕ failed" +
            if (sameSettings) "" else " · L1 = highest bitrate target",
    ) {
        StatusTable(labels, settingColumns) { row, col ->
            val point = byMode[row].getOrNull(col) ?: return@StatusTable null
            // Failure wins over drops. A point passes only with no dropped frames and at least the
            // planned count delivered.
            when {
                point.status != "ok" -> StatusCell(CellStatus.CRITICAL, "✕")
                // Otherwise the count is the larger of dropped frames and the shortfall. For
                // example, 0 dropped with 290 of 300 frames out shows "! 10".
                point.dropped <= 0 && point.framesOut >= point.planned -> StatusCell(CellStatus.GOOD, "✓")
                else -> StatusCell(CellStatus.WARNING, "! ${maxOf(point.dropped, point.planned - point.framesOut)}")
            }
        }
    }
}

@Composable
private fun TemperatureCard(points: List<ResultPoint>) {
    val colors = LocalChartColors.current
    // Points without a battery reading are skipped. The x value is the run order plus one, so the
    // first point is labelled "#1".
    val series = points.sortedBy { it.order }.mapNotNull { p ->
        (p.batteryC ?: return@mapNotNull null).let { (p.order + 1).toDouble() to it }
    }
    // A single reading cannot form a line, so the card is left out.
    if (series.size < 2) return
    ChartCard(
        "Battery temperature during the run",
        "°C after each point, in the order they ran",
    ) {
        LineChart(listOf(ChartSeries("Battery", colors.series[0], series)), { "#${it.toInt()}" },
            { EncodeSession.fmt(it, 0) }, height = 180.dp,
            xTitle = "Test point, in the order they ran", yTitle = "Battery °C")
    }
}

@Composable
private fun CompareCard(vm: MainViewModel, codec: CodecPlan, server: ServerResults?, localPoints: List<ResultPoint>) {
    val colors = LocalChartColors.current
    // Only QP sweep points are compared.
    val others = server?.points.orEmpty().filter { it.codec == codec.id && it.device != vm.installId && it.method == "qp" }
    val mine = localPoints.filter { it.codec == codec.id && it.method == "qp" }
    // Only modes that are visible and have QP points from this phone or another phone are offered.
    val modes = Grid.FULL.map { it.label }.filter { label -> vm.modeVisible(label) && (others + mine).any { it.mode == label } }
    // The chosen resolution resets when the codec changes.
    var chosen by rememberSaveable(codec.id) { mutableStateOf<String?>(null) }
    // A chosen mode that is hidden or has no points falls back to the first offered one.
    val mode = chosen.takeIf { it in modes } ?: modes.firstOrNull()
    val devices = others.map { it.device }.distinct()

    // The same per-QP bitrates as the lines, one column per QP.
    val table = mode?.takeIf { devices.isNotEmpty() }?.let {
        // Columns come from the codec's QP plan, not from the values measured. A QP with no point
        // shows a dash.
        val qps = codec.qp.map { qp -> "QP $qp" }
        listOf(listOf("Phone") + qps) + (
            listOf("This phone" to mine) + devices.map { device ->
                (server?.devices?.get(device) ?: device) to others.filter { it.device == device }
            }
        ).map { (name, own) ->
            listOf(name) + codec.qp.map { qp ->
                own.find { it.mode == mode && it.value == qp }?.kbps?.let { kbps -> fmtMbps(mbps(kbps)) } ?: "–"
            }
        }
    }

    // The subtitle counts other phones and pluralises, so one device reads "1 other phone".
    ChartCard(
        "Compared with other phones",
        if (devices.isEmpty()) "No other phone has sent ${codec.label} results yet."
        else "${codec.label} · Mbps at each QP · ${devices.size} other phone" +
            if (devices.size == 1) "" else "s",
        table,
    ) {
        if (mode != null && devices.isNotEmpty()) {
            WrapRow {
                modes.forEach { label ->
                    FilterChip(selected = label == mode, onClick = { chosen = label }, label = { Text(label) })
                }
            }
            // One line per other phone, all in the muted colour. The legend below collapses them
            // into a single "Other phones" entry.
            val otherLines = devices.map { device ->
                val label = server?.devices?.get(device) ?: device
                ChartSeries(
                    label, colors.muted,
                    qpLinePoints(mode, others.filter { it.device == device }),
                    true,
                )
            }
            // This phone's line uses the first series colour, matching its legend entry.
            val mineSeries = ChartSeries("This phone", colors.series[0], qpLinePoints(mode, mine))
            LineChart(
                otherLines + mineSeries, { "QP ${it.toInt()}" }, ::fmtMbps, yLog = true,
                legend = listOf("This phone" to colors.series[0], "Other phones" to colors.muted),
                xTitle = "QP set on the encoder", yTitle = "Mbps produced",
            )
        }
    }
}

// -------------------------------------------------------------------------------- helpers

@Composable
private fun modeColor(label: String): Color {
    val colors = LocalChartColors.current.series
    // An unknown label makes indexOfFirst return -1, which is clamped to 0. Modes past the
    // palette's end share its last colour.
    return colors[Grid.FULL.indexOfFirst { it.label == label }.coerceIn(0, colors.lastIndex)]
}

/** One resolution's points of one encoder, as series coordinates (QP to Mbps). */
private fun qpLinePoints(mode: String, points: List<ResultPoint>): List<Pair<Double, Double>> {
    // Only the first encoder's points, so one curve never mixes encoders.
    val rows = points.filter { it.mode == mode && it.kbps != null }
    // Rows are filtered first, so the encoder comes from the first row that has a bitrate for this
    // mode.
    val encoder = rows.firstOrNull()?.encoder
    return rows.filter { it.encoder == encoder }.map { it.value.toDouble() to mbps(it.kbps!!) }
}

@Composable
private fun ServerLine(vm: MainViewModel, server: ServerResults?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            when {
                // Loading takes priority over an error, and an error over the summary. With
                // nothing loaded and no error, the line is blank.
                vm.loadingServer -> "Loading results from results.example…"
                vm.serverError != null -> "Server results unavailable: ${vm.serverError}"
                server != null -> "Server: ${server.devices.size} phones" +
                    (server.generatedAt?.let { ", updated $it" } ?: "")
                else -> ""
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Refreshes both sources. The button is disabled while a server fetch is in progress.
        OutlinedButton(onClick = { vm.refreshLocalResults(); vm.refreshServerResults() }, enabled = !vm.loadingServer) {
            Text("Refresh")
        }
    }
}
