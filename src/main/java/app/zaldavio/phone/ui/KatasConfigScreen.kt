package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.AdoptedKatas
import app.zaldavio.phone.R
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import java.text.DateFormat
import java.util.Date

/** Configuration of the adopted charger (the connected one, else the primary): details and rename. */
@Composable
fun KatasConfigScreen(vm: ChargerViewModel, onBack: () -> Unit) {
    val adopted by vm.adoption.adopted.collectAsStateWithLifecycle()
    val connectedAddress by vm.connectedAddress.collectAsStateWithLifecycle()
    val katas = adopted.firstOrNull { it.deviceId == connectedAddress } ?: adopted.firstOrNull()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.katas_config_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (katas == null) {
                Text(stringResource(R.string.katas_blurb), color = Palette.muted, fontSize = 13.sp)
            } else {
                KatasRename(vm, katas)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Details of [katas] and the rename field. */
@Composable
private fun KatasRename(vm: ChargerViewModel, katas: AdoptedKatas) {
    val accent = LocalReloAccent.current.accent
    SettingsSectionLabel(stringResource(R.string.katas_config_details))
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
            .background(Palette.panel).padding(16.dp),
    ) {
        DetailLine(stringResource(R.string.katas_config_name), katas.name)
        DetailLine(stringResource(R.string.katas_config_was), katas.originalName)
        DetailLine(
            stringResource(R.string.katas_config_added),
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(katas.adoptedAt)),
        )
    }
    Spacer(Modifier.height(12.dp))
    var name by remember(katas.deviceId, katas.name) { mutableStateOf(katas.name) }
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.katas_config_name_label)) },
        singleLine = true,
    )
    Spacer(Modifier.height(10.dp))
    val newName = name.trim()
    Button(
        onClick = {
            // Re-adopting a known id only renames it; the name goes on air when that charger is connected.
            vm.adoption.adopt(katas.deviceId, newName, katas.originalName)
            if (vm.charger.isConnected(katas.deviceId)) vm.charger.renameOnAir(newName)
        },
        enabled = newName.isNotEmpty() && newName != katas.name,
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
    ) { Text(stringResource(R.string.katas_config_save_name)) }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.weight(1f), color = Palette.muted, fontSize = 13.sp)
        Text(value, color = Palette.text, fontSize = 13.sp)
    }
}
