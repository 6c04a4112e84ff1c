package app.zaldavio.core

/**
 * Spike-Filter für die **Anzeige**-Geschwindigkeit: ein einmaliger Protokoll-Ausreißer
 * (z. B. 200 km/h statt ~25) soll nicht kurz aufblitzen.
 *
 * Der **physikalische Plausibilitäts-Cap greift schon bei der ersten Anzeige**, sodass
 * ein Fehl-Ausreißer nie aufblitzt; danach begrenzt ein Beschleunigungs-Cap die
 * Sprünge zwischen zwei angenommenen Werten.
 */
class SpeedSanitizer(
    var maxPlausibleKmh: Double = 120.0,   // feste harte Bandbreite
    var maxAccelKmhPerSec: Double = 30.0,  // km/h je Sekunde
    // GPS-gestützter Phantom-Guard: Der reine `maxAccelKmhPerSec`-Cap fängt
    // überhöhte Tacho-Werte nicht, solange die Sprungrate klein bleibt. Wenn die
    // GPS-Bodengeschwindigkeit verfügbar ist und die Tacho-Meldung
    // `margin × GPS + slack` übersteigt, ist die Meldung ein Phantom.
    var gpsPhantomMargin: Double = 1.6,
    var gpsPhantomSlackKmh: Double = 8.0,
) {
    private var lastSpeed: Double? = null
    private var lastTime: Double? = null

    /** Letzter akzeptierter Wert, oder null bevor überhaupt einer angenommen wurde. */
    val lastAcceptedKmh: Double? get() = lastSpeed

    /**
     * Prüft einen neuen Tacho-Wert. Mit [gpsGroundKmh] (real-per-GPS gemessene Bodengeschwindigkeit,
     * null/<0 = nicht verfügbar) wird ein Wert untersagt, der den realen Wert deutlich
     * übersteigt.
     * @param speedKmh aktuelle Geschwindigkeit in km/h
     * @param t Zeit in Sekunden (monoton steigend)
     * @param gpsGroundKmh aktuelle GPS-Boden-Geschwindigkeit in km/h oder null
     * @return true = Wert ist plausibel und kann angezeigt werden
     */
    fun accept(speedKmh: Double, t: Double, gpsGroundKmh: Double? = null): Boolean {
        // Grober Schutz: nur echte Ausreißer (inkl. NaN/±Inf) und Werte außerhalb der
        // Bandbreite blockieren; der Cap greift damit schon bei der ersten Anzeige.
        if (!speedKmh.isFinite() || speedKmh > maxPlausibleKmh || speedKmh < -maxPlausibleKmh)
            // Negative values down to -maxPlausibleKmh pass this check.
            return false
        // GPS-Phantom-Guard: Tacho weit über reales GPS-Boden → Phantom, selbst wenn die
        // Sprungrate klein ist.
        if (gpsGroundKmh != null && gpsGroundKmh.isFinite() && gpsGroundKmh >= 0.0) {
            // With the defaults, GPS 20 km/h allows at most 1.6 × 20 + 8 = 40 km/h, so a reading
            // of 41 is rejected.
            if (speedKmh > gpsPhantomMargin * gpsGroundKmh + gpsPhantomSlackKmh) return false
        }
        val ps = lastSpeed
        val pt = lastTime
        // Rampen-Cap nur, wenn eine Referenz vorliegt und Zeit fortgeschritten ist.
        if (ps != null && pt != null) {
            val dt = t - pt
            // A non-positive dt skips the ramp check. Example: 25 km/h at t=10, then 60 at t=11,
            // is 35 km/h/s and rejected; the same 60 at t=12 is 17.5 km/h/s and accepted.
            if (dt > 0 && kotlin.math.abs(speedKmh - ps) / dt > maxAccelKmhPerSec) return false
        }
        // Only accepted values update the reference, so a rejected spike never shifts the ramp
        // baseline.
        lastSpeed = speedKmh
        lastTime = t
        return true
    }

    /** Zurücksetzen (entfernt die gespeicherte Referenz). */
    fun reset() { lastSpeed = null; lastTime = null }
}
