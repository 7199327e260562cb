package com.obtalor.riderchat;

/** Tracks the single owner of the P2P bench; an unclean release quarantines it. */
final class RiderP2pBenchOwnership {
    private Object owner;
    private boolean quarantined;

    /**
     * Fails while another instance owns it, or at any time after quarantine, which is never
     * lifted.
     */
    synchronized boolean acquire(Object instance) {
        if (instance == null || owner != null || quarantined) return false;
        owner = instance;
        return true;
    }

    synchronized boolean owns(Object instance) {
        return instance != null && owner == instance && !quarantined;
    }

    /**
     * Only the current owner can release. An unreusable release quarantines the bench permanently.
     */
    synchronized void release(Object instance, boolean reusable) {
        if (instance == null || owner != instance) return;
        if (!reusable) quarantined = true;
        owner = null;
    }
}
