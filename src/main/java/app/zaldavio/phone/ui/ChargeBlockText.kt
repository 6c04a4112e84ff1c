package app.zaldavio.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.core.ChargeBlock
import app.zaldavio.phone.R

/**
 * User-visible text for each [ChargeBlock] arm. Wheel + pack values
 * interpolate into the pack-mismatch sentence.
 */
@Composable
fun chargeBlockText(block: ChargeBlock): String = when (block) {
    // This is an exhaustive when with no else, so a new ChargeBlock arm will not compile until its
    // text is added. PackMismatch arguments fill the string's placeholders in order.
    ChargeBlock.AwaitingReading ->
        stringResource(R.string.charge_block_awaiting_reading)
    is ChargeBlock.PackMismatch ->
        stringResource(
            R.string.charge_block_pack_mismatch,
            block.observedVoltage,
            block.observedCellCount,
            block.wheelCellCount,
            block.wheelName,
        )
}
