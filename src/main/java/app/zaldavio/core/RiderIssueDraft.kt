/*
 * A rider's unsent issue text, counted as content when title or body is non-blank.
 */
package app.zaldavio.core

import java.time.Instant

data class RiderIssueDraft(val title: String, val body: String, val updatedAt: Instant) {
    val hasContent get() = title.isNotBlank() || body.isNotBlank()
}
