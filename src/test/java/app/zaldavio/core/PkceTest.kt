/*
 * Pkce.generate produces a 43-character base64url verifier and a matching S256 challenge. Two
 * calls give different verifiers.
 */
package app.zaldavio.core

import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PkceTest {
    /**
     * s256 recomputes the challenge with the JDK's SHA-256 and URL encoder without padding.
     */
    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    @Test
    fun challengeIsTheUnpaddedBase64UrlSha256OfTheVerifier() {
        val pkce = Pkce.generate()
        assertEquals(43, pkce.verifier.length)
        assertTrue(pkce.verifier.matches(Regex("[A-Za-z0-9_-]+")))
        assertEquals(s256(pkce.verifier), pkce.challenge)
        assertEquals("S256", pkce.method)
        // Two generated verifiers must differ.
        assertNotEquals(pkce.verifier, Pkce.generate().verifier)
    }
}
