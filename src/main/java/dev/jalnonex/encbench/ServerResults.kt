package dev.jalnonex.encbench

/** Results downloaded from the server. */
class ServerResults(
    val generatedAt: String?,
    val devices: Map<String, String>,
    val points: List<ResultPoint>,
)
