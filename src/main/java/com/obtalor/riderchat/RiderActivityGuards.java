package com.obtalor.riderchat;

/** Pure guards for activity state transitions that must fail closed. */
final class RiderActivityGuards {
    private RiderActivityGuards() {
    }

    /** True only when the requested recipient is non-null and equals the open one. */
    static boolean sameRecipient(String requested, String currentlyOpen) {
        // A null request never matches, even when currentlyOpen is also null.
        return requested != null && requested.equals(currentlyOpen);
    }

    /**
     * A volume change is allowed only for a user-driven change in the current
     * session and generation, on the viewed room, while ready and not leaving.
     */
    static boolean canChangeVolume(
            boolean fromUser,
            boolean sessionCurrent,
            int requestSession,
            int currentSession,
            String targetRoomUid,
            String viewedRoomUid,
            boolean livekitConnected,
            boolean disconnecting
    ) {
        // Both the session flag and the numeric session must match. A null target room fails even
        // if the viewed room is null too.
        return fromUser
                && sessionCurrent
                && requestSession == currentSession
                && targetRoomUid != null
                && targetRoomUid.equals(viewedRoomUid)
                && livekitConnected
                && !disconnecting;
    }
}
