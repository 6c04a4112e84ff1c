/*
 * Persists a single UTOS token as separate preference entries, in encrypted preferences when they
 * can be created and in a private plain file otherwise. save writes every field in one edit, load
 * rebuilds the token from those entries, and both call clear when their body throws.
 */
package app.zaldavio.phone.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.zaldavio.core.UtosToken
import app.zaldavio.core.UtosTokenStore

/**
 * Single UTOS API token, encrypted at rest with [EncryptedSharedPreferences]
 * (AndroidKeyStore master key).
 */
class EncryptedTokenStore(context: Context) : UtosTokenStore {

    /**
     * An exception during master key or encrypted file setup is caught here, so the fallback file
     * is used instead of construction failing.
     */
    private val prefs: SharedPreferences = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "utos_token_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse {
        // Fall back to plain preferences when encrypted storage can't be set up.
        context.getSharedPreferences("utos_token_fallback", Context.MODE_PRIVATE)
    }

    override fun save(token: UtosToken) {
        runCatching {
            prefs.edit().apply {
                putString(K_ACCESS, token.accessToken)
                putString(K_REFRESH, token.refreshToken)
                putString(K_TYPE, token.tokenType)
                val expiresAt = token.expiresAt
                // A Long preference cannot hold null, so a missing expiry is stored as an absent
                // key, which load detects with contains.
                if (expiresAt != null) putLong(K_EXPIRES, expiresAt)
                else remove(K_EXPIRES)
                putString(K_SCOPE, token.scope)
                apply()
            }
        }.onFailure { clear() }
    }

    override fun load(): UtosToken? = runCatching {
        // With no access token, load returns null whatever the other keys hold.
        val access = prefs.getString(K_ACCESS, null) ?: return null
        // A missing token type is read back as "bearer".
        UtosToken(
            accessToken = access,
            refreshToken = prefs.getString(K_REFRESH, null),
            tokenType = prefs.getString(K_TYPE, null) ?: "bearer",
            expiresAt = if (prefs.contains(K_EXPIRES)) prefs.getLong(K_EXPIRES, 0L) else null,
            scope = prefs.getString(K_SCOPE, null),
        )
    }.onFailure { clear() }.getOrNull()

    override fun clear() {
        // Exceptions are swallowed, so clear can run inside the onFailure handlers of save and
        // load without throwing again.
        runCatching { prefs.edit().clear().apply() }
    }

    private companion object {
        const val K_ACCESS = "access_token"
        const val K_REFRESH = "refresh_token"
        const val K_TYPE = "token_type"
        const val K_EXPIRES = "expires_at"
        const val K_SCOPE = "scope"
    }
}
