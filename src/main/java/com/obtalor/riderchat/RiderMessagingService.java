/*
 * Turns data pushes into system notices for the signed-in account and forwards refreshed device
 * tokens to RiderNotifications.saveToken. onMessageReceived copies the payload and posts show() to
 * the main thread. show() first checks that the signed-in uid equals recipientUid, then branches
 * on kind: penalty, message, invite, call, friend_request, or a generic notice for any other kind.
 * Tapping a notice opens MainActivity through the intent from opening(), which carries the push's
 * routing keys. Buttons either broadcast to RiderNotificationAction through action() or open an
 * activity. Request codes come from hashCodes of per-notice tags, so each notice keeps its own
 * PendingIntents.
 */
package com.obtalor.riderchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes the notify relay sends ({kind, recipientUid, senderUid, targetId, title,
 * text, issued, roomName, …}) and a refreshed device token. A push is shown only to its recipient
 * while that account is signed in; the work runs on the main thread.
 */
public final class RiderMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        RiderNotifications.saveToken(token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        Map<String, String> data = message.getData();
        // show() reads MainActivity state and may raise an in-app banner, so it runs on the main
        // looper. The context and data map are taken before posting, and a SecurityException
        // thrown while showing is logged instead of propagating.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                show(context, data);
            } catch (SecurityException denied) {
                Log.w("RiderFCM", "Notification permission unavailable", denied);
            }
        });
    }

    static void show(Context c, Map<String, String> data) {
        String me = FirebaseAuth.getInstance().getUid(), kind = data.get("kind");
        // Drops pushes meant for another account or arriving while signed out: with "a" signed in
        // and recipientUid "b", nothing is shown. A push without a kind is dropped as well.
        if (me == null || !me.equals(data.get("recipientUid")) || kind == null) return;
        String sender = data.get("senderUid"), id = data.get("targetId"), title = data.get("title");
        // An empty text is turned into null, so the fallback strings further down apply to it too.
        String text = data.get("text") == null || data.get("text").isEmpty() ? null : data.get("text");
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        // Checked before the penalty branch, so without a NotificationManager even the penalty
        // refresh is skipped.
        if (manager == null) return;
        // Penalty pushes show nothing and need no targetId; they only trigger a refresh for this
        // account.
        if ("penalty".equals(kind)) { RiderPenalties.pushRefresh(me); return; }
        // Every other kind needs targetId, because it feeds the tags, request codes and action
        // extras.
        if (id == null || id.isEmpty()) return;
        Intent open = opening(c, data, me);
        if ("message".equals(kind)) {
            if (sender == null) return;
            // The message reached this device, whatever is shown for it.
            DirectMessageReceipts.delivered(c, me, sender, id);
            // A null activity means no banner and no suppression; the notice is posted to the
            // system instead.
            MainActivity activity = MainActivity.activeInstance.get();
            // No notice while that chat is on screen.
            if (activity != null && activity.resumed && activity.onScreen(activity.screenState.privateThreadVersion)
                    && sender.equals(activity.screenState.privateThreadPeer)) return;
            // If the in-app banner is shown, no system notice follows. Tapping the banner opens
            // the chat with the sender, and backing out of it returns to the inbox.
            if (activity != null && RiderForegroundBanner.show(title, text == null ? RiderLanguage.t("Yeni mesaj") : text,
                    () -> activity.showDirectMessages(sender, activity::showInbox))) return;
            // One tag per account and peer, so every message from the same sender updates a single
            // notice, always posted with id 0.
            String tag = RiderMessageNotifications.tag(me, sender);
            // Returns this conversation's accumulated lines. The last line becomes the collapsed
            // text, so this array must not be empty.
            String[] lines = RiderMessageNotifications.append(c, me, sender, text, id);
            // FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent that shares
            // this conversation's request code.
            PendingIntent content = PendingIntent.getActivity(c, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A document id is reserved now and sent with the reply, together with the open intent
            // and the title, for use by the broadcast receiver.
            Intent reply = action(c, RiderNotificationAction.REPLY, me, id).putExtra("peer", sender)
                    .putExtra("replyId", OracleDatabase.getInstance().collection("directMessages").document().getId())
                    .putExtra("open", content).putExtra("title", title);
            Intent read = action(c, RiderNotificationAction.MARK_READ, me, id).putExtra("peer", sender);
            Notification.InboxStyle style = new Notification.InboxStyle();
            for (String line : lines) style.addLine(line);
            // The reply PendingIntent is FLAG_MUTABLE because the system must add the RemoteInput
            // text to it; the read action stays immutable. Suffixing the tag with ":reply" and
            // ":read" keeps the two request codes apart.
            Notification.Builder notice = builder(c, RiderNotifications.MESSAGES, title, lines[lines.length - 1], content).setStyle(style)
                    .addAction(new Notification.Action.Builder(icon(c), RiderLanguage.t("Yanıtla"),
                            PendingIntent.getBroadcast(c, (tag + ":reply").hashCode(), reply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                            .addRemoteInput(new RemoteInput.Builder(RiderNotificationAction.INPUT).setLabel(RiderLanguage.t("Yanıt yaz")).build()).build())
                    .addAction(new Notification.Action.Builder(icon(c), RiderLanguage.t("Okundu"),
                            PendingIntent.getBroadcast(c, (tag + ":read").hashCode(), read, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
            // Posting under the same tag and id replaces the previous notice for this peer.
            manager.notify(tag, 0, notice.build());
        } else if ("invite".equals(kind)) {
            // Copies the open intent's flags and extras, but points it at RoomInviteEntry and
            // replaces the copied kind with accept_room_invite.
            Intent join = new Intent(open).setComponent(new ComponentName(c.getPackageName(), c.getPackageName() + ".RoomInviteEntry"))
                    .putExtra("kind", "accept_room_invite");
            String room = data.get("roomName") == null || data.get("roomName").isEmpty() ? RiderLanguage.t("Sesli oda") : data.get("roomName");
            // id.hashCode() serves as both the notification id and the content request code. The
            // join button uses (id + ":join").hashCode(), so the two intents never overwrite each
            // other.
            manager.notify(id.hashCode(), builder(c, RiderNotifications.ROOM_INVITES, title, RiderLanguage.t("Seni sesli odaya davet etti: ") + room,
                    PendingIntent.getActivity(c, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .addAction(new Notification.Action.Builder(icon(c), RiderLanguage.t("Katıl"),
                            PendingIntent.getActivity(c, (id + ":join").hashCode(), join, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                    .build());
        } else if ("call".equals(kind)) {
            // A call already cancelled for this account and id produces no notice.
            if (sender == null || RiderNotifications.incomingCancelled(c, me, id)) return;
            // If the device is busy with another call, the push becomes a missed-call notice and
            // no ringing notice is shown.
            if (PrivateCallService.busyForIncoming(id)) { RiderNotifications.showMissedCall(c, me, sender, id); return; }
            PendingIntent content = PendingIntent.getActivity(c, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Shown full screen and not auto-cancelled, so the notice stays until something
            // removes it. Reject broadcasts the literal action reject_call.
            manager.notify(id.hashCode(), builder(c, RiderNotifications.CALLS, title, RiderLanguage.t("Gelen sesli arama"), content)
                    .setCategory(Notification.CATEGORY_CALL).setFullScreenIntent(content, true).setAutoCancel(false)
                    .addAction(new Notification.Action.Builder(icon(c), RiderLanguage.t("Reddet"),
                            PendingIntent.getBroadcast(c, (id + ":reject").hashCode(), action(c, "reject_call", me, id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                    .build());
        } else if ("friend_request".equals(kind)) {
            // One friend-request notice per account and target, posted under this tag with id 0.
            String tag = "friend-request:" + me + ":" + id;
            // issued becomes 0 when it is missing or malformed. Both the accept and reject
            // broadcasts carry it.
            long issued = parse(data.get("issued"));
            manager.notify(tag, 0, builder(c, RiderNotifications.MESSAGES, title, RiderLanguage.t("Sana arkadaşlık isteği gönderdi."),
                    PendingIntent.getActivity(c, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .addAction(new Notification.Action.Builder(icon(c), RiderLanguage.t("Kabul Et"),
                            PendingIntent.getBroadcast(c, (tag + ":accept").hashCode(), action(c, RiderNotificationAction.FRIEND_ACCEPT, me, id).putExtra("issued", issued),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                    .addAction(new Notification.Action.Builder(icon(c), RiderLanguage.t("Reddet"),
                            PendingIntent.getBroadcast(c, (tag + ":reject").hashCode(), action(c, RiderNotificationAction.FRIEND_REJECT, me, id).putExtra("issued", issued),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
                    .build());
        } else {
            // mention, group_* and premium_* come from their own routes; a muted group stays silent.
            if ("group_message".equals(kind) && data.get("groupId") != null && RiderGroupMute.active(c, me, data.get("groupId"))) return;
            // Prefixing the tag with the kind keeps different kinds that share a targetId on
            // different notification ids.
            String tag = kind + ":" + id;
            manager.notify(tag.hashCode(), builder(c, RiderNotifications.MESSAGES, title, text == null ? RiderLanguage.t("Yeni bildirim") : text,
                    PendingIntent.getActivity(c, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
    }

    /** MainActivity with the push's routing extras (RiderPushNavigation and openCallFromPush read them). */
    private static Intent opening(Context c, Map<String, String> data, String me) {
        // CLEAR_TOP together with SINGLE_TOP delivers the intent to a MainActivity already on top
        // of its task instead of stacking a new one.
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("recipientUid", me);
        // Only non-empty values are copied, so readers see a key as absent rather than empty;
        // recipientUid is always set.
        for (String key : new String[] {"kind", "senderUid", "targetId", "scope", "groupId"}) {
            if (data.get(key) != null && !data.get(key).isEmpty()) open.putExtra(key, data.get(key));
        }
        return open;
    }

    private static Intent action(Context c, String action, String me, String id) {
        // An explicit intent to RiderNotificationAction; the receiver branches on the action
        // string and reads recipient and id.
        return new Intent(c, RiderNotificationAction.class).setAction(action).putExtra("recipient", me).putExtra("id", id);
    }

    private static Notification.Builder builder(Context c, String channel, String title, String text, PendingIntent content) {
        // Every notice auto-cancels on tap unless the caller overrides it, as the call branch
        // does, and uses private lock-screen visibility.
        return new Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_rider_notification)
                .setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(content);
    }

    private static Icon icon(Context c) {
        return Icon.createWithResource(c, R.drawable.ic_rider_notification);
    }

    /**
     * Returns 0 for null or unparsable input, so "12x" becomes 0 instead of throwing.
     */
    private static long parse(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException malformed) {
            return 0L;
        }
    }
}
