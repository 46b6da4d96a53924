package dev.jalnonex.encbench

import android.content.Context
import java.util.UUID

object Settings {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The tester key; empty if none is set. */
    fun testerKey(ctx: Context): String = prefs(ctx).getString("tester_key", "") ?: ""
    fun setTesterKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString("tester_key", key).apply()
    }

    /** Random per-install id, created and stored on first use. */
    fun installId(ctx: Context): String {
        // Returning the stored value keeps the id stable across calls and restarts.
        prefs(ctx).getString("install_id", null)?.let { return it }
        // The id is the first 16 hex characters of a random UUID with its dashes removed.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        prefs(ctx).edit().putString("install_id", id).apply()
        return id
    }
}
