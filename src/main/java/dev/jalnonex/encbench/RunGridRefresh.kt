/*
 * Grid refresh consists only of one call to refreshCodecControl.
 */
package dev.jalnonex.encbench

suspend fun MainViewModel.refreshGrid() {
    refreshCodecControl()
}
