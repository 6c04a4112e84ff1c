package app.zaldavio.core

/**
 * The canonical ride-id shape: `ride-YYYYMMDD-HHMMSS`. Pure Kotlin so it is
 * unit-tested without Android; this side only shape-checks.
 */
object RideId {

    /**
     * Only digit counts are checked. A value like 99999999 still passes.
     */
    private val SHAPE = Regex("^ride-\\d{8}-\\d{6}$")

    /** True iff [id] is a well-formed canonical ride id. */
    fun isValid(id: String): Boolean = SHAPE.matches(id)
}
