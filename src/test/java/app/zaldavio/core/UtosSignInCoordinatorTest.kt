/*
 * Exercises UtosSignInCoordinator against an in-test HttpClient, an InMemoryTokenStore and a
 * browser object that answers the authorize URL at once. The tests cover a full PKCE sign-in, the
 * refusal of bad callbacks before any request is sent, and the refresh of expiring tokens. The
 * HttpClient records every request. It answers the user URL with a fixed login and every other URL
 * with tokenReply, which a test may swap to make the token endpoint fail. The browser callback
 * receives the authorize URL's decoded query, so a test can echo its state or read its code
 * challenge.
 */
package app.zaldavio.core

import java.net.URLDecoder
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class UtosSignInCoordinatorTest {
    private val requests = mutableListOf<HttpRequest>()
    private var tokenReply = HttpResponse(200, """{"access_token":"at1","refresh_token":"rt1","expires_in":3600}""".toByteArray())
    private val http = object : HttpClient {
        override suspend fun send(request: HttpRequest): HttpResponse {
            requests += request
            return if (request.url == UtosAuthConfig.userURL) HttpResponse(200, """{"login":"rider"}""".toByteArray()) else tokenReply
        }
    }
    private val store = InMemoryTokenStore()

    /**
     * Splits the text after '?' into URL-decoded key/value pairs. A repeated key keeps its last
     * value, so callers prefix form bodies with '?' to parse them the same way.
     */
    private fun query(s: String) = s.substringAfter('?').split('&')
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** A browser that answers the authorize URL with [callback] built from its query. */
    private fun coordinator(callback: (Map<String, String>) -> String) = UtosSignInCoordinator(http, store, object : AuthBrowserLauncher {
        override suspend fun present(authorizationURL: String, callbackScheme: String) = callback(query(authorizationURL))
    })

    @Test
    fun signInEchoesStateExchangesTheVerifierAndStoresTheToken() = runBlocking {
        var sent: Map<String, String> = emptyMap()
        // The callback echoes the state it was sent, so the coordinator accepts it and exchanges
        // code c1.
        val identity = coordinator { q -> sent = q; "lumpiapp://oauth-callback?code=c1&state=${q["state"]}" }.signIn()
        assertEquals("rider", identity!!.login)
        assertEquals("at1", store.load()!!.accessToken)
        // The first recorded request is the token exchange. Its form must carry the callback's
        // code and the verifier whose S256 challenge went out in the authorize URL.
        val form = query("?" + requests.first().body!!.decodeToString())
        assertEquals("c1", form["code"])
        assertEquals("S256", sent["code_challenge_method"])
        assertEquals(Pkce.challenge(form["code_verifier"]!!), sent["code_challenge"])
    }

    @Test
    fun callbacksWithAForeignStateAnErrorOrNoCodeAreRefused() = runBlocking {
        suspend fun refused(callback: String): UtosOAuthError = try {
            // fail throws AssertionError, which is not a UtosOAuthError, so it escapes the catch.
            // The extra throw only gives the try block a Nothing type.
            coordinator { callback }.signIn(); fail("signed in"); throw AssertionError()
        } catch (e: UtosOAuthError) { e }
        assertEquals(UtosOAuthError.StateMismatch, refused("lumpiapp://oauth-callback?code=c1&state=forged"))
        // An error parameter is refused even when a code is present, and the message puts
        // error_description first with the error code in parentheses.
        assertEquals(UtosOAuthError.BadCallback("Access denied (access_denied)"),
            refused("lumpiapp://oauth-callback?error=access_denied&error_description=Access%20denied&code=c1"))
        // The result is BadCallback rather than StateMismatch, so the empty code is rejected
        // before the foreign state x is compared.
        assertTrue(refused("lumpiapp://oauth-callback?code=&state=x") is UtosOAuthError.BadCallback)
        // None of the refusals sent a request or stored a token.
        assertTrue(requests.isEmpty())
        assertNull(store.load())
    }

    @Test
    fun expiredTokensRefreshAndAFailedRefreshSignsNothingIn() = runBlocking {
        val c = coordinator { "" }
        val now = Instant.now().epochSecond
        // A token expiring in 30 s counts as expired, so the call refreshes with rt0 and returns
        // the new at1.
        store.save(UtosToken("old", "rt0", "bearer", expiresAt = now + 30)) // inside the 60 s skew
        assertEquals("at1", c.currentAccessToken())
        assertEquals("rt0", query("?" + requests.single().body!!.decodeToString())["refresh_token"])

        store.save(UtosToken("old", "rt0", "bearer", expiresAt = now - 1))
        // When a refresh fails with 400, the call returns null and leaves the stored token as it
        // was.
        tokenReply = HttpResponse(400, """{"error":"invalid_grant"}""".toByteArray())
        assertNull(c.currentAccessToken())
        assertEquals("old", store.load()!!.accessToken)

        // With no refresh token, the expired access token is returned unchanged.
        store.save(UtosToken("old", null, "bearer", expiresAt = now - 1))
        assertEquals("old", c.currentAccessToken()) // nothing to refresh with
        // A null expiresAt never expires.
        store.save(UtosToken("forever", "rt0", "bearer", expiresAt = null))
        assertEquals("forever", c.currentAccessToken())
        // Only the successful refresh and the failed one were sent; the last two calls made no
        // request.
        assertEquals(2, requests.size)
    }
}
