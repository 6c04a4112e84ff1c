package app.zaldavio.phone.session

/**
 * Which optional controls a wheel session actually supports, so the cards don't offer controls the
 * connected path can't honor.
 */
data class SessionCaps(
    val hasHeadlight: Boolean,
    val hasDrl: Boolean,
    val hasHorn: Boolean,
    val hasTurn: Boolean,
)
