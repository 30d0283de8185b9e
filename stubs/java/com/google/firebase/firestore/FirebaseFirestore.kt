// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served on Maven Central): a
// database this app may not read. Every document read is refused (PERMISSION_DENIED), so the licence keys
// document keys/app is never handed out; every collection query lists no documents, so the staff list is
// empty.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    /** Nothing is cached locally, so there is nothing to clear. */
    fun clearPersistence(): Task<Void> = Tasks.forResult(null)

    companion object {
        private val default by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = default
    }
}

class CollectionReference internal constructor(val path: String) {

    fun document(documentPath: String): DocumentReference = DocumentReference("$path/$documentPath")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(emptyList()))
}

class DocumentReference internal constructor(val path: String) {

    fun get(): Task<DocumentSnapshot> = Tasks.forException(
        FirebaseFirestoreException(
            "PERMISSION_DENIED: Missing or insufficient permissions.",
            FirebaseFirestoreException.Code.PERMISSION_DENIED
        )
    )
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?) {

    fun getString(field: String): String? = data?.get(field) as String?
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { OK, PERMISSION_DENIED }
}
