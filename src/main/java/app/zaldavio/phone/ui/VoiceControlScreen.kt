/*
 * Renders the voice-command settings screen from two state flows on VoiceViewModel, the on/off
 * flag and the selected language tag, collected into Compose state so that new values redraw the
 * screen. User actions go straight back to the view model through setEnabled and setLanguage. The
 * language buttons follow the on/off flag, and a warning appears when the view model reports that
 * recognition is unavailable.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.voice.VoiceViewModel

/** Enable voice commands and pick the recognition language. */
@Composable
fun VoiceControlScreen(voiceVm: VoiceViewModel, onBack: () -> Unit) {
    // Collection runs only while the lifecycle is at least STARTED, so the flows are not observed
    // while the screen is in the background.
    val enabled by voiceVm.enabled.collectAsStateWithLifecycle()
    val language by voiceVm.language.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent

    // The whole screen scrolls vertically, so the content stays reachable when it is taller than
    // the display.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.voice_title), onBack)

        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(stringResource(R.string.voice_blurb), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // The toggle is always interactive, even when recognition is unavailable, and it shows
            // the collected enabled value.
            ToggleRow(
                title = stringResource(R.string.voice_enable),
                sub = stringResource(R.string.voice_enable_sub),
                checked = enabled,
                enabled = true,
                onChange = voiceVm::setEnabled,
            )
            // This is read as a plain property rather than collected, and it only adds a warning
            // line without disabling anything.
            if (!voiceVm.recognitionAvailable) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.voice_unavailable), color = Palette.warn, fontSize = 12.sp)
            }

            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.language), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Each entry is destructured into a language tag and a string resource id. A
                // button is highlighted only when its tag equals the collected language, and all
                // buttons are disabled while voice control is off.
                VoiceViewModel.LANGUAGES.forEach { (tag, label) ->
                    val selected = tag == language
                    OutlinedButton(
                        onClick = { voiceVm.setLanguage(tag) },
                        enabled = enabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) accent else Color.Transparent,
                            contentColor = if (selected) Palette.bg else Palette.muted,
                        ),
                        modifier = Modifier.padding(end = 8.dp),
                    ) { Text(stringResource(label), fontSize = 13.sp) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
