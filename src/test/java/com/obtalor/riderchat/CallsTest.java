package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import riderserver.ServerState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class CallsTest {
    /** The PrivateCallService the host runs now (a stopped one is replaced at the next start). */
    private static PrivateCallService hosted;
    private static LiveKitManager peerMedia;

    @After
    public void tearDown() {
        if (peerMedia != null) peerMedia.close();
        peerMedia = null;
        if (hosted != null) hosted.onDestroy();
        hosted = null;
        PrivateCallService.releaseCall(PrivateCallService.activeCallId());
        close();
    }

    // ---- one test a job ----

    /** A voice call from the friends list; the peer answers and talks in the same media room; Kapat ends it, completed. */
    @Test
    public void callAnsweredTalksInOneRoomAndEndsCompleted() throws Exception {
        Peer bob = peer("call-bob@rider.test", "Bob Yolcu", "bobyolcu");
        MainActivity a = caller("call-ali@rider.test", "Ali Arayan", "aliarayan", bob);
        String me = a.myUid();
        tap("Sohbet");
        tap("Arkadaşlar");
        until(() -> seen("Bob Yolcu"));
        tapDescribed("Arama seçenekleri");
        tap("Sesli ara");
        CallActivity screen = callScreen(a);
        String callId = screen.getIntent().getStringExtra(CallActivity.CALL_ID);
        hostUntil(() -> seen("Aranıyor…"));
        bob.write("privateCalls/" + callId, "status", "accepted");
        bob.join(callId);
        hostUntil(() -> seen("Görüşme sürüyor") && ServerState.mediaMembers(server(), callId).size() == 2);
        assertEquals(Set.of(me, bob.uid), ServerState.mediaMembers(server(), callId));
        assertEquals(2, peerMedia.videoParticipants().size());
        tap("Kapat");
        hostUntil(() -> "ended".equals(field("privateCalls/" + callId, "status")) && peerMedia.videoParticipants().size() == 1);
        assertTrue(screen.isFinishing());
        hostUntil(() -> field("directMessages/" + MainActivity.pairId(me, bob.uid) + "/messages/call_" + callId, "reason") != null);
        assertEquals("completed", field("directMessages/" + MainActivity.pairId(me, bob.uid) + "/messages/call_" + callId, "reason"));
        JSONObject history = ask("call-history", "cursor", JSONObject.NULL).getJSONArray("items").getJSONObject(0);
        assertEquals("completed", history.getString("reason"));
        assertFalse(history.getBoolean("video"));
    }

    /** Signed in on the login screen (no resume after it), the user still gets the peer's call; Kapat declines it. */
    @Test
    public void callRingsAfterSigningInOnTheLoginScreenAndKapatDeclines() throws Exception {
        Peer bob = peer("ring-bob@rider.test", "Bob Arar", "boba");
        String me = registered("ring-ali@rider.test", "Ali Duyar", "aliduyar");
        befriend(me, bob.uid);
        MainActivity a = start();
        fill("E-posta adresi", "ring-ali@rider.test");
        fill("Şifre", PASSWORD);
        tap("Giriş Yap");
        until(() -> a.screenState.mainNavigationIndex == 0);
        String callId = bob.ring(me);
        CallActivity screen = callScreen(a);
        until(() -> seen("Gelen sesli arama") && seen("Cevapla"));
        tap("Kapat");
        until(() -> "declined".equals(field("privateCalls/" + callId, "status")));
        until(() -> field("directMessages/" + MainActivity.pairId(me, bob.uid) + "/messages/call_" + callId, "reason") != null);
        assertEquals("declined", field("directMessages/" + MainActivity.pairId(me, bob.uid) + "/messages/call_" + callId, "reason"));
        assertTrue(screen.isFinishing());
    }

    /** Nobody answers: after 20 s the caller's screen says so and ends the call, and history and the direct chat list a missed call. */
    @Test
    public void unansweredCallIsMissedInHistoryAndChat() throws Exception {
        Peer bob = peer("miss-bob@rider.test", "Bob Uzakta", "bobuzakta");
        MainActivity a = caller("miss-ali@rider.test", "Ali Bekler", "alibekler", bob);
        tap("Sohbet");
        tap("Arkadaşlar");
        until(() -> seen("Bob Uzakta"));
        tapDescribed("Arama seçenekleri");
        tap("Sesli ara");
        CallActivity screen = callScreen(a);
        String callId = screen.getIntent().getStringExtra(CallActivity.CALL_ID);
        long end = System.currentTimeMillis() + 30_000;
        while (!seen("20 saniyede cevap alınamadı")) {
            assertTrue("no timeout in " + all(), System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        until(() -> "ended".equals(field("privateCalls/" + callId, "status")));
        until(() -> ask("call-history", "cursor", JSONObject.NULL).optJSONArray("items").length() == 1);
        assertEquals("missed", ask("call-history", "cursor", JSONObject.NULL).getJSONArray("items").getJSONObject(0).getString("reason"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tapDescribed("Özel mesaj");
        until(() -> seen("Cevapsız arama") && seen("Giden arama"));
    }

    /** The camera turned on in a voice call reaches the peer as a video track; history lists the call as video. */
    @Test
    public void cameraTurnedOnReachesThePeerAndMarksTheCallVideo() throws Exception {
        Peer bob = peer("cam-bob@rider.test", "Bob Kamera", "bobkamera");
        MainActivity a = caller("cam-ali@rider.test", "Ali Kamera", "alikamera", bob);
        String me = a.myUid();
        android.content.pm.PackageManager pm = a.getPackageManager();
        for (String feature : new String[] {android.content.pm.PackageManager.FEATURE_CAMERA_ANY,
                android.content.pm.PackageManager.FEATURE_CAMERA, android.content.pm.PackageManager.FEATURE_CAMERA_FRONT}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
        String callId = talking(a, bob);
        tap("Kamerayı aç");
        hostUntil(() -> Boolean.TRUE.equals(field("privateCalls/" + callId, "videoUsed"))
                && peerMedia.videoParticipants().stream().anyMatch(p -> p.getUid().equals(me) && p.getTrack() != null));
        until(() -> seen("Kamerayı kapat") && seen("Kamerayı çevir"));
        tap("Kapat");
        hostUntil(() -> "ended".equals(field("privateCalls/" + callId, "status")));
        assertTrue(ask("call-history", "cursor", JSONObject.NULL).getJSONArray("items").getJSONObject(0).getBoolean("video"));
    }

    /** A friend invited into the call joins the same media room; Kapat then only leaves, and home's "Aramaya Dön" rejoins. */
    @Test
    public void invitedGuestJoinsTheRoomAndALeaverRejoins() throws Exception {
        Peer bob = peer("guest-bob@rider.test", "Bob Konuk", "bobkonuk");
        Peer cem = peer("guest-cem@rider.test", "Cem Konuk", "cemkonuk");
        Peer dan = peer("guest-dan@rider.test", "Dan Konuk", "dankonuk");
        Peer eda = peer("guest-eda@rider.test", "Eda Konuk", "edakonuk");
        MainActivity a = caller("guest-ali@rider.test", "Ali Davet", "alidavet", bob, cem, dan, eda);
        String me = a.myUid();
        String callId = talking(a, bob);
        String invite = invite(callId, "Cem Konuk");
        cem.write("privateCalls/" + invite, "status", "accepted");
        LiveKitManager bobMedia = peerMedia;
        cem.join(invite);
        hostUntil(() -> ServerState.mediaMembers(server(), callId).equals(Set.of(me, bob.uid, cem.uid)));
        // Two guest slots: one accepted, one ringing; a third friend finds the call full.
        add(dan.name);
        until(() -> dan.uid.equals(field("privateCalls/" + callId, "secondGuestUid")));
        add(eda.name);
        until(() -> "Görüşme dolu veya davetler bekliyor.".equals(ShadowToast.getTextOfLatestToast()));
        tap("Kapat");
        hostUntil(() -> ServerState.mediaMembers(server(), callId).equals(Set.of(bob.uid, cem.uid)));
        assertEquals("accepted", field("privateCalls/" + callId, "status"));
        tap("Ana Sayfa");
        until(() -> seen("Aramaya Dön"));
        tap("Aramaya Dön");
        callScreen(a);
        hostUntil(() -> seen("Görüşme sürüyor") && ServerState.mediaMembers(server(), callId).size() == 3);
        bobMedia.close();
    }

    /** An invite the guest answered and talked in is a completed call with its length, in the inviter's history and the guest's. */
    @Test
    public void answeredInviteIsCompletedInHistory() throws Exception {
        Peer bob = peer("hist-bob@rider.test", "Bob Tarih", "bobtarih");
        Peer cem = peer("hist-cem@rider.test", "Cem Tarih", "cemtarih");
        MainActivity a = caller("hist-ali@rider.test", "Ali Tarih", "alitarih", bob, cem);
        String callId = talking(a, bob);
        LiveKitManager bobMedia = peerMedia;
        String invite = invite(callId, "Cem Tarih");
        cem.write("privateCalls/" + invite, "status", "accepted");
        cem.join(invite);
        hostUntil(() -> ServerState.mediaMembers(server(), callId).size() == 3);
        Thread.sleep(1100);
        cem.write("privateCalls/" + invite, "status", "ended");
        JSONObject inviter = ask("call-history", "cursor", JSONObject.NULL).getJSONArray("items").getJSONObject(0);
        JSONObject guest = post("https://chat-api.example/api/oracle/status/data/call-history", "Bearer " + cem.token,
                new JSONObject().put("cursor", JSONObject.NULL)).getJSONArray("items").getJSONObject(0);
        for (JSONObject item : new JSONObject[] {inviter, guest}) {
            assertEquals(invite, item.getString("id"));
            assertEquals("completed", item.getString("reason"));
            assertTrue(item.getLong("seconds") >= 1);
        }
        bobMedia.close();
    }

    /** An invite the friend declined leaves a two-party call: Kapat ends it for the peer too. */
    @Test
    public void declinedInviteLeavesKapatEndingTheCall() throws Exception {
        Peer bob = peer("decl-bob@rider.test", "Bob Kalan", "bobkalan");
        Peer cem = peer("decl-cem@rider.test", "Cem Reddeden", "cemreddeden");
        MainActivity a = caller("decl-ali@rider.test", "Ali Kapatan", "alikapatan", bob, cem);
        String callId = talking(a, bob);
        String invite = invite(callId, "Cem Reddeden");
        cem.write("privateCalls/" + invite, "status", "declined");
        // The decline reaches the call screen's watch of the invite within a moment.
        long seen = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > seen);
        tap("Kapat");
        hostUntil(() -> "ended".equals(field("privateCalls/" + callId, "status")));
    }

    /**
     * Refusals: no friendship on the server; a call still going on elsewhere (someone in its media
     * room, asked through privateResume) makes the user busy until its room empties; a media token
     * only for a party of an accepted call.
     */
    @Test
    public void callRefusalsFriendshipBusyElsewhereAndMediaToken() throws Exception {
        Peer bob = peer("rule-bob@rider.test", "Bob Kural", "bobkural");
        Peer cem = peer("rule-cem@rider.test", "Cem Yabancı", "cemyabanci");
        MainActivity a = caller("rule-ali@rider.test", "Ali Kural", "alikural", bob);
        String me = a.myUid();
        a.startPrivateCall(cem.uid, "Cem Yabancı");
        until(() -> "Arama başlatılamadı: Sunucuda bu iki hesaba ait geçerli arkadaşlık kaydı bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
        // An accepted call last written two minutes ago: live only while someone is in its room.
        String old = java.util.UUID.randomUUID().toString();
        com.google.firebase.Timestamp before = new com.google.firebase.Timestamp(new java.util.Date(System.currentTimeMillis() - 120_000));
        seed("privateCalls/" + old, "callerUid", me, "calleeUid", bob.uid, "status", "accepted", "createdAt", before, "updatedAt", before);
        assertTrue(cem.mediaToken(old).has("error"));
        bob.enter(old);
        a.startPrivateCall(bob.uid, "Bob Kural");
        until(() -> "Devam eden bir özel araman var. Önce görüşmeni bitir.".equals(ShadowToast.getTextOfLatestToast()));
        peerMedia.close();
        until(() -> ServerState.mediaMembers(server(), old).isEmpty());
        a.startPrivateCall(bob.uid, "Bob Kural");
        String ringing = callScreen(a).getIntent().getStringExtra(CallActivity.CALL_ID);
        assertEquals("Bu aramaya katılamazsın.", bob.mediaToken(ringing).optString("error"));
    }

    /** A call penalty stops a call before anything is written. */
    @Test
    public void callPenaltyBlocksCalling() {
        Peer bob = peer("pen-bob@rider.test", "Bob Cezasız", "bobcezasiz");
        String me = registered("pen-ali@rider.test", "Ali Cezalı", "alicezali");
        befriend(me, bob.uid);
        ServerState.penalize(server(), me, "call", "Arama kötüye kullanımı", System.currentTimeMillis() + 3_600_000L);
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        a.startPrivateCall(bob.uid, "Bob Cezasız");
        idle();
        assertTrue(all().toString(), seen("Aktif cezanız nedeniyle bu işlemi yapamazsınız.")
                || String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("aktif."));
        for (Intent intent; (intent = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNotEquals(CallActivity.class.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }
    }

    /** While in a call, another ring is declined as busy with a missed-call record; signing out closes the call. */
    @Test
    public void busyDeclinesAnotherRingAndSigningOutClosesTheCall() throws Exception {
        Peer bob = peer("busy-bob@rider.test", "Bob Meşgul", "bobmesgul");
        Peer cem = peer("busy-cem@rider.test", "Cem Arayan", "cemarayan");
        MainActivity a = caller("busy-ali@rider.test", "Ali Meşgul", "alimesgul", bob, cem);
        String me = a.myUid();
        String callId = talking(a, bob);
        CallActivity screen = (CallActivity) shownWhere(showing("Görüşme sürüyor"), "call").getContext();
        String other = cem.ring(me);
        String record = "directMessages/" + MainActivity.pairId(me, cem.uid) + "/messages/busy_" + other;
        hostUntil(() -> "declined".equals(field("privateCalls/" + other, "status")) && field(record, "type") != null);
        assertEquals("missed_call", field(record, "type"));
        until(() -> ask("call-history", "cursor", JSONObject.NULL).optJSONArray("items").length() == 1);
        assertEquals("busy", ask("call-history", "cursor", JSONObject.NULL).getJSONArray("items").getJSONObject(0).getString("reason"));
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        hostUntil(() -> screen.isFinishing() && ServerState.mediaMembers(server(), callId).equals(Set.of(bob.uid)));
    }

    /** Mikrofon mutes; a phone call silences the call while it lasts; another app's call ends it for both. */
    @Test
    public void microphonePhoneCallAndAnotherAppsCall() throws Exception {
        Peer bob = peer("phone-bob@rider.test", "Bob Telefon", "bobtelefon");
        MainActivity a = caller("phone-ali@rider.test", "Ali Telefon", "alitelefon", bob);
        String callId = talking(a, bob);
        tap("Mikrofon");
        until(() -> seen("Mikrofon kapalı"));
        tap("Mikrofon kapalı");
        until(() -> seen("Görüşme sürüyor"));
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK));
        until(() -> seen("Telefon araması: ses ve mikrofon kapalı"));
        assertEquals("accepted", field("privateCalls/" + callId, "status"));
        shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).setIsInCall(true);
        try {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
            hostUntil(() -> "ended".equals(field("privateCalls/" + callId, "status")));
        } finally {
            shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).setIsInCall(false);
        }
    }

    /** "Ayrıl" on the call's notice leaves; the direct chat's ↩ asks privateResume and joins the same room again. */
    @Test
    public void leftCallIsRejoinedFromTheDirectChat() throws Exception {
        Peer bob = peer("back-bob@rider.test", "Bob Bekleyen", "bobbekleyen");
        MainActivity a = caller("back-ali@rider.test", "Ali Dönen", "alidonen", bob);
        String me = a.myUid();
        String callId = talking(a, bob);
        android.app.NotificationManager notices = a.getSystemService(android.app.NotificationManager.class);
        android.app.Notification notice = shadowOf(notices).getAllNotifications().stream()
                .filter(n -> n.actions != null && n.actions.length > 0).findFirst().orElseThrow();
        assertEquals("Ayrıl", notice.actions[0].title.toString());
        notice.actions[0].actionIntent.send();
        hostUntil(() -> ServerState.mediaMembers(server(), callId).equals(Set.of(bob.uid)));
        assertEquals("accepted", field("privateCalls/" + callId, "status"));
        // The chat's ↩ shows only once the service has let the call go.
        until(() -> PrivateCallService.activeCallId() == null);
        tapDescribed("Özel mesaj");
        until(() -> seen("↩"));
        tapDescribed("Görüşmeye tekrar katıl");
        CallActivity again = callScreen(a);
        assertTrue(again.getIntent().getBooleanExtra("rejoin", false));
        hostUntil(() -> ServerState.mediaMembers(server(), callId).equals(Set.of(me, bob.uid)));
    }

    // ---- helpers: the other account, the host's part ----

    /** Another account on another device: the test acts for it with its saved ID token. */
    private static final class Peer {
        final String uid, token, name;

        Peer(String uid, String token, String name) {
            this.uid = uid;
            this.token = token;
            this.name = name;
        }

        /** Updates top-level fields of a document as this account, updatedAt the server time. */
        void write(String path, Object... fields) throws Exception {
            JSONObject data = new JSONObject().put("updatedAt", new JSONArray().put("now").put(JSONObject.NULL));
            for (int i = 0; i < fields.length; i += 2) {
                Object value = fields[i + 1];
                data.put((String) fields[i], value == null ? new JSONArray().put("now").put(JSONObject.NULL) : new JSONArray().put("v").put(value));
            }
            JSONObject write = new JSONObject().put("path", path).put("op", "update").put("data", new JSONArray().put("m").put(data));
            JSONObject reply = post("https://chat-server.example/api/oracle/status/data/commit", "Bearer " + token,
                    new JSONObject().put("writes", new JSONArray().put(write)));
            assertFalse(reply.toString(), reply.has("error"));
        }

        /** Calls the user as the app's RiderCallController does; returns the call id. */
        String ring(String callee) throws Exception {
            String callId = java.util.UUID.randomUUID().toString();
            JSONArray now = new JSONArray().put("now").put(JSONObject.NULL);
            JSONObject data = new JSONObject().put("callerUid", new JSONArray().put("v").put(uid))
                    .put("calleeUid", new JSONArray().put("v").put(callee)).put("status", new JSONArray().put("v").put("ringing"))
                    .put("createdAt", now).put("updatedAt", now);
            JSONObject reply = post("https://chat-server.example/api/oracle/status/data/commit", "Bearer " + token,
                    new JSONObject().put("writes", new JSONArray().put(new JSONObject().put("path", "privateCalls/" + callId)
                            .put("op", "set").put("data", new JSONArray().put("m").put(data)))));
            assertFalse(reply.toString(), reply.has("error"));
            return callId;
        }

        /** The call's media token as this account asks for it: {serverUrl, token} or {error}. */
        JSONObject mediaToken(String callId) throws Exception {
            return post("https://livekit.example/api/oracle/token", null,
                    new JSONObject().put("callId", callId).put("firebaseToken", token).put("mfaProof", ""));
        }

        /** Joins the call's media room as its own PrivateCallService would, and says it connected. */
        void join(String callId) throws Exception {
            enter(callId);
            write("privateCalls/" + callId, "calleeConnectedAt", null);
        }

        /** Joins the call's media room only. */
        void enter(String callId) throws Exception {
            JSONObject media = mediaToken(callId);
            peerMedia = new LiveKitManager(RuntimeEnvironment.getApplication(), true);
            peerMedia.connect(media.getString("serverUrl"), media.getString("token"), uid, new LiveKitManager.Callback() {
                @Override public void onConnected() { }
                @Override public void onDisconnected() { }
                @Override public void onParticipantJoined() { }
                @Override public void onParticipantLeft() { }
                @Override public void onError(String message) { }
                @Override public void onActiveSpeakersChanged(Set<String> uids) { }
                @Override public void onMicrophoneChanged(boolean enabled) { }
            });
            until(peerMedia::isConnected);
        }
    }

    /** An account made (and its profile published) before this device's user signs in. */
    private static Peer peer(String email, String name, String riderId) {
        String uid = registered(email, name, riderId);
        seed("publicProfiles/" + uid, "username", name);
        return new Peer(uid, token(), name);
    }

    /** The device's user, signed in at home, a friend of the peers, with microphone, camera and phone state granted. */
    private static MainActivity caller(String email, String name, String riderId, Peer... friends) {
        MainActivity activity = signedIn(email, name, riderId);
        for (Peer friend : friends) befriend(activity.myUid(), friend.uid);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        hosted = Robolectric.buildService(PrivateCallService.class).create().get();
        // The host's part: a start reaches the service's onStartCommand before the bind callback.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrivateCallService.class),
                hosted.new LocalBinder() {
                    @Override public PrivateCallService getService() {
                        deliverStarts();
                        return hosted;
                    }
                });
        return activity;
    }

    /** A voice call from the friends list that the peer answered and joined; returns its id. */
    private static String talking(MainActivity activity, Peer peer) throws Exception {
        tap("Sohbet");
        tap("Arkadaşlar");
        callOptions(peer.name);
        tap("Sesli ara");
        String callId = callScreen(activity).getIntent().getStringExtra(CallActivity.CALL_ID);
        hostUntil(() -> seen("Aranıyor…"));
        peer.write("privateCalls/" + callId, "status", "accepted");
        peer.join(callId);
        hostUntil(() -> seen("Görüşme sürüyor") && ServerState.mediaMembers(server(), callId).size() == 2);
        return callId;
    }

    /** Taps "Arama seçenekleri" in the friend's row of the friends list. */
    private static void callOptions(String name) {
        until(() -> seen(name));
        for (android.view.View row = shown(name); row.getParent() instanceof android.view.View; row = (android.view.View) row.getParent()) {
            java.util.List<android.view.View> found = new java.util.ArrayList<>();
            search(row, v -> "Arama seçenekleri".equals(String.valueOf(v.getContentDescription())), found);
            if (!found.isEmpty()) {
                press(found.get(0));
                return;
            }
        }
        throw new AssertionError("no call options for " + name);
    }

    /** Invites the friend by name through "＋ Arkadaş ekle"; returns the invite's call id from the first guest slot. */
    private static String invite(String callId, String name) {
        add(name);
        until(() -> field("privateCalls/" + callId, "guestCallId") != null);
        return (String) field("privateCalls/" + callId, "guestCallId");
    }

    /** "＋ Arkadaş ekle", then "+ Ekle" in the friend's row. */
    private static void add(String name) {
        until(() -> seen("＋ Arkadaş ekle") && shown("＋ Arkadaş ekle").isEnabled());
        tap("＋ Arkadaş ekle");
        android.view.View[] button = {null};
        until(() -> {
            java.util.List<android.view.View> rows = new java.util.ArrayList<>();
            search(roots().get(0), showing(name), rows);
            button[0] = rows.isEmpty() ? null : ((android.view.ViewGroup) rows.get(0).getParent()).getChildAt(1);
            return button[0] != null && button[0].isEnabled();
        });
        press(button[0]);
    }

    /** Runs the PrivateCallService starts the app sent, as Android does; a stopped service is replaced for a new call. */
    private static void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !PrivateCallService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (intent.getAction() == null && shadowOf(hosted).isStoppedBySelf()) {
                hosted.onDestroy();
                hosted = Robolectric.buildService(PrivateCallService.class).create().get();
            }
            hosted.onStartCommand(intent, 0, 1);
        }
    }

    private static void hostUntil(BooleanSupplier condition) {
        until(() -> {
            deliverStarts();
            return condition.getAsBoolean();
        });
    }

    /** Opens the call screen the activity starts, as Android does. */
    private static CallActivity callScreen(Activity from) {
        Intent[] opened = {null};
        until(() -> {
            for (Intent intent; opened[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && CallActivity.class.getName().equals(intent.getComponent().getClassName())) opened[0] = intent;
            }
            return opened[0] != null;
        });
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, opened[0]).setup().get();
        idle();
        return screen;
    }

    /** A field of a stored document in plain form, or null. */
    private static Object field(String path, String name) {
        Map<?, ?> fields = ServerState.document(server(), path);
        Object pair = fields == null ? null : fields.get(name);
        return pair == null ? null : ((java.util.List<?>) pair).get(1);
    }
}
