/*
 * Immutable record of one calculation: expression, result text and kind string.
 */
package com.daldevel.calculator

data class HistoryEntry(val expression: String, val result: String, val kind: String)
