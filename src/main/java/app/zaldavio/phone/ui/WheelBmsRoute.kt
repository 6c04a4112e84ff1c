/*
 * Reads the view model's flows as lifecycle-aware Compose state and copies vm.bmsPacks into local
 * state once a second. It asks for BMS data on first composition and on each session change,
 * derives a link state, and hands both to WheelBmsScreen. The relay and yield flags are always
 * false, and debugDemoData only sets the detailed flag.
 */
package app.zaldavio.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.phone.WheelSessionViewModel

import kotlinx.coroutines.delay

/**
 * Wheel battery screen shell with the direct-session link state.
 */
@Composable
fun WheelBmsRoute(
    vm: WheelSessionViewModel,
    debugDemoData: Boolean = false,
    onBack: () -> Unit,
) {
    val scanning by vm.scanning.collectAsStateWithLifecycle()
    val wheelCandidates by vm.wheelCandidates.collectAsStateWithLifecycle()
    val connectingAddress by vm.connectingAddress.collectAsStateWithLifecycle()
    val directWheelSession by vm.directWheelSession.collectAsStateWithLifecycle()
    // bmsPacks is read as a plain property, so the polling loop below copies it into state; an
    // equal value causes no recomposition.
    var packs by remember { mutableStateOf(vm.bmsPacks) }
    // Poll ~1 Hz.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled, which happens when this
        // composable leaves composition.
        while (true) {
            packs = vm.bmsPacks
            delay(1_000)
        }
    }
    // Request BMS data again whenever the direct session changes.
    LaunchedEffect(directWheelSession) {
        // This also runs on first composition, even while the session is null.
        vm.pollBms()
    }
    // The order of these checks decides the result. With no session and no scan, the state is IDLE
    // even if connectingAddress is set. A scan that has a connecting address shows CONNECTING. A
    // live session with no scan and no connect shows STREAMING.
    val linkState = when {
        directWheelSession == null && !scanning -> BmsLinkState.IDLE
        connectingAddress != null -> BmsLinkState.CONNECTING
        scanning -> BmsLinkState.SEARCHING
        else -> BmsLinkState.STREAMING
    }
    WheelBmsScreen(
        packs = packs,
        state = linkState,
        candidates = wheelCandidates,
        yielded = false,
        viaRelay = false,
        detailed = debugDemoData,
        onStart = { vm.startScan() },
        onConnect = { vm.connect(it) },
        onBack = onBack,
    )
}
