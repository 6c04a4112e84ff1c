package app.zaldavio.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Merges live heart rate from the two sources for one active session:
 *
 *  - **Watch sensor preferred.** A watch reading is adopted immediately and displaces a strap
 *    reading.
 *  - **BLE strap fallback.** A strap reading is ignored while the last reading came from the watch
 *    within [stalenessMs].
 *
 * The hub holds the most recent accepted reading plus its source and arrival time and publishes the
 * value the live engine/dashboard renders. Feed it with [update] from each source's reader and call
 * [tick] periodically so a reading that has gone stale stops displaying. All times are injected so
 * the merge is deterministic and unit-testable — no wall-clock calls of its own.
 *
 * Call [clear] at session end.
 */
class HeartRateHub(val stalenessMs: Long = DEFAULT_STALENESS_MS) {

    private var lastBpm: Int? = null
    private var lastSource = HeartRateSource.NONE
    private var lastAtMs = 0L

    /**
     * StateFlow skips equal values, so a repeated identical bpm causes no new emission.
     */
    private val _currentBpm = MutableStateFlow<Int?>(null)
    /** The merged live reading (watch-preferred), or null when there is no fresh reading. */
    val currentBpm: StateFlow<Int?> = _currentBpm.asStateFlow()

    private val _source = MutableStateFlow(HeartRateSource.NONE)
    /** Which source produced [currentBpm]; [HeartRateSource.NONE] when there is no reading. */
    val source: StateFlow<HeartRateSource> = _source.asStateFlow()

    /**
     * Reports a HR reading from [source] observed at [now]. Out-of-range or untracked readings are
     * ignored (the previous good reading is kept). A watch reading displaces a strap reading; a strap
     * reading is ignored while a watch reading arrived within [stalenessMs]. Publishes immediately.
     */
    fun update(bpm: Int, source: HeartRateSource, now: Long) {
        // Inclusive 20..255. A rejected reading leaves lastAtMs untouched, so the previous reading
        // still ages out on schedule.
        if (bpm !in MIN_BPM..MAX_BPM) return
        if (source == HeartRateSource.NONE) return
        // A fresh watch reading shadows the strap — do not let a lower-confidence BLE feed
        // flap the live display while the watch sensor is streaming.
        val watchFresh = lastSource == HeartRateSource.WATCH && now - lastAtMs < stalenessMs
        if (source == HeartRateSource.BLE_STRAP && watchFresh) return
        lastBpm = bpm
        lastSource = source
        lastAtMs = now
        // It is published with the same now, so a just-accepted reading is always fresh here.
        publish(now)
    }

    /** Re-evaluates staleness at [now] and publishes — call periodically so a stale reading clears. */
    fun tick(now: Long) {
        publish(now)
    }

    /** Drop all readings (session end). */
    fun clear() {
        lastBpm = null
        lastSource = HeartRateSource.NONE
        lastAtMs = 0L
        // Values are set directly because no time is available to evaluate freshness.
        _currentBpm.value = null
        _source.value = HeartRateSource.NONE
    }

    private fun publish(now: Long) {
        // The strict less-than means a reading at 1,000 is cleared by a tick at 6,000 with the
        // default window.
        val fresh = lastBpm != null && now - lastAtMs < stalenessMs
        _currentBpm.value = if (fresh) lastBpm else null
        _source.value = if (fresh) lastSource else HeartRateSource.NONE
    }

    companion object {
        /** A BLE strap reading is shadowed for this long after a watch reading (the "watch wins" window). */
        const val DEFAULT_STALENESS_MS: Long = 5_000L

        const val MIN_BPM: Int = 20
        const val MAX_BPM: Int = 255
    }
}
