package dev.jalnonex.encbench

/** A catalog entry plus its state. */
data class SeqItem(
    val meta: SequenceMeta,
    val state: String,
)
