/*
 * Holds navigation targets taken from push-notification intents until the activity can open them.
 * captureDirectPush validates the extras for each kind, tags the pending route with the recipient
 * uid, clears routes tagged for a different uid and strips consumed extras from the intent. save
 * and restore carry the routes through the saved-instance Bundle only while that recipient matches
 * the current user. openPendingDirectPush opens at most one route per call, trying in order a
 * mention-style scope, a group room call, a premium sender, then a direct message or room invite.
 */
package com.obtalor.riderchat;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Objects;

final class RiderPushNavigation {
    private final MainActivity host;
    /**
     * The uid every pending route belongs to; routes are discarded when it stops matching the
     * signed-in user.
     */
    private String recipient;
    private String pendingDirectSenderUid;
    private String pendingPremiumSenderUid;
    private boolean pendingPremiumRequest;
    private String pendingRoomInviteId;
    private String pendingGroupRoom;
    private String pendingGroupCall;
    private String pendingMentionScope;
    private String pendingMentionId;
    private String pendingMentionSender;

    RiderPushNavigation(MainActivity host) {
        this.host = host;
    }

    void restore(Bundle state) {
        if (state == null) return;
        // A stored route for another account is ignored, leaving all fields at their defaults.
        if (!RiderNotificationOwner.matches(state.getString("pending_push_recipient_uid"), host.myUid())) return;
        recipient = state.getString("pending_push_recipient_uid");
        pendingDirectSenderUid = state.getString("pending_push_sender_uid");
        pendingPremiumSenderUid = state.getString("pending_premium_push_sender_uid");
        pendingPremiumRequest = state.getBoolean("pending_premium_request");
        pendingRoomInviteId = state.getString("pending_push_room_invite_id");
        pendingGroupRoom = state.getString("pending_group_room");
        pendingGroupCall = state.getString("pending_group_call");
        pendingMentionScope = state.getString("pending_mention_scope");
        pendingMentionId = state.getString("pending_mention_id");
        pendingMentionSender = state.getString("pending_mention_sender");
    }

    void save(Bundle state) {
        if (!RiderNotificationOwner.matches(recipient, host.myUid())) return;
        state.putString("pending_push_recipient_uid", recipient);
        state.putString("pending_push_sender_uid", pendingDirectSenderUid);
        state.putString("pending_premium_push_sender_uid", pendingPremiumSenderUid);
        state.putBoolean("pending_premium_request", pendingPremiumRequest);
        state.putString("pending_push_room_invite_id", pendingRoomInviteId);
        state.putString("pending_group_room", pendingGroupRoom);
        state.putString("pending_group_call", pendingGroupCall);
        state.putString("pending_mention_scope", pendingMentionScope);
        state.putString("pending_mention_id", pendingMentionId);
        state.putString("pending_mention_sender", pendingMentionSender);
    }

    /**
     * Resets only the routes held here; the activity's own pending fields are cleared by
     * clearPendingSessionNavigation.
     */
    void clearPrivateRoutes() {
        recipient = null;
        pendingDirectSenderUid = null;
        pendingPremiumSenderUid = null;
        pendingPremiumRequest = false;
        pendingRoomInviteId = null;
        pendingGroupRoom = null;
        pendingGroupCall = null;
        pendingMentionScope = null;
        pendingMentionId = null;
        pendingMentionSender = null;
    }

    void captureDirectPush(Intent intent) {
        if (intent == null) return;
        String kind = intent.getStringExtra("kind");
        if ("friend_request".equals(kind)) {
            String uid = intent.getStringExtra("recipientUid");
            String targetId = intent.getStringExtra("targetId");
            if (RiderNotificationOwner.matches(uid, host.myUid())
                    && targetId != null && targetId.matches("[A-Za-z0-9_-]{1,128}")) {
                // A push for a different recipient first wipes routes captured for the previous
                // one.
                if (!uid.equals(recipient)) clearPrivateRoutes();
                recipient = uid;
                pendingMentionScope = "friendRequests";
                pendingMentionId = targetId;
                pendingMentionSender = null;
            }
            // The extras are removed even when validation failed, so reading the same intent again
            // finds no kind and returns early.
            intent.removeExtra("kind");
            intent.removeExtra("targetId");
            return;
        }
        if ("group_invite".equals(kind) || "group_added".equals(kind)) {
            String uid = intent.getStringExtra("recipientUid");
            String targetId = intent.getStringExtra("targetId");
            if (RiderNotificationOwner.matches(uid, host.myUid())
                    && targetId != null && targetId.matches("[A-Za-z0-9]{20}")) {
                if (!uid.equals(recipient)) clearPrivateRoutes();
                recipient = uid;
                pendingMentionScope = "group_added".equals(kind) ? "groupAdded" : "groupInvites";
                pendingMentionId = targetId;
                pendingMentionSender = null;
            }
            intent.removeExtra("kind");
            intent.removeExtra("targetId");
            return;
        }
        if ("mention".equals(kind) || "group_message".equals(kind)) {
            String uid = intent.getStringExtra("recipientUid");
            String scope = intent.getStringExtra("scope");
            String targetId = intent.getStringExtra("targetId");
            String senderUid = intent.getStringExtra("senderUid");
            if (RiderNotificationOwner.matches(uid, host.myUid())
                    && scope != null && targetId != null
                    && targetId.matches("[A-Za-z0-9]{20}|[a-f0-9-]{36}")
                    && senderUid != null && senderUid.matches("[A-Za-z0-9_-]{1,128}")) {
                if (!uid.equals(recipient)) clearPrivateRoutes();
                recipient = uid;
                pendingMentionScope = scope;
                pendingMentionId = targetId;
                pendingMentionSender = senderUid;
            }
            intent.removeExtra("kind");
            intent.removeExtra("targetId");
            return;
        }
        if ("group_room".equals(kind)) {
            String uid = intent.getStringExtra("recipientUid");
            String groupId = intent.getStringExtra("groupId");
            String callId = intent.getStringExtra("targetId");
            if (RiderNotificationOwner.matches(uid, host.myUid())
                    && groupId != null && groupId.matches("[A-Za-z0-9]{20}")
                    && callId != null && callId.matches("[a-f0-9-]{36}")) {
                if (!uid.equals(recipient)) clearPrivateRoutes();
                recipient = uid;
                pendingGroupRoom = groupId;
                pendingGroupCall = callId;
            }
            intent.removeExtra("kind");
            intent.removeExtra("targetId");
            return;
        }
        boolean accept = "accept_room_invite".equals(kind);
        // Any other kind, including none, leaves the intent untouched.
        if (!accept && !"message".equals(kind) && !"invite".equals(kind)
                && !"premium_message".equals(kind) && !"premium_request".equals(kind)) return;
        String uid = intent.getStringExtra("recipientUid");
        // For a push addressed to someone else, all four routing extras including recipientUid are
        // stripped and nothing is stored.
        if (!RiderNotificationOwner.matches(uid, host.myUid())) {
            intent.removeExtra("kind");
            intent.removeExtra("senderUid");
            intent.removeExtra("targetId");
            intent.removeExtra("recipientUid");
            return;
        }
        if (!uid.equals(recipient)) clearPrivateRoutes();
        recipient = uid;
        if ("premium_message".equals(kind) || "premium_request".equals(kind)) {
            String senderUid = intent.getStringExtra("senderUid");
            // Premium extras are only consumed when the sender id passes; premium_request marks
            // the route to open the request inbox instead of a chat.
            if (senderUid != null && senderUid.matches("[a-zA-Z0-9_-]{1,128}")) {
                pendingPremiumSenderUid = senderUid;
                pendingPremiumRequest = "premium_request".equals(kind);
                intent.removeExtra("kind");
                intent.removeExtra("senderUid");
                intent.removeExtra("targetId");
            }
            return;
        }
        if (!"message".equals(kind) && !"invite".equals(kind) && !accept) return;
        if (accept) {
            // Accepting an invite is honoured only when the intent was sent to this package's
            // RoomInviteEntry component and recipientUid equals the current uid exactly.
            ComponentName target = intent.getComponent();
            if (target == null || !target.getClassName().equals(
                    host.getPackageName() + ".RoomInviteEntry")
                    || !Objects.equals(host.myUid(), intent.getStringExtra("recipientUid"))) return;
        }
        String senderUid = intent.getStringExtra("senderUid");
        // Direct senders may be up to 160 characters, longer than the 128 allowed for other kinds.
        if (senderUid != null && senderUid.matches("[a-zA-Z0-9_-]{1,160}")) {
            pendingDirectSenderUid = senderUid;
            // Only the accept kind carries an invite id; a plain message or invite opens the
            // conversation instead.
            pendingRoomInviteId = accept ? intent.getStringExtra("targetId") : null;
            intent.removeExtra("kind");
            intent.removeExtra("senderUid");
            intent.removeExtra("targetId");
        }
    }

    void clearPendingSessionNavigation() {
        clearPrivateRoutes();
        host.pendingInvite = null;
        host.pendingProfileRiderId = null;
        host.restoreRoomId = null;
        host.restoreRoomName = null;
    }

    void openPendingDirectPush() {
        // If the signed-in user changed since capture, every pending route is dropped rather than
        // opened.
        if (!RiderNotificationOwner.matches(recipient, host.myUid())) {
            clearPrivateRoutes();
            return;
        }
        // Each field is cleared before openMention, so a re-entrant call cannot open the same
        // mention twice.
        if (pendingMentionScope != null && !host.riderMode && host.resumed && host.username != null && !host.username.trim().isEmpty()) {
            String pendingScope = pendingMentionScope;
            String pendingId = pendingMentionId;
            String pendingSender = pendingMentionSender;
            pendingMentionScope = null;
            pendingMentionId = null;
            pendingMentionSender = null;
            host.openMention(pendingScope, pendingId, pendingSender);
            return;
        }
        if (pendingGroupRoom != null && host.resumed && host.username != null && !host.username.trim().isEmpty()) {
            String groupId = pendingGroupRoom;
            String callId = pendingGroupCall;
            String me = host.myUid();
            int version = host.screenVersion;
            pendingGroupRoom = null;
            pendingGroupCall = null;
            // Reads from the server, so membership and the active call are checked against current
            // data before joining.
            host.database().collection("socialGroups").document(groupId)
                    .get(OracleDatabase.Source.SERVER).addOnSuccessListener(snapshot -> {
                        // Ignores the result if the screen changed or another user signed in
                        // meanwhile.
                        if (!host.onScreen(version) || !me.equals(host.myUid())) return;
                        Object pendingMembers = snapshot.get("members");
                        // The user must still be a member and the group's active call must have
                        // the same id and mode "room"; otherwise the call is reported as ended.
                        if (!(pendingMembers instanceof List)
                                || !((List<?>) pendingMembers).contains(me)
                                || !callId.equals(RiderSocialGroups.activeCallId(snapshot))
                                || !"room".equals(RiderSocialGroups.activeCallField(snapshot, "mode"))) {
                            host.message(RiderLanguage.t("Bu görüşme sona erdi."));
                            return;
                        }
                        // For group g and call c the room id is "group-g-c".
                        String roomId = "group-" + groupId + "-" + callId;
                        host.displayRoom(roomId, snapshot.getString("name"));
                        host.joinWithCallPermission(roomId, snapshot.getString("name"));
                    }).addOnFailureListener(error ->
                            host.message(RiderLanguage.t("Grup odası açılamadı.")));
            return;
        }
        if (!host.riderMode && pendingPremiumSenderUid != null
                && host.myUid() != null && host.resumed) {
            String senderUid = pendingPremiumSenderUid;
            String me = host.myUid();
            int version = host.screenVersion;
            long ticket = host.socialTicket();
            boolean pendingRequest = pendingPremiumRequest;
            pendingPremiumSenderUid = null;
            pendingPremiumRequest = false;
            // A premium request goes to the request inbox without any lookup.
            if (pendingRequest) {
                RiderMessageRequests.openInbox(host);
                return;
            }
            // An existing friendship document for the pair opens normal direct messages; otherwise
            // the message-request chat opens.
            host.database().collection("friendships").document(MainActivity.pairId(host.myUid(), senderUid))
                    .get().addOnCompleteListener(task -> {
                        if (!host.socialCurrent(me, ticket) || !host.onScreen(version)) return;
                        if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                            host.showDirectMessages(senderUid, host::showInbox);
                        } else {
                            RiderMessageRequests.openChat(host, senderUid, "Mesajlaşma");
                        }
                    });
            return;
        }
        String senderUid = pendingDirectSenderUid;
        String me = host.myUid();
        // If any precondition fails, pendingDirectSenderUid is kept, so a later call can still
        // open it.
        if (senderUid == null || me == null || me.equals(senderUid)
                || host.username == null || host.username.trim().isEmpty() || !host.resumed) return;
        pendingDirectSenderUid = null;
        String inviteId = pendingRoomInviteId;
        pendingRoomInviteId = null;
        if (inviteId != null) {
            // Cancels the notification whose id is inviteId.hashCode() before the invite is
            // accepted.
            host.getSystemService(NotificationManager.class).cancel(inviteId.hashCode());
            host.acceptRoomMessage(senderUid, inviteId);
        } else {
            host.showDirectMessages(senderUid, host::showInbox);
        }
    }
}
