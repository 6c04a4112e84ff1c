package app.zaldavio.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.zaldavio.phone.PilikHudViewModel
import app.zaldavio.transport.DiscoveredDevice

/** Row content for one discovered device; tapping it connects to that device. */
fun itemContent(items: List<DiscoveredDevice>, vm: PilikHudViewModel): @Composable LazyItemScope.(Int) -> Unit =
                    { index ->
                        val it = items[index]
                            PilikRow(it, { vm.connect(it) })
                    }
