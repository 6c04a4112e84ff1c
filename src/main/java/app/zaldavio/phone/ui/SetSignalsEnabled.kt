/*
 * Wraps the view model's signals setter as a (Boolean) -> Unit object. Each invocation forwards
 * its value unchanged.
 */
package app.zaldavio.phone.ui

import app.zaldavio.phone.WheelSessionViewModel

/** Forwards to [WheelSessionViewModel.setSignalsEnabled]. */
internal class SetSignalsEnabled(private val viewModel: WheelSessionViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setSignalsEnabled(enabled)
}
