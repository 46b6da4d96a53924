package dev.jalnonex.encbench

/** State of one matrix cell. */
class StatusCell(val status: CellStatus, val text: String)
