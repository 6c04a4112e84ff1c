package app.zaldavio.phone.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.zaldavio.core.ChargeBlock
import app.zaldavio.core.ChargeFireGuard
import app.zaldavio.core.ChargePlan
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.charger.ChargerViewModel

/**
 * Start-Knopf für den bestätigten Ladeplan ([pendingPlan] → Alert): setzt den offenen Plan
 * zurück und startet die Ladung im ViewModel, sofern der [ChargeFireGuard] nicht blockiert.
 */
@Composable
fun ChargeScreen6(profile: WheelChargeProfile, voltage: State<Float?>, vm: ChargerViewModel, plan: ChargePlan, pendingPlan: MutableState<ChargePlan?>, mismatchAlert: MutableState<ChargeBlock?>)
  {   
    // voltage is read inside the lambda at click time, so the check uses the latest reading even
    // though the lambda is remembered. A null reading goes to the guard unchanged.
    val onClick: () -> Unit = remember(profile, voltage, vm, plan) {
      {
 // Cleared first, so the confirmation closes whether the start goes ahead or is blocked.
 pendingPlan.value = null 
            // Letzter Sicherheitsschritt: passen Zellzahl oder Spannung nicht zum Profil,
            // wird statt des Starts ein Hinweis angezeigt.
            val block = ChargeFireGuard.preflightBlock(profile.cellCount, profile.name, voltage.value)
            if (block != null) {
                mismatchAlert.value = block
            } else {
                vm.start(profile, plan)
            }
      }
    }

    TextButton(onClick) {
        Text("Start")
    }
  }
