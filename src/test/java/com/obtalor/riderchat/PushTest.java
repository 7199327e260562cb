package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import riderserver.ServerState;

/** Pushes from the notify relay to this device: the notices they leave and what their taps and actions do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class PushTest {
    private static final String RELAY = "https://notify-relay.example/api/oracle/status/data/notify";

    @After
    public void tearDown() {
        close();
    }

    // ---- one test a job ----

    /** Bob's message leaves Ali, away from the app, one notice; tapping it opens the chat with Bob and clears it. */
    @Test
    public void messageNoticeOpensTheChat() throws Exception {
        Peer bob = peer("push-msg-bob@rider.test", "Bob Yazar", "bobyazar");
        MainActivity a = device("push-msg-ali@rider.test", "Ali Okur", "aliokur", bob);
        controller.pause().stop();
        bob.message(a.myUid(), "Selam Ali");
        Notification notice = notice(RiderMessageNotifications.tag(a.myUid(), bob.uid), 0);
        assertEquals("Bob Yazar", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Selam Ali", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        controller.newIntent(tapped);
        controller.restart().resume();
        until(() -> bob.uid.equals(a.screenState.privateThreadPeer) && a.onScreen(a.screenState.privateThreadVersion));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    // ---- the relay's rules ----

    /** No token: 401; a message another wrote: 403; a recipient who blocked the sender gets nothing. */
    @Test
    public void relayRefusesStrangersAndBlockedSendersReachNobody() throws Exception {
        Peer bob = peer("push-rule-bob@rider.test", "Bob Kural", "bobkural");
        Peer cem = peer("push-rule-cem@rider.test", "Cem Araya", "cemaraya");
        MainActivity a = device("push-rule-ali@rider.test", "Ali Kural", "alikural", bob, cem);
        controller.pause().stop();
        String pair = MainActivity.pairId(a.myUid(), bob.uid);
        String id = bob.write(a.myUid(), "Engelden önce");
        JSONObject event = new JSONObject().put("kind", "message").put("id", id).put("pair", pair);
        assertEquals(401, post(RELAY, null, event).optInt("status"));
        assertEquals(403, post(RELAY, "Bearer " + cem.token, event).optInt("status"));
        ServerState.write(server(), "blocks/" + a.myUid() + "/people/" + bob.uid, "createdAt", ServerState.NOW);
        assertEquals(204, post(RELAY, "Bearer " + bob.token, event).optInt("status"));
        cem.message(a.myUid(), "Cem yazdı");
        notice(RiderMessageNotifications.tag(a.myUid(), cem.uid), 0);
        assertNull(shadowOf(manager()).getNotification(RiderMessageNotifications.tag(a.myUid(), bob.uid), 0));
    }

    // ---- helpers: the other accounts, the host's part ----

    /** Another account on another device: the test acts for it with its saved ID token. */
    private static final class Peer {
        final String uid, token;

        Peer(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }

        /** Writes a text message to the user as this account's app does; returns its id. */
        String write(String to, String text) throws Exception {
            String id = OracleDatabase.getInstance().collection("directMessages").document().getId();
            JSONArray now = new JSONArray().put("now").put(JSONObject.NULL);
            JSONObject data = new JSONObject().put("senderUid", new JSONArray().put("v").put(uid))
                    .put("text", new JSONArray().put("v").put(text)).put("createdAt", now);
            JSONObject reply = post("https://chat-server.example/api/oracle/status/data/commit", "Bearer " + token,
                    new JSONObject().put("writes", new JSONArray().put(new JSONObject()
                            .put("path", "directMessages/" + MainActivity.pairId(uid, to) + "/messages/" + id)
                            .put("op", "set").put("data", new JSONArray().put("m").put(data)))));
            assertFalse(reply.toString(), reply.has("error"));
            return id;
        }

        /** A message and its notify, as the app sends them; returns the message id. */
        String message(String to, String text) throws Exception {
            String id = write(to, text);
            notify(new JSONObject().put("kind", "message").put("id", id).put("pair", MainActivity.pairId(uid, to)));
            return id;
        }

        void notify(JSONObject event) throws Exception {
            assertEquals(204, post(RELAY, "Bearer " + token, event).optInt("status"));
        }
    }

    /** The answer's JSON with its HTTP status added as "status". */
    private static JSONObject post(String url, String authorization, JSONObject body) throws Exception {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json")));
        if (authorization != null) request.header("Authorization", authorization);
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(request.build()).execute()) {
            String text = reply.body().string();
            return new JSONObject(text.isEmpty() ? "{}" : text).put("status", reply.code());
        }
    }

    /** An account made (and its profile published) before this device's user signs in. */
    private static Peer peer(String email, String name, String riderId) {
        String uid = registered(email, name, riderId);
        seed("publicProfiles/" + uid, "username", name);
        return new Peer(uid, token());
    }

    /** This device's user at home, friends with the peers, its device token registered. */
    private static MainActivity device(String email, String name, String riderId, Peer... friends) {
        MainActivity activity = signedIn(email, name, riderId);
        for (Peer friend : friends) befriend(activity.myUid(), friend.uid);
        String token = deviceToken(activity.myUid());
        until(() -> ServerState.document(server(), token) != null);
        return activity;
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Waits for the notice posted under this tag and id. */
    private static Notification notice(String tag, int id) {
        until(() -> shadowOf(manager()).getNotification(tag, id) != null);
        return shadowOf(manager()).getNotification(tag, id);
    }
}
