package app.zaldavio.core

import java.util.UUID
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * An expiring grant that lets a borrower use a lender's charger.
 */
@Serializable
data class KatasLendGrant(
    val borrower: String,
    val charger: String,
    val exp: Double,
    val iat: Double,
    @Required val kind: String = KIND,
    val lender: String,
    val minV: Float,
    val nonce: String,
    val session: String,
    @Required val v: Int = VERSION,
) {
    /** Whether this decoded grant has the supported version and kind and a sane lifetime. */
    val isValid: Boolean get() = v == VERSION && kind == KIND && exp > iat

    /** Whether the grant is expired at wall-clock unix-seconds ``now``. */
    fun isExpired(now: Double = KatasLending.nowSeconds()): Boolean = now >= exp

    /** Whether the grant is unexpired at ``now`` and names ``chargerName`` (case-insensitive). */
    fun authorises(chargerName: String, now: Double = KatasLending.nowSeconds()): Boolean =
        !isExpired(now) && charger.equals(chargerName, ignoreCase = true)

    /** JSON encoding of this grant. */
    fun json(): String? = KatasLendCoding.encode(serializer(), this)

    companion object {
        /** Schema version. */
        const val VERSION = 1

        /** Artifact discriminator. */
        const val KIND = "katas-grant"

        /** Build a grant whose expiry is ``iat + ttl``. */
        fun create(
            charger: String,
            lender: String,
            borrower: String,
            nonce: String,
            session: String = UUID.randomUUID().toString(),
            iat: Double = KatasLending.nowSeconds(),
            ttl: Double = 10800.0,
            minV: Float = 2.0f,
        ): KatasLendGrant = KatasLendGrant(
            borrower = borrower,
            charger = charger,
            exp = iat + ttl,
            iat = iat,
            lender = lender,
            minV = minV,
            nonce = nonce,
            session = session,
        )

        /** Decode grant JSON, returning null when it can't be decoded or isn't valid. */
        fun fromJson(s: String): KatasLendGrant? =
            KatasLendCoding.decode(serializer(), s)?.takeIf { it.isValid }
    }
}
