package app.zaldavio.core

import java.util.UUID
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Borrower → charger lend request ("may I charge from you?").
 * Only requests with the expected [KIND] and [VERSION] are accepted by [fromJson].
 */
@Serializable
data class KatasLendRequest(
    val borrower: String,
    @Required val kind: String = KIND,
    val nonce: String,
    val ts: Double,
    @Required val v: Int = VERSION,
) {
    val isValid: Boolean get() = v == VERSION && kind == KIND

    fun json(): String? = KatasLendCoding.encode(serializer(), this)

    companion object {
        const val KIND = "katas-req"
        const val VERSION = 1

        fun create(borrower: String, nonce: String = UUID.randomUUID().toString(), ts: Double = KatasLending.nowSeconds()) =
            KatasLendRequest(borrower = borrower, nonce = nonce, ts = ts)

        // A decoding failure and a kind or version mismatch both give null. @Required makes input
        // without kind or v fail to decode rather than take the defaults.
        fun fromJson(s: String): KatasLendRequest? =
            KatasLendCoding.decode(serializer(), s)?.takeIf { it.isValid }
    }
}
