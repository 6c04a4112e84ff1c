/*
 * Shows a bottom sheet for changing lighting without leaving the current screen. It reads two
 * view-model state flows: the lighting preferences (current mode, all presets, favourite ids,
 * static preset) and the UI state (hub link liveness). Taps never change local state. They call
 * `setLightingMode` or `setStaticPreset`, and the new preference state flows back to re-highlight
 * the chips and rows. The sheet does not close itself. Close and Configure only invoke the
 * caller's callbacks, and the caller decides when the sheet leaves composition.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.LightingMode
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Quick in-app lighting control: switch mode or pick a pinned static look
 * without leaving the current screen. "Configure" hands off to [onOpenFull].
 * While the hub link is not live, the hint under the mode row says so.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LightQuickMenu(
    vm: WheelSessionViewModel,
    onOpenFull: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Collected with the lifecycle, so any change to the preferences recomposes the whole sheet,
    // including the preset list below.
    val lighting by vm.lightingPrefs.collectAsStateWithLifecycle()
    // The whole UI state is collected even though only `hubLink.isLiveNow` is used, so any change
    // to that state recomposes this sheet.
    val liveNow = vm.ui.collectAsStateWithLifecycle().value.hubLink.isLiveNow

    // The theme's accent colour tints the selected chip, the active preset row and the Configure
    // label.
    val reloAccent = LocalReloAccent.current
    val accent = reloAccent.accent

    // `skipPartiallyExpanded = false` allows the sheet to rest in a partially expanded state as
    // well as fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = Palette.panel,
    ) {
        // Only the horizontal and bottom edges are padded, which leaves the top edge to the sheet
        // itself.
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.light_quick_title),
                color = Palette.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))

            // Mode segment: one chip per lighting mode.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // `QuickModeChip`'s exhaustive `when` shows there are exactly two modes.
                // `weight(1f)` splits the row evenly, so each chip is half the width minus half of
                // the 6dp gap.
                LightingMode.entries.forEach { mode ->
                    val selected = mode == lighting.mode
                    // onClick capture the mode and let
                    // remember cache the lambda.
                    val cachedOnClick = remember(vm, mode) {
                        { vm.setLightingMode(mode) }
                    }
                    // `Modifier.weight` is available here only because this call sits inside the
                    // `Row` scope.
                    QuickModeChip(
                        mode = mode,
                        selected = selected,
                        accent = accent,
                        modifier = Modifier.weight(1f),
                        onClick = cachedOnClick,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Inline hint under the mode row: offline, reactive or static.
            val hint = when {
                // Offline is checked first, so it takes precedence over the mode. For example, if
                // the link is down in REACTIVE mode, the offline hint shows, not the reactive one.
                !liveNow ->  R.string.light_quick_offline
                lighting.mode == LightingMode.REACTIVE -> R.string.light_quick_reactive
                else -> R.string.light_quick_static
            }
            Text(
                stringResource(hint),
                color = Palette.muted,
                fontSize = 12.sp,
            )

            // Pinned-look picker. Renders regardless of liveness.
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.light_quick_your_looks),
                color = Palette.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // The filter keeps the order of `allPresets`, not the order of `favouriteIds`. A
            // favourite id with no matching preset is silently dropped.
            val favPresets = lighting.allPresets.filter { it.id in lighting.favouriteIds }
            // An empty list covers both cases: nothing is pinned, or the pinned ids match no
            // preset.
            if (favPresets.isEmpty()) {
                Text(
                    stringResource(R.string.light_quick_no_pins),
                    color = Palette.muted,
                    fontSize = 12.sp,
                )
            } else {
                // A row is marked active only in STATIC mode. In REACTIVE mode no row is
                // highlighted, even when its id equals the stored static preset's id.
                favPresets.forEach { preset ->
                    val match = lighting.mode == LightingMode.STATIC &&
                        lighting.getStaticPreset().id == preset.id
                    // Keyed on the preset value, so a changed preset produces a fresh lambda
                    // instead of reusing one that captured the stale preset.
                    val cachedOnClick = remember(vm, preset) {
                        { vm.setStaticPreset(preset) }
                    }
                    // Modifier order matters here. The outer vertical padding is applied before
                    // the clip, which makes a gap between rows outside the rounded background. The
                    // inner padding is applied after `clickable`, so the whole padded area accepts
                    // taps.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (match) accent.copy(alpha = 0.15f) else Palette.bg)
                            .clickable(onClick = cachedOnClick)
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            preset.name,
                            modifier = Modifier.weight(1f),
                            color = if (match) accent else Palette.text,
                            fontSize = 14.sp,
                        )
                        if (match) {
                            // A small accent dot on the right marks the active look, alongside the
                            // tinted background and text.
                            Text("●", color = accent, fontSize = 11.sp)
                        }
                    }
                }
            }

            // Footer with Close on the left and Configure on the right, pushed apart by
            // `SpaceBetween`.
            Spacer(Modifier.height(14.dp))
            // Footer: dismiss + configure.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Calls `onDismiss` directly rather than going through the sheet state, just like
                // a swipe or scrim tap.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.gen_close)) }
                // Only `onOpenFull` is invoked. Closing the sheet afterwards is left to the
                // caller.
                TextButton(onClick = onOpenFull) {
                    Text(
                        stringResource(R.string.light_quick_configure),
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Draws one mode chip. Its selected tint uses alpha 0.2, slightly stronger than the 0.15 used for
 * an active preset row.
 */
@Composable
private fun QuickModeChip(
    mode: LightingMode,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) accent.copy(alpha = 0.2f) else Palette.bg)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The `when` has no `else`, so adding a `LightingMode` entry breaks compilation here until
        // a label resource is mapped for it.
        val labelRes = when (mode) {
            LightingMode.REACTIVE -> R.string.light_mode_reactive
            LightingMode.STATIC   -> R.string.light_mode_static
        }
        Text(
            stringResource(labelRes),
            color = if (selected) accent else Palette.muted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
