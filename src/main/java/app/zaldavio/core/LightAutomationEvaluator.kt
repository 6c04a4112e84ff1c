package app.zaldavio.core

import java.time.Instant
import java.time.ZoneId

/**
 * Reine Auswertung — **0 Android**, exakt testbar.
 */

object LightAutomationEvaluator {

    /**
     * Step order sets priority. Later steps overwrite earlier ones for the headlight, and the DRL
     * is decided only in step 3.
     */
    fun evaluate(
        config: LightAutomation,
        motionState: MotionState,
        charging: Boolean,
        battery: Int,
        now: Instant,
        darkness: DarknessResolution,
        headlightKnown: Boolean?,
        drlKnown: Boolean?,
        lastManualOverrideAt: Instant?,
        isMoving: Boolean,
        drlCapable: Boolean,
        overrideGraceSeconds: Double = 60.0,
        zone: ZoneId = ZoneId.systemDefault(),
    ): LightAutomationDecision {
        // 1) Hauptschalter zuerst.
        if (!config.enabled) return LightAutomationDecision.NONE

        // 2) Handbedienungs-Respekt: kurz nach manuellem Eingriff nicht sofort zurücksteuern.
        if (lastManualOverrideAt != null &&
            (now.toEpochMilli() - lastManualOverrideAt.toEpochMilli()) / 1000.0 < overrideGraceSeconds
        ) {
            // With a 60 s grace, an override 30 s ago blocks evaluation and one exactly 60 s ago
            // does not. An override time in the future gives a negative gap, which also blocks.
            return LightAutomationDecision.NONE
        }

        val dark = darkness.isDark(now, zone)

        // 3) Stillstands-/Ladesteuerung — höchste Priorität.
        var headlight: Boolean? = null
        var drl: Boolean? = null
        when {
            // Charging is checked before parking, so the charging rule wins when both apply.
            charging -> {
                headlight = config.charging.headlight.desired
                drl = config.charging.drl.desired
            }
            motionState == MotionState.PARKED -> {
                headlight = config.parked.headlight.desired
                drl = config.parked.drl.desired
            }
            else -> Unit // Sonst: kein Stillstands-/Lade-Override.
        }

        // 4) Dämmerungsregel: in Bewegung + dunkel ⇒ Frontlicht an. Übersteuert OFF/KEEP.
        if (config.dusk.enabled && isMoving && dark) {
            headlight = true
        }

        // 5) Sicherheitsnetz: in Bewegung + dunkel ⇒ Licht niemals ausschalten.
        if (isMoving && dark && headlight == false) {
            // This also applies with the dusk rule off, so a parked or charging OFF is dropped
            // while driving in the dark.
            headlight = null // Frontlicht nie in einer Dunkelfahrt ausschalten
        }

        // 6) Nur wirkliche Unterschiede senden.
        val headlightOut = headlight?.takeIf { it != headlightKnown }
        // Wheels without a DRL never receive a DRL value.
        val drlOut =
            if (!drlCapable) null
            else drl?.takeIf { it != drlKnown }

        return LightAutomationDecision(headlight = headlightOut, drl = drlOut)
    }
}
