/*
 * Shows a bottom sheet that starts or stops a KATAS charge for the first stored profile. It
 * collects link state, voltage, connected name, commanded output and profiles from the
 * ChargerViewModel as lifecycle-aware state, and keeps two local states: a pending plan and a
 * blocking refusal. The view is chosen in fixed priority: refusal, then no profile, then charging,
 * then the goal picker, then confirmation. Picking a goal and pressing CHARGE each call
 * ChargeFireGuard.preflightBlock with the voltage held at that moment. Only a null verdict lets
 * the flow reach session.plan or chargerVm.start.
 */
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.core.ChargeBlock
import app.zaldavio.core.ChargeFireGuard
import app.zaldavio.core.ChargePlan
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.R
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.transport.KatasChargerSession

/**
 * Quick KATAS controls from the info panel.
 *
 * Flow: pick an intended state (Daily/Trip/Storage = the profile's envelope
 * target) -> a confirm view showing the exact voltage + amps -> CHARGE sends it.
 * While charging, only STOP is offered.
 *
 * FIRE GUARD: both picking a goal and confirming it first run the
 * ChargeFireGuard pre-flight check with the live voltage at tap time; a
 * refusal is shown instead of sending anything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KatasQuickPanel(
    chargerVm: ChargerViewModel,
    onOpenFull: () -> Unit,
    onDismiss: () -> Unit,
) {
    val link by chargerVm.state.collectAsStateWithLifecycle()
    // Voltage is nullable. The status row prints a no-reading text for null, and the same nullable
    // value goes straight into the fire guard on every tap.
    val voltage by chargerVm.voltage.collectAsStateWithLifecycle()
    val connectedName by chargerVm.connectedName.collectAsStateWithLifecycle()
    // The charging flag is the charger's commanded-output state, not a measured current. It keeps
    // the STOP view up even after the link drops, which is why that view carries its own link-lost
    // warning.
    val charging by chargerVm.charger.outputCommanded.collectAsStateWithLifecycle()
    val profiles by chargerVm.profiles.profiles.collectAsStateWithLifecycle()
    // Quick controls target the first profile.
    val profile = profiles.firstOrNull()
    val reloAccent = LocalReloAccent.current.accent

    // Both states are remembered only for this composition. They survive recomposition but are
    // dropped when the sheet leaves composition, so reopening starts with no pending plan and no
    // refusal.
    var pending by remember { mutableStateOf<ChargePlan?>(null) }
    var blocked by remember { mutableStateOf<ChargeBlock?>(null) }
    // The pre-flight verdict is computed per tap below, never at composition.

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = Palette.panel,
    ) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(stringResource(R.string.katas_quick_title),
                color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))

            // Status row: link + measured voltage.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // With CONNECTED, the connected name is preferred and the generic connected text
                // is the fallback when the name is null. Every state other than CONNECTED or
                // CONNECTING reads as not connected.
                val statusLabel = when (link) {
                    KatasChargerSession.LinkState.CONNECTED -> connectedName
                        ?: stringResource(R.string.katas_quick_connected)
                    KatasChargerSession.LinkState.CONNECTING ->
                        stringResource(R.string.katas_quick_connecting)
                    else -> stringResource(R.string.katas_quick_not_connected)
                }
                Text(statusLabel, color = Palette.muted, fontSize = 13.sp,
                    modifier = Modifier.weight(1f))
                // One decimal place, so a reading of 84.26 shows as "84.3 V". String.format uses
                // the default locale, so some devices show a comma as the decimal separator.
                Text(
                    voltage?.let { "%.1f V".format(it) }
                        ?: stringResource(R.string.katas_quick_no_reading),
                    color = Palette.text, fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // The fire guard's refusal, surfaced where the tap happened — the
            // command was not sent.
            blocked?.let { block ->
                Spacer(Modifier.height(14.dp))
                // Uses the same warning color as the link-lost text in the charging view.
                Text(
                    chargeBlockText(block),
                    color = Color(0xFFFF9800),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                // Clearing the refusal lets the when below pick the next view again. The confirm
                // tap has already cleared pending, so this lands on the goal picker, or on STOP if
                // output is commanded.
                TextButton(onClick = { blocked = null }) { Text("OK") }
            }

            when {
                // Checked first so that a refusal hides every other control in this area until OK
                // is pressed.
                blocked != null -> { /* refusal shown above; pick again or dismiss */ }
                // Besides showing the message, this branch lets the later branches use profile
                // without a null check. Kotlin smart-casts the local val to non-null once this
                // case is passed.
                profile == null -> {
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.katas_quick_no_profile),
                        color = Palette.muted, fontSize = 12.sp)
                }

                // Checked before pending, so a plan left over from an earlier confirm view is
                // never shown while output is commanded.
                charging -> {
                    // Live-charge view: only STOP is offered.
                    Spacer(Modifier.height(14.dp))
                    Text(stringResource(R.string.katas_quick_charging),
                        color = reloAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.katas_quick_charging_fields),
                        color = Palette.muted, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    // STOP is not gated on the link state, unlike CHARGE, so it can still be
                    // pressed while the link-lost warning is showing.
                    TextButton(onClick = { chargerVm.stop(profile) }) {
                        Text(stringResource(R.string.katas_quick_stop),
                            color = reloAccent, fontWeight = FontWeight.SemiBold)
                    }
                    if (link != KatasChargerSession.LinkState.CONNECTED) {
                        Text(stringResource(R.string.katas_quick_link_lost),
                            color = Color(0xFFFF9800), fontSize = 12.sp)
                    }
                }

                pending == null -> {
                    Spacer(Modifier.height(14.dp))
                    Text(stringResource(R.string.katas_quick_pick_goal),
                        color = Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // The session is fetched during composition for this profile. Its plan is only
                    // built later, inside the tap handler.
                    val session = chargerVm.session(profile)
                    listOf(
                        BatteryEnvelope.Mode.Daily to R.string.katas_quick_daily,
                        BatteryEnvelope.Mode.Trip to R.string.katas_quick_trip,
                        BatteryEnvelope.Mode.Storage to R.string.katas_quick_storage,
                    ).forEach { (mode, labelRes) ->
                        val target = profile.envelope.targetVoltage(mode)
                        // The voltage shown on each row comes from the profile's envelope at
                        // composition. The plan stored on tap comes from session.plan(mode), and
                        // that plan's values are the ones shown on the confirm view.
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Palette.bg)
                                .clickable {
                                    // Guard first, with the live voltage at this
                                    // tap; then exactly one branch.
                                    val preflight = ChargeFireGuard.preflightBlock(
                                        profile.cellCount,
                                        profile.name,
                                        voltage,
                                    )
                                    // Exactly one of the two states is set per tap. If a refusal
                                    // is set, it outranks the picker and confirm views in the when
                                    // above.
                                    if (preflight != null) {
                                        blocked = preflight
                                    } else {
                                        // The plan is built once here and held in pending. The
                                        // confirm view displays this stored plan rather than
                                        // rebuilding it.
                                        pending = session.plan(mode)
                                    }
                                }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(stringResource(labelRes),
                                color = Palette.text, fontSize = 14.sp,
                                modifier = Modifier.weight(1f))
                            Text("%.1f V".format(target),
                                color = Palette.muted, fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                    }
                }

                else -> {
                    // Confirmation: exact voltage + amps that will be sent.
                    val plan = pending!!
                    // This branch is reached only with a non-null pending, because every earlier
                    // case, including pending == null, has already been handled.
                    Spacer(Modifier.height(14.dp))
                    // The plan's target voltage, current and wheel name fill the format arguments.
                    // This makes the numbers on screen exactly the ones that start() will receive.
                    Text(
                        stringResource(
                            R.string.charge_confirm_title,
                            plan.targetVoltage,
                            plan.current,
                            plan.wheelName,
                        ),
                        color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.katas_quick_capped),
                        color = Palette.muted, fontSize = 12.sp)
                    // This hint pairs with canSend below. While the charger is not connected, the
                    // text explains why CHARGE is greyed out.
                    if (link != KatasChargerSession.LinkState.CONNECTED) {
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.katas_quick_need_charger),
                            color = Palette.muted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top) {
                        // Cancel only clears the plan, so the picker comes back.
                        TextButton(onClick = { pending = null }) {
                            Text(stringResource(R.string.action_cancel))
                        }
                        // canSend is read at composition, so the button's enabled state and color
                        // follow each change of link state.
                        val canSend = link == KatasChargerSession.LinkState.CONNECTED
                        // Pending is cleared before the verdict is checked, so neither outcome
                        // returns to this confirm view. A refusal shows the block text and then
                        // the picker; success starts the charge with the captured plan and closes
                        // the sheet.
                        TextButton(
                            onClick = {
                                // Guard again at confirm time; the verdict from
                                // picking the goal is not reused.
                                val preflight = ChargeFireGuard.preflightBlock(
                                    profile.cellCount,
                                    profile.name,
                                    voltage,
                                )
                                pending = null
                                if (preflight != null) {
                                    blocked = preflight
                                } else {
                                    // The plan passed here is the local captured from pending when
                                    // the confirm view was composed, the same object whose values
                                    // were shown.
                                    chargerVm.start(profile, plan)
                                    onDismiss()
                                }
                            },
                            enabled = canSend,
                        ) {
                            Text(stringResource(R.string.katas_quick_charge),
                                color = if (canSend) reloAccent else Palette.muted,
                                fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            // The footer is drawn under every branch. Back just calls onDismiss, and configure
            // calls onOpenFull without dismissing the sheet itself.
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_back), color = Palette.muted)
                }
                TextButton(onClick = onOpenFull) {
                    Text(stringResource(R.string.katas_quick_configure),
                        color = reloAccent, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
