package app.zaldavio.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Client store for the rider's own issues: list, file, comment, close and single-thread fetch
 * over a [RiderIssueTransport].
 *
 * A filed issue is prepended to the loaded list, and a follow-up (comment or close) swaps the
 * returned [RiderIssue] into the list via [replaceInList].
 */
class RiderIssuesStore(private val transport: RiderIssueTransport) {

    sealed interface LoadState {
        data object Idle : LoadState
        data object Loading : LoadState
        data class Loaded(val issues: List<RiderIssue>) : LoadState
        data class Failed(val error: RiderIssueError) : LoadState
    }

    sealed interface SendState {
        data object Idle : SendState
        data object Sending : SendState
        data class Sent(val issue: RiderIssue) : SendState
        data class Failed(val error: RiderIssueError) : SendState
    }

    private val _load = MutableStateFlow<LoadState>(LoadState.Idle)
    val load: StateFlow<LoadState> = _load.asStateFlow()

    private val _send = MutableStateFlow<SendState>(SendState.Idle)
    val send: StateFlow<SendState> = _send.asStateFlow()

    /** Refetch the rider's own issue list into [load]. */
    suspend fun refresh() {
        // Loading replaces any previous Loaded, so the old list is not visible until the fetch
        // finishes.
        _load.value = LoadState.Loading
        transport.list()
            .onSuccess { _load.value = LoadState.Loaded(it) }
            .onFailure { _load.value = LoadState.Failed(it.riderIssueError()) }
    }

    /** File a new issue; on success mirror it into [load] (prepended) and signal [SendState.Sent]. */
    suspend fun submit(title: String, body: String): Boolean {
        // Sending is set before the call, and [send] stays at Sent or Failed until the next
        // submit.
        _send.value = SendState.Sending
        return transport.file(title, body)
            .onSuccess { issue ->
                _send.value = SendState.Sent(issue)
                // Anything other than Loaded counts as an empty list, so a submit during Idle,
                // Loading or Failed leaves a one-item Loaded list, and a refresh still in flight
                // can later overwrite it.
                val current = (_load.value as? LoadState.Loaded)?.issues.orEmpty()
                _load.value = LoadState.Loaded(listOf(issue) + current)
            }
            .onFailure { _send.value = SendState.Failed(it.riderIssueError()) }
            .isSuccess
    }

    /** Post a follow-up comment; replace the matching [load] entry with the returned issue. */
    suspend fun comment(id: String, text: String): Boolean =
        transport.comment(id, text)
            .onSuccess { replaceInList(it) }
            .isSuccess

    /** Close the thread; replace the matching [load] entry with the returned issue. */
    suspend fun close(id: String): Boolean =
        transport.close(id)
            .onSuccess { replaceInList(it) }
            .isSuccess

    /** Fetch one issue's full thread. Not cached into [load]. */
    suspend fun thread(id: String): Result<RiderIssue> = transport.thread(id)

    private fun replaceInList(updated: RiderIssue) {
        val current = _load.value
        // Without a loaded list the returned issue is dropped rather than cached. Comment and
        // close never touch [send].
        if (current is LoadState.Loaded) {
            // Every entry with a matching id is swapped and positions are kept. An id not in the
            // list is never appended.
            _load.value = LoadState.Loaded(
                current.issues.map { if (it.id == updated.id) updated else it },
            )
        }
    }
}

/** The typed failure a [Throwable] represents, falling back to a generic server error. */
fun Throwable.riderIssueError(): RiderIssueError =
    (this as? RiderIssueThrowable)?.error ?: RiderIssueError.Server(this::class.simpleName ?: "error")
