/*
 * Enumerates ride telemetry origins; isFeeding is true for every value except NONE.
 */
package app.zaldavio.core

enum class RideTelemetryOrigin {
    NONE,
    HUB,
    DIRECT;

    val isFeeding: Boolean get() = this != NONE
}
