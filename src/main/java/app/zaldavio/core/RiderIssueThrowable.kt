package app.zaldavio.core

/** Carries a [RiderIssueError] as a thrown failure; it records no message, cause,
 *  suppressed exceptions or stack trace. */
class RiderIssueThrowable(val error: RiderIssueError) : Throwable(null, null, false, false)
