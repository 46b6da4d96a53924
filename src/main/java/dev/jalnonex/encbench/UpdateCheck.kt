/*
 * Fetches a JSON version descriptor over HTTP and compares its version_code with the installed
 * package's long version code. It returns the new version name and APK location only when the
 * server is strictly ahead. The call blocks on network I/O, so it has to run off the main thread.
 */
package dev.jalnonex.encbench

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Checks the project server for a newer APK. */
object UpdateCheck {
    class Update(val versionName: String, val url: String)

    private const val BASE = "https://updates.example/encbench/"

    /** Returns an Update if the server's version_code exceeds the installed build, else null. */
    fun check(ctx: Context): Update? {
        val conn = URL(serverUrl("${BASE}version.json")).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000; conn.useCaches = false
            // A non-200 status becomes an IOException, and missing JSON keys throw JSONException,
            // so failures reach the caller as exceptions, never as null.
            if (conn.responseCode != 200) throw IOException("version: HTTP ${conn.responseCode}")
            val j = JSONObject(conn.inputStream.bufferedReader().readText())
            val mine = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
            // Equal codes give null: a server code of 12 against an installed 12 means no update,
            // while 13 yields an Update.
            if (j.getLong("version_code") > mine) Update(j.getString("version_name"), serverUrl(BASE + j.getString("apk"))) else null
        } finally {
            // Runs both on success and when anything above throws.
            conn.disconnect()
        }
    }
}
