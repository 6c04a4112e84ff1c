/*
 * Compose cleanup handle that stops the view model's running scan when the charge screen's effect
 * ends.
 */
package app.zaldavio.phone.ui

import androidx.compose.runtime.DisposableEffectResult

import app.zaldavio.phone.charger.ChargerViewModel

/**
 * Aufräumen beim Verlassen: laufenden Scan stoppen.
 */
class ChargeScreenDisposeResult(private val vm: ChargerViewModel) : DisposableEffectResult {

  /**
   * Compose calls this when the effect leaves composition or its keys change.
   */
  override fun dispose()
   {       vm . stopScan () }
}
