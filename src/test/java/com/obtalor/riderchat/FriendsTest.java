/*
 * Robolectric tests that drive the Turkish-locale MainActivity UI across two or more accounts.
 * Each account switch closes the app, signs another account in and relaunches. The tests check
 * both the on-screen text and the server documents read through ServerState. The first group of
 * tests walks whole jobs: requests and presence, likes and blocks, the member directory, Explore
 * posts and the foreground banner. The last three call the database rules and server actions
 * directly through write, failure, ask and explore. The private helpers at the end search window
 * view trees for text or content descriptions, and turn a Task into its exception or null.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import riderserver.ServerState;

/** Friend requests, the friends list, member profiles and blocks, between two accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class FriendsTest {
    /**
     * Closes the launched app after each test, so no activity or window from one test carries into
     * the next.
     */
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
        // B is signed in first only to obtain its uid; close then ends that app so A signs in on a
        // fresh launch.
        String bUid = signedIn("fr-req-b@rider.test", "Bora Yol", "frborayol").myUid();
        close();
        signedIn("fr-req-a@rider.test", "Ada Rider", "fradarider");
        // A searches for B's Rider ID from the friends segment, and the add button is tapped only
        // once the search result shows B's handle.
        openFriends();
        tapDescribed("Arkadaş Ekle");
        fill("Kullanıcı adı gir (@kullanici)", "frborayol");
        tap("Arkadaş Ara");
        until(() -> seen("@frborayol"));
        tap("Arkadaş Ekle");
        until(() -> seen("İstek gönderildi"));

        // as relaunches the app as B, and the incoming request shows as a popup on B's home screen
        // without opening any list.
        MainActivity b = as("fr-req-b@rider.test");
        until(() -> seen("Yeni arkadaşlık isteği"));
        assertTrue(seen("Ada Rider sana arkadaşlık isteği gönderdi."));
        tap("Kabul Et");
        // The accept is confirmed by its toast before the list is opened, so the friendship exists
        // when B's list loads.
        until(() -> "Arkadaş eklendi.".equals(ShadowToast.getTextOfLatestToast()));
        openFriends();
        until(() -> screen(b).contains("Çevrimiçi (1)") && screen(b).contains("Ada Rider"));
        assertOnlineRow(screen(b), "Ada Rider");

        MainActivity a = as("fr-req-a@rider.test");
        // B's devices were last seen 145 s ago: a few seconds on, their 150 s lease is over.
        for (OracleDatabase.DocumentSnapshot session : complete(OracleDatabase.getInstance().collection("friendPresence")
                .document(bUid).collection("sessions").get()).getDocuments()) {
            // Each of B's session documents gets seenAt set to now minus 145 000 ms. Against a 150
            // s lease this leaves 5 s, so B first counts as online and then goes offline with no
            // further write.
            seed("friendPresence/" + bUid + "/sessions/" + session.getId(), "seenAt", new Timestamp(new Date(System.currentTimeMillis() - 145_000)));
        }
        openFriends();
        until(() -> screen(a).contains("Çevrimiçi (1)") && screen(a).contains("Bora Yol"));
        assertOnlineRow(screen(a), "Bora Yol");
        // Advances the main looper one second per poll so the UI's lease timer can run out;
        // without this the remaining 5 s would never pass in test time.
        until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return screen(a).contains("Çevrimdışı (1)");
        });
        // The slice from the empty online header to B's name must be exactly the zero online
        // header, the one offline header and the name, which proves B moved sections. The missing
        // bare "Çevrimiçi" line shows the row no longer carries the online status.
        List<String> texts = screen(a);
        assertEquals(texts.toString(), List.of("Çevrimiçi (0)", "Çevrimdışı (1)", "Bora Yol"),
                texts.subList(texts.indexOf("Çevrimiçi (0)"), texts.indexOf("Bora Yol") + 1));
        assertFalse(texts.contains("Çevrimiçi"));
    }

    /** The device's presence carries rider mode, which friends read as "Sürüşte". */
    @Test
    public void presenceCarriesRiderMode() {
        MainActivity a = signedIn("fr-presence@rider.test", "Sürücü Ada", "frsurucuada");
        // The session id is the deviceId the app saved in its riderchat_presence preferences, so
        // the test reads the same document the app writes.
        String path = "friendPresence/" + a.myUid() + "/sessions/" + a.getSharedPreferences("riderchat_presence", 0).getString("deviceId", null);
        // ServerState.document gives each field as a two-item list whose second item is the value;
        // riderMode starts false.
        until(() -> List.of("v", false).equals(ServerState.document(server(), path).get("riderMode")));
        RiderModeSettings.enter(a, a.myUid());
        // Moves the looper on 91 s so a presence write carrying rider mode can happen; the next
        // until then waits for riderMode to turn true.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        until(() -> List.of("v", true).equals(ServerState.document(server(), path).get("riderMode")));
    }

    /** The bell's friend-request push opens the requests dialog, not only the list. */
    @Test
    public void friendRequestMentionOpensTheRequestsDialog() {
        String b = registered("fr-bell-b@rider.test", "Bell Bora", "frbellbora");
        MainActivity a = signedIn("fr-bell-a@rider.test", "Bell Ada", "frbellada");
        // Calls openMention as a tapped friend-request push would. A has nothing pending, so the
        // dialog shows its empty-state text.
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
        // Makes A and B friends directly, without the request flow covered in the first test.
        befriend(me, b);
        openFriends();
        until(() -> seen("Blok Bora"));
        tap("Blok Bora");
        // Waits until the like button exists and is enabled before tapping it.
        until(() -> described("Profili beğen") != null && described("Profili beğen").isEnabled());
        tapDescribed("Profili beğen");
        until(() -> described("Beğeniyi kaldır") != null);
        // The count "1" on screen and the profileLikes/B/people/A document both show that the like
        // was stored.
        assertTrue(seen("1"));
        assertNotNull(ServerState.document(server(), "profileLikes/" + b + "/people/" + me));
        tapDescribed("Profil işlemleri");
        // The first tap opens a confirmation and the second confirms it; the same pair of taps is
        // used for Engelle and Engeli kaldır.
        tap("Arkadaşlıktan çıkar");
        tap("Arkadaşlıktan çıkar");
        until(() -> "Arkadaşlıktan çıkarıldı.".equals(ShadowToast.getTextOfLatestToast()));
        // Unfriending removes the friendships document stored under MainActivity.pairId of the two
        // uids.
        assertNull(ServerState.document(server(), "friendships/" + MainActivity.pairId(me, b)));
        // The profile is reopened by uid because the friend row is gone; it now offers the add
        // button again.
        a.showMemberProfile(b);
        until(() -> seen("Arkadaş Ekle") && described("Profil işlemleri") != null);
        tapDescribed("Profil işlemleri");
        tap("Engelle");
        tap("Engelle");
        until(() -> "Kişi engellendi.".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity blocked = as("fr-block-b@rider.test");
        // Once blocked, B cannot load A's profile by Rider ID, and a request to A ends in the
        // access-denied message.
        blocked.findFriend("frblokada");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Profil açılamadı"));
        blocked.sendFriendRequest(me);
        until(() -> seen("Arkadaşlık isteği için erişim izni reddedildi. Lütfen tekrar dene."));

        MainActivity back = as("fr-block-a@rider.test");
        back.findFriend("frblokbora");
        // A can still find B but sees the blocked notice in place of the add button.
        until(() -> seen("Bu kişiyi engelledin.") && described("Profil işlemleri") != null);
        tapDescribed("Profil işlemleri");
        tap("Engeli kaldır");
        tap("Engeli kaldır");
        until(() -> seen("Arkadaş Ekle") && !seen("Bu kişiyi engelledin."));
        as("fr-block-b@rider.test").findFriend("frblokada");
        // After the unblock, B can open A's profile again; it is left open for the live block
        // below.
        until(() -> seen("@frblokada"));
        // A blocks again while B looks at A's profile: it closes.
        ServerState.block(server(), me, b);
        until(() -> !seen("@frblokada"));
    }

    /** "Herkes" pages through visible members, B but not hidden D; once A hides, "Hesabınız gizli" until tapped. */
    @Test
    public void everyoneListsVisibleMembersUntilHidden() {
        String b = registered("fr-all-b@rider.test", "Herkes Bora", "frherkesbora");
        seed("publicProfiles/" + b, "username", "Herkes Bora", "riderId", "frherkesbora");
        String d = registered("fr-all-d@rider.test", "Gizli Deniz", "frgizlideniz");
        seed("publicProfiles/" + d, "username", "Gizli Deniz");
        // The hide is asked right after D is registered, and D must be absent from the list below,
        // so this hides D.
        assertTrue(ask("member-directory", "action", "set-hidden", "hidden", true).optBoolean("hidden"));
        MainActivity a = signedIn("fr-all-a@rider.test", "Herkes Ada", "frherkesada");
        tap("Sosyal");
        tap("Herkes");
        // Waits for the first page, then taps "Daha fazla göster" while it shows; each pass waits
        // for the screen to grow so one page is never tapped twice.
        until(() -> !screen(a).contains("Yükleniyor…"));
        while (screen(a).contains("Daha fazla göster")) {
            int before = screen(a).size();
            tap("Daha fazla göster");
            until(() -> screen(a).size() > before);
        }
        List<String> texts = screen(a);
        // The text after B's name must be its handle and the non-friend label; D, who is hidden,
        // and A, the caller, must not appear.
        assertEquals(texts.toString(), "@frherkesbora · Arkadaş olmayan kullanıcı", texts.get(texts.indexOf("Herkes Bora") + 1));
        assertFalse(texts.contains("Gizli Deniz"));
        assertFalse(texts.contains("Herkes Ada"));

        tap("Profil");
        tapDescribed("Ayarlar");
        tap("Gizlilik");
        until(() -> described("Hesabımı Gizle") != null && described("Hesabımı Gizle").isEnabled());
        tapDescribed("Hesabımı Gizle");
        until(() -> ask("member-directory", "action", "get-hidden").optBoolean("hidden"));
        // Presses back up to three times until the bottom navigation's Sosyal is shown again; the
        // cap of three bounds the loop if it never shows.
        for (int i = 0; i < 3 && !screen(a).contains("Sosyal"); i++) a.onBackPressed();
        tap("Sosyal");
        tap("Herkes");
        until(() -> screen(a).contains("Hesabınız gizli"));
        assertFalse(screen(a).contains("Herkes Bora"));
        // Tapping the hidden notice makes the account visible again, confirmed by the toast, and
        // the directory then loads.
        tap("Hesabınız gizli");
        until(() -> "Hesabın Yeni İnsanlar listesinde görünür.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> !screen(a).contains("Hesabınız gizli") && !screen(a).contains("Yükleniyor…"));
    }

    /** A posts a photo with a caption; B likes and comments; A sees both in "Keşfet Etkileşimleri" and deletes the post. */
    @Test
    public void explorePostLikedCommentedAndDeleted() throws Exception {
        signedIn("fr-exp-b@rider.test", "Keşif Bora", "frkesifbora");
        close();
        MainActivity a = signedIn("fr-exp-a@rider.test", "Keşif Ada", "frkesifada");
        tap("Sosyal");
        tap("Keşfet");
        tap("+ Paylaş");
        tap("Fotoğraf Seç");
        // The photo picker intent A started is answered with a content URI. Its stream is a
        // 320×180 PNG of one colour, registered on the shadow content resolver so the app can read
        // it.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://fr.test/sahil.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3388cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        until(() -> seen("Uygula"));
        tap("Uygula");
        // The chosen photo's preview is found as an ImageView whose layout height is dp(190).
        until(() -> !shownViews(v -> v instanceof ImageView && v.getLayoutParams() != null && v.getLayoutParams().height == a.dp(190)).isEmpty());
        fill("Açıklama yaz… (isteğe bağlı)", "Sahil yolu");
        tap("Paylaş");
        until(() -> "Keşfet'te paylaşıldı.".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity b = as("fr-exp-b@rider.test");
        tap("Sosyal");
        tap("Keşfet");
        until(() -> screen(b).contains("Sahil yolu") && screen(b).contains("♡ 0"));
        // The card of this post (the feed also holds others' posts).
        View card = (View) shown("Sahil yolu").getParent();
        // Presses the heart inside this card only, so other posts in the feed are untouched; the
        // card's count goes from ♡ 0 to ♥ 1.
        press(within(card, "♡ 0"));
        until(() -> within(card, "♥ 1") != null);
        // The comment button on this card opens the comment input for this post.
        press(within(card, "💬 0"));
        fill("Yorum yaz…", "Harika manzara");
        tapDescribed("Gönder");
        until(() -> seen("Harika manzara"));

        MainActivity back = as("fr-exp-a@rider.test");
        tapDescribed("Bildirimler");
        tap("Keşfet Etkileşimleri");
        // A's notifications list both of B's actions, the comment and the like.
        until(() -> seen("Keşif Bora yorum yaptı") && seen("Keşif Bora paylaşımını beğendi"));
        tap("Sosyal");
        tap("Keşfet");
        // A's own card shows the like and the comment B left before A deletes the post.
        until(() -> screen(back).contains("Sahil yolu") && screen(back).contains("♡ 1") && screen(back).contains("💬 1"));
        tapDescribed("Seçenekler");
        // As with the other destructive actions, the first tap opens the confirmation and the
        // second confirms it.
        tap("Sil");
        tap("Sil");
        until(() -> "Paylaşım silindi.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> !screen(back).contains("Sahil yolu"));
    }

    /** The push service's banner shows over whatever screen is in front, and a tap opens its target. */
    @Test
    public void bannerShowsOverTheScreenInFront() {
        signedIn("fr-banner@rider.test", "Afiş Ada", "frafisada");
        tap("Profil");
        // A one-item array lets the lambda record the tap, since a local boolean cannot be
        // assigned from inside a lambda.
        boolean[] opened = {false};
        assertTrue(RiderForegroundBanner.show("Bora", "Yarın sürüş var mı?", () -> opened[0] = true));
        // The profile's own text stays visible next to the banner, so the banner is drawn over the
        // screen rather than replacing it.
        assertTrue(seen("Bora") && seen("Yarın sürüş var mı?") && seen("Kullanıcı adı: @frafisada"));
        // Tapping the banner's action runs the callback and dismisses the banner.
        tap("Yanıt yaz");
        assertTrue(opened[0]);
        assertFalse(seen("Yarın sürüş var mı?"));
        // An empty title is shown as "Yeni bildirim", and a null callback is accepted.
        assertTrue(RiderForegroundBanner.show("", "Yeni istek", null));
        assertTrue(seen("Yeni bildirim"));
        // Once the activity pauses, the banner is removed and show returns false because no screen
        // is in front.
        controller.pause();
        assertFalse(seen("Yeni istek"));
        assertFalse(RiderForegroundBanner.show("Bora", "Arka planda", null));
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
        // toB is A's request in B's incoming folder and toA is the reverse. The writes until the
        // sign-in switch run as A, the last account registered.
        String toB = "friendRequests/" + b + "/incoming/" + a, toA = "friendRequests/" + a + "/incoming/" + b;
        String pair = "friendships/" + MainActivity.pairId(a, b);
        // Denied in turn: a request created as already accepted, a request to oneself, a request
        // forged as coming from B, and a friendship with no pending request to A.
        assertDenied(write(toB, "fromUid", a, "toUid", b, "status", "accepted"));
        assertDenied(write("friendRequests/" + a + "/incoming/" + a, "fromUid", a, "toUid", a, "status", "pending"));
        assertDenied(write(toA, "fromUid", b, "toUid", a, "status", "pending"));
        assertDenied(write(pair, "members", List.of(a, b)));
        // A's pending request to B is allowed (null means no refusal). Writing it again is denied,
        // and a friendship made by A is still denied because the request is addressed to B.
        assertNull(write(toB, "fromUid", a, "toUid", b, "status", "pending"));
        assertDenied(write(toB, "fromUid", a, "toUid", b, "status", "pending"));
        assertDenied(write(pair, "members", List.of(a, b)));

        // As B, the sender field cannot be changed. B may create the friendship because a pending
        // request to B exists, and may reject the request, but a rejected request cannot then be
        // accepted.
        signIn("fr-rule-b@rider.test");
        OracleDatabase db = OracleDatabase.getInstance();
        assertDenied(db.collection("friendRequests").document(b).collection("incoming").document(a).update("fromUid", b));
        assertNull(write(pair, "members", List.of(a, b)));
        assertNull(failure(db.collection("friendRequests").document(b).collection("incoming").document(a).update("status", "rejected")));
        assertDenied(db.collection("friendRequests").document(b).collection("incoming").document(a).update("status", "accepted"));
        assertEquals(List.of("v", "rejected"), ServerState.document(server(), toB).get("status"));
        // B cannot write into A's block list but may block A in its own.
        assertDenied(write("blocks/" + a + "/people/" + b, "createdAt", 1));
        assertNull(write("blocks/" + b + "/people/" + a, "createdAt", 1));

        signIn("fr-rule-a@rider.test");
        // As A, deleting the request is allowed, but resending it is denied because B now blocks
        // A. B's public profile and the pair's direct messages are closed too, while deleting the
        // friendship is still allowed.
        assertNull(failure(db.collection("friendRequests").document(b).collection("incoming").document(a).delete()));
        assertDenied(write(toB, "fromUid", a, "toUid", b, "status", "pending"));
        assertDenied(db.collection("publicProfiles").document(b).get());
        assertDenied(write("directMessages/" + MainActivity.pairId(a, b) + "/messages/m1", "senderUid", a, "text", "selam"));
        assertNull(failure(db.collection("friendships").document(MainActivity.pairId(a, b)).delete()));
        // profile-likes refuses a like across the block and a like of one's own profile, each with
        // its own error text.
        assertEquals("Bu işleme erişim yetkin yok.", ask("profile-likes", "action", "set", "targetUid", b, "liked", true).optString("error"));
        assertEquals("Kendi profilini beğenemezsin.", ask("profile-likes", "action", "set", "targetUid", a, "liked", true).optString("error"));
    }

    /** Each check sendFriendRequest makes before writing tells its own reason. */
    @Test
    public void requestBranchesTellWhyNoRequestGoesOut() {
        MainActivity a = signedIn("fr-branch@rider.test", "Dal Ada", "frdalada");
        String me = a.myUid();
        // Random suffixes keep these made-up uids unique, so no data left by earlier tests matches
        // them.
        String friend = "friend-" + UUID.randomUUID(), pending = "pending-" + UUID.randomUUID(), accepted = "accepted-" + UUID.randomUUID(),
                rejected = "rejected-" + UUID.randomUUID(), reverse = "reverse-" + UUID.randomUUID();
        // One uid per branch: a friend, a pending request from A seeded directly, requests from A
        // that are already accepted or rejected, and a pending request from reverse to A.
        befriend(me, friend);
        seed("friendRequests/" + pending + "/incoming/" + me, "fromUid", me, "toUid", pending, "status", "pending");
        ServerState.request(server(), accepted, me, "accepted");
        ServerState.request(server(), rejected, me, "rejected");
        ServerState.request(server(), me, reverse, "pending");
        String[][] cases = {{me, "Kendine arkadaşlık isteği gönderemezsin."}, {friend, "Bu kullanıcı zaten arkadaş listende."},
                {pending, "Bu kullanıcıya daha önce arkadaşlık isteği gönderdin."},
                {accepted, "Bu istek daha önce kabul edilmiş. Arkadaş listesini kontrol et."},
                {rejected, "Bu kullanıcıya ait eski bir istek kaydı var. Yeniden istek göndermek için eski kaydın silinmesi gerekiyor."},
                {reverse, "Bu kullanıcı sana zaten arkadaşlık isteği göndermiş. Arkadaşlarım ekranından kabul edebilirsin."}};
        // Each uid is sent a request; the branch's dialog text must show, and Tamam closes the
        // dialog before the next case.
        for (String[] branch : cases) {
            a.sendFriendRequest(branch[0]);
            until(() -> seen(branch[1]));
            tap("Tamam");
        }
        // The rejected record is unchanged, so that branch did not overwrite it.
        assertEquals(List.of("v", "rejected"), ServerState.document(server(), "friendRequests/" + rejected + "/incoming/" + me).get("status"));
    }

    /**
     * The directory leaves out members blocked either way and answers a hidden caller with hidden
     * only; Explore refuses posts under a message penalty and others' deletes; no token, no answer.
     */
    @Test
    public void directoryAndExploreRules() throws Exception {
        String x = registered("fr-dir-x@rider.test", "Engelci", "frengelci");
        seed("publicProfiles/" + x, "username", "Engelci");
        String y = registered("fr-dir-y@rider.test", "Engelli", "frengelli");
        seed("publicProfiles/" + y, "username", "Engelli");
        String z = registered("fr-dir-z@rider.test", "Serbest", "frserbest");
        seed("publicProfiles/" + z, "username", "Serbest");
        // X, Y and Z have public profiles, and Z then creates the post that A later tries to
        // delete.
        String post = explore("explorePostCreate", "caption", "Z yazdı").optString("postId");
        String a = registered("fr-dir-a@rider.test", "Dizin Ada", "frdizinada");
        seed("publicProfiles/" + a, "username", "Dizin Ada");
        // A blocks Y in its own list and X blocks A, which covers both directions.
        seed("blocks/" + a + "/people/" + y, "createdAt", 1);
        ServerState.block(server(), x, a);
        List<String> listed = new ArrayList<>();
        String cursor = null;
        // Pages through the directory by sending each page's next cursor back until none is
        // returned; a null cursor asks for the first page.
        do {
            org.json.JSONObject page = ask("member-directory", "action", "list", "cursor", cursor);
            for (int i = 0; i < page.getJSONArray("items").length(); i++) listed.add(page.getJSONArray("items").getJSONObject(i).getString("uid"));
            cursor = page.optString("next", null);
        } while (cursor != null);
        assertTrue(listed.contains(z));
        // Of these accounts only Z may be listed: X and Y are blocked one way or the other, and A
        // is the caller.
        assertFalse(listed.contains(x) || listed.contains(y) || listed.contains(a));
        assertTrue(ask("member-directory", "action", "set-hidden", "hidden", true).optBoolean("hidden"));
        // Once the caller is hidden, list answers with nothing but the hidden flag.
        assertEquals("{\"hidden\":true}", ask("member-directory", "action", "list").toString());

        // A cannot delete Z's post.
        assertEquals("Bu işleme erişim yetkin yok.", explore("explorePostDelete", "postId", post).optString("error"));
        ServerState.penalize(server(), a, "message", "Spam", 0);
        // Under the message penalty, explorePostCreate fails with the RIDER_PENALTY:message code.
        assertEquals("RIDER_PENALTY:message", explore("explorePostCreate", "caption", "Yasaklı").optString("error"));
        // A raw request whose body has no firebaseToken field is turned away with HTTP 401.
        okhttp3.Request anonymous = new okhttp3.Request.Builder().url("https://voice-server.example/api/oracle/token")
                .post(okhttp3.RequestBody.create("{\"action\":\"exploreFeed\"}", okhttp3.MediaType.get("application/json"))).build();
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(anonymous).execute()) {
            assertEquals(401, reply.code());
        }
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
        // Waits for mainNavigationIndex 0, so the caller starts on the home tab.
        until(() -> activity.screenState.mainNavigationIndex == 0);
        return activity;
    }

    private static void signIn(String email) {
        // Signs the current user out, then waits for the email sign-in with the shared test
        // PASSWORD.
        FirebaseAuth.getInstance().signOut();
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD));
    }

    /** The friend's row stands under "Çevrimiçi (1)" with the line "Çevrimiçi". */
    private static void assertOnlineRow(List<String> texts, String name) {
        // The header and the two texts after it must be the header, the name and its status line,
        // and the offline header must come later. If the header is missing, indexOf gives -1 and
        // subList throws instead of failing the assert.
        int header = texts.indexOf("Çevrimiçi (1)");
        assertEquals(texts.toString(), List.of("Çevrimiçi (1)", name, "Çevrimiçi"), texts.subList(header, header + 3));
        assertTrue(texts.toString(), texts.indexOf("Çevrimdışı (0)") > header);
    }

    /** The signed-in user's SocialApi answer: its data, or {"error": text}. */
    private static org.json.JSONObject explore(String action, Object... body) {
        // The one-item array carries the answer out of the callbacks, and until waits for either
        // one. An error string is wrapped as {"error": text}, so callers read both cases the same
        // way.
        org.json.JSONObject[] answer = {null};
        SocialApi.request(action, SocialApi.data(body), data -> answer[0] = data, error -> answer[0] = SocialApi.data("error", error));
        until(() -> answer[0] != null);
        return answer[0];
    }

    /** The shown text under view, or null. */
    private static View within(View view, String text) {
        // Collects every view under view that shows the text and returns the first one found.
        List<View> found = new ArrayList<>();
        search(view, showing(text), found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown views of every window that match. */
    private static List<View> shownViews(java.util.function.Predicate<View> match) {
        List<View> found = new ArrayList<>();
        // Every window in roots() is searched, dialogs included.
        for (View root : roots()) search(root, match, found);
        return found;
    }

    /** The shown view with this content description, or null. */
    static View described(String description) {
        // Windows are searched in roots() order, and the first window with a match wins.
        // String.valueOf turns a missing description into "null", so such a view never matches.
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            search(root, v -> description.equals(String.valueOf(v.getContentDescription())), found);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /** Sets the document as the signed-in user; returns the refusal or null. */
    private static Exception write(String path, Object... fields) {
        // The path alternates collection and document ids and must have an even number of
        // segments.
        String[] parts = path.split("/");
        OracleDatabase.DocumentReference doc = OracleDatabase.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) doc = doc.collection(parts[i]).document(parts[i + 1]);
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        // fields are name/value pairs, so the array must have even length and each name must be a
        // String.
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        return failure(doc.set(data));
    }

    private static Exception failure(com.google.android.gms.tasks.Task<?> task) {
        // Waits for the task to finish and returns its exception, which is null when it succeeded.
        until(task::isComplete);
        return task.getException();
    }

    private static void assertDenied(Exception error) {
        // The assert message is the error itself, so a failure shows what came back instead of the
        // denial; null or any other error fails.
        assertTrue(String.valueOf(error), error instanceof OracleDatabase.OracleException
                && ((OracleDatabase.OracleException) error).getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED);
    }

    private static void assertDenied(com.google.android.gms.tasks.Task<?> task) {
        assertDenied(failure(task));
    }
}
