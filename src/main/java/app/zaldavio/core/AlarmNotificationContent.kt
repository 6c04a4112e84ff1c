/*
 * Holds an alarm notification's title, body text and whether it is critical.
 */
package app.zaldavio.core

data class AlarmNotificationContent(
    val title: String,
    val body: String,
    val critical: Boolean,
)
