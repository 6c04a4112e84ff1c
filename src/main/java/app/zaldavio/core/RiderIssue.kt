/*
 * Holds a rider issue with its replies and a status that maps to and from wire strings.
 */
package app.zaldavio.core

import java.time.Instant

data class RiderIssue(
    val id: String,
    val title: String,
    val body: String,
    val createdAt: Instant,
    val status: Status,
    val replyCount: Int,
    val replies: List<RiderIssueReply> = emptyList(),
) {
    enum class Status(val wire: String) {
        OPEN("open"), ANSWERED("answered"), CLOSED("closed");
        /**
         * A null or unrecognised wire string becomes OPEN.
         */
        companion object { fun from(raw: String?) = entries.firstOrNull { it.wire == raw } ?: OPEN }
    }

    companion object {
        fun of(
            id: String,
            title: String,
            body: String = "",
            createdAt: Instant,
            status: Status,
            replyCount: Int? = null,
            replies: List<RiderIssueReply> = emptyList(),
        ) = RiderIssue(id, title, body, createdAt, status, replyCount ?: replies.size, replies)
    }
}
