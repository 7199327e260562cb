/*
 * Static checks for whether a call callback still applies to the active call, activity, user and
 * controller.
 */
package com.obtalor.riderchat;

final class RiderCallSessionGuard {
    static boolean matchesCall(String activeCallId, String requestedCallId) {
        return activeCallId != null && activeCallId.equals(requestedCallId);
    }

    static boolean current(boolean activityFinishing, String requestedUid, String currentUid,
                           Object controller, Object activeController) {
        // Controllers are compared by identity, so an equal but different instance fails.
        return !activityFinishing && requestedUid != null && requestedUid.equals(currentUid)
                && controller != null && controller == activeController;
    }

    private RiderCallSessionGuard() {}
}
