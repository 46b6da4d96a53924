/*
 * Holds the application version string as a compile-time constant.
 */
package dev.jalnonex.encbench

/** Application version. */
object BuildInfo {
    const val VERSION: String = "0.5.2"
}
