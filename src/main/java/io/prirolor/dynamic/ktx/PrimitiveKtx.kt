package io.prirolor.dynamic.ktx

import java.io.IOException

/**
 * Keeps every digit between the first and last digit, up to a decimal point. "Rs 250 /-" gives
 * 250 and "1,250.99" gives 1250. A string with no digit throws StringIndexOutOfBoundsException,
 * because start is -1.
 */
val String.amount: Int
    @Throws(IOException::class)
    get() {
        val start = indexOfFirst {
            it.isDigit()
        }
        // Walks back from the end to find the last digit
        var lastIndex = lastIndex
        var end = lastIndex
        while (lastIndex >= 0) {
            lastIndex--
            if (this[end].isDigit()) {
                break
            }
            end = lastIndex
        }
        return substring(start, end + 1)
            .substringBefore('.').filter { it.isDigit() }.toInt()
    }

/**
 * Negative values also count as existing.
 */
fun isExists(value: Int) = value != 0
