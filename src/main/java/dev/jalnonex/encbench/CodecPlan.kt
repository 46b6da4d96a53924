package dev.jalnonex.encbench

import org.json.JSONArray
import org.json.JSONObject

/**
 * The codec/QP points a run will test on this device. mime + qpScale identify the
 * QP axis so QP values have comparable meaning across codecs.
 */
data class CodecPlan(val mime: String, val id: String, val label: String, val qp: List<Int>, val qpScale: String) {
    /**
     * The label is left out of the JSON, and the QP points keep their given order.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("mime", mime)
        .put("qp_points", JSONArray(qp)).put("qp_scale", qpScale)
}
