/*
 * Describes one raw 4:2:0 test sequence from a catalog and converts it to and from JSON. fromJson
 * resolves the sequence URL and any packed URL against an optional catalog base and lowercases
 * hashes. toJson writes the already resolved values back.
 */
package dev.jalnonex.encbench

import org.json.JSONObject
import java.net.URL
import java.util.Locale

/**
 * Catalog entry for one raw 4:2:0 sequence. [url] resolves against the catalog base
 * when one is given.
 */
data class SequenceMeta(
    val name: String,
    val sha256: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val frames: Int,
    val pixFmt: String,
    val bytes: Long,
    val url: String,
    val packed: Packed? = null,
    val category: String = "", // "" = uncategorized
) {
    /** Raw 4:2:0 bytes per frame: Y + U + V planes, no padding. */
    val frameBytes: Int get() = width * height * 3 / 2

    /**
     * For example "clip · 1920x1080@30 · 600 fr".
     */
    val label: String get() = "$name · ${width}x$height@$fps · $frames fr"

    val generated: Boolean get() = url.startsWith("generated:")

    /**
     * JSONObject.put with null removes the key, so a missing packed value or an empty category is
     * left out of the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("sha256", sha256)
        .put("width", width)
        .put("height", height)
        .put("fps", fps)
        .put("frames", frames)
        .put("pix_fmt", pixFmt)
        .put("bytes", bytes)
        .put("url", url)
        .put("packed", packed?.toJson())
        .put("category", category.ifEmpty { null })

    companion object {
        fun fromJson(o: JSONObject, baseUrl: String? = null): SequenceMeta {
            fun resolve(u: String) = if (baseUrl != null) URL(URL(baseUrl), u).toString() else u
            // Required fields use get*, so a missing key throws JSONException instead of producing
            // a partial entry.
            return SequenceMeta(
                name = o.getString("name"),
                sha256 = o.getString("sha256").lowercase(),
                width = o.getInt("width"),
                height = o.getInt("height"),
                fps = o.getInt("fps"),
                frames = o.getInt("frames"),
                pixFmt = o.getString("pix_fmt"),
                bytes = o.getLong("bytes"),
                url = resolve(o.getString("url")),
                // packed.url resolves against the same base as the sequence url.
                packed = o.optJSONObject("packed")?.let {
                    Packed(
                        format = it.getString("format"),
                        url = resolve(it.getString("url")),
                        bytes = it.getLong("bytes"),
                        sha256 = it.getString("sha256").lowercase(),
                    )
                },
                category = o.optString("category", ""),
            )
        }
    }
}
