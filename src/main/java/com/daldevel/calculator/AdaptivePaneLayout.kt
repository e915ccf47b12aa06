/*
 * Pane arrangements that adaptiveLayoutSpec picks; Tabletop depends on height, not width.
 */
package com.daldevel.calculator

enum class AdaptivePaneLayout {
    OnePane,
    TwoPane,
    ThreePane,
    Tabletop,
}
