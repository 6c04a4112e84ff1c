package app.zaldavio.core

/** Shared lend defaults and clock. */
object KatasLending {
    /**
     * Three hours: 3 * 3600 = 10800 seconds.
     */
    const val DEFAULT_GRANT_TTL: Double = 3 * 3600.0

    const val CONSERVATIVE_MIN_VOLTAGE: Float = 2.0f

    /**
     * Epoch seconds, with milliseconds as the fraction.
     */
    fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0
}
