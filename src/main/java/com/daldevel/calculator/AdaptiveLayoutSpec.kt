/*
 * Holds the sizing decision from adaptiveLayoutSpec, with every width in dp.
 */
package com.daldevel.calculator

data class AdaptiveLayoutSpec(
    val widthClass: AdaptiveWidthClass,
    val paneLayout: AdaptivePaneLayout,
    val navigationWidthDp: Int,
    val historyWidthDp: Int,
    val calculatorMaxWidthDp: Int,
)
