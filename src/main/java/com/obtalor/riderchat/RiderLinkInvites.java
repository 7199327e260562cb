package com.obtalor.riderchat;

import android.net.Uri;

import java.util.Collections;

/**
 * Reads the links the app shares: room invites (https://invites.example/invite/?room=<roomId>,
 * built by RiderRoomInviteController.shareInvitation) and profiles (riderchat://profile/<riderId>,
 * built by RiderProfileScreen.showProfileShare), and joins the room of an invite.
 */
final class RiderLinkInvites {
    private final MainActivity host;

    RiderLinkInvites(MainActivity host) { this.host = host; }

    /** Room ids are device-made UUIDs, the only form a link may carry. */
    static boolean validInvitationId(String roomId) {
        return roomId != null && roomId.matches("[a-f0-9-]{36}");
    }

    /** The room id of an invite link, or null for any other link (a missed-call link included). */
    static String invitationRoom(Uri data) {
        if (data == null || !"https".equals(data.getScheme()) || !"invites.example".equals(data.getHost())
                || !data.getPathSegments().equals(Collections.singletonList("invite"))) return null;
        String roomId = data.getQueryParameter("room");
        return validInvitationId(roomId) ? roomId : null;
    }

    /** The rider ID of a profile link, or null. */
    static String profileRiderId(Uri data) {
        if (data == null || !"riderchat".equals(data.getScheme()) || !"profile".equals(data.getHost())
                || data.getPathSegments().size() != 1) return null;
        String riderId = RiderUiValues.normalizeRiderId(data.getPathSegments().get(0));
        return RiderUiValues.validRiderId(riderId) ? riderId : null;
    }

    /**
     * Signed out, the invite waits in pendingInvite for after sign-in. Signed in, a room that is
     * still public is offered to join; closed and hidden rooms are never opened by a link. A typed
     * invite code kept in pendingInvite goes on to code redemption.
     */
    void acceptInvitation(String roomId) {
        if (!validInvitationId(roomId)) { host.roomInvites.redeemInvite(roomId, null); return; }
        String uid = host.myUid();
        if (uid == null) { host.pendingInvite = roomId; host.showLogin(); return; }
        host.pendingInvite = null;
        if (roomId.equals(host.voiceState.voiceRoomId)) {
            host.message("Zaten bu odadasın.");
            host.displayRoom(roomId, host.voiceState.voiceRoomName);
            return;
        }
        if (RiderPenalties.block(host, "room")) return;
        host.database().collection("rooms").document(roomId).get().addOnSuccessListener(room -> {
            if (!uid.equals(host.myUid()) || host.isFinishing()) return;
            String name = room.getString("name");
            String visibility = room.getString("visibility");
            if (!room.exists() || name == null || (visibility != null && !"public".equals(visibility))) {
                host.message("Davet edilen oda artık erişilebilir değil.");
                return;
            }
            host.showThemedChoices(name, new String[]{"Davetle Katıl"}, new int[]{RiderNavIcon.ROOMS}, -1,
                    true, choice -> { if (uid.equals(host.myUid())) host.joinRoom(roomId, name); });
        }).addOnFailureListener(error -> host.message(host.errorText(error)));
    }
}
