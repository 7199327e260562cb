package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class RoomsTest {
    /** The activity whose voice chat a test joined; its session ends after the test (the app's voice state is static). */
    private static MainActivity voiced;

    @After
    public void leaveVoice() {
        if (voiced != null && voiced.voiceState.voiceService != null) voiced.voiceState.voiceService.endSession();
        voiced = null;
    }

    // ---- one test a job ----

    /** A new public room is written and opened, then listed with its kind and member count. */
    @Test
    public void createdPublicRoomIsListed() {
        MainActivity a = signedIn("rooms-public@rider.test", "Oda Kurucu", "odakurucu");
        tap("Odalar");
        createRoom("Kuryeler Meydanı", null, null);
        until(() -> seen("Sohbete Katıl"));
        assertTrue(seen("Kuryeler Meydanı"));
        a.onBackPressed();
        fill("Oda ara", "meydanı");
        until(() -> seen("Açık · 0/20"));
        assertTrue(seen("Kuryeler Meydanı"));
        assertTrue(seen("1 oda"));
    }

    /** A closed room goes through the room-password endpoint; the list shows it as closed. */
    @Test
    public void createdClosedRoomIsListedClosed() {
        MainActivity a = signedIn("rooms-closed@rider.test", "Kapalı Kurucu", "kapalikurucu");
        tap("Odalar");
        createRoom("Gece Sürüşü", "Kapalı", "gizli-sifre");
        until(() -> seen("Sohbete Katıl"));
        a.onBackPressed();
        fill("Oda ara", "gece sürüşü");
        until(() -> seen("Gece Sürüşü") && seen("1 oda"));
        assertTrue(seen("Kapalı · 20"));
        // Its owner opens it again without the password.
        tap("Gece Sürüşü");
        until(() -> seen("Sohbete Katıl"));
    }

    /** Another rider's closed room opens from its card with the room password. */
    @Test
    public void closedRoomJoinsWithItsPassword() {
        String roomId = passwordRoom("rooms-owner1@rider.test", "Kilitli Oda", "closed", "anahtar-123");
        MainActivity a = signedIn("rooms-guest1@rider.test", "Misafir", "misafir1");
        tap("Odalar");
        until(() -> seen("Kilitli Oda"));
        tap("Kilitli Oda");
        until(() -> seen("Oda şifresi"));
        fill("Oda şifresi", "yanlis-sifre");
        tap("Katıl");
        until(() -> "Oda şifresi yanlış.".equals(ShadowToast.getTextOfLatestToast()));
        shown("yanlis-sifre").setText("anahtar-123");
        tap("Katıl");
        until(() -> seen("Sohbete Katıl"));
        assertEquals("Oda kilidi açıldı.", ShadowToast.getTextOfLatestToast());
        assertEquals(roomId, a.voiceState.viewedRoomId);
        // Now a member, the rider opens it again straight away.
        a.onBackPressed();
        until(() -> seen("Kilitli Oda"));
        tap("Kilitli Oda");
        until(() -> seen("Sohbete Katıl"));
    }

    /** "Davete Katıl" with an invite code joins its room, and a hidden one is listed from then on. */
    @Test
    public void inviteCodeJoinsItsRoom() {
        String roomId = passwordRoom("rooms-owner2@rider.test", "Saklı Garaj", "hidden", "saklı-garaj");
        // An invite code the server issued for the room (roomInvites is server-written data).
        String code = "Davet_" + UUID.randomUUID().toString().replace("-", "");
        complete(OracleDatabase.getInstance().collection("roomInvites").document(code)
                .set(Map.of("roomId", roomId, "name", "Saklı Garaj")));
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

    /** The card menu marks a room favourite, and the Favori filter keeps only favourites. */
    @Test
    public void favouriteRoomUnderFavouriteFilter() {
        signedIn("rooms-fav@rider.test", "Favori Sever", "favorisever");
        publicRoom("Sahil Kıvrımı");
        publicRoom("Dağ Kıvrımı");
        tap("Odalar");
        fill("Oda ara", "kıvrımı");
        until(() -> seen("Sahil Kıvrımı") && seen("Dağ Kıvrımı"));
        tapDescribed("Seçenekler", 0);
        tap("Favorilere ekle");
        tap("Favori");
        until(() -> !seen("Sahil Kıvrımı") || !seen("Dağ Kıvrımı"));
        assertEquals(1, Collections.frequency(List.of(seen("Sahil Kıvrımı"), seen("Dağ Kıvrımı")), true));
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
        dialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        until(() -> "Oda silindi.".equals(ShadowToast.getTextOfLatestToast()) && seen("Sesli Odalar"));
        assertNull(a.voiceState.viewedRoomId);
        fill("Oda ara", "geçici");
        until(() -> seen("Eşleşen oda yok.") || seen("Henüz oda yok."));
    }

    /** An invite link opened by the system (a new intent) offers its room and joins it. */
    @Test
    public void inviteLinkOpensRoom() {
        MainActivity a = signedIn("rooms-link@rider.test", "Bağlantı", "baglanti1");
        String roomId = publicRoom("Bağlantı Odası");
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/invite/?room=" + roomId)));
        until(() -> seen("Davetle Katıl"));
        tap("Davetle Katıl");
        until(() -> seen("Sohbete Katıl"));
        assertEquals(roomId, a.voiceState.viewedRoomId);
    }

    /** "Sohbete Katıl" checks room and membership, then asks the token service for a LiveKit token. */
    @Test
    public void joiningRequestsVoiceToken() throws Exception {
        MainActivity a = signedIn("rooms-voice@rider.test", "Sesli", "sesli1");
        tap("Odalar");
        createRoom("Sesli Oda", null, null);
        until(() -> seen("Sohbete Katıl"));
        Intent start = startVoice(a);
        assertTrue(start.getStringExtra("serverUrl").startsWith("wss://"));
        String payload = start.getStringExtra("token").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        assertEquals(a.myUid(), claims.getString("sub"));
        assertEquals(a.voiceState.voiceRoomId, claims.getJSONObject("video").getString("room"));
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
        String owner = FirebaseAuth.getInstance().getUid();
        String ownerToken = complete(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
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
        String roomId = UUID.randomUUID().toString();
        complete(OracleDatabase.getInstance().collection("rooms").document(roomId).set(Map.of("name", "Eski Kapalı Oda",
                "ownerId", a.myUid(), "visibility", "closed", "maxParticipants", 10)));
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
        dialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(sharedText(a).endsWith("Oda şifresi: ilk-sifre"));
        tap("Davet");
        tap("Oda şifresini değiştir");
        until(() -> seen("Oda şifresini belirle"));
        fill("Oda şifresi (6–64 karakter)", "ikinci-sifre");
        dialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        until(() -> "Oda şifresi kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        tap("Davet");
        tap("Oda şifresini paylaş");
        assertTrue(sharedText(a).endsWith("Oda şifresi: ikinci-sifre"));
    }

    /** A public room's invite is shared as its link. */
    @Test
    public void publicRoomSharesLink() {
        MainActivity a = signedIn("rooms-sharelink@rider.test", "Bağlantıcı", "baglantici9");
        tap("Odalar");
        createRoom("Açık Paylaşım", null, null);
        until(() -> seen("Sohbete Katıl"));
        joinVoice(a);
        tap("Davet");
        tap("Oda şifresini paylaş");
        assertTrue(sharedText(a).endsWith("https://invites.example/invite/?room=" + a.voiceState.viewedRoomId));
    }

    /** A long press on a card previews the room's members; "Odaya Katıl" there opens it. */
    @Test
    public void previewPopupOpensRoom() {
        MainActivity a = signedIn("rooms-preview@rider.test", "Önizleyen", "onizleyen1");
        String roomId = publicRoom("Önizleme Odası");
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

    /** A profile link (new intent) looks the rider up by rider ID. */
    @Test
    public void profileLinkLooksUpRider() {
        MainActivity a = signedIn("rooms-profile@rider.test", "Profil Bakan", "profilbakan");
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("riderchat://profile/profilbakan")));
        until(() -> "Kendine istek gönderemezsin.".equals(ShadowToast.getTextOfLatestToast()));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("riderchat://profile/kimsebuolamaz")));
        until(() -> "Bu kullanıcı adı bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Launched from an invite link, the app keeps the invite and offers it when the rooms list opens. */
    @Test
    public void launchFromInviteLinkOffersRoom() {
        registered("rooms-launch@rider.test", "Bağlantıdan", "baglantidan");
        String roomId = publicRoom("Davet Bağlantısı Odası");
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/invite/?room=" + roomId)));
        assertEquals(roomId, a.pendingInvite);
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Odalar");
        until(() -> seen("Davetle Katıl"));
        assertNull(a.pendingInvite);
        tap("Davetle Katıl");
        until(() -> roomId.equals(a.voiceState.viewedRoomId));
    }

    // ---- the rules the jobs rest on ----

    /** Filters by kind, search by name (any case), and the empty-result texts. */
    @Test
    public void listFiltersAndSearch() {
        passwordRoom("rooms-owner3@rider.test", "Kapalı Dostlar", "closed", "kapali-dost");
        passwordRoom("rooms-owner4@rider.test", "Gizli Dostlar", "hidden", "gizli-dost");
        signedIn("rooms-filter@rider.test", "Süzgeç", "suzgec1");
        publicRoom("Açık Dostlar");
        publicRoom("Yağmur Yolu");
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
        shown("DOSTLAR").setText("bulunmaz");
        until(() -> seen("Eşleşen oda yok."));
    }

    /** Room names and passwords as the form and the endpoint check them. */
    @Test
    public void roomNameAndPasswordRules() throws Exception {
        signedIn("rooms-rules@rider.test", "Kuralcı", "kuralci1");
        tap("Odalar");
        createRoom("ab", null, null);
        assertEquals("Oda adı 3-40 karakter olmalı", ShadowToast.getTextOfLatestToast());
        shown("ab").setText("Kısa Şifre");
        chooseKind("Kapalı");
        fill("Oda şifresi (6–64 karakter)", "12345");
        tap("Odayı Oluştur");
        until(() -> "Oda oluşturulamadı: Oda şifresi 6-64 karakter olmalı.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        shown("12345").setText("x".repeat(65));
        tap("Odayı Oluştur");
        until(() -> "Oda oluşturulamadı: Oda şifresi 6-64 karakter olmalı.".equals(ShadowToast.getTextOfLatestToast()));
        // The endpoint also refuses what the form never sends.
        String token = complete(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
        JSONObject room = new JSONObject().put("action", "create").put("roomId", UUID.randomUUID().toString())
                .put("name", "Açık Şifreli").put("capacity", 20).put("password", "yeterli-sifre");
        assertEquals("Şifreli oda kapalı veya gizli olmalı.", post(token, room.put("visibility", "public")).optString("error"));
        assertEquals("Katılımcı sınırı 10, 20 veya 50 olmalı.", post(token, room.put("visibility", "closed").put("capacity", 500)).optString("error"));
    }

    /** Only the owner shares or changes a password; a changed password turns the old one away. */
    @Test
    public void passwordSharingAndChange() throws Exception {
        String roomId = passwordRoom("rooms-owner5@rider.test", "Şifreli Oda", "closed", "ilk-sifre");
        String owner = complete(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
        assertEquals("ilk-sifre", post(owner, new JSONObject().put("action", "share").put("roomId", roomId)).optString("password"));
        assertEquals("Oda şifresi 6-64 karakter olmalı.", post(owner, new JSONObject().put("action", "change")
                .put("roomId", roomId).put("password", "kisa")).optString("error"));
        post(owner, new JSONObject().put("action", "change").put("roomId", roomId).put("password", "yeni-sifre"));
        complete(FirebaseAuth.getInstance().createUserWithEmailAndPassword("rooms-guest5@rider.test", PASSWORD));
        String guest = complete(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
        assertEquals("Oda şifresini yalnızca oda sahibi yönetebilir.",
                post(guest, new JSONObject().put("action", "share").put("roomId", roomId)).optString("error"));
        assertEquals("Oda şifresi yanlış.", post(guest, new JSONObject().put("action", "unlock")
                .put("roomId", roomId).put("password", "ilk-sifre")).optString("error"));
        assertEquals(roomId, post(guest, new JSONObject().put("action", "unlock")
                .put("roomId", roomId).put("password", "yeni-sifre")).optString("roomId"));
    }

    /** The card menu: favourite for all; the room photo for the owner only; report for the rest. */
    @Test
    public void cardMenuByOwnership() {
        account("rooms-menuowner@rider.test");
        publicRoom("Başkasının Menüsü");
        MainActivity a = signedIn("rooms-menu@rider.test", "Menücü", "menucu1");
        publicRoom("Kendi Menüm");
        tap("Odalar");
        fill("Oda ara", "başkasının");
        until(() -> seen("Başkasının Menüsü") && !seen("Kendi Menüm"));
        tapDescribed("Seçenekler", 0);
        assertTrue(seen("Şikâyet Et") && !seen("Oda Fotoğrafını Seç"));
        tap("Favorilere ekle");
        shown("başkasının").setText("kendi menüm");
        until(() -> seen("Kendi Menüm") && !seen("Başkasının Menüsü"));
        tapDescribed("Seçenekler", 0);
        assertTrue(seen("Şikâyet Et"));
        tap("Oda Fotoğrafını Seç");
        Intent pick = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(pick.getAction())) pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** A full room turns a newcomer away before any token is asked for. */
    @Test
    public void fullRoomTurnsNewcomerAway() {
        MainActivity a = signedIn("rooms-full@rider.test", "Geç Kalan", "geckalan1");
        String roomId = UUID.randomUUID().toString();
        OracleDatabase db = OracleDatabase.getInstance();
        complete(db.collection("rooms").document(roomId).set(Map.of("name", "Dolu Oda", "ownerId", "someone",
                "visibility", "public", "maxParticipants", 10)));
        for (int i = 0; i < 10; i++) complete(db.collection("rooms").document(roomId).collection("members")
                .document("rider" + i).set(Map.of("username", "Sürücü " + i)));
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

    /** Invite links and codes: only the app's own link shapes and code form are taken. */
    @Test
    public void inviteLinkAndCodeChecks() {
        String room = UUID.randomUUID().toString();
        assertEquals(room, RiderLinkInvites.invitationRoom(Uri.parse("https://invites.example/invite/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("http://invites.example/invite/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("https://evil.example/invite/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("https://invites.example/invite/x/?room=" + room)));
        assertNull(RiderLinkInvites.invitationRoom(Uri.parse("https://invites.example/invite/?room=../users")));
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
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/invite/?room=" + room)));
        until(() -> "Davet edilen oda artık erişilebilir değil.".equals(ShadowToast.getTextOfLatestToast()));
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

    /** Taps "Sohbete Katıl" (answering the phone-state question if asked); returns the voice service start it led to. */
    private static Intent startVoice(MainActivity a) {
        tap("Sohbete Katıl");
        answerPhoneQuestion(a);
        until(() -> a.voiceState.voiceStartRequested);
        Intent start;
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); while (!"CONNECT".equals(start.getAction()));
        return start;
    }

    /** The user declines the phone-state question, if the join asked it (it is asked once). */
    private static void answerPhoneQuestion(MainActivity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null && asked.requestCode == 1003) a.onRequestPermissionsResult(1003, asked.requestedPermissions, new int[]{-1});
    }

    /** Joins the voice chat of the room on screen, doing the host's part of starting the voice service. */
    private static void joinVoice(MainActivity a) {
        Intent start = startVoice(a);
        voiced = a;
        a.voiceState.voiceService.onStartCommand(start, 0, 1);
        until(() -> a.voiceState.voiceSession != null && a.voiceState.voiceSession.getConnected());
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

    private static String account(String email) {
        server();
        complete(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD));
        return FirebaseAuth.getInstance().getUid();
    }

    /** The friendship an accepted friend request leaves. */
    private static void befriend(String one, String other) {
        complete(OracleDatabase.getInstance().collection("friendships").document(MainActivity.pairId(one, other))
                .set(Map.of("members", List.of(one, other))));
    }

    /** A public room written as the create form writes it, by the signed-in user. */
    private static String publicRoom(String name) {
        String id = UUID.randomUUID().toString();
        complete(OracleDatabase.getInstance().collection("rooms").document(id).set(Map.of("name", name,
                "ownerId", FirebaseAuth.getInstance().getUid(), "visibility", "public", "maxParticipants", 20,
                "createdAt", OracleDatabase.FieldValue.serverTimestamp())));
        return id;
    }

    /** Another rider (a new account, left signed in) makes a closed or hidden room through the endpoint. */
    private static String passwordRoom(String email, String name, String visibility, String password) {
        server();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        complete(auth.createUserWithEmailAndPassword(email, PASSWORD));
        String id = UUID.randomUUID().toString();
        try {
            JSONObject reply = post(complete(auth.getCurrentUser().getIdToken(false)).getToken(), new JSONObject()
                    .put("action", "create").put("roomId", id).put("name", name).put("capacity", 20)
                    .put("visibility", visibility).put("password", password));
            assertFalse(reply.toString(), reply.has("error"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return id;
    }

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

    // ---- the windows a user sees: the activity, dialogs and popups, topmost first ----

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> out = new ArrayList<>((List<View>) views.get(global));
            Collections.reverse(out);
            return out;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(View view, String text, boolean described, int[] skip) {
        if (view.getVisibility() != View.VISIBLE) return null;
        boolean match = described ? text.equals(String.valueOf(view.getContentDescription()))
                : view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && ((TextView) view).getText().length() == 0
                && ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()));
        if (match && skip[0]-- == 0) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, described, skip);
            if (found != null) return found;
        }
        return null;
    }

    private static View locate(String text, boolean described, int index) {
        int[] skip = {index};
        for (View root : roots()) {
            View found = find(root, text, described, skip);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView shown(String text) {
        View found = locate(text, false, 0);
        if (found == null) throw new AssertionError("not shown: " + text + " in " + all());
        return (TextView) found;
    }

    private static boolean seen(String text) {
        return locate(text, false, 0) != null;
    }

    private static List<String> all() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the nearest clicking view around the text, as a finger on it would. */
    private static void tap(String text) {
        press(shown(text));
    }

    /** Clicks the index-th view (topmost window first) with this content description. */
    private static void tapDescribed(String description, int index) {
        View found = locate(description, true, index);
        if (found == null) throw new AssertionError("no view described " + description);
        press(found);
    }

    private static void press(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue("disabled: " + view, view.isEnabled());
        view.performClick();
        idle();
    }

    private static void dialogButton(int which) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        press(dialog.getButton(which));
    }

    private static void fill(String hint, String value) {
        shown(hint).setText(value);
    }
}
