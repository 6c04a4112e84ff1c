/*
 * Draws a full-screen tutorial overlay from the coordinator's active state. While a step is
 * active, it fades in a dark scrim with a rounded cutout over the step's anchor rectangle, and a
 * caption card with the step text, progress dots and navigation buttons. Anchor rectangles come
 * from LocalTutorialAnchors, keyed by the step's anchor. Every navigation action goes back to the
 * coordinator through next, back or skip, so the overlay keeps no tutorial state of its own.
 */
package app.zaldavio.phone.tutorial

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.TutorialCoordinator
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.LocalReloAccent

/** True when the system animator duration scale is 0 (animations removed). */
private fun Context.prefersReducedMotion(): Boolean = runCatching {
    // runCatching turns any failure into false, and a missing setting reads as 1f, so motion
    // counts as reduced only when the scale is exactly 0.
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
}.getOrDefault(false)

/** Renders nothing while the coordinator is idle. */
@Composable
fun TutorialOverlayHost(
    coordinator: TutorialCoordinator,
    modifier: Modifier = Modifier,
) {
    val active by coordinator.active.collectAsStateWithLifecycle()
    val anchors = LocalTutorialAnchors.current
    val context = LocalContext.current
    // This is remembered per context, so the setting is read once, and a change to the system
    // scale while the overlay stays composed is not seen.
    val reduceMotion = remember(context) { context.prefersReducedMotion() }

    AnimatedVisibility(
        visible = active != null,
        modifier = modifier,
        enter = fadeIn(tween(if (reduceMotion) 0 else FADE_MS)),
        exit = fadeOut(tween(if (reduceMotion) 0 else FADE_MS)),
    ) {
        // The content stays composed while the exit fade runs, and by then active is already null,
        // so this early return renders nothing in that case.
        val a = active ?: return@AnimatedVisibility
        // An out-of-range step index gives null from getOrNull and draws nothing instead of
        // throwing.
        val step = a.tutorial.steps.getOrNull(a.step) ?: return@AnimatedVisibility
        // The hole is null when the step has no anchor or when no rectangle is registered under
        // that anchor, and both cases lay out the same way.
        val hole: Rect? = step.anchor?.let { anchors[it] }
        val ra = LocalReloAccent.current.accent

        Box(
            modifier = Modifier
                .fillMaxSize()
                // swallow all touches so nothing beneath reacts; a tap advances
                .pointerInput(a) {
                    detectTapGestures(onTap = { coordinator.next() })
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Box children draw in order, so the scrim lies under the caption card.
            Scrim(hole = hole, reduceMotion = reduceMotion, ra = ra)
            CaptionCard(
                coordinator = coordinator,
                stepIndex = a.step,
                stepCount = a.tutorial.steps.size,
                copyRes = step.copyRes,
                cueRes = step.cueRes,
                // The tutorial's closing line shows on its last step only.
                outroRes = a.tutorial.outroRes.takeIf { a.step + 1 >= a.tutorial.steps.size },
                hole = hole,
            )
        }
    }
}

@Composable
private fun Scrim(hole: Rect?, reduceMotion: Boolean, ra: Color) {
    val density = LocalDensity.current
    // Both lengths are converted from dp to pixels with the current density, because the hole
    // rectangle and canvas drawing work in pixels.
    val inset = with(density) { CUTOUT_INSET_DP.dp.toPx() }
    val radius = with(density) { CUTOUT_RADIUS_DP.dp.toPx() }

    // Offscreen compositing so BlendMode.Clear cuts through the scrim only.
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        // The whole canvas is first covered with black at 0.72 alpha, and the cutout is then
        // cleared out of this layer.
        drawRect(Color.Black.copy(alpha = SCRIM_ALPHA))
        if (hole != null) {
            // The cutout grows by the inset on every side; for a hole at left 100, top 200, size
            // 50 by 40 with a 16 px inset, topLeft is (84, 184) and size is (82, 72).
            val topLeft = Offset(hole.left - inset, hole.top - inset)
            val size = Size(hole.width + inset * 2, hole.height + inset * 2)
            // Punch the hole.
            drawRoundRect(
                color = Color.Transparent,
                topLeft = topLeft,
                size = size,
                cornerRadius = CornerRadius(radius, radius),
                blendMode = BlendMode.Clear,
            )
            // Accent ring around the cutout.
            drawRoundRect(
                color = ra,
                topLeft = topLeft,
                size = size,
                cornerRadius = CornerRadius(radius, radius),
                style = Stroke(width = RING_WIDTH_PX),
            )
        }
    }
}

@Composable
private fun CaptionCard(
    coordinator: TutorialCoordinator,
    stepIndex: Int,
    stepCount: Int,
    copyRes: Int,
    cueRes: Int?,
    outroRes: Int?,
    hole: Rect?,
) {
    val ra = LocalReloAccent.current.accent
    // A hole whose centre lies above the top edge (negative y) is treated like no anchor and
    // centres the card, while any other anchored step pins the card to the bottom, clear of most
    // cutouts near the top.
    val alignment = when {
        hole == null -> Alignment.Center                       // no anchor → free-floating step
        hole.center.y < 0 -> Alignment.Center                  // anchor scrolled off → free-floating
        else -> Alignment.BottomCenter                         // anchor visible → caption at the bottom
    }
    Box(
        Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = alignment,
    ) {
        // The card fills the width left after the outer 24 dp padding, and its background is
        // clipped to 16 dp rounded corners.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Palette.panel)
                .padding(18.dp),
        ) {
            Text(
                stringResource(copyRes),
                color = Palette.text,
                fontSize = 15.sp,
            )
            // The cue line is optional and uses the accent colour, to set it apart from the main
            // copy.
            if (cueRes != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(cueRes),
                    color = ra,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (outroRes != null) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(outroRes), color = Palette.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                StepDots(stepIndex, stepCount, ra)
                Spacer(Modifier.weight(1f))
                // The back button appears only from the second step on, so back is never offered
                // at index 0.
                if (stepIndex > 0) {
                    TextButton(onClick = { coordinator.back() }) {
                        Text(stringResource(R.string.tutorial_back), color = Palette.muted)
                    }
                }
                // Skip is always shown, letting the user leave the tutorial from any step.
                TextButton(onClick = { coordinator.skip() }) {
                    Text(stringResource(R.string.tutorial_skip), color = Palette.muted)
                }
                TextButton(onClick = { coordinator.next() }) {
                    Text(
                        stringResource(
                            if (stepIndex + 1 >= stepCount) R.string.tutorial_done
                            else R.string.tutorial_next,
                        ),
                        color = ra,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
private fun StepDots(index: Int, count: Int, active: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // A count of 0 draws no dots, and an index outside 0 until count leaves every dot small
        // and in the line colour.
        repeat(count) { i ->
            Box(
                Modifier
                    .size(if (i == index) 7.dp else 5.dp)
                    .clip(CircleShape)
                    .background(if (i == index) active else Palette.line),
            )
        }
    }
}

/**
 * This is the scrim's black alpha, used as the dim level outside the cutout.
 */
private const val SCRIM_ALPHA = 0.72f
/**
 * The cutout grows by this many dp beyond the anchor on each side.
 */
private const val CUTOUT_INSET_DP = 8
private const val CUTOUT_RADIUS_DP = 14
/**
 * This width is in raw pixels, unlike the dp constants above, so the ring does not scale with
 * screen density.
 */
private const val RING_WIDTH_PX = 2f
/**
 * The same duration drives both the enter and exit fades, and it becomes 0 when reduced motion is
 * set.
 */
private const val FADE_MS = 250
