package dev.jalnonex.encbench

import org.json.JSONObject

/**
 * org.json's put(double) throws JSONException("Forbidden numeric value") on NaN/Infinity.
 * putFinite leaves the key out for a non-finite value; putNum writes JSONObject.NULL
 * for a null or non-finite value instead.
 */
internal fun JSONObject.putFinite(key: String, v: Double): JSONObject =
    if (v.isFinite()) put(key, v) else this
/**
 * Unlike putFinite, the key stays present, holding null.
 */
internal fun JSONObject.putNum(key: String, v: Double?): JSONObject =
    put(key, if (v == null || !v.isFinite()) JSONObject.NULL else v)
