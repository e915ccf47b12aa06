/*
 * Chooses a width class and pane arrangement from the window size, and reports folding features to
 * Compose. adaptiveLayoutSpec buckets the width with classifyWidth, then builds an
 * AdaptiveLayoutSpec from that bucket, the height and a tabletop flag. rememberFoldingFeatures
 * turns the window layout flow into state.
 */
package com.daldevel.calculator

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.flow.map

/**
 * Upper bounds are exclusive, so exactly 600 dp is Medium.
 */
fun classifyWidth(widthDp: Float) = when {
    widthDp < 600f -> AdaptiveWidthClass.Compact
    widthDp < 840f -> AdaptiveWidthClass.Medium
    widthDp < 1200f -> AdaptiveWidthClass.Expanded
    widthDp < 1600f -> AdaptiveWidthClass.Large
    else -> AdaptiveWidthClass.ExtraLarge
}

fun adaptiveLayoutSpec(
    widthDp: Float,
    heightDp: Float,
    isTabletop: Boolean,
): AdaptiveLayoutSpec {
    val widthClass = classifyWidth(widthDp)
    // Tabletop needs at least 480 dp of height, and it sets the navigation and history widths to
    // 0.
    if (isTabletop && heightDp >= 480f) {
        return AdaptiveLayoutSpec(widthClass, AdaptivePaneLayout.Tabletop, 0, 0, 720)
    }

    val navigationWidthDp = 56
    val minimumHistoryWidth = 220
    val minimumCalculatorWidth = 480
    val minimumContentGaps = 48
    // The fixed widths total 804 dp, so the 840 check decides the result; for example, 900 leaves
    // 576, which is at least 480.
    val canShowThreePanes = widthDp >= 840f &&
        widthDp - navigationWidthDp - minimumHistoryWidth - minimumContentGaps >= minimumCalculatorWidth
    val paneLayout = when {
        canShowThreePanes -> AdaptivePaneLayout.ThreePane
        widthDp >= 600f -> AdaptivePaneLayout.TwoPane
        else -> AdaptivePaneLayout.OnePane
    }

    // Medium windows get TwoPane but no history width.
    val historyWidthDp = when (widthClass) {
        AdaptiveWidthClass.Expanded -> 230
        AdaptiveWidthClass.Large -> 280
        AdaptiveWidthClass.ExtraLarge -> 340
        else -> 0
    }
    return AdaptiveLayoutSpec(
        widthClass = widthClass,
        paneLayout = paneLayout,
        navigationWidthDp = navigationWidthDp,
        historyWidthDp = historyWidthDp,
        calculatorMaxWidthDp = 820,
    )
}

@Composable
fun rememberFoldingFeatures(): List<FoldingFeature> {
    // Without an activity there is no window to query, so no folds are reported.
    val activity = LocalActivity.current ?: return emptyList()
    val tracker = remember(activity) { WindowInfoTracker.getOrCreate(activity) }
    // Keyed so the flow is built once per activity.
    val layoutInfo = remember(activity, tracker) {
        tracker.windowLayoutInfo(activity)
            .map { info -> info.displayFeatures.filterIsInstance<FoldingFeature>() }
    }
    // Empty until the first layout emission.
    val collectedLayout by layoutInfo.collectAsState(initial = emptyList())
    return collectedLayout
}
