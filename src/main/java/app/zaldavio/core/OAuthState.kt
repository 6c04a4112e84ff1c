package app.zaldavio.core

import java.security.SecureRandom

/**
 * Opaque OAuth `state` for CSRF protection: a random value generated per
 * authorization attempt.
 */
object OAuthState {
    fun generate(): String {
        // 16 bytes encode to 22 base64url characters without padding.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return Pkce.base64URL(bytes)
    }
}
