package app.zaldavio.phone.tutorial

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import app.zaldavio.core.TutorialCoordinator

/** Root-coordinate bounds of the on-screen elements that tutorial steps spotlight, by anchor id. */
class TutorialAnchorRegistry {
    // Snapshot state, so the overlay recomposes when bounds arrive or move.
    private val bounds = mutableStateMapOf<String, Rect>()

    operator fun get(id: String): Rect? = bounds[id]

    operator fun set(id: String, rect: Rect) {
        bounds[id] = rect
    }

    fun remove(id: String) {
        bounds.remove(id)
    }
}

val LocalTutorialAnchors = staticCompositionLocalOf { TutorialAnchorRegistry() }

val LocalTutorialCoordinator = staticCompositionLocalOf<TutorialCoordinator> {
    error("No TutorialCoordinator provided")
}

/** Records this element's bounds under [id] while it is composed, for the tutorial spotlight. */
fun Modifier.tutorialAnchor(id: String): Modifier = composed {
    val anchors = LocalTutorialAnchors.current
    // A screen that leaves drops its bounds, so a step never spotlights a stale place.
    DisposableEffect(anchors, id) { onDispose { anchors.remove(id) } }
    onGloballyPositioned { anchors[id] = it.boundsInRoot() }
}
