package dev.jalnonex.encbench

/**
 * Progress is an integer percent: d=3, t=8 gives "37%".
 */
context(viewModel: MainViewModel)
internal suspend fun generateSynthetic(preset: Synthetic.Preset): SequenceMeta = Synthetic.generate(preset, viewModel.store) { d, t ->
    viewModel.post { viewModel.setSeqState(preset.meta, "${d * 100 / t}%") }
}
