package ge.senseitv.player.data

/**
 * დაწყვილების ორი გზა:
 *
 *  A) დაკავშირებული ანგარიში → ownerUid.
 *  B) ხელით ჩაწერილი M3U url-ები → PlaylistSource.
 */
sealed class PairingResult {
    /**
     * Exactly one pairing mode applies, so `when` over these is exhaustive.
     */
    data class LinkedAccount(val ownerUid: String) : PairingResult()
    data class ManualPlaylist(val source: PlaylistSource) : PairingResult()
}
