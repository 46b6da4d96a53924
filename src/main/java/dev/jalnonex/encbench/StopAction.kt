package dev.jalnonex.encbench

/** Bound reference to [EncodeSession.stop]. */
fun MainViewModel.stopAction(session: EncodeSession): () -> Unit = session::stop
