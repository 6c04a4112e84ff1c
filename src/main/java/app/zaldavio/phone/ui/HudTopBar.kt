/*
 * Draws the HUD's 44 dp top bar and reflects ride-recording state in it. The caller passes the
 * current RideRecordingState and the view model, and the bar switches between an idle layout with
 * a start-record button and an active layout whose centered pill shows elapsed time with
 * pause/resume and stop. Clicks either call the supplied navigation callbacks or go straight to
 * the view model's recording methods, and the new state comes back through recState on a later
 * recomposition. The record, pause and stop symbols are small Canvas shapes, and formatElapsed
 * turns elapsed milliseconds into text.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.RideRecordingState
import app.zaldavio.core.WheelBrand
import app.zaldavio.phone.HudUiState
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Top bar: a Row with the Rides button (or a recording dot) on the left, the centered
 * recording pill between two weighted Spacers, and on the right the start-recording button
 * (when idle), the optional Lighting / Charge TextButtons and the settings button.
 */
@androidx.compose.runtime.Composable
fun HudTopBar(
    vm: WheelSessionViewModel,
    recState: RideRecordingState,
    showLighting: Boolean,
    showCharge: Boolean,
    onOpenRides: () -> Unit,
    onOpenLighting: () -> Unit,
    onOpenCharge: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Fixed at 44 dp high, with children centered vertically so icon buttons and text buttons of
    // different heights line up.
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same button opens the ride list in every state; only its content changes, swapping
        // the list icon for a record dot while recording.
        IconButton(onClick = onOpenRides) {
            if (recState == RideRecordingState.RECORDING) hudTopBarRecordDot()
            else Icon(
                Icons.AutoMirrored.Filled.List,
                stringResource(R.string.hud_rides),
                tint = LocalReloAccent.current.accent,
            )
        }
        // Both Spacers take weight 1, so the leftover width is split evenly and the pill sits
        // midway between the left button and the right-hand group, which is the screen center only
        // when those two are equally wide.
        Spacer(Modifier.weight(1f))
        // The Box is composed in every state so the tutorial anchor always exists; when idle it
        // has no content.
        Box(modifier = Modifier.tutorialAnchor("rides.recordControl")) {
            if (recState != RideRecordingState.IDLE) RecordPill(vm, recState)
        }
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Start appears only when idle; once recording begins, pause, resume and stop live in
            // the pill instead, so the two sets of controls never show together.
            if (recState == RideRecordingState.IDLE) {
                IconButton(onClick = { vm.startRideRecording() }) {
                    RecordDotGlyph(14.dp, Palette.crit)
                }
            }
            if (showLighting) {
                TextButton(onClick = onOpenLighting) {
                    Text(
                        stringResource(R.string.hud_lighting),
                        color = LocalReloAccent.current.accent,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            if (showCharge) {
                TextButton(onClick = onOpenCharge) {
                    Text(
                        stringResource(R.string.hud_charge),
                        color = LocalReloAccent.current.accent,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            IconButton(onClick = onOpenSettings) {
                Icon(
                    Icons.Filled.Settings,
                    stringResource(R.string.hud_settings),
                    tint = LocalReloAccent.current.accent,
                )
            }
        }
    }
}

/**
 * Recording pill: red/yellow dot + elapsed active time (refreshed every second while
 * recording), pause/resume + stop buttons.
 */
@androidx.compose.runtime.Composable
private fun RecordPill(vm: WheelSessionViewModel, recState: RideRecordingState) {
    // Holds the displayed milliseconds across recompositions, seeded once from the view model on
    // first composition; later updates come only from the effect below.
    val elapsedMs = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(vm.rideElapsedActiveMs()) }
    // Keyed on recState, so a state change cancels the running effect (its delay throws
    // cancellation) and starts a new one. While RECORDING it polls once a second. When started in
    // any other state, such as PAUSED, it skips the loop and writes a single value, so a paused
    // timer stays frozen at the pause time.
    androidx.compose.runtime.LaunchedEffect(recState) {
        while (recState == RideRecordingState.RECORDING) {
            elapsedMs.value = vm.rideElapsedActiveMs()
            kotlinx.coroutines.delay(1000)
        }
        elapsedMs.value = vm.rideElapsedActiveMs() // one final value once no longer recording
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Palette.panel)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Yellow (warn) while paused, red (crit) otherwise.
        RecordDotGlyph(10.dp, if (recState == RideRecordingState.PAUSED) Palette.warn else Palette.crit)
        Spacer(Modifier.width(6.dp))
        Text(
            formatElapsed(elapsedMs.value),
            color = Palette.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.width(4.dp))
        // One button toggles: while paused it resumes, in any other state it pauses.
        IconButton(
            onClick = { if (recState == RideRecordingState.PAUSED) vm.resumeRideRecording() else vm.pauseRideRecording() },
            modifier = Modifier.size(28.dp),
        ) {
            if (recState == RideRecordingState.PAUSED) Icon(
                Icons.Filled.PlayArrow,
                stringResource(R.string.hud_resume),
                modifier = Modifier.size(18.dp),
                tint = Palette.text,
            ) else PauseGlyph(12.dp, Palette.text)
        }
        // Stop is offered both while recording and while paused; the pill itself is composed only
        // while recState is not IDLE.
        IconButton(onClick = { vm.stopRideRecording() }, modifier = Modifier.size(28.dp)) {
            StopGlyph(12.dp, Palette.text)
        }
    }
}

// Filled shapes drawn on Canvas instead of text glyphs (●/▌▐/■).

@androidx.compose.runtime.Composable
internal fun RecordDotGlyph(size: androidx.compose.ui.unit.Dp, color: androidx.compose.ui.graphics.Color) {
    // drawCircle with no radius or center fills a centered circle of half the smaller side, so the
    // dot is exactly size across.
    Canvas(Modifier.size(size)) { drawCircle(color) }
}

/**
 * Two bars, each 30% of the width, sit flush to the left and right edges and leave a 40% gap; at
 * 12 dp that is 3.6 dp bars with a 4.8 dp gap.
 */
@androidx.compose.runtime.Composable
private fun PauseGlyph(size: androidx.compose.ui.unit.Dp, color: androidx.compose.ui.graphics.Color) {
    Canvas(Modifier.size(size)) {
        val barW = this.size.width * 0.3f
        drawRect(color, size = Size(barW, this.size.height)) // left bar (▌)
        drawRect(color, topLeft = Offset(this.size.width - barW, 0f), size = Size(barW, this.size.height)) // right bar (▐)
    }
}

/**
 * drawRect with no offset or size fills the whole canvas, giving a square of the given size.
 */
@androidx.compose.runtime.Composable
internal fun StopGlyph(size: androidx.compose.ui.unit.Dp, color: androidx.compose.ui.graphics.Color) {
    Canvas(Modifier.size(size)) { drawRect(color) }
}

/** Elapsed time: "MM:SS", or "H:MM:SS" at ≥ 1 h. */
private fun formatElapsed(ms: Long): String {
    // Integer division truncates, so partial seconds are dropped: 1,999 ms shows as 00:01.
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Example: 3,725,000 ms gives 3725 s, h = 1, m = 125 / 60 = 2, s = 5, shown as 1:02:05; 65,000
    // ms gives h = 0 and 01:05. Hours are not zero-padded.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/** Brand label: the brand's display name, or a generic label when the brand is unknown. */
@androidx.compose.runtime.Composable
fun brandLabel(ui: HudUiState): String =
    // Wheel not yet identified → generic label; otherwise the brand's display name.
    if (ui.brand == WheelBrand.UNKNOWN) stringResource(R.string.wheel_generic) else ui.brand.displayName
