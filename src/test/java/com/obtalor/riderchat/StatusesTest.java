/*
 * Exercises statuses end to end: helpers post a gallery photo, find a friend's tile in the home
 * status strip, and call the status media server directly over the app's shared OkHttp client.
 * Tests switch between accounts with as(), read the server's stored state through ServerState to
 * find the newest status id, and wait on UI text or toasts with until(). statusRules skips the UI
 * and checks the server's HTTP codes, moving the status clock forward and back inside try/finally
 * so later tests see it unmoved. Each test's activity is closed afterwards.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.GroupsTest.as;
import static com.obtalor.riderchat.GroupsTest.person;
import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import riderserver.ServerState;

/** Photo, video and text statuses ("Anlık"): posting, viewing, likes and their leaderboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class StatusesTest {
    /**
     * Base URL of the status media server; media() and upload() append the owner, status id and
     * action to it.
     */
    private static final String MEDIA = "https://media-server.example/api/oracle/status/";

    @After
    public void end() {
        close();
    }

    /** The home strip's "+" → gallery photo → "Anlık paylaş" → "Paylaş". */
    static void postPhoto(MainActivity activity) throws IOException {
        tapDescribed("Anlık ekle");
        tap("Galeriden fotoğraf seç");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(pick.getAction())) pick = shadowOf(activity).getNextStartedActivity();
        // The content URI is made to resolve to a real JPEG in the cache, so the app can decode
        // what it receives.
        Uri photo = ChatMediaTest.decodable(activity, Uri.parse("content://com.android.providers.media.documents/document/image%3A31"),
                ChatMediaTest.jpeg(new File(activity.getCacheDir(), "status.jpg")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // A timeout is rethrown with the latest toast and all visible texts, which show why the
        // share sheet never appeared.
        try { until(() -> seen("Anlık paylaş")); } catch (AssertionError e) { throw new AssertionError(ShadowToast.getTextOfLatestToast() + all()); }
        tap("Paylaş");
        until(() -> "Anlık paylaşıldı.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens a friend's status from the home strip: the tile whose avatar wears the status ring (home may list the friend elsewhere too). */
    static void openStatusOf(String name) {
        until(() -> strip(name) != null);
        press(strip(name));
    }

    /**
     * Finds a friend's tile in the status strip, not in the online friends' strip that looks
     * alike. A name label qualifies only if its LinearLayout tile starts with a two-child
     * FrameLayout whose second child is a Ring, the row sits in a HorizontalScrollView, and the
     * row's first tile holds the text Anlığın.
     */
    static android.view.View strip(String name) {
        List<android.view.View> found = new ArrayList<>();
        search(roots().get(0), v -> v instanceof TextView && name.contentEquals(((TextView) v).getText())
                && v.getParent() instanceof android.widget.LinearLayout
                && ((android.widget.LinearLayout) v.getParent()).getChildAt(0) instanceof android.widget.FrameLayout
                && ((android.widget.FrameLayout) ((android.widget.LinearLayout) v.getParent()).getChildAt(0)).getChildCount() == 2
                && v.getParent().getParent() != null && v.getParent().getParent().getParent() instanceof android.widget.HorizontalScrollView
                // The status strip starts with the user's own tile; the online friends' strip (chips that open the chat) doesn't.
                && texts(((android.view.ViewGroup) v.getParent().getParent()).getChildAt(0)).contains("Anlığın")
                && "Ring".equals(((android.widget.FrameLayout) ((android.widget.LinearLayout) v.getParent()).getChildAt(0)).getChildAt(1).getClass().getSimpleName()), found);
        // The tile itself, the label's parent, is returned so press() hits the whole tile; null
        // tells until() to keep waiting.
        return found.isEmpty() ? null : (android.view.View) found.get(0).getParent();
    }

    /** A request to the status media server with the token: its status code. */
    static int media(String token, String method, String path) {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(MEDIA + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        // A POST, used for recording a view, carries an empty body and a view-session header.
        if (method.equals("POST")) request.post(okhttp3.RequestBody.create(new byte[0], null)).header("X-View-Session", "s");
        if (method.equals("DELETE")) request.delete();
        // Only the status code is used; try-with-resources closes the response so the shared
        // client's connection is released.
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(request.build()).execute()) {
            return reply.code();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The owner's newest status id. */
    static String statusId(String owner) {
        // The stored document keeps each value as a list whose element 1 is the value: items is
        // unwrapped that way, and its last entry is taken as the newest.
        java.util.List<?> items = (java.util.List<?>) ((java.util.List<?>) ServerState.document(server(), "riderStatuses/" + owner).get("items")).get(1);
        java.util.Map<?, ?> newest = (java.util.Map<?, ?>) ((java.util.List<?>) items.get(items.size() - 1)).get(1);
        return (String) ((java.util.List<?>) newest.get("statusId")).get(1);
    }

    /**
     * A posts a photo status; B opens it from the home strip twice and likes it; A's viewer shows B
     * once (2 views) and A leads B's "Arkadaşlar" board, also after "Genel" and back; when A
     * deletes it, B's open viewer closes.
     */
    @Test
    public void photoStatusViewedLikedAndDeleted() throws IOException {
        String b = person("status-b1@rider.test", "Bulut", "bulut1");
        MainActivity a = signedIn("status-a1@rider.test", "Ece", "ece1");
        String uidA = FirebaseAuth.getInstance().getUid();
        befriend(uidA, b);
        postPhoto(a);
        String tokenA = token();
        String id = statusId(uidA);

        as("status-b1@rider.test");
        // The viewer records each like state here under viewer:owner:statusId, and the loop waits
        // for that key before tapping.
        android.content.SharedPreferences likes = controller.get().getSharedPreferences("riderchat_status_likes", 0);
        // Two openings of the same status: the first likes it, and the second must show the like
        // kept and add a second view.
        for (int view = 0; view < 2; view++) {
            openStatusOf("Ece");
            // The viewer's first answer of the like state (it stores it) replaces the button: the tap comes after it.
            ChatMediaTest.until(() -> likes.contains(b + ":" + uidA + ":" + id));
            if (view == 0) tap("🤍  Beğen");
            // Both the button text and the server's answer must show the like before the viewer is
            // closed.
            until(() -> seen("❤️  Beğenildi") && ask("status-likes", "action", "status", "targetUid", uidA, "statusId", id).optBoolean("liked"));
            controller.get().riderStatuses.close();
        }
        tap("Profil");
        // The profile's counter reads a number, a newline and Anlık, so it is found by that
        // ending.
        press(shownWhere(v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith("\nAnlık"), "Anlık"));
        until(() -> seen("Anlık Beğenileri") && seen("❤️ 1"));
        assertTrue(seen("Ece"));
        // The tabs move with each switch, so "Arkadaşlar" comes back after "Genel".
        tap("Genel");
        // The chosen tab is the one with a background; the other has none.
        until(() -> shown("Genel").getBackground() != null && shown("Arkadaşlar").getBackground() == null && seen("❤️ 1"));
        tap("Arkadaşlar");
        until(() -> shown("Arkadaşlar").getBackground() != null && seen("❤️ 1") && seen("Ece"));

        MainActivity owner = as("status-a1@rider.test");
        // Waits until the owner's own status tile, found by its content description, is on screen.
        until(() -> { List<android.view.View> own = new ArrayList<>(); search(roots().get(0), v -> "Anlıklarım".equals(String.valueOf(v.getContentDescription())), own); return !own.isEmpty(); });
        tapDescribed("Anlıklarım");
        until(() -> seen("👁  1 görüntüleyen"));
        tap("👁  1 görüntüleyen");
        // B opened the status twice, so one viewer with two views is listed.
        until(() -> seen("Bulut") && seen("2 kez"));
        owner.riderStatuses.close();

        as("status-b1@rider.test");
        openStatusOf("Ece");
        until(() -> seen("❤️  Beğenildi"));
        // The owner deletes through the media server while B's viewer is open; B's app must notice
        // and close it with the toast.
        assertEquals(200, media(tokenA, "DELETE", uidA + "/" + id));
        until(() -> "Bu anlık artık görünmüyor.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A posts a gallery video through the video editor; B plays it (the player fetches the media
     * with B's token) and saves it with "İndir".
     */
    @Test
    public void videoStatusDownloads() throws IOException {
        String b = person("status-b4@rider.test", "Bahar", "bahar4");
        MainActivity a = signedIn("status-a4@rider.test", "Emre", "emre4");
        String uidA = FirebaseAuth.getInstance().getUid();
        befriend(uidA, b);
        File file = File.createTempFile("status", ".mp4", a.getCacheDir());
        // A few bytes are written to a temp .mp4 file; the shadow retriever below supplies its
        // 4000 ms duration and 640×360 size.
        java.nio.file.Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3, 4});
        Uri video = Uri.fromFile(file);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(a, video);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        tapDescribed("Anlık ekle");
        tap("Galeriden video seç");
        Intent pick = shadowOf(a).getNextStartedActivity();
        while (!"video/*".equals(pick.getType())) pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        until(() -> seen("Görünür kalacağı süre"));
        tap("Paylaş");
        until(() -> "Anlık paylaşıldı.".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity viewer = as("status-b4@rider.test");
        openStatusOf("Emre");
        try { until(() -> seen("İndir") && seen("🤍  Beğen")); }
        catch (AssertionError e) { throw new AssertionError(ShadowToast.getTextOfLatestToast() + all()); }
        String id = statusId(uidA);
        // The server records B under the media's viewers once the player has fetched the media
        // with B's token.
        until(() -> ServerState.document(server(), "riderStatusMedia/" + id + "/viewers/" + b) != null);
        tap("İndir");
        until(() -> "Video galeriye kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(viewer);
    }

    /** A writes a text status from the cover's "Anlık"; B answers it from A's profile. */
    @Test
    public void textStatusAnswered() {
        String b = person("status-b2@rider.test", "Bengi", "bengi2");
        MainActivity a = signedIn("status-a2@rider.test", "Eda", "eda2");
        String uidA = FirebaseAuth.getInstance().getUid();
        befriend(uidA, b);
        tap("Profil");
        tap("Anlık");
        until(() -> seen("Yazılı durum"));
        fill("Kısa bir durum yaz…", "Yola çıkıyorum");
        tap("Paylaş");
        // Posting is finished when the text shows in a plain view, not only in the input field.
        until(() -> seen("Yola çıkıyorum") && !(shown("Yola çıkıyorum") instanceof android.widget.EditText));

        MainActivity other = as("status-b2@rider.test");
        other.showMemberProfile(uidA);
        until(() -> seen("Yola çıkıyorum"));
        tap("Yola çıkıyorum");
        until(() -> seen("Duruma yanıtlar"));
        fill("Bir şey yaz…", "Kolay gelsin");
        tap("Yanıtla");
        // The answer likewise counts only once it appears outside the input field.
        until(() -> seen("Kolay gelsin") && !(shown("Kolay gelsin") instanceof android.widget.EditText));
        assertNotNull(a);
    }

    /** Statuses: 401 without a token, media for the owner and friends only, a 7th live one refused, ended on the server clock, 404 once deleted. */
    @Test
    public void statusRules() {
        String friend = registered("status-rf@rider.test", "Dost", "dost3");
        // token() follows each registered() call, and each token is used as that account's in the
        // checks below.
        String friendToken = token();
        registered("status-rx@rider.test", "Yabancı", "yabanci3");
        String strangerToken = token();
        String owner = registered("status-ro@rider.test", "Sahip", "sahip3");
        befriend(owner, friend);
        String token = token();
        // No token gives 401; 48 hours is refused with 400, while 12 and 24 are accepted.
        assertEquals(401, upload(null, "24"));
        assertEquals(400, upload(token, "48"));
        // Six live statuses are allowed; the seventh gets 409.
        for (int i = 0; i < 6; i++) assertEquals(200, upload(token, "12"));
        assertEquals(409, upload(token, "24"));
        String id = statusId(owner);
        assertEquals(200, media(token, "GET", owner + "/" + id + "/media"));
        assertEquals(200, media(friendToken, "GET", owner + "/" + id + "/media"));
        // A stranger may not fetch the media, and a friend may view it but not delete it (403).
        assertEquals(403, media(strangerToken, "GET", owner + "/" + id + "/media"));
        assertEquals(403, media(friendToken, "DELETE", owner + "/" + id));
        assertEquals(204, media(friendToken, "POST", owner + "/" + id + "/view"));
        // Thirteen hours on, the six have ended: a new one goes up and the old media are gone.
        ServerState.advanceStatusClock(13 * 3_600_000L);
        // The finally block winds the clock back by the same 13 hours, even if an assertion fails.
        try {
            assertEquals(404, media(friendToken, "GET", owner + "/" + id + "/media"));
            assertEquals(200, upload(token, "24"));
            String fresh = statusId(owner);
            assertEquals(200, media(token, "DELETE", owner + "/" + fresh));
            // A deleted status answers 404, just like one that has ended.
            assertEquals(404, media(friendToken, "GET", owner + "/" + fresh + "/media"));
        } finally {
            ServerState.advanceStatusClock(-13 * 3_600_000L);
        }
    }

    /**
     * Posts a three-byte photo to the multi endpoint, with the requested visible hours in a
     * header, and returns the HTTP code.
     */
    static int upload(String token, String hours) {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(MEDIA + "multi")
                .post(okhttp3.RequestBody.create(new byte[] {1, 2, 3}, okhttp3.MediaType.get("application/octet-stream")))
                .header("X-Status-Kind", "photo").header("X-Status-Hours", hours);
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(request.build()).execute()) {
            return reply.code();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
