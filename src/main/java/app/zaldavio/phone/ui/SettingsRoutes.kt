/*
 * Shows one Settings screen at a time, chosen by a single remembered route value that starts at
 * HOME. The home page gets a setter lambda that can switch to any route. Every sub-screen gets a
 * back callback that resets the route to HOME, except the lending screen, whose back returns to
 * KATAS. The system back gesture also resets to HOME from any other route. On first composition
 * the tutorial coordinator is asked to handle its first view of "settings".
 */
package app.zaldavio.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.issues.RiderIssuesViewModel
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.tutorial.LocalTutorialCoordinator
import app.zaldavio.phone.voice.VoiceViewModel

/**
 * Routes of the Settings tab. [SettingsTab] holds the current route in
 * state and swaps the visible screen.
 */
enum class SettingsRoute {
    HOME, ABOUT, DIAGNOSTICS, RELO_WATCH, RIDE_SETUP, RELAY, BMS, BMS_RAW, ACCOUNT,
    ISSUES, ALARMS, LIGHT_AUTOMATION, SPEED, HEALTH, HR_STRAP, THEME, HELP,
    VOICE, PILIK, KATAS, KATAS_LEND,
}

@Composable
fun SettingsTab(
    vm: WheelSessionViewModel,
    settingsVm: SettingsViewModel,
    voiceVm: VoiceViewModel,
    chargerVm: ChargerViewModel,
    onOpenCharge: () -> Unit,
    onOpenOther: () -> Unit = {},
) {
    // The route is held with remember, so it lasts only while this composable stays in
    // composition. If the composable leaves composition and comes back, it starts again at HOME.
    var route by remember { mutableStateOf(SettingsRoute.HOME) }

    val coordinator = LocalTutorialCoordinator.current
    // Keyed on Unit, so this runs once each time SettingsTab enters composition, not on every
    // route change.
    LaunchedEffect(Unit) { coordinator.requestFirstView("settings") }

    // BackHandler is registered only away from HOME. On HOME the back press is left to handlers
    // further up. From KATAS_LEND, system back jumps straight to HOME, while the on-screen back
    // goes to KATAS.
    if (route != SettingsRoute.HOME) {
        BackHandler { route = SettingsRoute.HOME }
    }

    when (route) {
        // The last argument lets the home page set any route directly, so the home page decides
        // which entries lead where.
        SettingsRoute.HOME -> SettingsHome(
            vm, settingsVm, onOpenCharge, onOpenOther, { route = it },
        )
        SettingsRoute.ABOUT -> AboutScreen(onBack = { route = SettingsRoute.HOME })
        SettingsRoute.HELP -> TutorialsListScreen(
            coordinator = LocalTutorialCoordinator.current,
            onBack = { route = SettingsRoute.HOME },
        )
        SettingsRoute.DIAGNOSTICS -> DiagnosticsScreen(vm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.RELO_WATCH -> ReloSettingsScreen(vm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.RIDE_SETUP -> RideSetupScreen(vm, settingsVm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.RELAY -> RelayConsentRoute(onBack = { route = SettingsRoute.HOME })
        SettingsRoute.BMS -> WheelBmsRoute(vm, onBack = { route = SettingsRoute.HOME })
        // Same screen as BMS with debugDemoData set, so both routes share one implementation.
        SettingsRoute.BMS_RAW -> WheelBmsRoute(vm, debugDemoData = true, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.ACCOUNT -> AccountScreen(settingsVm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.ISSUES -> {
            // viewModel() is resolved only while ISSUES is showing. It is scoped to the nearest
            // ViewModelStoreOwner, so later visits get the same instance while that owner lives.
            val riderIssuesVm = androidx.lifecycle.viewmodel.compose.viewModel<RiderIssuesViewModel>()
            RiderIssuesScreen(riderIssuesVm, settingsVm, onBack = { route = SettingsRoute.HOME })
        }
        SettingsRoute.ALARMS -> RideAlarmSettingsScreen(vm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.LIGHT_AUTOMATION -> LightAutomationScreen(settingsVm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.SPEED -> SpeedAccuracyScreen(vm, settingsVm, onBack = { route = SettingsRoute.HOME })
        // HEALTH builds its own header and column here, because HealthSettingsScreen takes no back
        // callback.
        SettingsRoute.HEALTH -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Header(stringResource(R.string.health_title)) {
                // Back returns the user to the Settings HOME page.
                route = SettingsRoute.HOME
            }
            HealthSettingsScreen(vm)
        }
        SettingsRoute.HR_STRAP -> HrStrapScreen(vm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.THEME -> ThemeScreen(vm, settingsVm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.VOICE -> VoiceControlScreen(voiceVm, onBack = { route = SettingsRoute.HOME })
        SettingsRoute.PILIK -> PilikHudScreen(onBack = { route = SettingsRoute.HOME })
        // KATAS and KATAS_LEND form a two-level chain. Managing goes down to lending, and
        // lending's back comes up to KATAS rather than HOME.
        SettingsRoute.KATAS -> KatasAdoptScreen(
            vm = chargerVm,
            settings = settingsVm,
            onManageKatas = { route = SettingsRoute.KATAS_LEND },
            onBack = { route = SettingsRoute.HOME },
        )
        SettingsRoute.KATAS_LEND -> KatasLendingScreen(
            chargerVm = chargerVm,
            settingsVm = settingsVm,
            onBack = { route = SettingsRoute.KATAS },
        )
    }
}
