/*
 * Renders a read-only battery diagnostics screen with a developer capture panel beneath it.
 * KatasCheckScreen gates the raw voltage on connection and plausibility, derives a coarse charge
 * fraction from it, and lays out label/value rows through CheckRow, where any null value becomes a
 * muted dash. CaptureSection holds no state of its own: it reads a CaptureUiState, forwards button
 * clicks to the caller's callbacks, and shows a status line for upload outcomes. Apart from the
 * scroll position, all state comes from the caller, so each new reading or capture state arrives
 * as a recomposition.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.core.CaptureUiState
import app.zaldavio.core.CaptureUploadError
import app.zaldavio.core.ChargeFireGuard
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * Kataskopio — a read-only view of the pack's live electrical values, plus the
 * developer capture controls. Values without a reading show a dim em-dash.
 */
@Composable
fun KatasCheckScreen(
    connected: Boolean,
    charging: Boolean,
    voltage: Float?,
    envelope: BatteryEnvelope?,
    capture: CaptureUiState,
    onToggleCapture: () -> Unit,
    onMark: () -> Unit,
    onSendCapture: () -> Unit,
    onShareCapture: () -> Unit,
    onBack: () -> Unit,
) {
    // Remembered across recompositions, so the scroll position survives each new reading.
    val scroll = rememberScrollState()
    // Only a plausible pack reading taken while connected is shown.
    val usableVoltage =
        voltage?.takeIf { connected && ChargeFireGuard.hasUsablePackReading(it) }
    // Coarse state-of-charge estimate derived from the usable voltage; null
    // without an envelope or a usable reading.
    val charge = envelope?.coarseVoltageFraction(usableVoltage)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
    ) {
        // The header sits outside the padded column, so the 20dp horizontal inset applies only to
        // the rows and capture controls below it.
        Header(title = stringResource(R.string.katas_check_title), onBack = onBack)

        Column(Modifier.padding(horizontal = 20.dp)) {
            CheckSectionLabel(stringResource(R.string.katas_check_live))

            // format without a locale uses the default locale, so 12.34 shows as "12.3 V", or
            // "12,3 V" where the comma is the decimal separator.
            CheckRow(stringResource(R.string.katas_check_voltage), usableVoltage?.let { "%.1f V".format(it) })
            // The fraction is scaled and rounded to a whole percent, e.g. 0.874 becomes 87.4,
            // which rounds to "87%"; a null charge falls through to the dash.
            CheckRow(
                stringResource(R.string.katas_check_charge),
                charge?.let { "${Math.round(it * 100)}%" },
            )
            // Current, power and temperature are always passed null, so these rows always show the
            // placeholder.
            CheckRow(stringResource(R.string.katas_check_current), null)
            CheckRow(stringResource(R.string.katas_check_power), null)
            CheckRow(stringResource(R.string.katas_check_temperature), null)
            // Branch order matters: a charging flag is ignored while disconnected, so a stale flag
            // cannot show "charging" for an absent pack.
            val state = when {
                !connected -> stringResource(R.string.katas_check_not_connected)
                charging -> stringResource(R.string.katas_check_charging)
                else -> stringResource(R.string.katas_check_idle)
            }
            CheckRow(stringResource(R.string.katas_check_state), state)

            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.katas_check_readonly_note),
                color = Palette.muted,
                fontSize = 12.sp,
            )

            // ── Developer: record and send a capture ─────────
            Spacer(Modifier.height(28.dp))
            CaptureSection(
                capture = capture,
                onToggleCapture = onToggleCapture,
                onMark = onMark,
                onSendCapture = onSendCapture,
                onShareCapture = onShareCapture,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun CheckSectionLabel(text: String) {
    // Both the label and the 8dp gap are emitted into the caller's Column, so the gap separates
    // the label from the next sibling.
    Text(text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/**
 * A read-only label/value row. `value == null` renders the placeholder
 * (a dim em-dash).
 */
@Composable
private fun CheckRow(label: String, value: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the remaining width, which pushes the value to the right
        // edge.
        Text(label, modifier = Modifier.weight(1f), color = Palette.text, fontSize = 15.sp)
        // Monospace keeps digits aligned from row to row as the values change.
        Text(
            text = value ?: "—",
            color = if (value == null) Palette.muted else Palette.text,
            fontSize = 15.sp,
            fontWeight = if (value == null) FontWeight.Normal else FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Developer capture controls: start/stop recording, mark moments while
 * recording, and send or share the capture.
 */
@Composable
private fun CaptureSection(
    capture: CaptureUiState,
    onToggleCapture: () -> Unit,
    onMark: () -> Unit,
    onSendCapture: () -> Unit,
    onShareCapture: () -> Unit,
) {
    // The section label and blurb are shown in every capture state.
    CheckSectionLabel(stringResource(R.string.katas_capture_section))
    Text(
        text = stringResource(R.string.katas_capture_blurb),
        color = Palette.muted,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(12.dp))

    // This cast is non-null only in the Recording state; it switches the toggle's label and gates
    // the frame count, mark, send and share controls.
    val recording = capture as? CaptureUiState.Recording
    Row(verticalAlignment = Alignment.CenterVertically) {
        // One callback both starts and stops recording, so the caller decides which action applies
        // from its own state.
        OutlinedButton(onClick = onToggleCapture) {
            Text(
                stringResource(
                    if (recording != null) R.string.katas_capture_stop
                    else R.string.katas_capture_start,
                ),
            )
        }
        if (recording != null) {
            Spacer(Modifier.height(0.dp))
            Text(
                text = stringResource(R.string.katas_capture_frames_fmt, recording.frames),
                modifier = Modifier.padding(start = 12.dp),
                color = Palette.muted,
                fontSize = 12.sp,
            )
        }
    }

    // Mark, send and share are offered only while recording, so this screen cannot send once
    // recording has stopped.
    if (recording != null) {
        Spacer(Modifier.height(12.dp))
        // A labelled marker for the interesting moments.
        Button(onClick = onMark, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.katas_capture_mark))
        }
        Text(
            text = stringResource(R.string.katas_capture_mark_hint),
            modifier = Modifier.padding(top = 6.dp),
            color = Palette.muted,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Send and share are separate callbacks; this screen only reports the resulting upload
        // state through status.
        OutlinedButton(onClick = onSendCapture, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.katas_capture_send))
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onShareCapture, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.katas_capture_share))
        }
    }

    // Outcome of the last upload; nothing while off or recording.
    val status = when (capture) {
        is CaptureUiState.Off, is CaptureUiState.Recording -> null
        is CaptureUiState.Uploading -> stringResource(R.string.katas_capture_sending)
        is CaptureUiState.Landed -> stringResource(R.string.katas_capture_landed)
        is CaptureUiState.AcceptedNotThere -> stringResource(R.string.katas_capture_not_there)
        is CaptureUiState.UploadedUnconfirmed -> stringResource(R.string.katas_capture_unconfirmed)
        is CaptureUiState.Failed -> when (val e = capture.error) {
            is CaptureUploadError.SignedOut -> stringResource(R.string.katas_capture_signed_out)
            is CaptureUploadError.Empty -> stringResource(R.string.katas_capture_empty)
            is CaptureUploadError.TooLarge -> stringResource(R.string.katas_capture_too_big)
            is CaptureUploadError.BadTag -> stringResource(R.string.katas_capture_failed_fmt, 400)
            is CaptureUploadError.Server -> stringResource(R.string.katas_capture_failed_fmt, e.status)
            // Transport failures carry no status code; shown as 0.
            is CaptureUploadError.Transport -> stringResource(R.string.katas_capture_failed_fmt, 0)
        }
    }
    // status is null for Off and Recording, so no spacer or text is added then. For Failed, BadTag
    // always shows 400, Server shows its own status, and Transport shows 0. Both `when`
    // expressions have no else branch, so any new state or error type must get a branch here
    // before the code compiles.
    if (status != null) {
        Spacer(Modifier.height(10.dp))
        Text(status, color = Palette.text, fontSize = 12.sp)
    }
}
