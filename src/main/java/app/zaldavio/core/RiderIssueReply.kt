package app.zaldavio.core

import java.time.Instant

/** One message in an issue thread. [fromTeam] distinguishes the Zaldavio team's
 *  replies from the rider's own comments; [id] is stable within its thread. */
data class RiderIssueReply(
    val id: String,
    val fromTeam: Boolean,
    val text: String,
    val at: Instant,
)
