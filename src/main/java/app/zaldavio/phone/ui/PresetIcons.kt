package app.zaldavio.phone.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * The phone app's preset and category icons as vector outlines (24×24, stroke weight 2).
 * Filled where the mark is a glyph shape, stroked for shafts/outlines, mixed where needed.
 * Stroke caps are round.
 */
object PresetIcons {

    /** A 24×24 dp icon on a 24×24 viewport, built by [block]. */
    private fun icon(block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .apply(block).build()

    /**
     * Stroke only, no fill, so open subpaths stay lines; round caps soften the ends of shafts.
     */
    private fun ImageVector.Builder.strokePath(weight: Float = 2f, block: PathBuilder.() -> Unit): ImageVector.Builder =
        addPath(
            pathData = PathBuilder().apply(block).nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = weight,
            strokeLineCap = StrokeCap.Round,
        )

    /**
     * Fill only, no stroke, so the shape's edge lies exactly on the path.
     */
    private fun ImageVector.Builder.fillPath(block: PathBuilder.() -> Unit): ImageVector.Builder =
        addPath(pathData = PathBuilder().apply(block).nodes, fill = SolidColor(Color.Black))

    /** An eye outline (almond ring + filled iris dot). */
    val eye: ImageVector by lazy {
        icon {
            strokePath {
                // Almond ring made of two cubics from (2,12) to (22,12), with control points at y
                // 6 above and y 18 below.
                moveTo(2f, 12f); curveTo(5f, 6f, 19f, 6f, 22f, 12f); curveTo(19f, 18f, 5f, 18f, 2f, 12f); close()
            }
            // Iris of radius 3 centred on (12,12), drawn as two half-circle arcs because an arc
            // whose end equals its start draws nothing.
            fillPath { moveTo(9f, 12f); arcTo(3f, 3f, 0f, true, true, 15f, 12f); arcTo(3f, 3f, 0f, true, true, 9f, 12f); close() }
        }
    }
    /** Static — a filled circle. */
    private val circle: ImageVector by lazy {
        // Same two-arc circle as the iris, radius 8, spanning x 4 to 20.
        icon { fillPath { moveTo(4f, 12f); arcTo(8f, 8f, 0f, true, true, 20f, 12f); arcTo(8f, 8f, 0f, true, true, 4f, 12f); close() } }
    }
    /** Reactive / Strobe — a lightning bolt. */
    private val bolt: ImageVector by lazy {
        icon { fillPath { moveTo(13f, 2f); lineTo(4.5f, 13.5f); lineTo(11f, 13.5f); lineTo(10f, 22f); lineTo(19.5f, 9.5f); lineTo(13f, 9.5f); close() } }
    }
    /** Fire — a teardrop flame. */
    private val flame: ImageVector by lazy {
        icon { fillPath { moveTo(12f, 3f); curveTo(12f, 7f, 8f, 8f, 8f, 13f); curveTo(8f, 17f, 10f, 20f, 12f, 21f); curveTo(14f, 20f, 16f, 17f, 16f, 13f); curveTo(16f, 10f, 13.5f, 9f, 13.5f, 6f); curveTo(13f, 8f, 12f, 8f, 12f, 3f); close() } }
    }
    /** Pride flag — a pennant flying up the pole (stroked pole + filled banner). */
    private val flag: ImageVector by lazy {
        icon {
            // Pole at x 6. The banner starts at y 4 on the same x so it hangs from the pole, with
            // its notch at (15,8).
            strokePath(weight = 2f) { moveTo(6f, 3f); lineTo(6f, 21f) }
            fillPath { moveTo(6f, 4f); lineTo(18f, 4f); lineTo(15f, 8f); lineTo(18f, 12f); lineTo(6f, 12f); close() }
        }
    }
    /** Twinkle — a four-point sparkle (filled star). */
    private val sparkles: ImageVector by lazy {
        // Tips reach 2 and 22 on both axes, and inner corners sit 1.5 from the centre, giving thin
        // points.
        icon { fillPath { moveTo(12f, 2f); lineTo(13.5f, 10.5f); lineTo(22f, 12f); lineTo(13.5f, 13.5f); lineTo(12f, 22f); lineTo(10.5f, 13.5f); lineTo(2f, 12f); lineTo(10.5f, 10.5f); close() } }
    }
    /** Rainbow arc — nested arcs (stroke). */
    private val rainbow: ImageVector by lazy {
        icon {
            strokePath(weight = 2f) {
                // Three semicircles centred on (12,18) with radii 9, 6 and 3. With y pointing
                // down, sweep true bends each over the top; a moveTo before each keeps them
                // unjoined.
                moveTo(3f, 18f); arcTo(9f, 9f, 0f, false, true, 21f, 18f)
                moveTo(6f, 18f); arcTo(6f, 6f, 0f, false, true, 18f, 18f)
                moveTo(9f, 18f); arcTo(3f, 3f, 0f, false, true, 15f, 18f)
            }
        }
    }
    /** Color loop — a loop with its arrow head (stroked loop + filled head). */
    private val flow: ImageVector by lazy {
        icon {
            // Large arc of radius 7 from (18,7) round to (19.5,15), open on the right. The arrow
            // head sits at the loop's open start.
            strokePath(weight = 2f) { moveTo(18f, 7f); arcTo(7f, 7f, 0f, true, false, 19.5f, 15f) }
            fillPath { moveTo(18f, 3.5f); lineTo(18f, 10f); lineTo(21.5f, 6.7f); close() }
        }
    }
    /** Breathe — wind gusts (stroke). */
    private val wind: ImageVector by lazy {
        icon {
            strokePath(weight = 2f) {
                // Each gust is a straight line ending in a radius 2.5 curl. The upper one curls
                // up, the lower one (sweep true) curls down.
                moveTo(3f, 9f); lineTo(13f, 9f); arcTo(2.5f, 2.5f, 0f, true, false, 15f, 6.5f)
                moveTo(3f, 14f); lineTo(16f, 14f); arcTo(2.5f, 2.5f, 0f, true, true, 18f, 16.5f)
            }
        }
    }
    /** Pacifica — layered waves (stroke). */
    private val waves: ImageVector by lazy {
        icon {
            strokePath(weight = 2f) {
                // The lower wave repeats the upper one shifted down by 6.
                moveTo(2f, 9f); curveTo(5f, 6f, 7f, 6f, 10f, 9f); curveTo(13f, 12f, 15f, 12f, 18f, 9f); curveTo(20f, 7f, 21f, 7f, 22f, 8f)
                moveTo(2f, 15f); curveTo(5f, 12f, 7f, 12f, 10f, 15f); curveTo(13f, 18f, 15f, 18f, 18f, 15f); curveTo(20f, 13f, 21f, 13f, 22f, 14f)
            }
        }
    }

    /**
     * Exact, case-sensitive match. Any unknown key gets the circle, so this never fails. Each icon
     * is built on first request and then reused.
     */
    fun forKey(key: String): ImageVector = when (key) {
        "circle" -> circle
        "bolt" -> bolt
        "flame" -> flame
        "flag" -> flag
        "sparkles" -> sparkles
        "rainbow" -> rainbow
        "flow" -> flow
        "wind" -> wind
        "waves" -> waves
        // Effect keys without a dedicated glyph fall back by motion:
        "static" -> circle
        "strobe", "reactive" -> bolt
        "fire" -> flame
        "pride" -> flag
        "twinkle" -> sparkles
        "colorloop" -> flow
        "breathe" -> wind
        "pacifica" -> waves
        else -> circle
    }
}
