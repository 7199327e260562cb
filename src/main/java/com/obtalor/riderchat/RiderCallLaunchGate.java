/*
 * Admits one call launch at a time: begin returns a fresh nonzero attempt, or 0 while another is
 * pending.
 */
package com.obtalor.riderchat;

final class RiderCallLaunchGate {
    private long generation, pending;

    long begin() {
        if (pending != 0) return 0;
        pending = ++generation;
        return pending;
    }

    boolean current(long attempt) {
        return attempt != 0 && attempt == pending;
    }

    void finish(long attempt) {
        if (current(attempt)) pending = 0;
    }

    /**
     * The generation keeps counting, so stale attempts never become current again.
     */
    void reset() {
        pending = 0;
    }
}
