/*
 * Stores history and settings in one private SharedPreferences file. History is saved as the JSON
 * text of the whole list, so each save replaces the last. Settings are saved as enum names or
 * booleans under their own keys. Reads fall back to defaults when a key is absent: an empty
 * history, Dark, DEG and Auto.
 */
package com.daldevel.calculator

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Settings and history live in one SharedPreferences file; the history is a JSON array, newest first.
private fun preferences(context: Context) = context.getSharedPreferences("calculator", Context.MODE_PRIVATE)

/**
 * Each object must have expression, result and kind strings; getString throws JSONException when
 * one is missing.
 */
fun loadHistory(context: Context): List<HistoryEntry> {
    val array = JSONArray(preferences(context).getString("history", "[]"))
    return List(array.length()) { index ->
        array.getJSONObject(index).run { HistoryEntry(getString("expression"), getString("result"), getString("kind")) }
    }
}

fun saveHistory(context: Context, history: List<HistoryEntry>) {
    val array = JSONArray(history.map { JSONObject(mapOf("expression" to it.expression, "result" to it.result, "kind" to it.kind)) })
    saveStringPreference(context, "history", array.toString())
}

/**
 * valueOf throws IllegalArgumentException for a stored name that no entry has.
 */
internal fun loadThemePreference(context: Context) =
    ThemePreference.valueOf(preferences(context).getString("theme", ThemePreference.Dark.name)!!)

internal fun saveThemePreference(context: Context, theme: ThemePreference) = saveStringPreference(context, "theme", theme.name)

fun loadDefaultAngle(context: Context) = AngleMode.valueOf(preferences(context).getString("default_angle", AngleMode.DEG.name)!!)

fun loadNumberFormat(context: Context) =
    NumberFormatMode.valueOf(preferences(context).getString("number_format", NumberFormatMode.Auto.name)!!)

fun loadBooleanPreference(context: Context, key: String, default: Boolean) = preferences(context).getBoolean(key, default)

/**
 * apply() makes the value visible to the next read at once and writes it to disk in the
 * background.
 */
fun saveBooleanPreference(context: Context, key: String, value: Boolean) = preferences(context).edit().putBoolean(key, value).apply()

fun saveStringPreference(context: Context, key: String, value: String) = preferences(context).edit().putString(key, value).apply()
