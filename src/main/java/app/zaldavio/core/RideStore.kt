package app.zaldavio.core

/**
 * Zugriff auf gespeicherte Fahrten.
 */
interface RideStore {
    /** Alle gespeicherten Fahrten. */
    fun loadAll(): List<Ride>

    /** Rohdaten einer Fahrt zur Dateiendung [ext]. */
    fun rawData(ride: Ride, ext: String): ByteArray?
}
