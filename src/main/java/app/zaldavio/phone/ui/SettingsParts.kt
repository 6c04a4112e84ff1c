/*
 * Small composables shared by the settings screens, drawn in Palette colours with the local accent
 * for highlights. Most draw a rounded panel card with a gap below it. Collapsible keeps its open
 * state per key in SettingsExpansionStore, so a section stays open or closed across visits.
 * isDebuggableBuild is a plain Context extension that reads the application flags.
 */
package app.zaldavio.phone.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.phone.R
import app.zaldavio.phone.settings.SettingsExpansionStore
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/** Title row of a settings sub-screen, with a back arrow. */
@Composable
fun Header(title: String, onBack: () -> Unit) {
    Row(Modifier.padding(start = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // IconButton gives the arrow its touch target and ripple, since BackIcon alone only draws.
        IconButton(onClick = onBack) { BackIcon() }
        Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** The back arrow used as IconButton content. */
@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = Palette.text)
}

/** The overflow (three dots) glyph used as IconButton content. */
@Composable
fun MenuIcon() {
    // Screen readers announce this glyph with the export_title string.
    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.export_title), tint = Palette.text)
}

/**
 * Emits a Text and a Spacer straight into the caller's layout with no wrapper, so the two stack
 * only when the caller is a Column.
 */
@Composable
fun SettingsSectionLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/** A tappable navigation card: title over a muted subtitle. */
@Composable
fun RowCard(title: String, subtitle: String, onClick: () -> Unit) {
    // The bottom padding comes before clip, so it is a gap outside the card; clickable comes after
    // background, so the ripple is clipped to the rounded shape and the whole padded card takes
    // the tap.
    Column(
        Modifier.fillMaxWidth()
            .padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel)
            .clickable { onClick() }.padding(16.dp),
    ) {
        Text(title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = Palette.muted, fontSize = 12.sp)
    }
}

/** A card with a title, a muted line and a switch. */
@Composable
fun ToggleRow(title: String, sub: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // Only the Switch takes input; tapping the rest of the card does nothing.
    Row(
        Modifier.fillMaxWidth()
            .padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel).padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // A disabled row greys the title and disables the switch, while the subtitle is muted
            // either way.
            Text(title, color = if (enabled) Palette.text else Palette.muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Palette.muted, fontSize = 12.sp)
        }
        Switch(
            checked = checked, onCheckedChange = onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = LocalReloAccent.current.accent),
        )
    }
}

/** A section whose open state persists under [key] in [SettingsExpansionStore]. */
@Composable
fun Collapsible(title: String, key: String, initiallyExpanded: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val context = LocalContext.current
    // One store per context, built once and reused across recompositions.
    val store = remember(context) { SettingsExpansionStore(context) }
    // Keyed on key, so a new key reads its own saved state; the first value comes from
    // store.isExpanded, with initiallyExpanded passed as its second argument.
    var expanded by remember(key) { mutableStateOf(store.isExpanded(key, initiallyExpanded)) }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .clickable { expanded = !expanded; store.setExpanded(key, expanded) }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = Palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null, tint = Palette.muted)
        }
        // Collapsed content leaves composition and drops any state it remembered.
        if (expanded) content()
    }
}

/**
 * Masks FLAG_DEBUGGABLE out of applicationInfo.flags; any nonzero result means that bit is set,
 * and zero means it is not.
 */
fun Context.isDebuggableBuild(): Boolean = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
