// Stand-in for Firebase Auth (a sign-in service, not served): an in-process session with only the
// members the app calls. It refuses a blank email or password, as the real one does, and gives the
// same uid for the same email; there is no password check.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String, val isAnonymous: Boolean)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * This makes a new random uid on every call, whereas Firebase returns the anonymous user
     * already signed in. The task also comes back already complete.
     */
    fun signInAnonymously(): Task<AuthResult> =
        signedIn(FirebaseUser(UUID.randomUUID().toString(), isAnonymous = true))

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isBlank() || password.isBlank()) {
            return Tasks.forException(IllegalArgumentException("Given String is empty or null"))
        }
        val uid = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString()
        return signedIn(FirebaseUser(uid, isAnonymous = false))
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
