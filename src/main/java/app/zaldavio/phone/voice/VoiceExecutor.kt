/*
 * Turns a parsed voice intent into an action plus a reply string in the chosen language. Light and
 * horn commands go through guarded(), which refuses passengers and then refuses when the snapshot
 * is not live, before calling the injected sender. Media actions skip that gate and go straight to
 * MediaControl. Reports take one snapshot and build text from its telemetry. An empty reply means
 * there is nothing to say.
 */
package app.zaldavio.phone.voice

import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.VoiceIntent
import app.zaldavio.core.VoiceReportField
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Runs a [VoiceIntent] and produces the spoken reply. Pure-ish: it reads wheel state
 * through [snapshot] and routes commands through the injected senders / [MediaControl].
 * All replies resolve via [VoiceReplies] for the active language.
 */
class VoiceExecutor(
    private val media: MediaControl,
    private val snapshot: () -> VoiceSnapshot,
    private val sendHeadlight: (Boolean) -> Unit,
    private val sendDrl: (Boolean) -> Unit,
    private val sendHorn: () -> Unit,
) {
    /**
     * Returns an empty string when a horn or media command is carried out.
     */
    fun execute(intent: VoiceIntent, lang: String): String {
        val r = VoiceReplies.of(lang)
        return when (intent) {
            is VoiceIntent.SetHeadlight -> guarded(r, r.headlight(intent.on)) { sendHeadlight(intent.on) }
            is VoiceIntent.SetDRL -> guarded(r, r.drl(intent.on)) { sendDrl(intent.on) }
            // A successful horn gives no confirmation, but a refusal still returns the passenger
            // or not-connected text.
            VoiceIntent.Horn -> guarded(r, reply = "") { sendHorn() }
            is VoiceIntent.Media -> { media.perform(intent.action); "" }
            is VoiceIntent.Report -> report(intent.field, r)
            // Conversational input gets the same reply as unrecognized input.
            VoiceIntent.Unrecognized, is VoiceIntent.Conversational -> r.unrecognized
        }
    }

    /** Passenger / not-connected gate for light+horn commands, then a canned or empty reply. */
    private inline fun guarded(r: VoiceReplies, reply: String, send: () -> Unit): String {
        // Checked before liveness, so a passenger who is also disconnected hears the passenger
        // reply; each check calls snapshot() again.
        if (snapshot().isPassenger) return r.passenger
        if (!snapshot().live) return r.notConnected
        send()
        return reply
    }

    private fun report(field: VoiceReportField, r: VoiceReplies): String {
        // One snapshot per report keeps both halves of a STATUS reply consistent.
        val s = snapshot()
        val t = s.telemetry
        if (!s.live || t == null) return r.blind
        return when (field) {
            VoiceReportField.BATTERY -> batteryReply(t, r)
            VoiceReportField.SPEED -> speedReply(t, r)
            // Range is spoken as the battery percentage, and it shares the battery-unknown
            // fallback.
            VoiceReportField.RANGE -> t.reportedBattery?.let { r.range(it) } ?: r.batteryUnknown
            VoiceReportField.TEMPERATURE -> t.temperature?.roundToInt()?.let { r.temp(it) } ?: r.tempUnknown
            // For example, "Battery is 80 percent. You're stopped."
            VoiceReportField.STATUS -> "${batteryReply(t, r)} ${speedReply(t, r)}"
        }
    }

    private fun batteryReply(t: RigTelemetry, r: VoiceReplies): String =
        t.reportedBattery?.let { r.battery(it) } ?: r.batteryUnknown

    private fun speedReply(t: RigTelemetry, r: VoiceReplies): String {
        // abs lets reverse motion count as speed: -12.6 becomes 13, and -0.4 rounds to 0, which
        // gives the stopped reply.
        val kmh = abs(t.displaySpeedKmh).roundToInt()
        return if (kmh == 0) r.stopped else r.speed(kmh)
    }
}
