package dev.jalnonex.encbench

/** The server's results. */
suspend fun MainViewModel.loadServerResults(): ServerResults = ResultsData.server()
