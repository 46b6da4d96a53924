/*
 * Lets callers hold the hardware check as a plain () -> Unit value.
 */
package dev.jalnonex.encbench

// Bound reference to MainViewModel.hwCheck().
internal class HwCheckRef(
  private val receiver: MainViewModel,
) : () -> Unit {
  override operator fun invoke() {
    return receiver.hwCheck()
  }
}
