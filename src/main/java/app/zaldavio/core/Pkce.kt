package app.zaldavio.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

/**
 * PKCE S256 pair: a high-entropy [verifier] and its S256 [challenge], in pure Kotlin
 * using the JDK's SHA-256 and java.util.Base64.
 */
data class Pkce(
    val verifier: String,
    val challenge: String,
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    val method: String = "S256"

    companion object {
        /** base64url without padding. */
        fun base64URL(data: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        /** The S256 challenge for [verifier]: base64url-nopad(SHA-256(verifier)). */
        fun challenge(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The verifier is base64url text, so ASCII encoding loses nothing.
            return base64URL(digest.digest(verifier.toByteArray(Charsets.US_ASCII)))
        }

        /** A fresh 32-byte verifier (base64url ~43 chars) and its S256 challenge. */
        fun generate(): Pkce {
            // 32 bytes give a 43-character verifier, the PKCE minimum length.
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            val verifier = base64URL(bytes)
            return Pkce(verifier, challenge(verifier))
        }
    }
}
