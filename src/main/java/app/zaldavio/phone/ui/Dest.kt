package app.zaldavio.phone.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import app.zaldavio.phone.R

/**
 * Top-level-Navigationsziele mit Route, Beschriftung und Icon:
 * RIDE · GERÄTE · FAHRTEN · EINSTELLUNGEN.
 */
enum class Dest(val route: String, @param:StringRes val label: Int, val icon: ImageVector) 
{         RIDE ( route = "ride" , label = R.string.tab_ride , icon = Icons.Default.Home )
    , DEVICES ( route = "devices" , label = R.string.tab_devices , icon = Icons.Default.Search )
    , RIDES ( route = "rides" , label = R.string.tab_rides , icon = Icons.AutoMirrored.Filled.List )
    , SETTINGS ( route = "settings" , label = R.string.tab_settings , icon = Icons.Default.Settings )
}
