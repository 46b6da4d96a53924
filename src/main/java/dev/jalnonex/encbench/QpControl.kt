package dev.jalnonex.encbench

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.os.Build

/**
 * Finds the parameter keys that bound per-frame-type QP for a codec: the
 * standard ones when the codec advertises qp-bounds, otherwise the vendor
 * parameters whose names look like QP min/max bounds.
 */
object QpControl {
    /** Cache of the vendor parameter names advertised by each codec. */
    private val vendorParams = HashMap<String, List<String>>()

    private val STANDARD = listOf(
        "video-qp-i-min", "video-qp-i-max", "video-qp-p-min",
        "video-qp-p-max", "video-qp-b-min", "video-qp-b-max",
    )

    /**
     * The SDK check comes first because FEATURE_QpBounds exists only from Android 12 (S).
     */
    private fun standard(caps: MediaCodecInfo.CodecCapabilities?) =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        caps?.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_QpBounds) == true

    /** All vendor-extension parameter keys advertised by the codec (cached). */
    fun vendorParameters(name: String): List<String> = synchronized(vendorParams) {
        // This runs under the lock, so a codec is instantiated at most once per name. A failed
        // lookup caches an empty list and is not retried.
        vendorParams.getOrPut(name) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return@getOrPut emptyList()
            // Vendor parameters can be read only from a live codec instance, which is always
            // released below.
            val c = runCatching { MediaCodec.createByCodecName(name) }.getOrNull() ?: return@getOrPut emptyList()
            try {
                // Sorting gives a stable key order across calls.
                runCatching { c.supportedVendorParameters.sorted() }.getOrDefault(emptyList())
            } finally {
                c.release()
            }
        }
    }

    // vendor keys mentioning "qp" and ending in "min" or "max"
    private fun vendorKeys(name: String): List<String> =
        vendorParameters(name).filter {
            // The match ignores case.
            val k = it.lowercase()
            "qp" in k && (k.endsWith("min") || k.endsWith("max"))
        }

    /** The parameter keys that bound per-frame-type QP. Standard FEATURE_QpBounds
     *  when the codec supports it (Android 12+), else the vendor equivalents. */
    fun keys(name: String, caps: MediaCodecInfo.CodecCapabilities?): List<String> =
        if (standard(caps)) STANDARD
        else vendorKeys(name)

    /**
     * Returns null when the codec has neither standard nor vendor QP bounds.
     */
    fun method(name: String, caps: MediaCodecInfo.CodecCapabilities?): String? = when {
        standard(caps) -> "android"
        vendorKeys(name).isNotEmpty() -> "vendor"
        else -> null
    }
}
