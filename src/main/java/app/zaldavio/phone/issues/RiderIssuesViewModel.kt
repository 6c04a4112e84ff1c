/*
 * Backs the rider issues screen by building a RiderIssuesStore over an HTTP transport and exposing
 * its load and send states together with the current draft. Every draft edit is mirrored to
 * preferences straight away. submit sends the latest draft and empties both the in-memory copy and
 * the stored copy only when the store accepts it.
 */
package app.zaldavio.phone.issues

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.zaldavio.core.OkHttpNetClient
import app.zaldavio.core.RiderIssueDraft
import app.zaldavio.core.RiderIssueHttpTransport
import app.zaldavio.core.RiderIssuesStore
import app.zaldavio.phone.auth.EncryptedTokenStore

import java.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class RiderIssuesViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = EncryptedTokenStore(application)
    private val drafts = RiderIssueDraftPrefs(application)
    /**
     * Both lambdas run when the transport calls them, not here, so a token stored later or a later
     * assignment to ownLogin is picked up.
     */
    private val transport = RiderIssueHttpTransport(
        net = OkHttpNetClient(),
        token = { tokenStore.load()?.accessToken },
        riderLogin = { ownLogin },
    )
    private val store = RiderIssuesStore(transport)

    val load: StateFlow<RiderIssuesStore.LoadState> = store.load
    val send: StateFlow<RiderIssuesStore.SendState> = store.send

    /**
     * Restores the persisted draft on creation, or starts from an empty draft stamped with the
     * epoch.
     */
    private val _draft = MutableStateFlow(drafts.load() ?: EMPTY_DRAFT)
    val draft: StateFlow<RiderIssueDraft> = _draft.asStateFlow()

    var ownLogin: String? = null

    fun refresh(): Job = viewModelScope.launch { store.refresh() }

    fun editDraft(title: String, body: String) {
        val next = RiderIssueDraft(title, body, Instant.now())
        _draft.value = next
        // An edit that leaves no content removes the stored keys instead of saving blanks, which
        // matches load discarding contentless drafts.
        if (next.hasContent) drafts.save(next) else drafts.clear()
    }

    fun submit(): Job = viewModelScope.launch {
        // The draft is read once before the request suspends. On acceptance it is reset anyway, so
        // edits made while the request is in flight are dropped too.
        val current = _draft.value
        val accepted = store.submit(current.title, current.body)
        // On rejection the draft stays unchanged in memory and in preferences.
        if (accepted) {
            drafts.clear()
            _draft.value = EMPTY_DRAFT
        }
    }

    private companion object {
        /**
         * The epoch timestamp matches what load produces when no time was stored.
         */
        val EMPTY_DRAFT = RiderIssueDraft("", "", Instant.EPOCH)
    }
}
