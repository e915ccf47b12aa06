package com.daldevel.calculator

// Top-level screens of the application.

internal enum class Screen { Home, Calculate, History, Settings }
