/*
 * Process-wide memory cache of friend id lists and peer profiles, each in an insertion-ordered map
 * used as an LRU. Re-inserting an entry moves it to the end, and eviction removes entries from the
 * front. photoChars must change on every profile insert and removal.
 */
package com.obtalor.riderchat.shared.cache

import kotlin.jvm.JvmStatic

object RiderUiCache {
    private const val MAX_PEERS = 96
    private const val MAX_PHOTO_CHARS = 1_500_000L
    private val friendIdsByUser = linkedMapOf<String, List<String>>()
    private val peerProfiles = linkedMapOf<String, CachedPeerProfile>()
    /**
     * Running total of photo string lengths across cached profiles, checked against
     * MAX_PHOTO_CHARS.
     */
    private var photoChars = 0L

    @JvmStatic
    fun getCachedFriends(uid: String): List<String>? = friendIdsByUser[uid]

    @JvmStatic
    fun putCachedFriends(uid: String, peers: Collection<String>) {
        friendIdsByUser.remove(uid)
        friendIdsByUser[uid] = peers.toList()
        // Only two users' lists are kept; for example, putting A, B, then C evicts A.
        while (friendIdsByUser.size > 2) friendIdsByUser.remove(friendIdsByUser.keys.first())
    }

    @JvmStatic
    fun getPeerProfile(peerUid: String): CachedPeerProfile? =
        peerProfiles.remove(peerUid)?.also { peerProfiles[peerUid] = it }

    @JvmStatic
    fun putPeerProfile(peerUid: String, username: String, riderId: String, photoBase64: String?) {
        val old = peerProfiles.remove(peerUid)
        photoChars -= (old?.photoBase64?.length ?: 0).toLong()
        // An oversized photo is dropped, but the profile is still cached without it.
        val photo = photoBase64?.takeIf { it.length <= MAX_PHOTO_CHARS }
        peerProfiles[peerUid] = CachedPeerProfile(peerUid, username, riderId, photo)
        photoChars += (photo?.length ?: 0).toLong()
        // The new entry sits last and its photo is within the limit, so eviction removes older
        // profiles first.
        while (peerProfiles.size > MAX_PEERS || photoChars > MAX_PHOTO_CHARS) {
            val removed = peerProfiles.remove(peerProfiles.keys.first())
            photoChars -= (removed?.photoBase64?.length ?: 0).toLong()
        }
    }

    @JvmStatic
    fun clearAll() {
        friendIdsByUser.clear()
        peerProfiles.clear()
        photoChars = 0
    }
}
