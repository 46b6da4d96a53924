/*
 * Holds one packed file's format, URL, byte size and SHA-256 as a JSON object.
 */
package dev.jalnonex.encbench

import org.json.JSONObject

data class Packed(val format: String, val url: String, val bytes: Long, val sha256: String) {
    fun toJson() = JSONObject()
        .put("format", format).put("url", url).put("bytes", bytes).put("sha256", sha256)
}
