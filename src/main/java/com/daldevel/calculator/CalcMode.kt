/*
 * Lists the calculator's four modes, each carrying its title, a one-line subtitle and an outlined
 * Material icon, so one enum value supplies all three together. Declaration order is the order
 * that entries, and any loop over them, yields.
 */
package com.daldevel.calculator

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

enum class CalcMode(val title: String, val subtitle: String, val icon: ImageVector) {
    Standard("Standard", "Fast everyday calculations", Icons.Outlined.Calculate),
    Scientific("Scientific", "Powers, roots and trigonometry", Icons.Outlined.Science),
    Convert("Convert", "Length, area, mass and more", Icons.Outlined.SwapHoriz),
    Everyday("Everyday", "Percent, dates, health and more", Icons.Outlined.WbSunny),
}
