/*
 * Manages notification channels, bookkeeping for missed and cancelled calls, this device's push
 * token record, and outbound notification events. Tokens from Firebase Messaging are stored under
 * users/{uid}/fcmTokens, keyed by the token's SHA-256 hex. Static fields throttle repeat
 * registration per account, and unregisterToken deletes that same document. dispatch fetches the
 * user's ID token, then posts a small JSON event to ENDPOINT on a background thread. Cancelled
 * incoming calls are remembered in shared preferences so incomingCancelled can report them later.
 */
package com.obtalor.riderchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RiderNotifications {
    /**
     * Channel ids used when creating channels and posting notifications.
     */
    public static final String MESSAGES = "riderchat_messages", CALLS = "riderchat_calls", ROOM_INVITES = "riderchat_room_invites";
    public static final String ENDPOINT = "https://notify-relay.example/api/oracle/status/data/notify";

    private RiderNotifications() {}
    /**
     * Creates three high-importance channels, each with its own sound and audio usage. Messages
     * get the default notification sound, calls the default ringtone with ringtone usage, and room
     * invites the default notification tone with event usage. Android ignores sound and importance
     * changes when a channel id already exists, so calling this again is harmless.
     */
    public static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel messages = new NotificationChannel(MESSAGES, RiderLanguage.t("Rider Chat mesaj ve davetleri"), NotificationManager.IMPORTANCE_HIGH);
        messages.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(messages);
        NotificationChannel calls = new NotificationChannel(CALLS, RiderLanguage.t("Rider Chat gelen aramalar"), NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        manager.createNotificationChannel(calls);
        NotificationChannel invites = new NotificationChannel(ROOM_INVITES, RiderLanguage.t("Sesli oda davetleri"), NotificationManager.IMPORTANCE_HIGH);
        invites.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
        manager.createNotificationChannel(invites);
    }
    static void showMissedCall(Context context, String recipientUid, String callerUid, String callId) {
        // Posts only for the signed-in recipient; recipientUid must be non-null because equals is
        // called on it.
        if (!recipientUid.equals(FirebaseAuth.getInstance().getUid())) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        final String channel = "riderchat_missed_calls";
        // The missed-calls channel is silent and low importance, and it is created again on each
        // call.
        NotificationChannel missedCalls = new NotificationChannel(channel, "Cevapsız aramalar", NotificationManager.IMPORTANCE_LOW);
        missedCalls.setSound(null, null);
        manager.createNotificationChannel(missedCalls);
        Intent openChat = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("kind", "message").putExtra("senderUid", callerUid)
                .putExtra("recipientUid", recipientUid);
        // The data URI carries callId, so each missed call gets a distinct PendingIntent even
        // though every one uses request code 0.
        openChat.setData(new Uri.Builder().scheme("riderchat").authority("missed-call").appendPath(callId).build());
        PendingIntent content = PendingIntent.getActivity(context, 0, openChat,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_rider_notification)
                .setContentTitle(RiderLanguage.t("Cevapsız arama"))
                .setContentText(RiderLanguage.t("Görüşmedeyken bir arkadaşın seni aradı."))
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(content).build();
        // The tag missed_{callId} with id 0 keeps one notification per call. If posting is denied,
        // the SecurityException is only logged.
        try { manager.notify("missed_" + callId, 0, notice); }
        catch (SecurityException deniedByUser) { Log.w("RiderFCM", "Missed call notification permission unavailable", deniedByUser); }
    }


    /**
     * registeringUid marks a token fetch in progress for that account. registeredUid and
     * lastTokenWrite record the last successful save, timed with elapsedRealtime.
     */
    private static String registeringUid, registeredUid;
    private static long lastTokenWrite;
    /**
     * Thirty minutes: the least time between token writes for the same account.
     */
    private static final long TOKEN_REFRESH_WINDOW_MS = 30 * 60_000L;
    /**
     * Stores uid:callId with the current time. It is synchronized with incomingCancelled so
     * pruning and writing don't interleave with a lookup.
     */
    static synchronized void cancelIncoming(Context context, String uid, String callId) {
        if (uid == null || callId == null) return;
        // Records the cancellation per account and prunes entries older than a day.
        SharedPreferences preferences = context.getSharedPreferences("rider_call_terminal", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor edit = preferences.edit();
        long now = System.currentTimeMillis();
        for (java.util.Map.Entry<String,?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            // Only Long values count. For example, an entry written 25 hours ago (90,000,000 ms)
            // exceeds 86,400,000 ms and is removed.
            if ((value instanceof Long) && now - (Long) value > 24L * 60L * 60L * 1_000L) edit.remove(entry.getKey());
        }
        // The removals and the new entry are committed together by one asynchronous apply.
        edit.putLong(uid + ":" + callId, now).apply();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Also removes the notification whose id is callId.hashCode().
        if (nm != null) nm.cancel(callId.hashCode());
    }
    /**
     * True once cancelIncoming has stored this uid and call, until a later cancelIncoming prunes
     * the entry after a day.
     */
    static synchronized boolean incomingCancelled(Context context, String uid, String callId) {
        return context.getSharedPreferences("rider_call_terminal", Context.MODE_PRIVATE).contains(uid + ":" + callId);
    }

    private static String tokenId(String token) throws Exception {
        // The hex SHA-256 of the token serves as its document id.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        // Each byte is masked to 0–255 and written as two lowercase hex digits, which gives a
        // 64-character id.
        for (byte value : digest) id.append(String.format("%02x", value & 0xFF));
        return id.toString();
    }
    public static void registerToken() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String owner = auth.getUid();
        // Skips when signed out or when a registration for this account is already running.
        if (owner == null || owner.equals(registeringUid)) return;
        // Also skips when this account saved a token less than 30 minutes ago.
        if (owner.equals(registeredUid) && SystemClock.elapsedRealtime() - lastTokenWrite < TOKEN_REFRESH_WINDOW_MS) return;
        registeringUid = owner;
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            // If the account changed before the token arrived, nothing is saved and the
            // in-progress mark is released.
            if (!owner.equals(auth.getUid())) { finishRegistration(owner); return; }
            saveToken(owner, token, true);
        }).addOnFailureListener(error -> { finishRegistration(owner); Log.w("RiderFCM", "Could not obtain the FCM registration token", error); });
    }
    /**
     * Saves a given token for the current account without touching the in-progress mark; does
     * nothing when signed out.
     */
    public static void saveToken(String token) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) saveToken(uid, token, false);
    }
    private static void finishRegistration(String uid) {
        // Releases the mark only if it still belongs to uid, so another account's running
        // registration stays marked.
        if (uid.equals(registeringUid)) registeringUid = null;
    }
    private static void saveToken(final String uid, String token, boolean registration) {
        // An empty token is logged and skipped; a registration still releases its mark.
        if (token == null || token.isEmpty()) { if (registration) finishRegistration(uid); Log.w("RiderFCM", "FCM returned an empty registration token"); return; }
        try {
            Map<String,Object> data = new HashMap<>();
            data.put("token", token); data.put("updatedAt", OracleDatabase.FieldValue.serverTimestamp());
            // set replaces the document for this token, so saving the same token again only
            // refreshes updatedAt.
            OracleDatabase.getInstance().collection("users").document(uid).collection("fcmTokens").document(tokenId(token))
                    .set(data).addOnSuccessListener(ignored -> {
                        // The throttle is recorded only if the same account is still signed in.
                        if (!uid.equals(FirebaseAuth.getInstance().getUid())) return;
                        registeredUid = uid; lastTokenWrite = SystemClock.elapsedRealtime(); Log.i("RiderFCM", "Device registration saved");
                    }).addOnFailureListener(error -> Log.w("RiderFCM", "Device registration write failed", error))
                    .addOnCompleteListener(ignored -> { if (registration) finishRegistration(uid); });
        } catch (Exception error) { if (registration) finishRegistration(uid); Log.w("RiderFCM", "Device registration could not be prepared", error); }
    }
    /**
     * Completes when this device's token document of the signed-in account is deleted (or the
     * delete failed); the caller signs out only then, since the database refuses a signed-out
     * delete.
     */
    public static com.google.android.gms.tasks.Task<Void> unregisterToken() {
        // Resetting the throttle lets the next sign-in register at once.
        registeredUid = null; lastTokenWrite = 0L;
        // With no user there is nothing to delete, so an already-completed task is returned.
        com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser(); if (user == null) return com.google.android.gms.tasks.Tasks.forResult(null);
        return FirebaseMessaging.getInstance().getToken().continueWithTask(found -> {
            // found.getResult() throws if the token fetch failed. That error, like a hashing
            // error, is caught and becomes a completed task, so sign-out can still go ahead.
            try { return OracleDatabase.getInstance().collection("users").document(user.getUid()).collection("fcmTokens").document(tokenId(found.getResult())).delete(); }
            catch (Exception e) { Log.w("RiderFCM", "Token delete failed", e); return com.google.android.gms.tasks.Tasks.forResult(null); }
        });
    }

    public static void dispatch(String kind, String id, String pairId, String targetUid) {
        // Does nothing when signed out.
        FirebaseAuth auth = FirebaseAuth.getInstance(); FirebaseUser user = auth.getCurrentUser(); if (user == null) return;
        // getIdToken(false) reuses the cached ID token unless it has expired.
        user.getIdToken(false).addOnSuccessListener((GetTokenResult result) -> {
            String bearer = result.getToken(); if (bearer == null) { Log.w("RiderFCM", kind + " dispatch could not obtain session credentials"); return; }
            // The network work runs on its own thread, off the main thread where this listener is
            // called.
            new Thread(() -> {
                // Calls get one retry; other events a single attempt.
                boolean call = "call".equals(kind); int attempts = call ? 2 : 1;
                try {
                    // The event always has kind and id; pair and targetUid are added only when
                    // non-null.
                    JSONObject event = new JSONObject().put("kind", kind).put("id", id); if (pairId != null) event.put("pair", pairId);
                    if (targetUid != null) event.put("targetUid", targetUid);
                    byte[] body = event.toString().getBytes(StandardCharsets.UTF_8);
                    for (int attempt = 1; attempt <= attempts; attempt++) {
                        // Stop if the signed-in account changed.
                        if (!user.getUid().equals(auth.getUid())) return;
                        try {
                            // A 2xx response ends the loop. A non-retryable status also ends it,
                            // while a connection error falls through to the next attempt.
                            int status = postDispatch(body, bearer, call);
                            if (status >= 200 && status < 300) { Log.i("RiderFCM", kind + " dispatch acknowledged on attempt " + attempt); return; }
                            Log.w("RiderFCM", kind + " dispatch HTTP " + status + " on attempt " + attempt);
                            if (!retryableStatus(status)) return;
                        } catch (IOException networkError) {
                            Log.w("RiderFCM", kind + " dispatch connection failed on attempt " + attempt, networkError);
                        }
                        // Waits 800 ms between attempts, but not after the last one.
                        if (attempt < attempts) SystemClock.sleep(800L);
                    }
                } catch (JSONException error) { Log.w("RiderFCM", "Notification event could not be encoded", error); }
            }, "Rider-FCM-dispatch").start();
        }).addOnFailureListener(e -> Log.w("RiderFCM", kind + " dispatch session verification failed", e));
    }

    private static boolean retryableStatus(int status) {
        // Request timeout, overload, and transient upstream failures are worth one
        // fresh attempt for a call; deterministic authorization/schema rejections are not.
        return status == 408 || status == 429 || (status >= 500 && status < 600);
    }
    /**
     * Calls use shorter timeouts (4 s to connect, 6.5 s to read) than other events (10 s each).
     * The body length is fixed up front, only the status code is returned, and the connection is
     * always disconnected.
     */
    private static int postDispatch(byte[] body, String bearer, boolean forCall) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RiderHttpClient.url(ENDPOINT)).openConnection();
        try {
            connection.setRequestMethod("POST"); connection.setConnectTimeout(forCall ?  4_000 : 10_000); connection.setReadTimeout(forCall ? 6_500 : 10_000); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", RiderSecurity.bearer(bearer));
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            return connection.getResponseCode();
        } finally { connection.disconnect(); }
    }
}
