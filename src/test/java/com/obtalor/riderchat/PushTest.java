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

    /** A message push marks the message delivered from this device; the sender's chat then shows "İletildi". */
    @Test
    public void messagePushMarksItDelivered() throws Exception {
        Peer bob = peer("push-got-bob@rider.test", "Bob Gönderen", "bobgonderen");
        MainActivity a = device("push-got-ali@rider.test", "Ali Alan", "alialan", bob);
        String ali = a.myUid();
        controller.pause().stop();
        bob.message(ali, "Vardın mı?");
        until(() -> field("directMessages/" + MainActivity.pairId(ali, bob.uid) + "/deliveryStates/" + ali, "through") != null);
        close();
        complete(com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword("push-got-bob@rider.test", PASSWORD));
        MainActivity b = launch();
        until(() -> b.screenState.mainNavigationIndex == 0);
        b.showDirectMessages(ali);
        until(() -> shownWhere(v -> "İletildi".equals(String.valueOf(v.getContentDescription())), "receipt") != null);
    }

    /** Replying from the notice sends the reply once per reply id and replaces the notice; marking read sets the seen state and clears it. */
    @Test
    public void replyAndMarkReadFromTheNotice() throws Exception {
        Peer bob = peer("push-reply-bob@rider.test", "Bob Soran", "bobsoran");
        MainActivity a = device("push-reply-ali@rider.test", "Ali Cevap", "alicevap", bob);
        controller.pause().stop();
        String tag = RiderMessageNotifications.tag(a.myUid(), bob.uid);
        String pair = MainActivity.pairId(a.myUid(), bob.uid);
        bob.message(a.myUid(), "Geliyor musun?");
        Notification notice = notice(tag, 0);
        Intent reply = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        String replyId = reply.getStringExtra("replyId");
        broadcast(answered(notice, reply, "Geliyorum"));
        until(() -> "Yanıt gönderildi".equals(notice(tag, 0).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("Geliyorum", field("directMessages/" + pair + "/messages/" + replyId, "text"));
        broadcast(answered(notice, reply, "Başka bir yanıt"));
        until(() -> "Yanıt gönderilemedi. Sohbeti aç.".equals(notice(tag, 0).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("Geliyorum", field("directMessages/" + pair + "/messages/" + replyId, "text"));
        bob.message(a.myUid(), "Tamam");
        until(() -> notice(tag, 0).actions != null);
        broadcast(shadowOf(notice(tag, 0).actions[1].actionIntent).getSavedIntent());
        until(() -> shadowOf(manager()).getNotification(tag, 0) == null);
        assertNotNull(field("directMessages/" + pair + "/seenStates/" + a.myUid(), "through"));
    }

    /** Bob's call rings Ali through a call notice; Reddet declines it, and only a fresh ringing call to Ali. */
    @Test
    public void callNoticeDeclines() throws Exception {
        Peer bob = peer("push-call-bob@rider.test", "Bob Çalan", "bobcalan");
        Peer cem = peer("push-call-cem@rider.test", "Cem Aranan", "cemaranan");
        MainActivity a = device("push-call-ali@rider.test", "Ali Duyan", "aliduyan", bob);
        controller.pause().stop();
        String callId = bob.ring(a.myUid());
        Notification notice = notice(null, callId.hashCode());
        assertEquals(RiderNotifications.CALLS, notice.getChannelId());
        Intent reject = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        String other = bob.ring(cem.uid);
        broadcast(new Intent(reject).putExtra("id", other));
        broadcast(reject);
        until(() -> "declined".equals(field("privateCalls/" + callId, "status")));
        assertEquals("ringing", field("privateCalls/" + other, "status"));
        assertNull(shadowOf(manager()).getNotification(null, callId.hashCode()));
    }

    /** A call while Ali is in another call leaves a silent missed-call notice that opens the chat with the caller. */
    @Test
    public void callWhileBusyLeavesMissedCallNotice() throws Exception {
        Peer bob = peer("push-busy-bob@rider.test", "Bob Meşgul", "bobmesgul");
        MainActivity a = device("push-busy-ali@rider.test", "Ali Meşgul", "alimesgul", bob);
        controller.pause().stop();
        String current = java.util.UUID.randomUUID().toString();
        assertTrue(PrivateCallService.reserveCall(current));
        try {
            String callId = bob.ring(a.myUid());
            Notification notice = notice("missed_" + callId, 0);
            assertEquals("Cevapsız arama", notice.extras.getString(Notification.EXTRA_TITLE));
            assertNull(shadowOf(manager()).getNotification(null, callId.hashCode()));
            assertEquals(bob.uid, shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("senderUid"));
        } finally {
            PrivateCallService.releaseCall(current);
        }
    }

    /** Katıl on a room invite's notice opens the app through RoomInviteEntry and puts Ali in the room. */
    @Test
    public void inviteNoticeJoinsTheRoom() throws Exception {
        Peer bob = peer("push-invite-bob@rider.test", "Bob Davet", "bobdavet");
        MainActivity a = device("push-invite-ali@rider.test", "Ali Davetli", "alidavetli", bob);
        String roomId = java.util.UUID.randomUUID().toString();
        ServerState.write(server(), "rooms/" + roomId, "name", "Gece Turu", "ownerId", bob.uid, "visibility", "public",
                "maxParticipants", 20, "createdAt", ServerState.NOW);
        controller.pause().stop();
        String id = bob.set("directMessages/" + MainActivity.pairId(a.myUid(), bob.uid) + "/messages", "senderUid", bob.uid,
                "type", "room_invite", "roomId", roomId, "roomName", "Gece Turu", "visibility", "public", "inviteCode", "");
        bob.notify(new JSONObject().put("kind", "invite").put("id", id).put("pair", MainActivity.pairId(a.myUid(), bob.uid)));
        Notification notice = notice(null, id.hashCode());
        assertEquals(RiderNotifications.ROOM_INVITES, notice.getChannelId());
        Intent join = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        assertEquals(a.getPackageName() + ".RoomInviteEntry", join.getComponent().getClassName());
        controller.newIntent(join);
        controller.restart().resume();
        until(() -> roomId.equals(a.voiceState.viewedRoomId));
        assertNotNull(ServerState.document(server(), "rooms/" + roomId + "/members/" + a.myUid()));
        assertNull(shadowOf(manager()).getNotification(null, id.hashCode()));
    }

    /** Kabul Et on a friend request's notice befriends; a Reddet issued over 24 h ago does nothing. */
    @Test
    public void friendRequestNoticeAccepts() throws Exception {
        Peer bob = peer("push-friend-bob@rider.test", "Bob İstek", "bobistek");
        MainActivity a = device("push-friend-ali@rider.test", "Ali Kabul", "alikabul");
        controller.pause().stop();
        bob.set("friendRequests/" + a.myUid() + "/incoming/" + bob.uid, "fromUid", bob.uid, "toUid", a.myUid(), "status", "pending");
        bob.notify(new JSONObject().put("kind", "friend_request").put("id", bob.uid).put("targetUid", a.myUid()));
        String tag = "friend-request:" + a.myUid() + ":" + bob.uid;
        Notification notice = notice(tag, 0);
        Intent accept = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        broadcast(new Intent(shadowOf(notice.actions[1].actionIntent).getSavedIntent()).putExtra("issued", System.currentTimeMillis() - 25 * 3_600_000L));
        broadcast(accept);
        String friendship = "friendships/" + MainActivity.pairId(a.myUid(), bob.uid);
        until(() -> shadowOf(manager()).getNotification(tag, 0) == null);
        assertNotNull(ServerState.document(server(), friendship));
        assertEquals("accepted", field("friendRequests/" + a.myUid() + "/incoming/" + bob.uid, "status"));
    }

    /** A console penalty reaches the penalized user's open app at once: an account penalty shows the restricted screen. */
    @Test
    public void penaltyPushRefreshesAtOnce() throws Exception {
        Peer boss = peer("push-boss@rider.test", "Yönetici", "yonetici");
        MainActivity a = device("push-penalty-ali@rider.test", "Ali Cezalı", "alicezali");
        System.setProperty("riderserver.superAdmins", boss.uid);
        try {
            JSONObject answer = post("https://chat-api.example/api/oracle/status/data/rider-social-tools", "Bearer " + boss.token,
                    new JSONObject().put("operation", "report").put("action", "penalize").put("targetUid", a.myUid())
                            .put("kind", "account").put("minutes", 0).put("reason", "Kural ihlali"));
            assertEquals(answer.toString(), 200, answer.getInt("status"));
            until(() -> seen("Tekrar Kontrol Et"));
        } finally {
            System.clearProperty("riderserver.superAdmins");
        }
    }

    /** Bob's @mention of Ali, sent by the mention route, leaves Ali a notice with the message; tapping it opens the chat with Bob and reads it. */
    @Test
    public void mentionNoticeOpensTheChat() throws Exception {
        Peer bob = peer("push-mention-bob@rider.test", "Bob Anan", "bobanan");
        MainActivity a = device("push-mention-ali@rider.test", "Ali Anılan", "alianilan", bob);
        controller.pause().stop();
        String scope = "directMessages/" + MainActivity.pairId(a.myUid(), bob.uid) + "/messages";
        String id = OracleDatabase.getInstance().collection("x").document().getId();
        ServerState.write(server(), scope + "/" + id, "senderUid", bob.uid, "text", "@alianilan bak",
                "mentions", List.of(Map.of("uid", a.myUid(), "label", "alianilan")), "createdAt", ServerState.NOW);
        JSONObject sent = post("https://chat-api.example/api/oracle/status/data/mention-notify", "Bearer " + bob.token,
                new JSONObject().put("scope", scope).put("id", id));
        assertEquals(sent.toString(), 1, sent.getInt("sent"));
        Notification notice = notice(null, ("mention:" + id).hashCode());
        assertEquals("@alianilan bak", notice.extras.getString(Notification.EXTRA_TEXT));
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        controller.restart().resume().windowFocusChanged(true);
        until(() -> bob.uid.equals(a.screenState.privateThreadPeer) && a.onScreen(a.screenState.privateThreadVersion));
        until(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return ServerState.document(server(), "directMessages/" + MainActivity.pairId(a.myUid(), bob.uid) + "/readStates/" + a.myUid()) != null;
        });
    }

    // ---- the service's rules ----

    /** With the app in front, a message shows a banner instead of a notice, and nothing while that chat is open. */
    @Test
    public void inFrontABannerAndNothingInTheOpenChat() throws Exception {
        Peer bob = peer("push-front-bob@rider.test", "Bob Önde", "bobonde");
        Peer cem = peer("push-front-cem@rider.test", "Cem Önde", "cemonde");
        MainActivity a = device("push-front-ali@rider.test", "Ali Önde", "alionde", bob);
        bob.message(a.myUid(), "Buradayım");
        until(() -> seen("Yanıt yaz"));
        assertTrue(seen("Buradayım"));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        tap("Yanıt yaz");
        until(() -> bob.uid.equals(a.screenState.privateThreadPeer) && a.onScreen(a.screenState.privateThreadVersion));
        bob.message(a.myUid(), "Sohbet açıkken");
        // The friend request's push comes after the message's on the same socket.
        cem.set("friendRequests/" + a.myUid() + "/incoming/" + cem.uid, "fromUid", cem.uid, "toUid", a.myUid(), "status", "pending");
        cem.notify(new JSONObject().put("kind", "friend_request").put("id", cem.uid).put("targetUid", a.myUid()));
        notice("friend-request:" + a.myUid() + ":" + cem.uid, 0);
        assertFalse(seen("Yanıt yaz"));
        assertNull(shadowOf(manager()).getNotification(RiderMessageNotifications.tag(a.myUid(), bob.uid), 0));
    }

    /** A push for an account that is not the one signed in on the device shows nothing. */
    @Test
    public void pushShownOnlyToTheSignedInRecipient() throws Exception {
        Peer bob = peer("push-who-bob@rider.test", "Bob Kime", "bobkime");
        String cem = registered("push-who-cem@rider.test", "Cem Cihaz", "cemcihaz");
        befriend(cem, bob.uid);
        MainActivity a = device("push-who-ali@rider.test", "Ali Önceki", "alionceki", bob);
        String ali = a.myUid();
        close();
        complete(com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword("push-who-cem@rider.test", PASSWORD));
        device(null, null, null);
        controller.pause().stop();
        bob.message(ali, "Ali'ye");
        bob.message(cem, "Cem'e");
        notice(RiderMessageNotifications.tag(cem, bob.uid), 0);
        assertNull(shadowOf(manager()).getNotification(RiderMessageNotifications.tag(ali, bob.uid), 0));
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

        /**
         * Sets a document as this account (a collection path gets a new id), the fields plain values
         * and createdAt the server time; returns the document's id.
         */
        String set(String path, Object... fields) throws Exception {
            String id = path.split("/").length % 2 == 1 ? OracleDatabase.getInstance().collection("x").document().getId() : null;
            JSONObject data = new JSONObject().put("createdAt", new JSONArray().put("now").put(JSONObject.NULL));
            for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], new JSONArray().put("v").put(fields[i + 1]));
            JSONObject reply = post("https://chat-server.example/api/oracle/status/data/commit", "Bearer " + token,
                    new JSONObject().put("writes", new JSONArray().put(new JSONObject().put("path", id == null ? path : path + "/" + id)
                            .put("op", "set").put("data", new JSONArray().put("m").put(data)))));
            assertFalse(reply.toString(), reply.has("error"));
            return id == null ? path.substring(path.lastIndexOf('/') + 1) : id;
        }

        /** Writes a text message to the user as this account's app does; returns its id. */
        String write(String to, String text) throws Exception {
            return set("directMessages/" + MainActivity.pairId(uid, to) + "/messages", "senderUid", uid, "text", text);
        }

        /** Rings the user as the app's RiderCallController does, with its notify; returns the call id. */
        String ring(String callee) throws Exception {
            String callId = set("privateCalls/" + java.util.UUID.randomUUID(), "callerUid", uid, "calleeUid", callee, "status", "ringing");
            notify(new JSONObject().put("kind", "call").put("id", callId));
            return callId;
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

    /** An account made (and its profile published) before this device's user signs in. */
    private static Peer peer(String email, String name, String riderId) {
        String uid = registered(email, name, riderId);
        seed("publicProfiles/" + uid, "username", name);
        return new Peer(uid, token());
    }

    /** This device's user at home, friends with the peers, its device token registered. */
    private static MainActivity device(String email, String name, String riderId, Peer... friends) {
        MainActivity activity = email == null ? launch() : signedIn(email, name, riderId);
        for (Peer friend : friends) befriend(activity.myUid(), friend.uid);
        String token = deviceToken(activity.myUid());
        until(() -> ServerState.document(server(), token) != null);
        return activity;
    }

    /** Sends the action's broadcast as the system does when a notice's button is pressed. */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** The reply action's intent with the typed text, as the system fills it in. */
    private static Intent answered(Notification notice, Intent reply, String text) {
        Intent filled = new Intent(reply);
        android.os.Bundle typed = new android.os.Bundle();
        typed.putCharSequence(RiderNotificationAction.INPUT, text);
        android.app.RemoteInput.addResultsToIntent(notice.actions[0].getRemoteInputs(), filled, typed);
        return filled;
    }

    /** A field of a stored document in plain form, or null. */
    private static Object field(String path, String name) {
        Map<?, ?> fields = ServerState.document(server(), path);
        Object pair = fields == null ? null : fields.get(name);
        return pair == null ? null : ((List<?>) pair).get(1);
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
