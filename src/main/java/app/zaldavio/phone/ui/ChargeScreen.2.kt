package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.core.ChargeBlock
import app.zaldavio.core.ChargeFireGuard
import app.zaldavio.core.ChargePlan
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.R
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.ui.theme.Palette

private fun readString(state: MutableState<String>): String = state.value

private fun readPlan(state: MutableState<ChargePlan?>): ChargePlan? = state.value

private fun readBlock(state: MutableState<ChargeBlock?>): ChargeBlock? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, next: Boolean) {
    state.value = next
}

/**
 * Run the fire-guard preflight, then build the session plan. A block from
 * [ChargeFireGuard.preflightBlock] is stored and no plan is made; otherwise the
 * session's plan for [mode] is stored.
 */
private fun preflightAndPlan(
    profile: WheelChargeProfile,
    viewModel: ChargerViewModel,
    phoneVoltage: State<Float?>,
    blockState: MutableState<ChargeBlock?>,
    planState: MutableState<ChargePlan?>,
    chargePct: Float,
    mode: BatteryEnvelope.Mode,
) {
    // The guard runs before the session is asked for a plan, so a blocked profile never has a plan
    // computed.
    ChargeFireGuard.preflightBlock(
        profile.cellCount,
        profile.name,
        readFloat(phoneVoltage),
    )
        ?.let { block ->
            writeBlock(blockState, block)
            // This returns from preflightAndPlan, not only from the let lambda, so a block skips
            // the plan write and planState keeps its previous value.
            return
        }
    // Reached only when preflightBlock returned null; blockState is left as it was.
    writePlan(planState, viewModel.session(profile).plan(mode))
}

@Composable
private fun SafetyBanner() {
    val text = stringResource(R.string.charge_banner)
    // Clip precedes background so the fill gets rounded corners; padding follows it so the 14 dp
    // inset lies inside the fill.
    Text(
        text = text,
        color = Palette.muted,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Palette.panel).padding(14.dp),
    )
}
