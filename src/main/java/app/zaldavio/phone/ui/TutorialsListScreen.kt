/*
 * Shows every guide from TutorialLibrary.all as a tappable row with its title and a seen or unseen
 * label, all inside one vertically scrolling column. The coordinator holds the shared state: the
 * rows read it through hasSeen, a row tap writes it through replay, and the reset button clears it
 * through resetAll. A local refresh counter links the two sides, because incrementing it
 * invalidates the cached seen flags so they are queried again.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.TutorialCoordinator
import app.zaldavio.phone.R
import app.zaldavio.phone.tutorial.TutorialLibrary
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/** All interactive guides, with per-guide “seen” state and replay + a reset-all. */
@Composable
fun TutorialsListScreen(coordinator: TutorialCoordinator, onBack: () -> Unit) {
    val accent = LocalReloAccent.current.accent
    // Bump to re-read hasSeen() after a reset-all.
    var refresh by remember { mutableIntStateOf(0) }

    // The scroll state is applied to the outer column, so the header scrolls away together with
    // the list.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Header(stringResource(R.string.tutorials_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(
                stringResource(R.string.tutorials_blurb),
                color = Palette.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))

            for (tutorial in TutorialLibrary.all) {
                // The flag is cached per guide until refresh or the id changes. For example, after
                // a reset refresh goes from 0 to 1, every key changes, and hasSeen runs again for
                // each guide on the next composition. Other changes to the coordinator are not
                // re-read while the keys stay the same.
                val seen = remember(refresh, tutorial.id) { coordinator.hasSeen(tutorial.id) }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.panel)
                        .clickable {
                            // Replay is requested first, and only then does onBack leave this
                            // screen.
                            coordinator.replay(tutorial.id)
                            onBack()
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the text column all remaining width, which keeps the replay
                    // label at the row's right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(tutorial.titleRes),
                            color = Palette.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            stringResource(
                                if (seen) R.string.tutorials_seen else R.string.tutorials_unseen,
                            ),
                            color = Palette.muted,
                            fontSize = 12.sp,
                        )
                    }
                    // This label only draws the accent color. The click is handled by the whole
                    // row.
                    Text(stringResource(R.string.tutorials_replay), color = accent, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(14.dp))
            // resetAll runs before the counter is incremented. The recomposition that the
            // increment triggers then reads the already-cleared state.
            TextButton(onClick = {
                coordinator.resetAll()
                refresh++
            }, content = ComposableSingletonsTutorialsListScreenKt.resetAllLabel)
            // The note sits under the reset button rather than inside it.
            Text(
                stringResource(R.string.tutorials_reset_note),
                color = Palette.muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
