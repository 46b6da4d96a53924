package dev.jalnonex.encbench

import android.app.Application
import android.content.Intent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the capabilities file off Main, then launches a share intent for it. */
suspend fun MainViewModel.shareCapabilities(launch: (Intent) -> Unit) {
    // Writing the file runs on Dispatchers.IO; the launch callback then runs in the caller's
    // context.
    val file = withContext(Dispatchers.IO) { Runs.capabilitiesFile(getApplication<Application>()) }
    launch(Runs.shareIntent(getApplication<Application>(), file, "application/json"))
}
