package dev.jalnonex.encbench

internal suspend fun downloadSequence(viewModel: MainViewModel, meta: SequenceMeta) {
    // Every progress status reaches the sequence state through post, not inline.
    viewModel.store.download(meta) { st -> viewModel.post { viewModel.setSeqState(meta, st) } }
}
