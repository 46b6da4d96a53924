package dev.jalnonex.encbench

/**
 * One measured point. psnr, ssim and vmaf default to null and run to empty, so callers without
 * them can leave them out.
 */
data class ResultPoint(
    val device: String,
    val sequence: String,
    val codec: String,
    val encoder: String,
    val mode: String,
    val method: String,
    val value: Int,
    val kbps: Double?,
    val qpAvg: Double?,
    val framesOut: Int,
    val planned: Int,
    val dropped: Int,
    val status: String,
    val batteryC: Double?,
    val order: Int,
    val psnr: Double? = null,
    val ssim: Double? = null,
    val vmaf: Double? = null,
    val run: String = "",
) {
    /** True when the status is "ok", nothing was dropped and every planned frame came out. */
    val realtime: Boolean
        get() = status == "ok" && dropped == 0 && framesOut >= planned
}
