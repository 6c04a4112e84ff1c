package app.zaldavio.core

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Heart-rate analysis for a ride.
 *
 *  - [zone]            effort zone by percent of max heart rate
 *  - [intensity]       heart-rate summary of the ride (average, peak,
 *                      time in zones, training impulse)
 *  - [detectPuckerEvents] heart-rate spikes or high heart rate that
 *                      coincide with a mechanical stress factor
 */
object HRAnalysis {

    /** Whether any sample carries a positive heart rate. */
    fun hasHeartRate(samples: List<RideSample>): Boolean =
        samples.any { (it.hrBpm ?: 0) > 0 }

    /**
     * Seconds the ride spent in each effort zone, accumulated over sample
     * gaps (clamped to [maxGap], so a paused stretch isn't credited).
     */
    fun timeInZones(
        samples: List<RideSample>, profile: HRProfile, maxGap: Double = 10.0,
    ): List<ArousalZoneBin> {
        val secs = DoubleArray(ArousalZone.entries.size)
        samples.forEachIndexed { i, s ->
            val bpm = s.hrBpm ?: return@forEachIndexed
            if (bpm <= 0) return@forEachIndexed
            val dt = if (i + 1 < samples.size)
                // A negative gap counts 0 and a long gap is capped. With t 100 → 130 and maxGap
                // 10, 10 s are credited. The last sample always gets 0.
                min(max(samples[i + 1].t - s.t, 0.0), maxGap) else 0.0
            secs[zone(bpm, profile).rawValue] += dt
        }
        return ArousalZone.entries.map { ArousalZoneBin(it, secs[it.rawValue]) }
    }

    fun zone(bpm: Int, profile: HRProfile): ArousalZone {
        val p = profile.percentHRmax(bpm)
        // A share below every lower bound stays CALM.
        var found = ArousalZone.CALM
        for (z in ArousalZone.entries) {                    // last zone whose lower bound ≤ p wins
            if (p >= z.lowerPercentHRmax) found = z
        }
        return found
    }

    // -- Intensity ------------------------------------------------------------

    /**
     * The ride's heart-rate summary in one pass:
     *
     *  - [avgBpm]     mean heart rate over samples with a reading
     *  - [maxBpm]/[maxBpmAtElapsed] highest heart rate and when it occurred (seconds)
     *  - [zones]      seconds per effort zone
     *  - [score]      training impulse — per sample
     *    dt/60 · k · 0.64 · e^(1.92 · k), k = [HRProfile.intensityFraction]
     *  - [hrSeconds]  seconds credited to samples with a reading
     *  - [hasHR]      false when no sample has a heart rate
     */
    fun intensity(
        samples: List<RideSample>, profile: HRProfile, maxGap: Double = 10.0,
    ): RideIntensity {
        val hr = samples.filter { (it.hrBpm ?: 0) > 0 }
        if (hr.isEmpty()) return RideIntensity(
            hasHR = false, avgBpm = null, maxBpm = null, maxBpmAtElapsed = null,
            zones = ArousalZone.entries.map { ArousalZoneBin(it, 0.0) },
            score = 0, hrSeconds = 0.0,
        )
        // Ties in peak go to the earliest sample, as maxByOrNull keeps the first maximum.
        val average = (hr.sumOf { it.hrBpm ?: 0 }.toDouble() / hr.size).roundToInt()
        val peakSample = hr.maxByOrNull { it.hrBpm ?: 0 }
        val zones = timeInZones(samples, profile, maxGap)

        var active = 0.0
        var trimp = 0.0
        samples.forEachIndexed { i, s ->
            val bpm = s.hrBpm ?: return@forEachIndexed
            if (bpm <= 0) return@forEachIndexed
            val dt = if (i + 1 < samples.size)
                min(max(samples[i + 1].t - s.t, 0.0), maxGap) else 0.0
            active += dt
            val k = profile.intensityFraction(bpm)          // 0…1
            // At k = 0.5 over 60 s this adds 1 · 0.5 · 0.64 · e^0.96 ≈ 0.84.
            trimp += (dt / 60.0) * k * 0.64 * exp(1.92 * k)
        }
        return RideIntensity(
            hasHR = true,
            avgBpm = average,
            maxBpm = peakSample?.hrBpm,
            maxBpmAtElapsed = peakSample?.t,
            zones = zones,
            score = trimp.roundToInt(),
            hrSeconds = active,
        )
    }

    // -- Pucker events --------------------------------------------------------

    /**
     * Find moments where the heart rate jumps above its trailing median
     * baseline (at a plausible rate of change) or sits at a high share of
     * the rider's max, and that coincide with a mechanical co-factor.
     * Candidates closer together than mergeWindowS merge into one event,
     * placed at the candidate with the highest heart rate.
     */
    fun detectPuckerEvents(
        samples: List<RideSample>,
        profile: HRProfile,
        config: PuckerConfig = PuckerConfig(),
    ): List<PuckerEvent> {
        data class Candidate(val i: Int, val bpm: Int, val delta: Int, val kind: PuckerKind)

        if (!hasHeartRate(samples)) return emptyList()
        // Speed is judged against the whole ride's max, computed once, not per window.
        val maxSpeed = samples.maxOfOrNull { it.speedKmh } ?: 0.0

        // Pass 1: collect raw candidates.
        val raw = mutableListOf<Candidate>()
        for (i in samples.indices) {
            val hr = samples[i].hrBpm ?: continue
            if (hr <= 0) continue
            // The window includes sample i itself, so a lone spike pulls its own baseline up. The
            // backward scan stops at the first sample older than the window, so it relies on
            // samples being in time order.
            val baseline = trailingMedianHR(samples, i, config.baselineWindowS)
            val delta = hr - baseline
            // The rate check gates only the spike trigger. A high share of max fires without it,
            // so sensor jumps to a high reading still count.
            val rateOK = hrRate(samples, i) <= config.maxPlausibleHRRateBpmPerS
            // Two triggers: a jump above the trailing median, or a heart
            // rate at a high share of the rider's max even with no jump.
            val spikeTrigger = delta >= config.hrSpikeDeltaBpm && rateOK
            val highTrigger = profile.percentHRmax(hr) >= config.highPercentHRmax
            if (!spikeTrigger && !highTrigger) continue

            // Gate: only flag when a mechanical co-factor coincides.
            val kind = coFactor(samples, i, config, maxSpeed) ?: continue
            // Delta is negative when only the high trigger fired. The event clamps it to 0.
            raw += Candidate(i, hr, delta.roundToInt(), kind)
        }

        // Merge candidates closer together than mergeWindowS into one event.
        val events = mutableListOf<PuckerEvent>()
        var i = 0
        // On equal peaks within a cluster the earliest candidate wins.
        while (i < raw.size) {
            val cluster = mutableListOf(raw[i])
            var j = i + 1
            // Each candidate is compared with the last one already merged, not the first, so a
            // chain can outgrow the window. With a 5 s window, candidates at 0, 4 and 8 s form one
            // cluster.
            while (j < raw.size && samples[raw[j].i].t - samples[cluster.last().i].t <= config.mergeWindowS) {
                cluster += raw[j]
                j++
            }
            fun flush(group: List<Candidate>) {
                val best = group.maxByOrNull { it.bpm } ?: return
                val s = samples[best.i]
                events += PuckerEvent(
                    elapsed = s.t,
                    bpm = best.bpm,
                    deltaBpm = best.delta.coerceAtLeast(0),
                    pwm = s.pwm,
                    speedKmh = s.speedKmh,
                    kind = best.kind,
                )
            }
            flush(cluster)
            i = j
        }
        return events
    }

    /** Median of the positive HR values from [windowS] seconds before
     * sample i up to and including sample i; falls back to sample i's own
     * value when there are none. */
    fun trailingMedianHR(samples: List<RideSample>, i: Int, windowS: Double): Double {
        val lo = samples[i].t - windowS
        val values = mutableListOf<Double>()
        var k = i
        while (k >= 0 && samples[k].t >= lo) {
            val hr = samples[k].hrBpm
            if (hr != null && hr > 0) values += hr.toDouble()
            k--
        }
        // This fallback only runs when sample i has no positive reading. Callers in this file skip
        // such samples.
        if (values.isEmpty()) return (samples[i].hrBpm ?: 0).toDouble()
        values.sort()
        val mid = values.size / 2
        return if (values.size % 2 == 0) (values[mid - 1] + values[mid]) / 2.0 else values[mid]
    }

    /** Instantaneous HR rate of change (bpm/s) into sample i, or 0 if there's
     * no prior HR sample to difference against. */
    fun hrRate(samples: List<RideSample>, i: Int): Double {
        val prev = (i - 1).takeIf { it >= 0 } ?: return 0.0
        val a = samples[prev].hrBpm ?: return 0.0
        val b = samples[i].hrBpm ?: return 0.0
        val dt = samples[i].t - samples[prev].t
        // A zero or negative time step returns 0 instead of dividing.
        return if (dt > 0) (b - a) / dt else 0.0
    }

    /** Instantaneous speed rate of change (km/h/s) around sample i. */
    fun speedRate(samples: List<RideSample>, i: Int): Double {
        // Interior samples use a centred difference. The last sample uses a backward difference
        // and the first returns 0.
        if (i <= 0 || i + 1 >= samples.size) {
            if (i <= 0) return 0.0
            val dt = samples[i].t - samples[i - 1].t
            return if (dt > 0) (samples[i].speedKmh - samples[i - 1].speedKmh) / dt else 0.0
        }
        val dt = samples[i + 1].t - samples[i - 1].t
        return if (dt > 0) (samples[i + 1].speedKmh - samples[i - 1].speedKmh) / dt else 0.0
    }

    /**
     * Return the mechanical co-factor coinciding with sample i, or null if
     * there is none. Checked in order: high pwm, hard braking and hard
     * acceleration within the coincidence window, then speed relative to
     * the ride's own max speed.
     */
    fun coFactor(samples: List<RideSample>, i: Int, config: PuckerConfig, rideMaxSpeed: Double): PuckerKind? {
        val tCenter = samples[i].t
        // Samples inside the coincidence window around i.
        val js = buildList {
            var k = i
            // Both scans start at i and run outward, stopping at the first sample outside the
            // window. Sample i itself is always included.
            while (k >= 0 && tCenter - samples[k].t <= config.coincidenceWindowS) { add(k); k-- }
            k = i + 1
            while (k < samples.size && samples[k].t - tCenter <= config.coincidenceWindowS) { add(k); k++ }
        }
        // The first match wins in this order: pwm, braking, acceleration, speed. A window with
        // both high pwm and hard braking reports NEAR_CUTOUT.
        for (j in js) if ((samples[j].pwm ?: 0.0) >= config.highPwm) return PuckerKind.NEAR_CUTOUT
        for (j in js) if (speedRate(samples, j) <= -config.hardDecelKmhPerS) return PuckerKind.HARD_BRAKE
        for (j in js) if (speedRate(samples, j) >= config.hardAccelKmhPerS) return PuckerKind.HARD_ACCEL
        // Only sample i is checked here, not the window. A max speed of 0 turns this check off.
        if (rideMaxSpeed > 0 && samples[i].speedKmh >= rideMaxSpeed * config.highSpeedFractionOfMax) return PuckerKind.HIGH_SPEED
        return null
    }
}
