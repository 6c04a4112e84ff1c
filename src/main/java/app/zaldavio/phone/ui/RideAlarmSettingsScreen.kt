/*
 * Compose screen that edits the rider alarm settings held by a WheelSessionViewModel. It collects
 * two flows from the view model: a master on/off flag with its own setter, and a
 * RideAlarmThresholds value that is replaced as a whole on every edit. Each section switch or
 * stepper turns its new value into a copy of the current thresholds with one field changed, then
 * passes that copy to setAlarmThresholds. Steppers move a value by 1 and clamp it to a fixed range
 * per field. The layout is a back-arrow header over a scrolling column of rounded panels.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.RideAlarmThresholds
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import kotlin.math.roundToInt

/**
 * Rider alarm settings: a master enable plus sections for PWM, overspeed, temperature and
 * battery, each with an enable switch and its warn/critical levels underneath.
 * Every change writes the whole `RideAlarmThresholds` blob through [WheelSessionViewModel].
 */
@Composable
fun RideAlarmSettingsScreen(vm: WheelSessionViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle turns each flow into Compose state, so a new emission recomposes
    // the screen and the controls show the stored values.
    val enabled by vm.alarmsEnabled.collectAsStateWithLifecycle()
    val t by vm.alarmThresholds.collectAsStateWithLifecycle()
    // The local function reads t through the state delegate each time it runs, so it transforms
    // the latest collected thresholds rather than a copy captured at composition; the result is
    // always written back as a full object.
    fun edit(f: (RideAlarmThresholds) -> RideAlarmThresholds) { vm.setAlarmThresholds(f(t)) }

    Column(Modifier.fillMaxSize()) {
        AlarmHeader(stringResource(R.string.alarm_settings_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            Card {
                // The master flag has its own setter and is not part of the thresholds blob; the
                // section switches below read and write their own flags whatever this one is set
                // to.
                Toggle(stringResource(R.string.alarm_master), enabled) { vm.setAlarmsEnabled(it) }
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.alarm_master_footer),
                    color = Palette.muted, fontSize = 12.sp,
                )
            }

            // ── PWM ─────────────────────────────────────────────────────────
            Section(stringResource(R.string.alarm_section_pwm)) {
                Toggle(stringResource(R.string.alarm_enabled), t.pwmEnabled) { edit { c -> c.copy(pwmEnabled = it) } }
                // Warn and cutout ranges overlap (50–95 and 60–99), and this screen clamps each
                // field only to its own range, for example warn 95 plus one stays at 95.
                Level(stringResource(R.string.alarm_warn_at), t.pwmWarnPct, 50.0..95.0, "%") { edit { c -> c.copy(pwmWarnPct = it) } }
                Level(stringResource(R.string.alarm_cutout_at), t.pwmCritPct, 60.0..99.0, "%") { edit { c -> c.copy(pwmCritPct = it) } }
            }
            // ── Overspeed ───────────────────────────────────────────────────
            Section(stringResource(R.string.alarm_section_overspeed)) {
                Toggle(stringResource(R.string.alarm_enabled), t.overspeedEnabled) { edit { c -> c.copy(overspeedEnabled = it) } }
                Level(stringResource(R.string.alarm_limit), t.overspeedKmh, 10.0..80.0, "km/h") { edit { c -> c.copy(overspeedKmh = it) } }
            }
            // ── Temperature ─────────────────────────────────────────────────
            Section(stringResource(R.string.alarm_section_temp)) {
                Toggle(stringResource(R.string.alarm_enabled), t.temperatureEnabled) { edit { c -> c.copy(temperatureEnabled = it) } }
                Level(stringResource(R.string.alarm_warn_at), t.tempWarnC, 40.0..90.0, "°C") { edit { c -> c.copy(tempWarnC = it) } }
                Level(stringResource(R.string.alarm_critical_at), t.tempCritC, 50.0..100.0, "°C") { edit { c -> c.copy(tempCritC = it) } }
            }
            // ── Battery ─────────────────────────────────────────────────────
            Section(stringResource(R.string.alarm_section_battery)) {
                Toggle(stringResource(R.string.alarm_enabled), t.lowBatteryEnabled) { edit { c -> c.copy(lowBatteryEnabled = it) } }
                // Battery levels are stored as Int, so they are widened for the stepper and
                // rounded back: 20 becomes 20.0, plus one gives 21.0, and roundToInt stores 21.
                Level(stringResource(R.string.alarm_warn_at), t.lowBatteryWarnPct.toDouble(), 5.0..50.0, "%") {
                    edit { c -> c.copy(lowBatteryWarnPct = it.roundToInt()) }
                }
                Level(stringResource(R.string.alarm_critical_at), t.lowBatteryCritPct.toDouble(), 3.0..40.0, "%") {
                    edit { c -> c.copy(lowBatteryCritPct = it.roundToInt()) }
                }
            }
            // Extra space after the last panel so it does not sit against the end of the scroll
            // area.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Panel like Section's, but with no title and a top gap instead of a spacer; used here only for
 * the master switch.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp)
            .clip(RoundedCornerShape(12.dp)).background(Palette.panel).padding(16.dp),
    ) { content() }
}

/** A section header above a panel holding the section's controls. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Spacer(Modifier.height(20.dp))
    Text(title, color = Palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.panel).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Accent colour comes from a composition local, so the checked track follows whatever theme
    // provides LocalReloAccent.
    val reloAccent = LocalReloAccent.current.accent
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the free width, pushing the switch to the end of the row.
        Text(label, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = reloAccent),
        )
    }
}

/** One threshold row: label, current value, and −/+ steppers clamped to [range]. */
@Composable
private fun Level(label: String, value: Double, range: ClosedRange<Double>, unit: String, onChange: (Double) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The shown value is rounded, so a stored 72.6 reads "73 %" while the steppers work on
        // 72.6 itself.
        Text("${value.roundToInt()} $unit", color = Palette.muted, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
        // Steps are applied to the incoming value and then clamped, so an out-of-range stored
        // value snaps into range: 100 with range 60–99 goes to 99 on either button.
        StepButton("−") { onChange((value - 1).coerceIn(range.start, range.endInclusive)) }
        StepButton("+") { onChange((value + 1).coerceIn(range.start, range.endInclusive)) }
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // A styled Text acts as the button; clip and background come before clickable so the touch
    // area and ripple fill the rounded 36dp square.
    Text(
        label,
        color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(start = 10.dp).size(36.dp)
            .clip(RoundedCornerShape(8.dp)).background(Palette.line)
            .clickable(onClick = onClick).padding(top = 4.dp),
    )
}

@Composable
private fun AlarmHeader(title: String, onBack: () -> Unit) {
    // Header row with a back arrow and title, placed above the scrolling column so it stays fixed
    // while the panels scroll.
    Row(Modifier.padding(start = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // The icon's content description comes from a string resource, so screen readers can
            // announce the back action.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Palette.text)
        }
        Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
