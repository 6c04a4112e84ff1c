package app.zaldavio.core

/**
 * Pure-JVM CSV export of a ride trace: one row per [RideTrace] sample, pure
 * data in → string out. Values are written as stored, with no unit conversion
 * and nothing re-derived.
 */
object RideCsvExporter {

    /** The fixed column set, in order. */
    const val HEADER = "time_s,distance_m,speed_kmh,pwm_pct,battery_pct,voltage_v,current_a,power_w,temp_c,pitch_deg,hr_bpm"

    /**
     * Every row has the HEADER's eleven fields in the same order. A missing optional value leaves
     * an empty field between commas, so the column count never shifts.
     */
    fun csv(trace: RideTrace): String {
        val sb = StringBuilder()
        sb.append(HEADER)
        sb.append('\n')
        for (i in trace.samples) {
            val row = listOf(
                fmt(i.t),
                fmt(i.distanceM),
                fmt(i.speedKmh),
                opt(i.pwm),
                i.battery.toString(),
                fmt(i.voltage),
                opt(i.current),
                opt(i.powerW),
                opt(i.tempC),
                fmt(i.pitchDeg),
                i.hrBpm?.toString() ?: "",
            )
            // Column order here must match HEADER. Reordering either side silently mislabels the
            // data.
            sb.append(row.joinToString(","))
            sb.append('\n')
        }
        return sb.toString()
    }

    /** Render a whole number without a decimal point; a fractional value keeps
     *  its own precision, minus trailing zeros, rather than being rounded. */
    private fun fmt(v: Double): String {
        // toLong truncates toward zero. Only whole values survive the round trip: 3.0 gives "3",
        // while 2.5 becomes 2, which is not 2.5.
        val whole = v.toLong()
        return if (v == whole.toDouble()) whole.toString() else trimTrailingZeros(v)
    }

    /** A missing value becomes an empty field. */
    private fun opt(v: Double?): String = v?.let(::fmt) ?: ""

    private fun trimTrailingZeros(v: Double): String {
        // Kotlin's Double toString always has a '.', e.g. "2.50" would trim to "2.5".
        val s = v.toString()
        return if (s.contains('.')) s.trimEnd('0').trimEnd('.') else s
    }
}
