package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Wheel picker for the charge screen; addingWheel takes over the whole section until the caller
 * clears it.
 */
@Composable
private fun WheelSection(
    list: List<WheelChargeProfile>,
    profile: WheelChargeProfile?,
    pendingValue: Double?,
    addingWheel: Boolean,
    onSelect: (String) -> Unit,
    onAddWheel: () -> Unit,
    onAddRow: () -> Unit,
    onRowChange: (String, Int) -> Unit,
) {
    SectionLabel(stringResource(R.string.charge_sec_which_wheel))
    if (addingWheel) {
        // While adding a wheel only the add rows are shown.
        AddWheelRows(pendingValue, list.isNotEmpty(), onAddRow, onRowChange)
        // Returning here also hides the add-wheel link, so it cannot be tapped again while the add
        // rows are open.
        return
    }
    when {
        // Only with two or more wheels is there a choice; rows are matched by id, so a null
        // profile highlights none.
        list.size > 1 -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                list.forEach { w ->
                    val sel = w.id == profile?.id
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sel) Palette.panel else Color.Transparent)
                            .clickable { onSelect(w.id) }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A wheel named "Road" with cellCount 20 reads "Road · 20S".
                        Text(
                            "${w.name} · ${w.cellCount}S",
                            color = Palette.text,
                            fontSize = 15.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f),
                        )
                        Text(w.envelopeLabel, color = Palette.muted, fontSize = 12.sp)
                    }
                }
            }
        }
        // With one wheel or none, the profile passed in is shown, not the list entry; if it is
        // null, only the add link appears.
        profile != null -> {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(profile.name, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(profile.envelopeLabel, color = Palette.muted, fontSize = 13.sp)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.charge_add_wheel),
        color = LocalReloAccent.current.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable { onAddWheel() },
    )
}
