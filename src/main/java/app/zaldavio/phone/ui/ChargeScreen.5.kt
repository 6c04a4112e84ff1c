package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Form rows for naming a wheel and choosing its cell count; onConfirm gets the name and count,
 * onDismiss is reachable only when allowCancel is true.
 */
@Composable
private fun AddWheelRows(
    naiVoltage: Double?,
    allowCancel: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    val accent = LocalReloAccent.current.accent
    var richtungstext by remember { mutableStateOf("") }
    // Default: guess from the nominal voltage; fall back to 32S.
    var zellenzahl by remember {
        mutableStateOf(
            if (naiVoltage != null && naiVoltage > 10.0) {
                BatteryEnvelope.suggestedCellCountFromNominalVoltage(naiVoltage.toFloat())
            } else {
                32
            },
        )
    }

    OutlinedTextField(
        value = richtungstext,
        onValueChange = { richtungstext = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.charge_wheel_name_label)) },
        singleLine = true,
    )
    Spacer(Modifier.height(10.dp))

    // Cell count with stepper, limited to 1..60
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rebuilt on each recomposition, so the voltage shown always tracks the current count.
        Text(
            text = stringResource(
                R.string.charge_envelope_label,
                zellenzahl,
                BatteryEnvelope(zellenzahl).maxVoltage,
            ),
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 15.sp,
        )
        Stepper(
            { if (zellenzahl > 1) zellenzahl -= 1 },
            { if (zellenzahl < 60) zellenzahl += 1 },
        )
    }

    // Same test as the initial guess; the hint keeps showing the suggestion even after the user
    // steps away from it.
    if (naiVoltage != null && naiVoltage > 10.0) {
        val suggested = BatteryEnvelope.suggestedCellCountFromNominalVoltage(naiVoltage.toFloat())
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.charge_cells_hint, naiVoltage, suggested),
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(12.dp))

    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enabled only when the name holds a non-blank character, but onConfirm receives the text
        // untrimmed.
        Button(
            onClick = { onConfirm(richtungstext, zellenzahl) },
            enabled = richtungstext.trim().isNotEmpty(),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = Palette.bg,
            ),
        ) { Text(stringResource(R.string.scan_continue)) }
        if (allowCancel) {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
        }
    }
}
