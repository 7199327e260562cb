/*
 * Drives the direct-message features end to end: each test signs riders in through the auth
 * library, seeds server documents through ServerState, then taps the Turkish UI or posts to the
 * server endpoints and checks both the screen and the stored documents. The first group of tests
 * walks whole user journeys (unread counts, replies with mentions, receipts and undo, message
 * requests, deleted peers, location, reactions, translation, polls, the plaza). The second group
 * calls the server rules directly with chosen timestamps and accounts. Private helpers build ids
 * and tokens, query the newest own message, search windows by content description and advance the
 * main looper's clock.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import riderserver.ServerState;

/**
 * Robolectric loads the "tr" resources, which is why every tap and wait below matches Turkish
 * labels and toasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class DirectMessagesTest {
    @After
    public void leave() {
        // Runs the shared support's close() after every test; several tests also call it mid-way
        // before switching to another account.
        close();
    }

    // ---- one test a job ----

    /** A friend's new message is listed under "Okunmamış" and counted on the friend row until the chat is opened. */
    @Test
    public void unreadShowsUntilOpened() {
        // The peer is registered first and the rider signed in second, so the current auth uid
        // read below is the rider's, not the peer's.
        String peer = peer("dm-unread-peer@rider.test", "Deniz Yolcu", "denizyolcu");
        signedIn("dm-unread@rider.test", "Ada Sürücü", "adasurucu");
        // Gives the activity window focus before any chat is opened, as a visible app would have.
        controller.windowFocusChanged(true);
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        incoming(me, peer, "Yolda mısın?");
        tap("Sohbet");
        tap("Arkadaşlar");
        // One incoming message, so the friend row's badge reads "1".
        until(() -> "1".contentEquals(((android.widget.Button) shownWhere(described("Özel mesaj"), "badge")).getText()));
        tap("Mesajlar");
        tap("Okunmamış");
        until(() -> seen("Yolda mısın?"));
        tap("Yolda mısın?");
        until(() -> seen("Mesaj yaz…") && seen("Yolda mısın?"));
        // Each poll moves the app clock 100 ms on and checks the server for the rider's read-state
        // document under the pair's chat, so the wait ends once the app has written it.
        until(() -> {
            pass(Duration.ofMillis(100));
            return ServerState.document(server(), "directMessages/" + MainActivity.pairId(me, peer) + "/readStates/" + me) != null;
        });
        tapDescribed("Geri");
        tap("Okunmamış");
        // With the only message read, the unread filter must fall back to its empty-list text.
        until(() -> seen("Bu filtrede kayıt yok."));
        tap("Arkadaşlar");
        // The badge is emptied to no text rather than showing "0".
        until(() -> ((android.widget.Button) shownWhere(described("Özel mesaj"), "badge")).getText().length() == 0);
    }

    /** A reply to the peer's message with an @mention stores the reply and the mention, and notifies the peer once. */
    @Test
    public void replyWithMentionNotifiesPeer() throws Exception {
        String peer = peer("dm-reply-peer@rider.test", "Deniz Yolcu", "denizyolcu");
        signedIn("dm-reply@rider.test", "Ada Sürücü", "adasurucu");
        controller.windowFocusChanged(true);
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        // Keeps the incoming message's id to compare with the reply's replyToId.
        String asked = incoming(me, peer, "Yolda mısın?");
        tap("Sohbet");
        until(() -> seen("Yolda mısın?"));
        tap("Yolda mısın?");
        until(() -> seen("Mesaj yaz…") && seen("Yolda mısın?"));
        shown("Yolda mısın?").performLongClick();
        // Drains the main looper so the long-press menu is shown before "Yanıtla" is tapped.
        idle();
        tap("Yanıtla");
        EditText entry = (EditText) shown("Mesaj yaz…");
        // A finger on the field: the window is in touch mode, where the message list takes no focus.
        touchMode(entry);
        entry.requestFocus();
        entry.setText("Evet @den");
        // The caret must sit after "@den" for the typed fragment to count as a mention being
        // written.
        entry.setSelection(entry.length());
        // Lets 400 ms of app time pass so the delayed mention search runs and its suggestion row
        // appears.
        pass(Duration.ofMillis(400));
        until(() -> seen("Deniz Yolcu · @denizyolcu"));
        // Picking the suggestion replaces "@den" with "@denizyolcu " including a space, which is
        // why the appended "geliyorum" yields "Evet @denizyolcu geliyorum".
        tap("Deniz Yolcu · @denizyolcu");
        entry.append("geliyorum");
        tapDescribed("Mesaj gönder");
        // Polls the server until the rider's newest message in the pair's chat exists.
        OracleDatabase.DocumentSnapshot sent = awaited(() -> mine(me, peer));
        assertEquals(asked, sent.getString("replyToId"));
        assertEquals("Evet @denizyolcu geliyorum", sent.getString("text"));
        // Each stored mention holds the mentioned uid and the label as typed, without the "@".
        assertEquals(List.of(Map.of("uid", peer, "label", "denizyolcu")), sent.get("mentions"));
        until(() -> event("mention", sent.getId()) != null);
        assertEquals(peer, event("mention", sent.getId()).get("targetUid"));
        // sent was 1, so the plain message notice did not go out as well.
        assertNull(event("message", sent.getId()));
        // The sent bubble quotes the original above it, with the peer's name after the arrow.
        until(() -> seen("↩ Deniz Yolcu\nYolda mısın?"));
    }

    /**
     * The peer's delivered and seen fill the receipt mark and withdraw undo; undo deletes my last
     * unseen message; after the peer saw it, undo is refused with 409. A quote of my own message
     * names me.
     */
    @Test
    public void receiptsAndUndo() throws Exception {
        String peer = peer("dm-receipt-peer@rider.test", "Deniz Yolcu", "denizyolcu");
        signedIn("dm-receipt@rider.test", "Ada Sürücü", "adasurucu");
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        // The pair are friends, so the chat opens from the friends list.
        openFromFriends();
        send("İlk mesaj");
        OracleDatabase.DocumentSnapshot first = awaited(() -> mine(me, peer));
        until(() -> seen("İlk mesaj") && seenDescribed("Son okunmamış mesajı geri al"));
        // The peer's own token, so the server treats the receipt as coming from the other device.
        assertEquals(200, receipt(tokenOf(peer), "delivered", me, first.getId()).getInt("status"));
        until(() -> seenDescribed("İletildi"));
        assertEquals(200, receipt(tokenOf(peer), "seen", me, first.getId()).getInt("status"));
        // Once the peer has seen the message, the mark turns to "Görüldü" and the undo button is
        // withdrawn.
        until(() -> seenDescribed("Görüldü") && !seenDescribed("Son okunmamış mesajı geri al"));

        // Moves the main looper's clock 5 s on, longer than the 4 s after which the undo button is
        // gone for the third message below.
        pass(Duration.ofSeconds(5));
        send("İkinci mesaj");
        until(() -> seen("İkinci mesaj") && seenDescribed("Son okunmamış mesajı geri al"));
        tapDescribed("Son okunmamış mesajı geri al");
        // Undo removes the second message from the list.
        until(() -> !seen("İkinci mesaj"));

        send("Üçüncü mesaj");
        until(() -> seen("Üçüncü mesaj") && seenDescribed("Son okunmamış mesajı geri al"));
        // Four seconds without a receipt are enough for the undo button to go on its own.
        pass(Duration.ofSeconds(4));
        assertFalse(seenDescribed("Son okunmamış mesajı geri al"));
        String third = mine(me, peer).getId();
        assertEquals(200, receipt(tokenOf(peer), "seen", me, third).getInt("status"));
        // The rider's own undo, sent to the server after the peer marked the third message seen,
        // is refused with the conflict status.
        JSONObject late = receipt(token(), "undo", peer, third);
        assertEquals(409, late.getInt("status"));
        assertEquals("Mesaj görüldü, geri alınamaz.", late.getString("error"));

        shown("İlk mesaj").performLongClick();
        idle();
        tap("Yanıtla");
        send("Bir de bu");
        // Quoting the rider's own message puts the rider's name after the arrow.
        until(() -> seen("↩ Ada Sürücü\nİlk mesaj"));
    }

    /**
     * A Premium rider (a super-admin's code, redeemed) sends a request from the member profile; the
     * receiver accepts it from the bell and opens the chat with its text. A receiver who takes
     * requests from nobody refuses them.
     */
    @Test
    public void acceptedRequestOpensChat() {
        String receiver = peer("dm-req-to@rider.test", "Deniz Yolcu", "denizistek");
        String admin = account("dm-req-admin@rider.test");
        // The admin uid is made a super-admin only around the code creation and cleared at once,
        // so later calls in the same JVM run without that power.
        System.setProperty("riderserver.superAdmins", admin);
        String code = ask("premium", "action", "admin-create", "durationDays", 30).optString("code");
        System.clearProperty("riderserver.superAdmins");
        // Registering the sender leaves the sender signed in, so the redeem call below gives
        // Premium to the sender and not to the admin.
        String sender = peer("dm-req-from@rider.test", "Sena Gezgin", "senagezgin");
        assertTrue(ask("premium", "action", "redeem", "code", code).optBoolean("active"));
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Sohbet");
        tap("Arkadaşlar");
        tap("+");
        fill("Kullanıcı adı gir (@kullanici)", "denizistek");
        tap("Arkadaş Ara");
        until(() -> seen("Mesaj Gönder"));
        tap("Mesaj Gönder");
        until(() -> seen("Mesajını yaz…"));
        fill("Mesajını yaz…", "Merhaba, yolda görüşelim");
        tap("Gönder");
        until(() -> seen("Mesaj isteğin gönderildi."));
        // Stored values come back as a two-element list such as [v, pending]; the regex drops
        // everything up to the last ", " and the closing bracket, leaving "pending".
        assertEquals("pending", ServerState.document(server(), "messageRequests/" + MainActivity.pairId(sender, receiver)).get("status").toString().replaceAll(".*, |]", ""));

        // Closes the sender's activity before signing in as the receiver and launching a fresh
        // one.
        close();
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("dm-req-to@rider.test", PASSWORD));
        MainActivity b = launch();
        until(() -> b.screenState.mainNavigationIndex == 0);
        tapDescribed("Bildirimler");
        tap("Mesaj İstekleri");
        until(() -> seen("Merhaba, yolda görüşelim"));
        tap("Merhaba, yolda görüşelim");
        until(() -> seen("Kabul Et"));
        tap("Kabul Et");
        // The acceptance is confirmed only by a toast, so the wait reads the latest toast text.
        until(() -> "İstek kabul edildi. Mesajlar'da görünecek.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        tap("Sohbet");
        tap("Mesajlar");
        until(() -> seen("Sena Gezgin"));
        tap("Sena Gezgin");
        until(() -> seen("Mesaj yaz…") && seen("Merhaba, yolda görüşelim"));

        tap("Profil");
        tapDescribed("Ayarlar");
        tap("Gizlilik");
        tap("Mesaj İsteği Gizliliği");
        until(() -> seen("Hiç kimse"));
        tap("Hiç kimse");
        // Waits until the chosen privacy setting is stored on the server before switching back to
        // the sender.
        until(() -> ServerState.document(server(), "messagePrivacy/" + receiver) != null);
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("dm-req-from@rider.test", PASSWORD));
        // Called directly as the sender, so the refusal comes from the server rule and not from
        // hidden UI.
        assertEquals("Bu kişi mesaj isteği kabul etmiyor.", ask("premium-message-requests", "action", "send",
                "userId", receiver, "text", "Bir daha?", "name", "Sena Gezgin").optString("error"));
    }

    /**
     * The chat with a friend whose account was deleted stays under "Mesajlar" as "Silinmiş
     * Kullanıcı" with its last message and opens read-only; the friendship is gone.
     */
    @Test
    public void deletedPeerChatIsReadOnly() {
        String peer = peer("dm-gone-peer@rider.test", "Deniz Yolcu", "denizgone");
        // The peer is still the signed-in account here, so it schedules its own deletion.
        assertTrue(ask("account-deletion", "action", "schedule").has("deleteAt"));
        signedIn("dm-gone@rider.test", "Ada Sürücü", "adagone");
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        incoming(me, peer, "Görüşürüz");
        // Runs the scheduled deletion for the peer now instead of waiting for deleteAt.
        ServerState.deletionDue(server(), peer);
        // Its windows go too: the old home's "Son Mesajlar" would answer the wait below.
        GroupsTest.leave();
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Sohbet");
        tap("Mesajlar");
        // The peer's name is replaced by the deleted-account label, while the last message text
        // stays in the row.
        until(() -> seen("Silinmiş Kullanıcı") && seen("Görüşürüz"));
        tap("Silinmiş Kullanıcı");
        until(() -> seen("Bu hesap silinmiş. Sohbet geçmişi yalnızca okunabilir.") && seen("Görüşürüz"));
        assertTrue(seen("Silinmiş Kullanıcı"));
        // Neither the entry field nor the send button may exist in a read-only chat.
        assertFalse(seen("Mesaj yaz…") || seenDescribed("Mesaj gönder"));
        // The deletion also removed the friendship document for the pair.
        assertNull(ServerState.document(server(), "friendships/" + MainActivity.pairId(me, peer)));
    }

    /** "Ekle" → "Konum Gönder": the pin picked on the map is sent and shown as a location card; the map's tiles are served. */
    @Test
    public void locationCardShowsItsLabels() throws Exception {
        String peer = peer("dm-loc-peer@rider.test", "Deniz Yolcu", "denizkonum");
        MainActivity a = signedIn("dm-loc@rider.test", "Ada Sürücü", "adakonum");
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        // Permission, an enabled gps provider and a last known fix let the location picker start
        // without a real device.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = a.getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled("gps", true);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(41.0082);
        here.setLongitude(28.9784);
        shadowOf(locations).setLastKnownLocation("gps", here);
        openFromFriends();
        tapDescribed("Ekle");
        tap("Konum Gönder");
        until(() -> seen("Konumu Gönder"));
        // The map is found as the WebView tagged "map" on screen.
        android.webkit.WebView map = (android.webkit.WebView) shownWhere(v -> v instanceof android.webkit.WebView, "map");
        // The script bridge the page would call; the test calls it in place of a tap on the map.
        Object bridge = shadowOf(map).getJavascriptInterface("RiderMap");
        java.lang.reflect.Method picked = bridge.getClass().getMethod("picked", double.class, double.class);
        // Lets the reflective call go through even if the bridge class is not public.
        picked.setAccessible(true);
        // Reports the picked pin, which differs from the last known fix, so the stored coordinates
        // prove the pin was sent.
        picked.invoke(bridge, 40.1885, 29.0610);
        idle();
        tap("Konumu Gönder");
        until(() -> seen("Paylaşılan Konum") && seen("Haritada gör · Yol tarifi"));
        OracleDatabase.DocumentSnapshot sent = mine(me, peer);
        assertEquals("location", sent.getString("type"));
        // A 1e-9 tolerance allows for the number's round trip through the stored document.
        assertEquals(40.1885, ((Number) sent.get("lat")).doubleValue(), 1e-9);
        assertEquals(29.0610, ((Number) sent.get("lng")).doubleValue(), 1e-9);
        tap("Paylaşılan Konum");
        // Tapping the card opens another window, so the root count grows past one.
        until(() -> seen("Paylaşılan Konum") && roots().size() > 1);
        try (okhttp3.Response tile = RiderHttpClient.shared().newCall(new okhttp3.Request.Builder()
                .url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/15/12345/18000").build()).execute()) {
            assertEquals("image/png", tile.header("Content-Type"));
            assertEquals("\u0089PNG", new String(tile.body().bytes(), 0, 4, StandardCharsets.ISO_8859_1));
        }
    }

    /** "Tepki Ver" on the peer's message: the picked emoji shows as a chip with its count. */
    @Test
    public void reactionChipAppears() {
        String peer = peer("dm-react-peer@rider.test", "Deniz Yolcu", "deniztepki");
        signedIn("dm-react@rider.test", "Ada Sürücü", "adatepki");
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        incoming(me, peer, "Yola çıktım");
        openFromFriends();
        until(() -> seen("Yola çıktım"));
        shown("Yola çıktım").performLongClick();
        idle();
        tap("Tepki Ver");
        tap("\uD83D\uDE00");
        // The chip shows the emoji, a space and the count of one.
        until(() -> seen("\uD83D\uDE00 1"));
    }

    /** "Çevir" under the peer's Turkish message shows it in the rider's writing language. */
    @Test
    public void translateTurnsMerhabaIntoHello() {
        String peer = peer("dm-tr-peer@rider.test", "Deniz Yolcu", "denizceviri");
        signedIn("dm-tr@rider.test", "Ada Sürücü", "adaceviri");
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        // The writing language is set to English before the message arrives, and incoming() marks
        // the message as Turkish, so "Çevir" has a language to translate into.
        RiderLanguage.chooseWriting("en");
        incoming(me, peer, "merhaba");
        openFromFriends();
        until(() -> seen("merhaba") && seen("Çevir"));
        tap("Çevir");
        until(() -> seen("hello"));
    }

    /** "Ekle" → "Anket Oluştur": the poll is sent as a card, and a vote counts. */
    @Test
    public void pollVoteCounts() {
        String peer = peer("dm-poll-peer@rider.test", "Deniz Yolcu", "denizanket");
        signedIn("dm-poll@rider.test", "Ada Sürücü", "adaanket");
        befriend(FirebaseAuth.getInstance().getUid(), peer);
        openFromFriends();
        tapDescribed("Ekle");
        tap("Anket Oluştur");
        fill("Soru", "Nereye gidelim?");
        fill("1. seçenek", "Sahil");
        fill("2. seçenek", "Dağ");
        tap("Anketi Gönder");
        // A new poll card shows its question, its options and the no-votes text.
        until(() -> seen("Nereye gidelim?") && seen("Sahil") && seen("Henüz oy yok"));
        tap("Sahil");
        // One vote turns the summary into the vote count with a link to the results.
        until(() -> seen("1 oy · Sonuçları gör"));
    }

    /** "Sosyal" → "RChat" opens the plaza (globalMessages); a sent message shows there. */
    @Test
    public void plazaShowsMessage() {
        signedIn("dm-plaza@rider.test", "Ada Sürücü", "adameydan");
        tap("Sosyal");
        tap("RChat");
        until(() -> seen("Mesaj yaz…"));
        fill("Mesaj yaz…", "Meydanda herkese selam");
        tapDescribed("Mesaj gönder");
        // The entry must also be cleared, showing the send went through and was not just echoed.
        until(() -> seen("Meydanda herkese selam") && ((EditText) shown("Mesaj yaz…")).length() == 0);
    }

    // ---- the rules the jobs rest on ----

    /**
     * message-receipt: the peer's message only, pointers only move forward, shareSeen false keeps
     * seen back; undo only the caller's newest message; reply writes the given id once; 401.
     */
    @Test
    public void receiptRules() throws Exception {
        String peer = peer("dm-rrules-peer@rider.test", "Deniz Yolcu", "denizkural");
        // Registered after the peer, so token() below belongs to the rider.
        String me = registered("dm-rrules@rider.test", "Ada Sürücü", "adakural");
        String chat = "directMessages/" + MainActivity.pairId(me, peer);
        // Messages are spaced 1 s apart: older at now−3000, newer at now−2000, then the rider's
        // two at now−1000 and now.
        long now = System.currentTimeMillis();
        String older = messageId(), newer = messageId(), mine = messageId(), last = messageId();
        ServerState.write(server(), chat + "/messages/" + older, "senderUid", peer, "text", "Bir", "createdAt", new java.util.Date(now - 3000));
        ServerState.write(server(), chat + "/messages/" + newer, "senderUid", peer, "text", "İki", "createdAt", new java.util.Date(now - 2000));
        ServerState.write(server(), chat + "/messages/" + mine, "senderUid", me, "text", "Üç", "createdAt", new java.util.Date(now - 1000));
        ServerState.write(server(), chat + "/messages/" + last, "senderUid", me, "text", "Dört", "createdAt", new java.util.Date(now));

        // An empty token sends just "Bearer ", which is refused as unauthenticated.
        assertEquals(401, receipt("", "seen", peer, newer).getInt("status"));
        // A receipt for the rider's own message is forbidden; receipts only apply to the peer's
        // messages.
        assertEquals(403, receipt(token(), "seen", peer, mine).getInt("status"));
        assertEquals(200, receipt(token(), "seen", peer, newer).getInt("status"));
        // Marking the older message after the newer one must not move the pointer back.
        assertEquals(200, receipt(token(), "seen", peer, older).getInt("status"));
        // Pointers are stored as ["t", millis]; both stay at newer's now−2000, and the seen
        // receipt moved the delivery pointer as well.
        assertEquals(List.of("t", now - 2000), ServerState.document(server(), chat + "/seenStates/" + me).get("through"));
        assertEquals(List.of("t", now - 2000), ServerState.document(server(), chat + "/deliveryStates/" + me).get("through"));

        String later = messageId();
        ServerState.write(server(), chat + "/messages/" + later, "senderUid", peer, "text", "Beş", "createdAt", new java.util.Date(now + 1000));
        // With shareSeen false, a seen receipt still advances delivery to now+1000 but leaves the
        // seen pointer at now−2000.
        seed("messagePrivacy/" + me, "shareSeen", false);
        assertEquals(200, receipt(token(), "seen", peer, later).getInt("status"));
        assertEquals(List.of("t", now - 2000), ServerState.document(server(), chat + "/seenStates/" + me).get("through"));
        assertEquals(List.of("t", now + 1000), ServerState.document(server(), chat + "/deliveryStates/" + me).get("through"));

        // Undo on the peer's message is refused.
        assertEquals(409, receipt(token(), "undo", peer, newer).getInt("status"));
        // The rider's own but not newest message is refused as well, since "last" is newer.
        assertEquals("Yalnızca son mesajını geri alabilirsin.", receipt(token(), "undo", peer, mine).getString("error"));
        // A reaction under the message shows that undo also deletes its reactions.
        ServerState.write(server(), chat + "/messages/" + last + "/reactions/" + peer, "emoji", "👍");
        assertEquals(200, receipt(token(), "undo", peer, last).getInt("status"));
        assertNull(ServerState.document(server(), chat + "/messages/" + last));
        assertNull(ServerState.document(server(), chat + "/messages/" + last + "/reactions/" + peer));

        String reply = messageId();
        // The base body is copied through its JSON text for every call, so adding "text" never
        // changes the shared body.
        JSONObject body = new JSONObject().put("action", "reply").put("peer", peer).put("id", later).put("replyId", reply).put("senderLanguage", "tr");
        // Whitespace-only text is rejected as a bad request.
        assertEquals(400, post(RECEIPT, "Bearer " + token(), new JSONObject(body.toString()).put("text", " ")).getInt("status"));
        assertEquals(200, post(RECEIPT, "Bearer " + token(), new JSONObject(body.toString()).put("text", "Tamam")).getInt("status"));
        // Repeating the same reply with the same replyId succeeds again without a second write.
        assertEquals(200, post(RECEIPT, "Bearer " + token(), new JSONObject(body.toString()).put("text", "Tamam")).getInt("status"));
        // The same replyId with different text conflicts with the already written reply.
        assertEquals(409, post(RECEIPT, "Bearer " + token(), new JSONObject(body.toString()).put("text", "Başka")).getInt("status"));
        Map<?, ?> written = ServerState.document(server(), chat + "/messages/" + reply);
        assertEquals(List.of("v", later), written.get("replyToId"));
        assertEquals(List.of("v", peer), written.get("replySenderUid"));
        // The sender is taken from the token, and the reply points at the peer's message and its
        // sender.
        assertEquals(List.of("v", me), written.get("senderUid"));
    }

    /** mention-search finds other members only, by name or Rider ID, in every scope kind; mention-notify is the sender's. */
    @Test
    public void mentionRules() {
        String stranger = peer("dm-mrules-other@rider.test", "Yabancı Kural", "yabancizqx");
        String peer = peer("dm-mrules-peer@rider.test", "Deniz Yolcu", "denizzqx");
        // Registered last, so the mention searches below run as this rider.
        String me = peer("dm-mrules@rider.test", "Ada Sürücü", "adazqx");
        String pair = "directMessages/" + MainActivity.pairId(me, peer) + "/messages";
        // The upper-case query still finds the lower-case Rider ID; the caller is left out, and
        // the stranger is not a member of this chat.
        JSONArray found = ask("mention-search", "scope", pair, "query", "ZQX").optJSONArray("items");
        assertEquals(1, found.length());
        assertEquals(peer, found.optJSONObject(0).optString("uid"));
        assertEquals("denizzqx", found.optJSONObject(0).optString("riderId"));
        // A match on the display name works with a space inside the query.
        assertEquals(1, ask("mention-search", "scope", pair, "query", "deniz yol").optJSONArray("items").length());
        // The rider is no member of the peer and stranger's pair, so the search is refused.
        assertEquals("Bu sohbetin üyesi değilsin.", ask("mention-search", "scope",
                "directMessages/" + MainActivity.pairId(peer, stranger) + "/messages", "query", "").optString("error"));
        // The plaza admits every member, so peer and stranger both match and the caller is left
        // out.
        assertEquals(2, ask("mention-search", "scope", "globalMessages", "query", "zqx").optJSONArray("items").length());

        String group = "grp" + messageId();
        // Group membership is read from the members list, which holds the rider and the stranger
        // only.
        ServerState.write(server(), "socialGroups/" + group, "name", "Kural Grubu", "members", List.of(me, stranger));
        found = ask("mention-search", "scope", "socialGroups/" + group + "/messages", "query", "zqx").optJSONArray("items");
        assertEquals(1, found.length());
        assertEquals(stranger, found.optJSONObject(0).optString("uid"));
        String roomId = room("Kural Odası", "public", 20, 0);
        ServerState.write(server(), "rooms/" + roomId + "/members/" + peer, "username", "Deniz Yolcu");
        // An empty query lists room members, here the peer written under the room's members.
        assertEquals(peer, ask("mention-search", "scope", "rooms/" + roomId + "/messages", "query", "").optJSONArray("items").optJSONObject(0).optString("uid"));

        String theirs = messageId(), mine = messageId();
        // The same three mentions are used for both messages: the peer, the stranger and the
        // rider.
        List<Object> mentions = List.of(Map.of("uid", peer, "label", "denizzqx"), Map.of("uid", stranger, "label", "yabancizqx"),
                Map.of("uid", me, "label", "adazqx"));
        ServerState.write(server(), "socialGroups/" + group + "/messages/" + theirs, "senderUid", stranger, "text", "@adazqx", "mentions", mentions);
        // Notifying for a message sent by someone else is refused.
        assertEquals("Yalnızca kendi mesajının bahsetmelerini bildirebilirsin.",
                ask("mention-notify", "scope", "socialGroups/" + group + "/messages", "id", theirs).optString("error"));
        ServerState.write(server(), "socialGroups/" + group + "/messages/" + mine, "senderUid", me, "text", "@yabancizqx @denizzqx", "mentions", mentions);
        // The peer is no group member, and the sender is not notified of herself.
        assertEquals(1, ask("mention-notify", "scope", "socialGroups/" + group + "/messages", "id", mine).optInt("sent"));
    }

    /** premium-message-requests refuses self, friends, a block either way, an open request and no Premium. */
    @Test
    public void messageRequestRules() {
        String blocker = peer("dm-qrules-blocker@rider.test", "Engelci", "engelci");
        String friend = peer("dm-qrules-friend@rider.test", "Dost", "dostkural");
        String open = peer("dm-qrules-open@rider.test", "Açık", "acikkural");
        // Registered last, so the requests below go out as this rider.
        String me = peer("dm-qrules@rider.test", "Ada Sürücü", "adaistek");
        // The block is stored under the rider as blocker of the other account.
        seed("blocks/" + me + "/people/" + blocker, "blockedAt", 1);
        befriend(me, friend);
        ServerState.write(server(), "messageRequests/" + MainActivity.pairId(me, open), "members", List.of(me, open),
                "from", me, "to", open, "status", "pending", "text", "Selam");
        // These four refusals come back although the rider holds no Premium; only the fresh
        // stranger below reaches the Premium check.
        assertEquals("Kendine istek gönderemezsin.", request(me));
        assertEquals("Zaten arkadaşsınız; sohbetten yazabilirsin.", request(friend));
        assertEquals("Bu kişiye mesaj isteği gönderilemez.", request(blocker));
        assertEquals("Bu kişiyle açık bir mesaj isteğin var.", request(open));
        String stranger = peer("dm-qrules-new@rider.test", "Yeni", "yenikural");
        // Registering the stranger left that account signed in, so the rider signs in again.
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("dm-qrules@rider.test", PASSWORD));
        assertEquals("Bu özellik yalnızca aktif Premium üyeler için kullanılabilir.", request(stranger));
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("dm-qrules-blocker@rider.test", PASSWORD));
        // The block is the other way round for the blocker.
        assertEquals("Bu kişiye mesaj isteği gönderilemez.", request(me));
        // The only request on file runs from the rider to "open", so the blocker has nothing valid
        // to accept from the rider.
        assertEquals("İstek artık geçerli değil.", ask("premium-message-requests", "action", "accept", "userId", me).optString("error"));
    }

    /**
     * Sending: 1–1000 characters, one write at a time, none under a message penalty; a chat whose
     * messages can no longer be read closes.
     */
    @Test
    public void sendRules() {
        String peer = peer("dm-srules-peer@rider.test", "Deniz Yolcu", "denizgonder");
        signedIn("dm-srules@rider.test", "Ada Sürücü", "adagonder");
        String me = FirebaseAuth.getInstance().getUid();
        befriend(me, peer);
        openFromFriends();
        // Spaces only count as empty, so the length-rule toast appears.
        send("   ");
        assertEquals("Mesaj 1-1000 karakter olmalı.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Builds 1001 'a' characters by replacing the zero chars of a new array.
        send(new String(new char[1001]).replace('\0', 'a'));
        assertEquals("Mesaj 1-1000 karakter olmalı.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        fill("Mesaj yaz…", new String(new char[1000]).replace('\0', 'a'));
        View button = shownWhere(described("Mesaj gönder"), "send");
        // Two clicks in a row on one send must still produce one write.
        button.performClick();
        button.performClick();
        until(() -> ((EditText) shown("Mesaj yaz…")).length() == 0);
        // Half a second more lets a second write, if any, reach the server before the count.
        pass(Duration.ofMillis(500));
        assertEquals(1, messages(me, peer));

        // A message penalty running one hour (3,600,000 ms) from now; the activity is relaunched
        // with it in place.
        ServerState.penalize(server(), me, "message", "Spam", System.currentTimeMillis() + 3_600_000L);
        close();
        MainActivity again = launch();
        until(() -> again.screenState.mainNavigationIndex == 0);
        openFromFriends();
        // The window count before sending, so a dialog opened by the refused send can be detected.
        int windows = roots().size();
        send("Ceza var mı?");
        until(() -> roots().size() > windows);
        pass(Duration.ofMillis(500));
        assertEquals(1, messages(me, peer));

        // Reads of the pair's chat are refused until the returned Runnable is run; the finally
        // block restores them even when an assertion fails.
        Runnable lift = ServerState.refuseReads(server(), "directMessages/" + MainActivity.pairId(me, peer));
        try {
            // A new message makes the open chat read again, which now fails and closes it.
            incoming(me, peer, "Son mesaj");
            until(() -> "Bu sohbet artık kullanılabilir değil.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertFalse(texts(again.getWindow().getDecorView()).contains("Mesaj yaz…"));
        } finally {
            lift.run();
        }
    }

    // ---- helpers ----

    private static int messages(String me, String peer) {
        // Reads from the server source, so the count reflects stored messages and not the app's
        // cache.
        return complete(OracleDatabase.getInstance().collection("directMessages").document(MainActivity.pairId(me, peer))
                .collection("messages").get(OracleDatabase.Source.SERVER)).size();
    }

    /**
     * Endpoint that takes the receipt, undo and reply actions as JSON posts.
     */
    private static final String RECEIPT = "https://chat-server.example/api/oracle/status/data/message-receipt";

    private static String request(String to) {
        // Sends as whoever is signed in and returns the error text, or an empty string when there
        // is none.
        return ask("premium-message-requests", "action", "send", "userId", to, "text", "Merhaba", "name", "Ada").optString("error");
    }

    /** A registered rider with the public profile the app publishes, left signed in; returns the uid. */
    private static String peer(String email, String name, String riderId) {
        String uid = registered(email, name, riderId);
        // Publishes the profile the app would, so mention search and the profile screen can find
        // this rider by name and Rider ID.
        seed("publicProfiles/" + uid, "username", name, "riderId", riderId);
        return uid;
    }

    /** A message the peer's app wrote to me now; returns its id. */
    private static String incoming(String me, String peer, String text) {
        String id = messageId();
        // Written directly to the server as the peer, stamped with the server's current time and
        // marked as Turkish text.
        ServerState.write(server(), "directMessages/" + MainActivity.pairId(me, peer) + "/messages/" + id,
                "senderUid", peer, "text", text, "senderLanguage", "tr", "createdAt", ServerState.NOW);
        return id;
    }

    private static String messageId() {
        // Twenty characters from these 62 letters and digits; a fresh Random per call keeps ids
        // apart across tests.
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < 20; i++) id.append(letters.charAt(random.nextInt(letters.length())));
        return id.toString();
    }

    /** "Sohbet" → "Arkadaşlar" → the friend's "Özel mesaj" button. */
    private static void openFromFriends() {
        tap("Sohbet");
        tap("Arkadaşlar");
        until(() -> seenDescribed("Özel mesaj"));
        tapDescribed("Özel mesaj");
        // Returns only once the chat's entry field is shown.
        until(() -> seen("Mesaj yaz…"));
    }

    private static void send(String text) {
        fill("Mesaj yaz…", text);
        // Does not wait for the server; callers wait on the screen or the stored documents.
        tapDescribed("Mesaj gönder");
    }

    /** My newest message in the chat with the peer, from the server, or null. */
    private static OracleDatabase.DocumentSnapshot mine(String me, String peer) {
        // Queries only the rider's messages, straight from the server.
        List<OracleDatabase.DocumentSnapshot> found = complete(OracleDatabase.getInstance().collection("directMessages")
                .document(MainActivity.pairId(me, peer)).collection("messages").whereEqualTo("senderUid", me)
                .get(OracleDatabase.Source.SERVER)).getDocuments();
        OracleDatabase.DocumentSnapshot newest = null;
        for (OracleDatabase.DocumentSnapshot message : found) {
            // Keeps the latest createdAt; on equal timestamps the first one found stays, and an
            // empty result gives null.
            if (newest == null || message.getTimestamp("createdAt").compareTo(newest.getTimestamp("createdAt")) > 0) newest = message;
        }
        return newest;
    }

    private static <T> T awaited(java.util.function.Supplier<T> value) {
        // A one-slot array lets the lambda store the value it checked, so the same non-null value
        // is returned without a second call.
        Object[] found = {null};
        RiderTestSupport.until(() -> (found[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    private static Map<String, Object> event(String kind, String id) {
        for (Map<String, Object> event : ServerState.events(server())) {
            // Returns the first server event with both the kind and the message id, or null when
            // none has been recorded.
            if (kind.equals(event.get("kind")) && id.equals(event.get("id"))) return event;
        }
        return null;
    }

    private static java.util.function.Predicate<View> described(String description) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // and never throw.
        return v -> description.contentEquals(String.valueOf(v.getContentDescription()));
    }

    private static boolean seenDescribed(String description) {
        List<View> found = new ArrayList<>();
        // Searches every window root, so dialogs and popups count as well as the activity.
        for (View root : roots()) search(root, described(description), found);
        return !found.isEmpty();
    }

    /** What a finger's touch does to the window: it enters touch mode (the system's part). */
    private static void touchMode(View view) throws ReflectiveOperationException {
        // The view must be attached, as getViewRootImpl gives the window's root only then.
        Object root = View.class.getMethod("getViewRootImpl").invoke(view);
        java.lang.reflect.Method enter = root.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        enter.setAccessible(true);
        enter.invoke(root, true);
    }

    /** Lets the app's clock run on (delays, debounces, the undo window). */
    private static void pass(Duration time) {
        // Runs every main-looper task due within the given time, moving the looper's clock on by
        // that much.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** An ID token of another account, as its own device would send it. */
    private static String tokenOf(String uid) {
        // "rcid." followed by unpadded URL-safe Base64 of a JSON object with the uid and the issue
        // time in seconds.
        return "rcid." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"uid\":\"" + uid
                + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** message-receipt as the token's user → its JSON answer with "status" added. */
    private static JSONObject receipt(String token, String action, String peer, String id) throws Exception {
        // The peer is the other party of the chat and the id is the message the action applies to.
        return post(RECEIPT, "Bearer " + token,
                new JSONObject().put("action", action).put("peer", peer).put("id", id));
    }

}
