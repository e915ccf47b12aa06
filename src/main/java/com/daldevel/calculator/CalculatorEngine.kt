/*
 * Evaluates calculator expression strings to a Double with a recursive-descent parser. The public
 * evaluate overloads turn display symbols into ASCII operators, lowercase the variable names and
 * pass the text to a one-shot Parser. The parser's methods call each other in precedence order:
 * expression for + and -, term for * and /, power for ^, unary for signs and postfix !, and
 * primary for numbers, parentheses, names and calls. They share one cursor over the input, and
 * each leaves it just past what it consumed. Most input errors are raised through require or
 * error, which throw IllegalArgumentException or IllegalStateException.
 */
package com.daldevel.calculator

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cbrt
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.tanh

object CalculatorEngine {
    /**
     * Maps the flag to DEG or RAD and evaluates with no variables.
     */
    fun evaluate(expression: String, degrees: Boolean = true): Double {
        return evaluate(expression, emptyMap(), if (degrees) AngleMode.DEG else AngleMode.RAD)
    }

    fun evaluate(
        expression: String,
        variables: Map<String, Double>,
        angleMode: AngleMode = AngleMode.DEG,
    ): Double {
        // Percent becomes a division, so "50%" parses as 50/100 = 0.5 and "200*5%" as 200*5/100 =
        // 10.
        val normalized = expression
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace("π", "pi")
            .replace("%", "/100")
        // Variable keys are lowercased to match primary, which lowercases every identifier it
        // reads, so lookups ignore case.
        return Parser(
            normalized,
            variables.mapKeys { (name, _) -> name.lowercase() },
            angleMode,
        ).parse()
    }

    private class Parser(
        private val input: String,
        private val variables: Map<String, Double>,
        private val angleMode: AngleMode,
    ) {
        /**
         * position starts at -1 so the first nextCharacter in parse moves to index 0. character
         * holds the current char code, or -1 once past the end.
         */
        private var position = -1
        private var character = 0

        fun parse(): Double {
            require(input.isNotBlank()) { "Enter an expression" }
            nextCharacter()
            val result = expression()
            skipWhitespace()
            // Leftover text after a complete expression, such as the second 2 in "2 2", fails
            // here.
            require(position >= input.length) { "Unexpected character '${character.toChar()}'" }
            // Infinite or NaN results are rejected, for example ln(0) or 10^400.
            require(result.isFinite()) { "Result is not finite" }
            return result
        }

        private fun nextCharacter() {
            character = if (++position < input.length) input[position].code else -1
        }

        private fun skipWhitespace() {
            // Only the space character is skipped.
            while (character == ' '.code) nextCharacter()
        }

        /**
         * Skips spaces and consumes the current character only when it matches, so callers can
         * probe for an operator without losing input.
         */
        private fun eat(target: Int): Boolean {
            skipWhitespace()
            return if (character == target) {
                nextCharacter()
                true
            } else {
                false
            }
        }

        /**
         * Loops left to right, so "8-3-2" is (8-3)-2 = 3.
         */
        private fun expression(): Double {
            var value = term()
            while (true) {
                value = when {
                    eat('+'.code) -> value + term()
                    eat('-'.code) -> value - term()
                    else -> return value
                }
            }
        }

        private fun term(): Double {
            var value = power()
            while (true) {
                value = when {
                    eat('*'.code) -> value * power()
                    eat('/'.code) -> {
                        val right = power()
                        // A zero divisor is rejected outright instead of yielding Infinity.
                        require(right != 0.0) { "Division by zero" }
                        value / right
                    }
                    else -> return value
                }
            }
        }

        /**
         * Recursion makes ^ right-associative, so "2^3^2" is 2^(3^2) = 512. The base comes from
         * unary, so "-2^2" gives (-2)^2 = 4.
         */
        private fun power(): Double {
            val base = unary()
            return if (eat('^'.code)) base.pow(power()) else base
        }

        private fun unary(): Double {
            if (eat('+'.code)) return unary()
            if (eat('-'.code)) return -unary()
            var value = primary()
            // Postfix factorials repeat, so "3!!" is factorial(6) = 720.
            while (eat('!'.code)) value = factorial(value)
            return value
        }

        private fun primary(): Double {
            if (eat('('.code)) {
                val value = expression()
                require(eat(')'.code)) { "Missing parenthesis" }
                return value
            }
            // Identifiers start with a letter or underscore and may continue with digits. A
            // following "(" makes the name a function call. Otherwise pi and e take precedence
            // over variables of the same name.
            if (character in 'a'.code..'z'.code || character in 'A'.code..'Z'.code || character == '_'.code) {
                val start = position
                while (character in 'a'.code..'z'.code ||
                    character in 'A'.code..'Z'.code ||
                    character in '0'.code..'9'.code ||
                    character == '_'.code
                ) nextCharacter()
                val name = input.substring(start, position).lowercase()
                if (!eat('('.code)) return when (name) {
                    "pi" -> PI
                    "e" -> Math.E
                    else -> variables[name] ?: error("Unknown variable: $name")
                }
                val arguments = mutableListOf<Double>()
                if (!eat(')'.code)) {
                    // Arguments are full expressions separated by commas, and "max()" reaches
                    // function with an empty list.
                    do arguments += expression() while (eat(','.code))
                    require(eat(')'.code)) { "Missing parenthesis" }
                }
                return function(name, arguments)
            }
            val start = position
            while (character in '0'.code..'9'.code || character == '.'.code) nextCharacter()
            if (character == 'e'.code || character == 'E'.code) {
                nextCharacter()
                if (character == '+'.code || character == '-'.code) nextCharacter()
                while (character in '0'.code..'9'.code) nextCharacter()
            }
            // If nothing was consumed, the current character cannot start a number, name or group.
            require(position > start) { "Number expected" }
            return input.substring(start, position).toDouble()
        }

        private fun function(name: String, args: List<Double>): Double {
            // one and two enforce the argument count, so "sin(1,2)" fails with a message naming
            // sin.
            fun one() = args.singleOrNull() ?: throw IllegalArgumentException("$name needs one value")
            fun two(): Pair<Double, Double> {
                if (args.size != 2) throw IllegalArgumentException("$name needs two values")
                return args[0] to args[1]
            }
            // Trigonometric inputs pass through toRadians and inverse results through fromRadians,
            // so the angle mode applies in both directions. log is base 10.
            return when (name) {
                "sqrt" -> sqrt(one().also { require(it >= 0.0) { "Square root domain error" } })
                "cbrt" -> cbrt(one())
                "log" -> log10(one())
                "ln" -> ln(one())
                "exp" -> exp(one())
                "abs" -> abs(one())
                "round" -> round(one())
                "floor" -> floor(one())
                "ceil" -> ceil(one())
                "sin" -> sin(toRadians(one()))
                "cos" -> cos(toRadians(one()))
                "tan" -> tan(toRadians(one()))
                "asin" -> fromRadians(asin(one()))
                "acos" -> fromRadians(acos(one()))
                "atan" -> fromRadians(atan(one()))
                "sinh" -> sinh(one())
                "cosh" -> cosh(one())
                "tanh" -> tanh(one())
                "fact" -> factorial(one())
                "npr" -> two().let { permutation(it.first, it.second) }
                "ncr" -> two().let { combination(it.first, it.second) }
                "gcd" -> two().let { gcdInteger(it.first, it.second).toDouble() }
                "lcm" -> two().let { (a, b) ->
                    val gcd = gcdInteger(a, b)
                    // Dividing before multiplying keeps the intermediate small: lcm(4,6) is 4/2*6
                    // = 12. gcd is 0 only when both inputs are 0.
                    if (gcd == 0L) 0.0 else abs(a.toLong() / gcd * b.toLong()).toDouble()
                }
                "min" -> {
                    // min and max take any number of arguments, but at least one.
                    require(args.isNotEmpty())
                    args.min()
                }
                "max" -> {
                    require(args.isNotEmpty())
                    args.max()
                }
                else -> error("Unknown function: $name")
            }
        }

        /**
         * Converts an angle in the current mode to radians, so in GRAD mode 100 becomes 100*π/200
         * = π/2.
         */
        private fun toRadians(value: Double) = when (angleMode) {
            AngleMode.DEG -> Math.toRadians(value)
            AngleMode.RAD -> value
            AngleMode.GRAD -> value * PI / 200.0
        }

        /**
         * Inverse of toRadians, applied to the results of asin, acos and atan.
         */
        private fun fromRadians(value: Double) = when (angleMode) {
            AngleMode.DEG -> Math.toDegrees(value)
            AngleMode.RAD -> value
            AngleMode.GRAD -> value * 200.0 / PI
        }
    }

    private fun factorial(value: Double): Double {
        // 170 is the largest n whose factorial is finite as a Double. Fractions and negatives are
        // rejected.
        require(value >= 0.0 && value == floor(value) && value <= 170.0) {
            "Factorial requires an integer from 0 to 170"
        }
        var result = 1.0
        // For 0 and 1 the range 2..n is empty, so the result stays 1.
        for (index in 2..value.toInt()) result *= index
        return result
    }

    private fun combination(nValue: Double, rValue: Double): Double {
        val (n, originalR) = integerPair(nValue, rValue)
        // Uses C(n,r) = C(n,n-r) to shorten the loop. ncr(5,3) runs with r = 2: 1*4/1 = 4, then
        // 4*5/2 = 10, and each step stays an integer.
        val r = minOf(originalR, n - originalR)
        var result = 1.0
        for (index in 1..r) result = result * (n - r + index) / index
        return result
    }

    private fun permutation(nValue: Double, rValue: Double): Double {
        val (n, r) = integerPair(nValue, rValue)
        var result = 1.0
        // Multiplies the r descending factors n, n-1 and so on, so npr(5,2) = 5*4 = 20.
        repeat(r) { result *= n - it }
        return result
    }

    private fun integerPair(nValue: Double, rValue: Double): Pair<Int, Int> {
        // Shared check for npr and ncr: both values must be whole and non-negative, with r no
        // larger than n.
        require(nValue >= 0.0 && rValue >= 0.0 && nValue == floor(nValue) &&
            rValue == floor(rValue) && rValue <= nValue
        ) { "Use integers with 0 ≤ r ≤ n" }
        return nValue.toInt() to rValue.toInt()
    }

    private fun gcdInteger(first: Double, second: Double): Long {
        // Euclid's algorithm on absolute values: gcd(12,18) goes (12,18), (18,12), (12,6), (6,0)
        // and returns 6.
        require(first == floor(first) && second == floor(second)) { "GCD requires integers" }
        var a = abs(first.toLong())
        var b = abs(second.toLong())
        while (b != 0L) {
            val next = a % b
            a = b
            b = next
        }
        return a
    }
}
