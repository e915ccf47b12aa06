/*
 * Two theme choices; MainActivity loads and saves the selected one.
 */
package com.daldevel.calculator

internal enum class ThemePreference { Dark, Light }
