/*
 * Renders a card that shows a ride prompt's title, a body text and one button per prompt action,
 * and passes the tapped action to `onAnswer`. The title is chosen per prompt value, and button
 * labels come from `labelRes`. The card keeps no state of its own, so what happens after a tap,
 * and whether the card stays on screen, is up to the caller.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import app.zaldavio.core.RidePrompt
import app.zaldavio.core.RidePromptAction
import app.zaldavio.phone.R

/**
 * In-app card asking the rider how to proceed with a ride. Each answer of the prompt becomes a
 * button; STOP is shown as a filled button, the others as outlined ones.
 */
@Composable
fun RidePromptCard(
    prompt: RidePrompt,
    onAnswer: (RidePromptAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because this `when` is used as an expression, it must cover every `RidePrompt` value, so a
    // new prompt value will not compile until it gets a title here. The body text below uses the
    // same resource for every prompt.
    val title = when (prompt) {
        RidePrompt.PARKED_PAUSE_STOP -> stringResource(R.string.ride_prompt_parked_title)
    }

    // The same shape goes to both `clip` and `border`, so the tinted background and the outline
    // share the 14 dp corners.
    val shape = RoundedCornerShape(14.dp)
    // The top padding comes before `clip` and `background`, so that gap stays outside the tinted
    // area. The last padding comes after `border`, so it insets the content inside the outline.
    // The fill and border colours have the same RGB part and differ only in alpha, which makes the
    // border more opaque than the fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(shape)
            .background(Color(0x14FFB020))
            .border(1.dp, Color(0x59FFB020), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.ride_prompt_parked_body),
            modifier = Modifier.padding(top = 2.dp),
            color = Color(0xFF8A8A8E),
            fontSize = 12.sp,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Buttons appear in the order of `prompt.getActions()`, and weight(1f) splits the width
            // equally. For example, three actions each get a third, minus the 8 dp gaps.
            prompt.getActions().forEach { action ->
                val label = stringResource(labelRes(action))
                if (action == RidePromptAction.STOP) {
                    // Only the container colour is overridden here; the content colour keeps its
                    // `ButtonDefaults` value.
                    Button(
                        onClick = { onAnswer(action) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF3B30)),
                    ) { Text(label, fontSize = 13.sp, maxLines = 1) }
                } else {
                    // With `maxLines = 1`, a long translated label is clipped to one line instead
                    // of making the button taller.
                    OutlinedButton(
                        onClick = { onAnswer(action) },
                        modifier = Modifier.weight(1f),
                    ) { Text(label, fontSize = 13.sp, maxLines = 1) }
                }
            }
        }
    }
}

/**
 * There is no `else` branch, so adding a `RidePromptAction` value stops compilation until the new
 * value gets a label string here.
 */
private fun labelRes(action: RidePromptAction): Int = when (action) {
    RidePromptAction.KEEP -> R.string.ride_prompt_keep
    RidePromptAction.PAUSE -> R.string.ride_prompt_pause
    RidePromptAction.STOP -> R.string.ride_prompt_stop
}
