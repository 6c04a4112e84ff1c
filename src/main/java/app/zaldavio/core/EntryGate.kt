package app.zaldavio.core

/**
 * Entry door resolution and the onboarding-skip decision.
 *
 * `hasLegacyOnboarded` is consulted only when no door has been resolved yet.
 */
object EntryGate {
    /** The three exits the selector resolves. */
    enum class Door { SIGNUP, SIGNIN, SKIP }

    /**
     * Whether the install still needs the auth entry surface: no resolved door,
     * not signed in and not onboarded before.
     */
    fun needsEntry(resolvedDoor: Door?, signedIn: Boolean, hasLegacyOnboarded: Boolean): Boolean =
        resolvedDoor == null && !signedIn && !hasLegacyOnboarded

    /**
     * The door to resolve silently, without showing the selector, or null when
     * nothing changes. A signed-in user resolves to `SIGNIN` unless that is
     * already stored; a signed-out user with no stored door resolves to `SKIP`
     * only when `hasLegacyOnboarded` is set.
     */
    fun silentResolution(
        resolvedDoor: Door?,
        signedIn: Boolean,
        hasLegacyOnboarded: Boolean,
    ): Door? {
        // A signed-in user always ends at SIGNIN, replacing a stored SIGNUP or SKIP; null means
        // SIGNIN is already stored.
        if (signedIn) {
            return if (resolvedDoor == Door.SIGNIN) null else Door.SIGNIN
        }
        // Signed out, a stored door is never changed; only an onboarded install with no door moves
        // to SKIP.
        return if (resolvedDoor != null) null
               else if (hasLegacyOnboarded) Door.SKIP
               else null
    }
}
