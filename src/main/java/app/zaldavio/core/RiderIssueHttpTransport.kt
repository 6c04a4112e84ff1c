/*
 * Implements the rider issue operations as authenticated JSON requests to the app service's base
 * URL. Every method goes through call, which adds the bearer token and sends the request. call
 * turns a missing token, a 401 or any other non-2xx reply into a failed Result wrapping a
 * RiderIssueError. Reply text is parsed by RiderIssueWire, and comment and close return a fresh
 * fetch of the thread. token and riderLogin are read on each request.
 */
package app.zaldavio.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException

/** [RiderIssueTransport] over [HttpClient] against the app service's `/api/issues`. */
class RiderIssueHttpTransport(
    private val net: HttpClient,
    private val token: () -> String?,
    private val riderLogin: () -> String?,
) : RiderIssueTransport {

    /**
     * mapCatching turns a parse exception into a failed Result instead of throwing it.
     */
    override suspend fun list(): Result<List<RiderIssue>> =
        call("GET", PATH).mapCatching { RiderIssueWire.list(it) }

    override suspend fun thread(id: String): Result<RiderIssue> =
        call("GET", "$PATH/$id").mapCatching { RiderIssueWire.item(it, riderLogin()) }

    override suspend fun file(title: String, body: String): Result<RiderIssue> {
        val json = buildJsonObject { put("title", title); put("body", body) }.toString()
        return call("POST", PATH, json).mapCatching { RiderIssueWire.created(it, title, body) }
    }

    // Comment and close replies carry no issue, so the updated thread is fetched afterwards.
    override suspend fun comment(id: String, text: String): Result<RiderIssue> {
        val json = buildJsonObject { put("body", text) }.toString()
        // The reply text is ignored. If the follow-up fetch fails, that failure is returned even
        // though the comment was already sent.
        return call("POST", "$PATH/$id/comments", json).fold({ thread(id) }, { Result.failure(it) })
    }

    override suspend fun close(id: String): Result<RiderIssue> =
        call("POST", "$PATH/$id/close").fold({ thread(id) }, { Result.failure(it) })

    /** One request; the reply text on 2xx, otherwise a [RiderIssueThrowable] or the transport's own failure. */
    private suspend fun call(method: String, path: String, json: String? = null): Result<String> {
        // Without a token the call fails as SignedOut and no request is sent.
        val t = token() ?: return fail(RiderIssueError.SignedOut)
        val headers = buildMap {
            put("Authorization", "Bearer $t")
            put("Accept", "application/json")
            // The Content-Type header is added only when there is a body, so GETs and the close
            // POST send none.
            if (json != null) put("Content-Type", "application/json; charset=utf-8")
        }
        val resp = try {
            net.send(HttpRequest(method, "${ZaldavioAppConfig.baseURL}$path", headers, json?.encodeToByteArray()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still cancels, instead of the
            // cancellation becoming a failed Result.
            throw e
        } catch (e: Throwable) {
            return Result.failure(e) // riderIssueError() reads it as a server error
        }
        // 401 is tested before isSuccess so it maps to SignedOut rather than Server.
        if (resp.status == 401) return fail(RiderIssueError.SignedOut)
        // When the body yields no error text, the message is e.g. "HTTP 500".
        if (!resp.isSuccess) return fail(RiderIssueError.Server(RiderIssueWire.errorText(resp.text) ?: "HTTP ${resp.status}"))
        return Result.success(resp.text)
    }

    private fun fail(error: RiderIssueError): Result<String> = Result.failure(RiderIssueThrowable(error))

    companion object {
        const val PATH = "/api/issues"
    }
}
