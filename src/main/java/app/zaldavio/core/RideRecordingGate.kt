package app.zaldavio.core

/**
 * Aufnahme-Automatik als reine JVM-Logik ohne Android-Abhaengigkeit: Eine Fahrt startet
 * automatisch, sobald die Geschwindigkeit die Auto-Start-Schwelle erreicht, oder manuell.
 * Pausieren, Fortsetzen und Beenden laufen ueber die Methoden unten; dabei wird die aktive
 * Fahrzeit mitgefuehrt.
 */
class RideRecordingGate(
    /** Auto-Start-Schwelle umschaltbar; Aus = nur manuell. */
    var autoStartEnabled: Boolean = true,
    var autoStartSpeedKmh: Double = 3.0,
) {
    var state: RideRecordingState = RideRecordingState.IDLE
        private set

    /** Die letzte Pause kam durch einen Verbindungsabbruch. */
    var pausedByDisconnect: Boolean = false
        private set

    /** Manuell gestartet oder gestoppt -> die Fahrt wird immer behalten. */
    var manualStop: Boolean = false
        private set

    private var accumulatedActiveMs: Long = 0
    /**
     * This is non-null exactly while the state is RECORDING.
     */
    private var spanStartMs: Long? = null

    /**
     * Ein empfangenes Aufnahme-relevantes Paket. [speedKmh] null = noch kein gueltiger Wert,
     * dann startet keine Fahrt. Rueckgabe: ob nach dem Paket aufgezeichnet wird.
     */
    fun frameArrived(speedKmh: Double?, nowMs: Long): Boolean = when (state) {
        RideRecordingState.IDLE -> {
            if (autoStartEnabled && speedKmh != null && speedKmh >= autoStartSpeedKmh) {
                begin(nowMs)
                true
            } else {
                false
            }
        }
        RideRecordingState.RECORDING -> true
        // Pausiert: Fortsetzen nur ueber resume(), nicht durch Fahrzeugdaten.
        RideRecordingState.PAUSED -> false
    }

    /** Startet manuell, ohne Geschwindigkeits-Nachweis. */
    fun startManual(nowMs: Long) {
        if (state != RideRecordingState.IDLE) return
        begin(nowMs)
        // This must come after begin(), because begin() clears manualStop. In the reverse order, a
        // manual start would not guarantee the ride is kept.
        manualStop = true
    }

    /** Pausiert; nur wirksam, wenn tatsaechlich aufgezeichnet wird. */
    fun pause(nowMs: Long, byDisconnect: Boolean = false) {
        if (state != RideRecordingState.RECORDING) return
        // Only recording spans add to the active time, so paused gaps are excluded. For example,
        // recording from 0 to 10000, pausing, then resuming at 15000 gives 15000 ms at 20000.
        spanStartMs?.let { accumulatedActiveMs += nowMs - it }
        spanStartMs = null
        pausedByDisconnect = byDisconnect
        state = RideRecordingState.PAUSED
    }

    /** Setzt eine pausierte Aufnahme fort. */
    fun resume(nowMs: Long) {
        if (state != RideRecordingState.PAUSED) return
        spanStartMs = nowMs
        pausedByDisconnect = false
        state = RideRecordingState.RECORDING
    }

    /** Manueller Stopp: beendet die Aufnahme und setzt [manualStop]. */
    fun stopManual(nowMs: Long) {
        if (state == RideRecordingState.IDLE) return
        // end() leaves manualStop untouched, so the flag survives until rideFinalized() and still
        // affects shouldKeepRide().
        manualStop = true
        end(nowMs)
    }

    /** Die Fahrt ist abgeschlossen: [manualStop] wird zurueckgesetzt. */
    fun rideFinalized() {
        manualStop = false
    }

    /** Die Sitzung ist beendet: schliesst eine laufende oder pausierte Aufnahme. */
    fun sessionEnded(nowMs: Long) {
        if (state == RideRecordingState.IDLE) return
        end(nowMs)
    }

    /** Aktive Zeit inklusive der laufenden Spanne. */
    fun elapsedActiveMs(nowMs: Long): Long = accumulatedActiveMs + (spanStartMs?.let { nowMs - it } ?: 0L)

    /** Behalten, wenn die Fahrt Inhalt oder einen Track hat oder manuell gestoppt wurde. */
    fun shouldKeepRide(hasMeaningfulContent: Boolean, hasTrack: Boolean): Boolean =
        hasMeaningfulContent || hasTrack || manualStop

    private fun begin(nowMs: Long) {
        accumulatedActiveMs = 0
        spanStartMs = nowMs
        // An automatic start clears a manualStop flag left by a previous ride that was never
        // finalized.
        manualStop = false
        pausedByDisconnect = false
        state = RideRecordingState.RECORDING
    }

    private fun end(nowMs: Long) {
        // Ending from PAUSED adds nothing, because the open span was already closed by pause().
        spanStartMs?.let { accumulatedActiveMs += nowMs - it }
        spanStartMs = null
        pausedByDisconnect = false
        state = RideRecordingState.IDLE
    }
}
