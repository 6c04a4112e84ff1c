/*
 * Renders the watch settings screen from four view-model state flows, each collected with
 * collectAsStateWithLifecycle so collection follows the screen's lifecycle. Taps on the mode rows
 * and the theme switch only call view-model setters; the screen changes once those flows emit new
 * values. ModeStatusLine turns the desired mode, reported mode and reachability into one status
 * sentence, checked in a fixed priority. ModeChoice draws each mode row as a rounded, clickable
 * row with a painted circle.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.WatchMode
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * RELO settings screen: the watch-mode choice and its live status, plus whether the watch
 * mirrors the phone's theme.
 */
@Composable
fun ReloSettingsScreen(vm: WheelSessionViewModel, onBack: () -> Unit) {
    // desiredMode drives three things at once: which row looks selected, which blurb is shown, and
    // the status comparison.
    val desiredMode by vm.reloDesiredMode.collectAsStateWithLifecycle()
    val reportedMode by vm.reloReportedMode.collectAsStateWithLifecycle()
    val reachable by vm.watchReachable.collectAsStateWithLifecycle()
    val mirrorsTheme by vm.reloMirrorsPhoneTheme.collectAsStateWithLifecycle()

    // The whole screen scrolls as one column, header included, so long translated strings never
    // get clipped.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Header(title = stringResource(R.string.relo_title), onBack = onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            SettingsSectionLabel(stringResource(R.string.relo_mode_section))
            // Neither row keeps its own selection state; selected is recomputed from desiredMode,
            // so a tap shows only after the view model emits the new mode.
            ModeChoice(
                selected = desiredMode == WatchMode.STANDALONE,
                label = stringResource(R.string.relo_mode_standalone),
                onClick = { vm.setReloDesiredMode(WatchMode.STANDALONE) },
            )
            Spacer(Modifier.height(6.dp))
            ModeChoice(
                selected = desiredMode == WatchMode.COMPANION,
                label = stringResource(R.string.relo_mode_companion),
                onClick = { vm.setReloDesiredMode(WatchMode.COMPANION) },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(
                    if (desiredMode == WatchMode.STANDALONE) {
                        R.string.relo_mode_standalone_blurb
                    } else {
                        R.string.relo_mode_companion_blurb
                    },
                ),
                color = Palette.muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            ModeStatusLine(desired = desiredMode, reported = reportedMode, reachable = reachable)

            Spacer(Modifier.height(26.dp))
            SettingsSectionLabel(stringResource(R.string.relo_theme_section))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.relo_mirror_theme),
                    Modifier.weight(1f),
                    color = Palette.text,
                    fontSize = 14.sp,
                )
                // The Box carries the tutorial anchor around the switch alone, not the whole row.
                Box(Modifier.tutorialAnchor("appearance.watchSync")) {
                    Switch(
                        checked = mirrorsTheme,
                        onCheckedChange = vm::setReloMirrorsPhoneTheme,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(
                    if (mirrorsTheme) R.string.relo_mirror_theme_on else R.string.relo_mirror_theme_off,
                ),
                color = Palette.muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Live mode status, comparing the desired mode with the one the watch reported. */
@Composable
private fun ModeStatusLine(desired: WatchMode, reported: WatchMode?, reachable: Boolean) {
    // The branches are checked in order, so an unreachable watch hides every other state. Example:
    // reachable true, reported COMPANION, desired STANDALONE reaches the third branch and shows
    // the switching text; once reported also becomes STANDALONE, the fourth branch applies.
    val text = when {
        !reachable -> stringResource(R.string.relo_status_not_nearby)
        reported == null -> stringResource(R.string.relo_status_unconfirmed)
        reported != desired -> stringResource(R.string.relo_status_switching)
        desired == WatchMode.STANDALONE -> stringResource(R.string.relo_status_in_standalone)
        else -> stringResource(R.string.relo_status_in_companion)
    }
    Text(text, color = Palette.muted, fontSize = 12.sp)
}

/** Single-select mode row: app-drawn radio circle in the accent color. */
@Composable
private fun ModeChoice(selected: Boolean, label: String, onClick: () -> Unit) {
    // The accent comes from the composition local, so the selected circle follows whatever accent
    // the enclosing theme provides.
    val accent = LocalReloAccent.current.accent
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Palette.panel else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.height(12.dp).width(12.dp).padding(end = 0.dp)) {
            // drawCircle without a radius or center uses half the smaller side, centred, so the
            // circle fills the 12dp canvas.
            drawCircle(color = if (selected) accent else Palette.line)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
