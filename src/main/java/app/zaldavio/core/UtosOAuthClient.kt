/*
 * Builds UTOS OAuth authorization-code requests with PKCE and parses what comes back, keeping no
 * state beyond one shared JSON decoder. A caller first opens the authorize URL built from a Pkce
 * pair and a state value. It then reads the redirect with parseCallback or parseCallbackError, and
 * trades the code plus verifier for a token through exchange, later renewing it through refresh.
 * Both of those go through send, which turns transport failures into Network errors and the JSON
 * body into a UtosToken with an absolute expiry. fetchIdentity then uses the access token, and
 * every endpoint and client value comes from UtosAuthConfig.
 */
package app.zaldavio.core

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * UTOS OAuth request/URL builder + response parser — stateless, transport-injected.
 * Builds the Authorization Code authorize URL; token exchange/refresh are
 * form-encoded POSTs; identity is an authorized GET.
 */
object UtosOAuthClient {

    /** Authorize URL carrying the PKCE code_challenge and its method. */
    fun authorizationURL(
        pkce: Pkce,
        state: String,
        scopes: String = UtosAuthConfig.scopes,
        forceConsent: Boolean = false,
    ): String? {
        // Returns null instead of a URL when UtosAuthConfig reports it is not configured, so
        // callers must handle that before opening a browser.
        if (!UtosAuthConfig.isConfigured) return null
        val items = mutableListOf(
            "client_id" to UtosAuthConfig.clientID,
            "redirect_uri" to UtosAuthConfig.redirectURI,
            "response_type" to "code",
            "scope" to scopes,
            "state" to state,
            "code_challenge" to pkce.challenge,
            "code_challenge_method" to pkce.method,
        )
        // Without forceConsent the prompt parameter is left out entirely rather than sent empty.
        if (forceConsent) items += "prompt" to "consent"
        // Keys and values go through enc, so a scope of "read user" is sent as "read%20user"
        // rather than "read+user".
        val query = items.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        return "${UtosAuthConfig.authorizeURL}?$query"
    }

    /** Pull `code` + `state` out of a redirect URL, or null if it carries no non-empty code. */
    fun parseCallback(url: String): Pair<String, String?>? {
        val q = queryItems(url)
        // An empty code such as "?code=&state=x" counts as no code and yields null, while a
        // missing state gives a null second value.
        val code = q["code"]?.takeIf { it.isNotEmpty() } ?: return null
        return code to q["state"]
    }

    /** A UTOS/OAuth error surfaced in the callback redirect, if any. */
    fun parseCallbackError(url: String): String? {
        val q = queryItems(url)
        val error = q["error"]?.takeIf { it.isNotEmpty() } ?: return null
        val description = q["error_description"]?.takeIf { it.isNotEmpty() }
        // With error=access_denied and error_description=User denied, the result is "User denied
        // (access_denied)".
        return if (description != null) "$description ($error)" else error
    }

    /**
     * Under OAuth PKCE the verifier must belong to the same Pkce whose challenge went into the
     * authorize URL, and redirect_uri must match the one sent there.
     */
    fun tokenRequest(code: String, verifier: String): HttpRequest = formPOST(
        UtosAuthConfig.tokenURL,
        mapOf(
            "grant_type" to "authorization_code",
            "client_id" to UtosAuthConfig.clientID,
            "code" to code,
            "redirect_uri" to UtosAuthConfig.redirectURI,
            "code_verifier" to verifier,
        ),
    )

    fun refreshRequest(refreshToken: String): HttpRequest = formPOST(
        UtosAuthConfig.tokenURL,
        mapOf(
            "grant_type" to "refresh_token",
            "client_id" to UtosAuthConfig.clientID,
            "refresh_token" to refreshToken,
        ),
    )

    private fun formPOST(url: String, fields: Map<String, String>): HttpRequest {
        // The body uses the same enc encoding as the authorize query and is sent as UTF-8 bytes.
        val body = fields.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
            .toByteArray(Charsets.UTF_8)
        return HttpRequest(
            method = "POST",
            url = url,
            headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "Accept" to "application/json",
            ),
            body = body,
        )
    }

    /** Turn a token-endpoint JSON body into a [UtosToken]; derives an absolute expiry. */
    fun parseTokenResponse(body: String, now: Long = Instant.now().epochSecond): UtosToken {
        // Any decode failure, such as a non-JSON body or a field of the wrong type, becomes a
        // TokenExchange error with a generic message.
        val raw = try {
            json.decodeFromString<RawToken>(body)
        } catch (_: Exception) {
            throw UtosOAuthError.TokenExchange("couldn't read the sign-in response")
        }
        // An error field wins even when an access token is also present, and its description is
        // preferred over the bare error code.
        raw.error?.let { throw UtosOAuthError.TokenExchange(raw.error_description ?: it) }
        val access = raw.access_token?.takeIf { it.isNotEmpty() }
            ?: throw UtosOAuthError.TokenExchange("no access token in response")
        // expires_in is relative seconds: with now=1000 and expires_in=3600.0, expiresAt is 4600,
        // and any fraction is dropped by toLong.
        return UtosToken(
            accessToken = access,
            refreshToken = raw.refresh_token,
            tokenType = raw.token_type ?: "bearer",
            expiresAt = raw.expires_in?.let { now + it.toLong() },
            scope = raw.scope,
        )
    }

    /** Authorization header value using the `token` scheme rather than Bearer. */
    fun authorizationHeader(accessToken: String): String = "token $accessToken"

    suspend fun exchange(code: String, verifier: String, http: HttpClient): UtosToken =
        send(tokenRequest(code, verifier), http)

    suspend fun refresh(refreshToken: String, http: HttpClient): UtosToken =
        send(refreshRequest(refreshToken), http)

    private suspend fun send(request: HttpRequest, http: HttpClient): UtosToken {
        // UtosOAuthError and CancellationException pass through unchanged, so coroutine
        // cancellation still propagates, and only other exceptions are wrapped as Network.
        val response = try {
            http.send(request)
        } catch (e: UtosOAuthError) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UtosOAuthError.Network(e.message ?: "unknown")
        }
        // A non-success status still has its body parsed, so a JSON error reaches the caller as
        // TokenExchange with its description. Only non-UtosOAuthError exceptions fall back to the
        // status message.
        if (!response.isSuccess)
            return try { parseTokenResponse(response.text) } catch (e: UtosOAuthError) {
                throw e
            } catch (_: Exception) {
                throw UtosOAuthError.TokenExchange("server returned ${response.status}")
            }
        return parseTokenResponse(response.text)
    }

    /** Resolve the signed-in UTOS identity. */
    suspend fun fetchIdentity(accessToken: String, http: HttpClient): UtosIdentity {
        val resp = http.send(
            HttpRequest(
                method = "GET",
                url = UtosAuthConfig.userURL,
                headers = mapOf(
                    "Authorization" to authorizationHeader(accessToken),
                    "Accept" to "application/json",
                ),
            ),
        )
        // Unlike send, transport exceptions here are not wrapped, and a body without login makes
        // decoding throw.
        if (!resp.isSuccess) throw UtosOAuthError.Network("identity fetch HTTP ${resp.status}")
        val raw = json.decodeFromString<RawIdentity>(resp.text)
        return UtosIdentity(login = raw.login, avatarURL = raw.avatar_url)
    }

    /**
     * All fields default to null, so error-only or partial token bodies still decode. expires_in
     * is a Double so fractional values are accepted.
     */
    @Serializable
    private data class RawToken(
        val access_token: String? = null,
        val refresh_token: String? = null,
        val token_type: String? = null,
        val expires_in: Double? = null,
        val scope: String? = null,
        val error: String? = null,
        val error_description: String? = null,
    )

    @Serializable
    private data class RawIdentity(val login: String, val avatar_url: String? = null)

    // Form-component encoding (space -> %20). Built on URLEncoder (UTF-8, "+" for
    // space) then normalized.
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Only the text after the first '?' is read. Pairs lacking '=' are dropped, and for a repeated
     * key the last value wins through toMap.
     */
    private fun queryItems(url: String): Map<String, String> {
        val q = url.substringAfter('?', "")
        if (q.isEmpty()) return emptyMap()
        return q.split("&").mapNotNull { pair ->
            val idx = pair.indexOf('=')
            if (idx < 0) null
            else URLDecoder.decode(pair.substring(0, idx), "UTF-8") to
                URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
        }.toMap()
    }

    /**
     * ignoreUnknownKeys lets token and identity responses carry fields the raw classes do not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
