package app.zaldavio.core

/** Picks haptic delivery while the app is active and a notification otherwise. */
object RideAlarmDelivery {
    /**
     * Exactly one route is returned, never both at once.
     */
    fun route(appActive: Boolean): AlarmDeliveryRoute =
        if (appActive) AlarmDeliveryRoute.HAPTIC else AlarmDeliveryRoute.NOTIFICATION
}
