package com.obtalor.riderchat;

/** Invalidates callbacks from an authenticated session when it ends. */
final class RiderSessionScope {
    private long generation;

    long ticket() { return generation; }

    /**
     * Every ticket handed out before this call stops matching.
     */
    void invalidate() { generation++; }

    /**
     * A ticket matches only when the uid is the same and the generation is unchanged. A null owner
     * never matches.
     */
    boolean matches(String owner, String currentUid, long ticket) {
        return owner != null && owner.equals(currentUid) && ticket == generation;
    }
}
