package app.zaldavio.core

/**
 * A paid-entitlement surface kept behind the entitlement seam.
 */
enum class PaidSurface {
    /** Paid map/color themes. */
    THEMES,

    /** Optional cloud ride history. */
    CLOUD_RIDE_HISTORY,

    /** Third-party export/access. */
    THIRD_PARTY_ACCESS,
}
