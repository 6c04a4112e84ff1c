package app.zaldavio.phone.ui

import app.zaldavio.core.Ride
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Ride-list formatting. Start times are shown in the ride's stored zone when it parses,
 * else in the device zone. */
object RideFormat {
    private val dayFmt = DateTimeFormatter.ofPattern("EEE, MMM d · HH:mm", Locale.getDefault())

    /**
     * A null or unparseable stored zone id falls back to the device zone instead of throwing.
     */
    fun zone(ride: Ride): ZoneId =
        ride.tz?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    fun startLabel(ride: Ride): String =
        dayFmt.format(Instant.ofEpochSecond(ride.start).atZone(zone(ride)))

    fun km(distanceM: Int): String = "%.2f km".format(distanceM / 1000.0)

    fun duration(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // 3725 s gives "1:02:05"; under an hour, 125 s gives "2:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
