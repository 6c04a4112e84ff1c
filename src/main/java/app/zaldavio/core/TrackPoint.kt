package app.zaldavio.core

import java.time.Instant

/** Ein GPS-Messpunkt der Strecke. */
data class TrackPoint(
    val lat: Double,
    val lon: Double,
    /** Höhe in Metern, sofern geliefert. */
    val ele: Double? = null,
    val time: Instant?,
)
