/*
 * Holds the calculator screen and its tools. Keys from the on-screen keypad and from a hardware
 * keyboard both end in processKey, which edits the expression, evaluates it through
 * CalculatorEngine and sends each successful result to the history callback. The Scientific tools,
 * the converter and the everyday tools share one pattern. Fields keeps the typed texts, and Output
 * passes them to a compute function once none is blank. Output then shows the resulting string, or
 * the message of any RuntimeException the function throws. Most numbers shown go through
 * formatResult, whose default mode is the resultFormat that AilCalculatorApp sets on each
 * composition.
 */
package com.daldevel.calculator

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.MathContext
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

// The format results are shown in; AilCalculatorApp keeps it at the Settings choice.
internal var resultFormat = NumberFormatMode.Auto

// At most 10 significant digits; Scientific keeps one digit before the point, Engineering an exponent
// that is a multiple of 3.
fun formatResult(value: Double, mode: NumberFormatMode = resultFormat): String {
    // BigDecimal(value) holds the double's exact binary value, so rounding to 10 significant
    // digits is what turns 0.1 (0.1000000000000000055…) back into 0.1. A NaN or infinite value
    // makes this constructor throw NumberFormatException, which processKey and Output catch as a
    // RuntimeException.
    val number = BigDecimal(value).round(MathContext(10)).stripTrailingZeros()
    if (mode == NumberFormatMode.Auto) return number.toPlainString()
    // exponent is the power of ten of the leading digit. 12345 has precision 5 and scale 0, giving
    // 4; 0.5 has precision 1 and scale 1, giving -1.
    val exponent = number.precision() - number.scale() - 1
    // floorDiv rounds towards negative infinity. So 12345 gets 3 and shows 12.345E3, while 0.5
    // gets -3 and shows 500E-3; Scientific keeps 4 and shows 1.2345E4.
    val shown = if (mode == NumberFormatMode.Engineering) Math.floorDiv(exponent, 3) * 3 else exponent
    return number.movePointLeft(shown).toPlainString() + "E" + shown
}

// One key of the keypad or the keyboard: C clears, ⌫ erases, = evaluates, any other key is typed.
fun processKey(
    onExpressionChange: (String) -> Unit,
    onResultChange: (String) -> Unit,
    expression: String,
    isScientific: Boolean,
    result: String,
    angleMode: AngleMode,
    onHistory: (HistoryEntry) -> Unit,
    key: String,
) {
    // ⌫ drops one character, so after a key such as sin( only the bracket goes. The shown result
    // stays until the next = or C.
    when (key) {
        "C" -> {
            onExpressionChange("")
            onResultChange("")
        }
        "⌫" -> onExpressionChange(expression.dropLast(1))
        "=" -> try {
            // No variables are bound, and the angle mode decides how trig functions read their
            // argument. The expression is kept, so pressing = again after an angle change
            // re-evaluates it.
            val value = formatResult(CalculatorEngine.evaluate(expression, emptyMap(), angleMode))
            onResultChange(value)
            // Only successful results reach the history; the kind is Scientific or Standard, taken
            // from the mode.
            onHistory(HistoryEntry(expression, value, if (isScientific) "Scientific" else "Standard"))
        } catch (error: RuntimeException) {
            // A failed evaluation shows the exception's message, such as Division by zero, in
            // place of the result and adds nothing to history.
            onResultChange(error.message ?: "Error")
        }
        else -> onExpressionChange(expression + key)
    }
}

/**
 * There are 22 keys in rows of 4: five full rows, then a last row of ^ and =, whose two buttons
 * each take half the width.
 */
private val standardKeys = "C ( ) ⌫ 7 8 9 ÷ 4 5 6 × 1 2 3 − 0 . % + ^ =".split(' ')
/**
 * There are 12 function keys, laid out in two rows of 6.
 */
private val functionKeys = "sin cos tan asin acos atan ln log √ ! π e".split(' ')

@Composable
internal fun CalculateScreen(
    mode: CalcMode,
    onModeChange: (CalcMode) -> Unit,
    defaultAngleMode: AngleMode,
    hapticsEnabled: Boolean,
    onHistory: (HistoryEntry) -> Unit,
    tabletop: Boolean,
) {
    var science by remember { mutableStateOf(ScienceMode.Calculate) }
    // Keyed on the default, so the angle resets whenever the Settings default changes; science is
    // kept across mode changes.
    var angle by remember(defaultAngleMode) { mutableStateOf(defaultAngleMode) }
    var expression by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    val scientific = mode == CalcMode.Scientific
    // The display and keypad appear for Standard, and for Scientific in its Calculate mode; every
    // other case shows a tool instead.
    val keypad = mode == CalcMode.Standard || scientific && science == ScienceMode.Calculate
    val view = LocalView.current
    // Every on-screen key goes through press. It makes the haptic tap when enabled, then hands the
    // current state to processKey along with setters that write back into this composable's state.
    val press = { key: String ->
        if (hapticsEnabled) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        processKey({ expression = it }, { result = it }, expression, scientific, result, angle, onHistory, key)
    }
    Column(Modifier.fillMaxSize().padding(8.dp), Arrangement.spacedBy(8.dp)) {
        // On a tabletop fold the display takes the half above the fold and the keys the half below.
        Column(if (tabletop) Modifier.weight(1f) else Modifier, Arrangement.spacedBy(8.dp)) {
            Choices(CalcMode.entries.map { it.title }, mode.ordinal) { onModeChange(CalcMode.entries[it]) }
            if (scientific) {
                Choices(ScienceMode.entries.map { it.label }, science.ordinal) { science = ScienceMode.entries[it] }
                Choices(AngleMode.entries.map { it.name }, angle.ordinal) { angle = AngleMode.entries[it] }
            }
            if (keypad) {
                Text(expression, Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.End)
                Text(result, Modifier.fillMaxWidth(), style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.End)
            }
        }
        if (keypad) {
            // The keypad takes the focus, so that a hardware keyboard reaches processKey too.
            val focus = remember { FocusRequester() }
            // Runs each time the keypad enters composition, including after returning from a
            // Scientific tool.
            LaunchedEffect(Unit) { focus.requestFocus() }
            // Gets the same state and setters as press, so keyboard keys edit the same expression
            // and result.
            val keyboard = KeyboardModifierHandler({ expression = it }, { result = it }, expression, scientific, result, angle, onHistory)
            Column(Modifier.weight(1f).onKeyEvent(keyboard).focusRequester(focus).focusable()) {
                if (scientific) {
                    // Weights 2 and 6 match the two function rows and six standard rows, so every
                    // key row is the same height.
                    Keys(functionKeys, 6, Modifier.weight(2f)) {
                        // √ types sqrt(, and any longer name types itself plus an opening bracket
                        // (sin → sin(, ln → ln(). π, e and ! are typed as they are.
                        press(if (it == "√") "sqrt(" else if (it.length > 1) "$it(" else it)
                    }
                }
                Keys(standardKeys, 4, Modifier.weight(6f), press)
            }
        } else {
            // The tools can be taller than the screen, so this column scrolls. The else branch is
            // reached for Scientific with a tool other than Calculate.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                when (mode) {
                    CalcMode.Convert -> ConvertTool()
                    CalcMode.Everyday -> EverydayTools()
                    else -> ScienceTool(science, angle)
                }
            }
        }
    }
}

@Composable
private fun Keys(keys: List<String>, columns: Int, modifier: Modifier, onKey: (String) -> Unit) {
    Column(modifier) {
        // chunked leaves a shorter last row, but that row's buttons still share its width equally
        // because each has weight 1f.
        keys.chunked(columns).forEach { row ->
            Row(Modifier.weight(1f)) {
                row.forEach { key ->
                    Button({ onKey(key) }, Modifier.weight(1f).fillMaxHeight().padding(2.dp), contentPadding = PaddingValues(0.dp)) {
                        Text(key)
                    }
                }
            }
        }
    }
}

@Composable
private fun ScienceTool(science: ScienceMode, angle: AngleMode) {
    fun at(function: String, x: Double) = CalculatorEngine.evaluate(function, mapOf("x" to x), angle)
    when (science) {
        ScienceMode.Solve -> Fields(listOf("Equation in x")) { texts ->
            Output(texts) { (equation) -> solve(equation.split('=')) { side, x -> at(side, x) }?.let { "x = ${formatResult(it)}" } ?: "No root found" }
        }
        ScienceMode.Matrix -> Fields(listOf("Rows: 1 2; 3 4")) { texts ->
            Output(texts) { (rows) -> matrix(rows.split(';').map(::numbers)) }
        }
        ScienceMode.Graph -> Fields(listOf("y = f(x)", "From x", "To x")) { (function, from, to) ->
            val start = from.toDoubleOrNull()
            val end = to.toDoubleOrNull()
            if (function.isNotBlank() && start != null && end != null && start < end) {
                // 201 evenly spaced xs span 200 intervals, so from -3 to 3 they step by 0.03 and
                // include 0 at index 100. A point whose evaluation throws becomes null.
                Graph(function, List(201) { start + (end - start) * it / 200 }) { runCatching { at(function, it) }.getOrNull() }
            }
        }
        ScienceMode.Table -> Fields(listOf("f(x)", "Start", "End", "Step")) { texts ->
            Output(texts) { (function, start, end, step) ->
                val (first, last, by) = listOf(start, end, step).map(::number)
                // The small tolerance keeps an end that is reached only through rounding, as with
                // 0 + 3 × 0.1. take(1000) bounds the rows, for instance when the step is 0 or
                // negative. A row whose evaluation fails shows the error's message in place of the
                // value.
                generateSequence(0) { it + 1 }.map { first + it * by }.takeWhile { it <= last + abs(by) * 1e-9 }.take(1000)
                    .joinToString("\n") { x -> "f(${formatResult(x)}) = " + runCatching { formatResult(at(function, x)) }.getOrElse { it.message } }
            }
        }
        ScienceMode.Statistics -> Fields(listOf("Numbers")) { texts -> Output(texts) { (list) -> statistics(numbers(list)) } }
        // The keypad handles this mode, so there is no tool to draw.
        ScienceMode.Calculate -> Unit
    }
}

// y = f(x) over the given xs, with the axes; points that f rejects (null) are left out.
@Composable
private fun Graph(function: String, xs: List<Double>, f: (Double) -> Double?) {
    // ys keeps a null for each rejected point, so its indices still line up with xs when drawing.
    val ys = xs.map(f)
    val shown = ys.filterNotNull()
    if (shown.isEmpty()) return
    val low = shown.min()
    // A flat function would make high equal low and divide by zero in point, so its range is
    // widened by 1.
    val high = shown.max().let { if (it > low) it else low + 1 }
    val line = MaterialTheme.colorScheme.primary
    val axis = MaterialTheme.colorScheme.outline
    val description = "Graph of $function: ${shown.size} points, y from ${formatResult(low)} to ${formatResult(shown.max())}"
    Canvas(Modifier.fillMaxWidth().height(240.dp).clipToBounds().semantics { contentDescription = description }) {
        // Maps x linearly onto the width and y onto the height with high at the top, because
        // canvas y grows downward.
        fun point(x: Double, y: Double) =
            Offset(((x - xs.first()) / (xs.last() - xs.first()) * size.width).toFloat(), ((high - y) / (high - low) * size.height).toFloat())
        // The axes lie at y = 0 and x = 0. When zero is outside a range, the line falls outside
        // the canvas and clipToBounds hides it.
        drawLine(axis, point(xs.first(), 0.0), point(xs.last(), 0.0))
        drawLine(axis, point(0.0, low), point(0.0, high))
        for (index in 1 until xs.size) {
            // continue skips any segment with a missing end, so the curve breaks at rejected
            // points rather than joining across them.
            drawLine(line, point(xs[index - 1], ys[index - 1] ?: continue), point(xs[index], ys[index] ?: continue), 3f)
        }
    }
}

// A root of lhs - rhs (or of f alone): a sign change looked for in steps of 0.5 from -100 to 100,
// then narrowed by bisection. Points the engine rejects are passed over.
private fun solve(sides: List<String>, at: (String, Double) -> Double): Double? {
    // Each side is evaluated at x, and reduce subtracts the later sides from the first; any
    // exception makes the value null.
    fun f(x: Double) = runCatching { sides.map { at(it, x) }.reduce { lhs, rhs -> lhs - rhs } }.getOrNull()
    // The 400 steps cover the intervals from [-100, -99.5] up to [99.5, 100].
    for (step in -200 until 200) {
        var low = step * 0.5
        var high = low + 0.5
        val atLow = f(low) ?: continue
        if (atLow == 0.0) return low
        // A product of zero or less means a sign change, or a zero at high, so bisection starts;
        // an interval whose high end can't be evaluated is skipped.
        if (atLow * (f(high) ?: continue) > 0) continue
        // For x^2-4, the interval [-2.5, -2] has f(-2) = 0. Every middle keeps atLow's positive
        // sign, so low climbs to -2 within double precision and x = -2 is shown.
        repeat(60) {
            val middle = (low + high) / 2
            if (atLow * (f(middle) ?: return null) > 0) low = middle else high = middle
        }
        // low is the end that keeps atLow's sign, and scanning runs upward, so this is the lowest
        // root found from -100.
        return low
    }
    return null
}

// Determinant and inverse by Gauss-Jordan elimination with partial pivoting.
private fun matrix(rows: List<List<Double>>): String {
    val size = rows.size
    // Every row must hold as many numbers as there are rows; otherwise Output shows this message.
    require(rows.all { it.size == size }) { "The matrix must be square" }
    val work = Array(size) { row -> DoubleArray(2 * size) { if (it < size) rows[row][it] else if (it - size == row) 1.0 else 0.0 } }
    var determinant = 1.0
    for (column in 0 until size) {
        // This is partial pivoting: it takes the row from the diagonal down with the largest
        // absolute value in this column.
        val pivot = (column until size).maxBy { abs(work[it][column]) }
        // 1 2; 2 4 stops here at the second column, where elimination has left only zeros.
        if (abs(work[pivot][column]) < 1e-12) return "Determinant = 0: the matrix is singular and has no inverse"
        if (pivot != column) {
            // Swaps the two rows; each swap flips the determinant's sign.
            work[pivot] = work[column].also { work[column] = work[pivot] }
            determinant = -determinant
        }
        val value = work[column][column]
        // The determinant is the product of the pivots, signed by the swaps. For 1 2; 3 4, one
        // swap and pivots 3 and 2/3 give -2, and the inverse read below is -2 1; 1.5 -0.5.
        determinant *= value
        for (index in work[column].indices) work[column][index] /= value
        for (row in 0 until size) {
            val factor = work[row][column]
            // Clears this column in every other row, both above and below, so after the last
            // column the left half is the identity.
            if (row != column) for (index in work[row].indices) work[row][index] -= factor * work[column][index]
        }
    }
    return "Determinant = ${formatResult(determinant)}\nInverse = " +
        work.joinToString("; ") { row -> (size until 2 * size).joinToString(" ") { formatResult(row[it]) } }
}

private fun statistics(values: List<Double>): String {
    require(values.isNotEmpty()) { "Enter numbers" }
    val sorted = values.sorted()
    val mean = values.average()
    // The median averages the two middle values, which are the same value when the count is odd:
    // 2, 4, 4, 4, 5, 5, 7, 9 gives (4 + 5) / 2 = 4.5. The deviation divides by the count, so these
    // squared deviations summing to 32 give √(32 / 8) = 2.
    return listOf(
        "Count" to values.size.toDouble(),
        "Sum" to values.sum(),
        "Mean" to mean,
        "Median" to (sorted[(sorted.size - 1) / 2] + sorted[sorted.size / 2]) / 2,
        "Min" to sorted.first(),
        "Max" to sorted.last(),
        "Standard deviation" to sqrt(values.sumOf { (it - mean).pow(2) } / values.size),
    ).joinToString("\n") { (name, value) -> "$name: ${formatResult(value)}" }
}

// Each unit's size in its category's base unit (m, m², kg, L, K); the zero of a temperature scale
// also lies offsets[unit] kelvin above absolute zero.
private val categories = linkedMapOf(
    "Length" to listOf("mm" to 0.001, "cm" to 0.01, "m" to 1.0, "km" to 1000.0, "in" to 0.0254, "ft" to 0.3048, "yd" to 0.9144, "mi" to 1609.344),
    "Area" to listOf("cm²" to 1e-4, "m²" to 1.0, "ha" to 1e4, "km²" to 1e6, "ft²" to 0.09290304, "acre" to 4046.8564224),
    "Mass" to listOf("mg" to 1e-6, "g" to 1e-3, "kg" to 1.0, "t" to 1000.0, "oz" to 0.028349523125, "lb" to 0.45359237),
    "Volume" to listOf("mL" to 1e-3, "L" to 1.0, "m³" to 1000.0, "gal(US)" to 3.785411784),
    "Temperature" to listOf("°C" to 1.0, "°F" to 5.0 / 9, "K" to 1.0),
)
/**
 * Kelvin has no entry here and so gets offset 0. Worked through: 5 °C is 278.15 K, and (278.15 -
 * 255.372…) / (5/9) = 41 °F.
 */
private val offsets = mapOf("°C" to 273.15, "°F" to 273.15 - 160.0 / 9)

@Composable
internal fun ConvertTool() {
    var category by remember { mutableIntStateOf(0) }
    // from and to are keyed on category, so a new category starts from its first unit to its
    // second. The typed value is kept because the Value label list stays equal.
    var from by remember(category) { mutableIntStateOf(0) }
    var to by remember(category) { mutableIntStateOf(1) }
    // categories is a linked map, so its keys and values keep declaration order and the chip index
    // picks the matching unit list.
    val units = categories.values.elementAt(category)
    Choices(categories.keys.toList(), category) { category = it }
    Fields(listOf("Value")) { texts ->
        Text("From")
        Choices(units.map { it.first }, from) { from = it }
        Text("To")
        Choices(units.map { it.first }, to) { to = it }
        Output(texts) { (value) ->
            val base = number(value) * units[from].second + (offsets[units[from].first] ?: 0.0)
            "${formatResult((base - (offsets[units[to].first] ?: 0.0)) / units[to].second)} ${units[to].first}"
        }
    }
}

@Composable
internal fun EverydayTools() {
    var tool by remember { mutableStateOf(EverydayTool.Percentage) }
    // Keyed on tool, so switching tools starts again from the first date tool or from Male.
    var option by remember(tool) { mutableIntStateOf(0) }
    Choices(EverydayTool.entries.map { it.label }, tool.ordinal) { tool = EverydayTool.entries[it] }
    when (tool) {
        EverydayTool.Dates -> Choices(DateTool.entries.map { it.label }, option) { option = it }
        EverydayTool.Calories -> Choices(listOf("Male", "Female"), option) { option = it }
        else -> Unit
    }
    // Fields is keyed on this label list, so a tool with different labels starts with empty
    // fields.
    val (labels, compute) = everyday(tool, option)
    Fields(labels) { texts -> Output(texts, compute) }
}

/**
 * A date that doesn't parse throws DateTimeParseException, a RuntimeException whose message Output
 * shows.
 */
private fun date(text: String) = LocalDate.parse(text.trim())

// Each everyday tool's field labels, and what their texts give; option is the chosen date tool or sex.
private fun everyday(tool: EverydayTool, option: Int): Pair<List<String>, (List<String>) -> String> = when (tool) {
    // 15 and 200 give 15 / 100 × 200 = 30.
    EverydayTool.Percentage -> listOf("Percent (%)", "Of value") to { t -> formatResult(number(t[0]) / 100 * number(t[1])) }
    // Solves A : B = C : x as x = B × C / A, so 2, 3 and 4 give 6.
    EverydayTool.Ratio -> listOf("A", "B", "C") to { t -> "A : B = C : " + formatResult(number(t[1]) * number(t[2]) / number(t[0])) }
    EverydayTool.Average -> listOf("Numbers") to { t -> "Mean: " + formatResult(numbers(t[0]).average()) }
    EverydayTool.Dates -> when (DateTool.entries[option]) {
        // Negative when the second date is earlier; 2024-01-01 to 2024-03-01 is 31 + 29 = 60 days.
        DateTool.Difference -> listOf("From (yyyy-MM-dd)", "To (yyyy-MM-dd)") to { t -> "${ChronoUnit.DAYS.between(date(t[0]), date(t[1]))} days" }
        // The day count is read as a double and toLong drops any fraction; 2024-01-31 plus 30 days
        // is 2024-03-01.
        DateTool.AddSubtract -> listOf("Date (yyyy-MM-dd)", "Days (negative subtracts)") to { t -> date(t[0]).plusDays(number(t[1]).toLong()).toString() }
        // Period counts whole years, then months, then days, up to the device's date today.
        DateTool.Age -> listOf("Birth date (yyyy-MM-dd)") to { t ->
            Period.between(date(t[0]), LocalDate.now()).run { "$years years, $months months, $days days" }
        }
    }
    // 50 at 10 % for 2 people gives a tip of 5, a total of 55 and 27.5 each.
    EverydayTool.Tip -> listOf("Bill", "Tip (%)", "People") to { t ->
        val tip = number(t[0]) * number(t[1]) / 100
        val total = number(t[0]) + tip
        "Tip ${formatResult(tip)}, total ${formatResult(total)}, each ${formatResult(total / number(t[2]))}"
    }
    EverydayTool.Bmi -> listOf("Weight (kg)", "Height (cm)") to { t ->
        val bmi = number(t[0]) / (number(t[1]) / 100).pow(2)
        val category = if (bmi < 18.5) "underweight" else if (bmi < 25) "normal" else if (bmi < 30) "overweight" else "obese"
        "BMI ${formatResult(Math.round(bmi * 10) / 10.0)}, $category"
    }
    // Mifflin-St Jeor: 10 W + 6.25 H - 5 A, plus 5 for men or less 161 for women.
    EverydayTool.Calories -> listOf("Weight (kg)", "Height (cm)", "Age (years)") to { t ->
        "${Math.round(10 * number(t[0]) + 6.25 * number(t[1]) - 5 * number(t[2]) + if (option == 0) 5 else -161)} kcal per day"
    }
}

// A row of chips of which one is chosen.
@Composable
internal fun Choices(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { index, label -> FilterChip(index == selected, { onSelect(index) }, { Text(label) }) }
    }
}

// Text fields with the given labels; content gets their texts.
@Composable
internal fun Fields(labels: List<String>, content: @Composable (List<String>) -> Unit) {
    // An equal label list keeps what was typed, while new labels give fresh empty texts. The state
    // list makes each edit recompose content.
    val texts = remember(labels) { mutableStateListOf(*Array(labels.size) { "" }) }
    labels.forEachIndexed { index, label ->
        OutlinedTextField(texts[index], { texts[index] = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
    }
    content(texts)
}

// What the fields give: nothing while one is empty, and an error's message for what can't be worked out.
@Composable
internal fun Output(texts: List<String>, compute: (List<String>) -> String) {
    // Any blank field gives empty output without calling compute, so a half-filled form shows no
    // error.
    val text = if (texts.any { it.isBlank() }) "" else try {
        compute(texts)
    } catch (error: RuntimeException) {
        error.message ?: "Error"
    }
    Text(text, style = MaterialTheme.typography.titleLarge)
}

/**
 * Surrounding spaces are accepted; anything else that isn't a double gives Enter a number.
 */
internal fun number(text: String) = text.trim().toDoubleOrNull() ?: throw IllegalArgumentException("Enter a number")

// Numbers separated by commas or spaces.
internal fun numbers(text: String) = text.split(',', ' ').filter { it.isNotBlank() }.map(::number)
