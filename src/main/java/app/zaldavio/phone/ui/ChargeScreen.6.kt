package app.zaldavio.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Stateless: it only forwards taps, and the caller owns the value being stepped.
 */
@Composable
private fun Stepper(onStepDown: () -> Unit, onStepUp: () -> Unit) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onStepDown) { Text("−") }
        OutlinedButton(onClick = onStepUp) { Text("+") }
    }
}

@Composable
private fun ChargeModeSection(
    profile: WheelChargeProfile,
    onModeSelected: (voltage: Float, mode: BatteryEnvelope.Mode) -> Unit,
) {
    val env = profile.envelope
    SectionLabel(stringResource(R.string.charge_sec_goal))
    // Each mode button reads its voltage from the envelope again on click, so the callback gets
    // the same value the button shows.
    ModeButton(
        title = stringResource(R.string.charge_goal_daily),
        subtitle = stringResource(R.string.charge_goal_daily_sub),
        voltage = env.targetVoltage(BatteryEnvelope.Mode.Daily),
        onClick = { onModeSelected(env.targetVoltage(BatteryEnvelope.Mode.Daily), BatteryEnvelope.Mode.Daily) },
    )
    ModeButton(
        title = stringResource(R.string.charge_goal_trip),
        subtitle = stringResource(R.string.charge_goal_trip_sub),
        voltage = env.targetVoltage(BatteryEnvelope.Mode.Trip),
        onClick = { onModeSelected(env.targetVoltage(BatteryEnvelope.Mode.Trip), BatteryEnvelope.Mode.Trip) },
    )
    ModeButton(
        title = stringResource(R.string.charge_goal_storage),
        subtitle = stringResource(R.string.charge_goal_storage_sub),
        voltage = env.targetVoltage(BatteryEnvelope.Mode.Storage),
        onClick = { onModeSelected(env.targetVoltage(BatteryEnvelope.Mode.Storage), BatteryEnvelope.Mode.Storage) },
    )
    // The custom target starts at the daily voltage and resets whenever the profile changes.
    var customVoltage by remember(profile.id) { mutableStateOf(env.dailyVoltage) }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.charge_custom),
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // Shows the clamped value, not the raw slider position, so the readout matches the voltage
        // that "charge to this" sends. "%.1f" rounds to one decimal, e.g. 50.37 shows as "50.4 V".
        Text(
            text = "%.1f V".format(env.clamp(customVoltage)),
            color = Palette.text,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    // The slider runs from the storage voltage up to the max voltage and has no steps, so the
    // value is a continuous float.
    Slider(
        value = customVoltage,
        onValueChange = { customVoltage = it },
        valueRange = env.storageVoltage..env.maxVoltage,
    )
    Text(
        stringResource(R.string.charge_to_this),
        color = LocalReloAccent.current.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable {
            // The voltage passed on is clamped by the envelope, while Mode.Custom receives the raw
            // slider value.
            val v = env.clamp(customVoltage)
            onModeSelected(v, BatteryEnvelope.Mode.Custom(customVoltage))
        },
    )
}
