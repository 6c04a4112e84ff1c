/*
 * Renders the rider issues screen with Compose, reading auth, load, send and draft state from two
 * view models as lifecycle-aware flows. The signed-in login is passed to the issues view model,
 * which then refreshes. A signed-in rider sees a draft form and the list of their issues; a
 * signed-out rider sees only a notice. Draft edits go through vm.editDraft with length caps, and
 * vm.submit sends the draft. The send state controls whether the form is enabled and which status
 * text appears, and errorCopy turns errors into text for both the list and the form.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.RiderIssue
import app.zaldavio.core.RiderIssueError
import app.zaldavio.core.RiderIssuesStore
import app.zaldavio.phone.R
import app.zaldavio.phone.issues.RiderIssuesViewModel
import app.zaldavio.phone.settings.AuthState
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * The signed-in rider's issues: a form to file a new one and the list of their own issues.
 * The view model is told the current login and refreshed whenever a login becomes available.
 */
@Composable
internal fun RiderIssuesScreen(
    vm: RiderIssuesViewModel,
    settingsVm: SettingsViewModel,
    onBack: () -> Unit,
) {
    val authState by settingsVm.auth.collectAsStateWithLifecycle()
    val load by vm.load.collectAsStateWithLifecycle()
    val send by vm.send.collectAsStateWithLifecycle()
    val draft by vm.draft.collectAsStateWithLifecycle()

    // Null for any auth state other than SignedIn, so signing out also clears the login.
    val login = (authState as? AuthState.SignedIn)?.login

    // Keyed on login, so this runs again whenever the login changes. ownLogin is set before
    // refresh so the refresh uses the new login. A null login is stored without refreshing.
    LaunchedEffect(login) {
        vm.ownLogin = login
        if (login != null) vm.refresh()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        Header(stringResource(R.string.issues_title), onBack)

        Column(modifier = Modifier.padding(horizontal = 20.dp), horizontalAlignment = Alignment.Start) {
            if (authState !is AuthState.SignedIn) {
                // Without a signed-in login there is nothing to show.
                Text(stringResource(R.string.issues_signed_out), color = Palette.muted, fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))
                // Returns only from the inner Column lambda, so the form and list are skipped
                // while the header above stays visible.
                return@Column
            }

            SettingsSectionLabel(stringResource(R.string.issues_new))
            DraftForm(draft.title, draft.body, send, vm)

            Spacer(Modifier.height(26.dp))
            SettingsSectionLabel(stringResource(R.string.issues_yours))

            // Idle and Loading both show the loading text. Only Loaded with an empty list shows
            // the no-issues message.
            when (val state = load) {
                RiderIssuesStore.LoadState.Idle, RiderIssuesStore.LoadState.Loading ->
                    Text(stringResource(R.string.issues_loading), color = Palette.muted, fontSize = 13.sp)
                is RiderIssuesStore.LoadState.Failed ->
                    Text(errorCopy(state.error), color = Palette.warn, fontSize = 13.sp)
                is RiderIssuesStore.LoadState.Loaded ->
                    if (state.issues.isEmpty()) {
                        Text(stringResource(R.string.issues_none), color = Palette.muted, fontSize = 13.sp)
                    } else {
                        // Every issue is composed eagerly inside the scrolling column, not lazily,
                        // so a long list costs a full composition.
                        state.issues.forEach { issue -> IssueRow(issue) }
                    }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun DraftForm(
    title: String,
    body: String,
    send: RiderIssuesStore.SendState,
    vm: RiderIssuesViewModel,
) {
    val accent = LocalReloAccent.current.accent
    // While sending, both fields and the send button are disabled, so the draft cannot change
    // under an in-flight submit.
    val sending = send is RiderIssuesStore.SendState.Sending

    // An edit that would make the title longer than 120 characters is dropped, not truncated. For
    // example, pasting 130 characters leaves the title unchanged. Each accepted edit passes the
    // current body so the body is kept.
    OutlinedTextField(
        value = title,
        onValueChange = { if (it.length <= 120) vm.editDraft(it, body) },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(stringResource(R.string.issues_placeholder_title), color = Palette.mutedLight, fontSize = 13.sp)
        },
        singleLine = true,
        enabled = !sending,
    )
    Spacer(Modifier.height(8.dp))
    // The body uses the same rule with a 16,000-character cap and passes the current title along.
    OutlinedTextField(
        value = body,
        onValueChange = { if (it.length <= 16_000) vm.editDraft(title, it) },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(stringResource(R.string.issues_placeholder_body), color = Palette.mutedLight, fontSize = 13.sp)
        },
        minLines = 4,
        enabled = !sending,
    )
    Spacer(Modifier.height(4.dp))
    // Title length against its 120-character cap.
    Text(
        text = stringResource(R.string.issues_counter_fmt, title.length, 120),
        color = Palette.muted,
        fontSize = 11.sp,
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Enabled only when not sending and both title and body contain non-whitespace text. A
        // title of "   " keeps the button disabled.
        TextButton(
            onClick = { vm.submit() },
            enabled = !sending && title.isNotBlank() && body.isNotBlank(),
        ) {
            Text(
                text = stringResource(if (sending) R.string.issues_sending else R.string.issues_send),
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(0.dp))
        // Failure or success text sits in the same row as the button. Idle and Sending show
        // nothing here.
        when (send) {
            is RiderIssuesStore.SendState.Failed ->
                Text(errorCopy(send.error), color = Palette.warn, fontSize = 12.sp)
            is RiderIssuesStore.SendState.Sent ->
                Text(stringResource(R.string.issues_sent), color = Palette.muted, fontSize = 12.sp)
            else -> { /* Idle / Sending */ }
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(stringResource(R.string.issues_draft_note), color = Palette.muted, fontSize = 11.sp)
}

@Composable
private fun IssueRow(issue: RiderIssue) {
    // Each issue is drawn as a rounded panel, and the spacer after it separates consecutive rows
    // by 8dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel)
            .padding(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = issue.title,
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(2.dp))
        // Status label and reply count are joined with a middle dot. The reply count is formatted
        // through a string resource.
        Text(
            text = "${stringResource(statusRes(issue.status))} · ${stringResource(R.string.issues_replies_fmt, issue.replyCount)}",
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }
    Spacer(Modifier.height(8.dp))
}

/**
 * Exhaustive over the three statuses, so a new status will not compile until it gets a string
 * here.
 */
private fun statusRes(status: RiderIssue.Status): Int = when (status) {
    RiderIssue.Status.OPEN -> R.string.issues_status_open
    RiderIssue.Status.ANSWERED -> R.string.issues_status_answered
    RiderIssue.Status.CLOSED -> R.string.issues_status_closed
}

/**
 * Marked Composable because it reads string resources, so it can only be called during
 * composition. The Server case puts the server's message into the failure text, and SignedOut
 * reuses the screen's signed-out notice.
 */
@Composable
private fun errorCopy(e: RiderIssueError): String = when (e) {
    // Not bound yet: "coming soon" copy instead of an error.
    RiderIssueError.NotBound -> stringResource(R.string.issues_coming_soon)
    RiderIssueError.SignedOut -> stringResource(R.string.issues_signed_out)
    is RiderIssueError.Server -> stringResource(R.string.issues_failed_fmt, e.message)
}
