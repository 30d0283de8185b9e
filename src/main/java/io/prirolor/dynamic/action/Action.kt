/*
 * Reports user actions to Firebase Analytics and turns raw numbers into coarse bucket labels used
 * as parameter values. logEvent takes an ActionEvent and its params, builds a string map for a
 * local message and a Bundle for Firebase, then sends the event under its title. The range helpers
 * hold no shared state. Each maps a count, strength, duration, export share or slider change onto
 * a fixed label, with a fallback label for values outside every bucket.
 */
package io.prirolor.dynamic.action

import android.os.Bundle
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.nextDown

object Action {
    /**
     * Each param's value is turned into a string with toString, and a repeated name keeps its last
     * value in both the map and the Bundle.
     */
    fun logEvent(event: ActionEvent, vararg params: ActionParam) {
        val name = event.title
        val paramsMap = params.toMap()
        val paramsBundle = params.toBundle()

        localLog(event, paramsMap)
        Firebase.analytics.logEvent(name, paramsBundle)
    }

    private fun localLog(event: ActionEvent, params: Map<String, String>) {
        var message = ""
        params.forEach { message += "${it.key}${it.value} | " }
        message.dropLast(2)
    }

    /**
     * Returns null rather than an empty Bundle when there are no params, so the event is sent with
     * no parameters.
     */
    private fun Array<out ActionParam>.toBundle() : Bundle? {
        return if (isEmpty()) null else
            Bundle().apply { forEach { putString(it.name, it.value.toString()) } }
    }

    private fun Array<out ActionParam>.toMap() : Map<String, String> {
        return if (isEmpty()) mapOf() else
            mutableMapOf<String, String>().apply { this@toMap.forEach { put(it.name, it.value.toString()) } }
    }

    /**
     * Negative counts match no range and give "-1". For example, 7 gives "6–10" and 25 gives
     * ">20".
     */
    fun getBatchRange(value: Int): String {
        return when (value) {
            0-> "0"
            1 -> "1"
            in 2..5 -> "2-5"
            in 6..10 -> "6–10"
            in 11..20 -> "11-20"
            in 21..Int.MAX_VALUE -> ">20"
            else -> "-1"
        }
    }

    /**
     * With separate80 true, 80 gets its own label and its neighbours become 61–79 and 81–99;
     * otherwise 80 falls in 61–80. Exact 0 and 100 are matched first, so ">100" only covers values
     * above 100, and a negative gives e.g. "NoN:-5".
     */
    fun getStrengthRange(value: Int, separate80: Boolean): String {
        if (separate80) {
            when (value) {
                0 -> return "0"
                80 -> return "80"
                100 -> return "100"
                in 1..20 -> return "1–20"
                in 21..40 -> return "21–40"
                in 41..60 -> return "41–60"
                in 61..79 -> return "61–79"
                in 81..99 -> return "81–99"
                in 100..Int.MAX_VALUE -> return ">100"
                else -> return "NoN:" + value.toString()
            }
        } else {
            when (value) {
                0 -> return "0"
                100 -> return "100"
                in 1..20 -> return "1–20"
                in 21..40 -> return "21–40"
                in 41..60 -> return "41–60"
                in 61..80 -> return "61–80"
                in 81..99 -> return "81–99"
                in 100..Int.MAX_VALUE -> return ">100"
                else -> return "NoN:" + value.toString()
            }
        }
    }

    fun getDurationRange(mls: Long): String {
        // toSeconds truncates, so 15999 ms gives 15 and lands in "0-15 sec"; a negative duration
        // falls through to the NoN label.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(mls)

        return when (seconds) {
            in 0..15 -> "0-15 sec"
            in 16..30 -> "16-30 sec"
            in 31..60 -> "31-60 sec"
            in 61..120 -> "61-120 sec"
            in 121..300 -> "121-300 sec"
            in 301..Long.MAX_VALUE -> "300+ sec"
            else -> "NoN:" + seconds.toString()
        }
    }

    fun getExportRange(itemsSize: Int, selectedSize: Int): String {
        // The share of selected items as a percentage, e.g. 3 of 10 gives 30f and "21–40%". If
        // itemsSize is 0, the result is Infinity or NaN, which lies in no range, so "-1" is
        // returned.
        val rawValue = selectedSize * (100f / itemsSize)

        // The ranges share their end points and the first match wins, so exactly 20f gives "0–20%"
        // and 40f gives "21–40%".
        return when (rawValue) {
            in 0f..20f -> "0–20%"
            in 20f..40f -> "21–40%"
            in 40f..60f -> "41–60%"
            in 60f..80f -> "61–80%"
            in 80f..100f.nextDown() -> "81–99%"
            // Reached only for exactly 100f, because the range above stops one float below 100.
            100f -> "100%"
            in 100f..Float.MAX_VALUE -> ">100"
            else -> "-1"
        }
    }

    fun getDiff(enabled: Boolean, old: Int, changes: Int): String {
        // The sign of diff picks the prefix and its absolute value picks the bucket. For example,
        // old 50 and changes 20 give diff -30 and "-21–40".
        return if (!enabled || old == changes) {
            "default"
        } else {
            val diff = changes - old
            val absDiff = abs(diff)

            (if (diff > 0) "+" else "-") +
            when (absDiff) {
                in 1..20 -> "1–20"
                in 21..40 -> "21–40"
                in 41..60 -> "41–60"
                in 61..80 -> "61–80"
                in 81..100 -> "81–99"
                in 101..Int.MAX_VALUE -> ">100"
                else -> "NoN:$diff"
            }
        }
    }
}
