package app.zaldavio.core

import java.time.Instant
import java.time.OffsetDateTime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decodes the issue service's JSON replies into the render-ready [RiderIssue]
 * model; [errorText] lifts a reply's plain-English `error`. Replies carry no
 * comment ids, so a thread's [RiderIssueReply.id]s are the issue name plus an
 * ordinal.
 */
object RiderIssueWire {

    /**
     * Unknown keys are skipped so extra reply fields don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Build the filed list from a reply's `items` array of
     *  `{name,title,opened,status,replies}` entries. */
    fun list(body: String): List<RiderIssue> {
        // A body without `items` gives an empty list, but a body that is not a JSON object throws.
        val items = json.parseToJsonElement(body).jsonObject["items"]?.jsonArray ?: return emptyList()
        return items.map { el ->
            val o = el.jsonObject
            RiderIssue.of(
                id = o.str("name") ?: "",
                title = o.str("title") ?: "",
                createdAt = instant(o.str("opened")),
                status = RiderIssue.Status.from(o.str("status")),
                replyCount = o["replies"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            )
        }
    }

    /** Build the full issue (original body + parsed comment thread) from a
     *  single-issue reply. */
    fun item(body: String, ownLogin: String?): RiderIssue {
        val o = json.parseToJsonElement(body).jsonObject
        // A missing name becomes "", so reply ids read "#0", "#1" and so on.
        val name = o.str("name") ?: ""
        return RiderIssue.of(
            id = name,
            title = o.str("title") ?: "",
            body = o.str("body") ?: "",
            createdAt = instant(o.str("opened")),
            status = RiderIssue.Status.from(o.str("status")),
            replies = replies(o.str("comments") ?: "", name, ownLogin),
        )
    }

    /** The optimistic [RiderIssue] for a newly filed issue: name, opened and status
     *  come from the reply, title and body from what was sent. */
    fun created(body: String, title: String, sentBody: String): RiderIssue {
        val o = json.parseToJsonElement(body).jsonObject
        return RiderIssue.of(
            id = o.str("name") ?: "",
            title = title,
            body = sentBody,
            createdAt = instant(o.str("opened")),
            status = RiderIssue.Status.from(o.str("status")),
        )
    }

    /** The plain-English `error` from any reply body. `null` when absent or when
     *  the body can't be read. */
    fun errorText(body: String): String? = try {
        (json.parseToJsonElement(body).jsonObject["error"] as? JsonPrimitive)?.content
    } catch (_: Throwable) {
        // Malformed JSON, a non-object body or a non-primitive `error` all give null, so this
        // never throws.
        null
    }

    /** Parse a newline-separated thread into ordered [RiderIssueReply]s. In the
     *  `comments` text, a NEW message opens with a line `**<author>** — <time>:`
     *  and every following line belongs to that message until the next header, so a
     *  multi-line body keeps its newlines. A line that does NOT start with a header
     *  is a continuation and is appended to the current message. Lines appearing
     *  before any header are ignored. */
    fun replies(thread: String, issueName: String, ownLogin: String?): List<RiderIssueReply> {
        val own = ownLogin?.lowercase()
        val out = ArrayList<Triple<String, Instant, MutableList<String>>>()
        for (raw in thread.split('\n')) {
            val header = blockHeader(raw)
            if (header != null) {
                out.add(Triple(header.first, header.second, mutableListOf()))
            } else if (out.isNotEmpty()) {
                // Blank lines are kept as well, so paragraph breaks survive until the final trim.
                out.last().third.add(raw)
            }
        }
        // Ids are plain positions, for example "bike-7#0" and "bike-7#1", so inserting a message
        // shifts every later id.
        return out.mapIndexed { i, (author, at, lines) ->
            // Anything not written by the rider's own login counts as the team.
            val fromTeam = author.lowercase() != own
            RiderIssueReply(id = "$issueName#$i", fromTeam = fromTeam, text = lines.joinToString("\n").trim(), at = at)
        }
    }

    /** If [line] is a block header `**<author>** — <time>:`, return its `(author,
     *  instant)`. A header starts with `**` and ends with `:`; the separator
     *  (`** -- ` or `** — `) splits author from time. Returns null for a
     *  continuation line (which must then be a body line of the current block). */
    private fun blockHeader(line: String): Pair<String, Instant>? {
        if (!line.startsWith("**")) return null
        val inner = line.substring(2) // drop the leading `**`
        for (sep in SEPARATORS) {
            val at = inner.indexOf(sep)
            // An index of 0 means an empty author and -1 means no separator, so neither can be a
            // header.
            if (at <= 0) continue
            val stamp = inner.substring(at + sep.length)
            if (!stamp.endsWith(":")) continue // the header's trailing `:` follows `<time>`
            val author = inner.substring(0, at)
            // A stamp that fails to parse moves on to the next separator, and the line can still
            // end up as a continuation.
            val instant = parseInstant(stamp.dropLast(1)) ?: continue
            if (author.isNotEmpty()) return author to instant
        }
        return null
    }

    /**
     * The closing `**` and the spaces are part of each separator, and both an ASCII `--` and an em
     * dash are accepted.
     */
    private val SEPARATORS = listOf("** -- ", "** \u2014 ")

    /** Parse an ISO-8601 instant the way the comments emit it. Tries [Instant.parse]
     *  (`Z`) then an OffsetDateTime (`+00:00`); a missing/unparseable stamp falls
     *  back to [Instant.EPOCH] so opened/at stay non-null. */
    private fun instant(stamp: String?): Instant =
        parseInstant(stamp) ?: Instant.EPOCH

    private fun parseInstant(stamp: String?): Instant? {
        if (stamp.isNullOrBlank()) return null
        return try {
            Instant.parse(stamp)
        } catch (_: Throwable) {
            // Covers stamps with an offset that Instant.parse rejects.
            try {
                OffsetDateTime.parse(stamp).toInstant()
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * This throws when the value is an object or an array.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull
}
