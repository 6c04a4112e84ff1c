/*
 * Renders the settings landing screen from the state flows of two view models and turns taps into
 * navigation callbacks. Each flow is read with collectAsStateWithLifecycle, so the screen
 * recomposes when link, device name, auth or auto-record change, and collection pauses while the
 * lifecycle is below STARTED. Most rows call go with a SettingsRoute. The devices and charge rows
 * call their own callbacks instead, and the auto-record toggle writes back to the session view
 * model rather than navigating. All sections sit in one vertically scrolled column.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.Palette

/**
 * Landing page of the Settings sheet: a scrollable list of collapsible sections
 * (status, ride setup, appearance, katas, voice, account, about and, on debuggable
 * builds, debug). Rows navigate through [go]; only the status section starts expanded.
 */
@Composable
fun SettingsHome(
    vm: WheelSessionViewModel,
    settingsVm: SettingsViewModel,
    onOpenCharge: () -> Unit,
    onOpenDevices: () -> Unit,
    go: (SettingsRoute) -> Unit,
) {
    // The auth state is used only for the account row's subtitle, so an auth change updates that
    // text in place.
    val auth by settingsVm.auth.collectAsStateWithLifecycle()
    // The ui state feeds the status chip's link, hub link and device name.
    val ui by vm.ui.collectAsStateWithLifecycle()

    // Auto-record flag is owned by the session view model.
    val autoRecord by vm.autoRecordRides.collectAsStateWithLifecycle()

    // fillMaxSize comes first so the scroll viewport fills the sheet. Padding comes after
    // verticalScroll, so the 20 dp side inset applies to the scrolled content instead of shrinking
    // the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This spacer and the 24 dp one at the end are inside the scrolled content, so they scroll
        // away with the list rather than staying fixed.
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.settings_title), color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // The second argument is a literal id, not the localized title, so it stays the same
        // across languages. Passing true makes this the only section that starts expanded.
        // Tutorial anchor for the "settings.section" stop.
        Box(Modifier.tutorialAnchor("settings.section")) {
            Collapsible(stringResource(R.string.settings_sec_status), "connection", true) {
                // When deviceName is null, the chip gets the localized no-wheel text instead, so
                // it always receives a non-null label.
                LinkChip(ui.link, ui.hubLink, ui.deviceName ?: stringResource(R.string.link_no_wheel))
                Spacer(Modifier.height(10.dp))
                // The devices row calls onOpenDevices rather than go, so the devices screen is
                // opened outside the SettingsRoute navigation.
                RowCard(stringResource(R.string.settings_devices), stringResource(R.string.settings_devices_sub)) { onOpenDevices() }
            }
        }
        Collapsible(stringResource(R.string.settings_sec_ride_setup), "rideSetup") {
            RowCard(stringResource(R.string.ride_setup_title), stringResource(R.string.ride_setup_sub)) { go(SettingsRoute.RIDE_SETUP) }
            // The displayed value is read back from autoRecordRides, and the lambda only forwards
            // the new value to setAutoRecordRides. What the row shows therefore follows the view
            // model's flow, not the tap itself.
            ToggleRow(
                stringResource(R.string.ride_setup_auto_record),
                stringResource(R.string.ride_setup_auto_record_sub),
                autoRecord,
                true,
            ) { vm.setAutoRecordRides(it) }
            // This spacer separates the toggle from the list of route rows below it.
            Spacer(Modifier.height(10.dp))
            RowCard(stringResource(R.string.settings_alarms), stringResource(R.string.settings_alarms_sub)) { go(SettingsRoute.ALARMS) }
            RowCard(stringResource(R.string.settings_health), stringResource(R.string.settings_health_sub)) { go(SettingsRoute.HEALTH) }
            RowCard(stringResource(R.string.bms_title), stringResource(R.string.bms_row_sub)) { go(SettingsRoute.BMS) }
            RowCard(stringResource(R.string.settings_light_auto), stringResource(R.string.settings_light_auto_sub)) { go(SettingsRoute.LIGHT_AUTOMATION) }
            RowCard(stringResource(R.string.settings_speed), stringResource(R.string.settings_speed_sub)) { go(SettingsRoute.SPEED) }
            RowCard(stringResource(R.string.settings_pilik), stringResource(R.string.settings_pilik_sub)) { go(SettingsRoute.PILIK) }
        }
        Collapsible(stringResource(R.string.settings_sec_appearance), "appearance") {
            RowCard(stringResource(R.string.settings_theme), stringResource(R.string.settings_theme_sub)) { go(SettingsRoute.THEME) }
        }
        Collapsible(stringResource(R.string.settings_sec_katas), "katas") {
            // The charge row is listed under katas but uses onOpenCharge instead of a
            // SettingsRoute, so it leaves this navigation the same way the devices row does.
            RowCard(stringResource(R.string.settings_charge), stringResource(R.string.settings_charge_sub)) { onOpenCharge() }
            RowCard(stringResource(R.string.settings_katas), stringResource(R.string.settings_katas_sub)) { go(SettingsRoute.KATAS) }
        }
        Collapsible(stringResource(R.string.settings_sec_voice), "voice") {
            RowCard(stringResource(R.string.settings_voice), stringResource(R.string.settings_voice_sub)) { go(SettingsRoute.VOICE) }
        }
        Collapsible(stringResource(R.string.settings_sec_account), "account") {
            // Unlike the other rows, this subtitle comes from accountSubtitle(auth) rather than a
            // fixed string resource, so it changes with the sign-in state.
            RowCard(stringResource(R.string.settings_account), accountSubtitle(auth)) { go(SettingsRoute.ACCOUNT) }
            RowCard(stringResource(R.string.settings_hr_strap), stringResource(R.string.settings_hr_strap_sub)) { go(SettingsRoute.HR_STRAP) }
            RowCard(stringResource(R.string.relo_title), stringResource(R.string.relo_row_sub)) { go(SettingsRoute.RELO_WATCH) }
            RowCard(stringResource(R.string.relay_title), stringResource(R.string.relay_sub)) { go(SettingsRoute.RELAY) }
            RowCard(stringResource(R.string.settings_issues), stringResource(R.string.settings_issues_sub)) { go(SettingsRoute.ISSUES) }
        }
        Collapsible(stringResource(R.string.settings_sec_about), "about") {
            RowCard(stringResource(R.string.settings_about), stringResource(R.string.settings_about_sub)) { go(SettingsRoute.ABOUT) }
            // Tutorial anchor for the "settings.help" stop.
            Box(Modifier.tutorialAnchor("settings.help")) {
                // Only the help row sits inside the anchor Box, so the tutorial stop highlights
                // this row rather than the whole about section.
                RowCard(stringResource(R.string.settings_help), stringResource(R.string.settings_help_sub)) { go(SettingsRoute.HELP) }
            }
            RowCard(stringResource(R.string.settings_diagnostics), stringResource(R.string.settings_diagnostics_sub)) { go(SettingsRoute.DIAGNOSTICS) }
        }
        // Debug section: only shown on debuggable builds.
        if (LocalContext.current.isDebuggableBuild()) {
            Collapsible(stringResource(R.string.settings_sec_debug), "debug") {
                // The BMS_RAW route is reachable from this screen only through this row, which
                // exists only when the build is debuggable.
                RowCard(stringResource(R.string.bms_raw_title), stringResource(R.string.bms_raw_sub)) { go(SettingsRoute.BMS_RAW) }
            }
        }
        // This bottom spacer leaves room below the last section when the list is scrolled to the
        // end.
        Spacer(Modifier.height(24.dp))
    }
}
