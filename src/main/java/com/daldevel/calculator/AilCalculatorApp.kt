/*
 * Builds the app's whole UI from the state and callbacks passed in. The caller owns settings and
 * history, and this code changes them only through the on… lambdas; the open screen, the
 * calculator mode and the open dialog are remembered here. The window size and any horizontal
 * half-opened fold produce a layout spec. Its paneLayout chooses between a bottom navigation bar,
 * the calculator alone on a tabletop fold, and a navigation rail, with a history pane added for
 * ThreePane. Every arrangement draws the same page lambda, capped at the spec's width, so screen
 * choice and dialogs behave the same way in each.
 */
package com.daldevel.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature

/**
 * Settings and history are only read here. A change goes out through the matching callback and
 * appears once the caller passes the new value back in.
 */
@Composable
internal fun AilCalculatorApp(
    history: List<HistoryEntry>,
    onAddHistory: (HistoryEntry) -> Unit,
    onClearHistory: () -> Unit,
    themePreference: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    defaultAngleMode: AngleMode,
    onDefaultAngleModeChange: (AngleMode) -> Unit,
    numberFormatMode: NumberFormatMode,
    onNumberFormatModeChange: (NumberFormatMode) -> Unit,
    hapticsEnabled: Boolean,
    onHapticsChange: (Boolean) -> Unit,
    keepScreenOn: Boolean,
    onKeepScreenOnChange: (Boolean) -> Unit,
) {
    val view = LocalView.current
    // SideEffect runs after each successful composition, so the window flag follows keepScreenOn
    // while this composable is shown.
    SideEffect { view.keepScreenOn = keepScreenOn }
    // This is written on every composition, before CalculateScreen or HistoryScreen below are
    // composed. That way formatResult calls made without a mode use the chosen format.
    resultFormat = numberFormatMode
    // screen and mode live here rather than in CalculateScreen, so the chosen mode survives a trip
    // to another screen and back. HomeScreen sets both at once.
    var screen by remember { mutableStateOf(Screen.Home) }
    var mode by remember { mutableStateOf(CalcMode.Standard) }
    val configuration = LocalConfiguration.current
    // The layout counts as tabletop when any reported fold is half opened with a horizontal hinge.
    val tabletop = rememberFoldingFeatures().any {
        it.state == FoldingFeature.State.HALF_OPENED && it.orientation == FoldingFeature.Orientation.HORIZONTAL
    }
    val spec = adaptiveLayoutSpec(configuration.screenWidthDp.toFloat(), configuration.screenHeightDp.toFloat(), tabletop)
    // Icons are looked up by Screen ordinal below, so this order has to match the order of
    // Screen's entries.
    val icons = listOf(Icons.Outlined.Home, Icons.Outlined.Calculate, Icons.Outlined.History, Icons.Outlined.Settings)
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    val page = @Composable {
        // No navigation is drawn on a tabletop fold, so the Calculate screen is shown whatever
        // screen was last chosen.
        when (if (spec.paneLayout == AdaptivePaneLayout.Tabletop) Screen.Calculate else screen) {
            Screen.Home -> HomeScreen { mode = it; screen = Screen.Calculate }
            Screen.Calculate -> CalculateScreen(
                mode, { mode = it }, defaultAngleMode, hapticsEnabled, onAddHistory, spec.paneLayout == AdaptivePaneLayout.Tabletop,
            )
            Screen.History -> HistoryScreen(history, onClearHistory)
            Screen.Settings -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
                Text("Theme")
                // Choices works with indices: the chip shown as selected is the enum's ordinal,
                // and a tap maps the index back through entries, so the chips follow the enum's
                // declaration order.
                Choices(ThemePreference.entries.map { it.name }, themePreference.ordinal) { onThemeChange(ThemePreference.entries[it]) }
                Text("Default angle")
                Choices(AngleMode.entries.map { it.name }, defaultAngleMode.ordinal) { onDefaultAngleModeChange(AngleMode.entries[it]) }
                Text("Number format")
                Choices(NumberFormatMode.entries.map { it.label }, numberFormatMode.ordinal) { onNumberFormatModeChange(NumberFormatMode.entries[it]) }
                // Each whole row is toggleable and its Switch gets no handler of its own, so a tap
                // anywhere on the row flips the setting exactly once.
                for ((label, checked, onChange) in listOf(
                    Triple("Haptic feedback", hapticsEnabled, onHapticsChange),
                    Triple("Keep screen on", keepScreenOn, onKeepScreenOnChange),
                )) {
                    Row(Modifier.fillMaxWidth().toggleable(checked) { onChange(it) }, Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text(label)
                        Switch(checked, null)
                    }
                }
                SettingsDialog.entries.forEach { TextButton({ dialog = it }) { Text(it.name) } }
            }
        }
        // Both the Close button and a dismiss set dialog back to null. dialogTexts.getValue throws
        // for any SettingsDialog that has no text.
        dialog?.let {
            AlertDialog({ dialog = null }, { TextButton({ dialog = null }) { Text("Close") } }, title = { Text(it.name) }, text = { Text(dialogTexts.getValue(it)) })
        }
    }
    // The chosen screen, centred and no wider than the calculator may be.
    val content = @Composable { modifier: Modifier ->
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) { Box(Modifier.widthIn(max = spec.calculatorMaxWidthDp.dp)) { page() } }
    }
    // Only Dark selects the dark colour scheme; every other preference gets the light one.
    MaterialTheme(if (themePreference == ThemePreference.Dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            // OnePane puts the page above a bottom NavigationBar, and Tabletop shows the page
            // alone. Any other layout puts a rail of the spec's width on the left, and ThreePane
            // adds a fixed-width history pane on the right.
            when (spec.paneLayout) {
                AdaptivePaneLayout.OnePane -> Column {
                    // weight(1f) gives the page whatever height the navigation bar leaves.
                    content(Modifier.weight(1f))
                    NavigationBar {
                        Screen.entries.forEach {
                            NavigationBarItem(it == screen, { screen = it }, { Icon(icons[it.ordinal], null) }, label = { Text(it.name) })
                        }
                    }
                }
                AdaptivePaneLayout.Tabletop -> content(Modifier)
                else -> Row {
                    NavigationRail(Modifier.width(spec.navigationWidthDp.dp)) {
                        Screen.entries.forEach {
                            NavigationRailItem(it == screen, { screen = it }, { Icon(icons[it.ordinal], null) }, label = { Text(it.name) })
                        }
                    }
                    content(Modifier.weight(1f))
                    if (spec.paneLayout == AdaptivePaneLayout.ThreePane) {
                        // This is the same history list as the History screen, kept beside the
                        // calculator.
                        Box(Modifier.width(spec.historyWidthDp.dp)) { HistoryScreen(history, onClearHistory) }
                    }
                }
            }
        }
    }
}

/**
 * Shows one card per calculator mode. A tap passes the mode to onOpen, which AilCalculatorApp uses
 * to set the mode and open Calculate.
 */
@Composable
private fun HomeScreen(onOpen: (CalcMode) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        CalcMode.entries.forEach { mode ->
            Card(onClick = { onOpen(mode) }, Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
                    Icon(mode.icon, null)
                    Column {
                        Text(mode.title, style = MaterialTheme.typography.titleMedium)
                        Text(mode.subtitle, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Entries appear in the order given, each as expression = result above its kind. The button only
 * calls onClearHistory; the list empties once the caller passes back an empty history.
 */
@Composable
private fun HistoryScreen(history: List<HistoryEntry>, onClearHistory: () -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Button(onClearHistory) { Text("Clear history") }
        history.forEach {
            Column {
                Text("${it.expression} = ${it.result}", style = MaterialTheme.typography.titleMedium)
                Text(it.kind, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Every SettingsDialog entry needs a key here, because the dialog reads its text with getValue.
 */
private val dialogTexts = mapOf(
    SettingsDialog.About to "Ail Calculator: standard and scientific calculations, unit conversion and everyday tools.",
    SettingsDialog.Privacy to "Your history and settings stay on this device. Nothing is sent anywhere.",
    SettingsDialog.Licenses to "AndroidX, Jetpack Compose and Kotlin: Apache License 2.0.",
)
