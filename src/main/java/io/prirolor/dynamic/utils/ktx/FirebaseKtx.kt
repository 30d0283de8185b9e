/*
 * Awaits a Play services Task for up to 10 seconds and wraps the value, any failure, or a timeout
 * in an AppResult.
 */
package io.prirolor.dynamic.utils.ktx

import com.google.android.gms.tasks.Task

import io.prirolor.shared.models.AppResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

suspend fun <T> Task<T>.awaitResult(): AppResult<T> {
    return try {
        val result = withTimeout(10_000L) { await() }
        AppResult.success(result)
    } catch (e: Exception) {
        // Plain cancellation is rethrown so the caller's cancellation still propagates, while a
        // timeout becomes an error result.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        AppResult.error(throwable = e)
    }
}
