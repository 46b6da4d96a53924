package dev.jalnonex.encbench

/** Fetch the downloadable manifest from [url]. */
suspend fun MainViewModel.fetchRemoteManifest(url: String): List<SequenceMeta> = store.fetchManifest(url)
