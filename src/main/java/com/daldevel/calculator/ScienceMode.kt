/*
 * Named science modes, each paired with a label matching its name.
 */
package com.daldevel.calculator

internal enum class ScienceMode(val label: String) { Calculate("Calculate"), Solve("Solve"), Matrix("Matrix"), Graph("Graph"), Table("Table"), Statistics("Statistics") }
