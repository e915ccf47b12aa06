package com.daldevel.calculator

enum class EverydayTool(val label: String) {
    /**
     * The label holds the display text for each everyday calculator tool.
     */
    Percentage("Percent"), Ratio("Ratio"), Average("Average"), Dates("Dates"), Tip("Tip"), Bmi("BMI"), Calories("Calories")
}
