package app.zaldavio.core

import java.time.Instant

data class UtosToken(
    val accessToken: String,
    val refreshToken: String?,
    val tokenType: String,
    val expiresAt: Long?, // epoch seconds
    val scope: String? = null,
) {
    /** Refresh this many seconds before the real expiry so a token never expires mid-request. */
    fun isExpired(now: Long = Instant.now().epochSecond, skew: Long = 60): Boolean {
        val exp = expiresAt ?: return false // unknown expiry -> assume usable
        // With expiresAt 1000 and the default 60-second skew, the token counts as expired from now
        // 940.
        return now + skew >= exp
    }
}
