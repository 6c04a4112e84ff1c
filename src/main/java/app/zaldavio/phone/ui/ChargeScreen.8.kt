package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.phone.ui.theme.Palette

@Composable
private fun ChargeHeader(
    title: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClick) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back", Modifier.size(26.dp), tint = Palette.text)
        }
        // weight(1f) gives the title all width the button and trailing slot leave, so trailing
        // content stays at the right edge and a long title shrinks instead of pushing it out.
        Text(title, Modifier.weight(1f), color = Palette.text, fontSize = 20.sp,
            fontWeight = FontWeight.Bold)
        trailing()
    }
}

@Composable
private fun ChargeOverflowMenu(adopted: Boolean, onOpenCheck: () -> Unit, onOpenConfig: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the overflow button's position.
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More", Modifier.size(26.dp), tint = Palette.text)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before running its callback.
            DropdownMenuItem(text = { Text("Check for update") },
                onClick = { open = false; onOpenCheck() })
            // Configuration is offered only when adopted; "Check for update" is always shown.
            if (adopted) {
                DropdownMenuItem(text = { Text("Configuration") },
                    onClick = { open = false; onOpenConfig() })
            }
        }
    }
}

/**
 * Emits two sibling nodes, so the 8dp gap falls below the label only in a vertical parent.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}
