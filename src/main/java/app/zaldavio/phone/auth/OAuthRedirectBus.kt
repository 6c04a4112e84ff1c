package app.zaldavio.phone.auth

import kotlinx.coroutines.CompletableDeferred

/**
 * Hands the OAuth redirect back to whichever code is currently awaiting a
 * sign-in.
 *
 * At most one sign-in can be in flight — a new [begin] cancels any previous
 * pending one rather than queueing — so a single volatile holder is enough.
 */
object OAuthRedirectBus {

    @Volatile
    private var pending: CompletableDeferred<String>? = null

    /**
     * True from when the caller says the browser is up until the sign-in is
     * delivered, cancelled or restarted. While set, resuming the activity
     * cancels the pending sign-in.
     */
    @Volatile
    private var armed = false

    /** Start a new sign-in. Cancels any previous in-flight sign-in so only
     *  one callback is ever outstanding. */
    fun begin(): CompletableDeferred<String> {
        // The earlier caller's await then throws a CancellationException.
        pending?.cancel()
        // Stays unarmed until the new browser is shown, so a resume before then can't cancel this
        // sign-in.
        armed = false
        return CompletableDeferred<String>().also { pending = it }
    }

    /** The caller has asked the OS to show the browser. */
    fun arm() {
        // Arms only while a sign-in is pending; after delivery or cancel this leaves it false.
        armed = pending != null
    }

    /** Called when the redirect arrives. Returns true if a pending sign-in
     *  was completed with [url], false if none was waiting. */
    fun deliver(url: String): Boolean {
        val waiter = pending ?: return false
        // Cleared before completing so a repeated redirect returns false.
        pending = null
        armed = false
        return waiter.complete(url)
    }

    /** Called when the sign-in ends without a redirect (user cancel /
     *  timeout). Resets the coordinator so a late callback is ignored. */
    fun cancel() {
        pending?.completeExceptionally(AuthCancelledException())
        pending = null
        armed = false
    }

    /** Returning to the app while armed means the browser was left without
     *  a redirect, so the pending sign-in is cancelled. */
    fun onActivityResumed() {
        if (armed && pending != null) cancel()
    }
}
