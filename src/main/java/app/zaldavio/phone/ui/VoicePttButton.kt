/*
 * Renders a hold-to-talk microphone control that reads the voice view model's state flows and
 * drives its dictation calls. The public composable draws nothing while voice is disabled. A press
 * without record permission opens the system permission request, and the answer goes back to the
 * view model. With permission, a press starts dictation and lifting the finger stops it. A banner
 * above the button shows one message picked by priority, and a canvas draws the mic icon in
 * proportion to its box.
 */
package app.zaldavio.phone.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.voice.VoiceViewModel

/**
 * Hold-to-talk mic. Press and hold the button to dictate; releasing it
 * ends the dictation.
 *
 * State surfaces:
 *  - idle: accent mic glyph on the panel colour
 *  - listening: enlarged accent button + the live partial transcript
 *  - reply: banner with the last answer above the button
 *  - permission denied: warning hint; a press without permission requests it
 */
@Composable
fun VoicePttButton(
    voiceVm: VoiceViewModel,
    modifier: Modifier = Modifier,
) {
    val enabled by voiceVm.enabled.collectAsStateWithLifecycle()
    // An early return skips every later remember call, so the permission launcher and the scale
    // animation are created fresh each time voice turns back on.
    if (!enabled) return

    val listening by voiceVm.isListening.collectAsStateWithLifecycle()
    val partial by voiceVm.partial.collectAsStateWithLifecycle()
    val lastReply by voiceVm.lastReply.collectAsStateWithLifecycle()
    val permDeny by voiceVm.permissionDenied.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent

    // The press that opens this request does not start dictation, so after granting permission the
    // user has to press again.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> voiceVm.onPermissionResult(granted) }

    // While listening, the box animates to 12% larger: 68dp is drawn at about 76dp. Scale is
    // applied before clip, so the round shape grows with it while the layout size stays 68dp.
    val pulseScale by animateFloatAsState(
        targetValue = if (listening) 1.12f else 1f,
        label = "ptt-scale",
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VoiceBanner(
            listening = listening,
            partial = partial,
            lastReply = lastReply,
            permDeny = permDeny,
            accent = accent,
        )

        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .size(68.dp)
                .scale(pulseScale)
                .clip(RoundedCornerShape(50))
                .background(if (listening) accent else Palette.panel)
                .pointerInput(Unit) {
                    // Because the key is Unit, the gesture coroutine starts once and keeps the
                    // voiceVm and permLauncher it started with. tryAwaitRelease returns whether
                    // the finger lifted or the gesture was cancelled, so endPtt follows every
                    // beginPtt.
                    detectTapGestures(
                        onPress = {
                            if (!voiceVm.hasRecordPermission) {
                                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                // Leaves only the onPress lambda. Since beginPtt never ran, no
                                // endPtt is owed.
                                return@detectTapGestures
                            }
                            voiceVm.beginPtt()
                            tryAwaitRelease()
                            voiceVm.endPtt()
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph colour swaps with the background so it stays visible: the bg colour on an
            // accent fill while listening, and the accent colour on the panel fill when idle.
            MicGlyph(color = if (listening) Palette.bg else accent)
        }

        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(
                if (listening) R.string.voice_listening else R.string.voice_hold_to_talk,
            ),
            color = Palette.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows at most one message. When the chosen text is empty it shows no row, but the spacer below
 * it still takes its 10dp.
 */
@Composable
private fun VoiceBanner(
    listening: Boolean,
    partial: String,
    lastReply: String,
    permDeny: Boolean,
    accent: Color,
) {
    // Priority runs permission denied, then listening, then reply. A denied permission while
    // listening still shows the mic-needed text in the warn colour. An idle state with an empty
    // lastReply yields empty text.
    val text = when {
        permDeny -> stringResource(R.string.voice_mic_needed)
        // An empty partial transcript falls back to the listening label, so the banner never
        // vanishes mid-dictation.
        listening -> partial.ifEmpty { stringResource(R.string.voice_listening) }
        else -> lastReply
    }
    if (text.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = if (permDeny) Palette.warn else Palette.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun MicGlyph(color: Color) {
    // Simple mic drawn with Canvas primitives.
    Canvas(modifier = Modifier.size(26.dp)) {
        // Every coordinate is a fraction of the canvas, so the icon scales with its 26dp box.
        val w = size.width
        val h = size.height
        val pillW = w * 0.42f
        val pillH = h * 0.52f
        val pillTop = h * 0.08f
        // Centres the pill: the left edge is (w − 0.42w) / 2 = 0.29w. The pill spans 0.08h to
        // 0.60h.
        val pillLeft = (w - pillW) / 2f
        // A corner radius of half the pill width rounds both ends fully. The arc below spans 0.24w
        // to 0.76w. Its angles run clockwise from three o'clock, so 20° to 160° traces the cradle
        // under the pill.
        drawRoundRect(
            color = color,
            topLeft = Offset(pillLeft, pillTop),
            size = Size(pillW, pillH),
            cornerRadius = CornerRadius(pillW / 2, pillW / 2),
        )
        // The stand arc
        drawArc(
            color = color,
            startAngle = 20f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(w * 0.24f, pillTop + pillH * 0.35f),
            size = Size(w - w * 0.24f * 2, pillH * 0.75f),
            style = Stroke(width = w * 0.07f),
        )
        // Vertical stem + base line
        drawLine(
            color = color,
            start = Offset(w / 2, pillTop + pillH * 0.95f),
            end = Offset(w / 2, h * 0.9f),
            strokeWidth = w * 0.07f,
        )
        // The stem runs from 0.574h, just inside the pill's bottom edge, down to 0.9h. This base
        // line at the same 0.9h closes the stand into an inverted T.
        drawLine(
            color = color,
            start = Offset(w * 0.34f, h * 0.9f),
            end = Offset(w * 0.66f, h * 0.9f),
            strokeWidth = w * 0.07f,
        )
    }
}
