package app.zaldavio.phone.location

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import app.zaldavio.core.GpsPointGate
import app.zaldavio.core.GpsSample
import app.zaldavio.core.GpxTrackAccumulator
import app.zaldavio.core.TrackPoint
import java.time.Instant

/**
 * Live GPS track for the ride.
 *
 * While a ride runs it asks the GPS provider for 1 Hz location updates and turns them into
 * [TrackPoint]s, which the caller collects via [drainPoints]. Filtering decisions live in
 * [GpsPointGate] and compression in [GpxTrackAccumulator]; this class only supplies raw fixes.
 *
 * It also computes GPS ground speed from each accepted fix pair (haversine ÷ Δt) and streams it
 * out via [onGroundSpeed].
 */
class RideLocationSource(context: Context) : LocationListener {
  private val appContext = context.applicationContext
  private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  private val lm: LocationManager? = ContextCompat.getSystemService(appContext, LocationManager::class.java)

  /** Filter for raw fixes; see [GpsPointGate] for its settings. */
  private val gate = GpsPointGate()

  private var accumulator = GpxTrackAccumulator()
  @Volatile private var capturing = false

  /** Last accepted fix, the anchor for the next ground-speed estimate. */
  private data class GroundFix(val lat: Double, val lon: Double, val timeSec: Double)
  @Volatile private var lastGroundFix: GroundFix? = null
  @Volatile private var latestGroundKmh: Double? = null
  @Volatile private var latestGroundAtSec: Double? = null

  /**
   * Called for each accepted fix that produced a ground-speed reading, with the speed (km/h), the
   * fix's horizontal accuracy (m) and the fix's timestamp (sec).
   */
  @Volatile var onGroundSpeed: ((kmh: Double, accuracyM: Double, fixTimeSec: Double) -> Unit)? = null

  /**
   * The most recent wheel speed (km/h), set by the caller; handed to the gate (in m/s) for every
   * fix. Written and read from different threads, hence `@Volatile`.
   */
  @Volatile var recentWheelSpeedKmh: Double? = null

  /** Whether the "GPS track" toggle is on — read from [prefs] on every call. */
  val enabled: Boolean get() = prefs.getBoolean(KEY_ENABLED, false)

  /**
   * Whether a ride *right now* would capture a track: the toggle is on, we hold location
   * permission, and the device actually has a [LocationManager].
   */
  val willCapture: Boolean get() = enabled && hasPermission() && lm != null

  /** True once we hold a fine OR coarse location grant. */
  fun hasPermission(): Boolean =
    ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * Resets the track and the filter and asks the GPS provider for 1 Hz updates. A no-op while
   * already capturing or when capture isn't possible; if the request throws, capture stays off.
   */
  fun startCapture() {
    // Repeated calls are ignored, so a second start never wipes a track that is being recorded.
    if (capturing || !willCapture) return

    accumulator = GpxTrackAccumulator()
    gate.start(time = nowSec())
    clearGroundSpeed()
    // Set before the request so that no fix delivered after registration is dropped by the check
    // in onLocationChanged. It is reset below if the request fails.
    capturing = true
    try {
      // A minimum distance of 0 asks for fixes even while standing still, which keeps ground speed
      // and the gate fed. The return skips the reset below.
      lm!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
      return
    } catch (e: SecurityException) {
      // The permission was revoked after the check in willCapture.
      Log.w(TAG, "location capture OFF: permission revoked between check and call")
    } catch (e: RuntimeException) {
      // E.g. no GPS provider on this device — log instead of crashing.
      Log.w(TAG, "location capture OFF: ${e.javaClass.simpleName} from requestLocationUpdates", e)
    }
    // Only reached after one of the exceptions above, so capture ends up off.
    capturing = false
  }

  /**
   * Stops capture and returns the track captured since the last [startCapture], clearing the
   * internal buffer — a second call returns an empty list.
   */
  fun drainPoints(): List<TrackPoint> {
    // Stops first so that no further fix is added while the track is copied and replaced.
    stop()
    val points = accumulator.points.toList()
    accumulator = GpxTrackAccumulator()
    return points
  }

  /**
   * Stops updates and clears the ground-speed state WITHOUT touching the accumulator — that's what
   * [drainPoints] returns. Idempotent.
   */
  fun stop() {
    // Unregisters only if registered. A failure here is swallowed, and the flag and speed state
    // are cleared either way.
    if (capturing) runCatching { lm?.removeUpdates(this) }
    capturing = false
    clearGroundSpeed()
  }

  private fun clearGroundSpeed() {
    latestGroundKmh = null
    latestGroundAtSec = null
    lastGroundFix = null
  }

  /**
   * The latest GPS ground speed (km/h), or null when there is none or it was measured more than
   * [maxAgeSec] before [nowSec] (or after it).
   */
  fun freshGroundSpeedKmh(nowSec: Double = nowSec(), maxAgeSec: Double = MAX_GROUND_SPEED_AGE_SEC): Double? {
    val kmh = latestGroundKmh ?: return null
    val at = latestGroundAtSec ?: return null
    // Example: measured at 100.0 with maxAgeSec 3.0 gives the speed at now 102.5 but null at
    // 103.5. A reading timestamped ahead of now (now 99.0 after a clock change) is also null.
    return if (nowSec - at in 0.0..maxAgeSec) kmh else null
  }

  /** The GPS provider's last known fix, or null without one or without permission. */
  fun lastKnownLocation(): Location? =
    runCatching { lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()

  override fun onLocationChanged(location: Location) {
    // Fixes that arrive after stop() are ignored.
    if (!capturing) return
    val nowSec = nowSec()
    val sample =
      GpsSample(
        lat = location.latitude,
        lon = location.longitude,
        horizontalAccuracyM = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0,
        time = location.time / 1000.0,
      )
    // The gate takes m/s, for example 18 km/h ÷ 3.6 = 5 m/s. A null wheel speed stays null.
    if (!gate.accept(sample, now = nowSec, recentWheelSpeedMps = recentWheelSpeedKmh?.div(3.6))) return

    val fixTimeSec = location.time / 1000.0
    // Measured against the last accepted fix, however old; the age limit applies on read in
    // [freshGroundSpeedKmh].
    val anchor = lastGroundFix
    // onGroundSpeed reports accuracy, so a fix without it gives no reading. It still becomes the
    // new anchor below.
    if (anchor != null && location.hasAccuracy()) {
      val dt = fixTimeSec - anchor.timeSec
      // Needs more than 0.2 s between fixes, which rules out dividing by zero or by a negative gap
      // on repeated or out-of-order timestamps. Example: 10 m in 2 s is 5 m/s, or 18 km/h.
      if (dt > MIN_GROUND_DT_SEC) {
        val speedMps = GpsPointGate.haversineMeters(anchor.lat, anchor.lon, location.latitude, location.longitude) / dt
        // Below 0.5 m/s (1.8 km/h) the previous reading is left in place and ages out in
        // freshGroundSpeedKmh.
        if (speedMps >= MOVING_FLOOR_MPS) {
          val kmh = speedMps * 3.6
          latestGroundKmh = kmh
          // Stamped with the wall clock rather than the fix time, because freshGroundSpeedKmh
          // compares it against nowSec().
          latestGroundAtSec = nowSec
          onGroundSpeed?.invoke(kmh, location.accuracy.toDouble(), fixTimeSec)
        }
      }
    }
    // Always rebase the anchor on each accepted fix, even when it isn't added to the trail below.
    lastGroundFix = GroundFix(location.latitude, location.longitude, fixTimeSec)

    // Keep the point if it's moving; otherwise keep only the first fix, so the ride start is on
    // the track without piling up duplicates while standing still.
    if ((location.hasSpeed() && location.speed >= MOVING_FLOOR_MPS) || accumulator.isEmpty) {
      accumulator.add(
        TrackPoint(
          lat = location.latitude,
          lon = location.longitude,
          ele = if (location.hasAltitude()) location.altitude else null,
          time = Instant.ofEpochMilli(location.time),
        ),
      )
    }
  }

  /**
   * Wall-clock time, which can jump if the device clock is changed.
   */
  private fun nowSec(): Double = System.currentTimeMillis() / 1000.0

  // Required by the interface; only onLocationChanged does anything.
  @Deprecated("Deprecated in the LocationListener interface")
  @Suppress("DEPRECATION")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

  override fun onProviderEnabled(provider: String) {}

  override fun onProviderDisabled(provider: String) {}

  companion object {
    const val KEY_ENABLED = "gps_tracking_enabled"
    const val PREFS = "relo_settings"
    const val MAX_GROUND_SPEED_AGE_SEC = 3.0
    private const val MIN_INTERVAL_MS = 1000L
    private const val MIN_DISTANCE_M = 0f
    private const val MIN_GROUND_DT_SEC = 0.2
    private const val MOVING_FLOOR_MPS = 0.5f
    private const val TAG = "RideLocationSource"
  }
}
