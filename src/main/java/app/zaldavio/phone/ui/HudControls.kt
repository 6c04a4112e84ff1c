/*
 * Compose controls for a wheel session. ControlRow reads the view model's ui state and the
 * optimistic headlight and DRL flows, shows a ControlButton only for each function the wheel's
 * caps report, and sends taps back to view model commands. Lamp buttons merge telemetry with the
 * optimistic value through LampState.resolve. The hazard button reads the turn state from
 * telemetry alone. FlashHint is a separate text panel with no click handling.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.LampState
import app.zaldavio.core.TurnState
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import androidx.compose.ui.res.stringResource

/**
 * The wheel-control row: [light][horn][drl][hazard]. Each button is
 * capability-gated, so a wheel without a function never renders its button.
 * Each stays highlighted while that function is on, and buttons are only
 * enabled while the hub link is live.
 */
@Composable
fun ControlRow(model: WheelSessionViewModel) {
    // Lifecycle-aware collection recomposes the row on each new ui value and pauses while the
    // screen is below the started state.
    val ui by model.ui.collectAsStateWithLifecycle()
    val caps = ui.caps
    val live = ui.hubLink.isLiveNow
    val lt = ui.liveTelemetry
    val hl by model.headlightOptimistic.collectAsStateWithLifecycle()
    val drlOpt by model.drlOptimistic.collectAsStateWithLifecycle()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (caps.hasHeadlight) {
            // Before telemetry arrives lt is null, so resolve gets null valid and on flags plus
            // the optimistic value. A tap requests the opposite of the state shown.
            val lamp = LampState.resolve(lt?.headlightValid, lt?.headlightOn, hl)
            ControlButton(stringResource(R.string.ctl_light), lamp.on, live) { model.setHeadlight(!lamp.on) }
        }
        if (caps.hasHorn) {
            // The horn is a one-shot command with no on state, so it is never highlighted.
            ControlButton(stringResource(R.string.ctl_horn), active = false, live) { model.horn() }
        }
        if (caps.hasDrl) {
            val lamp = LampState.resolve(lt?.drlValid, lt?.drlOn, drlOpt)
            ControlButton(stringResource(R.string.ctl_drl), lamp.on, live) { model.setDrl(!lamp.on) }
        }
        if (caps.hasTurn) {
            // Null telemetry, or any turn state other than HAZARD, counts as off, so a tap then
            // requests HAZARD. Only a reported HAZARD makes the tap send NONE.
            val hazard = lt?.turnState == app.zaldavio.core.TurnState.HAZARD
            ControlButton(stringResource(R.string.ctl_hazard), hazard, live) {
                model.setTurn(if (hazard) app.zaldavio.core.TurnState.NONE else app.zaldavio.core.TurnState.HAZARD)
            }
        }
    }
}

/** A text hint on a translucent rounded panel. Not a touch target. */
@Composable
fun FlashHint(text: String) {
    // The 0.9 alpha leaves the panel slightly see-through.
    Box(
        Modifier
            .background(Palette.panel.copy(alpha = 0.9f), RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Shared styling for every button in ControlRow. Buttons are disabled whenever the hub link is not
 * live.
 */
@Composable
private fun ControlButton(label: String, active: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val trim = LocalReloAccent.current
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (active) trim.accent else Palette.panel,
        ),
    ) {
        // Active buttons use the accent fill with Palette.bg text. Inactive ones use the panel
        // fill with Palette.text.
        Text(label, color = if (active) Palette.bg else Palette.text)
    }
}
