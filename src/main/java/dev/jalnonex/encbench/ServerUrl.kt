package dev.jalnonex.encbench

/**
 * [url] as written, or, when the `encbench.server` setting (a JVM system property such as
 * http://127.0.0.1:8765) is set, with its scheme and host replaced by that server.
 */
internal fun serverUrl(url: String): String {
    val server = System.getProperty("encbench.server") ?: return url
    // Scheme and host end at the first slash after "://"; the path and query stay.
    return server.trimEnd('/') + url.substring(url.indexOf('/', url.indexOf("://") + 3))
}
