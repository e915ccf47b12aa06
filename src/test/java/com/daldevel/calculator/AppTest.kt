package com.daldevel.calculator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).onFirst().performClick() }

    private fun choose(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    private fun restart() = rule.activityRule.scenario.recreate()

    private fun composeView() = (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    private fun screen(): Bitmap {
        val view: View = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun start() {
        CalcMode.entries.forEach { shows(it.subtitle) }
        File("target/screen.png").outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun navigation() {
        click("Calculate")
        shows("Fast everyday")
    }

    @Test
    @Config(qualifiers = "w1300dp-h800dp")
    fun wideWindowHasRailCalculatorAndHistory() {
        click("Standard", "1", "+", "1", "=")
        shows("1+1 = 2")
        assertTrue(rule.onNodeWithText("Settings").getBoundsInRoot().right <= 56.dp)
        assertTrue(rule.onNodeWithText("=").getBoundsInRoot().right - rule.onNodeWithText("C").getBoundsInRoot().left <= 820.dp)
    }

    @Test
    fun standardCalculatesAndKeepsHistory() {
        click("Standard", "1", "2", "+", "3", "0", "×", "2", "=")
        shows("72")
        click("8", "÷", "0", "=")
        shows("Division by zero")
        restart()
        click("History")
        shows("12+30×2 = 72")
        shows("Standard")
        click("Clear history")
        rule.onNodeWithText("12+30", substring = true).assertDoesNotExist()
    }
}
