/*
 * Shows telemetry history for one device: a time-window selector, metric chips,
 * min/max/average/latest cards and a drawn waveform, all read from TelemetryHistoryViewModel's ui
 * state. Picking a window, metric or refresh goes to the view model, and the screen redraws from
 * the state it emits. The selected point index is one saveable MutableIntState shared by the
 * inline chart, the point text and the landscape dialog, so a pick made in either view shows in
 * both. Drawing and touch picking both get the plot area from waveformPlot, which keeps a tapped x
 * and the drawn line in line with each other. The landscape dialog locks the orientation and hides
 * the status bar for as long as it is open.
 */
package com.example.air_purifier.ui.device

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.air_purifier.MainActivity
import com.example.air_purifier.R
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.TelemetryHistoryCodec
import com.example.air_purifier.data.TelemetryMetrics
import com.example.air_purifier.data.TelemetryPoint
import com.example.air_purifier.data.TelemetryWindow
import com.example.air_purifier.i18n.telemetryMetricTitleRes
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * 遥测历史：时间窗口、指标切换、统计值与波形；点按波形进入横屏全屏查看。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TelemetryHistoryScreen(
    device: SmartDevice?,
    metric: String,
    onBack: () -> Unit,
    viewModel: TelemetryHistoryViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started, so a
    // hidden screen does not consume updates.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Keyed on the device id and metric, so open runs again when either changes. While device is
    // null nothing is requested.
    LaunchedEffect(device?.id, metric) {
        if (device != null) viewModel.open(device.id, metric)
    }
    // history is null until something has loaded. Every value read from it below falls back to
    // empty or to a default.
    val history = ui.history
    // The series shown is the one for ui.focus, the metric currently chosen in the view model,
    // which can differ from the metric parameter.
    val series = history?.series?.get(ui.focus)
    val points = series?.points.orEmpty()
    // Without a loaded series, the unit comes from the metric catalogue, so the chart header still
    // has one.
    val unit = series?.unit ?: TelemetryMetrics.unitOf(ui.focus)
    // Chip order follows the loaded series keys. When there are none, it comes from the device
    // type's waveform metrics, and with no device the list is empty.
    val metrics = history?.series?.keys?.toList()?.takeIf { it.isNotEmpty() }
        ?: device?.type?.let { TelemetryMetrics.forWaveform(it) }.orEmpty()
    // Keyed on focus and window, so switching either resets the selection to -1, meaning no point.
    // An index from one series is never applied to another.
    val selectedIndex = rememberSaveable(ui.focus, ui.window) { mutableIntStateOf(-1) }
    // Saveable, so the full-screen view reopens after the activity is recreated by the rotation
    // the dialog itself requests.
    var landscape by rememberSaveable { mutableStateOf(false) }

    // The dialog is only composed when there are points, which meets WaveformChart's need for a
    // non-empty list. If the data empties out, the dialog leaves composition and its lock effects
    // are disposed.
    if (landscape && points.isNotEmpty()) {
        LandscapeWaveformDialog(
            metric = ui.focus,
            unit = unit,
            window = ui.window,
            points = points,
            selectedIndex = selectedIndex,
            onClose = { landscape = false },
        )
    }

    // The title shows the device name and falls back to a generic heading while the device is
    // null.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(device?.name ?: stringResource(R.string.telemetry_history)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }, enabled = device != null && !ui.loading) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The indicator appears above the chips and content already shown, so stale data stays
            // visible during a reload.
            if (ui.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Chips come from TelemetryWindow.entries, so they keep the enum's declaration order.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TelemetryWindow.entries.forEach { window ->
                    FilterChip(
                        selected = ui.window == window,
                        onClick = { viewModel.setWindow(window) },
                        label = { Text(stringResource(windowLabelRes(window))) },
                    )
                }
            }
            // The metric row scrolls sideways, since the number of metrics depends on the data or
            // the device type.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip only asks the view model to change focus. The screen updates when the
                // new ui state arrives.
                metrics.forEach { m ->
                    FilterChip(
                        selected = ui.focus == m,
                        onClick = { viewModel.setFocus(m) },
                        label = { Text(stringResource(telemetryMetricTitleRes(m))) },
                    )
                }
            }
            // Shows the error text next to a retry that calls the same refresh as the top bar
            // button.
            ui.error?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets long error text wrap and keeps the retry button in view.
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Unlike the top bar button, this one is not disabled while loading.
                    TextButton(onClick = { viewModel.refresh() }) { Text(stringResource(R.string.retry)) }
                }
            }
            // The stat cards only appear when the history holds stats for the focused metric.
            history?.stats?.get(ui.focus)?.let { stats ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All four values go through formatValue with the focused metric, so the cards
                    // share one number format.
                    StatCard(R.string.telemetry_stat_min, TelemetryHistoryCodec.formatValue(ui.focus, stats.min), Modifier.weight(1f))
                    StatCard(R.string.telemetry_stat_max, TelemetryHistoryCodec.formatValue(ui.focus, stats.max), Modifier.weight(1f))
                    StatCard(R.string.telemetry_stat_avg, TelemetryHistoryCodec.formatValue(ui.focus, stats.avg), Modifier.weight(1f))
                    StatCard(R.string.telemetry_stat_latest, TelemetryHistoryCodec.formatValue(ui.focus, stats.latest), Modifier.weight(1f))
                }
            }
            // The waveform card shows either an empty-state message or the chart. The chart is
            // never drawn with no points.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The heading uses the focused metric's title, not the metric parameter.
                    Text(
                        "${stringResource(R.string.telemetry_waveform)} · ${stringResource(telemetryMetricTitleRes(ui.focus))}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // With no points, there is nothing to select and the chart cannot be opened
                    // full screen.
                    if (points.isEmpty()) {
                        // Matches the chart's 200.dp height, so switching between empty and filled
                        // states does not move the content below.
                        Column(
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The title is fixed. The line under it chooses between a waiting
                            // message and a no-data message.
                            Text(stringResource(R.string.telemetry_empty_title), fontWeight = FontWeight.SemiBold)
                            // Pending or loading means data may still arrive, so the message says
                            // that instead of reporting no data.
                            Text(
                                stringResource(
                                    if (ui.pending || ui.loading) R.string.telemetry_empty_pending else R.string.telemetry_empty_none
                                ),
                                color = InkSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // Reads intValue during composition, so this text redraws on each pick.
                        SelectedPointText(ui.focus, ui.window, points, selectedIndex.intValue)
                        // The inline chart takes no touch input for picking points. A tap only
                        // opens the landscape view.
                        WaveformChart(
                            unit = unit,
                            window = ui.window,
                            points = points,
                            selectedIndex = selectedIndex.intValue,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp)
                                .clickable { landscape = true },
                        )
                        // A hint under the chart tells the user about the full-screen view.
                        Text(
                            stringResource(R.string.telemetry_waveform_expand_hint),
                            color = InkSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when has no else, so a new TelemetryWindow entry will not compile until it gets a label
 * here.
 */
private fun windowLabelRes(window: TelemetryWindow): Int = when (window) {
    // The one-hour window uses its own label string.
    TelemetryWindow.H1 -> R.string.telemetry_window_1h
    // The six-hour window uses its own label string.
    TelemetryWindow.H6 -> R.string.telemetry_window_6h
    // The 24-hour window uses its own label string.
    TelemetryWindow.H24 -> R.string.telemetry_window_24h
    // The seven-day window uses its own label string.
    TelemetryWindow.D7 -> R.string.telemetry_window_7d
}

/**
 * t is in seconds and is multiplied by 1000 for Date. The seven-day window adds month and day
 * because its labels span several days, so t = 90000 prints as "01-02 01:00" under UTC and as
 * "01:00" in other windows.
 */
private fun timeText(window: TelemetryWindow, t: Long): String =
    SimpleDateFormat(if (window == TelemetryWindow.D7) "MM-dd HH:mm" else "HH:mm", Locale.getDefault())
        .format(Date(t * 1000))

/**
 * One labelled value. The caller passes a weight so the four cards share the row width equally.
 */
@Composable
private fun StatCard(labelRes: Int, value: String, modifier: Modifier = Modifier) {
    // The modifier goes on the Card so the caller's weight sizes the whole card.
    Card(modifier = modifier) {
        // The label sits above the value, with both centred in the card.
        Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The label is resolved here from its resource id.
            Text(stringResource(labelRes), style = MaterialTheme.typography.labelSmall, color = InkSecondary)
            // The value arrives already formatted by the caller.
            Text(value, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** "Selected: time · value" for the picked point; nothing when no point is picked. */
@Composable
private fun SelectedPointText(metric: String, window: TelemetryWindow, points: List<TelemetryPoint>, index: Int) {
    // getOrNull covers the -1 of no selection and any index beyond the list, so nothing is shown
    // in those cases.
    val point = points.getOrNull(index) ?: return
    // A gap sample has a time but no value, so it shows "--" instead of a number.
    val value = if (point.v.isNaN()) "--" else TelemetryHistoryCodec.formatValue(metric, point.v)
    // Uses the brand colour, which matches the line colour of the selected dot drawn on the chart.
    Text(
        "${stringResource(R.string.telemetry_waveform_selected)}: ${timeText(window, point.t)} · $value",
        color = BrandTeal,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Plot bounds inside a chart of [size]: a left gutter for the value labels, room at the top for the
 * [unit] when there is one, and a bottom strip for the time labels. [density] is pixels per dp.
 * Drawing and picking share it.
 */
internal fun waveformPlot(unit: String, density: Float, size: IntSize): WaveformPlot = WaveformPlot(
    left = 40 * density,
    right = size.width - 8 * density,
    top = (if (unit.isBlank()) 8 else 20) * density,
    bottom = size.height - 20 * density,
)

/**
 * Selects the point whose x is nearest to [x] (in chart pixels) and returns its index; -1 when
 * there are no points.
 */
internal fun pickAt(
    unit: String,
    density: Float,
    points: List<TelemetryPoint>,
    chartSize: MutableState<IntSize>,
    selectedIndex: MutableIntState,
    x: Float,
): Int {
    // With no points there is nothing to select. The shared selection is left as it was.
    if (points.isEmpty()) return -1
    // The plot is built from the last size onSizeChanged reported, so it matches the area
    // WaveformChart drew.
    val plot = waveformPlot(unit, density, chartSize.value)
    // count and the plot's span convert x into a fraction of the index range.
    val count = points.size
    // x is scaled across spanX onto 0..count-1 and rounded to the nearest index. With 5 points, an
    // x halfway along spanX from plot.left gives 0.5 × 4 = 2.0, so index 2. An x left of plot.left
    // goes negative and is clamped to 0. A single point is always index 0.
    val index = if (count <= 1) 0 else ((x - plot.left) / plot.spanX * (count - 1)).roundToInt().coerceIn(0, count - 1)
    // Writing the shared state redraws both the chart's marker and the selected-point text.
    selectedIndex.intValue = index
    return index
}

/**
 * Callers must pass a non-empty list, because the time labels read first() and last().
 */
@Composable
private fun WaveformChart(
    unit: String,
    window: TelemetryWindow,
    points: List<TelemetryPoint>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    lineColor: Color = BrandTeal,
    labelColor: Color = InkSecondary,
) {
    // The text measurer is remembered, so its layout cache survives redraws.
    val measurer = rememberTextMeasurer()
    // The same style is used for the unit, value and time labels.
    val labelStyle = TextStyle(fontSize = 10.sp, color = labelColor)
    // NaN samples are gaps. They take no part in the value range.
    val finite = points.map { it.v }.filter { !it.isNaN() }
    // With no finite value, min and max both fall to 0.0.
    val min = finite.minOrNull() ?: 0.0
    val max = finite.maxOrNull() ?: 0.0
    // A zero range is replaced by 1.0 so there is never a division by zero. If every value is 5.0,
    // then min is 5.0, range is 1.0, and the flat line sits at min's height.
    val range = (max - min).takeIf { it > 0.0 } ?: 1.0
    // Drawing happens in the draw phase. The whole chart is drawn from the points and selection
    // passed in.
    Canvas(modifier = modifier) {
        // The float canvas size is truncated to whole pixels so the plot matches the IntSize that
        // picking uses.
        val plot = waveformPlot(unit, density, IntSize(size.width.toInt(), size.height.toInt()))
        // The faint lines along the bottom and left of the plot act as the axes.
        drawLine(labelColor.copy(alpha = 0.4f), Offset(plot.left, plot.bottom), Offset(plot.right, plot.bottom))
        drawLine(labelColor.copy(alpha = 0.4f), Offset(plot.left, plot.top), Offset(plot.left, plot.bottom))
        // One Path holds every segment, so the line is drawn with a single stroke.
        val path = Path()
        // open tracks whether the pen is mid-segment. A NaN clears it, so the next finite point
        // starts a new segment. For example, [1, NaN, 3, 4] draws a gap and then a segment from 3
        // to 4.
        var open = false
        points.forEachIndexed { i, p ->
            if (p.v.isNaN()) {
                open = false
            } else {
                // x comes from the point's index, not its time, so samples are spaced evenly
                // across the plot whatever their timestamps.
                val x = plot.xOf(i, points.size)
                val y = plot.yOf(p.v, min, range)
                if (open) path.lineTo(x, y) else path.moveTo(x, y)
                open = true
            }
        }
        // The stroke width is converted from dp, so the line looks equally thick at any density.
        drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx()))
        // The marker line is drawn even for a NaN sample, but the dot is skipped because there is
        // no y for it.
        points.getOrNull(selectedIndex)?.let { p ->
            val x = plot.xOf(selectedIndex, points.size)
            drawLine(labelColor, Offset(x, plot.top), Offset(x, plot.bottom))
            if (!p.v.isNaN()) drawCircle(lineColor, radius = 4.dp.toPx(), center = Offset(x, plot.yOf(p.v, min, range)))
        }
        // The unit goes in the top-left corner, in the room waveformPlot leaves above the plot
        // when there is a unit.
        if (unit.isNotBlank()) drawText(measurer, unit, Offset(0f, 0f), labelStyle)
        // The max label is drawn at the plot top and the min label just above the plot bottom,
        // each with one decimal, in the left gutter.
        drawText(measurer, "%.1f".format(max), Offset(0f, plot.top), labelStyle)
        drawText(measurer, "%.1f".format(min), Offset(0f, plot.bottom - 12.dp.toPx()), labelStyle)
        // The start time is aligned left with the plot. The end time is measured first so it can
        // be aligned right by subtracting its width from plot.right.
        val startText = measurer.measure(timeText(window, points.first().t), labelStyle)
        drawText(startText, topLeft = Offset(plot.left, plot.bottom + 4.dp.toPx()))
        val endText = measurer.measure(timeText(window, points.last().t), labelStyle)
        drawText(endText, topLeft = Offset(plot.right - endText.size.width, plot.bottom + 4.dp.toPx()))
    }
}

/**
 * Full-screen waveform in landscape with the status bar hidden; tap or drag picks a point, a
 * double tap or back closes it.
 */
@Composable
private fun LandscapeWaveformDialog(
    metric: String,
    unit: String,
    window: TelemetryWindow,
    points: List<TelemetryPoint>,
    selectedIndex: MutableIntState,
    onClose: () -> Unit,
) {
    // LocalActivity can be null, for example when the composition is not hosted in an activity.
    // Then no orientation lock is applied.
    val activity = LocalActivity.current
    // The original orientation survives the activity being recreated by the rotation itself.
    var previousOrientation by rememberSaveable { mutableStateOf<Int?>(null) }
    // The lock is keyed on the activity. A recreated activity runs the effect again and asks for
    // landscape again.
    if (activity != null) {
        // Asking for landscape here causes the recreation that the saved previousOrientation is
        // kept for.
        DisposableEffect(activity) {
            // Only the first run records it. After the recreation the activity already asks for
            // landscape, and writing that here would lose the orientation to return to.
            if (previousOrientation == null) previousOrientation = activity.requestedOrientation
            // The sensor-landscape setting lets the device turn between the two landscape
            // directions while the dialog is open.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // Built now, so it holds the saved orientation and this activity as they are when the
            // effect runs.
            val restore = LandscapeLockDisposable(previousOrientation, activity)
            // A rotation recreates the activity; the lock stays until the dialog is really closed.
            onDispose { if (!activity.isChangingConfigurations) restore.dispose() }
        }
    }
    // Full-width dialog that draws edge to edge, so the chart can use the whole landscape screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The dialog content's view is how the effect below reaches the dialog's own window.
        val view = LocalView.current
        // Is null when the host is not MainActivity. The status bar request to the activity is
        // then skipped.
        val mainActivity = activity as? MainActivity
        // The dialog window is not the activity window, so the status bar has to be hidden in
        // both.
        DisposableEffect(view) {
            // If the parent is not a DialogWindowProvider, the window is null and only the
            // activity request below is made.
            val dialogWindow = (view.parent as? DialogWindowProvider)?.window
            // Ref holders start empty and are filled only when the dialog window exists.
            // HideStatusBarDisposable then gets the same holders either way.
            val dialogDecor = Ref.ObjectRef<View?>()
            val focusListener = Ref.ObjectRef<ViewTreeObserver.OnWindowFocusChangeListener?>()
            // The status bar is asked to hide in the activity window, behind the dialog, too.
            mainActivity?.requestHideStatusBar()
            if (dialogWindow != null) {
                val decor = dialogWindow.decorView
                val hide = {
                    WindowCompat.getInsetsController(dialogWindow, decor).hide(WindowInsetsCompat.Type.statusBars())
                }
                hide()
                // The dialog window has its own insets, so the bar is hidden again whenever it
                // regains focus.
                val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus -> if (hasFocus) hide() }
                // The listener is added to the decor view's tree observer. Its reference is stored
                // so the disposable can get at it later.
                decor.viewTreeObserver.addOnWindowFocusChangeListener(listener)
                dialogDecor.element = decor
                focusListener.element = listener
            }
            // The returned disposable receives the decor view, the activity and the focus
            // listener, all collected above.
            HideStatusBarDisposable(dialogDecor, mainActivity, focusListener)
        }
        // Density is passed to the handlers and to picking, matching the density the chart uses to
        // build its plot.
        val density = LocalDensity.current
        // Starts at zero and is filled by onSizeChanged on the chart. Handlers read it when a
        // gesture happens, not when they are created.
        val chartSize = remember { mutableStateOf(IntSize.Zero) }
        // The handlers are remembered across recompositions, so they call close, which always
        // reads the newest onClose.
        val close by rememberUpdatedState(onClose)
        // Kept across recompositions so a running gesture is not restarted by each pick.
        val tapHandler = remember(points, unit, density) {
            // The tap handler gets close, the plot inputs and the shared selection state. It is
            // rebuilt only when points, unit or density change.
            LandscapeWaveformTapHandler({ close() }, unit, density, points, chartSize, selectedIndex)
        }
        // Rebuilt on the same keys as the tap handler, for the same reason.
        val dragHandler = remember(points, unit, density) {
            LandscapeWaveformDragHandler(unit, density, points, chartSize, selectedIndex)
        }
        // The surface background covers the whole dialog, since the window draws edge to edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
        ) {
            // The header row holds the metric title, the selected-point text and the exit hint.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The end padding keeps the metric title apart from the selected-point text.
                Text(
                    stringResource(telemetryMetricTitleRes(metric)),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 12.dp),
                )
                // The weight gives the selected-point text the width left between the title and
                // the hint.
                Box(modifier = Modifier.weight(1f)) {
                    // Reads the same shared index as the inline chart, so a pick here is still
                    // shown after the dialog closes.
                    SelectedPointText(metric, window, points, selectedIndex.intValue)
                }
                // The hint sits at the end of the header row.
                Text(
                    stringResource(R.string.telemetry_waveform_exit_hint),
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chart fills the height left under the header row.
            WaveformChart(
                unit = unit,
                window = window,
                points = points,
                selectedIndex = selectedIndex.intValue,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 8.dp)
                    .onSizeChanged { chartSize.value = it }
                    .pointerInput(points, tapHandler)
                    .pointerInput(points, dragHandler),
            )
        }
    }
}
