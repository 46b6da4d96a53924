/*
 * Lets callers hold the full-mode switch as a plain () -> Unit value.
 */
package dev.jalnonex.encbench

// Bound reference to MainViewModel.setFull().
internal class SetFullRef(
  private val receiver: MainViewModel,
) : () -> Unit {
  override operator fun invoke() {
    return receiver.setFull()
  }
}
