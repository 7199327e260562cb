/*
 * Robolectric tests drive MainActivity's direct chat through its media features: gallery and
 * camera photos, view-once photos, voice messages, trimmed videos, the full-screen thread gallery
 * with saving, a message penalty, and a picker result that arrives after the user changed. Each
 * test signs in through RiderTestSupport, befriends a second account and opens their chat. It then
 * waits with until for texts on screen or for documents under directMessages/<pairId>, whose
 * messages collection holds each message and whose media collection holds a server-stored file's
 * bytes. Helpers answer the activity's started-for-result intents and serve picked files through
 * providers that hand out streams only. ReceivingPhone joins the relay socket as the friend and
 * answers the app's WebRTC offer, so a file can travel over a data channel instead of the server.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Photos, videos and voice messages of a direct chat, the viewer and saving, the peer relay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class ChatMediaTest {
    /** RiderTestSupport.until, telling on a timeout the last message and what is shown. */
    static void until(java.util.function.BooleanSupplier condition) {
        // The support helper signals a timeout by throwing AssertionError; this wrapper catches it
        // and throws a new one.
        try {
            RiderTestSupport.until(condition);
        } catch (AssertionError e) {
            // The new message carries the latest toast and everything all() reports on screen, so
            // a failed wait shows where the UI stopped.
            throw new AssertionError("timed out: " + ShadowToast.getTextOfLatestToast() + " " + all());
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, so one test's sign-in and activity do not leak into the next.
        close();
    }

    /** A JPEG the size of a phone photo's preview, as a camera or the gallery hands it. */
    static File jpeg(File file) throws IOException {
        // The default width of 64 gives a 64×48 picture; the gallery test passes 96 for a second
        // photo so the two can be told apart by width.
        return jpeg(file, 64);
    }

    static File jpeg(File file, int width) throws IOException {
        // Only the width varies; the height is always 48, and the blue fill makes the bitmap
        // non-empty before JPEG encoding.
        Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Creates missing parent folders, such as the camera's direct-chat-camera folder, before
        // the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * A picked or taken photo as Robolectric can decode it: its ImageDecoder reads streams only, so
     * the uri's provider gives no file descriptor and the stream holds the file's bytes.
     */
    static Uri decodable(MainActivity activity, Uri uri, File file) {
        // Registers StreamsOnly under the uri's authority so the resolver finds a provider for it;
        // that provider's getType reports image/jpeg.
        org.robolectric.Robolectric.setupContentProvider(StreamsOnly.class, uri.getAuthority());
        // The supplier opens a fresh FileInputStream on each call, so the app can read the same
        // uri more than once, as happens when the gallery photo is picked again for view-once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // The supplier cannot throw a checked exception, so an IOException is rethrown as
            // UncheckedIOException.
            try { return new java.io.FileInputStream(file); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        });
        return uri;
    }

    /** A provider that shares no file descriptors. */
    public static final class StreamsOnly extends android.content.ContentProvider {
        /**
         * The overrides are minimal: query and insert return null, delete and update report 0
         * rows, and no openFile override is given, so content reaches the app only through the
         * registered stream supplier.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Signs in a new user, befriends the other and opens their chat. */
    static MainActivity chat(String name, String friend) {
        // The email, display name and handle are all built from the one name, so each test's
        // account differs from the others by that name alone.
        MainActivity activity = signedIn(name + "@rider.test", name, name);
        befriend(activity.myUid(), friend);
        activity.showDirectMessages(friend);
        // The hint "Mesaj yaz…" appears once the chat screen has opened, so callers can type or
        // tap right away.
        until(() -> seen("Mesaj yaz…"));
        return activity;
    }

    /** The chat's messages, oldest first. */
    static List<OracleDatabase.DocumentSnapshot> messages(String me, String friend) {
        // complete blocks on the query task. Ordering by createdAt makes index 0 the oldest
        // message, and the tests rely on that when they pick messages by position.
        return complete(OracleDatabase.getInstance().collection("directMessages")
                .document(MainActivity.pairId(me, friend)).collection("messages")
                .orderBy("createdAt").get()).getDocuments();
    }

    /**
     * Reads the file document whose id matches its message's id. Source.SERVER is passed for this
     * read, which the deletion and view-once checks use to see the document vanish.
     */
    static OracleDatabase.DocumentSnapshot blob(String me, String friend, String id) {
        return complete(OracleDatabase.getInstance().collection("directMessages")
                .document(MainActivity.pairId(me, friend)).collection("media").document(id).get(OracleDatabase.Source.SERVER));
    }

    /** Answers the activity the app started last for a result, as the picker or camera would. */
    static Intent answer(MainActivity activity, int result, Intent data) {
        // getNextStartedActivityForResult removes the entry it returns, so consecutive answer
        // calls each consume the next started intent; assertNotNull fails when the app started
        // nothing.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        shadowOf(activity).receiveResult(started.intent, result, data);
        // Lets the main looper run the app's result handling before the caller checks the screen.
        idle();
        // Returns the intent the app started, so a caller can inspect it, as the video test does
        // with its action.
        return started.intent;
    }

    /** Taps "Gönder" in the photo preview and waits for the message. */
    static OracleDatabase.DocumentSnapshot sendPreview(String me, String friend, int count) {
        // Waits for the preview's "Fotoğrafı gönder?" text before tapping, because the preview
        // opens only after the picked image is read.
        until(() -> seen("Fotoğrafı gönder?"));
        tap("Gönder");
        // count is the chat's expected total after this send, not a count of new messages; the
        // third photo, for example, waits for size 3 and returns index 2.
        until(() -> messages(me, friend).size() == count);
        return messages(me, friend).get(count - 1);
    }

    @Test
    public void cameraGalleryAndViewOncePhotosAreSent() throws IOException {
        String friend = registered("media-photo-friend@rider.test", "Foto Arkadaş", "fotoark");
        MainActivity a = chat("mediaphoto", friend);
        String me = a.myUid();
        // The application object is used to grant the camera permission after the first request is
        // denied.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Gallery.
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden fotoğraf seç");
        // The picked uri is kept and reused at the view-once step, which works because decodable's
        // supplier opens a new stream on every read.
        Uri picked = decodable(a, Uri.parse("content://com.android.providers.media.documents/document/image%3A7"),
                jpeg(new File(a.getCacheDir(), "gallery.jpg")));
        answer(a, Activity.RESULT_OK, new Intent().setData(picked));
        OracleDatabase.DocumentSnapshot gallery = sendPreview(me, friend, 1);
        assertEquals("photo", gallery.getString("type"));
        assertEquals("server", gallery.getString("storage"));
        // A server-stored photo has a media document whose data field holds the bytes.
        assertNotNull(blob(me, friend, gallery.getId()).getBlob("data"));
        // Camera: first the permission, denied and then granted.
        tapDescribed("Fotoğraf gönder");
        tap("Kamerayla fotoğraf çek");
        // The first camera tap requests only the permission and starts no capture; the request's
        // code is fed back with PERMISSION_DENIED to produce the toast.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("Fotoğraf çekmek için kamera izni gerekli.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tapDescribed("Fotoğraf gönder");
        tap("Kamerayla fotoğraf çek");
        // peek leaves the capture intent queued, so answer at 157 can still consume it.
        ShadowActivity.IntentForResult camera = shadowOf(a).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT must point at the app's own provider authority, the package name plus
        // ".direct-chat-photos".
        assertEquals(a.getPackageName() + ".direct-chat-photos", output.getAuthority());
        // Writes the capture under the cache's direct-chat-camera folder, named by the output
        // uri's last path segment, so the check at 159 can find the file.
        File shot = jpeg(new File(new File(a.getCacheDir(), "direct-chat-camera"), output.getLastPathSegment()));
        decodable(a, output, shot);
        // The camera returns no data intent; the photo is read from the output uri that decodable
        // serves from the shot file.
        answer(a, Activity.RESULT_OK, null);
        assertEquals("photo", sendPreview(me, friend, 2).getString("type"));
        assertFalse("the capture is removed once read", shot.exists());
        // View once.
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden fotoğraf seç");
        // Reuses the gallery uri from the first step; only the "① Bir kez görüntüle" choice in the
        // preview sets viewOnce.
        answer(a, Activity.RESULT_OK, new Intent().setData(picked));
        until(() -> seen("Fotoğrafı gönder?"));
        tap("① Bir kez görüntüle");
        OracleDatabase.DocumentSnapshot once = sendPreview(me, friend, 3);
        assertEquals(Boolean.TRUE, once.getBoolean("viewOnce"));
        // Deleting a photo message deletes its stored file too.
        shownWhere(v -> "Fotoğrafı büyüt".contentEquals(String.valueOf(v.getContentDescription())), "tile").performLongClick();
        tap("Sil");
        until(() -> messages(me, friend).size() == 2 && !blob(me, friend, gallery.getId()).exists());
        // The friend opens it once; then it is spent and its file gone.
        close();
        // Signs in as the friend with the support PASSWORD, after close has ended the sender's
        // session.
        complete(com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword("media-photo-friend@rider.test", PASSWORD));
        MainActivity b = launch();
        // mainNavigationIndex 0 shows the new activity has reached its main screen before the chat
        // is opened.
        until(() -> b.screenState.mainNavigationIndex == 0);
        b.showDirectMessages(me);
        until(() -> seen("① Tek gösterimlik\nFotoğraf · Açmak için dokun"));
        tap("① Tek gösterimlik\nFotoğraf · Açmak için dokun");
        // Opening the view-once photo shows it in a dialog; dismissing it at 181 is what spends
        // it.
        until(() -> seen("① Tek gösterimlik") && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        idle();
        // After the deletion the view-once photo is at index 1 of the remaining two messages; it
        // must be marked viewed and its media document removed.
        until(() -> Boolean.TRUE.equals(messages(me, friend).get(1).getBoolean("viewed")) && !blob(me, friend, once.getId()).exists());
        until(() -> seen("Bir kez görüntülendi"));
    }

    /**
     * The friend's phone on the relay: its socket, and a stand-in connection that answers the
     * app's offer and takes the file; it confirms the file when confirm is set.
     */
    static final class ReceivingPhone extends okhttp3.WebSocketListener
            implements livekit.org.webrtc.PeerConnection.Observer, livekit.org.webrtc.DataChannel.Observer {
        /**
         * Collects the binary frames of the file currently in transfer; each text header resets
         * it, so it holds only the latest file.
         */
        final java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        /**
         * When false, the phone still receives the bytes but never sends the "received" message;
         * the relay test switches this off to force the server path.
         */
        volatile boolean confirm;
        /**
         * The fields are volatile because socket and data-channel callbacks run on other threads
         * while the test thread polls them.
         */
        volatile okhttp3.WebSocket socket;
        volatile boolean open;
        volatile org.json.JSONObject header;
        volatile String session;
        volatile livekit.org.webrtc.PeerConnection rtc;

        /**
         * Connects as the friend with the friend's bearer token and names the sender in the peer
         * query parameter, with lazy=1 added.
         */
        ReceivingPhone(String token, String sender, boolean confirm) {
            this.confirm = confirm;
            socket = RiderHttpClient.shared().newWebSocket(new okhttp3.Request.Builder()
                    .url("wss://media-relay.example/api/oracle/status/data/peer?peer=" + sender + "&lazy=1")
                    .header("Authorization", "Bearer " + token).build(), this);
            // Blocks until onOpen has run, so the relay knows the phone before the app opens its
            // chat.
            RiderTestSupport.until(() -> open);
        }

        @Override public void onOpen(okhttp3.WebSocket ws, okhttp3.Response response) { open = true; }

        /**
         * synchronized keeps the socket and data-channel handlers from running at the same time on
         * this object.
         */
        @Override public synchronized void onMessage(okhttp3.WebSocket ws, String text) {
            try {
                org.json.JSONObject message = new org.json.JSONObject(text);
                String action = message.getString("action");
                // A "pair" message supplies the session id that send puts into every reply; an
                // offer is expected to arrive after it.
                if ("pair".equals(action)) session = message.getString("session");
                // Every action except "offer" ends here once any session has been recorded.
                if (!"offer".equals(action)) return;
                // The connection is built with an empty ICE server list, and this object observes
                // it, so onDataChannel catches the channel the app opens.
                rtc = livekit.org.webrtc.PeerConnectionFactory.builder().createPeerConnectionFactory()
                        .createPeerConnection(new livekit.org.webrtc.PeerConnection.RTCConfiguration(List.of()), this);
                // Applies the app's SDP from payload.sdp as the remote offer before an answer can
                // be created.
                rtc.setRemoteDescription(new Sdp(), new livekit.org.webrtc.SessionDescription(
                        livekit.org.webrtc.SessionDescription.Type.OFFER, message.getJSONObject("payload").getString("sdp")));
                // The answer is applied locally and then relayed back over the socket as an
                // "answer" message with the same session.
                rtc.createAnswer(new Sdp() {
                    @Override public void onCreateSuccess(livekit.org.webrtc.SessionDescription answer) {
                        rtc.setLocalDescription(new Sdp(), answer);
                        send("answer", "payload", Map.of("sdp", answer.description));
                    }
                }, new livekit.org.webrtc.MediaConstraints());
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }

        void send(String action, Object... fields) {
            // Starts from action and session; the varargs come in key/value pairs, so
            // send("received", "id", x, "receipt", y) adds id=x and receipt=y at i = 0 and 2.
            Map<String, Object> message = new java.util.HashMap<>(Map.of("action", action, "session", session));
            for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
            socket.send(new org.json.JSONObject(message).toString());
        }

        /**
         * Watches every channel the app opens, so its frames reach the buffer handler below.
         */
        @Override public void onDataChannel(livekit.org.webrtc.DataChannel channel) { channel.registerObserver(this); }

        @Override public synchronized void onMessage(livekit.org.webrtc.DataChannel.Buffer buffer) {
            // Copies the remaining bytes out of the buffer before deciding whether the frame is a
            // text header or file data.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            try {
                // A text frame is the JSON header of a new file, with its id, size and receipt; it
                // restarts the byte collection.
                if (!buffer.binary) { header = new org.json.JSONObject(new String(bytes, "UTF-8")); file.reset(); return; }
                file.write(bytes);
                // Confirms only once the byte count equals the header's size exactly; the
                // 12,500,000-byte video, for example, is confirmed on the chunk that brings the
                // total to that figure.
                if (confirm && file.size() == header.getLong("size")) {
                    // Echoes the header's id and receipt back to the relay as "received".
                    send("received", "id", header.getString("id"), "receipt", header.getString("receipt"));
                }
            } catch (IOException | org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override public void onSignalingChange(livekit.org.webrtc.PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(livekit.org.webrtc.PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(livekit.org.webrtc.PeerConnection.IceGatheringState state) {}
        @Override public void onIceCandidate(livekit.org.webrtc.IceCandidate candidate) {}
        @Override public void onIceCandidatesRemoved(livekit.org.webrtc.IceCandidate[] candidates) {}
        @Override public void onAddStream(livekit.org.webrtc.MediaStream stream) {}
        @Override public void onRemoveStream(livekit.org.webrtc.MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onBufferedAmountChange(long previous) {}
        @Override public void onStateChange() {}
    }

    /**
     * An SDP observer that ignores every result; the answer step overrides onCreateSuccess to pass
     * the created answer on.
     */
    static class Sdp implements livekit.org.webrtc.SdpObserver {
        @Override public void onCreateSuccess(livekit.org.webrtc.SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    /** With the friend's phone on the relay, a photo goes straight to it; unconfirmed, through the server. */
    @Test
    public void relayDeliversPhotoElseServerPath() throws Exception {
        String friend = registered("media-peer-friend@rider.test", "Eş Arkadaş", "esark");
        String friendToken = token();
        MainActivity a = signedIn("mediapeer@rider.test", "mediapeer", "mediapeer");
        String me = a.myUid();
        befriend(me, friend);
        // The phone connects before the chat opens, with confirm on, so the first two transfers
        // are acknowledged.
        ReceivingPhone phone = new ReceivingPhone(friendToken, me, true);
        a.showDirectMessages(friend);
        until(() -> seen("Mesaj yaz…"));
        File photo = jpeg(new File(a.getCacheDir(), "gallery.jpg"));
        Uri picked = decodable(a, Uri.parse("content://com.android.providers.media.documents/document/image%3A8"), photo);
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden fotoğraf seç");
        // Waits until the app's offer has reached the phone before the photo is chosen, so the
        // link is being set up when the send happens.
        until(() -> phone.rtc != null);
        answer(a, Activity.RESULT_OK, new Intent().setData(picked));
        OracleDatabase.DocumentSnapshot sent = sendPreview(me, friend, 1);
        assertEquals("peer", sent.getString("storage"));
        // A photo sent over the link leaves no media document on the server.
        assertFalse(blob(me, friend, sent.getId()).exists());
        // The sender keeps its copy under files/direct-peer-media/<me>/<friend>/<messageId>, and
        // it must match the received bytes exactly.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(a.getFilesDir(),
                "direct-peer-media/" + me + "/" + friend + "/" + sent.getId()).toPath()), phone.file.toByteArray());
        // A video: the editor offers the direct quality, and it goes over the link too, where up
        // to 13 MB pass (through the server 12 MB).
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden video seç");
        // 12,500,000 bytes is 500,000 above the server's 12,000,000-byte limit tested later, yet
        // under the link's 13 MB; the 6000 ms duration and 1280×720 metadata make the video
        // readable.
        answer(a, Activity.RESULT_OK, new Intent().setData(video(a, "21", 12_500_000, "6000")));
        until(() -> seen("Video bölümünü seç"));
        assertTrue(seen("FHD · Doğrudan gönderim"));
        tap("Gönder");
        until(() -> messages(me, friend).size() == 2);
        assertEquals("peer", messages(me, friend).get(1).getString("storage"));
        assertEquals("FHD", messages(me, friend).get(1).getString("quality"));
        // The received size equals the picked file, so the video crossed the link unchanged in
        // size.
        assertEquals(12_500_000, phone.file.size());
        String video = messages(me, friend).get(1).getId();
        // The phone takes the next photo but never confirms it: after 20 s it goes through the server.
        phone.confirm = false;
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden fotoğraf seç");
        answer(a, Activity.RESULT_OK, new Intent().setData(picked));
        until(() -> seen("Fotoğrafı gönder?"));
        tap("Gönder");
        long started = System.currentTimeMillis();
        // Waits until the latest header no longer names the video, meaning the new photo's
        // transfer has begun on the channel.
        until(() -> !video.equals(phone.header.optString("id")));
        // The time escape lets this first wait end after 14 s without the message; the next line
        // then waits for the message itself.
        until(() -> messages(me, friend).size() == 3 || System.currentTimeMillis() - started > 14_000);
        until(() -> messages(me, friend).size() == 3);
        assertEquals("server", messages(me, friend).get(2).getString("storage"));
        // The server copy may appear only after about 19 s from the tap, showing the app held out
        // for a receipt before falling back.
        assertTrue(System.currentTimeMillis() - started >= 19_000);
    }

    /** Touches the view as a finger would: action at y. */
    static void touch(android.view.View view, int action, float y) {
        // The default x of 10 keeps the touch near the view's left edge when only a vertical
        // position matters.
        touch(view, action, y, 10);
    }

    static void touch(android.view.View view, int action, float y, float x) {
        // Down time and event time are the same instant with meta state 0; the event is then
        // dispatched straight to the view.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
        // Idles the main looper so handlers the touch posted have run before the next step.
        idle();
    }

    /** Holds the microphone for seconds, the recorder's file filled as a phone's would be, then lets go. */
    static void hold(MainActivity activity, android.view.View mic, int seconds) throws IOException {
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        // The recorder's file exists in the cache as direct-voice-… once the press has started
        // recording; every such file is overwritten.
        File[] recordings = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("direct-voice-"));
        // Gives each recording non-empty content that begins like an M4A file header.
        for (File recording : recordings) java.nio.file.Files.write(recording.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        // Advances the main clock by the held time plus 100 ms: 0 seconds gives 100 ms, under one
        // second, and 2 seconds gives 2100 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(seconds * 1000L + 100));
        touch(mic, MotionEvent.ACTION_UP, 500);
    }

    @Test
    public void voiceMessageIsRecordedReviewedSentAndPlayed() throws IOException {
        String friend = account("media-voice-friend@rider.test");
        MainActivity a = chat("mediavoice", friend);
        String me = a.myUid();
        android.view.View mic = shownWhere(v -> "Sesli mesaj kaydetmek için basılı tut".contentEquals(String.valueOf(v.getContentDescription())), "mic");
        // Without the permission the hold asks for it; a denial tells why.
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        // The first press only asks for RECORD_AUDIO; feeding back a denial must produce the
        // explanatory toast.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("Sesli mesaj için mikrofon izni gerekli.", ShadowToast.getTextOfLatestToast());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // During a call no voice message is recorded.
        assertTrue(PrivateCallService.reserveCall("call-" + me));
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        PrivateCallService.releaseCall("call-" + me);
        assertEquals("Sesli mesaj kaydetmek için görüşmeden ayrıl.", ShadowToast.getTextOfLatestToast());
        // Lifts the finger to end the refused gesture before the next one starts.
        touch(mic, MotionEvent.ACTION_UP, 500);
        // Under a second is a slip and dropped.
        hold(a, mic, 0);
        assertEquals("Kayda başlamak için mikrofona basılı tut.", ShadowToast.getTextOfLatestToast());
        assertFalse(seen("▶ Dinle"));
        // Sliding up locks the recording; "Bitir" ends it for review.
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        // Moving from y 500 to y 300, 200 px up, locks the recording, which then shows "Kaydı
        // İptal Et".
        touch(mic, MotionEvent.ACTION_MOVE, 300);
        assertTrue(seen("Kaydı İptal Et"));
        touch(mic, MotionEvent.ACTION_UP, 300);
        tap("Kaydı İptal Et");
        // The message is sent from a fresh hold of 2100 ms after the locked recording's "Kaydı
        // İptal Et" control is tapped.
        hold(a, mic, 2);
        tap("Gönder");
        until(() -> messages(me, friend).size() == 1);
        OracleDatabase.DocumentSnapshot voice = messages(me, friend).get(0);
        assertEquals("voice", voice.getString("type"));
        // 2100 ms of recording is stored as 2 seconds.
        assertEquals(Long.valueOf(2), voice.getLong("seconds"));
        // The bubble plays it; its speed goes 1×, 1.5×, 2× and round (Robolectric's player has no speeds).
        until(() -> seen("▶ Sesli mesaj  0:02"));
        // Each tap finds the label the previous tap left, so the sequence only passes if the speed
        // steps 1× to 1.5× to 2×.
        tap("1×");
        tap("1.5×");
        tap("2×");
        // The playback file is named from the message's document path: its hashCode in hex inside
        // direct-voice-….m4a under the cache.
        String played = new File(a.getCacheDir(), "direct-voice-" + Integer.toHexString(voice.getReference().getPath().hashCode()) + ".m4a").getPath();
        // Robolectric's player needs media info for the path before it prepares: a duration of
        // 2000 ms and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(played),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        tap("▶ Sesli mesaj  0:02");
        // "■ Durdur" replaces the play label once playback has started.
        until(() -> seen("■ Durdur"));
    }

    /** A picked video: its bytes behind a gallery uri and, unless null, the metadata a phone reads from it. */
    static Uri video(MainActivity activity, String id, int bytes, String duration) throws IOException {
        File file = new File(activity.getCacheDir(), "video-" + id + ".mp4");
        // The file is all zero bytes of the given length; only its size matters to the size
        // checks.
        java.nio.file.Files.write(file.toPath(), new byte[bytes]);
        Uri uri = decodable(activity, Uri.parse("content://com.android.providers.media.documents/document/video%3A" + id), file);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(activity, uri);
        // Without a duration no metadata is registered, which the video test uses for a video the
        // phone cannot read.
        if (duration == null) return uri;
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        // Every readable video reports 1280×720, whatever its byte size or duration.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return uri;
    }

    @Test
    public void pickedVideoIsSentThroughTheEditor() throws IOException {
        String friend = account("media-video-friend@rider.test");
        MainActivity a = chat("mediavideo", friend);
        String me = a.myUid();
        // A video the phone can't read.
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden video seç");
        Intent picker = answer(a, Activity.RESULT_OK, new Intent().setData(video(a, "1", 2000, null)));
        // Videos are picked through ACTION_PICK_IMAGES; the null-metadata video then yields "Video
        // açılamadı.".
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        until(() -> "Video açılamadı.".equals(ShadowToast.getTextOfLatestToast()));
        // A readable one opens in the editor with the server quality, as no peer link is up.
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden video seç");
        answer(a, Activity.RESULT_OK, new Intent().setData(video(a, "2", 300_000, "8000")));
        until(() -> seen("Video bölümünü seç"));
        assertTrue(seen("HD · Sunucu üzerinden"));
        // The 8000 ms duration is shown as a 0:00,0 to 0:08,0 range with a 0:08,0 length.
        assertTrue(seen("0:00,0 – 0:08,0  ·  0:08,0"));
        tap("Videoyu bir kez görüntüle");
        tap("Gönder");
        until(() -> messages(me, friend).size() == 1);
        OracleDatabase.DocumentSnapshot sent = messages(me, friend).get(0);
        assertEquals("video", sent.getString("type"));
        assertEquals("HD", sent.getString("quality"));
        assertEquals(Boolean.TRUE, sent.getBoolean("viewOnce"));
        // The server's media document holds exactly the 300,000 picked bytes.
        assertEquals(300_000, blob(me, friend, sent.getId()).getBlob("data").toBytes().length);
        until(() -> !seen("Video bölümünü seç"));
        // Through the server a video may be 12 MB at most: one that stays bigger after every size pass is not sent.
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden video seç");
        // 12,000,001 bytes is one byte over the server's 12,000,000-byte limit; with no link up
        // the send must fail and the chat keep one message.
        answer(a, Activity.RESULT_OK, new Intent().setData(video(a, "3", 12_000_001, "8000")));
        until(() -> seen("Video bölümünü seç"));
        tap("Gönder");
        until(() -> seen("Video kaliteyi koruyarak boyut sınırına sığdırılamadı."));
        assertEquals(1, messages(me, friend).size());
    }

    /** The phone's media store: what is inserted (with its values) and written. */
    public static final class Gallery extends android.content.ContentProvider {
        /**
         * Shared across the test and the provider instance; onCreate clears it, so each
         * setupContentProvider starts with an empty record. The copy-on-write list can be read and
         * appended from different threads without a lock.
         */
        static final List<android.content.ContentValues> inserted = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { inserted.clear(); return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) {
            // Stores a copy of the values, so the test reads what was inserted even if the app
            // reuses the object.
            inserted.add(new android.content.ContentValues(values));
            // The returned uri ends in the running insert count: the first insert gives .../1, the
            // second .../2, matching file("1") and file("2").
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        @Override public int delete(Uri u, String s, String[] a) { return 1; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 1; }
        /**
         * Every uri opens the cache file gallery-<last segment> in the mode the app asks for, so
         * what the app writes lands in that file.
         */
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri.getLastPathSegment()), android.os.ParcelFileDescriptor.parseMode(mode));
        }
        static File file(String id) {
            return new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + id);
        }
    }

    /** A media message of the chat as DirectChatMedia stores it on the server. */
    static void stored(String me, String friend, String id, String type, byte[] bytes, long at) {
        String chat = "directMessages/" + MainActivity.pairId(me, friend);
        // Writes the media document with the bytes, kind and sender, then a message with the same
        // id marked server-stored in HD quality.
        seed(chat + "/media/" + id, "data", OracleDatabase.Blob.fromBytes(bytes), "kind", type, "senderUid", me);
        // createdAt comes from the given milliseconds, and messages sorts on it.
        seed(chat + "/messages/" + id, "senderUid", me, "type", type, "storage", "server", "quality", "HD",
                "text", DirectChatMedia.label(type), "createdAt", new com.google.firebase.Timestamp(new java.util.Date(at)));
    }

    @Test
    public void galleryViewerSwipesAndDownloadsSave() throws IOException {
        String friend = account("media-viewer-friend@rider.test");
        MainActivity a = signedIn("mediaviewer@rider.test", "mediaviewer", "mediaviewer");
        String me = a.myUid();
        befriend(me, friend);
        long now = System.currentTimeMillis();
        // Widths 64 and 96 let the viewer's two photos be told apart by their drawables' intrinsic
        // widths.
        stored(me, friend, "photoAAAAAAAAAAAAAA1", "photo", java.nio.file.Files.readAllBytes(jpeg(new File(a.getCacheDir(), "one.jpg"), 64).toPath()), now - 3000);
        stored(me, friend, "photoAAAAAAAAAAAAAA2", "photo", java.nio.file.Files.readAllBytes(jpeg(new File(a.getCacheDir(), "two.jpg"), 96).toPath()), now - 2000);
        // A 5000-byte clip filled with 7s, compared byte for byte after saving.
        byte[] clip = new byte[5000];
        java.util.Arrays.fill(clip, (byte) 7);
        stored(me, friend, "videoAAAAAAAAAAAAAA3", "video", clip, now - 1000);
        // Registers Gallery as the media store, so saves go through its insert and openFile.
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // A video's bytes are no picture (Robolectric's decoder otherwise makes one of anything).
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        a.showDirectMessages(friend);
        until(() -> seen("Mesaj yaz…") && seen("▶  HD · Açmak için dokun"));
        // The first photo opens the thread gallery; swiping left goes on to the next photo, then the video.
        press(shownWhere(v -> "Fotoğrafı büyüt".contentEquals(String.valueOf(v.getContentDescription())), "photo"));
        java.util.function.Supplier<RiderGalleryImage> image = () -> (RiderGalleryImage) shownWhere(v -> v instanceof RiderGalleryImage, "gallery image");
        until(() -> image.get().getDrawable() != null);
        // The viewer opens on the photo that was pressed; the 64-pixel width identifies the first.
        assertEquals(64, image.get().getDrawable().getIntrinsicWidth());
        android.view.View first = image.get();
        // A press at x 600 released at x 100, on the same row, is a 500 px swipe to the left.
        touch(first, MotionEvent.ACTION_DOWN, 500, 600);
        touch(first, MotionEvent.ACTION_UP, 500, 100);
        // Waits for a different image view, since the next page has its own view, and for its
        // drawable to load.
        until(() -> image.get() != first && image.get().getDrawable() != null);
        assertEquals(96, image.get().getDrawable().getIntrinsicWidth());
        // "İndir" saves the photo to Pictures/RiderChat.
        tapDescribed("İndir");
        until(() -> "Fotoğraf galeriye kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        // The photo is the first insert, so its values sit at index 0 and its bytes in gallery-1.
        assertEquals("Pictures/RiderChat", Gallery.inserted.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(Gallery.file("1").length() > 0);
        android.view.View second = image.get();
        touch(second, MotionEvent.ACTION_DOWN, 500, 600);
        touch(second, MotionEvent.ACTION_UP, 500, 100);
        // Swiping left from the second photo lands on the video, shown as a tap-to-play page.
        until(() -> seen("Video · Oynatmak için dokun"));
        touch(shown("Video · Oynatmak için dokun"), MotionEvent.ACTION_DOWN, 100);
        touch(shown("Video · Oynatmak için dokun"), MotionEvent.ACTION_UP, 100);
        // Advances the clock 400 ms so delayed work the tap posted can run before the search for a
        // VideoView.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        until(() -> {
            List<android.view.View> videos = new java.util.ArrayList<>();
            // Searches every window root, since the player may sit in a dialog rather than the
            // activity's own view.
            for (android.view.View root : roots()) search(root, v -> v instanceof android.widget.VideoView, videos);
            return !videos.isEmpty();
        });
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // Dismisses the latest dialog and then every dialog shown, so the chat is on top again for
        // the video's "İndir".
        org.robolectric.shadows.ShadowDialog.getShownDialogs().forEach(android.app.Dialog::dismiss);
        idle();
        // The video's "İndir" in the chat saves it to Movies/RiderChat, and no copy stays in the cache.
        tapDescribed("İndir");
        until(() -> "Video galeriye kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Movies/RiderChat", Gallery.inserted.get(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(clip, java.nio.file.Files.readAllBytes(Gallery.file("2").toPath()));
        // No direct-video-save- file may remain in the cache once the save has finished.
        assertEquals(0, a.getCacheDir().listFiles((dir, name) -> name.startsWith("direct-video-save-")).length);
    }

    /** With a message penalty in force, neither a photo nor a voice message is begun. */
    @Test
    public void messagePenaltyBlocksMedia() throws IOException {
        String friend = account("media-penalty-friend@rider.test");
        String me = registered("mediapenalty@rider.test", "mediapenalty", "mediapenalty");
        // The penalty lasts an hour (3,600,000 ms), so it is still in force throughout the test.
        riderserver.ServerState.penalize(server(), me, "message", "Spam", System.currentTimeMillis() + 3_600_000L);
        // The activity is launched only after the penalty is set, so the app sees it from the
        // start.
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        befriend(me, friend);
        // The microphone permission is granted up front, so the blocked press below is due to the
        // penalty and not to a permission request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.showDirectMessages(friend);
        until(() -> seen("Mesaj yaz…"));
        tapDescribed("Fotoğraf gönder");
        assertTrue(seen("Aktif cezanız nedeniyle bu işlemi yapamazsınız."));
        // The notice replaces the media menu, whose "Medya Gönder" title must not appear.
        assertFalse(seen("Medya Gönder"));
        tap("Tamam");
        touch(shownWhere(v -> "Sesli mesaj kaydetmek için basılı tut".contentEquals(String.valueOf(v.getContentDescription())), "mic"),
                MotionEvent.ACTION_DOWN, 500);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" aktif."));
        // The refused press must not create a recorder file.
        assertEquals(0, a.getCacheDir().listFiles((dir, name) -> name.startsWith("direct-voice-")).length);
    }

    /** A picker's answer that comes back after another user signed in is dropped. */
    @Test
    public void resultForAnotherUserIsDropped() throws IOException {
        String friend = account("media-other-friend@rider.test");
        MainActivity a = chat("mediaother", friend);
        tapDescribed("Fotoğraf gönder");
        tap("Galeriden fotoğraf seç");
        // Signs the friend in while the picker is still open, so the result arrives under another
        // user.
        complete(com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword("media-other-friend@rider.test", PASSWORD));
        answer(a, Activity.RESULT_OK, new Intent().setData(decodable(a,
                Uri.parse("content://com.android.providers.media.documents/document/image%3A11"), jpeg(new File(a.getCacheDir(), "other.jpg")))));
        // Allows 1.5 s: the wait ends once either the preview shows or that time has passed, and
        // the assertion then requires that it never showed.
        long end = System.currentTimeMillis() + 1500;
        until(() -> seen("Fotoğrafı gönder?") || System.currentTimeMillis() > end);
        assertFalse(seen("Fotoğrafı gönder?"));
    }
}
