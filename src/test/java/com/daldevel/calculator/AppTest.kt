/*
 * Runs the whole app under Robolectric with native graphics, so the window can be drawn into a
 * bitmap, and drives it through the Compose test rule. Small helpers click, choose, type and look
 * for shown text. restart recreates the activity so a test can check that settings and history
 * were stored and read back. Each test covers one flow: navigation and layout, the keypad and
 * hardware keys, each tool with a worked result, or the effect of one setting.
 */
package com.daldevel.calculator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * Several nodes can share a text, such as a mode's name on Home and in the mode chips, so each
     * helper acts on the first match.
     */
    private fun click(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).onFirst().performClick() }

    /**
     * Scrolls first, because chips and fields may sit off screen in a scrolling row or column.
     */
    private fun choose(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Matches a substring of a node's text or of its content description, so Graph's description
     * can be checked like text.
     */
    private fun shows(text: String) = rule.onNode(hasText(text, true) or hasContentDescription(text, true)).assertExists()

    private fun restart() = rule.activityRule.scenario.recreate()

    /**
     * The view whose keepScreenOn flag and haptic feedback the tests read.
     */
    private fun composeView() = (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)

    private fun screen(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun key(vararg codes: Int) = codes.forEach { code ->
        rule.onNode(isFocused()).requestFocus()
        rule.runOnUiThread { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { rule.activity.dispatchKeyEvent(KeyEvent(it, code)) } }
        rule.waitForIdle()
    }

    // Opens a mode from Home and chooses its parts, then fills the fields and checks the result.
    private fun fill(path: String, result: String, vararg fields: Pair<String, String>) {
        // Each path part is the text of a card or chip: Everyday/Dates/Add days opens Everyday,
        // picks Dates, then the Add days tool.
        path.split('/').forEach(::choose)
        fields.forEach { type(it.first, it.second) }
        shows(result)
    }

    @Test
    fun start() {
        CalcMode.entries.forEach { shows(it.subtitle) }
        File("target/screen.png").outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun navigation() = Screen.entries.forEach {
        click(it.name)
        rule.onNodeWithText(it.name).assertIsSelected()
    }

    @Test
    @Config(qualifiers = "w1300dp-h800dp")
    fun wideWindowHasRailCalculatorAndHistory() {
        // At 1300 × 800 dp, 1+1 = 2 appears as a single text only in the history pane. The rail
        // must end within 56 dp and the keypad stay within 820 dp.
        click("Standard", "1", "+", "1", "=")
        shows("1+1 = 2")
        assertTrue(rule.onNodeWithText("Settings").getBoundsInRoot().right <= 56.dp)
        assertTrue(rule.onNodeWithText("=").getBoundsInRoot().right - rule.onNodeWithText("C").getBoundsInRoot().left <= 820.dp)
    }

    @Test
    fun homeOpensTheMode() {
        click("Scientific")
        rule.onNodeWithText("Scientific").assertIsSelected()
        shows("asin")
    }

    @Test
    fun standardShowsResultsAndErrors() {
        // 72 requires × to bind tighter than +: 12 + 30 × 2.
        click("Standard", "1", "2", "+", "3", "0", "×", "2", "=")
        shows("72")
        click("C", "8", "÷", "0", "=")
        shows("Division by zero")
    }

    @Test
    fun hardwareKeysReachTheCalculator() {
        click("Standard")
        // 7 * 6 and Enter give 42; the test then expects Delete to leave 7× and Escape to clear
        // the result.
        key(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER)
        shows("42")
        key(KeyEvent.KEYCODE_DEL)
        shows("7×")
        key(KeyEvent.KEYCODE_ESCAPE)
        rule.onNodeWithText("42").assertDoesNotExist()
    }

    @Test
    fun scientificFollowsTheAngleMode() {
        // sin(30) is 0.5 in degrees; after RAD is chosen, pressing = again reads the same 30 as
        // radians.
        click("Scientific", "sin", "3", "0", ")", "=")
        shows("0.5")
        choose("RAD")
        click("=")
        shows("-0.9880316241")
    }

    @Test
    fun solveFindsARoot() = fill("Scientific/Solve", "x = -2", "Equation in x" to "x^2-4")

    @Test
    fun matrixGivesDeterminantAndInverse() {
        // 1 2; 3 4 has determinant -2, while 1 2; 2 4 has proportional rows and so gives the
        // singular message.
        fill("Scientific/Matrix", "Determinant = -2\nInverse = -2 1; 1.5 -0.5", "Rows: 1 2; 3 4" to "1 2; 3 4")
        rule.onNodeWithText("Rows: 1 2; 3 4").performTextClearance()
        type("Rows: 1 2; 3 4", "1 2; 2 4")
        shows("singular")
    }

    @Test
    fun graphDrawsTheFunction() = fill("Scientific/Graph", "x^2: 201 points, y from 0 to 9", "y = f(x)" to "x^2", "From x" to "-3", "To x" to "3")

    @Test
    fun tableListsValues() = fill("Scientific/Table", "f(0) = 0\nf(1) = 2\nf(2) = 4", "f(x)" to "2*x", "Start" to "0", "End" to "2", "Step" to "1")

    @Test
    fun statisticsSummarise() =
        fill("Scientific/Statistics", "Mean: 5\nMedian: 4.5\nMin: 2\nMax: 9\nStandard deviation: 2", "Numbers" to "2, 4, 4, 4, 5, 5, 7, 9")

    @Test
    fun convertBetweenUnits() {
        click("Convert")
        type("Value", "5")
        choose("km")
        // The last mi chip is in the To row, since the From row lists the same units first.
        rule.onAllNodesWithText("mi").onLast().performScrollTo().performClick()
        shows("3.106855961 mi")
        // The category change resets the units to °C and °F but keeps the 5, which gives 41 °F.
        choose("Temperature")
        shows("41 °F")
    }

    @Test
    fun percent() = fill("Everyday/Percent", "30", "Percent (%)" to "15", "Of value" to "200")

    @Test
    fun ratio() = fill("Everyday/Ratio", "C : 6", "A" to "2", "B" to "3", "C" to "4")

    @Test
    fun average() = fill("Everyday/Average", "Mean: 3", "Numbers" to "1, 2, 6")

    @Test
    fun dateDifference() = fill("Everyday/Dates", "60 days", "From (yyyy-MM-dd)" to "2024-01-01", "To (yyyy-MM-dd)" to "2024-03-01")

    @Test
    fun addDays() = fill("Everyday/Dates/Add days", "2024-03-01", "Date (yyyy-MM-dd)" to "2024-01-31", "Days (negative subtracts)" to "30")

    @Test
    fun age() = fill("Everyday/Dates/Age", "30 years, 0 months, 0 days", "Birth date (yyyy-MM-dd)" to LocalDate.now().minusYears(30).toString())

    @Test
    fun tip() = fill("Everyday/Tip", "Tip 5, total 55, each 27.5", "Bill" to "50", "Tip (%)" to "10", "People" to "2")

    @Test
    fun bmi() = fill("Everyday/BMI", "BMI 22.9, normal", "Weight (kg)" to "70", "Height (cm)" to "175")

    @Test
    fun calories() {
        fill("Everyday/Calories", "1649 kcal", "Weight (kg)" to "70", "Height (cm)" to "175", "Age (years)" to "30")
        choose("Female")
        shows("1483 kcal")
    }

    @Test
    fun historyIsNewestFirstKeptAndCleared() {
        // The activity is recreated before History is opened, so the entries must come from
        // storage, with the newer one first.
        click("Standard", "1", "+", "1", "=", "C", "2", "×", "3", "=")
        restart()
        click("History")
        rule.onAllNodesWithText(" = ", substring = true).onFirst().assertTextEquals("2×3 = 6")
        click("Clear history")
        rule.onNodeWithText("1+1 = 2").assertDoesNotExist()
    }

    @Test
    fun themeIsAppliedAndKept() {
        // Pixel (2, 200) is read as background: red below 128 for the default Dark theme, above
        // 128 after Light and a restart.
        assertTrue(Color.red(screen().getPixel(2, 200)) < 128)
        click("Settings")
        choose("Light")
        restart()
        assertTrue(Color.red(screen().getPixel(2, 200)) > 128)
    }

    @Test
    fun defaultAngleIsKeptAndUsed() {
        click("Settings")
        choose("GRAD")
        restart()
        click("Scientific")
        rule.onNodeWithText("GRAD").assertIsSelected()
    }

    @Test
    fun numberFormatIsUsedAndKept() {
        click("Settings")
        choose("Engineering")
        restart()
        click("Standard", "1", "2", "3", "4", "5", "=")
        shows("12.345E3")
        click("Settings")
        choose("Scientific")
        // Scientific is chosen without a restart, so the new format applies at once.
        click("Calculate", "1", "2", "3", "4", "5", "=")
        shows("1.2345E4")
    }

    @Test
    fun hapticsFollowTheSetting() {
        click("Standard", "1")
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(composeView()).lastHapticFeedbackPerformed())
        click("Settings", "Haptic feedback")
        restart()
        click("Standard", "1")
        // After haptics are turned off and the app restarted, the test expects -1 in place of the
        // tap constant.
        assertEquals(-1, shadowOf(composeView()).lastHapticFeedbackPerformed())
    }

    @Test
    fun keepScreenOnFollowsTheSetting() {
        assertFalse(composeView().keepScreenOn)
        click("Settings", "Keep screen on")
        restart()
        assertTrue(composeView().keepScreenOn)
    }

    @Test
    fun settingsDialogsOpenAndClose() {
        click("Settings")
        listOf("About" to "Ail Calculator", "Privacy" to "Nothing is sent", "Licenses" to "Apache License 2.0").forEach { (name, text) ->
            choose(name)
            shows(text)
            click("Close")
            rule.onNodeWithText(text, substring = true).assertDoesNotExist()
        }
    }
}
