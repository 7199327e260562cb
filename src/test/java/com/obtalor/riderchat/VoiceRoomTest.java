package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import io.livekit.android.room.track.LocalAudioTrack;
import riderserver.ServerState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class VoiceRoomTest {
    private static MainActivity voiced;

    /** The network is up and validated, so LiveKitManager's outage watchdog keeps the room. */
    @Before
    public void network() {
        server();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void leave() {
        if (voiced != null && voiced.voiceState.voiceService != null) voiced.voiceState.voiceService.endSession();
        voiced = null;
        close();
    }

    // ---- one test a job ----

    /** Join a room, switch to another ("Geç" leaves the first), then leave from the notification. */
    @Test
    public void joinSwitchAndLeave() {
        MainActivity a = signedIn("voice-switch@rider.test", "Gezgin", "gezgin1");
        String first = room("Birinci Oda", "public", 20, 0), second = room("Sonraki Oda", "public", 20, 0);
        open(a, "Birinci Oda");
        joinVoice(a);
        assertTrue(member(first, a.myUid()));
        a.onBackPressed();
        open(a, "Sonraki Oda");
        tap("Sohbete Katıl");
        tap("Geç");
        connect(a);
        assertEquals(second, a.voiceState.voiceRoomId);
        until(() -> !member(first, a.myUid()));
        assertTrue(member(second, a.myUid()));
        // The notification's "Ayrıl" ends the session and the membership.
        NotificationManager notices = a.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Ayrıl", notice.actions[0].title.toString());
        a.voiceState.voiceService.onStartCommand(shadowOf(notice.actions[0].actionIntent).getSavedIntent(), 0, 2);
        until(() -> a.voiceState.voiceRoomId == null && !member(second, a.myUid()));
        assertTrue(seen("Sohbete Katıl"));
    }

    /** Microphone on and off, room sound off, and the audio route: the earpiece holds the proximity lock. */
    @Test
    public void microphoneOutputAndRoute() {
        MainActivity a = signedIn("voice-mic@rider.test", "Mikrofoncu", "mikrofoncu1");
        room("Mikrofon Odası", "public", 20, 0);
        open(a, "Mikrofon Odası");
        // The window has focus, as on a device: the microphone opens by itself once connected,
        // asking for its permission first.
        org.robolectric.shadows.ShadowViewRootImpl window = org.robolectric.shadow.api.Shadow.extract(a.getWindow().getDecorView().getViewRootImpl());
        window.callWindowFocusChanged(true);
        joinVoice(a);
        assertEquals(1001, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(a, 0);
        until(() -> seen("Mikrofon\nKapat") && a.voiceState.voiceSession.getMicrophoneEnabled());
        tap("Mikrofon\nKapat");
        until(() -> seen("Mikrofon\nAç") && !a.voiceState.voiceSession.getMicrophoneEnabled());
        tap("Sesi Kapat");
        until(() -> seen("Sesi Aç") && a.voiceState.voiceSession.getEffectiveOutputMuted());
        tap("Sesi Aç");
        until(() -> seen("Sesi Kapat"));

        AudioManager audio = a.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));
        shadowOf(a.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        tap("Ses çıkışı");
        tap("Ahize");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        tap("Ses çıkışı");
        tap("Hoparlör");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A member's photo sits in its own avatar beside the name; a speaker lights; a row sets that member's volume. */
    @Test
    public void memberPhotoAndVolume() {
        String other = registered("voice-photo@rider.test", "Fotoğraflı", "fotografli1");
        seed("publicProfiles/" + other, "username", "Fotoğraflı", "photoBase64", PHOTO);
        String roomId = room("Fotoğraf Odası", "public", 20, 0);
        seed("rooms/" + roomId + "/members/" + other, "username", "Fotoğraflı");
        MainActivity a = signedIn("voice-listener@rider.test", "Dinleyici", "dinleyici1");
        open(a, "Fotoğraf Odası");
        joinVoice(a);
        until(() -> a.speakerAvatars.containsKey(other) && a.speakerAvatars.get(other).getBackground() instanceof BitmapDrawable);
        assertTrue(seen("Fotoğraflı"));
        // The media server hears this user speak: the own avatar lights up.
        assertEquals(.7f, a.speakerAvatars.get(a.myUid()).getAlpha(), 0f);
        ServerState.speaking(server(), roomId, a.myUid(), true);
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return a.speakerAvatars.get(a.myUid()).getAlpha() == 1f;
        });
        tap("Fotoğraflı");
        SeekBar volume = (SeekBar) shownWhere(v -> v instanceof SeekBar, "volume");
        assertEquals(150, volume.getMax());
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(40, a.voiceState.voiceService.getParticipantVolume(other));
    }

    /** Chat waits for the voice chat; then a message is sent to the room, and a mention of it opens the chat there. */
    @Test
    public void roomChatSends() {
        MainActivity a = signedIn("voice-chat@rider.test", "Sohbetçi", "sohbetci1");
        String roomId = room("Sohbet Odası", "public", 20, 0);
        open(a, "Sohbet Odası");
        tap("Sohbet");
        assertEquals("Ses odasına bağlanmayı bekle.", ShadowToast.getTextOfLatestToast());
        joinVoice(a);
        tap("Sohbet");
        until(() -> seen("Mesaj yaz"));
        fill("Mesaj yaz", "Selam oda");
        tapDescribed("Mesaj gönder");
        OracleDatabase.DocumentSnapshot[] sent = {null};
        until(() -> (sent[0] = complete(OracleDatabase.getInstance().collection("rooms").document(roomId).collection("messages").get())
                .getDocuments().stream().filter(m -> "Selam oda".equals(m.getString("text"))).findFirst().orElse(null)) != null);
        // A mention's notification opens the room's chat at the message.
        a.onBackPressed();
        until(() -> !seen("Mesaj yaz"));
        a.openMention("rooms/" + roomId + "/messages", sent[0].getId(), a.myUid());
        until(() -> seen("Mesaj yaz") && seen("Selam oda") && a.pendingRoomMention == null);
    }

    /** The owner's room options open the room identity editor; others may only report. */
    @Test
    public void ownerOpensRoomIdentity() {
        MainActivity a = signedIn("voice-look@rider.test", "Kimlikçi", "kimlikci1");
        room("Görünüm Odası", "public", 20, 0);
        open(a, "Görünüm Odası");
        tapDescribed("Oda seçenekleri");
        until(() -> seen("Oda Kimliği"));
        tap("Oda Kimliği");
        until(() -> seen("Oda teması"));
    }

    /** A phone call, then a private call, park the room (microphone, output, music) and give it back. */
    @Test
    public void phoneAndPrivateCallsPark() {
        MainActivity a = signedIn("voice-phone@rider.test", "Telefoncu", "telefoncu1");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        room("Telefon Odası", "public", 20, 0);
        open(a, "Telefon Odası");
        joinVoice(a);
        a.voiceState.voiceService.setMicrophoneEnabled(true);
        until(() -> a.voiceState.voiceSession.getMicrophoneEnabled());
        Application app = a.getApplication();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        until(() -> seen("Telefon çağrısı · Mikrofon ve ses kapalı"));
        assertTrue(a.voiceState.voiceSession.getEffectiveMicrophoneMuted() && a.voiceState.voiceSession.getEffectiveOutputMuted());
        assertFalse(shown("Mikrofon\nAç").isEnabled());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        until(() -> !seen("Telefon çağrısı · Mikrofon ve ses kapalı") && !a.voiceState.voiceSession.getEffectiveMicrophoneMuted());
        VoiceRoomService service = a.voiceState.voiceService;
        service.onStartCommand(new Intent("com.obtalor.riderchat.PRIVATE_CALL_STARTED"), 0, 3);
        until(() -> seen("Telefon çağrısı · Mikrofon ve ses kapalı") && a.voiceState.voiceSession.getCallActive());
        service.onStartCommand(new Intent("com.obtalor.riderchat.PRIVATE_CALL_ENDED"), 0, 4);
        until(() -> !a.voiceState.voiceSession.getCallActive() && seen("Mikrofon\nKapat"));
    }

    /** The microphone's PCM is changed only by an enabled filter or a super-admin's voice effect. */
    @Test
    public void microphoneProcessing() {
        Context context = RuntimeEnvironment.getApplication();
        MicrophoneNoiseFilter.saveEnabled(context, false);
        MicrophoneNoiseFilter.saveDynamicsEnabled(context, false);
        context.getSharedPreferences("riderchat_settings", 0).edit().putBoolean(MicrophoneNoiseFilter.GROUP_LEVEL_KEY, false).commit();
        VoiceChangerProcessor.select(context, "robot");
        MainActivity a = signedIn("voice-pcm@rider.test", "Filtreci", "filtreci1");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room("Filtre Odası", "public", 20, 0);
        open(a, "Filtre Odası");
        joinVoice(a);
        a.voiceState.voiceService.setMicrophoneEnabled(true);
        until(() -> a.voiceState.voiceSession.getMicrophoneEnabled());
        // A member's effect is not applied and the filter is off: the sound passes as it was.
        assertArrayEquals(hum(), captured());
        MicrophoneNoiseFilter.saveEnabled(context, true);
        assertFalse(Arrays.equals(hum(), captured()));
        a.voiceState.voiceService.endSession();
        MicrophoneNoiseFilter.saveEnabled(context, false);
        close();

        System.setProperty("riderserver.superAdmins", a.myUid());
        try {
            MainActivity admin = launch();
            until(() -> admin.isSuperAdmin() && admin.screenState.mainNavigationIndex == 0);
            open(admin, "Filtre Odası");
            joinVoice(admin);
            admin.voiceState.voiceService.setMicrophoneEnabled(true);
            until(() -> admin.voiceState.voiceSession.getMicrophoneEnabled());
            assertFalse(Arrays.equals(hum(), captured()));
        } finally {
            System.clearProperty("riderserver.superAdmins");
            VoiceChangerProcessor.select(context, "off");
            MicrophoneNoiseFilter.saveEnabled(context, true);
            MicrophoneNoiseFilter.saveDynamicsEnabled(context, true);
            context.getSharedPreferences("riderchat_settings", 0).edit().remove(MicrophoneNoiseFilter.GROUP_LEVEL_KEY).commit();
        }
    }

    /**
     * A member starts a group call from the group chat (a voice room then waits for it to be left);
     * another joins it by the call card's "Katıl" into the same media room, and as an admin ends it
     * for everyone; its card then finds the call over.
     */
    @Test
    public void groupCallStartJoinEnd() {
        String admin = registered("voice-group-admin@rider.test", "Grup Yöneticisi", "grupyonetici1");
        MainActivity a = signedIn("voice-group@rider.test", "Arayan", "arayan1");
        String group = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        ServerState.write(server(), "socialGroups/" + group, "name", "Yol Grubu", "ownerId", a.myUid(),
                "members", List.of(a.myUid(), admin), "admins", List.of(admin));
        openGroup("Yol Grubu");
        tapDescribed("Grubu sesli ara");
        org.robolectric.android.controller.ActivityController<GroupVoiceActivity> call = callScreen(a);
        until(() -> seen("Herkes için bitir") && a.voiceState.voiceService.currentSession().getConnected());
        String callId = a.voiceState.voiceService.currentSession().getCallId();
        assertEquals(Set.of(a.myUid()), ServerState.mediaMembers(server(), "group-" + group + "-" + callId));
        // A voice room waits until the group call is left.
        tap("Gruba dön");
        call.pause().stop().destroy();
        a.onBackPressed();
        room("Bekleyen Oda", "public", 20, 0);
        open(a, "Bekleyen Oda");
        tap("Sohbete Katıl");
        answerPhoneQuestion(a);
        until(() -> "Önce devam eden grup görüşmenden ayrıl.".equals(ShadowToast.getTextOfLatestToast()));
        // The caller leaves; the call runs on for the others.
        a.voiceState.voiceService.endSession();
        close();

        complete(com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword("voice-group-admin@rider.test", PASSWORD));
        MainActivity b = launch();
        until(() -> b.screenState.mainNavigationIndex == 0);
        openGroup("Yol Grubu");
        until(() -> seen("Katıl"));
        tap("Katıl");
        call = callScreen(b);
        until(() -> b.voiceState.voiceService.currentSession() != null && b.voiceState.voiceService.currentSession().getConnected()
                && ServerState.mediaMembers(server(), "group-" + group + "-" + callId).equals(Set.of(b.myUid())));
        tap("Herkes için bitir");
        until(() -> b.voiceState.voiceService.currentSession() == null);
        assertEquals(Arrays.asList("v", null), ServerState.document(server(), "socialGroups/" + group).get("activeCall"));
        call.pause().stop().destroy();
        tap("Katıl");
        until(() -> "Görüşme artık açık değil.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- the rules the jobs rest on ----

    /** A denied microphone is told; a token the service refuses ends the join with its text. */
    @Test
    public void microphoneDeniedAndTokenRefused() {
        MainActivity a = signedIn("voice-deny@rider.test", "Reddedilen", "reddedilen1");
        String roomId = room("Red Odası", "public", 20, 0);
        open(a, "Red Odası");
        joinVoice(a);
        tap("Mikrofon\nAç");
        assertEquals(1001, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(a, -1);
        assertEquals("Mikrofon izni verilmedi", ShadowToast.getTextOfLatestToast());
        tap("Ayrıl");
        until(() -> !member(roomId, a.myUid()));
        // The membership is gone before the token is asked for (the app has not yet seen its
        // write succeed), so the token service refuses it.
        tap("Sohbete Katıl");
        String path = "rooms/" + roomId + "/members/" + a.myUid();
        while (ServerState.document(server(), path) == null) {
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ServerState.delete(server(), path);
        until(() -> seen("Ses bağlantısı kurulamadı. Tekrar dene."));
        assertNull(a.voiceState.voiceRoomId);
    }

    /** A member rejoins a full room; a group's voice room joins through its group and can't invite. */
    @Test
    public void fullRoomMemberAndGroupRoom() {
        MainActivity a = signedIn("voice-rules@rider.test", "Kuralcı Ses", "kuralcises1");
        String full = room("Dolu Üye Odası", "public", 2, 1);
        seed("rooms/" + full + "/members/" + a.myUid(), "username", "Kuralcı Ses");
        open(a, "Dolu Üye Odası");
        joinVoice(a);
        assertTrue(shown("Davet").isEnabled());
        a.voiceState.voiceService.endSession();
        until(() -> a.voiceState.voiceRoomId == null);

        String group = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        String callId = java.util.UUID.randomUUID().toString();
        ServerState.write(server(), "socialGroups/" + group, "name", "Oda Grubu", "ownerId", a.myUid(), "members", List.of(a.myUid()),
                "activeCall", java.util.Map.of("callId", callId, "mode", "room", "startedBy", a.myUid()));
        a.onBackPressed();
        openGroup("Oda Grubu");
        tapDescribed("Grubu sesli ara");
        until(() -> ("group-" + group + "-" + callId).equals(a.voiceState.viewedRoomId));
        connect(a);
        assertEquals("group-" + group + "-" + callId, a.voiceState.voiceRoomId);
        assertFalse(shown("Davet").isEnabled());
    }

    /** A start that comes back while the app is away waits for its return. */
    @Test
    public void startWaitsWhileAway() {
        MainActivity a = signedIn("voice-away@rider.test", "Uzakta", "uzakta1");
        room("Bekleme Odası", "public", 20, 0);
        open(a, "Bekleme Odası");
        tap("Sohbete Katıl");
        answerPhoneQuestion(a);
        controller.pause();
        until(() -> a.voiceState.pendingVoiceStart != null);
        assertFalse(a.voiceState.voiceStartRequested);
        controller.resume();
        connect(a);
    }

    /** The voice network's own calls stop with the activity; the app's other calls go on. */
    @Test
    public void destroyKeepsOtherCalls() {
        registered("voice-destroy@rider.test", "Kapanan", "kapanan1");
        launch();
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(ask("call-history", "cursor", null).has("error"));
    }

    // ---- setting up ----

    /** A 1 kHz tone at a low level, 10 ms of 48 kHz mono PCM. */
    private static short[] hum() {
        short[] pcm = new short[480];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (600 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
        return pcm;
    }

    /** What the room hears of hum() through the microphone. */
    private static short[] captured() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder());
        for (short sample : hum()) buffer.putShort(sample);
        buffer.flip();
        LocalAudioTrack.captured(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, 48000, 960);
        short[] out = new short[480];
        for (int i = 0; i < out.length; i++) out[i] = buffer.getShort(i * 2);
        return out;
    }

    private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";

    private static boolean member(String roomId, String uid) {
        return complete(OracleDatabase.getInstance().collection("rooms").document(roomId).collection("members").document(uid)
                .get(OracleDatabase.Source.SERVER)).exists();
    }

    /** From the social tab's groups, opens the group's chat. */
    private static void openGroup(String name) {
        tap("Sosyal");
        tap("Grup");
        until(() -> seen(name));
        tap(name);
    }

    /** The group call screen the app opened, after the host's part: the voice service connects. */
    private static org.robolectric.android.controller.ActivityController<GroupVoiceActivity> callScreen(MainActivity a) {
        until(() -> a.voiceState.voiceService.currentSession() != null || startedConnect != null || (startedConnect = nextConnect()) != null);
        Intent start = startedConnect;
        startedConnect = null;
        voiced = a;
        a.voiceState.voiceService.onStartCommand(start, 0, 5);
        Intent screen;
        do screen = shadowOf(a).getNextStartedActivity(); while (!GroupVoiceActivity.class.getName().equals(screen.getComponent().getClassName()));
        return org.robolectric.Robolectric.buildActivity(GroupVoiceActivity.class, screen).setup();
    }

    private static Intent startedConnect;

    private static Intent nextConnect() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("CONNECT".equals(next.getAction())) return next;
        }
        return null;
    }

    /** From the rooms list, opens the room by its name. */
    private static void open(MainActivity a, String name) {
        if (!seen("Yeni Oda Oluştur")) tap("Odalar");
        fill("Oda ara", name.toLowerCase(java.util.Locale.forLanguageTag("tr")));
        until(() -> seen(name));
        // The live list may draw its cards again under the finger; a tap then is tried again.
        until(() -> {
            if (!name.equals(a.voiceState.viewedRoomName)) tap(name);
            return name.equals(a.voiceState.viewedRoomName) && seen("Sohbete Katıl");
        });
    }

    private static void answerPhoneQuestion(MainActivity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null && asked.requestCode == 1003) answer(a, -1);
    }

    /**
     * The user answers the app's last permission question (0 granted, -1 denied), as the system
     * delivers it: the activity then may ask again (while one is open, Android answers a new one
     * at once with nothing).
     */
    static void answer(MainActivity a, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        try {
            java.lang.reflect.Field open = android.app.Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            open.setAccessible(true);
            open.setBoolean(a, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (asked == null) return;
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** "Sohbete Katıl", the phone-state question declined, then connect(). */
    private static void joinVoice(MainActivity a) {
        tap("Sohbete Katıl");
        answerPhoneQuestion(a);
        connect(a);
    }

    /** The host's part: the voice service gets the start the app asked for and connects. */
    private static void connect(MainActivity a) {
        until(() -> a.voiceState.voiceStartRequested);
        // The notification question that a first join asks is answered (denied).
        if (shadowOf(a).getLastRequestedPermission().requestCode == 1002) answer(a, -1);
        Intent start;
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); while (!"CONNECT".equals(start.getAction()));
        voiced = a;
        a.voiceState.voiceService.onStartCommand(start, 0, 1);
        until(() -> a.voiceState.voiceSession != null && a.voiceState.voiceSession.getConnected());
    }
}
