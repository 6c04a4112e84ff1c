/*
 * Renders one ride's detail screen: the trace, GPS track and raw GPX are loaded on the IO
 * dispatcher per ride id, and heart-rate intensity, tense moments and stress-coloured route
 * segments are then derived from them. All charts and the live-values row share a single float
 * state holding a 0..1 fraction of the ride. The slider writes it directly, while taps on the
 * heart-rate peak or on a moment write it through jumpTo. Each chart converts that fraction to
 * seconds to place its cursor. The route area switches between a speed-coloured map and a
 * heart-rate-zone map, both placed on the canvas by trackProjection. The export menu offers only
 * the formats RideExport reports and shares each one from a coroutine.
 */
package app.zaldavio.phone.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.HRAnalysis
import app.zaldavio.core.HRRouteSegment
import app.zaldavio.core.HRProfile
import app.zaldavio.core.HRRouteColoring
import app.zaldavio.core.PuckerEvent
import app.zaldavio.core.PuckerKind
import app.zaldavio.core.Ride
import app.zaldavio.core.RideIntensity
import app.zaldavio.core.RideReplay
import app.zaldavio.core.RideSample
import app.zaldavio.core.RideTrace
import app.zaldavio.core.TrackPoint
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.rides.ExportFormat
import app.zaldavio.phone.rides.RideExport
import app.zaldavio.phone.settings.SettingsStore
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.pwmZoneColor
import java.time.Instant
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drill-down for one ride: summary stats, speed/PWM/temp/HR traces and the GPS route coloured by
 * speed (or by HR stress). When no samples are available the screen says so.
 *
 * Dragging the slider moves a shared replay cursor: the cursor line moves on every chart and the
 * live-values row reports speed/PWM at that instant.
 */
@Composable
fun RideDetailScreen(vm: WheelSessionViewModel, ride: Ride, onBack: () -> Unit) {
    val alarms by vm.alarmThresholds.collectAsStateWithLifecycle()
    // Decoded off the main thread; null while loading.
    val trace by produceState<RideTrace?>(null, ride.id) {
        // produceState is keyed on ride.id, so opening another ride restarts this load and the old
        // result is dropped; until it completes, trace is null and samples is empty.
        value = withContext(Dispatchers.IO) { vm.loadTrace(ride) }
    }
    // Starts as an empty list rather than null, so the route cards show their no-route state while
    // loading, without a separate loading check.
    val track by produceState(initialValue = emptyList<TrackPoint>(), ride.id) {
        value = withContext(Dispatchers.IO) { vm.loadTrack(ride) }
    }
    // Raw GPX for the export menu; decoded off-thread like the track.
    val gpxBytes by produceState<ByteArray?>(null, ride.id) {
        value = withContext(Dispatchers.IO) { vm.loadGpxBytes(ride) }
    }
    // Empty while loading or when there is no trace, which makes rideDurationS 0 and makes the
    // screen take the no-trace branch further down.
    val samples = trace?.samples.orEmpty()
    val accent = LocalReloAccent.current.accent

    // Replay: one shared playhead across every chart. 0.0..1.0 over the ride's duration, which is
    // itself derived from the samples — so the drag fraction scales straight back onto the time
    // axis and every chart's cursor lands on the same instant by construction.
    val rideDurationS = samples.lastOrNull()?.t ?: 0.0
    // The state object is held directly, not just its value, so jumpTo can write it from click
    // handlers. It starts at 1f, which puts the cursor at the ride's end, and it resets when
    // ride.id changes.
    val fractionState = remember(ride.id) { mutableFloatStateOf(1f) }
    var fraction by fractionState
    // For a 1200 s ride at fraction 0.25, cursorS is 300. With no samples the duration is 0, so
    // cursorS is 0 whatever the slider says.
    val cursorS = (fraction * rideDurationS).coerceIn(0.0, rideDurationS)
    // Keyed on the samples, which load after the first composition, and on fraction rather than
    // cursorS; the two move together because rideDurationS is fixed once the samples load.
    val replayNow = remember(samples, fraction) { RideReplay.sample(samples, cursorS) }

    // HR profile from Settings (max override / rider age).
    val context = LocalContext.current
    // Keyed only on context, so the max-HR setting and rider age are read once per context; a
    // settings change made while this screen is open takes effect only when the screen is composed
    // again with a new context.
    val hrProfile = remember(context) {
        val s = SettingsStore(context)
        HRProfile(HRProfile.effectiveMax(s.hrMaxBpm, s.riderAge))
    }
    // ride.start is stored in epoch seconds; this instant is the zero point for converting GPS
    // timestamps and event offsets into ride seconds.
    val rideStart = remember(ride.id) { Instant.ofEpochSecond(ride.start) }
    val peak = remember(samples, hrProfile) { HRAnalysis.intensity(samples, hrProfile) }
    val events = remember(samples, hrProfile) { HRAnalysis.detectPuckerEvents(samples, hrProfile) }
    // Keyed on track as well as samples, because the track arrives from a separate load and the
    // segments must be rebuilt once it lands.
    val stressSegments = remember(samples, track, hrProfile) {
        HRRouteColoring.segments(track, samples, rideStart, hrProfile)
    }
    // Starts on the plain route map and resets whenever another ride is opened.
    var stressMapOn by remember(ride.id) { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Column(Modifier.weight(1f)) {
                Text(RideFormat.startLabel(ride), color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(ride.id, color = Palette.muted, fontSize = 11.sp)
            }
            // Receives the loaded values as they are; while they are still null or empty, the menu
            // may offer fewer formats or hide itself.
            ExportMenu(vm, ride, trace, track, gpxBytes)
        }

        Spacer(Modifier.height(12.dp))
        SummaryGrid(ride)

        // The count is passed twice: the first chooses the plural form and the second fills the
        // format argument, followed by the joined alert kinds.
        if (ride.alerts.count > 0) {
            Spacer(Modifier.height(10.dp))
            Text(
                pluralStringResource(
                    R.plurals.ride_alerts,
                    ride.alerts.count,
                    ride.alerts.count,
                    ride.alerts.kinds.joinToString(", "),
                ),
                color = Palette.warn,
                fontSize = 12.sp,
            )
        }

        // Sits before the empty-samples return, so a ride can show its heart-rate summary even
        // without charts. The peak tap does nothing when no peak time is known, and jumpTo ignores
        // it while the duration is 0.
        RideIntensitySection(peak) { peak.maxBpmAtElapsed?.let { jumpTo(rideDurationS, fractionState, it) } }

        if (samples.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.ride_no_trace), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))
            // Column is inline, so this return leaves RideDetailScreen itself; the live row,
            // slider, charts, moments and route map are not composed at all for a ride without
            // samples.
            return
        }

        // Live values at the cursor. PWM is nullable; a dash stands in when it's missing.
        Spacer(Modifier.height(18.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the cursor position rounded to whole seconds.
            Text("t = ${String.format("%.0f", cursorS)} s", color = Palette.muted, fontSize = 12.sp)
            // replayNow may be null, for example when no sample matches the cursor, and then only
            // the time label is shown.
            replayNow?.let { now ->
                val pwmLabel = now.pwm?.let { "PWM ${String.format("%.0f%%", it)}" } ?: "—"
                Text(
                    "${String.format("%.1f", now.speedKmh)} km/h · $pwmLabel",
                    color = Palette.text,
                    fontSize = 12.sp,
                )
            }
        }
        // Drag the cursor to scrub; every chart and the metric row above move with it.
        Slider(
            value = fraction,
            onValueChange = { fraction = it },
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
            ),
        )

        // Every chart gets the same cursorS, so all cursor lines mark the same instant; each
        // lambda picks one series and returns null where that sample has no value.
        ChartCard(stringResource(R.string.chart_speed), samples, cursorS, accent) { it.speedKmh }
        // segmentColor makes the PWM line change colour by zone, using the current alarm
        // thresholds, so changing an alarm re-colours the chart.
        ChartCard(stringResource(R.string.chart_pwm), samples, cursorS, Palette.loadYellow,
            segmentColor = { y -> pwmZoneColor(y, alarms.pwmWarnPct, alarms.pwmCritPct) }) { it.pwm }
        ChartCard(stringResource(R.string.chart_temp), samples, cursorS, Palette.crit) { it.tempC }
        // hrBpm is an optional integer, converted so it fits the chart's Double series type.
        ChartCard(stringResource(R.string.chart_hr), samples, cursorS, Color(0xFFF472B6)) { it.hrBpm?.toDouble() }

        // Each moment row passes its elapsed seconds, which jumpTo turns back into a slider
        // fraction.
        PuckerMomentsSection(events) { value -> jumpTo(rideDurationS, fractionState, value) }

        Spacer(Modifier.height(18.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(if (stressMapOn) R.string.stress_map else R.string.route),
                color = Palette.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The toggle only appears when there are stress segments, because turning it on would
            // otherwise show the same plain route.
            if (stressSegments.isNotEmpty()) {
                Text(
                    stringResource(
                        if (stressMapOn) R.string.map_show_route else R.string.map_show_stress,
                    ),
                    modifier = Modifier.clickable { stressMapOn = !stressMapOn },
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Without stress segments the plain speed map shows (the toggle is hidden above too).
        if (stressMapOn && stressSegments.isNotEmpty()) {
            // Both conditions are checked because stressMapOn may still be true after the segments
            // become empty, for example when the track or samples change.
            StressRouteCard(track, samples, stressSegments, events, rideStart)
        } else {
            RouteCard(track, samples, ride)
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Share menu for the open ride. Lists only the formats [RideExport.available] reports for the
 * loaded inputs; each export runs in a coroutine.
 */
@Composable
private fun ExportMenu(
    model: WheelSessionViewModel,
    ride: Ride,
    trace: RideTrace?,
    track: List<TrackPoint>,
    gpxBytes: ByteArray?,
) {
    // Recomputed when the ride, the trace or the GPX bytes change, so formats appear once their
    // inputs finish loading.
    val formats = remember(ride.id, trace, gpxBytes) { RideExport.available(trace, gpxBytes) }
    // No button is drawn at all while the list is empty, which keeps the header row free of a dead
    // menu.
    if (formats.isEmpty()) return // nothing exportable (yet)
    val context = LocalContext.current
    // This scope is tied to this composable, so an export still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called inside the launched
    // coroutine.
    val chooserTitle = stringResource(R.string.share_ride)
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { MenuIcon() }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                stringResource(R.string.export_title),
                color = Palette.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            formats.forEach { format ->
                DropdownMenuItem(
                    text = { Text(exportLabel(format)) },
                    onClick = {
                        open = false
                        scope.launch {
                            // The menu is closed before the launch, so the dropdown dismisses at
                            // once while the content is built.
                            exportRide(context, ride, format, chooserTitle, trace, track, gpxBytes)
                        }
                    },
                )
            }
            Text(
                stringResource(R.string.export_footer),
                color = Palette.muted,
                fontSize = 11.sp,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .width(240.dp),
            )
        }
    }
}

/**
 * The when covers every ExportFormat as an expression, so adding a format will not compile until
 * it gets a label here.
 */
@Composable
private fun exportLabel(format: ExportFormat): String = stringResource(
    when (format) {
        ExportFormat.RIDE_CSV -> R.string.export_csv
        ExportFormat.GPX -> R.string.export_gpx
        ExportFormat.OVERLAY_CSV -> R.string.export_overlay_csv
        ExportFormat.SRT -> R.string.export_srt
    },
)

/**
 * Shows the value in bold above its small label; it is shared by the summary grid and the
 * heart-rate section.
 */
@Composable
private fun RideMetric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Palette.muted, fontSize = 11.sp)
    }
}

/**
 * Spreads the ride totals across one row; speeds are shown to one decimal.
 */
@Composable
private fun SummaryGrid(ride: Ride) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        RideMetric(stringResource(R.string.stat_distance), RideFormat.km(ride.distanceM))
        RideMetric(stringResource(R.string.ride_moving), RideFormat.duration(ride.movingS))
        RideMetric(stringResource(R.string.ride_top), String.format("%.1f", ride.speed.maxKmh))
        RideMetric(stringResource(R.string.ride_avg), String.format("%.1f", ride.speed.avgKmh))
        // The battery cell is left out entirely when the ride has no battery data, so the row then
        // has four cells.
        ride.battery?.let {
            RideMetric(stringResource(R.string.ride_batt), "${it.startPct}→${it.endPct}%")
        }
    }
}

/**
 * One synchronized-scale trace: value on Y, ride time on X, a cursor line at the replay moment.
 * [segmentColor] lets a series colour each stretch separately (PWM by load zone); single-colour
 * series leave it null.
 */
@Composable
private fun ChartCard(
    title: String,
    samples: List<RideSample>,
    cursorS: Double,
    color: Color,
    segmentColor: ((Double) -> Color)? = null,
    value: (RideSample) -> Double?,
) {
    // The time/value pairs are recomputed only when samples or title change; samples with no value
    // for this series are dropped rather than drawn as zero.
    val points = remember(samples, title) {
        samples.mapNotNull { s -> value(s)?.let { s.t to it } }
    }
    // Also skips the spacer and header, so a series with no data leaves no gap in the column.
    if (points.isEmpty()) return // no values for this series
    Spacer(Modifier.height(14.dp))
    // These min and max values set both the range label and the vertical scale, so each chart is
    // scaled to its own data range.
    val min = points.minOf { it.second }
    val max = points.maxOf { it.second }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            title, color = Palette.text, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "${String.format("%.0f", min)} – ${String.format("%.0f", max)}",
            color = Palette.muted, fontSize = 11.sp,
        )
    }
    Spacer(Modifier.height(4.dp))
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.panel),
    ) {
        val pad = 8f
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        // The first and last points bound the X axis, which assumes the samples are ordered by t.
        val minT = points.first().first
        val maxT = points.last().first
        // The fallback of 1 avoids dividing by zero when there is a single point or a flat series.
        // For example, if every value is 20, vSpan is 1 and each point maps to y = pad + h,
        // drawing a flat line along the bottom.
        val tSpan = (maxT - minT).takeIf { it > 0 } ?: 1.0
        val vSpan = (max - min).takeIf { it > 0 } ?: 1.0
        fun x(t: Double) = pad + ((t - minT) / tSpan * w).toFloat()
        // Y is inverted so that larger values sit higher, since canvas Y grows downward.
        fun y(v: Double) = pad + h - ((v - min) / vSpan * h).toFloat()

        // The single-colour series draw one path, while zoned series draw one line per pair of
        // points so that each stretch can have its own colour.
        if (segmentColor == null) {
            val path = Path()
            points.forEachIndexed { i, (t, v) ->
                if (i == 0) path.moveTo(x(t), y(v)) else path.lineTo(x(t), y(v))
            }
            drawPath(path, color, style = Stroke(width = 3f, cap = StrokeCap.Round))
        } else {
            for (i in 1 until points.size) {
                val (t0, v0) = points[i - 1]
                val (t1, v1) = points[i]
                // A stretch takes the colour of its end value, v1, so a climb into the critical
                // zone shows in that zone's colour.
                drawLine(
                    segmentColor(v1),
                    Offset(x(t0), y(v0)), Offset(x(t1), y(v1)),
                    strokeWidth = 3f, cap = StrokeCap.Round,
                )
            }
        }
        // Replay cursor: the same instant on every trace.
        val cx = x(cursorS.coerceIn(minT, maxT))
        drawLine(
            Palette.muted, Offset(cx, pad), Offset(cx, size.height - pad), strokeWidth = 1.5f,
        )
    }
}

/** GPS track drawn as segments, coloured by speed at that point (cool→hot). */
@Composable
private fun RouteCard(track: List<TrackPoint>, samples: List<RideSample>, ride: Ride) {
    // With fewer than two points there is no segment to draw, so a short placeholder panel with a
    // message is shown instead.
    if (track.size < 2) {
        Box(
            Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(10.dp))
                .background(Palette.panel),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.route_none), color = Palette.muted, fontSize = 12.sp)
        }
        return
    }
    val rideStart = Instant.ofEpochSecond(ride.start)
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.4f)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel),
    ) {
        val pt = trackProjection(track)
        // This is the fastest sample, raised to at least 1 km/h, so a stationary or empty ride
        // does not divide by zero and every speed maps to a fraction.
        val vmax = samples.maxOfOrNull { it.speedKmh }?.coerceAtLeast(1.0) ?: 1.0
        // Each segment takes the speed at its point's time when timestamped, else the sample at
        // the proportional index.
        fun speedAt(p: TrackPoint, i: Int): Double {
            // Seconds since ride start, in the same units as RideSample.t, so it can be fed to
            // RideReplay.sample.
            val t = p.time?.let { (it.toEpochMilli() - rideStart.toEpochMilli()) / 1000.0 }
            val s = if (t != null) {
                RideReplay.sample(samples, t)
            } else {
                // Integer math keeps the index below samples.size. For example, with 50 track
                // points and 200 samples, point 10 reads sample 40. With no samples it reads
                // nothing and the speed falls back to 0.
                samples.getOrNull(i * samples.size / maxOf(1, track.size))
            }
            return s?.speedKmh ?: 0.0
        }
        for (i in 1 until track.size) {
            // For example, 30 km/h against a 40 km/h top speed gives 0.75, which falls in the
            // green-to-amber band of speedColor.
            val frac = (speedAt(track[i], i) / vmax).toFloat()
            drawLine(
                speedColor(frac), pt(track[i - 1]), pt(track[i]),
                strokeWidth = 4f, cap = StrokeCap.Round,
            )
        }
    }
}

/** The route cards' map of [track] onto this canvas. */
private fun DrawScope.trackProjection(track: List<TrackPoint>): (TrackPoint) -> Offset {
    val pad = 14f
    val lats = track.map { it.lat }
    val lons = track.map { it.lon }
    val minLat = lats.min()
    val maxLat = lats.max()
    val minLon = lons.min()
    val maxLon = lons.max()
    // Equirectangular projection with a cos(lat) fix so the route keeps its true shape.
    val cosLat = cos(Math.toRadians((minLat + maxLat) / 2))
    // The 1e-9 floor keeps a single-point or perfectly straight north-south or east-west route
    // from dividing by zero.
    val latSpan = (maxLat - minLat).takeIf { it > 1e-9 } ?: 1e-9
    val lonSpan = ((maxLon - minLon) * cosLat).takeIf { it > 1e-9 } ?: 1e-9
    // The smaller of the two scales fits the route inside both padded dimensions while keeping its
    // aspect ratio.
    val scale = minOf((size.width - pad * 2) / lonSpan.toFloat(), (size.height - pad * 2) / latSpan.toFloat())
    // The leftover space on the looser axis is split evenly, which centres the route.
    val offX = (size.width - pad * 2 - lonSpan.toFloat() * scale) / 2f
    val offY = (size.height - pad * 2 - latSpan.toFloat() * scale) / 2f
    // Y uses maxLat minus the latitude so that north is at the top of the canvas.
    return { tp ->
        Offset(
            offX + pad + ((tp.lon - minLon) * cosLat).toFloat() * scale,
            offY + pad + (maxLat - tp.lat).toFloat() * scale,
        )
    }
}

/** Moves the replay cursor to [cursorS] seconds into the ride. */
private fun jumpTo(rideDurationS: Double, fraction: MutableFloatState, cursorS: Double) {
    // For a 1200 s ride and a target of 300 s, the fraction becomes 0.25. Nothing changes when the
    // duration is 0, which avoids dividing by zero before samples load.
    if (rideDurationS > 0) fraction.floatValue = (cursorS / rideDurationS).toFloat().coerceIn(0f, 1f)
}

/** Blue (slow) → green → amber → red (fast). */
private fun speedColor(f: Float): Color {
    // Inputs outside 0..1 are clamped, so speeds above vmax render at the hottest colour.
    val t = f.coerceIn(0f, 1f)
    val stops = listOf(
        0.0f to Color(0xFF38BDF8),
        0.5f to Color(0xFF22C55E),
        0.8f to Color(0xFFFBBF24),
        1.0f to Color(0xFFF87171),
    )
    // The loop finds the first stop at or above t and blends linearly from the previous stop.
    for (i in 1 until stops.size) {
        if (t <= stops[i].first) {
            val (fa, a) = stops[i - 1]
            val (fb, b) = stops[i]
            // For example, t = 0.65 lies between stops 0.5 and 0.8, so k = 0.5 and the colour is
            // halfway between green and amber.
            val k = ((t - fa) / (fb - fa)).coerceIn(0f, 1f)
            return Color(
                red = a.red + (b.red - a.red) * k,
                green = a.green + (b.green - a.green) * k,
                blue = a.blue + (b.blue - a.blue) * k,
            )
        }
    }
    return stops.last().second
}

/** Exports [format] through [RideExport]: builds the text off the main thread, then shares it; nothing when there is no content. */
private suspend fun exportRide(
    context: Context,
    ride: Ride,
    format: ExportFormat,
    chooserTitle: String,
    trace: RideTrace?,
    track: List<TrackPoint>,
    gpx: ByteArray?,
) {
    // The content is built on the Default dispatcher. A null result means nothing to share, so the
    // function returns before the share sheet opens.
    val content = withContext(Dispatchers.Default) { RideExport.content(format, ride, trace, track, gpx) } ?: return
    // Runs after withContext returns, back on the launching coroutine's context, which is the
    // composition's scope from ExportMenu.
    RideExport.share(context, ride, format, content, chooserTitle)
}

/** Heart-rate summary: intensity score, average and peak (tap jumps to the peak), time per zone. */
@Composable
private fun RideIntensitySection(intensity: RideIntensity, onJumpToPeak: () -> Unit) {
    // Rides without heart-rate data show no section at all.
    if (!intensity.hasHR) return
    // Shown whenever the ride has heart-rate data, even if the ride has no charts.
    Spacer(Modifier.height(18.dp))
    Text(stringResource(R.string.ride_intensity_header), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        RideMetric(stringResource(R.string.ride_intensity_label), intensity.score.toString())
        RideMetric(stringResource(R.string.hr_avg_bpm), intensity.avgBpm?.let { "$it bpm" } ?: "—")
        // Wrapping the peak metric in a clickable Box makes only that cell a jump target.
        Box(Modifier.clickable(onClick = onJumpToPeak)) {
            RideMetric(stringResource(R.string.hr_max_bpm), intensity.maxBpm?.let { "$it bpm" } ?: "—")
        }
    }
    // The time is summed across all zones; when it is 0, both the bar and the zone list are
    // skipped and only the footer is shown.
    val total = intensity.zones.sumOf { it.seconds }
    // Zones with no time are filtered out, because Compose's weight modifier requires a positive
    // weight and they would add empty legend rows.
    val used = intensity.zones.filter { it.seconds > 0 }
    if (total > 0) {
        Spacer(Modifier.height(10.dp))
        // One bar split by the time spent in each zone.
        Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
            // Each zone's width is proportional to its seconds; for example, 600 s and 300 s split
            // the bar two to one.
            used.forEach { bin ->
                Box(Modifier.weight(bin.seconds.toFloat()).fillMaxHeight().background(HRZonePalette.color(bin.zone)))
            }
        }
        Spacer(Modifier.height(6.dp))
        used.forEach { bin ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(HRZonePalette.color(bin.zone)))
                    Spacer(Modifier.width(6.dp))
                    Text(HRZonePalette.label(bin.zone), color = Palette.text, fontSize = 12.sp)
                }
                // Zone time is held as fractional seconds and rounded to whole seconds for
                // display.
                Text(RideFormat.duration(bin.seconds.roundToInt()), color = Palette.muted, fontSize = 12.sp)
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(stringResource(R.string.ride_intensity_footer), color = Palette.muted, fontSize = 11.sp)
}

/** Tense moments: heart-rate jumps that met a mechanical stress; a tap moves the cursor there. */
@Composable
private fun PuckerMomentsSection(events: List<PuckerEvent>, onJump: (Double) -> Unit) {
    // Nothing is drawn, not even the header, when no moments were detected.
    if (events.isEmpty()) return
    Spacer(Modifier.height(18.dp))
    Text(stringResource(R.string.moments_header), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // Rows appear in the order of the events list, and the whole row is the tap target.
    events.forEach { e ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(8.dp))
                .background(Palette.panel).clickable { onJump(e.elapsed) }.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(RideFormat.duration(e.elapsed.roundToInt()), color = Palette.muted, fontSize = 12.sp)
            Text(puckerLabel(e.kind), color = Palette.text, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
            // The jump is shown only when it is positive; otherwise just the bpm appears.
            Text(if (e.deltaBpm > 0) "${e.bpm} bpm (+${e.deltaBpm})" else "${e.bpm} bpm", color = Palette.warn, fontSize = 12.sp)
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(stringResource(R.string.moments_footer), color = Palette.muted, fontSize = 11.sp)
}

/**
 * Like exportLabel, the when must cover every PuckerKind, so a new kind needs a label here.
 */
@Composable
private fun puckerLabel(kind: PuckerKind): String = stringResource(
    when (kind) {
        PuckerKind.NEAR_CUTOUT -> R.string.pucker_near_cutout
        PuckerKind.HARD_BRAKE -> R.string.pucker_hard_brake
        PuckerKind.HARD_ACCEL -> R.string.pucker_hard_accel
        PuckerKind.HIGH_SPEED -> R.string.pucker_high_speed
    },
)

/** The GPS track coloured by heart-rate zone ([HRRouteColoring]), with the tense moments marked. */
@Composable
private fun StressRouteCard(
    track: List<TrackPoint>,
    samples: List<RideSample>,
    segments: List<HRRouteSegment>,
    events: List<PuckerEvent>,
    rideStart: Instant,
) {
    // Unlike RouteCard, no placeholder is drawn here; the caller only shows this card when stress
    // segments exist.
    if (track.size < 2) return
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.4f)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel),
    ) {
        // Uses the full track's bounds, so the zone segments and markers line up with the same
        // frame the plain route map would use.
        val pt = trackProjection(track)
        segments.forEach { seg ->
            val color = HRZonePalette.color(seg.zone)
            // Each segment is drawn point to point in its zone colour; a segment with fewer than
            // two points draws nothing.
            for (i in 1 until seg.points.size) {
                drawLine(color, pt(seg.points[i - 1]), pt(seg.points[i]), strokeWidth = 4f, cap = StrokeCap.Round)
            }
        }
        // Each moment sits at the track point nearest its time; without timestamps, at the
        // proportional index over the ride's samples.
        val durationS = samples.lastOrNull()?.t ?: 0.0
        // The untimed track points are filtered out once here, rather than inside the per-event
        // loop.
        val timed = track.filter { it.time != null }
        events.forEach { e ->
            val at = rideStart.plusMillis((e.elapsed * 1000).toLong())
            val p = if (timed.isNotEmpty()) {
                // Picks the timed point with the smallest absolute gap in milliseconds from the
                // event's instant; the !! holds because of the filter above.
                timed.minBy { abs(it.time!!.toEpochMilli() - at.toEpochMilli()) }
            } else {
                // For example, an event at 300 s in a 1200 s ride on a 101-point track lands on
                // index 25. With a zero duration it falls back to the first point.
                track[if (durationS > 0) ((e.elapsed / durationS) * (track.size - 1)).toInt().coerceIn(0, track.size - 1) else 0]
            }
            // A larger text-coloured disc is drawn first, and a smaller critical-coloured one on
            // top, which makes a ringed marker; these are drawn after the segments so they stay
            // visible.
            drawCircle(Palette.text, radius = 7f, center = pt(p))
            drawCircle(Palette.crit, radius = 5f, center = pt(p))
        }
    }
}
