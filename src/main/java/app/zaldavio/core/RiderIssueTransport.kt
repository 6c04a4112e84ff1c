/*
 * Declares suspending operations on rider issues, each wrapping its outcome in a Result; four of
 * the five return a single RiderIssue.
 */
package app.zaldavio.core

interface RiderIssueTransport {
    suspend fun list(): Result<List<RiderIssue>>
    suspend fun thread(id: String): Result<RiderIssue>
    suspend fun file(title: String, body: String): Result<RiderIssue>
    suspend fun comment(id: String, text: String): Result<RiderIssue>
    suspend fun close(id: String): Result<RiderIssue>
}
