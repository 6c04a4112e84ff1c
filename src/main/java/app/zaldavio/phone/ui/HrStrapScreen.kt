package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.HeartRateStrapSession.LinkState

/** Heart-rate strap: scan, connect, live bpm, forget. */
@Composable
fun HrStrapScreen(vm: WheelSessionViewModel, onBack: () -> Unit) {
    val state by vm.hrStrapState.collectAsStateWithLifecycle()
    val discovered by vm.hrStrapDiscovered.collectAsStateWithLifecycle()
    val connectedName by vm.hrStrapConnectedName.collectAsStateWithLifecycle()
    val bpm by vm.hrBpm.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent
    // Set once a scan was started here, so "none found" only shows after a scan.
    var scanned by remember { mutableStateOf(false) }
    // The strap scan does not end by itself; leaving the screen stops it.
    DisposableEffect(vm) { onDispose { vm.stopHrStrapScan() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.hr_strap_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(stringResource(R.string.hr_strap_blurb), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))

            if (state == LinkState.CONNECTED || state == LinkState.CONNECTING) {
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
                        .background(Palette.panel).padding(16.dp),
                ) {
                    connectedName?.let {
                        Text(it, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (state == LinkState.CONNECTED) {
                        Text(stringResource(R.string.hr_strap_connected), color = Palette.ok, fontSize = 12.sp)
                        bpm?.let {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "$it ${stringResource(R.string.hud_bpm)}",
                                color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    } else {
                        Text(stringResource(R.string.hr_strap_connecting), color = Palette.warn, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Disconnecting also forgets the remembered strap.
                    OutlinedButton(
                        onClick = { vm.disconnectHrStrap() },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.crit),
                        content = hrStrapScreenForgetLabel,
                    )
                }
            }
            if (state == LinkState.UNAVAILABLE) {
                Text(stringResource(R.string.hr_strap_unavailable), color = Palette.warn, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (state == LinkState.SCANNING) {
                    OutlinedButton(onClick = { vm.stopHrStrapScan() }, content = hrStrapScreenStopLabel)
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.hr_strap_scanning), color = Palette.muted, fontSize = 12.sp)
                } else {
                    Button(
                        onClick = { scanned = true; vm.startHrStrapScan() },
                        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
                        content = hrStrapScreenScanLabel,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            if (scanned && discovered.isEmpty() && state != LinkState.SCANNING && state != LinkState.UNAVAILABLE) {
                Text(stringResource(R.string.hr_strap_none_found), color = Palette.muted, fontSize = 12.sp)
            }
            discovered.forEach { d -> PilikRow(d, { vm.connectHrStrap(d) }, Modifier.padding(bottom = 8.dp)) }
            Spacer(Modifier.height(24.dp))
        }
    }
}
