package app.zaldavio.core

/** A transport-agnostic HTTP request. The engine builds these; the app executes them. */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)
