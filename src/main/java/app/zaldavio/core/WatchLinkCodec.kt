/*
 * Serializes telemetry, control commands, mode status and control acks for the phone–watch link,
 * and turns received bytes back into those objects. Each encoder writes its type token line and
 * then key=value lines through the private line helper. Each decoder calls parse, which rejects
 * bytes whose first line is not the expected token and collects the remaining pairs into a map.
 * Decoders read that map through the bool and int helpers, so missing or malformed values become
 * false, zero or null instead of throwing, and only a missing required key rejects a whole
 * message.
 */
package app.zaldavio.core

/**
 * Watch ↔ phone wire format: UTF-8 `key=value` lines with a leading type token,
 * e.g.
 *
 *     tel
 *     wc=1
 *     sp=14.2
 *
 * Unknown keys and unknown enum names are ignored.
 */
object WatchLinkCodec {

    /**
     * Optional fields are written only when non-null, and the decoder reads an absent key back as
     * null; the whole telemetry block is left out when p.telemetry is null.
     */
    fun encodeTelemetry(p: WatchTelemetryPacket): ByteArray = buildString {
        append("tel\n")
        line("lk", if (p.phoneLinked) "1" else "0")
        line("dr", if (p.hasDrl) "1" else "0")
        p.isPassenger?.let { line("pg", it.b) }
        p.desiredMode?.let { line("dm", it.name) }
        p.pwmWarnPct?.let { line("zw", it.toString()) }
        p.pwmCritPct?.let { line("zc", it.toString()) }
        p.overspeedKmh?.let { line("zo", it.toString()) }
        p.tempWarnC?.let { line("ztw", it.toString()) }
        p.tempCritC?.let { line("ztc", it.toString()) }
        p.lowBatteryWarnPct?.let { line("zbw", it.toString()) }
        p.lowBatteryCritPct?.let { line("zbc", it.toString()) }
        p.prompt?.let { line("pr", it.rawValue) }
        // Newlines become spaces because a raw newline would end the value early, and parse would
        // then read the rest of the name as a separate line.
        p.lumpioName?.let { line("nm", it.replace('\n', ' ')) }
        p.hrBpm?.let { line("hr", it.toString()) }
        p.alarmFire?.let {
            line("as", it.seq.toString())
            line("ak", it.kind.rawValue)
            line("av", it.severity.rawValue.toString())
        }
        p.telemetry?.let { t ->
            line("wc", t.wheelConnected.b)
            line("ch", t.wheelCharging.b)
            line("sp", t.speedKmh.toString())
            t.pwm?.let { line("pw", it.toString()) }
            line("pe", t.pwmEstimated.b)
            line("bt", t.battery.toString())
            line("vo", t.voltage.toString())
            t.temperature?.let { line("tp", it.toString()) }
            t.current?.let { line("cu", it.toString()) }
            line("ho", t.headlightOn.b)
            line("hv", t.headlightValid.b)
            line("do", t.drlOn.b)
            line("dv", t.drlValid.b)
            // Motion and turn states travel as enum ordinals, so reordering either enum changes
            // what a given number decodes to; decodeTelemetry falls back to PARKED or NONE for an
            // out-of-range ordinal.
            line("ms", t.motionState.ordinal.toString())
            line("ts", t.turnState.ordinal.toString())
        }
    }.toByteArray(Charsets.UTF_8)

    fun decodeTelemetry(data: ByteArray): WatchTelemetryPacket? {
        val kv = parse(data, expectType = "tel") ?: return null
        // A parsable sp value alone decides whether telemetry exists: with "sp=abc" or no sp line,
        // telemetry is null even if wc, bt and the other telemetry keys are present.
        val telemetry = kv["sp"]?.toDoubleOrNull()?.let {
            RigTelemetry(
                kv.bool("wc"),
                MotionState.entries.getOrElse(kv.int("ms")) { MotionState.PARKED },
                TurnState.entries.getOrElse(kv.int("ts")) { TurnState.NONE },
                // Values not carried over the link.
                0.0,
                0.0,
                speedKmh = it,
                battery = kv.int("bt"),
                voltage = kv["vo"]?.toDoubleOrNull() ?: 0.0,
                pwm = kv["pw"]?.toDoubleOrNull(),
                current = kv["cu"]?.toDoubleOrNull(),
                temperature = kv["tp"]?.toDoubleOrNull(),
                pwmEstimated = kv.bool("pe"),
                headlightOn = kv.bool("ho"),
                headlightValid = kv.bool("hv"),
                drlOn = kv.bool("do"),
                drlValid = kv.bool("dv"),
                wheelCharging = kv.bool("ch"),
            )
        }
        // An alarm is rebuilt only when as parses as an Int and both kind and severity resolve to
        // non-null; any missing piece drops the whole alarm rather than producing a partial one.
        val alarmFire = kv["as"]?.toIntOrNull()?.let { seq ->
            val kind = kv["ak"]?.let { RideAlarmKind.from(it) }
            val sev = kv["av"]?.toIntOrNull()?.let { AlarmSeverity.from(it) }
            if (kind != null && sev != null) AlarmFire(seq, kind, sev) else null
        }
        // When pg is absent, isPassenger stays null, and any value other than "1" gives false; an
        // unknown dm name gives a null desiredMode rather than failing the packet.
        return WatchTelemetryPacket(
            telemetry = telemetry,
            phoneLinked = kv.bool("lk"),
            lumpioName = kv["nm"],
            hrBpm = kv["hr"]?.toIntOrNull(),
            hasDrl = kv.bool("dr"),
            alarmFire = alarmFire,
            isPassenger = kv["pg"]?.let { it == "1" },
            desiredMode = kv["dm"]?.let { v -> WatchMode.entries.firstOrNull { it.name == v } },
            pwmWarnPct = kv["zw"]?.toDoubleOrNull(),
            pwmCritPct = kv["zc"]?.toDoubleOrNull(),
            overspeedKmh = kv["zo"]?.toDoubleOrNull(),
            tempWarnC = kv["ztw"]?.toDoubleOrNull(),
            tempCritC = kv["ztc"]?.toDoubleOrNull(),
            lowBatteryWarnPct = kv["zbw"]?.toIntOrNull(),
            lowBatteryCritPct = kv["zbc"]?.toIntOrNull(),
            prompt = kv["pr"]?.let { RidePrompt.from(it) },
        )
    }

    fun encodeControl(c: WatchControlCommand): ByteArray = buildString {
        append("ctl\n")
        // decodeControl switches on this k value, so a command's key must match one of the strings
        // it checks or the command decodes to null.
        line("k", c.key)
        when (c) {
            is WatchControlCommand.SetHeadlight -> line("b", c.on.b)
            is WatchControlCommand.SetDrl -> line("b", c.on.b)
            is WatchControlCommand.Turn -> line("tn", c.turn.ordinal.toString())
            // These commands carry no payload beyond their key.
            WatchControlCommand.Horn,
            WatchControlCommand.KeepRiding,
            WatchControlCommand.PauseRide,
            WatchControlCommand.StopRide -> Unit
        }
    }.toByteArray(Charsets.UTF_8)

    fun decodeControl(data: ByteArray): WatchControlCommand? {
        val kv = parse(data, expectType = "ctl") ?: return null
        // A missing or unknown k yields null, a missing b decodes as false, and a missing or
        // invalid tn decodes as NONE.
        return when (kv["k"]) {
            "hl" -> WatchControlCommand.SetHeadlight(kv.bool("b"))
            "drl" -> WatchControlCommand.SetDrl(kv.bool("b"))
            "horn" -> WatchControlCommand.Horn
            "krd" -> WatchControlCommand.KeepRiding
            "prd" -> WatchControlCommand.PauseRide
            "srd" -> WatchControlCommand.StopRide
            "turn" -> WatchControlCommand.Turn(
                TurnState.entries.getOrElse(kv.int("tn")) { TurnState.NONE }
            )
            else -> null
        }
    }

    fun encodeStatus(s: WatchStatus): ByteArray = buildString {
        append("sts\n")
        line("md", s.mode.name)
        s.canBuzz?.let { line("wb", it.b) }
    }.toByteArray(Charsets.UTF_8)

    fun decodeStatus(data: ByteArray): WatchStatus? {
        val kv = parse(data, expectType = "sts") ?: return null
        // A status without a recognized mode name is rejected as a whole, while a missing wb only
        // leaves canBuzz null.
        val mode = kv["md"]?.let { v -> WatchMode.entries.firstOrNull { it.name == v } } ?: return null
        return WatchStatus(mode, kv["wb"]?.let { it == "1" })
    }

    fun encodeAck(a: WatchControlAck): ByteArray = buildString {
        append("ack\n")
        line("k", a.key)
        line("ok", a.delivered.b)
    }.toByteArray(Charsets.UTF_8)

    fun decodeAck(data: ByteArray): WatchControlAck? {
        val kv = parse(data, expectType = "ack") ?: return null
        // An ack without k is rejected, and a missing ok reads as not delivered.
        return WatchControlAck(kv["k"] ?: return null, kv.bool("ok"))
    }

    /**
     * Booleans go out as "1" or "0"; on the way back, bool counts only an exact "1" as true.
     */
    private val Boolean.b: String get() = if (this) "1" else "0"

    private fun StringBuilder.line(key: String, value: String) {
        append(key).append('=').append(value).append('\n')
    }

    private fun Map<String, String>.bool(key: String) = this[key] == "1"

    /**
     * A missing or non-integer value becomes 0; for example, "bt=" gives a battery of 0.
     */
    private fun Map<String, String>.int(key: String) = this[key]?.toIntOrNull() ?: 0

    private fun parse(data: ByteArray, expectType: String): Map<String, String>? {
        val text = String(data, Charsets.UTF_8)
        val lines = text.split('\n')
        // The token line is trimmed, so "tel\r" still matches. Empty data splits to a single empty
        // line and is rejected.
        if (lines.firstOrNull()?.trim() != expectType) return null
        val out = HashMap<String, String>()
        for (line in lines.drop(1)) {
            val eq = line.indexOf('=')
            // The split is at the first '=', so "nm=a=b" gives nm the value "a=b". Lines with no
            // key, such as the empty line after the final newline, are skipped. A repeated key
            // keeps its last value, and values are not trimmed.
            if (eq > 0) out[line.substring(0, eq)] = line.substring(eq + 1)
        }
        return out
    }
}
