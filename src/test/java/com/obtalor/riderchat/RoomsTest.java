package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class RoomsTest {
    private static final String INVITE = "https://invites.example/invite/?room=";
    @After
    public void leave() {
        leaveVoice();
        close();
    }

    // ---- one test a job ----

    /**
     * New rooms are written and opened, then listed with their kind and member count; a closed one
     * goes through the room-password endpoint, and its owner opens it again without the password.
     */
    @Test
    public void createdRoomsAreListed() {
        MainActivity a = signedIn("rooms-create@rider.test", "Oda Kurucu", "odakurucu");
        tap("Odalar");
        createRoom("Meydan Sohbeti", null, null);
        until(() -> seen("Sohbete Katıl"));
        assertTrue(seen("Meydan Sohbeti"));
        a.onBackPressed();
        createRoom("Meydan Gecesi", "Kapalı", "gizli-sifre");
        until(() -> seen("Sohbete Katıl"));
        a.onBackPressed();
        fill("Oda ara", "meydan");
        until(() -> seen("2 oda") && seen("Açık · 0/20") && seen("Kapalı · 20"));
        tap("Meydan Gecesi");
        until(() -> seen("Sohbete Katıl"));
    }

    /** Another rider's closed room opens from its card with the room password; the member does not manage it. */
    @Test
    public void closedRoomJoinsWithItsPassword() throws Exception {
        String roomId = passwordRoom("rooms-owner1@rider.test", "Kilitli Oda", "closed", "anahtar-123");
        MainActivity a = signedIn("rooms-guest1@rider.test", "Misafir", "misafir1");
        tap("Odalar");
        until(() -> seen("Kilitli Oda"));
        tap("Kilitli Oda");
        until(() -> seen("Oda şifresi"));
        fill("Oda şifresi", "yanlis-sifre");
        tap("Katıl");
        until(() -> "Oda şifresi yanlış.".equals(ShadowToast.getTextOfLatestToast()));
        fill("Oda şifresi", "anahtar-123");
        tap("Katıl");
        until(() -> seen("Sohbete Katıl"));
        assertEquals("Oda kilidi açıldı.", ShadowToast.getTextOfLatestToast());
        assertEquals(roomId, a.voiceState.viewedRoomId);
        // Now a member, the rider opens it again straight away.
        a.onBackPressed();
        until(() -> seen("Kilitli Oda"));
        tap("Kilitli Oda");
        until(() -> seen("Sohbete Katıl"));
        assertEquals("Oda şifresini yalnızca oda sahibi yönetebilir.",
                post(token(), new JSONObject().put("action", "share").put("roomId", roomId)).optString("error"));
    }

    /** "Davete Katıl" with an invite code joins its room, and a hidden one is listed from then on. */
    @Test
    public void inviteCodeJoinsItsRoom() {
        String roomId = passwordRoom("rooms-owner2@rider.test", "Saklı Garaj", "hidden", "saklı-garaj");
        // An invite code the server issued for the room (roomInvites is server-written data).
        String code = "Davet_" + UUID.randomUUID().toString().replace("-", "");
        seed("roomInvites/" + code, "roomId", roomId, "name", "Saklı Garaj");
        MainActivity a = signedIn("rooms-guest2@rider.test", "Davetli", "davetli2");
        tap("Odalar");
        until(() -> !seen("Odalar yükleniyor…"));
        tap("Davete Katıl");
        fill("Davet kodu", code);
        tap("Katıl");
        until(() -> seen("Sohbete Katıl"));
        assertEquals(roomId, a.voiceState.viewedRoomId);
        a.onBackPressed();
        until(() -> seen("Saklı Garaj"));
        assertTrue(seen("Gizli · 20"));
    }

    /** The card menu: favourite for all, the room photo for the owner only, report for the rest; the Favori filter keeps the favourites. */
    @Test
    public void cardMenuAndFavourites() {
        account("rooms-menuowner@rider.test");
        room("Başkasının Menüsü", "public", 20, 0);
        MainActivity a = signedIn("rooms-menu@rider.test", "Menücü", "menucu1");
        room("Kendi Menüsü", "public", 20, 0);
        tap("Odalar");
        fill("Oda ara", "başkasının");
        until(() -> seen("Başkasının Menüsü") && !seen("Kendi Menüsü"));
        tapDescribed("Seçenekler");
        assertTrue(seen("Şikâyet Et") && !seen("Oda Fotoğrafını Seç"));
        tap("Favorilere ekle");
        fill("Oda ara", "kendi menüsü");
        until(() -> seen("Kendi Menüsü") && !seen("Başkasının Menüsü"));
        tapDescribed("Seçenekler");
        assertTrue(seen("Şikâyet Et"));
        tap("Oda Fotoğrafını Seç");
        Intent pick = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(pick.getAction())) pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        fill("Oda ara", "menüsü");
        tap("Favori");
        until(() -> seen("Başkasının Menüsü") && !seen("Kendi Menüsü"));
        assertTrue(seen("1 oda"));
    }

    /** The owner deletes the room from its options; the list no longer has it. */
    @Test
    public void ownerDeletesRoom() {
        MainActivity a = signedIn("rooms-delete@rider.test", "Silen", "silen1");
        tap("Odalar");
        createRoom("Geçici Oda", null, null);
        until(() -> seen("Sohbete Katıl"));
        tap("⋮");
        until(() -> seen("Odayı Sil"));
        tap("Odayı Sil");
        tap("Odayı Sil");
        until(() -> "Oda silindi.".equals(ShadowToast.getTextOfLatestToast()) && seen("Sesli Odalar"));
        assertNull(a.voiceState.viewedRoomId);
        fill("Oda ara", "geçici");
        until(() -> seen("Eşleşen oda yok.") || seen("Henüz oda yok."));
    }

    /**
     * An invite link offers its room to join: launched from one, the app keeps it until the rooms
     * list opens; running, it offers the room at once.
     */
    @Test
    public void inviteLinkOffersRoom() {
        registered("rooms-link@rider.test", "Bağlantıdan", "baglantidan");
        String first = room("Davet Bağlantısı Odası", "public", 20, 0), second = room("Bağlantı Odası", "public", 20, 0);
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE + first)));
        assertEquals(first, a.pendingInvite);
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Odalar");
        until(() -> seen("Davetle Katıl"));
        assertNull(a.pendingInvite);
        tap("Davetle Katıl");
        until(() -> first.equals(a.voiceState.viewedRoomId));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE + second)));
        until(() -> seen("Davetle Katıl"));
        tap("Davetle Katıl");
        until(() -> second.equals(a.voiceState.viewedRoomId) && seen("Sohbete Katıl"));
    }

    /** "Sohbete Katıl" asks the token service for a LiveKit token of the room; in it, a public room's invite is shared as its link. */
    @Test
    public void joiningRequestsVoiceToken() throws Exception {
        MainActivity a = signedIn("rooms-voice@rider.test", "Sesli", "sesli1");
        tap("Odalar");
        createRoom("Sesli Oda", null, null);
        until(() -> seen("Sohbete Katıl"));
        Intent start = joinVoice(a);
        assertTrue(start.getStringExtra("serverUrl").startsWith("wss://"));
        String payload = start.getStringExtra("token").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        assertEquals(a.myUid(), claims.getString("sub"));
        assertEquals(a.voiceState.voiceRoomId, claims.getJSONObject("video").getString("room"));
        tap("Davet");
        tap("Oda şifresini paylaş");
        assertTrue(sharedText(a).endsWith(INVITE + a.voiceState.viewedRoomId));
    }

    /** In the room, the owner sends the closed room's invite to a friend as a direct message. */
    @Test
    public void ownerSendsInviteToFriend() {
        String friend = account("rooms-friend6@rider.test");
        MainActivity a = signedIn("rooms-owner6@rider.test", "Davet Eden", "davetci6");
        befriend(a.myUid(), friend);
        tap("Odalar");
        createRoom("Arkadaş Odası", "Gizli", "arkadas-sifre");
        until(() -> seen("Sohbete Katıl"));
        joinVoice(a);
        tap("Davet");
        tap("RiderChat üzerinden arkadaşa gönder");
        until(() -> seen("Arkadaşın"));
        tap("Arkadaşın");
        until(() -> "Oda daveti arkadaşına gönderildi.".equals(ShadowToast.getTextOfLatestToast()));
        OracleDatabase.DocumentSnapshot invite = complete(OracleDatabase.getInstance().collection("directMessages")
                .document(MainActivity.pairId(a.myUid(), friend)).collection("messages").get()).getDocuments().get(0);
        assertEquals("room_invite", invite.getString("type"));
        assertEquals(a.voiceState.viewedRoomId, invite.getString("roomId"));
        assertEquals("arkadas-sifre", invite.getString("roomPassword"));
    }

    /** The invited friend taps "Odaya Katıl" on the invite message and is let into the room. */
    @Test
    public void friendAcceptsInviteMessage() throws Exception {
        String roomId = passwordRoom("rooms-owner7@rider.test", "Davetli Oda", "hidden", "davet-sifre");
        String owner = FirebaseAuth.getInstance().getUid(), ownerToken = token();
        MainActivity a = signedIn("rooms-friend7@rider.test", "Davet Alan", "davetalan7");
        befriend(owner, a.myUid());
        assertFalse(post(ownerToken, new JSONObject().put("action", "send").put("roomId", roomId).put("peer", a.myUid())).has("error"));
        a.showDirectMessages(owner);
        until(() -> seen("Odaya Katıl"));
        tap("Odaya Katıl");
        until(() -> roomId.equals(a.voiceState.viewedRoomId) && seen("Davetli Oda"));
        assertTrue(complete(OracleDatabase.getInstance().collection("users").document(a.myUid())
                .collection("joinedRooms").document(roomId).get()).exists());
    }

    /** Sharing asks for a password first where the room has none, then shares it; a change is shared from then on. */
    @Test
    public void ownerSharesAndChangesPassword() {
        MainActivity a = signedIn("rooms-share@rider.test", "Paylaşan", "paylasan8");
        // A closed room from before room passwords: no password is kept for it yet.
        room("Eski Kapalı Oda", "closed", 10, 0);
        tap("Odalar");
        fill("Oda ara", "eski kapalı");
        until(() -> seen("Eski Kapalı Oda"));
        tap("Eski Kapalı Oda");
        until(() -> seen("Sohbete Katıl"));
        joinVoice(a);
        tap("Davet");
        tap("Oda şifresini paylaş");
        until(() -> seen("Oda şifresini belirle"));
        fill("Oda şifresi (6–64 karakter)", "ilk-sifre");
        tap("Kaydet");
        assertTrue(sharedText(a).endsWith("Oda şifresi: ilk-sifre"));
        tap("Davet");
        tap("Oda şifresini değiştir");
        until(() -> seen("Oda şifresini belirle"));
        fill("Oda şifresi (6–64 karakter)", "ikinci-sifre");
        tap("Kaydet");
        until(() -> "Oda şifresi kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        tap("Davet");
        tap("Oda şifresini paylaş");
        assertTrue(sharedText(a).endsWith("Oda şifresi: ikinci-sifre"));
    }

    /** A long press on a card previews the room's members; "Odaya Katıl" there opens it. */
    @Test
    public void previewPopupOpensRoom() {
        MainActivity a = signedIn("rooms-preview@rider.test", "Önizleyen", "onizleyen1");
        String roomId = room("Önizleme Odası", "public", 20, 0);
        tap("Odalar");
        fill("Oda ara", "önizleme");
        until(() -> seen("Önizleme Odası"));
        View card = shown("Önizleme Odası");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        until(() -> seen("0/20 · Açık") && seen("Odada kimse yok."));
        tap("Odaya Katıl");
        until(() -> roomId.equals(a.voiceState.viewedRoomId) && seen("Sohbete Katıl"));
    }

    // ---- the rules the jobs rest on ----

    /** Filters by kind, search by name (any case), and the empty-result texts. */
    @Test
    public void listFiltersAndSearch() {
        passwordRoom("rooms-owner3@rider.test", "Kapalı Dostlar", "closed", "kapali-dost");
        passwordRoom("rooms-owner4@rider.test", "Gizli Dostlar", "hidden", "gizli-dost");
        signedIn("rooms-filter@rider.test", "Süzgeç", "suzgec1");
        room("Açık Dostlar", "public", 20, 0);
        room("Yağmur Yolu", "public", 20, 0);
        tap("Odalar");
        until(() -> seen("Kapalı Dostlar") && seen("Açık Dostlar") && seen("Yağmur Yolu"));
        assertFalse("hidden rooms of others stay unlisted", seen("Gizli Dostlar"));
        tap("Açık");
        until(() -> !seen("Kapalı Dostlar"));
        assertTrue(seen("Açık Dostlar") && seen("Yağmur Yolu"));
        tap("Kapalı");
        until(() -> !seen("Açık Dostlar"));
        assertTrue(seen("Kapalı Dostlar") && !seen("Yağmur Yolu"));
        tap("Gizli");
        until(() -> seen("Eşleşen oda yok."));
        tap("Tümü");
        fill("Oda ara", "DOSTLAR");
        until(() -> !seen("Yağmur Yolu"));
        assertTrue(seen("Kapalı Dostlar") && seen("Açık Dostlar"));
        fill("Oda ara", "bulunmaz");
        until(() -> seen("Eşleşen oda yok."));
    }

    /** The form turns away a short room name, and relays the endpoint's refusal of a short password. */
    @Test
    public void roomNameAndPasswordRules() {
        signedIn("rooms-rules@rider.test", "Kuralcı", "kuralci1");
        tap("Odalar");
        createRoom("ab", null, null);
        assertEquals("Oda adı 3-40 karakter olmalı", ShadowToast.getTextOfLatestToast());
        fill("Örn. Beşiktaş Kuryeleri", "Kısa Şifre");
        chooseKind("Kapalı");
        fill("Oda şifresi (6–64 karakter)", "12345");
        tap("Odayı Oluştur");
        until(() -> "Oda oluşturulamadı: Oda şifresi 6-64 karakter olmalı.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A full room turns a newcomer away before any token is asked for. */
    @Test
    public void fullRoomTurnsNewcomerAway() {
        MainActivity a = signedIn("rooms-full@rider.test", "Geç Kalan", "geckalan1");
        room("Dolu Oda", "public", 10, 10);
        tap("Odalar");
        fill("Oda ara", "dolu oda");
        until(() -> seen("Açık · 10/10"));
        tap("Dolu Oda");
        until(() -> seen("Sohbete Katıl"));
        tap("Sohbete Katıl");
        answerPhoneQuestion(a);
        until(() -> "Bu oda dolu.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(seen("Sesli sohbete katılınamadı."));
        assertNull(a.voiceState.voiceRoomId);
    }

    /**
     * Links and codes: only the app's own link shapes and code form are taken; a code or room that
     * is not there is turned away, and a profile link looks the rider up by rider ID.
     */
    @Test
    public void linkAndCodeChecks() {
        String room = UUID.randomUUID().toString();
        assertEquals(room, RiderLinkInvites.invitationRoom(Uri.parse(INVITE + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("http://invites.example/invite/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("https://evil.example/invite/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("https://invites.example/invite/x/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse(INVITE + "../users")));
        assertEquals("riderone", RiderLinkInvites.profileRiderId(Uri.parse("riderchat://profile/riderone")));
        assertNull(RiderLinkInvites.profileRiderId(Uri.parse("riderchat://profile/rider/one")));

        MainActivity a = signedIn("rooms-codes@rider.test", "Kodcu", "kodcu1");
        tap("Odalar");
        until(() -> !seen("Odalar yükleniyor…"));
        for (String[] attempt : new String[][]{{"kisa-kod", "Geçerli davet kodu gir."},
                {"Bilinmeyen_Davet_Kodu_0123456789", "Davet kodu bulunamadı."}}) {
            tap("Davete Katıl");
            fill("Davet kodu", attempt[0]);
            tap("Katıl");
            until(() -> attempt[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // A link that names a room no longer there is turned away.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE + room)));
        until(() -> "Davet edilen oda artık erişilebilir değil.".equals(ShadowToast.getTextOfLatestToast()));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("riderchat://profile/kodcu1")));
        until(() -> "Kendine istek gönderemezsin.".equals(ShadowToast.getTextOfLatestToast()));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("riderchat://profile/kimsebuolamaz")));
        until(() -> "Bu kullanıcı adı bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- setting up ----

    /** Through the create form: name, then (for a kind other than public) kind and password. */
    private static void createRoom(String name, String kind, String password) {
        until(() -> seen("Yeni Oda Oluştur"));
        tap("Yeni Oda Oluştur");
        fill("Örn. Beşiktaş Kuryeleri", name);
        if (kind != null) {
            chooseKind(kind);
            fill("Oda şifresi (6–64 karakter)", password);
        }
        tap("Odayı Oluştur");
    }

    private static void chooseKind(String kind) {
        tap("Herkese Açık  ▾");
        tap(kind);
    }

    /** The text of the next share sheet the app opened. */
    private static String sharedText(MainActivity a) {
        Intent[] chooser = {null};
        until(() -> {
            for (Intent next; chooser[0] == null && (next = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            }
            return chooser[0] != null;
        });
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Another rider (a new account, left signed in) makes a closed or hidden room through the endpoint. */
    private static String passwordRoom(String email, String name, String visibility, String password) {
        account(email);
        String id = UUID.randomUUID().toString();
        try {
            JSONObject reply = post(token(), new JSONObject().put("action", "create").put("roomId", id).put("name", name)
                    .put("capacity", 20).put("visibility", visibility).put("password", password));
            assertFalse(reply.toString(), reply.has("error"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** The room-password endpoint's answer to a request with this ID token. */
    private static JSONObject post(String token, JSONObject body) {
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(new okhttp3.Request.Builder()
                .url("https://voice-server.example/api/oracle/status/data/room-password")
                .header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json"))).build()).execute()) {
            return new JSONObject(reply.body().string());
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
