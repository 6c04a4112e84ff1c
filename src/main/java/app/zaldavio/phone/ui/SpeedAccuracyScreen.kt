/*
 * Shows a settings screen with two toggles, one for speed calibration and one for GPS route
 * logging. The switch states and the learned calibration come from view model flows that are
 * collected with lifecycle awareness, and each toggle writes back through a setter on the settings
 * view model. Location permission is tracked in local remembered state. It is asked for when the
 * GPS toggle turns on without a grant, and a warning stays visible while GPS is on but no grant is
 * held.
 */
package app.zaldavio.phone.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.SpeedCalibration
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.ui.theme.Palette

@Composable
fun SpeedAccuracyScreen(
    vm: WheelSessionViewModel,
    settingsVm: SettingsViewModel,
    onBack: () -> Unit,
) {
    val speedCalEnabled by settingsVm.speedCalibrationEnabled.collectAsStateWithLifecycle()
    val learned by vm.speedCalibration.collectAsStateWithLifecycle()
    val gpsEnabled by settingsVm.gpsTrackingEnabled.collectAsStateWithLifecycle()

    // GPS route logging needs location; ask the OS as the toggle turns on.
    val context = LocalContext.current
    // Seeded once from the current permission state. Because remember has no keys, this is not
    // rechecked on recomposition and only the launcher callback below updates it.
    var granted by remember { mutableStateOf(hasLocationPermission(context)) }
    // Counts as granted if any requested permission was granted. If the user allows only
    // approximate location, coarse is true and so granted becomes true.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> granted = result.values.any { it } }

    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.speed_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(
                text = stringResource(R.string.speed_blurb),
                color = Palette.muted,
                fontSize = 13.sp,
            )

            Spacer(Modifier.height(16.dp))

            ToggleRow(
                title = stringResource(R.string.speed_toggle),
                sub = stringResource(R.string.speed_toggle_sub),
                checked = speedCalEnabled,
                enabled = true,
                onChange = { on -> settingsVm.setSpeedCalibrationEnabled(on) },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = run {
                    val cal: SpeedCalibration? = learned
                    when {
                        // A missing or invalid calibration shows the generic footnote, not a
                        // learned result.
                        cal == null || !cal.isValid -> stringResource(R.string.speed_cal_footnote)
                        // A zero offset gets its own message without a number. Any other value
                        // goes to the offset string with a sign prefix that is "+" only when
                        // positive. An offset of 3 passes "+" and 3, while -2 passes an empty
                        // prefix and -2.
                        cal.offsetPercent == 0 -> stringResource(R.string.speed_cal_learned)
                        else -> stringResource(
                            R.string.speed_cal_learned_offset,
                            if (cal.offsetPercent > 0) "+" else "",
                            cal.offsetPercent,
                        )
                    }
                },
                color = Palette.muted,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(22.dp))

            // The setting is saved before the permission request, whatever its result. A refusal
            // therefore leaves GPS enabled and brings up the warning below.
            ToggleRow(
                title = stringResource(R.string.gps_route_toggle),
                sub = stringResource(R.string.gps_route_toggle_sub),
                checked = gpsEnabled,
                enabled = true,
                onChange = { on ->
                    settingsVm.setGpsTrackingEnabled(on)
                    if (on && !granted) permLauncher.launch(LOCATION_PERMISSIONS)
                },
            )
            // Shown only when tracking is on and neither location permission is held.
            if (gpsEnabled && !granted) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.gps_route_denied),
                    color = Palette.warn,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Both are requested together, so the user may grant either precise or approximate location.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/**
 * Either fine or coarse location is enough, matching the any-granted rule in the launcher
 * callback.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
