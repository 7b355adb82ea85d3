// Stand-in for Cloud Firestore (a server, not served): a small in-memory document store with only
// the members the app calls. Snapshot listeners get the current snapshot when added and after each
// change, on the main thread; update of a missing document fails. The pairing page and the account
// cabinet that write these documents are outside the project: tests play their part through
// FirebaseFirestore.getInstance().
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    /**
     * Reads top-level keys only, whereas Firestore resolves dotted paths into nested maps.
     * getString gives null for a non-String value, where Firestore throws.
     */
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as? String
}

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun collection(path: String) = CollectionReference(this, path)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    internal fun write(path: String, data: Map<String, Any?>?) {
        val targets = synchronized(this) {
            if (data == null) documents.remove(path) else documents[path] = data
            listeners[path].orEmpty().toList()
        }
        targets.forEach { notify(path, it, data) }
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        synchronized(this) { listeners.getOrPut(path) { mutableListOf() } += listener }
        notify(path, listener, read(path))
        return ListenerRegistration { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    private fun notify(path: String, listener: EventListener<DocumentSnapshot>, data: Map<String, Any?>?) {
        val snapshot = DocumentSnapshot(data)
        mainHandler.post {
            val active = synchronized(this) { listeners[path].orEmpty().any { it === listener } }
            if (active) listener.onEvent(snapshot, null)
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun set(data: Map<String, Any?>): Task<Void> {
        db.write(path, HashMap(data))
        return Tasks.forResult(null)
    }

    /**
     * A dotted key becomes one top-level key here, whereas Firestore's update treats it as a path
     * to a nested field.
     */
    fun update(data: Map<String, Any?>): Task<Void> {
        val current = db.read(path)
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        db.write(path, current + data)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        db.write(path, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen(path, listener)
}
