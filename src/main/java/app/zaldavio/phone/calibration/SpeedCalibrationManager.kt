package app.zaldavio.phone.calibration

import android.content.Context
import android.content.SharedPreferences

import app.zaldavio.core.SpeedCalibration
import app.zaldavio.core.SpeedCalibrator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * Self-calibrating speedometer. Owns the per-wheel store (settings prefs:
 * per wheel k + sample count + confidence + update time) and the live
 * calibrator. Everything is gated by the [enabled] provider.
 */
class SpeedCalibrationManager(
    context: Context,
    private val enabled: () -> Boolean,
) {
    companion object {
        const val PREFS = "relo_settings"
        const val KEY_DATA = "speedcal_v1"
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val calibrator = SpeedCalibrator()

    private var wheelId: String? = null
    private val _active = MutableStateFlow<SpeedCalibration?>(null)
    val active: StateFlow<SpeedCalibration?> = _active.asStateFlow()

    /** A wheel connected/identified outside a ride: load its stored calibration. */
    fun setWheel(id: String?) {
        wheelId = id
        // A null id clears the active calibration, so correctedKmh passes raw speed through.
        _active.value = id?.let { load(it) }
    }

    /** A ride begins: bind the wheel + clear the session (store is kept). */
    fun beginRide(id: String?) {
        wheelId = id
        calibrator.reset()
        _active.value = id?.let { load(it) }
    }

    /** One wheel/GPS speed pairing for the session calibrator. */
    fun notePair(wheelKmh: Double, gpsGroundKmh: Double, accuracyM: Double, timeSec: Double) {
        if (enabled()) calibrator.ingest(wheelKmh, gpsGroundKmh, accuracyM, timeSec)
    }

    /** Ride ends: merge a confident session into the wheel's store. */
    fun endRide(nowSec: Long = System.currentTimeMillis() / 1000) {
        // Snapshot the session results before reset() clears them. The reset still runs when the
        // merge is rejected, so a discarded session never carries into the next ride.
        val id = wheelId
        val m = calibrator.sessionFactor
        val n = calibrator.sampleCount
        val ok = calibrator.hasEnoughToMerge
        calibrator.reset()
        // Nothing is stored when disabled, when there is no wheel id, or when the calibrator
        // reports too little data to merge.
        if (!enabled() || id.isNullOrEmpty() || !ok || m == null) return
        // The stored calibration may be null on a wheel's first merge. pooled() combines it with
        // this session's factor and sample count.
        val merged = SpeedCalibration.pooled(load(id), m, n, nowSec)
        save(id, merged)
        _active.value = merged
    }

    /** A valid calibration exists for the current wheel. */
    val hasConfidentCalibration: Boolean
        get() = enabled() && _active.value?.isValid == true

    /** Corrected km/h; raw when no valid k exists. */
    fun correctedKmh(raw: Double): Double {
        val c = _active.value
        return if (enabled() && c != null && c.isValid) c.corrected(raw) else raw
    }

    private fun load(id: String): SpeedCalibration? {
        // A missing or unparseable store gives null. The `return null` inside the lambda returns
        // from load itself.
        val all = runCatching { JSONObject(prefs.getString(KEY_DATA, null) ?: return null) }
            .getOrNull() ?: return null
        val o = all.optJSONObject(id) ?: return null
        return SpeedCalibration(
            k = o.optDouble("k", 1.0),
            sampleCount = o.optInt("n", 0),
            confidence = o.optDouble("c", 0.0),
            updatedAt = o.optLong("at", 0L)
        )
    }

    private fun save(id: String, cal: SpeedCalibration) {
        // An unparseable store is replaced by an empty object, so this save drops every other
        // wheel's entry.
        val all = runCatching { JSONObject(prefs.getString(KEY_DATA, null) ?: "{}") }
            .getOrNull() ?: JSONObject()
        all.put(id, JSONObject()
            .put("k", cal.k).put("n", cal.sampleCount)
            .put("c", cal.confidence).put("at", cal.updatedAt))
        // apply() writes asynchronously. The new value is still visible to a load() right after
        // this call.
        prefs.edit().putString(KEY_DATA, all.toString()).apply()
    }
}
