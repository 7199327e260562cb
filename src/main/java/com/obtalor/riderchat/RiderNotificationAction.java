/*
 * Handles broadcasts fired from notification actions: inline replies, mark-read, friend-request
 * accept or reject, call rejection, and plain dismissal for any other action. Every branch first
 * needs a signed-in account that matches the intent's recipient, plus a non-null id, and then
 * checks its own extras before touching the database. Database work runs asynchronously under
 * goAsync. Each completion listener rechecks the signed-in account before it changes
 * notifications, and always finishes the pending result so the broadcast is released.
 */
package com.obtalor.riderchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class RiderNotificationAction extends BroadcastReceiver {
    static final String REPLY = "com.obtalor.riderchat.REPLY_NOTIFICATION";
    static final String MARK_READ = "com.obtalor.riderchat.MARK_NOTIFICATION_READ";
    /**
     * INPUT is the RemoteInput result key that sendReply reads the typed text from.
     */
    static final String FRIEND_ACCEPT = "com.obtalor.riderchat.FRIEND_ACCEPT", FRIEND_REJECT = "com.obtalor.riderchat.FRIEND_REJECT", INPUT = "rider_reply_text";
    @Override public void onReceive(Context c, Intent i) {
        // Depending on the action, id is a message id, a call id or the requester's uid.
        String uid = FirebaseAuth.getInstance().getUid(), id = i.getStringExtra("id");
        // The notification's recipient must still be the signed-in account.
        if (uid == null || !uid.equals(i.getStringExtra("recipient")) || id == null) return;
        if (REPLY.equals(i.getAction())) sendReply(c, i, uid, id);
        else if (MARK_READ.equals(i.getAction())) {
            String peer = i.getStringExtra("peer");
            // The message id must pass DirectMessageReceipts.messageId, and peer must be 1 to 128
            // letters, digits, underscores or hyphens; otherwise nothing happens.
            if (!DirectMessageReceipts.messageId(id) || peer == null || !peer.matches("[A-Za-z0-9_-]{1,128}")) return;
            // goAsync keeps the broadcast alive past onReceive until pending.finish runs in the
            // listener.
            final BroadcastReceiver.PendingResult pending = goAsync();
            DirectMessageReceipts.mark(uid, peer, id, true).addOnCompleteListener(done -> {
                try {
                    // The notification is cleared only after a successful write, and only while
                    // the same account is still signed in.
                    if (done.isSuccessful() && uid.equals(FirebaseAuth.getInstance().getUid())) {
                        RiderMessageNotifications.clearIfLatest(c, uid, peer, id);
                    }
                } finally {
                    pending.finish();
                }
            });
        }
        else if (FRIEND_ACCEPT.equals(i.getAction()) || FRIEND_REJECT.equals(i.getAction())) respondFriend(c, i, uid, id);
        else {
            // Any action other than reject_call only dismisses the notification with id
            // id.hashCode(). reject_call also needs a 36-character id of lowercase hex digits and
            // hyphens.
            boolean call = "reject_call".equals(i.getAction());
            if (call && !id.matches("[a-f0-9-]{36}")) return;
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            // Cancelling by id.hashCode() reaches only a notification posted under that same hash.
            if (manager != null) manager.cancel(id.hashCode());
            if (!call) return;
            final BroadcastReceiver.PendingResult pending = goAsync();
            OracleDatabase db = OracleDatabase.getInstance();
            OracleDatabase.DocumentReference ref = db.collection("privateCalls").document(id);
            // The call document is set to declined only if this account is still signed in, is the
            // callee, and RiderCallController.isFreshIncomingCall accepts the snapshot; otherwise
            // the transaction writes nothing.
            db.runTransaction(transaction -> {
                OracleDatabase.DocumentSnapshot v = transaction.get(ref);
                if (uid.equals(FirebaseAuth.getInstance().getUid()) && uid.equals(v.getString("calleeUid")) && RiderCallController.isFreshIncomingCall(v))
                    transaction.update(ref, "status", "declined", "updatedAt", OracleDatabase.FieldValue.serverTimestamp());
                return null;
            }).addOnCompleteListener(done -> pending.finish());
        }
    }
    private void respondFriend(final Context c, Intent i, final String uid, final String requester) {
        // The requester must look like a valid id and must not be the signed-in account itself.
        if (!requester.matches("[A-Za-z0-9_-]{1,128}") || requester.equals(uid)) return;
        long issued = i.getLongExtra("issued", 0L);
        // issued is the notification's creation time in epoch milliseconds. A missing value (0) or
        // one older than 24 hours (86,400,000 ms) drops the action.
        if (issued <= 0 || System.currentTimeMillis() - issued > 86_400_000L) return;
        final boolean accept = FRIEND_ACCEPT.equals(i.getAction());
        final BroadcastReceiver.PendingResult pending = goAsync();
        OracleDatabase db = OracleDatabase.getInstance();
        // The request lives at friendRequests/{uid}/incoming/{requester}; the friendship document
        // is keyed by MainActivity.pairId of the two uids.
        final OracleDatabase.DocumentReference request = db.collection("friendRequests").document(uid).collection("incoming").document(requester),
                friendship = db.collection("friendships").document(MainActivity.pairId(uid, requester));
        db.runTransaction(transaction -> {
            OracleDatabase.DocumentSnapshot v = transaction.get(request);
            Date created = v.getDate("createdAt");
            // The request must be pending, sent from requester to uid, and created from 10 minutes
            // before issued to 5 seconds after it. For example, issued = 1,000,000 allows
            // createdAt from 400,000 to 1,005,000. Any mismatch throws and aborts the transaction.
            if (!uid.equals(FirebaseAuth.getInstance().getUid()) || !v.exists() || !"pending".equals(v.getString("status"))
                    || !uid.equals(v.getString("toUid")) || !requester.equals(v.getString("fromUid"))
                    || created == null || created.getTime() > issued + 5_000L
                    || created.getTime() < issued - 10 * 60_000L)
                throw new IllegalStateException("Request expired");
            // Accepting writes the friendship in the same transaction as the status change, so
            // neither write happens alone.
            if (accept) { Map<String,Object> data = new HashMap<>(); data.put("members", Arrays.asList(uid, requester)); data.put("acceptedRequestPath", request.getPath()); data.put("createdAt", OracleDatabase.FieldValue.serverTimestamp()); transaction.set(friendship, data); }
            transaction.update(request, "status", accept ? "accepted" : "rejected");
            return null;
        }).addOnCompleteListener(done -> {
            try {
                if (done.isSuccessful() && uid.equals(FirebaseAuth.getInstance().getUid())) {
                    NotificationManager manager = c.getSystemService(NotificationManager.class);
                    // The friend-request notification is addressed by tag
                    // friend-request:{uid}:{requester} with id 0.
                    if (manager != null) manager.cancel("friend-request:" + uid + ":" + requester, 0);
                }
            } finally { pending.finish(); }
        });
    }
    private void sendReply(final Context c, final Intent i, final String uid, final String id) {
        String peer = i.getStringExtra("peer");
        Bundle results = RemoteInput.getResultsFromIntent(i);
        CharSequence text = results == null ? null : results.getCharSequence(INPUT);
        // The message id must be valid, peer well formed, and the reply text non-blank after
        // trimming.
        if (!DirectMessageReceipts.messageId(id) || peer == null || !peer.matches("[A-Za-z0-9_-]{1,128}") || text == null || text.toString().trim().isEmpty()) return;
        String replyId = i.getStringExtra("replyId");
        // A reply needs a valid identifier of its own; otherwise the intent is ignored.
        if (!DirectMessageReceipts.messageId(replyId)) return;
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The trimmed text is sent. Whether it succeeds or fails, a status notification is then
        // posted in place of the message one.
        DirectMessageReceipts.reply(uid, peer, id, replyId, text.toString().trim()).addOnCompleteListener(done -> {
            try {
                // If the account changed meanwhile, nothing is posted, but finally still finishes
                // the broadcast.
                if (!uid.equals(FirebaseAuth.getInstance().getUid())) return;
                PendingIntent openChat = i.getParcelableExtra("open");
                NotificationManager manager = c.getSystemService(NotificationManager.class);
                if (manager == null) return;
                Notification note = new Notification.Builder(c, RiderNotifications.MESSAGES).setSmallIcon(R.drawable.ic_rider_notification).setContentTitle(i.getStringExtra("title")).setContentText(RiderLanguage.t(done.isSuccessful() ? "Yanıt gönderildi" : "Yanıt gönderilemedi. Sohbeti aç.")).setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true).setContentIntent(openChat).setAutoCancel(true).build();
                // Same tag and id as the message notification, so the status replaces it. A
                // SecurityException from notify is swallowed.
                manager.notify(RiderMessageNotifications.tag(uid, i.getStringExtra("peer")), 0, note);
            } catch (SecurityException ignored) {
            } finally { pending.finish(); }
        });
    }
}
