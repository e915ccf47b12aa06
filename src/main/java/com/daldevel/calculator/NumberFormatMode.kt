/*
 * Number display styles, each carrying a label string equal to its name.
 */
package com.daldevel.calculator

enum class NumberFormatMode(val label: String) { Auto("Auto"), Scientific("Scientific"), Engineering("Engineering") }
