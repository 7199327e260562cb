/*
 * A cached peer profile; photoBase64 is null when absent or over the cache's size limit.
 */
package com.obtalor.riderchat.shared.cache

data class CachedPeerProfile(
    val uid: String,
    val username: String,
    val riderId: String,
    val photoBase64: String?
)
