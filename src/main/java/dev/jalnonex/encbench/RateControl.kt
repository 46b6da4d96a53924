package dev.jalnonex.encbench

import org.json.JSONObject

/** Rate control mode. [Bitrate] uses the given bitrate (kbps); [Qp] pins a
 *  constant QP; [Quality] requests a constant quality level. */
sealed class RateControl {
    data object Bitrate : RateControl()
    data class Qp(val qp: Int) : RateControl()
    data class Quality(val quality: Int) : RateControl()

    /**
     * kbps is written only for Bitrate. Qp and Quality report their own value and ignore it.
     */
    fun toJson(kbps: Int): JSONObject = when (this) {
        is Bitrate -> JSONObject().put("method", "bitrate").put("value", kbps)
        is Qp -> JSONObject().put("method", "qp").put("value", qp)
        is Quality -> JSONObject().put("method", "quality").put("value", quality)
    }
}
