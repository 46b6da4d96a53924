package dev.jalnonex.encbench

import android.app.Application
import android.content.Intent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

/** Zips [dir] off Main; the share intent is launched after. */
suspend fun MainViewModel.shareRun(dir: File, launch: (Intent) -> Unit) {
    // Zipping runs on Dispatchers.IO; the intent is launched after returning to the caller's
    // context.
    val zip = withContext(Dispatchers.IO) { Runs.zip(getApplication<Application>(), dir) }
    launch(Runs.shareIntent(getApplication<Application>(), zip, "application/zip"))
}
