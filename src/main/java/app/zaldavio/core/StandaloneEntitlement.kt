package app.zaldavio.core

/**
 * Die zentrale Standalone-Berechtigung einer Installation.
 *
 * [allows] wertet nur den allgemeinen [standalone]-Wert aus; [seroOwner] und
 * [heroOwner] werden mitgeführt, aber nicht als surface-spezifisches Recht
 * behandelt.
 */
data class StandaloneEntitlement(
    val standalone: Boolean,
    val seroOwner: Boolean = false,
    val heroOwner: Boolean = false,
) {
    /** Hält [surface] ihr Surface-Recht? Es gilt nur der allgemeine [standalone]-Wert. */
    fun allows(surface: PaidSurface): Boolean = standalone

    /**
     * LOCKED sets standalone to false, so allows returns false for every surface.
     */
    companion object {
        /** Nichts frei. Der sichere Startzustand. */
        val LOCKED = StandaloneEntitlement(standalone = false)
    }
}
