/*
 * Renders a scrolling settings page that reads the current LightAutomation from the view model's
 * state flow and writes every edit back as a whole new object. Each control builds its change with
 * copy, passes it through a local update helper to setLightAutomation, and the new value comes
 * back through the collected state to redraw the page. The rule editors and the dusk toggle are
 * disabled while the master switch is off, but their stored values are left untouched.
 * ActionPicker draws one chip per LightAction entry and fills the one equal to the current value.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.DuskRule
import app.zaldavio.core.LightAction
import app.zaldavio.core.LightAutomation
import app.zaldavio.core.LightStatusRule
import app.zaldavio.phone.R
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Light automation settings: master switch, per-status light rules and the dusk toggle.
 */
@Composable
fun LightAutomationScreen(settingsVm: SettingsViewModel, onBack: () -> Unit) {
    // Collection follows the lifecycle, so the screen stops receiving updates while it is not at
    // least started.
    val cfg by settingsVm.lightAutomation.collectAsStateWithLifecycle()
    // Because cfg is a delegated property, each call reads the latest collected value rather than
    // one captured at composition, and the block's result replaces the whole configuration.
    fun update(block: (LightAutomation) -> LightAutomation) { settingsVm.setLightAutomation(block(cfg)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.light_auto_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(stringResource(R.string.light_auto_blurb), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            // The master toggle is always enabled, so automation can be switched back on even when
            // everything below it is greyed out.
            ToggleRow(
                title = stringResource(R.string.light_auto_enable),
                sub = stringResource(R.string.light_auto_master),
                checked = cfg.enabled, enabled = true
            ) { v -> update { it.copy(enabled = v) } }
            Spacer(Modifier.height(18.dp))
            // Passing cfg.enabled greys out both pickers of the rule when the master switch is
            // off, without clearing the chosen actions.
            RuleEditor(stringResource(R.string.light_auto_parked), cfg.parked, cfg.enabled) { r -> update { it.copy(parked = r) } }
            Spacer(Modifier.height(18.dp))
            RuleEditor(stringResource(R.string.light_auto_charging), cfg.charging, cfg.enabled) { r -> update { it.copy(charging = r) } }
            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.light_auto_dusk), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The nested copy changes only the dusk flag, so any other fields of the dusk rule
            // keep their values.
            ToggleRow(
                title = stringResource(R.string.light_auto_dusk_toggle),
                sub = stringResource(R.string.light_auto_dusk_sub),
                checked = cfg.dusk.enabled, enabled = cfg.enabled
            ) { v -> update { it.copy(dusk = it.dusk.copy(enabled = v)) } }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Each pick copies the rule with one light's action replaced and hands the whole rule up, so
 * choosing a headlight action leaves drl unchanged.
 */
@Composable
private fun RuleEditor(title: String, rule: LightStatusRule, enabled: Boolean, onChange: (LightStatusRule) -> Unit) {
    Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    ActionPicker(stringResource(R.string.action_headlight), rule.headlight, enabled) { onChange(rule.copy(headlight = it)) }
    Spacer(Modifier.height(8.dp))
    ActionPicker(stringResource(R.string.action_drl), rule.drl, enabled) { onChange(rule.copy(drl = it)) }
}

@Composable
private fun ActionPicker(label: String, current: LightAction, enabled: Boolean, onPick: (LightAction) -> Unit) {
    val accent = LocalReloAccent.current.accent
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the label take all leftover width, which pushes the chips to the end of
        // the row.
        Text(label, color = Palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Chips appear in enum declaration order, and a new LightAction entry gets a chip without
        // further changes; only the entry equal to current is filled with the accent colour.
        LightAction.entries.forEach { a ->
            val sel = a == current
            OutlinedButton(
                onClick = { onPick(a) },
                enabled = enabled,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (sel) accent else Color.Transparent,
                    contentColor = if (sel) Palette.bg else Palette.muted
                ),
                modifier = Modifier.padding(start = 6.dp)
            ) {
                // Chip labels show the enum names.
                Text(a.name, fontSize = 12.sp)
            }
        }
    }
}
