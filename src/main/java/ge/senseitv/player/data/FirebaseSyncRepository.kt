/*
 * Links a TV device to a user's Firebase data, either by email sign-in or by publishing a short
 * pairing code that another client approves. createPairingCode signs in anonymously if needed,
 * writes a pending document under the code, and listens on it until it turns approved. It then
 * hands the caller either a playlist or an owner uid. That uid feeds observeUserProfile and
 * updateFavorites, which read and write the same users document. signOut and cleanup both remove
 * the two stored listeners, and only signOut also ends the auth session.
 */
package ge.senseitv.player.data

import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.tasks.await

class FirebaseSyncRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /**
     * Before a new pairing listener is stored, the previous one is removed, so an earlier code
     * cannot fire onApproved again.
     */
    private var pairingListener: ListenerRegistration? = null
    /**
     * observeUserProfile follows the same rule: the previous profile listener is removed before a
     * new one is stored.
     */
    private var userListener: ListenerRegistration? = null
    /**
     * Pairing codes double as document ids and are drawn from SecureRandom.
     */
    private val codeRandom = SecureRandom().asKotlinRandom()

    /**
     * Returns null both when nobody is signed in and when the session is an anonymous one.
     */
    fun currentEmailUserUid(): String? =
        auth.currentUser?.takeIf { !it.isAnonymous }?.uid

    /**
     * The email is trimmed but the password is passed unchanged; any thrown error, including a
     * missing uid, is returned as a failure instead of propagating.
     */
    suspend fun signInWithEmail(email: String, password: String): Result<String> {
        return try {
            val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
            val uid = result.user?.uid ?: error("User UID missing")
            Result.success(uid)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun createPairingCode(onApproved: (PairingResult) -> Unit): Result<String> {
        return try {
            // An existing session, anonymous or email, is reused, so its uid becomes tvUid.
            if (auth.currentUser == null) auth.signInAnonymously().await()
            val tvUid = auth.currentUser?.uid ?: error("Anonymous auth failed")
            // The upper bound is exclusive, so codes run from 100000 to 999998 and always have six
            // digits.
            val code = codeRandom.nextInt(100000, 999999).toString()
            val now = System.currentTimeMillis()
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)
            // expiresAt is 10 * 60 * 1000 = 600000 ms, ten minutes, after createdAt.
            val payload = hashMapOf<String, Any>(
                "tvUid" to tvUid,
                "deviceName" to deviceName.ifBlank { "Android TV Box" },
                "status" to "pending",
                "createdAt" to now,
                "expiresAt" to (now + 10 * 60 * 1000L)
            )

            val docRef: DocumentReference = db.collection("pairing_codes").document(code)
            docRef.set(payload).await()

            pairingListener?.remove()
            // The error argument is ignored; deleting the document later triggers one more
            // snapshot, which the exists check drops.
            pairingListener = docRef.addSnapshotListener { snap, _ ->
                if (snap == null || !snap.exists()) return@addSnapshotListener
                if (snap.getString("status") == "approved") {
                    // A manual playlist with a non-blank url wins over ownerUid; without one,
                    // control falls through to the account link.
                    val manualMap = snap.get("manualPlaylist") as? Map<*, *>
                    if (manualMap != null) {
                        val url = manualMap["url"] as? String ?: ""
                        if (url.isNotBlank()) {
                            onApproved(
                                PairingResult.ManualPlaylist(
                                    PlaylistSource(
                                        name = (manualMap["name"] as? String).orEmpty().ifBlank { "Paired Playlist" },
                                        tvM3uUrl = url,
                                        epgUrl = (manualMap["epgUrl"] as? String).orEmpty()
                                    )
                                )
                            )
                            docRef.delete()
                            return@addSnapshotListener
                        }
                    }

                    val ownerUid = snap.getString("ownerUid")
                    // An approved document with neither a usable url nor an ownerUid leaves the
                    // listener waiting for a later change.
                    if (!ownerUid.isNullOrBlank()) {
                        onApproved(PairingResult.LinkedAccount(ownerUid))
                        docRef.delete()
                    }
                }
            }

            Result.success(code)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    fun observeUserProfile(
        ownerUid: String,
        onUpdate: (SyncedUserProfile) -> Unit,
        onRevoked: () -> Unit
    ) {
        userListener?.remove()
        userListener = db.collection("users").document(ownerUid).addSnapshotListener { snap, err ->
            if (err != null) {
                // Any listener error is reported as revocation, while a missing document is only
                // skipped.
                onRevoked()
                return@addSnapshotListener
            }
            if (snap == null || !snap.exists()) {
                return@addSnapshotListener
            }

            // Non-string entries are dropped and duplicates collapse; a missing or wrongly typed
            // field yields an empty set.
            val favs = (snap.get("favs") as? List<*>)?.filterIsInstance<String>()?.toSet().orEmpty()
            val hidden = (snap.get("hidden") as? List<*>)?.filterIsInstance<String>()?.toSet().orEmpty()

            onUpdate(
                SyncedUserProfile(
                    ownerUid = ownerUid,
                    email = snap.getString("email").orEmpty(),
                    login = snap.getString("login").orEmpty(),
                    pass = snap.getString("pass").orEmpty(),
                    region = snap.getString("region") ?: "Europe",
                    server = snap.getString("server") ?: "auto",
                    favs = favs,
                    hidden = hidden
                )
            )
        }
    }

    suspend fun updateFavorites(ownerUid: String, favs: Set<String>) {
        try {
            // update requires the document to exist; that failure, like any other, ends in the
            // catch below.
            db.collection("users").document(ownerUid).update(
                mapOf(
                    "favs" to favs.toList(),
                    "updatedAt" to System.currentTimeMillis()
                )
            ).await()
        } catch (_: Throwable) {
            // Failures are ignored; the update is best effort.
        }
    }

    fun signOut() {
        pairingListener?.remove()
        userListener?.remove()
        auth.signOut()
    }

    /**
     * Unlike signOut, this keeps the Firebase session, so a later call can reuse it.
     */
    fun cleanup() {
        pairingListener?.remove()
        userListener?.remove()
    }
}
