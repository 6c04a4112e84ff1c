/*
 * Computes sunrise and sunset for a position and a UTC day from a closed-form solar model.
 * sunTimes turns the date into Julian centuries through julianDay, then derives the sun's
 * declination and the equation of time. From these it solves the hour angle at which the sun
 * reaches the fixed zenith, and adds the resulting minutes to UTC midnight of that date. The
 * object keeps no state, so calls are independent.
 */
package app.zaldavio.core

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Minimal NOAA-style sunrise/sunset.
 * Returns events as [Instant]s so the caller applies its own zone/DST.
 */
object SolarClock {

    /** Sunrise/sunset for [date]'s UTC day at ([latitude], [longitude]); null in polar day/night. */
    fun sunTimes(latitude: Double, longitude: Double, date: Instant): SunTimes? {
        // Only the UTC calendar date is kept, so every instant within one UTC day gives the same
        // result.
        val d = date.atZone(ZoneOffset.UTC).toLocalDate()
        // julianDay returns the midnight value, and the +0.5 moves it to noon. For 2000-01-01,
        // 2451544.5 + 0.5 - 2451545.0 gives n = 0.
        val n = julianDay(d.year, d.monthValue, d.dayOfMonth) + 0.5 - 2451545.0 // days since J2000.0
        val jc = n / 36525.0

        val geomMeanLongSun = (280.46646 + jc * (36000.76983 + 0.0003032 * jc)) % 360
        val geomMeanAnomSun = 357.52911 + jc * (35999.05029 - 0.0001537 * jc)
        val eccentEarthOrbit = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc)
        val sunEqOfCtr = sin(rad(geomMeanAnomSun)) *
                (1.914602 - jc * (0.004817 + 0.000014 * jc)) +
                sin(rad(2 * geomMeanAnomSun)) * (0.019993 - 0.000101 * jc) +
                sin(rad(3 * geomMeanAnomSun)) * 0.000289
        val sunTrueLong = geomMeanLongSun + sunEqOfCtr
        val omega = 125.04 - 1934.136 * jc
        val sunAppLong = sunTrueLong - 0.00569 - 0.00478 * sin(rad(omega))
        val meanObliqEcliptic = 23 + (26 + (21.448 -
                jc * (46.815 + jc * (0.00059 - jc * 0.001813))) / 60) / 60
        val obliqCorr = meanObliqEcliptic + 0.00256 * cos(rad(omega))
        val sunDeclin = deg(asin(sin(rad(obliqCorr)) * sin(rad(sunAppLong))))

        val varY = tan(rad(obliqCorr / 2)) * tan(rad(obliqCorr / 2))
        val eqOfTime = 4 * deg(
            varY * sin(rad(2 * geomMeanLongSun)) -
                    2 * eccentEarthOrbit * sin(rad(geomMeanAnomSun)) +
                    4 * eccentEarthOrbit * varY * sin(rad(geomMeanAnomSun)) * cos(rad(2 * geomMeanLongSun)) -
                    0.5 * varY * varY * sin(rad(4 * geomMeanLongSun)) -
                    1.25 * eccentEarthOrbit * eccentEarthOrbit * sin(rad(2 * geomMeanAnomSun))
        )

        val zenith = 90.833 // official sunrise
        val cosHa = cos(rad(zenith)) / (cos(rad(latitude)) * cos(rad(sunDeclin))) -
                tan(rad(latitude)) * tan(rad(sunDeclin))
        if (cosHa < -1.0 || cosHa > 1.0) return null // sun never rises/sets here

        val haDeg = deg(acos(cosHa))
        // The Earth turns one degree every 4 minutes, so eastern longitudes move noon earlier. At
        // longitude 15, noon is 660 minutes minus eqOfTime.
        val solarNoonMin = 720 - 4 * longitude - eqOfTime // UTC minutes after 00:00
        val riseMin = solarNoonMin - 4 * haDeg
        val setMin = solarNoonMin + 4 * haDeg
        val midnight = date.atZone(ZoneOffset.UTC).toLocalDate()
            .atStartOfDay(ZoneOffset.UTC).toInstant()
        // Negative minutes or minutes past 1440 are passed on unchanged, so an event can fall on
        // the neighbouring UTC day.
        val sunrise = midnight.plusMillis((riseMin * 60_000).toLong())
        val sunset = midnight.plusMillis((setMin * 60_000).toLong())
        return SunTimes(sunrise, sunset)
    }

    private fun julianDay(year: Int, month: Int, day: Int): Double {
        // Fliegel/Van Flandern — months shifted so Jan/Feb count as 13/14 of the prior year.
        val a = (14 - month) / 12
        val y = year + 4800 - a
        val m = month + 12 * a - 3
        // For 2000-01-01, a=1, y=6799 and m=10, and the integer divisions give 2451545 - 0.5 =
        // 2451544.5.
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045 - 0.5
    }

    private fun rad(deg: Double) = deg * PI / 180
    private fun deg(rad: Double) = rad * 180 / PI
}
