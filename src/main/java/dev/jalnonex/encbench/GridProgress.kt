package dev.jalnonex.encbench

/** Grid progress for the UI. */
data class GridProgress(
    val content: String, val codec: String, val index: Int, val count: Int,
    val done: Int, val total: Int, val point: GridPoint?,
)
