/*
 * Holds one encoder-MIME pair from EncoderCatalog.list and derives its display strings on each
 * access.
 */
package dev.jalnonex.encbench

data class EncoderInfo(
    val name: String,
    val mime: String,
    val hardware: Boolean,
    val softwareOnly: Boolean,
    val vendor: Boolean,
) {
    val codec: String get() = EncoderCatalog.codecLabel(mime)
    /**
     * "?" means neither hardware-accelerated nor software-only.
     */
    val kind: String get() = if (hardware) "HW" else if (softwareOnly) "SW" else "?"
    val label: String get() = "$codec · $kind · $name"
}
