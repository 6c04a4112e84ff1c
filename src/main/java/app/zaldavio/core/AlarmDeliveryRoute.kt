package app.zaldavio.core

/**
 * The route an alarm is delivered by; it picks the primary and fallback channels.
 */
enum class AlarmDeliveryRoute {
    /**
     * Each route maps to a primary and a distinct fallback channel.
     */
    HAPTIC,
    NOTIFICATION,
}
