/*
 * Tracks one outstanding credential request at a time with a serial ticket and a 15 s reply limit,
 * and works out when the next fetch is due from the accepted window. Any rejected reply, timeout
 * or expired window closes it for good.
 */
package com.obtalor.riderchat;

final class RiderP2pTurnRenewal {
    private final RiderP2pTurnWindow window; private long serial, requestStart = -1; private boolean pending, initialized, closed;
    RiderP2pTurnRenewal(String callId) { window = new RiderP2pTurnWindow(callId); }
    long begin(long now) {
        if (closed || pending || now < 0) return -1; if (initialized && !window.valid(now)) { close(); return -1; }
        // Tickets start at 1 and increase, so `accept` can reject a reply that answers an older
        // request.
        if (initialized && !window.renewalDue(now)) return -1; pending = true; requestStart = now; return ++serial;
    }
    boolean accept(long ticket, String callId, long issuedAt, long expiresAt, long receivedAt) {
        if (closed || !pending || ticket != serial) return false;
        // A reply must arrive within 15 s of the request and carry a newer, valid credential window.
        if (receivedAt < requestStart || receivedAt - requestStart >= 15000L ||
            (initialized && !window.valid(receivedAt)) || !window.accept(callId, issuedAt, expiresAt, requestStart, receivedAt)) { close(); return false; }
        initialized = true; pending = false; return true;
    }
    long nextDelay(long now) {
        if (closed) return -1; if (initialized && !window.valid(now)) { close(); return -1; }
        // A clock reading earlier than the request start, or no time left, closes the renewal.
        if (pending) { long left = 15000L - (now - requestStart); if (now < requestStart || left <= 0) { close(); return -1; }
            return initialized ? Math.min(left, window.remainingMs(now)) : left; }
        // Renewal is due 60 s before the deadline: 240000 ms remaining gives 180000; before any
        // accepted window the delay is 0.
        return initialized ? Math.max(0, window.remainingMs(now) - 60000L) : 0;
    }
    boolean closed() { return closed; } void close() { closed = true; pending = false; }
}
