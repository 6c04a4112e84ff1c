/*
 * Holds an HTTP status and raw body bytes, with UTF-8 text and 2xx-success views.
 */
package app.zaldavio.core

/** A transport-agnostic HTTP response. */
data class HttpResponse(val status: Int, val body: ByteArray) {
    val text: String get() = body.toString(Charsets.UTF_8)

    /**
     * Only 200–299 count: 204 succeeds, 304 fails.
     */
    val isSuccess: Boolean get() = status in 200..299
}
