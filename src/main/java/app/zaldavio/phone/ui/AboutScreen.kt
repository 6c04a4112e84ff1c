/*
 * Renders the About screen as one vertically scrolling column. A shared Header with the back
 * callback comes first, then four text blocks spaced by fixed-height spacers. The texts are a
 * semibold names title, its body, a version line and a firmware note.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * The "About" screen: a naming notice, followed by the version line
 * and a firmware note.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // verticalScroll lets the text scroll when it is taller than the screen; the Header sits
    // inside the scrolled column, so it scrolls away with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.settings_about), onBack)
        // Horizontal padding applies only to the body column, so the Header is not inset.
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(
                stringResource(R.string.about_names_title),
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.about_names_body),
                color = Palette.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(18.dp))
            // about_version is a format string; a literal version string is passed as its only
            // argument.
            Text(
                stringResource(R.string.about_version, "0.12.0"),
                color = Palette.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.about_fw_note),
                color = Palette.muted,
                fontSize = 12.sp,
            )
        }
    }
}
