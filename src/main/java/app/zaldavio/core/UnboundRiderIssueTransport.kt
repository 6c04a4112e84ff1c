/*
 * Implements the rider issue transport as a singleton whose five suspend operations return a
 * failed Result without doing any work.
 */
package app.zaldavio.core

/** No-op transport: every call fails with NotBound. */
object UnboundRiderIssueTransport : RiderIssueTransport {
    /**
     * Built once, so every call returns this same Result and exception instance.
     */
    private val notBound: Result<Nothing> =
        Result.failure(RiderIssueThrowable(RiderIssueError.NotBound))

    override suspend fun list(): Result<Nothing> = notBound
    override suspend fun thread(id: String): Result<Nothing> = notBound
    override suspend fun file(title: String, body: String): Result<Nothing> = notBound
    override suspend fun comment(id: String, text: String): Result<Nothing> = notBound
    override suspend fun close(id: String): Result<Nothing> = notBound
}
