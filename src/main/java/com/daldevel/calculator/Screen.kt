package com.daldevel.calculator

// ========================================================================================
// NAVIGATION
// Top-level screens of the application.
// ========================================================================================

internal enum class Screen { Home, Calculate, History, Settings }
