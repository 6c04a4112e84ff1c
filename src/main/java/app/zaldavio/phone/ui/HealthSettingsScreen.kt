/*
 * Renders the Health Connect settings page: a switch that gates health writing, then two numeric
 * inputs for maximum heart rate and rider age. The switch shows vm.healthWriteEnabled, so only the
 * view model's flag decides its checked state; the permission callback and the switch's off branch
 * are the only places here that change it. The numeric fields keep their own text state and write
 * each parsed edit straight into a SettingsStore remembered for this composition, without going
 * through the view model.
 */
package app.zaldavio.phone.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.settings.SettingsStore
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Health Connect opt-in.
 *
 * Turning it on walks the system permission flow and, on grant, sets the
 * health-write flag. Turning it off clears the flag.
 */
@Composable
fun HealthSettingsScreen(vm: WheelSessionViewModel) {
  // Checking the switch only launches the permission request and sets nothing, so the switch stays
  // unchecked until the launcher callback calls setHealthWriteEnabled.
  val enabled by vm.healthWriteEnabled.collectAsStateWithLifecycle()
  val accent = LocalReloAccent.current.accent

  // Writing is enabled only when every requested permission was granted.
  val permissionLauncher =
    rememberLauncherForActivityResult(contract = vm.healthPermissionContract()) { granted ->
      vm.setHealthWriteEnabled(granted.containsAll(vm.healthPermissions))
    }

  Column(
    Modifier
      .fillMaxSize()
      .padding(24.dp),
  ) {
    Text(
      stringResource(R.string.health_title),
      color = Palette.text,
      fontSize = 26.sp,
      fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(4.dp))
    Text(
      stringResource(R.string.health_blurb),
      color = Palette.muted,
      fontSize = 14.sp,
    )
    Spacer(Modifier.height(20.dp))

    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weight(1f) gives the label column all width the switch does not need, keeping the
      // switch pinned to the right edge.
      Column(Modifier.weight(1f)) {
        Text(
          stringResource(R.string.health_toggle),
          color = Palette.text,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
        )
        // The same availability flag also disables the switch below, so this subtitle explains why
        // the switch cannot be used.
        Text(
          stringResource(
            if (vm.healthConnectAvailable) R.string.health_toggle_on_sub else R.string.health_not_installed,
          ),
          color = Palette.muted,
          fontSize = 12.sp,
        )
      }
      // When Health Connect is unavailable the switch is disabled, so neither the permission
      // request nor clearing the flag can happen from this screen.
      Switch(
        checked = enabled,
        onCheckedChange = { want ->
          if (want) permissionLauncher.launch(vm.healthPermissions)
          else vm.setHealthWriteEnabled(false)
        },
        enabled = vm.healthConnectAvailable,
        colors = SwitchDefaults.colors(checkedTrackColor = accent),
      )
    }

    Spacer(Modifier.height(24.dp))

    // Max heart rate and rider age, stored in SettingsStore.
    Text(
      stringResource(R.string.hr_max_title),
      color = Palette.text,
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(4.dp))
    Text(
      stringResource(R.string.hr_max_blurb),
      color = Palette.muted,
      fontSize = 12.sp,
    )
    Spacer(Modifier.height(12.dp))

    val context = LocalContext.current
    // Created once and kept across recompositions because remember has no keys; a different
    // LocalContext value would not replace it.
    val settings = remember { SettingsStore(context) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      // The stored value is read when the screen composes, but NumberField remembers only its
      // first value, so changes made to the store elsewhere do not refresh the text already shown.
      NumberField(
        label = stringResource(R.string.hr_max_field),
        value = settings.hrMaxBpm,
        accent = accent,
        onValue = { settings.hrMaxBpm = it },
        modifier = Modifier.weight(1f),
      )
      // The age field has a fixed 120dp width, while the heart-rate field takes the remaining row
      // width through its weight.
      NumberField(
        label = stringResource(R.string.rider_age_field),
        value = settings.riderAge,
        accent = accent,
        onValue = { settings.riderAge = it },
        modifier = Modifier.width(120.dp),
      )
    }
  }
}

/** Integer field that keeps at most three digits and reports the value as an
 * `Int` (0 when empty). */
@Composable
private fun NumberField(
  label: String,
  value: Int,
  accent: Color,
  modifier: Modifier = Modifier,
  onValue: (Int) -> Unit,
) {
  // A stored value of 0 or below starts the field empty, so an unset setting shows the label
  // instead of a literal 0.
  var text by remember { mutableStateOf(if (value > 0) value.toString() else "") }
  // Each edit drops non-digits, then truncates: typing "1a85" becomes "185" and reports 185,
  // pasting "2000" becomes "200" and reports 200, and clearing the field reports 0.
  OutlinedTextField(
    value = text,
    onValueChange = { v ->
      text = v.filter { ch -> ch.isDigit() }.take(3)
      onValue(text.toIntOrNull() ?: 0)
    },
    modifier = modifier,
    label = { Text(label) },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(
      focusedTextColor = Palette.text,
      unfocusedTextColor = Palette.text,
      cursorColor = accent,
      focusedBorderColor = accent,
      focusedLabelColor = accent,
    ),
  )
}
