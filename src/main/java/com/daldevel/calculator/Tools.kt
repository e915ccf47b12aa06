package com.daldevel.calculator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import kotlin.math.pow

// Each unit's size in its category's base unit (m, m², kg, L, K); the zero of a temperature scale
// also lies offsets[unit] kelvin above absolute zero.
private val categories = linkedMapOf(
    "Length" to listOf("mm" to 0.001, "cm" to 0.01, "m" to 1.0, "km" to 1000.0, "in" to 0.0254, "ft" to 0.3048, "yd" to 0.9144, "mi" to 1609.344),
    "Area" to listOf("cm²" to 1e-4, "m²" to 1.0, "ha" to 1e4, "km²" to 1e6, "ft²" to 0.09290304, "acre" to 4046.8564224),
    "Mass" to listOf("mg" to 1e-6, "g" to 1e-3, "kg" to 1.0, "t" to 1000.0, "oz" to 0.028349523125, "lb" to 0.45359237),
    "Volume" to listOf("mL" to 1e-3, "L" to 1.0, "m³" to 1000.0, "gal(US)" to 3.785411784),
    "Temperature" to listOf("°C" to 1.0, "°F" to 5.0 / 9, "K" to 1.0),
)
private val offsets = mapOf("°C" to 273.15, "°F" to 273.15 - 160.0 / 9)

@Composable
internal fun ConvertTool() {
    var category by remember { mutableIntStateOf(0) }
    var from by remember(category) { mutableIntStateOf(0) }
    var to by remember(category) { mutableIntStateOf(1) }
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
    var option by remember(tool) { mutableIntStateOf(0) }
    Choices(EverydayTool.entries.map { it.label }, tool.ordinal) { tool = EverydayTool.entries[it] }
    when (tool) {
        EverydayTool.Dates -> Choices(DateTool.entries.map { it.label }, option) { option = it }
        EverydayTool.Calories -> Choices(listOf("Male", "Female"), option) { option = it }
        else -> Unit
    }
    val (labels, compute) = everyday(tool, option)
    Fields(labels) { texts -> Output(texts, compute) }
}

private fun date(text: String) = LocalDate.parse(text.trim())

// Each everyday tool's field labels, and what their texts give; option is the chosen date tool or sex.
private fun everyday(tool: EverydayTool, option: Int): Pair<List<String>, (List<String>) -> String> = when (tool) {
    EverydayTool.Percentage -> listOf("Percent (%)", "Of value") to { t -> formatResult(number(t[0]) / 100 * number(t[1])) }
    EverydayTool.Ratio -> listOf("A", "B", "C") to { t -> "A : B = C : " + formatResult(number(t[1]) * number(t[2]) / number(t[0])) }
    EverydayTool.Average -> listOf("Numbers") to { t -> "Mean: " + formatResult(numbers(t[0]).average()) }
    EverydayTool.Dates -> when (DateTool.entries[option]) {
        DateTool.Difference -> listOf("From (yyyy-MM-dd)", "To (yyyy-MM-dd)") to { t -> "${ChronoUnit.DAYS.between(date(t[0]), date(t[1]))} days" }
        DateTool.AddSubtract -> listOf("Date (yyyy-MM-dd)", "Days (negative subtracts)") to { t -> date(t[0]).plusDays(number(t[1]).toLong()).toString() }
        DateTool.Age -> listOf("Birth date (yyyy-MM-dd)") to { t ->
            Period.between(date(t[0]), LocalDate.now()).run { "$years years, $months months, $days days" }
        }
    }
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
