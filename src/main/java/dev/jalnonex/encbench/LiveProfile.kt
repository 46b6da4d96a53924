package dev.jalnonex.encbench

/** Presets for the live mode. */
enum class LiveProfile(val label: String) {
    RECORD("Record · VBR · GOP 1 s"),
    RTC("RTC · CBR · no B · GOP = loop"),
}
