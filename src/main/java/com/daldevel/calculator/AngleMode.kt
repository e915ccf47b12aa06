/*
 * Three angle unit choices, DEG, RAD and GRAD, with no behaviour of their own.
 */
package com.daldevel.calculator

enum class AngleMode { DEG, RAD, GRAD }
