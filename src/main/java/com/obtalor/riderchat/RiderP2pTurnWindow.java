/*
 * Holds the local deadline of the newest accepted credential window for one call id. Each accepted
 * window must be issued later and extend past the previous deadline.
 */
package com.obtalor.riderchat;

final class RiderP2pTurnWindow {
    private final String callId; private long issued = -1, deadline = -1;
    RiderP2pTurnWindow(String callId) { this.callId = callId; }
    synchronized boolean accept(String id, long issuedAt, long expiresAt, long requestedAt, long receivedAt) {
        // `issuedAt` and `expiresAt` are seconds; a lifetime over 300 s is rejected.
        if (callId == null || !callId.equals(id) || issuedAt < 0 || issuedAt <= issued || expiresAt <= issuedAt || expiresAt - issuedAt > 300 ||
            requestedAt < 0 || receivedAt < requestedAt) return false;
        // Lifetime is measured from the local request time, less one second of skew.
        long usable = (expiresAt - issuedAt) * 1000 - 1000L;
        if (requestedAt > Long.MAX_VALUE - usable) return false;
        // Example: issued 1000, expires 1300 gives 299000 ms usable; requested at 50000 gives
        // deadline 349000, which received at 52000 leaves 297000 ms, above the 10 s minimum.
        long local = requestedAt + usable;
        if (local - receivedAt <= 10000L || local <= deadline) return false;
        issued = issuedAt; deadline = local; return true;
    }
    synchronized long remainingMs(long now) { return valid(now) ? deadline - now : 0; }
    synchronized boolean valid(long now) { return now >= 0 && deadline > now; }
    /**
     * The window is due for renewal once 60 s or less remain.
     */
    synchronized boolean renewalDue(long now) { return valid(now) && deadline - now <= 60000L; }
}
