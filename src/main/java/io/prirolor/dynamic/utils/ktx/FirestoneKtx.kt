/*
 * Fetches a Firestore document or collection with a 10-second limit and returns an AppResult,
 * treating an empty result, a failure, or a timeout as an error. Plain coroutine cancellation is
 * rethrown instead.
 */
package io.prirolor.dynamic.utils.ktx

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

import io.prirolor.shared.models.AppResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

suspend fun DocumentReference.awaitResult(): AppResult<Map<String, Any>> {
    return try {
        // Data is null when the document does not exist, so this throw sends the missing-document
        // case into the catch block as an error result.
        val result = withTimeout(10_000L) { get().await().data } ?: throw RuntimeException("Failed to map firestone response")
        AppResult.success(result)
    } catch (e: Exception) {
        // A timeout becomes an error, but any other cancellation is rethrown so the coroutine
        // still stops.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        AppResult.error(throwable = e)
    }
}

suspend fun CollectionReference.awaitResult(): AppResult<List<DocumentSnapshot>> {
    return try {
        val result = withTimeout(10_000L) { get().await().documents }
        // An empty collection is reported as an error, so a success result always holds at least
        // one snapshot.
        when (result.isNotEmpty()) {
            true -> AppResult.success(result)
            false -> AppResult.error(throwable = RuntimeException("Documents is empty"))
        }
    } catch (e: Exception) {
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        AppResult.error(throwable = e)
    }
}
