/*
 * Hosts the Compose UI and owns the app's persisted state. History and five settings are loaded
 * from storage, held as Compose state, and handed to AilCalculatorApp with change callbacks. Each
 * callback updates the state first and then writes the new value back with the matching save
 * helper, so the screen and the stored copy stay in step.
 */
package com.daldevel.calculator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps this list across recompositions; if the activity is recreated,
            // onCreate runs again and the list is reloaded from storage.
            val history = remember {
                mutableStateListOf<HistoryEntry>().apply {
                    addAll(loadHistory(this@MainActivity))
                }
            }
            var theme by remember { mutableStateOf(loadThemePreference(this@MainActivity)) }
            var defaultAngle by remember { mutableStateOf(loadDefaultAngle(this@MainActivity)) }
            var numberFormat by remember { mutableStateOf(loadNumberFormat(this@MainActivity)) }
            // These key strings must match those used by the save calls below, or saved changes
            // would not be read back.
            var haptics by remember { mutableStateOf(loadBooleanPreference(this@MainActivity, "haptics", true)) }
            var keepScreenOn by remember { mutableStateOf(loadBooleanPreference(this@MainActivity, "keep_screen_on", false)) }
            AilCalculatorApp(
                history = history,
                onAddHistory = { entry ->
                    // Newest first, capped at 100 entries
                    history.add(0, entry)
                    while (history.size > 100) {
                        // Trimming from the tail drops the oldest entries; adding to a 100-entry
                        // list gives 101, and one removal brings it back to 100.
                        history.removeAt(history.lastIndex)
                    }
                    saveHistory(this@MainActivity, history)
                },
                onClearHistory = {
                    history.clear()
                    saveHistory(this@MainActivity, history)
                },
                themePreference = theme,
                onThemeChange = {
                    theme = it
                    saveThemePreference(this@MainActivity, it)
                },
                defaultAngleMode = defaultAngle,
                onDefaultAngleModeChange = {
                    defaultAngle = it
                    saveStringPreference(this@MainActivity, "default_angle", it.name)
                },
                numberFormatMode = numberFormat,
                onNumberFormatModeChange = {
                    numberFormat = it
                    saveStringPreference(this@MainActivity, "number_format", it.name)
                },
                hapticsEnabled = haptics,
                onHapticsChange = {
                    haptics = it
                    saveBooleanPreference(this@MainActivity, "haptics", it)
                },
                keepScreenOn = keepScreenOn,
                onKeepScreenOnChange = {
                    keepScreenOn = it
                    saveBooleanPreference(this@MainActivity, "keep_screen_on", it)
                }
            )
        }
    }
}
