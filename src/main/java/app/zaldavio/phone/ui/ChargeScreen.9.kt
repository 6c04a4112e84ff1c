package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Card shown for a detected charger: asks whether to charge from it, with a charge action
 * and a dismiss action.
 */
@Composable
fun ChargerDetectedCard(name: String, onCharge: () -> Unit, onDismiss: () -> Unit) {
    // The accent comes from the nearest LocalReloAccent provider, so the button follows the
    // surrounding screen's accent.
    val accent = LocalReloAccent.current.accent
    // Modifier order matters here. The first 16.dp padding sits outside the clip and background,
    // so it acts as a margin. The 20.dp padding after background insets the content inside the
    // rounded panel.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.panel)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.charge_detected_title),
            color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(name, color = Palette.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.charge_detected_body),
            color = Palette.muted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The button text uses the screen background colour so it stays readable against the
        // accent fill.
        Button(
            onClick = onCharge,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
        ) { Text(stringResource(R.string.charge_start)) }
        Spacer(Modifier.height(6.dp))
        // The dismiss label reuses the error_dismiss string.
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.error_dismiss)) }
    }
}
