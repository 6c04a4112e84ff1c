package app.zaldavio.phone

import android.util.Log

import app.zaldavio.core.Ride
import app.zaldavio.core.RideTrace
import app.zaldavio.phone.rides.RideWriteOutcome

/**
 * Stores a completed ride: GPX track (if any), ride metadata and trace.
 * Incomplete writes are logged; a thrown exception is logged and returned as a
 * [Result.failure].
 */
internal fun writeRide(
    gpx: String?,
    rideEngine: RideEngine,
    ride: Ride,
    trace: RideTrace,
): Result<Unit> =
    runCatching {
        // The GPX is saved first so its path lands in the stored ride. A null gpx skips it.
        val gpxPath = gpx?.let { rideEngine.rideStore.saveGpx(it, ride) }
        val finished = ride.copy(gpxPath = gpxPath)
        // The ride is saved before the trace, and both saves run even if the other fails.
        val outcome =
            RideWriteOutcome(
                rideSaved = rideEngine.rideStore.save(finished),
                traceSaved = rideEngine.rideStore.saveTrace(trace, finished),
                gpxExpected = gpx != null,
                gpxSaved = gpxPath != null,
            )
        // An incomplete write is only logged, and the result still counts as a success.
        if (!outcome.isComplete) {
            Log.e("RideEngine", "ride ${ride.id} NOT fully stored — refused: ${outcome.failures().joinToString(",")}")
        }
    }.onFailure { e: Throwable ->
        Log.e("RideEngine", "ride ${ride.id} write THREW", e)
    }
