/*
 * Builds a scrolling Compose screen for battery packs from state the caller passes in, and sends
 * user actions back through the onStart, onConnect and onBack callbacks. Apart from the scroll
 * position, it keeps no state of its own. The top-level screen picks which status line, button,
 * device rows and notes to show from the link state and flags. Each pack becomes a card that
 * formats nullable readings through BmsMetric, draws its cells through CellGrid and CellBar, and
 * adds thermal and status bytes through ThermalBlock only in detailed mode.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import app.zaldavio.core.InMotionBmsPack
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.DiscoveredDevice

/**
 * CellGrid uses this number three ways: to split cells into rows, to turn row and column into a
 * cell number, and to pad the last row. For example, 12 cells give rows of 5, 5 and 2, and the
 * last row gets 3 spacers.
 */
private const val CELLS_PER_ROW = 5

/**
 * In-Motion battery (BMS) readout.
 *
 * Shows the link status, the discovered packs while searching (tap to
 * connect), and per connected pack its metrics, per-cell grid and, in
 * detailed mode, the raw thermal and status bytes.
 */
@Composable
fun WheelBmsScreen(
    packs: List<InMotionBmsPack>,
    state: BmsLinkState,
    candidates: List<DiscoveredDevice>,
    yielded: Boolean,
    viaRelay: Boolean,
    detailed: Boolean,
    onStart: () -> Unit,
    onConnect: (DiscoveredDevice) -> Unit,
    onBack: () -> Unit,
) {
    // The whole screen scrolls because several pack cards, each with a cell grid, can be taller
    // than the display.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Header(title = stringResource(R.string.bms_title), onBack = onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            StatusRow(state = state)

            // The start button appears only while idle; the other states show progress, candidates
            // or pack data instead.
            if (state == BmsLinkState.IDLE) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onStart, content = { Text(stringResource(R.string.bms_start)) })
            }

            // A device whose name is null shows its address as both the title and the subtitle.
            if (state == BmsLinkState.SEARCHING) {
                // One row per discovered pack; tapping it connects.
                candidates.forEach { device ->
                    RowCard(
                        title = device.name ?: device.address,
                        subtitle = device.address,
                        onClick = { onConnect(device) },
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            Note(stringResource(R.string.bms_intro))

            // The yielded note is hidden as soon as any pack arrives, even if the yielded flag is
            // still set.
            if (yielded && packs.isEmpty()) {
                Note(stringResource(R.string.bms_yielded_power_off))
            }
            if (viaRelay) {
                Note(stringResource(R.string.bms_via_relay))
            }
            // This note covers the gap between the link starting to stream and the first pack
            // arriving.
            if (packs.isEmpty() && state == BmsLinkState.STREAMING) {
                Note(stringResource(R.string.bms_waiting))
            }

            packs.forEach { pack -> PackCard(pack = pack, detailed = detailed) }

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun StatusRow(state: BmsLinkState) {
    // Every state other than connecting or searching maps to null, and the elvis then returns
    // early, so idle and streaming draw no status row.
    val label = when (state) {
        BmsLinkState.CONNECTING -> stringResource(R.string.bms_connecting)
        BmsLinkState.SEARCHING -> stringResource(R.string.bms_searching)
        else -> null
    } ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.muted, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        CircularProgressIndicator(color = Palette.muted, strokeWidth = 1.5.dp, modifier = Modifier.size(12.dp))
    }
}

@Composable
private fun Note(text: String) {
    Text(text, color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
}

@Composable
private fun PackCard(pack: InMotionBmsPack, detailed: Boolean) {
    // This placeholder stands in for every reading on the card that is null.
    val dash = stringResource(R.string.bms_no_reading)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel)
            .padding(12.dp),
    ) {
        Text(stringResource(R.string.bms_pack, pack.id), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            BmsMetric(stringResource(R.string.bms_voltage), pack.voltage?.let { stringResource(R.string.bms_volts, it) } ?: dash)
            BmsMetric(stringResource(R.string.bms_current), pack.current?.let { stringResource(R.string.bms_amps, it) } ?: dash)
            BmsMetric(stringResource(R.string.bms_charge), pack.remainingPercent?.let { stringResource(R.string.bms_percent, it) } ?: dash)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The capacity shows only when both values exist. With remaining 1200 and full null,
            // the nested let yields null and the dash is shown.
            BmsMetric(
                stringResource(R.string.bms_capacity),
                pack.remainingCapacityMah?.let { rem ->
                    pack.fullCapacityMah?.let { full -> stringResource(R.string.bms_mah, rem, full) }
                } ?: dash,
            )
            BmsMetric(stringResource(R.string.bms_cell_delta), pack.cellDeltaMv?.let { stringResource(R.string.bms_mv, it) } ?: dash)
            BmsMetric(stringResource(R.string.bms_bms_delta), pack.bmsCellDeltaMv?.let { stringResource(R.string.bms_mv, it) } ?: dash)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            BmsMetric(stringResource(R.string.bms_cycles), pack.cycleCount?.toString() ?: dash)
            BmsMetric(stringResource(R.string.bms_current_alt), pack.currentAlt?.let { stringResource(R.string.bms_amps, it) } ?: dash)
            // This thin spacer gives the row a third child, so SpaceBetween places the two metrics
            // roughly where the first two columns of the rows above sit.
            Spacer(Modifier.width(1.dp))
        }
        // Skipping the grid for an empty cell list also avoids calling average on an empty list,
        // which would give NaN.
        if (pack.cells.isNotEmpty()) CellGrid(pack)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.bms_delta_note), color = Palette.muted, fontSize = 10.sp)
        // Raw thermal and status bytes are only shown in detailed mode.
        if (detailed) ThermalBlock(pack)
        // The status line needs both detailed mode and a non-null hex string.
        if (detailed) pack.statusRawHex?.let { hex ->
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.bms_raw_status, hex),
                color = Palette.muted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun BmsMetric(label: String, value: String) {
    Column {
        Text(label, color = Palette.muted, fontSize = 10.sp)
        Text(value, color = Palette.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Per-cell bars: a proportional bar plus voltage and number under each cell. */
@Composable
private fun CellGrid(pack: InMotionBmsPack) {
    // The mean of all cells in the pack is the reference each bar is compared against for its
    // warning colour.
    val avg = pack.cells.average()
    val accent = LocalReloAccent.current.accent
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The global cell index is rowIndex times CELLS_PER_ROW plus colIndex. For example, row 1,
        // column 2 gives index 7, which CellBar labels as cell 8.
        pack.cells.chunked(CELLS_PER_ROW).forEachIndexed { rowIndex, row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { colIndex, volts ->
                    CellBar(volts, avg, accent, rowIndex * CELLS_PER_ROW + colIndex, modifier = Modifier.weight(1f))
                }
                // Pad the last short row so cells keep their width.
                repeat(CELLS_PER_ROW - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun CellBar(volts: Double, avg: Double, accent: Color, index: Int, modifier: Modifier = Modifier) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        // This maps 3.0 V to an empty bar and 4.25 V to a full one, clamping anything outside that
        // range. For example, 3.9 V gives 0.72, which is about 24.5 dp of the 34 dp track.
        val fraction = ((volts - 3.0) / 1.25).coerceIn(0.0, 1.0)
        Box(
            Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Palette.bg),
        ) {
            // The filled part is aligned to the bottom, so its height grows upward over the
            // background track.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height((34 * fraction).dp)
                    .align(Alignment.BottomCenter)
                    .background(if (abs(volts - avg) > 0.05) Color(0xFFFF9800) else accent),
            )
        }
        Text(stringResource(R.string.bms_cell_volts, volts), color = Palette.muted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        // The index is zero-based, so one is added for the label the user sees.
        Text(stringResource(R.string.bms_cell_number, index + 1), color = Palette.muted, fontSize = 8.sp)
    }
}

/**
 * Thermal bytes: the raw values plus provisional temperature hints
 * in degrees C.
 */
@Composable
private fun ThermalBlock(pack: InMotionBmsPack) {
    // With no thermal bytes, the block is left out entirely, including its spacer and header.
    if (pack.thermalRaw.isEmpty()) return
    val dash = stringResource(R.string.bms_no_reading)
    // toInt truncates toward zero, so 31.8 becomes "~31 °C"; a null value shows the dash.
    fun c(value: Double?): String = value?.let { "~${it.toInt()} \u00b0C" } ?: dash
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.bms_thermal_raw), color = Palette.muted, fontSize = 10.sp)
    // The raw values are joined with single spaces, in the order the pack stores them.
    Text(pack.thermalRaw.joinToString(" "), color = Palette.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    Text(
        stringResource(
            R.string.bms_thermal_provisional,
            c(pack.thermalRefC),
            c(pack.thermalMaxC),
        ),
        color = Color(0xFFFF9800),
        fontSize = 10.sp,
    )
}
