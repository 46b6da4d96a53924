package dev.jalnonex.encbench

/**
 * Keys are plan ids and mode labels; duplicate keys keep the last entry.
 */
internal suspend fun gridCodecCounts(viewModel: MainViewModel): Map<String, Map<String, Int>> =
    // Per codec plan, per grid mode: total number of grid points over all of the plan's encoders
    viewModel.gridCodecs.associate { (plan, encoders) ->
        plan.id to Grid.FULL.associate { mode ->
            mode.label to encoders.sumOf { info -> Grid.points(plan, info, mode).size }
        }
    }
