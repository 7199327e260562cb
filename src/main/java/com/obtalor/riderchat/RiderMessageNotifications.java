/*
 * Keeps a short history of notification texts for each user/peer pair in private
 * SharedPreferences, together with the id of the latest message. The "direct:uid:peer" tag serves
 * both as the preference key and as the notification tag used for cancelling. All three methods
 * that touch the store are synchronized on the class, so their read-modify-write steps do not
 * interleave.
 */
package com.obtalor.riderchat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

final class RiderMessageNotifications {
    private static final String STORE = "riderchat_message_notification_history";
    private static final String PREFIX = "direct:";
    private RiderMessageNotifications() {}
    static String tag(String uid, String peer) { return PREFIX + uid + ':' + peer; }
    static synchronized String[] append(Context context, String uid, String peer, String text, String messageId) {
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // A stored value that cannot be parsed is treated as an empty history.
        String key = tag(uid, peer); JSONArray old; try { old = new JSONArray(preferences.getString(key, "[]")); } catch (Exception ignored) { old = new JSONArray(); }
        // Keeps the last 5 old entries and adds the new one, so at most 6 are returned. With 7
        // stored entries, indices 2–6 are copied, and a null text becomes "Yeni mesaj".
        JSONArray array = new JSONArray(); int start = Math.max(0, old.length() - 5); for (int index = start; index < old.length(); index++) array.put(old.optString(index)); array.put(text == null ? "Yeni mesaj" : text);
        preferences.edit().putString(key, array.toString()).putString(key + ":latest", messageId).apply(); String[] result = new String[array.length()]; for (int index = 0; index < result.length; index++) result[index] = array.optString(index); return result;
    }
    static synchronized void clearIfLatest(Context context, String uid, String peer, String messageId) {
        // Clears only when messageId equals the stored latest id, so an older message being
        // handled does not wipe a newer history.
        if (messageId != null && messageId.equals(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(tag(uid, peer) + ":latest", null))) clear(context, uid, peer);
    }
    static synchronized void clear(Context context, String uid, String peer) {
        if (uid == null || peer == null || peer.isEmpty()) return;
        String key = tag(uid, peer); context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().remove(key).remove(key + ":latest").apply();
        // Cancels the notification that was posted under this tag with id 0.
        NotificationManager manager = context.getSystemService(NotificationManager.class); if (manager != null) manager.cancel(key, 0);
    }
}
