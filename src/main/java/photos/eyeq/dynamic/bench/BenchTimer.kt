/*
 * Measures elapsed SystemClock uptime in milliseconds with two marks: start() sets the function
 * mark and the lap mark, fetchTime returns the lap time and restarts the lap, and functionTime
 * returns time since start().
 */
package photos.eyeq.dynamic.bench

import android.os.SystemClock

internal class BenchTimer {
    private var startTime = SystemClock.uptimeMillis()
    private var funTime = SystemClock.uptimeMillis()
    fun start() {
        funTime = SystemClock.uptimeMillis()
        resetTimer()
    }

    val fetchTime: Long
        get() {
            val endTime = SystemClock.uptimeMillis()
            val total = endTime - startTime
            resetTimer()
            return total
        }

    /**
     * Reading this also restarts the lap, so a later fetchTime counts from here.
     */
    val functionTime: Long
        get() {
            resetTimer()
            return SystemClock.uptimeMillis() - funTime
        }

    private fun resetTimer() {
        startTime = SystemClock.uptimeMillis()
    }
}
