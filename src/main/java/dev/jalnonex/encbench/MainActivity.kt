package dev.jalnonex.encbench

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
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
        // The intent property still holds the launch intent, so the new one is passed directly.
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Other schemes and hosts are ignored.
        if (uri.scheme == "encbench" && uri.host == "key")
            // A link with no path segment is ignored.
            uri.lastPathSegment?.let { vm.activateKey(it) }
    }
}
