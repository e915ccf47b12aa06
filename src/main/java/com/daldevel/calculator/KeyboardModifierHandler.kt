/*
 * Turns key-down events from a hardware keyboard into calculator key symbols and forwards each one
 * to processKey, along with the expression, result, mode and callbacks given at construction. The
 * return value tells Compose whether the event was consumed. True means it was handled; false lets
 * other handlers see it. The captured values are fixed vals, so the handler always acts on the
 * state as it was when it was built.
 */
package com.daldevel.calculator

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles key presses from a physical keyboard. It maps keys and typed characters to calculator
 * symbols and passes them on to processKey.
 */
internal class KeyboardModifierHandler(
    private val onExpressionChange: (String) -> Unit,
    private val onResultChange: (String) -> Unit,
    private val expression: String,
    private val isScientific: Boolean,
    private val result: String,
    private val angleMode: AngleMode,
    private val onHistory: (HistoryEntry) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so one press and release reaches processKey once; key-up
        // events stay unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                processKey(onExpressionChange, onResultChange, expression, isScientific, result, angleMode, onHistory, "="); true
            }
            Key.Backspace, Key.Delete -> {
                processKey(onExpressionChange, onResultChange, expression, isScientific, result, angleMode, onHistory, "⌫"); true
            }
            Key.Escape -> {
                processKey(onExpressionChange, onResultChange, expression, isScientific, result, angleMode, onHistory, "C"); true
            }
            // Tab is left unconsumed so it passes on to other handlers.
            Key.Tab -> false
            else -> {
                // unicodeChar is 0 for keys with no printable character, and takeIf turns that
                // into null. It honours the event's modifier state, so Shift+8 gives '*', which
                // becomes "×" below.
                val char = event.nativeKeyEvent.unicodeChar.takeIf { it > 0 }?.toChar()
                // ASCII operators are turned into the calculator's own symbols, for example '-'
                // into "−". The other listed characters pass through unchanged, and anything else
                // yields null.
                val mapped = when (char) {
                    '*' -> "×"
                    '/' -> "÷"
                    '-' -> "−"
                    '+', '.', '%', '(', ')', '^' -> char.toString()
                    in '0'..'9' -> char.toString()
                    else -> null
                }
                if (mapped != null) {
                    processKey(onExpressionChange, onResultChange, expression, isScientific, result, angleMode, onHistory, mapped)
                    true
                } else false
            }
        }
    }
}
