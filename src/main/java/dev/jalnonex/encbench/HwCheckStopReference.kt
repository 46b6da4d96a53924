/*
 * Returns a bound function that calls stop on the given HwCheck.
 */
package dev.jalnonex.encbench

internal fun HwCheckStopReference(hwCheck: HwCheck): () -> Unit = hwCheck::stop
