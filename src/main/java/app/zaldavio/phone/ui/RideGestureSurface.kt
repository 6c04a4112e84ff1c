package app.zaldavio.phone.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAP_WINDOW_MS = 350L

/**
 * Wraps the ride screen content in a gesture-detecting surface:
 *
 *  - Swipe left / right / up / down: distributed by direction
 *  - 3 fast taps: triple tap
 *  - 4 fast taps: quadruple tap
 *  - Press and hold: horn (press = on, release = off)
 *
 * Taps only count when they form a 3- or 4-tap sequence with no more than
 * 350 ms between consecutive taps; other tap counts are ignored.
 */
@Composable
fun RideGestureSurface(
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit,
    onSwipeUp: () -> Unit,
    onSwipeDown: () -> Unit,
    onTripleTap: () -> Unit,
    onQuadrupleTap: () -> Unit,
    onHornPress: () -> Unit,
    onHornRelease: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val viewConfig = LocalViewConfiguration.current
    // The gesture loop below starts once, so it calls the latest callbacks through these.
    val swipeLeft by rememberUpdatedState(onSwipeLeft)
    val swipeRight by rememberUpdatedState(onSwipeRight)
    val swipeUp by rememberUpdatedState(onSwipeUp)
    val swipeDown by rememberUpdatedState(onSwipeDown)
    val tripleTap by rememberUpdatedState(onTripleTap)
    val quadrupleTap by rememberUpdatedState(onQuadrupleTap)
    val hornPress by rememberUpdatedState(onHornPress)
    val hornRelease by rememberUpdatedState(onHornRelease)

    var tapCount by remember { mutableStateOf(0) }
    var tapJob by remember { mutableStateOf<Job?>(null) }

    Box(
        modifier = modifier.pointerInput(Unit) {
            // Four times the touch slop lets a finger drift a little during a hold without
            // counting as a swipe. A slop of 8 px gives 32 px.
            val threshold = viewConfig.touchSlop * 4
            awaitEachGesture {
                // Presses are still seen when a child has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                var swiped = false
                var isHornActive = false
                var totalDrag = Offset.Zero

                val hornJob = scope.launch {
                    delay(viewConfig.longPressTimeoutMillis)
                    if (!swiped) {
                        isHornActive = true
                        hornPress()
                    }
                }

                // Track movement until the pointer is lifted.
                do {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: break
                    totalDrag += change.positionChange()
                    // Once the horn is on, movement can no longer become a swipe, so lifting
                    // always sends the horn release.
                    if (!swiped && !isHornActive) {
                        if (totalDrag.getDistance() > threshold) {
                            swiped = true
                            hornJob.cancel()
                        }
                    }
                } while (change.pressed)

                // A press lifted before the long-press timeout must not switch the horn on
                // afterwards.
                hornJob.cancel()

                if (isHornActive) {
                    hornRelease()
                } else if (swiped) {
                    // When both axes move the same distance, the swipe counts as vertical.
                    val isHorizontal = abs(totalDrag.x) > abs(totalDrag.y)
                    when {
                        isHorizontal && totalDrag.x < 0 -> swipeLeft()
                        isHorizontal -> swipeRight()
                        totalDrag.y < 0 -> swipeUp()
                        else -> swipeDown()
                    }
                } else {
                    // Single tap release
                    tapCount += 1
                    tapJob?.cancel()
                    // Each release restarts the window, so the count settles 350 ms after the last
                    // tap. For example, taps released at 0, 300 and 600 ms fire the triple tap at
                    // 950 ms.
                    tapJob = scope.launch {
                        delay(TAP_WINDOW_MS)
                        when (tapCount) {
                            3 -> tripleTap()
                            4 -> quadrupleTap()
                            // Other tap counts are ignored.
                        }
                        // The count resets after every window, including counts that fire nothing.
                        tapCount = 0
                    }
                }
            }
        }
    ) {
        content()
    }
}
