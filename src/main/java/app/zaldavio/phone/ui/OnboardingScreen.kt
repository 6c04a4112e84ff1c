/*
 * Shows a guided walkthrough whose position is a single remembered index into a list of steps,
 * which is rebuilt from string resources on each composition. The primary button moves the index
 * forward, or calls onDone on the final step. On the step at WHEEL_STEP it first calls
 * onConnectWheel. Skip is hidden on the final step and calls onDone at once, while Back moves the
 * index down by one. Every visible part, including which progress dot is highlighted, is derived
 * from the current index, so changing it recomposes the whole column.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/** Index of the step whose primary button also starts connecting the wheel. */
private const val WHEEL_STEP = 1

/** Guided walkthrough, one step at a time: badge, title, optional body and
 * bullet list, an optional chip, and a full-width action button, plus
 * Back/Skip and a row of progress dots. */
@Composable
fun OnboardingScreen(onDone: () -> Unit, onConnectWheel: () -> Unit) {
    // Position in steps, starting at the first one. It is held with remember only, so it lasts
    // only while this composable stays in the composition. The primary and Back buttons are its
    // only writers, and between them they keep it from 0 to steps.lastIndex.
    var index by remember { mutableIntStateOf(0) }
    val myAccent = LocalReloAccent.current.accent

    // Rebuilt on every recomposition, so the text always follows the current string resources.
    // steps[index] relies on the buttons keeping index within this list's bounds.
    val steps = onboardingSteps()
    val step = steps[index]
    // With six steps lastIndex is 5, so isLast is true only on the sixth step.
    val isLast = index == steps.lastIndex

    Column(
        Modifier.fillMaxSize().background(Palette.bg).verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        // Skip
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Skip ends the walkthrough directly and never triggers the wheel connection call. It
            // is left out on the last step, where the primary button already finishes.
            if (!isLast) TextButton(onClick = onDone) { OnboardingSkipLabel() }
        }
        Spacer(Modifier.height(12.dp))

        Text(step.badge, fontSize = 44.sp)
        Spacer(Modifier.height(14.dp))
        Text(step.title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Palette.text)
        Spacer(Modifier.height(12.dp))

        // A step may have a body, bullets, both or neither, and each is drawn only when it is
        // non-null.
        if (step.body != null) Text(step.body, fontSize = 15.sp, color = Palette.muted)
        // Bullets are numbered from one, so the item at i = 0 shows "1" in an accent-tinted
        // circle.
        step.bullets?.forEachIndexed { i, b ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.size(20.dp).clip(CircleShape).background(myAccent.copy(alpha = 0.20f)),
                    contentAlignment = Alignment.Center,
                ) { Text("${i + 1}", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = myAccent) }
                Spacer(Modifier.width(10.dp))
                Text(b, fontSize = 15.sp, color = Palette.muted)
            }
        }

        // The spacer sits inside the null check so that steps without a chip leave no extra gap
        // before the button.
        if (step.chip != null) {
            Spacer(Modifier.height(14.dp))
            Text(
                step.chip, fontSize = 12.sp, color = Palette.text,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Palette.panel).padding(horizontal = 10.dp, vertical = 7.dp),
            )
        }

        Spacer(Modifier.height(28.dp))
        // The remember is keyed on isLast because the lambda captures that value. Index is read
        // through the delegated state at click time, so it needs no key. For example, at index 1 a
        // tap calls onConnectWheel and then sets index to 2. At index 5, isLast is true, so only
        // onDone runs and index stays unchanged.
        val onPrimary: () -> Unit = remember(isLast, onConnectWheel, onDone) {
            {
                if (index == WHEEL_STEP) onConnectWheel() // the wheel step also starts connecting
                if (isLast) onDone() else index++
            }
        }
        Button(
            onClick = onPrimary,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = myAccent),
        ) { Text(step.button, fontWeight = FontWeight.SemiBold) }
        // Back appears only past the first step, which keeps index-- from going below zero.
        if (index > 0) {
            Spacer(Modifier.height(6.dp))
            val onBack: () -> Unit = remember { { index-- } }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { OnboardingBackLabel() }
        }

        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // One dot is drawn per step, with the current step's dot in the accent colour and the
            // rest in the panel colour.
            for (i in steps.indices) {
                Box(Modifier.padding(horizontal = 3.dp).size(6.dp).clip(CircleShape).background(if (i == index) myAccent else Palette.panel))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** The walkthrough steps, built from string resources. */
@Composable
private fun onboardingSteps() = listOf(
    OnboardingStep(
        "🌯", stringResource(R.string.onboarding_1_title), body = stringResource(R.string.onboarding_1_body),
        chip = stringResource(R.string.onboarding_1_chip), button = stringResource(R.string.onboarding_1_button),
    ),
    OnboardingStep(
        "🛞", stringResource(R.string.onboarding_2_title),
        bullets = listOf(
            stringResource(R.string.onboarding_2_step1),
            stringResource(R.string.onboarding_2_step2),
            stringResource(R.string.onboarding_2_step3),
        ),
        chip = stringResource(R.string.onboarding_2_chip), button = stringResource(R.string.onboarding_2_button),
    ),
    OnboardingStep(
        "🚨", stringResource(R.string.onboarding_3_title), body = stringResource(R.string.onboarding_3_body),
        button = stringResource(R.string.onboarding_3_button),
    ),
    OnboardingStep(
        "🧠", stringResource(R.string.onboarding_4_title), body = stringResource(R.string.onboarding_4_body),
        button = stringResource(R.string.onboarding_4_button),
    ),
    OnboardingStep(
        "✨", stringResource(R.string.onboarding_5_title), body = stringResource(R.string.onboarding_5_body),
        chip = stringResource(R.string.onboarding_5_chip), button = stringResource(R.string.onboarding_5_button),
    ),
    OnboardingStep(
        "🎉", stringResource(R.string.onboarding_6_title), body = stringResource(R.string.onboarding_6_body),
        button = stringResource(R.string.onboarding_6_button),
    ),
)
