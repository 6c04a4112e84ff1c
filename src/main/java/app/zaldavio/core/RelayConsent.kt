package app.zaldavio.core

/**
 * The heart-rate relay consent gate. Relay participation needs both an explicit rider opt-in
 * and a capability state of [Capability.READY].
 */
object RelayConsent {

    /** Whether the rider has opted in to relaying. */
    fun consented(consent: Consent): Boolean = consent == Consent.GRANTED

    /** Whether relay participation may start: the rider opted in and everything is ready. */
    fun participating(consent: Consent, capability: Capability): Boolean =
        consent == Consent.GRANTED && capability == Capability.READY

    /** Whether the rider opted in but relay participation cannot start yet. */
    fun consentedButUnavailable(consent: Consent, capability: Capability): Boolean =
        consent == Consent.GRANTED && capability != Capability.READY

    /** A rider's choice regarding relaying their heart rate. */
    enum class Consent {
        /** The rider has not yet been asked. */
        NOT_ASKED,
        /** The rider explicitly declined. */
        DECLINED,
        /** The rider opted in explicitly. */
        GRANTED,
    }

    /** What relay participation is still waiting for, or [READY] when nothing is missing. */
    enum class Capability {
        /** Encryption is not yet set up. */
        AWAITING_ENCRYPTION,

        /** Waiting for the anti-stalking alert. */
        AWAITING_ANTI_STALKING_ALERT,

        /** Everything is set up; relay participation can start. */
        READY,
    }
}
