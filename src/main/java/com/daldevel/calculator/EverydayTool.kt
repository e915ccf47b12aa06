/*
 * Lists the everyday calculator tools, each constant carrying its display label.
 */
package com.daldevel.calculator

enum class EverydayTool(val label: String) {
    Percentage("Percent"), Ratio("Ratio"), Average("Average"), Dates("Dates"), Tip("Tip"), Bmi("BMI"), Calories("Calories")
}
