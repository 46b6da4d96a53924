package dev.jalnonex.encbench

import android.app.Application

/** This install's own results. */
suspend fun MainViewModel.loadLocalResults(): List<ResultPoint> =
    ResultsData.local(getApplication<Application>(), installId)
