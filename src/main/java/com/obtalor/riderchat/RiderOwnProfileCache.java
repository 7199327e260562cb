/*
 * Holds cached profile counts and bio text for one account, and resets them to -1 and empty text
 * whenever the owning account changes.
 */
package com.obtalor.riderchat;

/** Protected private-profile cache state for one Firebase account. */
final class RiderOwnProfileCache {
    private String uid = "";
    int cachedLikeCount = -1, cachedFriendCount = -1, cachedOnlineCount = -1, cachedStatusLikeCount = -1;
    String cachedBioText = "";

    /**
     * A null or different owner clears every value first; e.g. ensure("a") then ensure("b") resets
     * the cache and stores "b".
     */
    void ensure(String owner) {
        if (owner == null || !owner.equals(uid)) { clear(); uid = owner == null ? "" : owner; }
    }

    void clear() {
        uid = "";
        cachedLikeCount = -1; cachedFriendCount = -1; cachedOnlineCount = -1; cachedStatusLikeCount = -1; cachedBioText = "";
    }
}
