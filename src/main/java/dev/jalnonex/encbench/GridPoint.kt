/*
 * Pairs a mode, encoder and rate control into one point, and derives a name built from the mode
 * label, codec, encoder and rate setting.
 */
package dev.jalnonex.encbench

/** One measured point of the benchmark grid. */
data class GridPoint(val mode: GridMode, val encoder: EncoderInfo, val rate: RateControl, val bitrateKbps: Int) {
    val name: String
        get() {
            val r = rate.toJson(bitrateKbps)
            // Any character other than letters, digits, dot, underscore or hyphen becomes an
            // underscore.
            return "${mode.label}_${encoder.codec}_${encoder.name}_${r.getString("method")}${r.get("value")}"
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
        }
}
