package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.LightPreviewCoordinator
import app.zaldavio.core.LightScenePreset
import app.zaldavio.core.LightingMode
import app.zaldavio.core.LightingPrefs
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import kotlinx.coroutines.delay

/**
 * Lighting screen. Two modes:
 *  - **Static** — pick a look for the LEDs.
 *  - **Reactive** — pick an effect plus turn-signal / brake reactions.
 *
 * In Reactive mode on devices that support effect transactions, tapping a tile starts a
 * preview through [LightPreviewCoordinator], kept alive while it is active. While the wheel
 * is off during a preview, a countdown of [WHEEL_OFF_CAP_SECONDS] is shown.
 */

private const val WHEEL_OFF_CAP_SECONDS = 120

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LightingScreen(vm: WheelSessionViewModel, onClose: () -> Unit) {
    val prefs by vm.lightingPrefs.collectAsStateWithLifecycle()
    val lighting by vm.lighting.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val myLumpias by vm.pairedLumpias.collectAsStateWithLifecycle()
    val connected = ui.hubLink.isLiveNow
    // Only counts as wheel off while the hub link is live. Missing telemetry (null) counts as off,
    // and with no link there is never a countdown.
    val wheelOff = connected && ui.liveTelemetry?.wheelConnected != true

    // --- Preview coordinator ---
    // Constructed once per screen.
    val coordinator = remember { LightPreviewCoordinator(vm.lightPreviewTransport()) }

    // The id of the tile currently in preview (null = no preview active).
    var previewingId by remember { mutableStateOf<String?>(null) }
    // Read on every composition, so a change in support takes effect at the next tap.
    val effectTxnSupported = lighting.effectTxnSupported
    // Countdown in seconds; null when no countdown is running.
    var countdownRemaining by remember { mutableStateOf<Int?>(null) }

    // On entry: open the preview coordinator, then commit the lighting settings.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. The coordinator is opened before the
        // lighting settings are committed.
        coordinator.open()
        vm.commitLighting()
    }
    // Leaving the screen by any route ends the preview session.
    DisposableEffect(Unit) {
        onDispose { coordinator.cancel() }
    }

    // While a preview is active, send a keep-alive tick every keepAliveIntervalMs.
    // Restarts whenever previewingId changes and stops when it goes null.
    LaunchedEffect(previewingId) {
        // Each change of previewingId cancels the old loop and starts a new one, so the first tick
        // comes one full interval after a tile is tapped. Re-tapping the tile already in preview
        // commits it and nulls the id, which ends the loop.
        if (previewingId == null) return@LaunchedEffect
        while (true) {
            delay(coordinator.keepAliveIntervalMs)
            coordinator.keepAliveTick()
        }
    }

    // While a preview is active and the wheel is off, count down from WHEEL_OFF_CAP_SECONDS.
    val previewingNow = previewingId != null
    // Keyed on whether any preview is active, not on which tile, so moving the preview to another
    // tile keeps the countdown running. The wheel coming back on clears it, and going off again
    // restarts it at WHEEL_OFF_CAP_SECONDS.
    LaunchedEffect(previewingNow, wheelOff) {
        if (!previewingNow || !wheelOff) {
            countdownRemaining = null
            return@LaunchedEffect
        }
        countdownRemaining = WHEEL_OFF_CAP_SECONDS
        // The count stops at 0 and stays there, so the banner keeps showing 0:00 until a preview
        // ends or the wheel comes back. The `!!` holds because the value is set just above, and a
        // restart that nulls it cancels this loop first.
        while (countdownRemaining!! > 0) {
            delay(1_000L)
            countdownRemaining = countdownRemaining!! - 1
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.light_title)) },
                navigationIcon = {
                    TextButton(onClick = {
                        coordinator.cancel()
                        onClose()
                    }) { Text(stringResource(R.string.nav_back)) }
                },
            )
        },
        containerColor = Palette.bg,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            // === Mode switch. ===
            val mode = prefs.mode
            Spacer(Modifier.height(8.dp))
            // This also fires for the chip that is already selected, so tapping the current mode
            // still cancels any preview.
            LightingModeSection(mode = mode, onModeChange = { newMode ->
                vm.setLightingMode(newMode)
                // Switching modes cancels any active preview.
                coordinator.cancel()
                previewingId = null
            })
            Spacer(Modifier.height(16.dp))

            // === Signals (Reactive) — turn signals + brake live reactions. ===
            if (mode == LightingMode.REACTIVE && connected) {
                // Unknown capabilities (null) count as absent, so that row shows no switch.
                val hasTurn = lighting.deviceCapabilities?.hasTurnSignals == true
                val hasBrake = lighting.deviceCapabilities?.hasBrake == true
                SignalsSection(
                    hasTurn = hasTurn,
                    hasBrake = hasBrake,
                    turn = prefs.signalsEnabled,
                    brake = prefs.brakeEnabled,
                    onTurn = SetSignalsEnabled(vm),
                    onBrake = SetBrakeEnabled(vm),
                )
                Spacer(Modifier.height(16.dp))
            }

            // === Effects. ===
            SectionHeader(stringResource(if (mode == LightingMode.STATIC) R.string.light_sec_your_look else R.string.light_sec_effects))

            // Countdown banner — shown while the wheel-off countdown runs.
            countdownRemaining?.let { seconds -> CountdownBanner(seconds) }

            Box(Modifier.weight(1f)) {
                EffectsGrid(
                    prefs = prefs,
                    previewingId = previewingId,
                    onSelect = { preset ->
                        when (prefs.mode) {
                            LightingMode.STATIC -> vm.setStaticPreset(preset)
                            // Without effect-transaction support a Reactive tap does nothing: no
                            // preview starts and the selected effect is not changed from here.
                            // A second tap on the tile in preview keeps that look.
                            LightingMode.REACTIVE -> if (effectTxnSupported && previewingId == preset.id) {
                                coordinator.commit()
                                coordinator.committed?.let(vm::setReactiveEffect)
                                previewingId = null
                            } else if (effectTxnSupported) {
                                // Start a preview; the keep-alive and countdown effects above follow previewingId.
                                coordinator.select(preset)
                                // Select is sent before previewingId changes, so the keep-alive and
                                // countdown effects start after the coordinator already has the
                                // preset.
                                previewingId = preset.id
                            }
                        }
                    },
                    onStar = ToggleLightFavourite(vm),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                effectFooter(mode, connected, effectTxnSupported),
                color = Palette.muted,
                fontSize = 12.sp,
            )

            // === Paired Lumpias. ===
            if (myLumpias.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                PerLumpiaSection(myLumpias)
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Countdown banner shown while a preview runs with the wheel off.
 * Displays the time remaining and explains the auto-revert.
 */
@Composable
private fun CountdownBanner(seconds: Int) {
    val reloColor = LocalReloAccent.current.accent
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(PresetIcons.forKey("bolt"), null, Modifier.size(18.dp), tint = reloColor)
        Spacer(Modifier.width(10.dp))
        Column {
            // Splits seconds into minutes and seconds for the format string, e.g. 120 gives 2 and
            // 0, and 75 gives 1 and 15.
            Text(
                stringResource(R.string.light_preview_reverts, seconds / 60, seconds % 60),
                color = reloColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.light_no_wheel_cap),
                color = Palette.muted,
                fontSize = 11.sp,
            )
        }
    }
}

/** One row per paired Lumpia, followed by a note. */
@Composable
private fun PerLumpiaSection(lumpias: List<String>) {
    val reloColor = LocalReloAccent.current.accent
    SectionHeader(stringResource(R.string.light_sec_your_lumpias))
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        lumpias.forEach { name ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(PresetIcons.forKey("circle"), null, Modifier.size(20.dp), tint = reloColor)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        stringResource(R.string.light_follows_hub),
                        color = Palette.muted, fontSize = 12.sp,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(
        stringResource(R.string.light_lumpias_note),
        color = Palette.muted, fontSize = 12.sp,
    )
}

@Composable
private fun effectFooter(mode: LightingMode, connected: Boolean, effectTxnSupported: Boolean): String = stringResource(
    when (mode) {
        // Static mode varies only by connection and Reactive mode only by transaction support. The
        // other flag is ignored for each mode.
        LightingMode.STATIC -> if (connected) R.string.light_footer_static_connected else R.string.light_footer_static_offline
        LightingMode.REACTIVE -> if (effectTxnSupported) R.string.light_footer_reactive_txn else R.string.light_footer_reactive_no_txn
    },
)

/** The Lighting-mode switch — Static (a look) vs Reactive (live rig). */
@Composable
private fun LightingModeSection(mode: LightingMode, onModeChange: (LightingMode) -> Unit) {
    Column {
        SectionHeader(stringResource(R.string.light_sec_mode))
        Row(
            Modifier
                .fillMaxWidth()
                .background(Palette.panel, RoundedCornerShape(12.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Chip order follows the declaration order of LightingMode.entries.
            LightingMode.entries.forEach { m ->
                ModeChip(
                    mode = m,
                    selected = m == mode,
                    modifier = Modifier.weight(1f),
                    onClick = { onModeChange(m) },
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            lightModeSubtitle(mode),
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun lightModeTitle(mode: LightingMode): String = stringResource(when (mode) {
    LightingMode.STATIC -> R.string.light_mode_static
    LightingMode.REACTIVE -> R.string.light_mode_reactive
})

@Composable
private fun lightModeSubtitle(mode: LightingMode): String = stringResource(when (mode) {
    LightingMode.STATIC -> R.string.light_mode_static_sub
    LightingMode.REACTIVE -> R.string.light_mode_reactive_sub
})

/** One half of the Static/Reactive switch — a rounded chip tinted with the accent when on. */
@Composable
private fun ModeChip(
    mode: LightingMode,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val reloColor = LocalReloAccent.current.accent
    Box(
        modifier
            .background(
                if (selected) reloColor else Color.Transparent,
                RoundedCornerShape(9.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            lightModeTitle(mode),
            color = if (selected) Palette.bg else Palette.text,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** "Signals" rows — the live turn-signal / brake reactions (capability-gated). */
@Composable
private fun SignalsSection(
    hasTurn: Boolean,
    hasBrake: Boolean,
    turn: Boolean,
    brake: Boolean,
    onTurn: (Boolean) -> Unit,
    onBrake: (Boolean) -> Unit,
) {
    Column {
        SectionHeader(stringResource(R.string.light_sec_signals))
        FeatureRow(
            dot = Palette.warn,
            title = stringResource(R.string.light_turn_title),
            sub = stringResource(R.string.light_turn_detail),
            available = hasTurn,
            checked = turn,
            onCheckedChange = onTurn,
        )
        FeatureRow(
            dot = Palette.crit,
            title = stringResource(R.string.light_brake_title),
            sub = stringResource(R.string.light_brake_detail),
            available = hasBrake,
            checked = brake,
            onCheckedChange = onBrake,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.light_reactive_note),
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun FeatureRow(
    title: String,
    sub: String,
    dot: Color,
    available: Boolean,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(dot, CircleShape))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Palette.muted, fontSize = 12.sp)
        }
        // An unavailable feature keeps its title and detail text but shows no switch, so it cannot
        // be toggled.
        if (available) {
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

@Composable
private fun EffectsGrid(
    prefs: LightingPrefs,
    previewingId: String?,
    onSelect: (LightScenePreset) -> Unit,
    onStar: (LightScenePreset) -> Unit,
) {
    // Column count is (width + 12) / (100 + 12), at least 1. For example, 328dp of width gives 3
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 100.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keyed by preset id so tiles keep their slots across a reorder.
        items(prefs.allPresets, key = { it.id }) { preset ->
            val previewingThis = preset.id == previewingId
            // A tile can be both selected and previewing. Both make it active, and the corner icon
            // then shows the check.
            PresetTile(
                preset = preset,
                // Reactive mode marks the applied effect, Static mode the chosen look.
                selected = if (prefs.mode == LightingMode.REACTIVE)
                    preset.id == prefs.reactive.selectedEffectId
                else
                    preset.id == prefs.staticPresetId,
                previewing = previewingThis,
                favorite = preset.id in prefs.favouriteIds,
                onClick = { onSelect(preset) },
                onStar = { onStar(preset) },
            )
        }
    }
}

/**
 * One effect tile — icon + name. Selected or previewing tiles get an accent tint and
 * border; the ★ toggles favorite.
 */
@Composable
internal fun PresetTile(
    preset: LightScenePreset,
    selected: Boolean,
    previewing: Boolean,
    favorite: Boolean,
    onClick: () -> Unit,
    onStar: () -> Unit,
) {
    val reloColor = LocalReloAccent.current.accent
    val active = selected || previewing
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(
                if (active) reloColor.copy(alpha = 0.22f) else Palette.panel,
                shape,
            )
            .then(if (active) Modifier.border(2.dp, reloColor, shape) else Modifier)
            .clickable(onClick = onClick),
    ) {
        Column(
            Modifier.fillMaxSize().padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                PresetIcons.forKey(preset.iconKey),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = if (active) reloColor else Palette.text,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                preset.name,
                color = if (active) reloColor else Palette.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The check wins over the eye, so the eye appears only on a tile that is in preview but
        // not selected.
        if (active) {
            // A check marks the selected tile, an eye marks a tile that is only in preview.
            Icon(
                imageVector = if (selected) Icons.Filled.Check else PresetIcons.eye,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).size(16.dp),
                tint = reloColor,
            )
        }
        // The star has its own clickable inside the tile's, which takes the tap, so starring does
        // not also select or preview the tile.
        Text(
            text = if (favorite) "★" else "☆",
            modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).clickable(onClick = onStar),
            color = if (favorite) Palette.warn else Palette.muted,
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun SectionHeader(title: String) {
    // Kotlin's uppercase() is locale-invariant, so headers do not follow locale-specific case
    // rules.
    Text(
        text = title.uppercase(),
        color = Palette.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(6.dp))
}
