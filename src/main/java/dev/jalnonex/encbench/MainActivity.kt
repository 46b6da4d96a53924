package dev.jalnonex.encbench

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so it survives
     * configuration changes and every tab sees the same instance.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A fresh launch may itself come from an encbench://key link; not on recreation.
        if (savedInstanceState == null) handleLink(intent)
        setContent {
            EncBenchTheme { App(vm) }
        }
    }

    /** Warm start via the encbench://key/<CODE> deep link. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "encbench" && uri.host == "key")
            uri.lastPathSegment?.let { vm.activateKey(it) }
    }
}

@Composable
fun App(vm: MainViewModel) {
    var tab by rememberSaveable { mutableIntStateOf(Tab.TEST.ordinal) }
    // Keep the screen awake (and dim) only while a test is actually running.
    RunningEffects(vm.running)
    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t.ordinal,
                        onClick = { tab = t.ordinal },
                        icon = { Icon(t.icon, null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when (Tab.entries[tab]) {
                Tab.TEST -> TestScreen(
                    vm,
                    onOpenTools = { tab = Tab.TOOLS.ordinal },
                    onOpenResults = { tab = Tab.RESULTS.ordinal },
                )
                Tab.RESULTS -> ResultsScreen(vm)
                Tab.TOOLS -> ToolsScreen(vm)
            }
        }
    }
}

/**
 * While [running]: dim the window to 20 % brightness and keep it on so the display can't be turned
 * off mid-benchmark. Restores the preferred brightness and allows sleep again once done.
 */
@Composable
private fun RunningEffects(running: Boolean) {
    val view = LocalView.current
    // The cast yields null when the context is not an Activity; keepScreenOn still applies, but
    // the brightness is left unchanged.
    val activity = LocalContext.current as? Activity
    // Keyed on running, the effect reruns each time the flag flips and applies either the running
    // or the idle state.
    DisposableEffect(running) {
        view.keepScreenOn = running
        activity?.window?.let { w ->
            w.attributes = w.attributes.apply {
                // BRIGHTNESS_OVERRIDE_FULL is 1.0f, so running gives 0.2f;
                // BRIGHTNESS_OVERRIDE_NONE hands control back to the user's preference.
                screenBrightness =
                    if (running) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL * 0.20f
                    else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
        onDispose { }
    }
}
