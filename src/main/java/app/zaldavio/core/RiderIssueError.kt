package app.zaldavio.core

/** The typed failure of a [RiderIssueTransport] call. */
sealed interface RiderIssueError {
    data object NotBound : RiderIssueError
    data object SignedOut : RiderIssueError
    data class Server(val message: String) : RiderIssueError
}
