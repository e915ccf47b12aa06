/*
 * Lists the date tool modes, each paired with a display label.
 */
package com.daldevel.calculator

enum class DateTool(val label: String) { Difference("Difference"), AddSubtract("Add days"), Age("Age") }
