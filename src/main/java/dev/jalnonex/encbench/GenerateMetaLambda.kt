package dev.jalnonex.encbench

context(viewModel: MainViewModel)
/**
 * Progress is an integer percent: d=3, t=8 gives "37%".
 */
internal suspend fun GenerateMetaLambda(preset: Synthetic.Preset): SequenceMeta = Synthetic.generate(preset, viewModel.store) { d, t ->
                viewModel.post { viewModel.setSeqState(preset.meta, "${d * 100 / t}%") }
            }
