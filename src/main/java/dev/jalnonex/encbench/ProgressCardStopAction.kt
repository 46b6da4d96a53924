package dev.jalnonex.encbench

/** Bound reference that stops the current run on [vm]. */
fun ProgressCardStopAction(vm: MainViewModel): () -> Unit = vm::stop
