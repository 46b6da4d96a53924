package dev.jalnonex.encbench

/** Bound reference that starts a custom run on [vm]. */
fun CustomCardStartAction(vm: MainViewModel): () -> Unit = vm::startCustom
