package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import riderserver.ServerState;

/** Friend requests, the friends list, member profiles and blocks, between two accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class FriendsTest {
    @After
    public void tearDown() {
        close();
    }

    /**
     * A finds B by Rider ID and sends a request; B accepts from the popup; each then lists the
     * other under "Çevrimiçi (1)", whose line goes once the 150 s lease has passed.
     */
    @Test
    public void requestAcceptedFromThePopupListsBothOnline() {
        String bUid = signedIn("fr-req-b@rider.test", "Bora Yol", "frborayol").myUid();
        close();
        signedIn("fr-req-a@rider.test", "Ada Rider", "fradarider");
        openFriends();
        tapDescribed("Arkadaş Ekle");
        fill("Kullanıcı adı gir (@kullanici)", "frborayol");
        tap("Arkadaş Ara");
        until(() -> seen("@frborayol"));
        tap("Arkadaş Ekle");
        until(() -> seen("İstek gönderildi"));

        MainActivity b = as("fr-req-b@rider.test");
        until(() -> seen("Yeni arkadaşlık isteği"));
        assertTrue(seen("Ada Rider sana arkadaşlık isteği gönderdi."));
        tap("Kabul Et");
        until(() -> "Arkadaş eklendi.".equals(ShadowToast.getTextOfLatestToast()));
        openFriends();
        until(() -> screen(b).contains("Çevrimiçi (1)") && screen(b).contains("Ada Rider"));
        assertOnlineRow(screen(b), "Ada Rider");

        MainActivity a = as("fr-req-a@rider.test");
        // B's devices were last seen 145 s ago: a few seconds on, their 150 s lease is over.
        for (OracleDatabase.DocumentSnapshot session : complete(OracleDatabase.getInstance().collection("friendPresence")
                .document(bUid).collection("sessions").get()).getDocuments()) {
            seed("friendPresence/" + bUid + "/sessions/" + session.getId(), "seenAt", new Timestamp(new Date(System.currentTimeMillis() - 145_000)));
        }
        openFriends();
        until(() -> screen(a).contains("Çevrimiçi (1)") && screen(a).contains("Bora Yol"));
        assertOnlineRow(screen(a), "Bora Yol");
        until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return screen(a).contains("Çevrimdışı (1)");
        });
        List<String> texts = screen(a);
        assertEquals(texts.toString(), List.of("Çevrimiçi (0)", "Çevrimdışı (1)", "Bora Yol"),
                texts.subList(texts.indexOf("Çevrimiçi (0)"), texts.indexOf("Bora Yol") + 1));
        assertFalse(texts.contains("Çevrimiçi"));
    }

    /** The bell's friend-request push opens the requests dialog, not only the list. */
    @Test
    public void friendRequestMentionOpensTheRequestsDialog() {
        String b = registered("fr-bell-b@rider.test", "Bell Bora", "frbellbora");
        MainActivity a = signedIn("fr-bell-a@rider.test", "Bell Ada", "frbellada");
        a.openMention("friendRequests", null, b);
        until(() -> seen("Arkadaşlık İstekleri") && seen("Bekleyen arkadaşlık isteğin yok."));
    }

    /**
     * A likes B, unfriends, blocks: B can't read A's profile nor send a request; "Engeli kaldır"
     * gives both back.
     */
    @Test
    public void likeUnfriendBlockAndUnblock() {
        String b = signedIn("fr-block-b@rider.test", "Blok Bora", "frblokbora").myUid();
        close();
        MainActivity a = signedIn("fr-block-a@rider.test", "Blok Ada", "frblokada");
        String me = a.myUid();
        befriend(me, b);
        openFriends();
        until(() -> seen("Blok Bora"));
        tap("Blok Bora");
        until(() -> described("Profili beğen") != null && described("Profili beğen").isEnabled());
        tapDescribed("Profili beğen");
        until(() -> described("Beğeniyi kaldır") != null);
        assertTrue(seen("1"));
        assertNotNull(ServerState.document(server(), "profileLikes/" + b + "/people/" + me));
        tapDescribed("Profil işlemleri");
        tap("Arkadaşlıktan çıkar");
        tap("Arkadaşlıktan çıkar");
        until(() -> "Arkadaşlıktan çıkarıldı.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ServerState.document(server(), "friendships/" + MainActivity.pairId(me, b)));
        a.showMemberProfile(b);
        until(() -> seen("Arkadaş Ekle") && described("Profil işlemleri") != null);
        tapDescribed("Profil işlemleri");
        tap("Engelle");
        tap("Engelle");
        until(() -> "Kişi engellendi.".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity blocked = as("fr-block-b@rider.test");
        blocked.findFriend("frblokada");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Profil açılamadı"));
        blocked.sendFriendRequest(me);
        until(() -> seen("Arkadaşlık isteği için erişim izni reddedildi. Lütfen tekrar dene."));

        MainActivity back = as("fr-block-a@rider.test");
        back.findFriend("frblokbora");
        until(() -> seen("Bu kişiyi engelledin.") && described("Profil işlemleri") != null);
        tapDescribed("Profil işlemleri");
        tap("Engeli kaldır");
        tap("Engeli kaldır");
        until(() -> seen("Arkadaş Ekle") && !seen("Bu kişiyi engelledin."));
        as("fr-block-b@rider.test").findFriend("frblokada");
        until(() -> seen("@frblokada"));
    }

    // ---- the rules these jobs rest on ----

    /**
     * friendRequests: only the sender creates, as pending, no self request, none across a block;
     * only the receiver changes the status, from pending; friendships only with a pending request
     * to the maker; deletes by either side.
     */
    @Test
    public void requestAndFriendshipRules() {
        String b = registered("fr-rule-b@rider.test", "Kural Bora", "frkuralbora");
        String a = registered("fr-rule-a@rider.test", "Kural Ada", "frkuralada");
        String toB = "friendRequests/" + b + "/incoming/" + a, toA = "friendRequests/" + a + "/incoming/" + b;
        String pair = "friendships/" + MainActivity.pairId(a, b);
        assertDenied(write(toB, "fromUid", a, "toUid", b, "status", "accepted"));
        assertDenied(write("friendRequests/" + a + "/incoming/" + a, "fromUid", a, "toUid", a, "status", "pending"));
        assertDenied(write(toA, "fromUid", b, "toUid", a, "status", "pending"));
        assertDenied(write(pair, "members", List.of(a, b)));
        assertNull(write(toB, "fromUid", a, "toUid", b, "status", "pending"));
        assertDenied(write(toB, "fromUid", a, "toUid", b, "status", "pending"));
        assertDenied(write(pair, "members", List.of(a, b)));

        signIn("fr-rule-b@rider.test");
        OracleDatabase db = OracleDatabase.getInstance();
        assertDenied(db.collection("friendRequests").document(b).collection("incoming").document(a).update("fromUid", b));
        assertNull(write(pair, "members", List.of(a, b)));
        assertNull(failure(db.collection("friendRequests").document(b).collection("incoming").document(a).update("status", "rejected")));
        assertDenied(db.collection("friendRequests").document(b).collection("incoming").document(a).update("status", "accepted"));
        assertEquals(List.of("v", "rejected"), ServerState.document(server(), toB).get("status"));
        assertDenied(write("blocks/" + a + "/people/" + b, "createdAt", 1));
        assertNull(write("blocks/" + b + "/people/" + a, "createdAt", 1));

        signIn("fr-rule-a@rider.test");
        assertNull(failure(db.collection("friendRequests").document(b).collection("incoming").document(a).delete()));
        assertDenied(write(toB, "fromUid", a, "toUid", b, "status", "pending"));
        assertDenied(db.collection("publicProfiles").document(b).get());
        assertDenied(write("directMessages/" + MainActivity.pairId(a, b) + "/messages/m1", "senderUid", a, "text", "selam"));
        assertNull(failure(db.collection("friendships").document(MainActivity.pairId(a, b)).delete()));
        assertEquals("Bu işleme erişim yetkin yok.", ask("profile-likes", "action", "set", "targetUid", b, "liked", true).optString("error"));
        assertEquals("Kendi profilini beğenemezsin.", ask("profile-likes", "action", "set", "targetUid", a, "liked", true).optString("error"));
    }

    // ---- helpers ----

    /** Sohbet, then its "Arkadaşlar" segment. */
    private static void openFriends() {
        tap("Sohbet");
        tap("Arkadaşlar");
    }

    /** The texts of the activity's own window (older finished screens stay in roots()). */
    private static List<String> screen(MainActivity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Closes the app, signs the account in and starts the app up to home. */
    private static MainActivity as(String email) {
        close();
        signIn(email);
        MainActivity activity = launch();
        until(() -> activity.screenState.mainNavigationIndex == 0);
        return activity;
    }

    private static void signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD));
    }

    /** The friend's row stands under "Çevrimiçi (1)" with the line "Çevrimiçi". */
    private static void assertOnlineRow(List<String> texts, String name) {
        int header = texts.indexOf("Çevrimiçi (1)");
        assertEquals(texts.toString(), List.of("Çevrimiçi (1)", name, "Çevrimiçi"), texts.subList(header, header + 3));
        assertTrue(texts.toString(), texts.indexOf("Çevrimdışı (0)") > header);
    }

    /** The shown view with this content description, or null. */
    static View described(String description) {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            search(root, v -> description.equals(String.valueOf(v.getContentDescription())), found);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /** Sets the document as the signed-in user; returns the refusal or null. */
    private static Exception write(String path, Object... fields) {
        String[] parts = path.split("/");
        OracleDatabase.DocumentReference doc = OracleDatabase.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) doc = doc.collection(parts[i]).document(parts[i + 1]);
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        return failure(doc.set(data));
    }

    private static Exception failure(com.google.android.gms.tasks.Task<?> task) {
        until(task::isComplete);
        return task.getException();
    }

    private static void assertDenied(Exception error) {
        assertTrue(String.valueOf(error), error instanceof OracleDatabase.OracleException
                && ((OracleDatabase.OracleException) error).getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED);
    }

    private static void assertDenied(com.google.android.gms.tasks.Task<?> task) {
        assertDenied(failure(task));
    }
}
