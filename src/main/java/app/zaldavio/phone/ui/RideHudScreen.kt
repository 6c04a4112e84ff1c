package app.zaldavio.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.LightingLink
import app.zaldavio.core.TurnState
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.voice.VoiceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val SPEED_RING_MAX = 40.0

@Composable
fun RideHudScreen(
    vm: WheelSessionViewModel,
    voiceVm: VoiceViewModel,
    modifier: Modifier = Modifier,
    onMenuClick: () -> Unit = {},
    onRecordClick: () -> Unit = {},
    onLightClick: () -> Unit = {},
    onStatusClick: () -> Unit = {},
    /**
     * Compact layout flag. The top bar has no compact variant, so it is not used yet.
     */
    isCompact: Boolean = false,
    /**
     * Opens the charge screen from the top bar; the Charge button shows only when this is set.
     */
    onChargeClick: (() -> Unit)? = null,
    /**
     * Extra content shown between the prompt card and the speed ring.
     */
    extraContent: @Composable () -> Unit = {},
) {
    // These flows are collected only while the lifecycle is at least STARTED.
    val uiState by vm.ui.collectAsStateWithLifecycle()
    val hrBpm by vm.hrBpm.collectAsStateWithLifecycle()
    val activeAlarms by vm.activeAlarms.collectAsStateWithLifecycle()
    val alarmThresholds by vm.alarmThresholds.collectAsStateWithLifecycle()
    val rideRecording by vm.rideRecordingState.collectAsStateWithLifecycle()
    val lighting by vm.lighting.collectAsStateWithLifecycle()
    val ridePrompt by vm.ridePrompt.collectAsStateWithLifecycle()
    val t = uiState.liveTelemetry
    val isLive = uiState.link.isLiveNow
    // Keyed on Unit, so bind runs once each time this screen enters composition. A new voiceVm
    // passed later is not rebound.
    LaunchedEffect(Unit) {
        voiceVm.bind(vm)
    }
    val scope = rememberCoroutineScope()
    // The tap callbacks read these values to decide both the new light state and the hint text.
    val drlOptimistic by vm.drlOptimistic.collectAsStateWithLifecycle()
    val headlightOptimistic by vm.headlightOptimistic.collectAsStateWithLifecycle()

    // Local turn-signal state, the transient flash hint shown over the ring,
    // and the running horn repeat.
    var turnState by remember { mutableStateOf(TurnState.NONE) }
    // Kept as a MutableState object rather than a delegate so flash() and its coroutines can write
    // it.
    val flashHint = remember { mutableStateOf<String?>(null) }
    // Remembered so the release callback can cancel the job started by the center tap.
    val hornJob: MutableState<Job?> = remember { mutableStateOf(null) }

    // The lower stats column takes the remaining height and scrolls when
    // space runs short.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 4.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HudTopBar(
            vm = vm,
            recState = rideRecording,
            showLighting = lighting != LightingLink.NONE,
            showCharge = onChargeClick != null,
            onOpenRides = onRecordClick,
            onOpenLighting = onLightClick,
            onOpenCharge = { onChargeClick?.invoke() },
            onOpenSettings = onMenuClick,
        )

        // Status chip for the wheel and hub links; tapping it opens the connection details.
        Box(modifier = Modifier.tutorialAnchor("ride.status").clickable(onClick = onStatusClick)) {
            // Falls back to brandLabel only when deviceName is null.
            LinkChip(
                status = uiState.link,
                hubLink = uiState.hubLink,
                name = uiState.deviceName ?: brandLabel(uiState),
            )
        }

        RideAlarmBanner(alarms = activeAlarms)

        // The prompt card appears only while a prompt is pending.
        ridePrompt?.let { prompt ->
            RidePromptCard(prompt, vm::answerRidePrompt)
        }

        // Optional slot above the speed ring.
        extraContent()

        // Fixed gap between the cards above and the speed display.
        Spacer(Modifier.height(20.dp))

        // Gesture/label strings hoisted out of the callbacks — stringResource is @Composable.
        val gFlashOne = stringResource(R.string.hud_flash_signal_left)
        val gFlashThree = stringResource(R.string.hud_flash_signal_right)
        // Shown whenever a swipe leaves the turn state at NONE, including a repeated swipe that
        // toggles off.
        val gFlashZero = stringResource(R.string.hud_flash_cancel)
        val gFlashTwo = stringResource(R.string.hud_flash_hazard)
        val gDrlOn = stringResource(R.string.hud_flash_drl_on)
        val gDrlOff = stringResource(R.string.hud_flash_drl_off)
        val gHlOn = stringResource(R.string.hud_flash_headlight_on)
        val gHlOff = stringResource(R.string.hud_flash_headlight_off)
        val gHorn = stringResource(R.string.hud_flash_horn)
        // Speed ring inside the gesture surface; the flash hint overlays it.
        Box(contentAlignment = Alignment.Center) {
            // Tap callbacks pick their label from the DRL and headlight values read before the
            // toggle, so a value that was true shows the "off" text. The horn press horns at once,
            // then repeats every 400 ms until the release callback cancels the job.
            RideGestureSurface(
                onSwipeLeft = {
                    // Swipe left: turn-signal left. Repeating the gesture
                    // cancels back to NONE.
                    turnState = if (turnState == TurnState.LEFT) TurnState.NONE else TurnState.LEFT
                    vm.setTurn(turnState)
                    flash(scope, flashHint, if (turnState == TurnState.LEFT) gFlashOne else gFlashZero)
                },
                onSwipeRight = {
                    turnState = if (turnState == TurnState.RIGHT) TurnState.NONE else TurnState.RIGHT
                    vm.setTurn(turnState)
                    flash(scope, flashHint, if (turnState == TurnState.RIGHT) gFlashThree else gFlashZero)
                },
                onSwipeUp = {
                    turnState = if (turnState == TurnState.HAZARD) TurnState.NONE else TurnState.HAZARD
                    vm.setTurn(turnState)
                    flash(scope, flashHint, if (turnState == TurnState.HAZARD) gFlashTwo else gFlashZero)
                },
                onSwipeDown = {
                    turnState = TurnState.NONE
                    vm.setTurn(turnState)
                    flash(scope, flashHint, gFlashZero)
                },
                onTripleTap = {
                    vm.setDrl(!drlOptimistic)
                    flash(scope, flashHint, if (drlOptimistic) gDrlOff else gDrlOn)
                },
                onQuadrupleTap = {
                    vm.setHeadlight(!headlightOptimistic)
                    flash(scope, flashHint, if (headlightOptimistic) gHlOff else gHlOn)
                },
                onHornPress = {
                    flash(scope, flashHint, gHorn)
                    vm.horn()
                    // Repeat the horn until the press is released.
                    hornJob.value = scope.launch { while (true) { delay(400); vm.horn() } }
                },
                onHornRelease = {
                    // Stop the horn repeat and clear the hint.
                    hornJob.value?.cancel(); hornJob.value = null
                    flashHint.value = null
                },
                modifier = Modifier.tutorialAnchor("ride.gestureArea"),
            ) {
                // Ring content; touches are handled by the gesture surface.
                SpeedRingAndVisual(
                    liveTelemetry = t,
                    isLive = isLive,
                    alarmThresholds = alarmThresholds,
                )
            }
            // Drawn after the gesture surface inside the same Box, so it sits on top of the ring.
            // A null value removes it.
            flashHint.value?.let { FlashHint(text = it) }
        }

        Spacer(Modifier.height(20.dp))

        // Secondary stats, heart rate and battery; takes the remaining
        // height without forcing it and scrolls when space is short.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.tutorialAnchor("ride.battery")) {
                SecondaryStrip(telemetry = t, showValues = isLive)
            }

            // Heart-rate chip.
            HeartRateChip(bpm = hrBpm)

            Spacer(Modifier.height(16.dp))

            // Battery bar under the telemetry row.
            BatteryBar(telemetry = t, showValues = isLive)
        }

        Spacer(Modifier.height(8.dp))

        // Controls row above the push-to-talk button.
        Box(modifier = Modifier.tutorialAnchor("ride.statusBar")) {
            ControlRow(model = vm)
        }

        VoicePttButton(
            voiceVm = voiceVm,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

/**
 * Shows [message] as the hint and clears it after 1.1 s unless another
 * message replaced it meanwhile.
 */
private fun flash(
    scope: CoroutineScope,
    hint: MutableState<String?>,
    message: String,
) {
    hint.value = message
    // Each call starts its own timer. Earlier timers are not cancelled and simply find a different
    // message when they fire.
    scope.launch {
        // 1100 ms, matching the 1.1 s in the doc comment.
        delay(1100)
        // Strings compare by value, so when the same message is flashed twice in a row, the first
        // timer clears it early.
        if (hint.value == message) hint.value = null
    }
}
