package dev.jalnonex.encbench

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ToolsScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { vm.sampleTelemetry() }
    // Listed again when a run ends or a log line (such as an upload's) arrives.
    val runs = remember(vm.running, vm.log.size) { Runs.list(ctx) }
    val small = MaterialTheme.typography.bodySmall

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Tools", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

        val update = vm.update
        ChartCard("Version ${BuildInfo.VERSION}", update?.let { "Version ${it.versionName} is available." }) {
            if (update != null) Button(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url))) }) {
                Text("Get ${update.versionName}")
            }
        }

        ChartCard("Tester key", "With a key, each finished run is uploaded for comparison with other phones.") {
            OutlinedTextField(vm.testerKey, UpdateTesterKeyRef(vm), label = { Text("Tester key") }, singleLine = true)
        }

        ChartCard("Real footage", "Camera clips to test on, beside the synthetic content.") {
            vm.downloadBanner?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            vm.realSequences.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.meta.label + item.state.ifEmpty { null }?.let { " · $it" }.orEmpty(),
                        Modifier.weight(1f), style = small)
                    if (item.state == "" || item.state == "error") TextButton(onClick = { vm.download(item.meta) }) {
                        Text("Download")
                    }
                }
            }
            WrapRow {
                OutlinedButton(onClick = LoadManifestRef(vm)) { Text("Load list") }
                if (vm.realSequences.any { it.state != "ready" })
                    OutlinedButton(onClick = vm::downloadAll, enabled = vm.downloadBanner == null) { Text("Download all") }
            }
        }

        ChartCard("Capabilities", "This phone and what its encoders report, as one JSON file.") {
            OutlinedButton(onClick = { scope.launch { vm.shareCapabilities(ctx::startActivity) } }) {
                Text("Share capabilities")
            }
        }

        ChartCard("Runs", if (runs.isEmpty()) "No runs yet." else null) {
            runs.forEach { dir ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(dir.name, style = small)
                        Text(Runs.status(dir), style = small, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { scope.launch { vm.shareRun(dir, ctx::startActivity) } }) { Text("Share") }
                }
            }
        }

        vm.telemetry?.let { s ->
            ChartCard("Telemetry") {
                Text("Thermal status: ${Telemetry.thermalName(s.thermalStatus)}", style = small)
                Text("Battery: ${s.batteryTempC?.let { "$it °C" } ?: "–"} · ${s.batteryLevel}%", style = small)
                Text("Current: ${s.currentUa?.let { "${it / 1000} mA" } ?: "–"}", style = small)
            }
        }
    }
}
