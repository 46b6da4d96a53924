/*
 * Lets callers pass tester-key edits as a (String) -> Unit value; each call forwards the string
 * unchanged.
 */
package dev.jalnonex.encbench

// Bound reference to MainViewModel.updateTesterKey(String).
internal class UpdateTesterKeyRef(
  private val receiver: MainViewModel,
) : (String) -> Unit {
  override operator fun invoke(key: String) {
    return receiver.updateTesterKey(key)
  }
}
