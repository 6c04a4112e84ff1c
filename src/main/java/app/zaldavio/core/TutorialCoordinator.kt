package app.zaldavio.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The interactive tutorial's session brain, kept headless apart from any UI. It decides WHEN a
 * tutorial runs, sequences them, and holds the currently-active step, exposed through [active].
 *
 *  - [requestFirstOpen] / [requestFirstView] queue tutorials not yet seen; [replay] queues one again.
 *  - A tutorial is marked seen once it finishes or is skipped.
 *  - A `whenSafe` tutorial is held in [pendingSafe] while not safe and moved to the queue once
 *    [setSafe]`(true)` is called.
 *  - Nothing starts while behind the wall ([setBehindWall]) or when the queue is empty.
 */
class TutorialCoordinator(
    private val library: List<Tutorial>,
    private val seen: TutorialSeenStore
) {
    /**
     * step is a zero-based index into tutorial.steps.
     */
    data class Active(val tutorial: Tutorial, val step: Int)

    private val queue = ArrayDeque<Tutorial>()
    private val pendingSafe = ArrayDeque<Tutorial>()
    private val _active = MutableStateFlow<Active?>(null)
    val active: StateFlow<Active?> = _active.asStateFlow()

    // Defaults: start behind the wall and safe, until the caller signals otherwise.
    private var isBehindWall = true
    /**
     * While isSafe stays true, whenSafe tutorials queue directly until setSafe(false) is called.
     */
    private var isSafe = true

    // Screenshot flag. When set, first-open and first-view requests are ignored.
    var screenshotMode: Boolean = false

    fun hasSeen(id: String): Boolean = seen.hasSeen(id)

    /** Queue the first first-open tutorial in the library if it hasn't been played yet. */
    fun requestFirstOpen() {
        if (screenshotMode) return
        val firstOpen = library.firstOrNull { it.trigger is TutorialTrigger.FirstOpen } ?: return
        // Seen is marked only on finish or skip, so calling this twice before then queues it
        // twice.
        if (seen.hasSeen(firstOpen.id)) return
        enqueue(listOf(firstOpen))
    }

    /** Queue any first-visit tutorial for [screenId] not yet played. */
    fun requestFirstView(screenId: String) {
        if (screenshotMode) return
        val unseen = library
            .filter { (it.trigger as? TutorialTrigger.FirstView)?.screenId == screenId }
            .filterNot { t ->
                seen.hasSeen(t.id) || _active.value?.tutorial?.id == t.id ||
                    queue.any { it.id == t.id } || pendingSafe.any { it.id == t.id }
            }
        // Queued in library order.
        if (unseen.isNotEmpty()) enqueue(unseen)
    }

    /** Queue this tutorial again, whether or not it was seen. */
    fun replay(id: String) {
        val tutorial = library.firstOrNull { it.id == id } ?: return
        enqueue(listOf(tutorial))
    }

    /** Forget every tutorial as seen so each can play again from scratch. */
    fun resetAll() {
        seen.clearAll(library.map { it.id })
    }

    /** While behind the wall no tutorial starts; leaving it starts the next queued one. */
    fun setBehindWall(behind: Boolean) {
        // Repeating the current value does nothing, so sending false again starts nothing.
        if (behind == isBehindWall) return
        isBehindWall = behind
        if (!behind) startIfIdle()
    }

    /** Becoming safe moves the held tutorials into the queue. */
    fun setSafe(safe: Boolean) {
        if (safe == isSafe) return
        isSafe = safe
        if (safe && pendingSafe.isNotEmpty()) {
            // Held tutorials keep their order and go behind anything already queued.
            while (pendingSafe.isNotEmpty()) queue.addLast(pendingSafe.removeFirst())
            startIfIdle()
        }
    }

    /** Advance the active tutorial; finishing it marks it seen and pulls the next queued one. */
    fun next() {
        val cur = _active.value ?: return
        // With 3 steps, step 2 gives 3 < 3, which is false, so the tutorial finishes.
        if (cur.step + 1 < cur.tutorial.steps.size) {
            _active.value = cur.copy(step = cur.step + 1)
        } else {
            finishCurrent()
        }
    }

    /** Step back within the active tutorial. */
    fun back() {
        val cur = _active.value ?: return
        if (cur.step > 0) _active.value = cur.copy(step = cur.step - 1)
    }

    /** Skip ends the ENTIRE tutorial flow: the active one, and any queued ones (all marked seen). */
    fun skip() {
        // Everything pending is marked seen, so later first-open or first-view requests won't
        // queue it again, though replay still can.
        _active.value?.let { seen.markSeen(it.tutorial.id) }
        queue.forEach { seen.markSeen(it.id) }
        pendingSafe.forEach { seen.markSeen(it.id) }
        queue.clear()
        pendingSafe.clear()
        _active.value = null
    }

    private fun enqueue(tutorials: List<Tutorial>) {
        for (tutorial in tutorials) {
            // Safety is checked only here, so a later setSafe(false) does not pull queued
            // tutorials back.
            if (tutorial.whenSafe && !isSafe) pendingSafe.addLast(tutorial) else queue.addLast(tutorial)
        }
        startIfIdle()
    }

    private fun finishCurrent() {
        _active.value?.let { seen.markSeen(it.tutorial.id) }
        _active.value = null
        startIfIdle()
    }

    private fun startIfIdle() {
        // Only one tutorial is active at a time, and the rest wait in the queue.
        if (isBehindWall || _active.value != null || queue.isEmpty()) return
        _active.value = Active(queue.removeFirst(), 0)
    }
}
