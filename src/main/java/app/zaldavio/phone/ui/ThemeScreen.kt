/*
 * Lets the user pick an accent theme and, if the wheel supports it, set the wheel display's
 * brightness. ThemeScreen reads the saved theme name from SettingsViewModel, draws one tappable
 * row per preset, and writes the tapped name back. The row whose name matches is highlighted.
 * MataBrightnessControl keeps a local percent in step with the wheel's reported brightness and
 * sends raw values back through WheelSessionViewModel. While a drag is in progress, the wheel's
 * reports do not overwrite that local percent.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.DisplayBrightnessScale
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.tutorial.LocalTutorialCoordinator
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.ReloAccent

import kotlin.math.roundToInt

/**
 * Slider steps count only the stops between the ends, so 99 on a 0–100 range gives 101 positions,
 * one per whole percent.
 */
private const val BRIGHTNESS_STEPS = 99
/**
 * Shown until the wheel first reports a brightness. It is also kept whenever the reported value is
 * null.
 */
private const val DEFAULT_BRIGHTNESS_PCT = 50.0

/**
 * Screen content sits below a Header with a back action. The tutorial anchors on the column, the
 * blurb and the brightness box let the coordinator point at each part.
 */
@Composable
fun ThemeScreen(vm: WheelSessionViewModel, settingsVm: SettingsViewModel, onBack: () -> Unit) {
    val coordinator = LocalTutorialCoordinator.current
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { coordinator.requestFirstView("appearance") }
    val current by settingsVm.themeName.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize()) {
        Header(title = stringResource(R.string.theme_title), onBack = onBack)

        Column(modifier = Modifier.tutorialAnchor("appearance.layout").padding(horizontal = 20.dp)) {
            Text(
                stringResource(R.string.theme_blurb),
                modifier = Modifier.tutorialAnchor("appearance.skin"),
                color = Palette.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))

            // Selection is plain name equality. If the stored name matches no preset, no row is
            // highlighted.
            ReloAccent.presets.forEach { (name, scheme) ->
                val selected = name == current
                // The row is clipped before the background so the highlight has rounded corners.
                // Clickable comes before padding, so the padded area is also tappable.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) Palette.panel else Color.Transparent)
                        .clickable { settingsVm.setThemeName(name) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The width is applied inside the end padding, so the circle is drawn in a
                    // 22×22 dp area with a 12 dp gap after it.
                    Canvas(modifier = Modifier.height(22.dp).padding(end = 12.dp).width(22.dp)) {
                        drawCircle(scheme.accent)
                    }
                    Text(
                        text = name,
                        color = Palette.text,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            // Wheel-display brightness — only shown when the wheel reports support for it.
            val dimSupported by vm.displayBrightnessSupported.collectAsStateWithLifecycle()
            if (dimSupported) {
                Spacer(Modifier.height(24.dp))
                // The tutorial anchor exists only while brightness is supported.
                Box(modifier = Modifier.tutorialAnchor("settings.brightness")) {
                    MataBrightnessControl(vm)
                }
            }
        }
    }
}

/** Wheel-display brightness as a 0–100 % slider. */
@Composable
private fun MataBrightnessControl(vm: WheelSessionViewModel) {
    // Raw wheel value, possibly null. The percent conversion is left to DisplayBrightnessScale.
    val raw by vm.displayBrightness.collectAsStateWithLifecycle()
    var pct by remember { mutableStateOf(DEFAULT_BRIGHTNESS_PCT) }
    // Track the user's live drag; while true, ignore wheel→UI sync so the
    // slider doesn't jump under the finger.
    var dragging by remember { mutableStateOf(false) }
    // Keyed on dragging as well as raw. When a drag ends, this reruns and pct takes the latest
    // value the wheel reported.
    LaunchedEffect(raw, dragging) {
        if (!dragging) raw?.let { pct = DisplayBrightnessScale.percent(it) }
    }
    Column {
        Text(
            stringResource(R.string.brightness_section),
            color = Palette.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        // A raw value is sent on every change during the drag. It is sent once more on release, so
        // the wheel's last update matches the final position.
        Slider(
            value = pct.toFloat(),
            onValueChange = {
                dragging = true
                pct = it.toDouble()
                vm.setDisplayBrightness(DisplayBrightnessScale.rawByte(pct))
            },
            valueRange = 0f..100f,
            steps = BRIGHTNESS_STEPS,
            onValueChangeFinished = {
                dragging = false
                vm.setDisplayBrightness(DisplayBrightnessScale.rawByte(pct))
            },
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.brightness_label),
                color = Palette.text,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // pct is a Double, so it is rounded here for the label.
            Text(
                stringResource(R.string.brightness_value_fmt, pct.roundToInt()),
                color = Palette.muted,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.brightness_floor_note),
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }
}
