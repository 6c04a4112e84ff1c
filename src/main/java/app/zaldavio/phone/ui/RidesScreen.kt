/*
 * Shows the recorded rides as a list of tappable cards and replaces the whole tab with a detail
 * screen when one is tapped. RidesTab collects the rides from the view model and keeps only the
 * selected ride's id in saveable state. It resolves that id against the current list, while
 * RidesList and RideRow draw the list and pass taps back up through onOpen. The tutorial
 * coordinator is asked for first-view steps, and the distance stat is marked as a tutorial anchor.
 */
package app.zaldavio.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.Ride
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.tutorial.LocalTutorialCoordinator
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.Palette

@Composable
fun RidesTab(vm: WheelSessionViewModel) {
    // ask the tutorial for the rides tab's first-view steps
    val tutCoordinator = LocalTutorialCoordinator.current
    // Keyed on Unit, so the request runs when the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { tutCoordinator.requestFirstView("rides") }
    val rides by vm.rides.collectAsStateWithLifecycle()
    // Only the id is stored, so the selection survives recreation as a plain String and the Ride
    // itself is looked up again.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // If the selected ride is no longer in the list, firstOrNull gives null and the tab shows the
    // list, though selectedId keeps its old value.
    val selected = remember(rides, selectedId) { rides.firstOrNull { it.id == selectedId } }

    if (selected != null) {
        // consume the system back gesture and collapse the detail back to the list
        // instead of closing the app.
        BackHandler { selectedId = null }
        // The back gesture and the detail screen's own close callback both clear the id.
        RideDetailScreen(vm, selected) { selectedId = null }
    } else {
        RidesList(rides, onOpen = { selectedId = it.id })
    }
}

@Composable
private fun RidesList(rides: List<Ride>, onOpen: (Ride) -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.rides_title), color = Palette.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        if (rides.isEmpty()) {
            Text(stringResource(R.string.rides_empty), color = Palette.muted, fontSize = 14.sp)
            // Column is inline, so this return leaves RidesList itself, leaving only the title and
            // the empty message on screen.
            return
        }
        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so 3 rides picks the plural text and fills in 3.
        Text(pluralStringResource(R.plurals.rides_recorded, rides.size, rides.size), color = Palette.muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each card's item state tied to its ride when the list changes.
            items(rides, key = { it.id }) { ride -> RideRow(ride, onOpen) }
            // Leaves 100dp of space after the last card so it can scroll up past the bottom edge.
            item { Spacer(Modifier.height(100.dp)) }
        }
    }
}

@Composable
private fun RideRow(ride: Ride, onOpen: (Ride) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.panel)
            .clickable { onOpen(ride) }
            .padding(16.dp),
    ) {
        Text(RideFormat.startLabel(ride), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // tutorial target wraps only the distance column
            Box(Modifier.tutorialAnchor("rides.statsRow"), contentAlignment = Alignment.TopStart) {
                Stat(stringResource(R.string.stat_distance), RideFormat.km(ride.distanceM))
            }
            Stat(stringResource(R.string.stat_duration), RideFormat.duration(ride.durationS))
            // %.0f rounds to a whole number, so a top speed of 42.6 shows as "43 km/h".
            Stat(stringResource(R.string.stat_top), "%.0f km/h".format(ride.speed.maxKmh))
            // Without battery data the row shows three stats instead of four, and SpaceBetween
            // spreads them. A usedPct of 12 shows as "-12%".
            ride.battery?.let { Stat(stringResource(R.string.stat_battery), "-${it.usedPct}%") }
        }
    }
}

@Composable
private fun Stat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(value, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Palette.muted, fontSize = 11.sp)
    }
}
