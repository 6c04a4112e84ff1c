package app.zaldavio.phone.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.zaldavio.phone.R
import kotlinx.coroutines.delay

/** The boot look composed over the content: the splash icon on the splash colour, then a fade. */
@Composable
fun BootSplashView(onFinished: () -> Unit) {
    val finished by rememberUpdatedState(onFinished)
    val alpha = remember { Animatable(1f) }
    val iconScale = remember { Animatable(ICON_START_SCALE) }
    LaunchedEffect(Unit) {
        iconScale.animateTo(1f, tween(ICON_MS))
        delay(HOLD_MS)
        alpha.animateTo(0f, tween(FADE_MS))
        finished()
    }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha.value }
            .background(colorResource(R.color.splash_bg))
            // Swallows every touch, so nothing beneath reacts while the splash is up.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painterResource(R.drawable.splash_icon),
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .graphicsLayer {
                    scaleX = iconScale.value
                    scaleY = iconScale.value
                },
        )
    }
}

private const val ICON_START_SCALE = 0.85f
private const val ICON_MS = 450
private const val HOLD_MS = 400L
private const val FADE_MS = 300
