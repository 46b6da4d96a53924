/*
 * Wraps fmtMbps as a separate singleton Function1 taking kbps.
 */
package dev.jalnonex.encbench

internal object ResultsScreenCompareCardFmtMbps : Function1<Double, String> {
    override fun invoke(kbps: Double): String = fmtMbps(kbps)
}
