package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.google.firebase.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The home screen's sections from their data, and moving between the main tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class HomeNavigationTest {
    // ---- Home ----

    /** Active rooms: the three public rooms with the most members, most first; empty and closed rooms stay out. */
    @Test
    public void homeShowsTopThreePublicRoomsByMembers() {
        signedIn("home-rooms@rider.test", "Oda Sever", "odasever");
        room("Kuzey", "public", 50, 40);
        room("Güney", "public", 50, 37);
        room("Doğu", "public", 50, 39);
        room("Batı", "public", 50, 38);
        room("Kilitli", "closed", 50, 45);
        room("Sessiz", "public", 20, 0);
        tap("Odalar");
        tap("Ana Sayfa");
        until(() -> seen("Kuzey"));
        List<String> texts = all();
        assertTrue(texts.toString(), texts.indexOf("Kuzey") < texts.indexOf("Doğu") && texts.indexOf("Doğu") < texts.indexOf("Batı"));
        assertEquals("40 · katılımcı", texts.get(texts.indexOf("Kuzey") + 1));
        for (String hidden : new String[] {"Güney", "Kilitli", "Sessiz"}) assertFalse(hidden, texts.contains(hidden));
    }

    /** Going to the background empties the discovery sections; coming back loads them again, with what is new. */
    @Test
    public void homeDiscoverySuspendsOnStopAndRefreshesOnResume() {
        MainActivity activity = signedIn("home-refresh@rider.test", "Yenileyen", "yenileyen");
        String friend = "friend-" + UUID.randomUUID();
        until(() -> !seen("Yükleniyor…"));
        friendWithStatus(activity.myUid(), friend, "Gece Sürücüsü");
        controller.pause().stop();
        assertFalse(seen("Anlığın"));
        assertFalse(seen("Şu an aktif oda yok.") || seen("Yükleniyor…"));
        controller.restart().resume();
        until(() -> seen("Anlığın") && seen("Gece Sürücüsü"));
    }

    /** A friend's live status, presence and last message fill the statuses strip, online friends and recent messages. */
    @Test
    public void homeShowsFriendStatusOnlineFriendAndRecentMessage() {
        MainActivity activity = signedIn("home-friends@rider.test", "Arkadaşlı", "arkadasli");
        String me = activity.myUid(), friend = "friend-" + UUID.randomUUID();
        friendWithStatus(me, friend, "Ayşe Yol");
        seed("friendPresence/" + friend + "/sessions/phone", "seenAt", Timestamp.now());
        seed("directMessages/" + MainActivity.pairId(me, friend) + "/messages/m1", "senderUid", friend,
                "text", "Yarın sabah sürüş var mı?", "createdAt", Timestamp.now());
        tap("Odalar");
        tap("Ana Sayfa");
        // The friend's name shows three times: on the status tile, the online chip and the chat row.
        until(() -> seen("Yarın sabah sürüş var mı?") && all().stream().filter("Ayşe Yol"::equals).count() == 3);
    }

    /** Recent calls: the newest call of each of three peers, from privateCalls, seen from the user's side. */
    @Test
    public void homeShowsRecentCallsFromPrivateCalls() {
        MainActivity activity = signedIn("home-calls@rider.test", "Arayan", "arayan");
        String me = activity.myUid();
        long now = System.currentTimeMillis();
        String[] peers = {"peer-a-" + UUID.randomUUID(), "peer-b-" + UUID.randomUUID(), "peer-c-" + UUID.randomUUID(), "peer-d-" + UUID.randomUUID()};
        String[] names = {"Ali", "Banu", "Cem", "Deniz"};
        for (int i = 0; i < peers.length; i++) seed("publicProfiles/" + peers[i], "username", names[i]);
        call(me, peers[0], "ended", now - 60_000, now - 50_000, now + 15_000, false);   // completed, 65 s
        call(peers[1], me, "declined", now - 120_000, 0, 0, false);
        call(me, peers[0], "ended", now - 180_000, 0, 0, false);                  // older call of Ali
        call(peers[2], me, "ended", now - 240_000, 0, 0, true);                   // missed video call
        call(peers[3], me, "ended", now - 300_000, 0, 0, false);                  // a fourth peer
        call(peers[3], me, "ringing", now, 0, 0, false);                          // still ringing
        tap("Son Aramalar");
        until(() -> seen("Cem"));
        List<String> texts = all();
        assertEquals(texts.toString(), List.of("Ali", "Giden · 00:01:05"), texts.subList(texts.indexOf("Ali"), texts.indexOf("Ali") + 2));
        assertEquals("Gelen · Sesli · Reddedildi", texts.get(texts.indexOf("Banu") + 1));
        assertEquals("Gelen · Görüntülü · Cevapsız arama", texts.get(texts.indexOf("Cem") + 1));
        assertEquals(1, texts.stream().filter("Ali"::equals).count());
        assertFalse(texts.contains("Deniz"));
    }

    /** With a call going on, "Aramaya Dön" shows and opens that call's screen; without one it stays hidden. */
    @Test
    public void returnToCallButtonFollowsTheActiveCall() {
        MainActivity activity = signedIn("home-call-back@rider.test", "Konuşan", "konusan");
        assertFalse(seen("Aramaya Dön"));
        String callId = UUID.randomUUID().toString();
        assertTrue(PrivateCallService.reserveCall(callId));
        try {
            tap("Odalar");
            tap("Ana Sayfa");
            tap("Aramaya Dön");
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(callId, opened.getStringExtra("callId"));
        } finally {
            PrivateCallService.releaseCall(callId);
        }
    }

    /** A group call left earlier brings the button back only while the server still has it accepted. */
    @Test
    public void leftGroupCallReturnsOnlyWhileAccepted() {
        MainActivity activity = signedIn("home-left-call@rider.test", "Ayrılan", "ayrilan");
        String me = activity.myUid(), accepted = UUID.randomUUID().toString(), ended = UUID.randomUUID().toString();
        seed("privateCalls/" + accepted, "callerUid", me, "calleeUid", "someone", "status", "accepted");
        seed("privateCalls/" + ended, "callerUid", me, "calleeUid", "someone", "status", "ended");
        PrivateCallService.rememberLeftMultiCall(accepted);
        tap("Odalar");
        tap("Ana Sayfa");
        until(() -> seen("Aramaya Dön"));
        PrivateCallService.rememberLeftMultiCall(ended);
        tap("Odalar");
        tap("Ana Sayfa");
        until(() -> PrivateCallService.leftMultiCallId() == null);
        assertFalse(seen("Aramaya Dön"));
    }

    /** After joining a room's voice chat, home offers the way back to that room. */
    @Test
    public void returnToRoomButtonReopensTheJoinedRoom() {
        MainActivity activity = signedIn("home-room-back@rider.test", "Odacı", "odaci");
        room("Sahil Yolu", "public", 20, 1);
        assertFalse(seen("Sahil Yolu · Odaya Dön"));
        tap("Odalar");
        until(() -> seen("Sahil Yolu"));
        tap("Sahil Yolu");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        tap("Sohbete Katıl");
        until(() -> seen("Ses odasına bağlanılıyor…"));
        activity.onBackPressed();
        tap("Ana Sayfa");
        tap("Sahil Yolu · Odaya Dön");
        until(() -> seen("Ayrıl") && seen("Odacı"));
    }

    /** "Tümünü Gör" under the calls opens the whole history, which the user can clear. */
    @Test
    public void callHistoryOpensFromHomeAndClears() {
        MainActivity activity = signedIn("home-history@rider.test", "Geçmişli", "gecmisli");
        String peer = "peer-" + UUID.randomUUID();
        seed("publicProfiles/" + peer, "username", "Ece");
        call(activity.myUid(), peer, "declined", System.currentTimeMillis() - 5_000, 0, 0, true);
        tap("Son Aramalar");
        until(() -> seen("Ece"));
        // The last "Tümünü Gör" of home is the one under the recent calls.
        List<View> more = new ArrayList<>();
        search(activity.getWindow().getDecorView(), showing("Tümünü Gör  ›"), more);
        press(more.get(more.size() - 1));
        View history = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> texts(history).contains("Görüntülü · Giden · Reddedildi"));
        tapDescribed("Seçenekler");
        tap("Arama geçmişini sil");
        tap("Sil");
        until(() -> texts(history).contains("Bu filtrede kayıt yok."));
        assertFalse(texts(history).contains("Ece"));
    }

    // ---- Navigation ----

    /** Each item of the bottom bar opens its page and lights itself. */
    @Test
    public void bottomBarSwitchesPages() {
        signedIn("nav-bar@rider.test", "Gezgin", "gezgin");
        String[][] pages = {{"Odalar", "Yeni Oda Oluştur"}, {"Sohbet", "Mesajlar"}, {"Sosyal", "RChat"},
                {"Profil", "Kullanıcı adı: @gezgin"}, {"Ana Sayfa", "Aktif Odalar"}};
        for (String[] page : pages) {
            tap(page[0]);
            assertTrue(page[1] + " in " + all(), seen(page[1]));
        }
    }

    /** A long sideways swipe moves to the neighbouring tab; a short or mostly vertical one does nothing. */
    @Test
    public void swipeSwitchesToTheNeighbouringTab() {
        MainActivity activity = signedIn("nav-swipe@rider.test", "Kaydıran", "kaydiran");
        swipe(activity, 20, 200, 90, 200);
        swipe(activity, 20, 200, 160, 300);
        assertEquals(0, activity.screenState.mainNavigationIndex);
        swipe(activity, 20, 200, 300, 210);
        assertTrue(seen("Yeni Oda Oluştur"));
        swipe(activity, 300, 200, 20, 210);
        assertTrue(seen("Aktif Odalar"));
        swipe(activity, 300, 200, 20, 210);
        assertEquals("no tab left of home", 0, activity.screenState.mainNavigationIndex);
    }

    /** Sosyal reopens the social tab used last; Sohbet reopens the chat tab used last. */
    @Test
    public void sosyalAndSohbetReopenTheLastTab() {
        signedIn("nav-social@rider.test", "Sosyal Kişi", "sosyalkisi");
        tap("Sosyal");
        tap("Keşfet");
        tap("Ana Sayfa");
        tap("Sosyal");
        assertTrue(all().toString(), seen("Paylaşımlarım"));
        tap("Sohbet");
        tap("Arkadaşlar");
        tap("Ana Sayfa");
        tap("Sohbet");
        assertTrue(all().toString(), seen("Arkadaş ara"));
    }

    /** A main tab keeps its scroll position when the user comes back to it. */
    @Test
    public void tabScrollIsRestored() {
        MainActivity activity = signedIn("nav-scroll@rider.test", "Kaydırıcı", "kaydirici");
        ScrollView scroll = scrollOf(activity);
        scroll.scrollTo(0, 60);
        int saved = scroll.getScrollY();
        assertTrue(saved > 0);
        tap("Odalar");
        tap("Ana Sayfa");
        ScrollView again = scrollOf(activity);
        assertNotSame(scroll, again);
        assertEquals(saved, again.getScrollY());
    }

    /** Back: a page goes home, and home leaves the app. */
    @Test
    public void backGoesHomeThenLeaves() {
        MainActivity activity = signedIn("nav-back@rider.test", "Geri Dönen", "geridonen");
        tap("Odalar");
        activity.onBackPressed();
        idle();
        assertTrue(seen("Aktif Odalar"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(seen("Aktif Odalar"));
    }

    /** Before the startup gate is passed, back never reaches home: signed in it leaves the app, signed out it returns to sign-in. */
    @Test
    public void backBeforeTheStartupGateNeverReachesHome() {
        // A new account whose e-mail is not verified yet stops at the verify screen.
        account("nav-back-new@rider.test");
        MainActivity gated = launch();
        List<String> before = texts(gated.getWindow().getDecorView());
        gated.onBackPressed();
        idle();
        assertEquals(before, texts(gated.getWindow().getDecorView()));
        assertTrue(shadowOf(gated).isTaskMovedToBack());

        MainActivity signedOut = start();
        tap("Kayıt Ol");
        assertFalse(seen("Şifremi Unuttum"));
        signedOut.onBackPressed();
        assertTrue(seen("Şifremi Unuttum"));
    }

    // ---- helpers ----

    private static void swipe(MainActivity activity, int fromX, int fromY, int toX, int toY) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static ScrollView scrollOf(MainActivity activity) {
        View view = shown("Aktif Odalar");
        while (!(view instanceof ScrollView)) view = (View) view.getParent();
        return (ScrollView) view;
    }

    /** A friend with a name and a live photo status. */
    private static void friendWithStatus(String me, String friend, String name) {
        seed("publicProfiles/" + friend, "username", name);
        befriend(me, friend);
        seed("riderStatuses/" + friend, "statusId", UUID.randomUUID().toString(), "kind", "photo",
                "createdAt", Timestamp.now(), "expiresAt", new Timestamp(new Date(System.currentTimeMillis() + 3_600_000)));
    }

    /** A private call; both connection times set (non-zero) make it a connected one that ended at end. */
    private static void call(String caller, String callee, String status, long created, long connected, long end, boolean video) {
        Map<String, Object> data = new HashMap<>();
        data.put("callerUid", caller);
        data.put("calleeUid", callee);
        data.put("status", status);
        data.put("createdAt", new Timestamp(new Date(created)));
        data.put("updatedAt", new Timestamp(new Date(end == 0 ? created : end)));
        if (connected != 0) {
            data.put("callerConnectedAt", new Timestamp(new Date(connected)));
            data.put("calleeConnectedAt", new Timestamp(new Date(connected)));
        }
        if (video) data.put("videoRequested", true);
        complete(OracleDatabase.getInstance().collection("privateCalls").document(UUID.randomUUID().toString()).set(data));
    }
}
