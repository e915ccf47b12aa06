/*
 * Three constants naming settings dialogs, with no data or behaviour attached.
 */
package com.daldevel.calculator

internal enum class SettingsDialog { About, Privacy, Licenses }
