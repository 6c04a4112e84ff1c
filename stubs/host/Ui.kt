// Stand-in for the Android host's UI side (with Robolectric as the host): finds what Compose shows
// through its semantics tree, taps it, lets frames run and draws the screen to a PNG.
package app.zaldavio.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Ui {
    /** Lets the main looper run for [ms] of fake time, frame by frame. */
    fun settle(ms: Long = 1000) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The host never draws its windows, and Compose lays out pending changes on draw.
            roots().forEach { r -> composeRoots(r).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() } }
            left -= 16
        }
    }

    /** Lets [ms] pass on the fake clock and on the real one, in step: the app's coroutine delays
     *  run on the real clock under Robolectric (e.g. the boot splash's hold), its frames on the fake one. */
    fun settleReal(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        var left = ms
        while (left > 0 || System.nanoTime() < end) {
            Thread.sleep(10)
            settle(16)
            left -= 16
        }
    }

    /** Lets frames run until [done], waiting up to [ms] of real time: the app's network, its background
     *  writes and some of its delays run on other threads. */
    fun waitUntil(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; shown: ${texts()}")
            settle(50)
            Thread.sleep(10)
        }
    }

    /** Every window's root view (the activity, dialogs, sheets, popups), oldest first. */
    fun roots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val g = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = wmg.getMethod("getViewRootNames").invoke(g) as Array<String>
        return names.mapNotNull { wmg.getMethod("getRootView", String::class.java).invoke(g, it) as View? }
            .filter { it.isShown }
    }

    private fun composeRoots(v: View = roots().last()): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The merged semantics nodes of the topmost window. */
    fun nodes(): List<SemanticsNode> =
        composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let(::listOfNotNull) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    /** The text on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** The node that shows [label] (whole text first, then as part of a text), waiting up to
     *  [waitMs] of real time for it (see [waitUntil]). */
    fun find(label: String, waitMs: Long = 10_000): SemanticsNode {
        var found: SemanticsNode? = null
        waitUntil("\"$label\" on screen", waitMs) {
            val all = nodes()
            found = all.firstOrNull { n -> n.labels().any { it == label } }
                ?: all.firstOrNull { n -> n.labels().any { it.contains(label) } }
            found != null
        }
        return found!!
    }

    /** Taps what shows [label]: its click action, or a touch at its centre when it has none. */
    fun tap(label: String) {
        val n = find(label)
        val click = n.config.getOrNull(SemanticsActions.OnClick)?.action
        if (click != null) click() else touch(n)
        settle(500)
    }

    fun longPress(label: String) {
        find(label).config[SemanticsActions.OnLongClick].action!!()
        settle(500)
    }

    fun type(label: String, text: String) {
        find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle(300)
    }

    /** A touch (down, hold [holdMs], [whileDown], up) at the centre of [n]. */
    fun touch(n: SemanticsNode, holdMs: Long = 50, whileDown: () -> Unit = {}) {
        val view = composeRoots().first { it.semanticsOwner.rootSemanticsNode.root == n.root }.view
        val c = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        settle(holdMs)
        whileDown()
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
    }

    /** A drag from the centre of [n] by ([dx], [dy]) px in [steps] moves, one frame apart. */
    fun swipe(n: SemanticsNode, dx: Float, dy: Float, steps: Int = 5) {
        val view = composeRoots().first { it.semanticsOwner.rootSemanticsNode.root == n.root }.view
        val c = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        for (i in 1..steps) {
            settle(16)
            val now = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE, c.x + dx * i / steps, c.y + dy * i / steps, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x + dx, c.y + dy, 0))
    }

    /** [activity]'s window, drawn. */
    fun draw(activity: Activity): Bitmap {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        return bmp
    }

    /** Draws [activity]'s window to a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { draw(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
