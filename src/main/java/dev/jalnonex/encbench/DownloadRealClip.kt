package dev.jalnonex.encbench

context(viewModel: MainViewModel)
internal suspend fun downloadRealClip(meta: SequenceMeta, prefix: String) {
    // Each status updates the sequence state and the prefixed banner, e.g.
    // "prefix st".
    viewModel.store.download(meta) { st ->
        viewModel.post { viewModel.setSeqState(meta, st); viewModel.setRealDownload("$prefix $st") }
    }
}
