/*
 * Width buckets from classifyWidth, narrowest first, split at 600, 840, 1200 and 1600 dp.
 */
package com.daldevel.calculator

enum class AdaptiveWidthClass { Compact, Medium, Expanded, Large, ExtraLarge }
