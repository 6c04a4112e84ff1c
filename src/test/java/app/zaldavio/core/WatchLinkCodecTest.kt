/*
 * Round-trips each WatchLinkCodec message type (telemetry, control, status and ack) through its
 * encoder and decoder, and feeds the decoders mismatched or malformed input. The hand-written
 * inputs show the wire format: a type line followed by key=value lines. A decoder returns null
 * when the type line or a required value is wrong, and it drops an incomplete optional part of a
 * telemetry packet.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WatchLinkCodecTest {
    /**
     * Non-default values throughout, so any field the codec loses shows up as a mismatch.
     */
    private val telemetry = RigTelemetry(
        true, MotionState.BRAKING, TurnState.LEFT, 0.7, 3.0, 25.5, 70, 80.1,
        pwm = 45.0, current = -2.0, temperature = 40.0, pwmEstimated = true,
        headlightOn = true, headlightValid = true, drlValid = true,
    )

    @Test
    fun messagesSurviveTheWire() {
        // The alarm, thresholds and prompt are all set, so every optional part of the packet is
        // encoded.
        val packet = WatchTelemetryPacket(
            telemetry, phoneLinked = true, lumpioName = "Front\nlamp", hrBpm = 130, hasDrl = true,
            alarmFire = AlarmFire(7, RideAlarmKind.OVERSPEED, AlarmSeverity.CRITICAL), isPassenger = false,
            desiredMode = WatchMode.COMPANION, pwmWarnPct = 80.0, pwmCritPct = 90.0, overspeedKmh = 35.0,
            tempWarnC = 60.0, tempCritC = 75.0, lowBatteryWarnPct = 20, lowBatteryCritPct = 10,
            prompt = RidePrompt.PARKED_PAUSE_STOP,
        )
        // Intensity and pitch do not travel; a newline in the name would split the line.
        assertEquals(
            packet.copy(telemetry = telemetry.copy(intensity = 0.0, pitchDegrees = 0.0), lumpioName = "Front lamp"),
            WatchLinkCodec.decodeTelemetry(WatchLinkCodec.encodeTelemetry(packet)),
        )
        // Every command, including those that carry a value, must decode to an equal object.
        listOf(
            WatchControlCommand.Horn, WatchControlCommand.StopRide, WatchControlCommand.PauseRide,
            WatchControlCommand.KeepRiding, WatchControlCommand.SetDrl(true),
            WatchControlCommand.SetHeadlight(false), WatchControlCommand.Turn(TurnState.HAZARD),
        ).forEach { assertEquals(it, WatchLinkCodec.decodeControl(WatchLinkCodec.encodeControl(it))) }
        val status = WatchStatus(WatchMode.STANDALONE, canBuzz = true)
        assertEquals(status, WatchLinkCodec.decodeStatus(WatchLinkCodec.encodeStatus(status)))
        val ack = WatchControlAck("hl", delivered = true)
        assertEquals(ack, WatchLinkCodec.decodeAck(WatchLinkCodec.encodeAck(ack)))
    }

    @Test
    fun wrongTypesAndPartialFieldsAreRejectedOrDropped() {
        fun bytes(s: String) = s.toByteArray()
        // Status bytes carry a different type line, so the control decoder rejects them.
        assertNull(WatchLinkCodec.decodeControl(WatchLinkCodec.encodeStatus(WatchStatus(WatchMode.COMPANION))))
        // An unknown command or mode name, or an ack without its id, gives null rather than a
        // partial object.
        assertNull(WatchLinkCodec.decodeControl(bytes("ctl\nk=warp\n")))
        assertNull(WatchLinkCodec.decodeStatus(bytes("sts\nmd=ORBIT\n")))
        assertNull(WatchLinkCodec.decodeAck(bytes("ack\nok=1\n")))
        // Empty input has no type line and yields null.
        assertNull(WatchLinkCodec.decodeTelemetry(ByteArray(0)))
        // No speed means no telemetry block; an alarm missing its kind is dropped; the type line may end in \r.
        val p = WatchLinkCodec.decodeTelemetry(bytes("tel\r\nlk=1\nbt=50\nas=3\nav=2\nnm=a=b\n"))!!
        // Only the link flag and the name survive; every other field keeps its default.
        assertEquals(WatchTelemetryPacket(null, phoneLinked = true, lumpioName = "a=b"), p)
    }
}
