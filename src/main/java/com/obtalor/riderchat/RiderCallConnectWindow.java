/*
 * Tracks a 40-second window in which a call must be accepted and then connected. `start` sets the
 * deadline once. `accept` and `connected` succeed only while the window is pending, and
 * `connected` also needs a prior accept. `close` ends everything.
 */
package com.obtalor.riderchat;

/**
 * Time budget for the call connect phase: accepting and connecting are only
 * valid while the window is still pending and un-expired.
 */
final class RiderCallConnectWindow {
    static final long LIMIT_MS = 40_000L;
    private long deadline = -1;
    private boolean accepted;
    private boolean connected;
    private boolean closed;

    boolean start(long nowMs) {
        // Rejects a second start, a closed window, negative times, and times so large that adding
        // the limit would overflow.
        if (closed || deadline != -1 || nowMs < 0 || nowMs > Long.MAX_VALUE - LIMIT_MS) {
            return false;
        }
        deadline = nowMs + LIMIT_MS;
        return true;
    }

    boolean pending(long nowMs) {
        return !closed && !connected && deadline >= 0 && nowMs >= 0 && nowMs < deadline;
    }

    boolean accept(long nowMs) {
        if (!pending(nowMs)) return false;
        accepted = true;
        return true;
    }

    boolean connected(long nowMs) {
        if (!accepted || !pending(nowMs)) return false;
        connected = true;
        return true;
    }

    boolean expired(long nowMs) {
        return !closed && !connected && deadline >= 0 && nowMs >= deadline;
    }

    boolean shouldEndRemote() {
        return !closed && accepted;
    }

    void close() {
        closed = true;
    }
}
