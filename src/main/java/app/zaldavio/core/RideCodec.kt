/*
 * Converts rides and per-sample ride traces between domain objects and UTF-8 JSON bytes. Each
 * encode call maps the domain object field by field onto a private serializable wire class and
 * serializes it with the shared `Json` instance. Each decode call reverses those two steps, and
 * `runCatching` turns any failure along the way into a null result. This covers malformed JSON, a
 * missing required key and an unparseable timestamp. The immutable `Json` configuration is the
 * only state shared between calls.
 */
package app.zaldavio.core

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Wire-format codec: turns a domain [Ride] / [RideTrace] into JSON and back.
 *
 *  - Timestamps cross the wire as ISO-8601 UTC strings; the domain holds epoch seconds.
 *  - Optional objects are omitted (not written as `null`) when absent.
 *  - Values are passed through as they are; no unit conversion happens here.
 *  - Decoding is lenient (`ignoreUnknownKeys`), so unknown fields are skipped.
 */
object RideCodec {

    /** Pretty-printed output; defaults and nulls are left out, unknown keys are ignored. */
    private val json = Json {
        // Indentation only makes the output larger; the decoder accepts compact or indented input
        // alike.
        prettyPrint = true
        // The wire classes' defaults are all `null`, so an absent lean, battery, device,
        // thresholds, gpx or optional sample channel is simply not written.
        encodeDefaults = false
        // An extra key is skipped, but a required key with no default that is missing still
        // throws, so the decode returns null.
        ignoreUnknownKeys = true
        // On decode, a nullable key that is left out becomes null rather than an error, matching
        // how encode omits it.
        explicitNulls = false
    }

    // ── public API ──────────────────────────────────────────────────────────────

    fun encodeRide(ride: Ride): ByteArray =
        json.encodeToString(RideWire.serializer(), ride.toWire()).toByteArray()

    /** Returns null when the bytes are not a valid ride. */
    fun decodeRide(bytes: ByteArray): Ride? =
        runCatching { json.decodeFromString(RideWire.serializer(), bytes.decodeToString()).toDomain() }.getOrNull()

    /**
     * Samples keep their list order. `toByteArray` and `decodeToString` both use UTF-8, so the
     * encode and decode pairs agree on bytes.
     */
    fun encodeTrace(trace: RideTrace): ByteArray =
        json.encodeToString(TraceWire.serializer(), trace.toWire()).toByteArray()

    /** Returns null when the bytes are not a valid trace. */
    fun decodeTrace(bytes: ByteArray): RideTrace? =
        runCatching { json.decodeFromString(TraceWire.serializer(), bytes.decodeToString()).toDomain() }.getOrNull()

    // ── ISO-8601 UTC <-> epoch seconds ──────────────────────────────────────────

    private fun String.isoToEpoch(): Long = Instant.parse(this).epochSecond
    /**
     * `Instant.toString` gives UTC with a trailing Z, e.g. 0 -> "1970-01-01T00:00:00Z". Because
     * `isoToEpoch` keeps only whole seconds, "…T00:00:00.9Z" decodes to 0 and re-encodes without
     * the fraction.
     */
    private fun Long.epochToIso(): String = Instant.ofEpochSecond(this).toString() // -> "Z"

    // ── Ride: domain -> wire ─────────────────────────────────────────────────────

    private fun Ride.toWire() = RideWire(
        schema = schema,
        id = id,
        start = start.epochToIso(),
        end = end.epochToIso(),
        tz = tz,
        durationS = durationS,
        movingS = movingS,
        distanceM = distanceM,
        speed = SpeedWire(speed.maxKmh, speed.avgKmh),
        lean = lean?.let { LeanWire(it.maxDeg, it.avgDeg) },
        battery = battery?.let { BatteryWire(it.startPct, it.endPct) },
        alerts = AlertsWire(
            count = alerts.count,
            kinds = alerts.kinds,
            thresholds = alerts.thresholds?.let { AlertThresholdsWire(it.overleanPct, it.overspeedKmh, it.lowBatteryPct) },
        ),
        device = device?.let { DeviceWire(it.id, it.type, it.fw, it.name) },
        app = AppWire(app.platform, app.version),
        gpx = gpx,
        role = role,
        notes = notes,
    )

    /**
     * Keys are matched by name, so the differing order of `gpx`/`notes`/`role` is harmless. `tz`
     * is carried as a plain string and never applied to `start` or `end`.
     */
    private fun RideWire.toDomain() = Ride(
        schema = schema, id = id, start = start.isoToEpoch(), end = end.isoToEpoch(), tz = tz,
        durationS = durationS, movingS = movingS, distanceM = distanceM,
        speed = Ride.Speed(speed.maxKmh, speed.avgKmh),
        lean = lean?.let { Ride.Lean(it.maxDeg, it.avgDeg) },
        battery = battery?.let { Ride.Battery(it.startPct, it.endPct) },
        alerts = Ride.Alerts(
            count = alerts.count, kinds = alerts.kinds,
            thresholds = alerts.thresholds?.let { Ride.AlertThresholds(it.overleanPct, it.overspeedKmh, it.lowBatteryPct) },
        ),
        device = device?.let { Ride.Device(it.id, it.type, it.fw, it.name) },
        app = Ride.AppInfo(app.platform, app.version),
        gpx = gpx, notes = notes, role = role,
    )

    // ── RideTrace: domain -> wire (1:1) ──────────────────────────────────────────

    private fun RideTrace.toWire() = TraceWire(
        schema = schema,
        rideId = rideId,
        samples = samples.map { s ->
            SampleWire(
                t = s.t, distanceM = s.distanceM, speedKmh = s.speedKmh, pwm = s.pwm, battery = s.battery,
                voltage = s.voltage, current = s.current, powerW = s.powerW, tempC = s.tempC, pitchDeg = s.pitchDeg,
                hrBpm = s.hrBpm, pwmEstimated = s.pwmEstimated,
            )
        },
    )

    /**
     * Every sample value is copied unchanged and in order; an empty `samples` list gives an empty
     * trace.
     */
    private fun TraceWire.toDomain() = RideTrace(
        schema = schema,
        rideId = rideId,
        samples = samples.map { s ->
            RideSample(
                t = s.t, distanceM = s.distanceM, speedKmh = s.speedKmh, pwm = s.pwm, battery = s.battery,
                voltage = s.voltage, current = s.current, powerW = s.powerW, tempC = s.tempC, pitchDeg = s.pitchDeg,
                hrBpm = s.hrBpm, pwmEstimated = s.pwmEstimated,
            )
        },
    )

    // ── Wire models (JSON keys) ──────────────────────────────────────────────────

    @Serializable
    private data class RideWire(
        val schema: Int,
        val id: String,
        val start: String,
        val end: String,
        val tz: String? = null,
        @SerialName("duration_s") val durationS: Int,
        @SerialName("moving_s") val movingS: Int,
        @SerialName("distance_m") val distanceM: Int,
        val speed: SpeedWire,
        val lean: LeanWire? = null,
        val battery: BatteryWire? = null,
        val alerts: AlertsWire,
        val device: DeviceWire? = null,
        val app: AppWire,
        val gpx: String? = null,
        val notes: String? = null,
        val role: String? = null,
    )

    /**
     * Keys are snake_case with unit suffixes, e.g. {"max_kmh": 42.0, "avg_kmh": 18.5}.
     */
    @Serializable private data class SpeedWire(@SerialName("max_kmh") val maxKmh: Double, @SerialName("avg_kmh") val avgKmh: Double)
    @Serializable private data class LeanWire(@SerialName("max_deg") val maxDeg: Double, @SerialName("avg_deg") val avgDeg: Double)
    @Serializable private data class BatteryWire(@SerialName("start_pct") val startPct: Int, @SerialName("end_pct") val endPct: Int)
    @Serializable private data class AlertThresholdsWire(val overleanPct: Double, val overspeedKmh: Double, val lowBatteryPct: Int)
    /**
     * `count` and `kinds` are stored independently; nothing checks that `count` equals
     * `kinds.size`.
     */
    @Serializable private data class AlertsWire(val count: Int, val kinds: List<String>, val thresholds: AlertThresholdsWire? = null)
    /**
     * `id` and `type` are required; if the device object is present but lacks either, the whole
     * ride decodes to null.
     */
    @Serializable private data class DeviceWire(val id: String, val type: String, val fw: String? = null, val name: String? = null)
    @Serializable private data class AppWire(val platform: String, val version: String)

    /**
     * `rideId` is written camelCase, and `samples` is required even when empty.
     */
    @Serializable
    private data class TraceWire(val schema: Int, val rideId: String, val samples: List<SampleWire>)

    /**
     * Keys are shortened to keep long traces compact. `t`, `d`, `spd`, `bat`, `v` and `pit` are
     * required in every sample; one missing in any sample makes `decodeTrace` return null.
     */
    @Serializable
    private data class SampleWire(
        val t: Double,
        @SerialName("d") val distanceM: Double,
        @SerialName("spd") val speedKmh: Double,
        val pwm: Double? = null,
        @SerialName("bat") val battery: Int,
        @SerialName("v") val voltage: Double,
        @SerialName("a") val current: Double? = null,
        @SerialName("w") val powerW: Double? = null,
        @SerialName("tmp") val tempC: Double? = null,
        @SerialName("pit") val pitchDeg: Double,
        @SerialName("hr") val hrBpm: Int? = null,
        @SerialName("est") val pwmEstimated: Boolean? = null,
    )
}
