package app.zaldavio.core

/**
 * Decides at adopt time whether the configured packs belong to a previous wheel and must be forgotten.
 */
object BmsWheelAdoption {
    /**
     * True when [incoming] is known and differs from [current]. False when [incoming] is null, or when it
     * equals [current].
     */
    fun shouldForgetPacks(current: String?, incoming: String?): Boolean =
        incoming != null && incoming != current
}
