/*
 * Holds one ride's summary as immutable values, with speed, lean, battery, alert, device and app
 * details grouped into nested data classes; lean, battery, device, time zone, gpx, notes and role
 * may be null, and schema defaults to 1.
 */
package app.zaldavio.core

data class Ride(
    val schema: Int = 1,
    val id: String,
    val start: Long,
    val end: Long,
    val tz: String?,
    val durationS: Int,
    val movingS: Int,
    val distanceM: Int,
    val speed: Speed,
    val lean: Lean?,
    val battery: Battery?,
    val alerts: Alerts,
    val device: Device?,
    val app: AppInfo,
    val gpx: String? = null,
    val notes: String? = null,
    val role: String? = null,
) {
    data class Speed(val maxKmh: Double, val avgKmh: Double)

    data class Lean(val maxDeg: Double, val avgDeg: Double)

    /**
     * If a ride starts at 40 and ends at 55 (a charge gain), usedPct gives 0 rather than -15.
     */
    data class Battery(val startPct: Int, val endPct: Int) {
        // Battery drop over the ride, never negative.
        val usedPct: Int get() = (startPct - endPct).coerceAtLeast(0)
    }

    data class Device(val id: String, val type: String, val fw: String?, val name: String?)

    data class Alerts(
        val count: Int,
        val kinds: List<String>,
        val thresholds: AlertThresholds? = null,
    )

    data class AlertThresholds(val overleanPct: Double, val overspeedKmh: Double, val lowBatteryPct: Int)

    data class AppInfo(val platform: String, val version: String)
}
