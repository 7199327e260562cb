package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import riderserver.ServerState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class MusicTest {
    private static final String RAW = "https://raw.githubusercontent.com/example-owner/example-audio/main/audio/";
    @After
    public void leave() {
        leaveVoice();
        close();
    }

    // ---- one test a job ----

    /** Search finds a YouTube track; a query YouTube has nothing for falls back to Audius; the added track is queued with its adder. */
    @Test
    public void searchAddsToQueue() {
        MainActivity a = inRoom("music-search@rider.test", "Dinleyici", "dinleyici1", "Müzik Odası");
        tapDescribed("Müzik kuyruğunu aç");
        until(() -> seen("Kuyruk boş."));
        tap("Kuyruğa Müzik Ekle");
        fill("Şarkı veya sanatçı adı", "motor");
        tap("Ara");
        until(() -> seen("Kuyruğa eklemek için parçaya dokun."));
        assertTrue(seen("Motor Sesleri · Dağ Virajı"));
        // Audius rows not streamable, untitled or with an id unfit for a URL are left out.
        assertFalse(seen("Motor Sesleri · Kayıp Kask"));
        assertFalse(seen("Motor Sesleri · Bozuk Kimlik"));
        assertFalse(seen("Motor Sesleri · "));
        fill("Şarkı veya sanatçı adı", "GECE");
        tap("Ara");
        until(() -> seen("Rüzgar Ekibi · Gece Yolu"));
        assertEquals("Eklemek istediğin parçaya dokun.", shown("Eklemek istediğin parçaya dokun.").getText().toString());
        tap("Rüzgar Ekibi · Gece Yolu");
        until(() -> "Kuyruğa eklendi.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> seen("1.  Rüzgar Ekibi · Gece Yolu — Dinleyici"));
        // It plays: the watch link resolves to its 30 s stream.
        startWhenEnabled();
        until(() -> player(a) != null && player(a).getDuration() == 30_000);
    }


    /** A raw link of the audio repository is added by name; a foreign link is refused. */
    @Test
    public void rawLinkAdds() {
        inRoom("music-link@rider.test", "Bağlayan", "baglayan1", "Bağlantı Odası");
        tapDescribed("Müzik kuyruğunu aç");
        tap("GitHub Bağlantısıyla Ekle");
        fill("Parça adı", "Sahil");
        fill("GitHub Raw bağlantısı", "https://raw.githubusercontent.com/someone/other-audio/main/audio/sahil-turu.wav");
        tap("Ekle");
        assertEquals("RiderChat-Audio deposundaki Raw bağlantıyı gir.", ((EditText) shown("GitHub Raw bağlantısı")).getError().toString());
        fill("GitHub Raw bağlantısı", RAW + "sahil-turu.wav");
        tap("Ekle");
        until(() -> seen("1.  Sahil — Bağlayan"));
    }

    /**
     * A rider joining a room whose track started a while ago hears it from there; its end moves
     * playback on by one track, and the last track ends paused.
     */
    @Test
    public void lateJoinerFollowsAndTrackEndAdvances() {
        MainActivity a = signedIn("music-sync@rider.test", "Geç Gelen", "gecgelen1");
        String room = room("Senkron Odası", "public", 20, 0);
        track(room, "gece", "Gece Yolu", RAW + "gece-yolu.wav", 3);
        track(room, "sahil", "Sahil Turu", RAW + "sahil-turu.wav", 2);
        track(room, "kask", "Kayıp Kask", RAW + "kayip-kask.wav", 1);
        long started = System.currentTimeMillis() - 10_000;
        seed("rooms/" + room + "/audio/playback", "entryId", "gece", "playing", true, "updatedAt", new Timestamp(new Date(started)));
        enter(a, "Senkron Odası");
        until(() -> player(a) != null && player(a).getCurrentPosition() > 0);
        long position = player(a).getCurrentPosition();
        // The player sought to the time since the start: 10 s and what joining took.
        assertTrue("position " + position, position >= 10_000 && position <= System.currentTimeMillis() - started);
        // Gece Yolu lasts 30 s.
        later(30_000 - position - 1_000);
        assertEquals("gece", playback(room).getString("entryId"));
        later(2_000);
        until(() -> "sahil".equals(playback(room).getString("entryId")));
        assertTrue(playback(room).getBoolean("playing"));
        until(() -> player(a) != null && player(a).getDuration() == 20_000);
        OracleDatabase.DocumentSnapshot sahil = playback(room);
        // Sahil Turu is now last: it ends paused where it was.
        // Listed ids first (unknown and repeated ones skipped), then the rest by addedAt: kask, gece, sahil.
        seed("rooms/" + room + "/audio/queueOrder", "ids", List.of("kask", "weg", "kask"), "updatedAt", ago(0));
        later(21_000);
        until(() -> !playback(room).getBoolean("playing"));
        assertEquals("sahil", playback(room).getString("entryId"));
        assertNotEquals(sahil.getTimestamp("updatedAt"), playback(room).getTimestamp("updatedAt"));
    }

    /** Select, shuffle, delete (the playing entry too) and clear, from the queue panel. */
    @Test
    public void queueSelectShuffleDeleteClear() {
        MainActivity a = signedIn("music-queue@rider.test", "Sıracı", "siraci1");
        String room = room("Kuyruk Odası", "public", 20, 0);
        track(room, "gece", "Gece Yolu", RAW + "gece-yolu.wav", 3);
        track(room, "sahil", "Sahil Turu", RAW + "sahil-turu.wav", 2);
        enter(a, "Kuyruk Odası");
        tapDescribed("Müzik kuyruğunu aç");
        until(() -> seen("2.  Sahil Turu — Sıracı"));
        tap("2.  Sahil Turu — Sıracı");
        until(() -> "sahil".equals(playback(room).getString("entryId")));
        assertFalse(playback(room).getBoolean("playing"));
        tapDescribed("Müzik kuyruğunu aç");
        until(() -> seen("♫  Sahil Turu — Sıracı"));
        // One waiting track is not enough to shuffle.
        tap("Kuyruğu Karıştır");
        until(() -> "Karıştırılacak yeterli müzik yok.".equals(ShadowToast.getTextOfLatestToast()));
        track(room, "kask", "Kayıp Kask", RAW + "kayip-kask.wav", 1);
        until(() -> seen("2.  Kayıp Kask — Sıracı"));
        tap("Kuyruğu Karıştır");
        // The current entry first; the waiting two always change places.
        until(() -> seen("♫  Sahil Turu — Sıracı") && seen("1.  Kayıp Kask — Sıracı") && seen("2.  Gece Yolu — Sıracı"));
        assertEquals(List.of("sahil", "kask", "gece"), complete(OracleDatabase.getInstance().collection("rooms").document(room)
                .collection("audio").document("queueOrder").get(OracleDatabase.Source.SERVER)).get("ids"));
        // Deleting the playing entry stops playback and drops it from the order.
        startWhenEnabled();
        until(() -> playback(room).getBoolean("playing"));
        tapDescribed("Müzik kuyruğunu aç");
        until(() -> seen("♫  Sahil Turu — Sıracı"));
        shown("♫  Sahil Turu — Sıracı").performLongClick();
        tap("Sil");
        until(() -> "Parça kuyruktan silindi.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(playback(room).getBoolean("playing"));
        assertEquals(List.of("kask", "gece"), complete(OracleDatabase.getInstance().collection("rooms").document(room)
                .collection("audio").document("queueOrder").get(OracleDatabase.Source.SERVER)).get("ids"));
        until(() -> !seen("♫  Sahil Turu — Sıracı") && seen("1.  Kayıp Kask — Sıracı"));
        tap("Kuyruğu Temizle");
        tap("Temizle");
        until(() -> "Müzik kuyruğu temizlendi.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> seen("Kuyruk boş."));
        assertFalse(complete(OracleDatabase.getInstance().collection("rooms").document(room)
                .collection("audio").document("playback").get(OracleDatabase.Source.SERVER)).exists());
    }

    /** Local music off releases the player and on brings it back; the slider goes to 150 % and keeps it. */
    @Test
    public void localMusicAndVolume() {
        MainActivity a = signedIn("music-volume@rider.test", "Sesçi", "sesci1");
        String room = room("Ses Odası", "public", 20, 0);
        track(room, "gece", "Gece Yolu", RAW + "gece-yolu.wav", 1);
        seed("rooms/" + room + "/audio/playback", "entryId", "gece", "playing", true, "updatedAt", ago(0));
        enter(a, "Ses Odası");
        until(() -> player(a) != null);
        tapDescribed("Müziği kapat");
        assertNull(player(a));
        assertFalse(a.voiceState.voiceService.isLocalMusicEnabled());
        tapDescribed("Müziği aç");
        until(() -> player(a) != null);
        // Muting the room's output detaches the player too.
        tap("Sesi Kapat");
        assertNull(player(a));
        tap("Sesi Aç");
        until(() -> player(a) != null);
        tapDescribed("Müzik sesi");
        SeekBar slider = slider();
        assertEquals(150, slider.getMax());
        while (slider.getProgress() < 150) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        while (slider.getProgress() > 0) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Volume 0 detaches the player; any other level brings it back.
        assertNull(player(a));
        while (slider.getProgress() < 150) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(seen("%150"));
        until(() -> player(a) != null);
        assertEquals(150, a.voiceState.voiceService.getMusicVolume(room));
        assertEquals(1f, player(a).getVolume(), 0f);
        tapDescribed("Müzik sesi");
        assertEquals(150, slider().getProgress());
    }

    /** An unknown YouTube id, a failing stream and an invalid url each show their error line. */
    @Test
    public void playbackErrorsShowTheirLine() {
        MainActivity a = signedIn("music-error@rider.test", "Hatacı", "hataci1");
        String room = room("Hata Odası", "public", 20, 0);
        track(room, "yok", "Kayıp Video", "https://www.youtube.com/watch?v=bilinmeyen1", 1);
        seed("rooms/" + room + "/audio/playback", "entryId", "yok", "playing", true, "updatedAt", ago(0));
        enter(a, "Hata Odası");
        until(() -> seen("Parça çözülemedi. Başka bir parça seç."));
        track(room, "eksik", "Eksik Dosya", RAW + "eksik-dosya.wav", 1);
        seed("rooms/" + room + "/audio/playback", "entryId", "eksik", "playing", true, "updatedAt", ago(0));
        until(() -> seen("Parça oynatılamadı. Kuyruktan başka bir parça seç veya yeniden başlat."));
        track(room, "yabanci", "Yabancı", "https://files.example/parca.mp3", 1);
        seed("rooms/" + room + "/audio/playback", "entryId", "yabanci", "playing", true, "updatedAt", ago(0));
        until(() -> seen("Parçanın yayın bağlantısı geçersiz. Kuyruktan başka bir parça seç."));
    }

    // ---- the rules the jobs rest on ----

    /** A query under two characters is refused; an Audius find is added and plays from its stream. */
    @Test
    public void searchRulesAndAudiusPlays() {
        MainActivity a = inRoom("music-audius@rider.test", "Audiusçu", "audiuscu1", "Audius Odası");
        tapDescribed("Müzik kuyruğunu aç");
        tap("Kuyruğa Müzik Ekle");
        fill("Şarkı veya sanatçı adı", " a ");
        tap("Ara");
        assertEquals("En az iki karakter yaz.", ((EditText) shown("Şarkı veya sanatçı adı")).getError().toString());
        fill("Şarkı veya sanatçı adı", "viraj");
        tap("Ara");
        until(() -> seen("Motor Sesleri · Dağ Virajı"));
        tap("Motor Sesleri · Dağ Virajı");
        until(() -> seen("1.  Motor Sesleri · Dağ Virajı — Audiusçu"));
        startWhenEnabled();
        until(() -> player(a) != null && player(a).getDuration() == 25_000);
    }


    /** roomMusicManage is for the room's members (a group room's: the group's): others get its error. */
    @Test
    public void manageIsForMembers() {
        account("music-outsider@rider.test");
        String room = room("Yabancı Odası", "public", 20, 0);
        String[] answer = {null};
        SocialApi.request("roomMusicManage", SocialApi.data("roomId", room, "op", "clear"), ok -> answer[0] = "ok", error -> answer[0] = error);
        until(() -> answer[0] != null);
        assertEquals("Müziği yalnızca odadaki üyeler yönetebilir.", answer[0]);
        // A group room is its group's members' room.
        String group = "Grup0123456789abcdef";
        ServerState.write(server(), "socialGroups/" + group, "name", "Grup", "members", List.of(FirebaseAuth.getInstance().getUid()));
        answer[0] = null;
        SocialApi.request("roomMusicManage", SocialApi.data("roomId", "group-" + group + "-" + java.util.UUID.randomUUID(), "op", "clear"),
                ok -> answer[0] = "ok", error -> answer[0] = error);
        until(() -> answer[0] != null);
        assertEquals("ok", answer[0]);
    }

    // ---- setting up ----

    /** A new user signed in, in the voice chat of a new public room of theirs. */
    private static MainActivity inRoom(String email, String name, String riderId, String roomName) {
        MainActivity a = signedIn(email, name, riderId);
        room(roomName, "public", 20, 0);
        enter(a, roomName);
        return a;
    }

    /** Opens the room from the room list and joins its voice chat, the network up. */
    private static void enter(MainActivity a, String roomName) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        tap("Odalar");
        fill("Oda ara", roomName.toLowerCase(java.util.Locale.ROOT));
        until(() -> seen(roomName));
        tap(roomName);
        until(() -> seen("Sohbete Katıl"));
        joinVoice(a);
        until(() -> seen("Senkronize Müzik"));
    }

    /** A queued track added by the signed-in user, addedAt that many minutes ago. */
    private static void track(String room, String id, String title, String url, int minutesAgo) {
        seed("rooms/" + room + "/audioTracks/" + id, "title", title, "url", url,
                "addedBy", FirebaseAuth.getInstance().getUid(), "addedAt", ago(minutesAgo * 60_000L));
    }

    private static Timestamp ago(long ms) {
        return new Timestamp(new Date(System.currentTimeMillis() - ms));
    }

    private static OracleDatabase.DocumentSnapshot playback(String room) {
        return complete(OracleDatabase.getInstance().collection("rooms").document(room)
                .collection("audio").document("playback").get(OracleDatabase.Source.SERVER));
    }

    /** Lets that much device time pass. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The room player's media player, or null while none plays. */
    private static ExoPlayer player(MainActivity a) {
        try {
            java.lang.reflect.Field music = VoiceRoomService.class.getDeclaredField("music");
            music.setAccessible(true);
            Object room = music.get(a.voiceState.voiceService);
            if (room == null) return null;
            java.lang.reflect.Field player = RoomAudioPlayer.class.getDeclaredField("player");
            player.setAccessible(true);
            return (ExoPlayer) player.get(room);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps play once the card takes it (queue and playback read, no write in flight). */
    private static void startWhenEnabled() {
        until(() -> shownWhere(v -> "Başlat".equals(String.valueOf(v.getContentDescription())), "Başlat").isEnabled());
        tapDescribed("Başlat");
    }

    private static SeekBar slider() {
        List<android.view.View> found = new ArrayList<>();
        search(roots().get(0), v -> v instanceof SeekBar, found);
        return (SeekBar) found.get(0);
    }
}
