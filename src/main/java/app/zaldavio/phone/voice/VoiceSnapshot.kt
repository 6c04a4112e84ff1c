/*
 * Carries the wheel state that VoiceExecutor reads before acting or reporting.
 */
package app.zaldavio.phone.voice

import app.zaldavio.core.RigTelemetry

data class VoiceSnapshot(
    val live: Boolean,
    val telemetry: RigTelemetry?,
    val isPassenger: Boolean = false,
)
