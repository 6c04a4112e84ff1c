package app.zaldavio.core

import kotlin.math.abs

/**
 * Request/response helpers for InMotion BMS packs.
 *
 * A pack reply has flags 22 (0x16) and command 36..39 (0x24..0x27) for
 * pack 1..4. Payload byte 1 carries the answered sub-command with bit 7
 * set (0x81 status, 0x82 cell voltages, 0x84 serial).
 *
 * Status payload, signed LE16 at offsets: **8 voltage 0.01 V, 10 current
 * 0.01 A, 12 alternative current 0.01 A, 14 full capacity mAh,
 * 16 remaining capacity mAh, 18 cycle count, 20 / 22 cell voltages in mV**.
 * Several of these offsets are unconfirmed; implausible readbacks are
 * dropped instead of shown.
 *
 * Thermal block: 12 bytes at 26..37, one byte per sensor. The °C offset
 * is not confirmed (see [THERMAL_OFFSET_CONFIRMED]), so the bytes are kept
 * raw and not turned into temp1/temp2.
 */
object InMotionBmsProtocol {
    /** Max packs the protocol addresses. */
    const val MAX_PACKS = 4

    /** Thermal-block byte → °C offset; not confirmed. */
    const val THERMAL_OFFSET = 176

    /** Whether [THERMAL_OFFSET] is confirmed; temps = raw byte − [THERMAL_OFFSET]. */
    const val THERMAL_OFFSET_CONFIRMED = false

    /** The 12-byte thermal block inside the STATUS payload. */
    private val THERMAL_RANGE = 26 until 38

    /** Command of pack 1 (36 = 0x24), contiguous pack 2/3/4. */
    private const val FIRST_PACK_ID = 36

    /**
     * A reply echoes these with bit 7 set, e.g. 0x01 is answered as 0x81.
     */
    enum class SubCommand(val raw: Int) { STATUS(0x01), CELL_VOLTAGES(0x02), SERIAL(0x04) }

    // ── Response model ────────────────────────────────────────────────────

    sealed interface Response {
        val pack: Int

        data class Status(
            override val pack: Int,
            val voltage: Double,
            val current: Double,
            /** % from bytes 16/14 when both are plausible, else null. */
            val remainingPercent: Int?,
            val fullCapacityMah: Int?,
            val remainingCapacityMah: Int?,
            /** Cell voltages from unconfirmed offsets 20 / 22. */
            val maxCell: Double?,
            val minCell: Double?,
            /** Not filled by the parser while the thermal offset is unconfirmed. */
            val temp1: Double?,
            val temp2: Double?,
            /** The whole thermal block, 26..37, kept raw; empty when it
             *  fails the plausibility checks. */
            val thermalRaw: List<Int>,
            /** Provisional: byte 18, when in 0..5000. */
            val cycleCount: Int?,
            /** Unconfirmed pack current from bytes 12..13 when plausible. */
            val currentAlt: Double?,
            /**
             * The complete payload, exactly as parsed. The byte map above
             * is partly guessed; keeping every payload byte makes the wire
             * source inspectable instead of trusting the parser blind.
             */
            val raw: List<Int>,
        ) : Response

        data class Cells(override val pack: Int, val volts: List<Double>) : Response

        /** Serial readback — its content is never parsed. */
        data class Serial(override val pack: Int) : Response
    }

    // ── Encoding ──────────────────────────────────────────────────────────

    /** The BMS request [sub] for [pack] (1..4). */
    fun request(pack: Int, sub: SubCommand): ByteArray =
        InMotionCommandEncoder.encode(
            0x16,
            0x02,
            intArrayOf(pack.coerceIn(1, MAX_PACKS) + 35, sub.raw),
        )

    /** A full active-poll cycle: for each pack STATUS + CELL_VOLTAGES. */
    fun pollCycle(packs: Int = MAX_PACKS): List<ByteArray> = buildList {
        // Each pack gets two requests, STATUS first. The default gives 8 frames; 0 or negative
        // gives pack 1 only.
        for (pack in 1..packs.coerceIn(1, MAX_PACKS)) {
            add(request(pack, SubCommand.STATUS))
            add(request(pack, SubCommand.CELL_VOLTAGES))
        }
    }

    // ── Parsing ───────────────────────────────────────────────────────────

    /** Parses a reply frame; null for anything that isn't a BMS pack reply. */
    fun parseResponse(frame: ByteArray): Response? {
        val unwrapped = InMotionTelemetryParser.unwrapValidatedFrame(frame) ?: return null
        if (unwrapped.flags != 0x16) return null
        if (unwrapped.command !in 36..39) return null
        val p = unwrapped.payload
        // Byte 1 holds the answered sub-command, so shorter payloads cannot be classified.
        if (p.size < 2) return null
        // Command 36..39 maps to pack 1..4, e.g. 38 − 36 + 1 = pack 3.
        val pack = unwrapped.command - FIRST_PACK_ID + 1
        return when (p[1]) {
            0x81 -> parseStatus(pack, p)
            0x82 -> parseCells(pack, p)
            0x84 -> Response.Serial(pack) // content is never interpreted
            else -> null
        }
    }

    /** Little-endian signed 16-bit value; null if out of [p]. */
    private fun i16le(p: IntArray, o: Int): Int? =
        if (o + 1 < p.size) ((p[o] or (p[o + 1] shl 8)).toShort()).toInt() else null

    /**
     * The thermal block at 26..37, or null unless every byte is at least
     * 156 and at least 10 bytes lie within 25 of the median.
     */
    internal fun thermalBlock(p: IntArray): List<Int>? {
        // The block ends at index 37, so the payload needs at least 38 bytes.
        if (p.size < THERMAL_RANGE.last + 1) return null
        val vals = THERMAL_RANGE.map { p[it] }
        if (vals.any { it < 156 }) return null
        // Upper median: with 12 values this is sorted index 6, the seventh smallest.
        val band = vals.sorted()[vals.size / 2]
        // At least 10 of the 12 bytes must sit within 25 of that median, so up to two outliers are
        // tolerated.
        if (vals.count { abs(it - band) <= 25 } < 10) return null
        return vals
    }

    private fun parseStatus(pack: Int, p: IntArray): Response? {
        // Only a missing voltage drops the whole status; other missing fields read as 0. Example:
        // 5000 becomes 50.00 V.
        val voltage = (i16le(p, 8) ?: return null) * 0.01
        val current = (i16le(p, 10) ?: 0) * 0.01
        val capacity = i16le(p, 14) ?: 0
        val remaining = i16le(p, 16) ?: 0
        // Percent only while remaining is at most 120 % of the capacity.
        val percent = if (capacity > 0 && remaining in 0..capacity * 12 / 10) {
            // Example: capacity 2000 and remaining 1500 give 75. Remaining may reach 2400 (120 %),
            // so the percent can exceed 100.
            Math.round(remaining * 100.0 / capacity).toInt()
        } else null
        // Remaining 0 gives a percent of 0 but a null remainingCapacityMah, because zero is
        // filtered out below.
        return Response.Status(
            pack = pack,
            voltage = voltage,
            current = current,
            remainingPercent = percent,
            fullCapacityMah = capacity.takeIf { it > 0 },
            remainingCapacityMah = remaining.takeIf { it > 0 },
            maxCell = parseStatusCellMv(p, 20),
            minCell = parseStatusCellMv(p, 22),
            temp1 = null,
            temp2 = null,
            thermalRaw = thermalBlock(p) ?: emptyList(),
            cycleCount = i16le(p, 18)?.takeIf { it in 0..5000 },
            currentAlt = i16le(p, 12)?.takeIf { it in -20_000..20_000 }?.let { it * 0.01 },
            raw = p.toList(),
        )
    }
    private fun parseStatusCelsius(raw:Int):Double = raw.minus(THERMAL_OFFSET).toDouble()
    /**
     * Accepts 2000..4500 mV, e.g. 3650 becomes 3.65 V; anything outside reads as null.
     */
    private fun parseStatusCellMv(p:IntArray,o:Int):Double? = i16le(p,o)?.let{ if(it in 2000..4500) it*0.001 else null }
    private fun parseCells(pack: Int, p: IntArray): Response? {
        // Cells run from byte 2 until the first missing or implausible voltage.
        val volts = buildList {
            var i = 0
            while (true) {
                // Cell i sits at bytes 2+2i and 3+2i.
                val v = i16le(p, 2 + 2 * i) ?: break
                val volt = v * 0.001
                // Scanning stops at the first out-of-range cell, so valid cells after it are not
                // reported.
                if (volt !in 2.0..4.5) break
                add(volt)
                i++
            }
        }
        // A reply whose first cell is implausible yields no response at all.
        return if (volts.isEmpty()) null else Response.Cells(pack, volts)
    }
}
