/*
 * Converts a video playback time into ride-elapsed seconds by adding the offset between the
 * recording and ride start instants, then builds overlay values for that moment. The sample and
 * GPS lookups run only when the elapsed time lies within a set gap of a recorded timestamp;
 * otherwise those fields are null. Coverage is checked by binary search over sorted time lists
 * built once at construction. PWM, battery and heart-rate zones are derived from the live sample,
 * and the pucker shown is the latest event whose hold window contains the moment.
 */
package app.zaldavio.core

import java.time.Instant

/** Maps elapsed-ride telemetry into the video's own timeline. */
class RideVideoTimeline(
    val recordingStart: Instant,
    val rideStart: Instant,
    private val track: List<TrackPoint>,
    private val samples: List<RideSample>,
    private val profile: HRProfile = HRProfile(190),
    puckers: List<PuckerEvent> = emptyList(),
    private val maxTelemetryGapS: Double = 3.0,
    private val maxGpsGapS: Double = 5.0,
    private val puckerHoldS: Double = 3.0,
    private val alarmThresholds: RideAlarmThresholds = RideAlarmThresholds(),
) {
    /**
     * Seconds from ride start to recording start; if recording began 12.5 s after the ride, video
     * time 0 maps to elapsed 12.5, and the value is negative when recording began first.
     */
    val offset: Double = (recordingStart.toEpochMilli() - rideStart.toEpochMilli()) / 1_000.0
    private val sampleTimes = samples.map { it.t }.sorted()
    /**
     * Points without a time are left out of coverage, though the full track is still passed to
     * RideReplay.position.
     */
    private val trackTimes = track.mapNotNull { point ->
        point.time?.let { (it.toEpochMilli() - rideStart.toEpochMilli()) / 1_000.0 }
    }.sorted()
    /**
     * Sorting makes lastOrNull in activePucker pick the latest-starting event when hold windows
     * overlap.
     */
    private val puckers = puckers.sortedBy { it.elapsed }

    fun elapsedAtVideoTime(videoTime: Double): Double = offset + videoTime

    fun valuesAtVideoTime(videoTime: Double): VideoOverlayValues =
        valuesAtElapsed(elapsedAtVideoTime(videoTime))

    fun valuesAtElapsed(elapsed: Double): VideoOverlayValues {
        val liveSample = elapsed.takeIf { covered(it, sampleTimes, maxTelemetryGapS) }?.let {
            RideReplay.sample(samples, it)
        }
        val position = elapsed.takeIf { covered(it, trackTimes, maxGpsGapS) }?.let {
            RideReplay.position(track, it, rideStart)
        }
        // A heart rate of zero or less counts as no reading, so no zone is computed.
        val heartRate = liveSample?.hrBpm?.takeIf { it > 0 }
        val battery = liveSample?.reportedBattery
        return VideoOverlayValues(
            elapsed,
            liveSample != null,
            liveSample?.speedKmh,
            liveSample?.pwm,
            liveSample?.pwm?.let { pwmSafetyZone(it, alarmThresholds) },
            battery,
            battery?.let { batterySafetyZone(it) },
            heartRate,
            heartRate?.let { HRAnalysis.zone(it, profile) },
            position,
            activePucker(elapsed),
        )
    }

    /**
     * The window includes both ends, so an event at 10.0 with a 3.0 s hold is active from 10.0
     * through 13.0.
     */
    fun activePucker(elapsed: Double): PuckerKind? =
        puckers.lastOrNull { elapsed >= it.elapsed && elapsed <= it.elapsed + puckerHoldS }?.kind

    private fun covered(e: Double, times: List<Double>, maxGap: Double): Boolean {
        // An empty list never counts as covered.
        val first = times.firstOrNull() ?: return false
        val last = times.last()
        if (e <= first) return first - e <= maxGap
        if (e >= last) return e - last <= maxGap
        var lo = 0; var hi = times.lastIndex
        // The loop keeps times[lo] <= e < times[hi] until the two indices are adjacent; with times
        // [0, 2, 10], e = 6 and maxGap 3, it ends at 2 and 10, and both gaps are 4, so the result
        // is false.
        while (lo + 1 < hi) { val m = (lo + hi) / 2; if (times[m] <= e) lo = m else hi = m }
        return minOf(e - times[lo], times[hi] - e) <= maxGap
    }
}
