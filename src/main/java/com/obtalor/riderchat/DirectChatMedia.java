/*
 * Sends and shows the photo, video and voice messages of one open chat at a time. Media is chosen
 * or captured, shrunk or recorded, then handed to sendFile, which either streams it over the peer
 * link and stores only the message, or writes the bytes as a blob beside the message. The bubble
 * builders read it back through load and feed the gallery, the players and the save actions.
 * Session state lives in fields that connect sets and leave, pause and suspend clear; the host
 * must forward picker and permission results to onActivityResult and onPermissions. Slow file and
 * bitmap work runs on the IO thread and posts its UI updates back with runOnUiThread.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Photo, video and voice messages of a direct or group chat. In a direct chat a file goes over the
 * peer link (DirectPeerMedia) when it is ready, and then lives only on the two phones; otherwise,
 * and always in groups, the file is stored with its message in the conversation's "media"
 * collection.
 */
final class DirectChatMedia {
    /**
     * Request codes let onActivityResult and onPermissions recognise their own results; both
     * return false for any other code, so the host can route the rest elsewhere.
     */
    private static final int PICK_PHOTO = 7301, CAPTURE_PHOTO = 7302, PICK_VIDEO = 7303,
            CAMERA_PERMISSION = 7304, MICROPHONE_PERMISSION = 7305;
    /** Prefix of the pseudo-peer that lets a group use the same media code. */
    private static final String GROUP = "group-";
    /** Longest side of a sent photo; the peer link refuses photos over 2400 px. */
    private static final int PHOTO_EDGE = 1600;
    /**
     * One static thread for every instance: tasks run one at a time in submission order, so a long
     * video write delays a later thumbnail decode.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * The activity that owns every view, dialog and database call made here.
     */
    private final MainActivity host;
    /**
     * Created once with refreshQuality as its callback, so changes in the link's state can update
     * the video quality label.
     */
    private final DirectPeerMedia peer;
    /** Media bytes by message path, so a redrawn chat neither fetches nor reads them again. */
    private final LruCache<String, byte[]> files = new LruCache<String, byte[]>(24 * 1024 * 1024) {
        // Sizes are byte counts, so the 24 MiB budget limits total bytes, and a single file larger
        // than the budget cannot stay cached.
        @Override protected int sizeOf(String key, byte[] value) { return value.length; }
    };
    /**
     * Counted in entries, not bytes: at most 48 decoded thumbnails, keyed like files by message
     * path.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(48);
    /**
     * Set together by connect and cleared together by leave; a null myUid tells resume that no
     * chat is open.
     */
    private String myUid, peerUid;
    /** The chat a picker or camera result is for: uid, peer, conversation. */
    private String[] pickTarget;
    /**
     * Non-null only between launching the camera and handling its CAPTURE_PHOTO result.
     */
    private CameraPhoto camera;
    /**
     * The label of the video editor opened last; openVideo replaces it and refreshQuality writes
     * to it.
     */
    private TextView qualityLabel;
    /**
     * Non-null exactly while a recording runs; startRecording refuses to start a second one.
     */
    private MediaRecorder recorder;
    /**
     * The draft file, kept after recording stops until it is sent or discarded.
     */
    private File recording;
    /**
     * elapsedRealtime at start, used by stopRecording to compute whole seconds.
     */
    private long recordingStarted;
    /**
     * Restores the text entry after recording; endRecorder runs it once and then clears it.
     */
    private Runnable recordingEnded;
    /**
     * The one active player, its message key and its reset callback; stopPlayback clears all
     * three.
     */
    private MediaPlayer player;
    private String playingKey;
    private Runnable playingEnded;

    /** A camera capture in progress: the file the camera writes, its shared uri and its chat. */
    private record CameraPhoto(File file, Uri uri, String[] target) {}

    /**
     * The peer link is created here but only connects once connect or resume supplies the users.
     */
    DirectChatMedia(MainActivity host) {
        this.host = host;
        peer = new DirectPeerMedia(host, this::refreshQuality);
    }

    /**
     * A group is passed through the peer-id parameter with this prefix, and every peer-link
     * decision checks startsWith(GROUP) to keep groups on the server path.
     */
    static String groupPeerId(String groupId) {
        return GROUP + groupId;
    }

    static boolean isMedia(OracleDatabase.DocumentSnapshot message) {
        // Any other type, including a missing one, is not media.
        String type = message.getString("type");
        return "photo".equals(type) || "video".equals(type) || "voice".equals(type);
    }

    /** The preview text of a message that has no text of its own. */
    static String label(String type) {
        // Unknown or null types fall through to the generic message label.
        if ("photo".equals(type)) return "📷 " + RiderLanguage.t("Fotoğraf");
        if ("video".equals(type)) return "🎥 " + RiderLanguage.t("Video");
        if ("voice".equals(type)) return "🎤 " + RiderLanguage.t("Sesli mesaj");
        return RiderLanguage.t("Mesaj");
    }

    /**
     * Locks the editor's quality line to the chosen quality while a video is prepared and sent;
     * null unlocks it and shows the live choice again, which refreshQuality keeps in the hint.
     */
    static void lockQuality(TextView label, Boolean peerQuality) {
        // A null label makes this a no-op, so callers need not check.
        if (label == null) return;
        // The tag holds the lock: refreshQuality only overwrites the visible text while the tag is
        // null.
        label.setTag(peerQuality);
        // Unlocking restores the hint, where refreshQuality has kept the live quality text up to
        // date.
        label.setText(peerQuality == null ? label.getHint() : qualityText(peerQuality));
    }

    private static String qualityText(boolean peerQuality) {
        return RiderLanguage.t(peerQuality ? "FHD · Doğrudan gönderim" : "HD · Sunucu üzerinden");
    }

    private void refreshQuality() {
        TextView label = qualityLabel;
        // Without an open editor label or a chat chosen by showPhotoChoices there is nothing to
        // refresh.
        if (label == null || pickTarget == null) return;
        String text = qualityText(peerReady(pickTarget));
        label.setHint(text);
        // The hint always follows the link; the text follows only while unlocked.
        if (label.getTag() == null) label.setText(text);
    }

    private boolean peerReady(String[] target) {
        // Groups never use the peer link, whatever the link reports for the pseudo-peer.
        return !target[1].startsWith(GROUP) && peer.ready(target[0], target[1]);
    }

    // ---- Chat session ----

    void connect(String uid, String peerId, String conversationId) {
        myUid = uid;
        peerUid = peerId;
        // Entering a group closes any link left from a direct chat.
        if (peerId.startsWith(GROUP)) peer.close(); else peer.connect(uid, peerId);
    }

    void leave() {
        // Recording and playback stop before the link closes; clearing the users afterwards makes
        // resume a no-op until the next connect.
        cancelRecording();
        stopPlayback();
        peer.close();
        myUid = null;
        peerUid = null;
    }

    void pause() {
        // Unlike suspend, a running recording is left alone here.
        stopPlayback();
    }

    void suspend() {
        stopPlayback();
        cancelRecording();
    }

    void resume() {
        // peerUid is non-null whenever myUid is, because both are set and cleared together.
        if (myUid != null && !peerUid.startsWith(GROUP)) peer.connect(myUid, peerUid);
    }

    // ---- Choosing and sending ----

    void showPhotoChoices(String uid, String peerId, String conversationId) {
        // A blocked sender gets no picker at all.
        if (RiderPenalties.block(host, "message")) return;
        // Results arrive later through onActivityResult, which reads this target, so it is
        // recorded before any picker opens.
        pickTarget = new String[]{uid, peerId, conversationId};
        peer.prepare();
        // The choice index follows the label order: 0 camera, 1 gallery photo, 2 gallery video.
        host.showThemedChoices(RiderLanguage.t("Medya Gönder"), new String[]{
                "Kamerayla fotoğraf çek", "Galeriden fotoğraf seç", "Galeriden video seç"},
                new int[]{7, 35, 8}, -1, true, choice -> {
            if (choice == 2) RiderVideoEditor.pick(host, PICK_VIDEO);
            else if (choice == 1) {
                // startActivityForResult throws when no app handles the picker intent; the catch
                // turns that into a message.
                try {
                    host.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), PICK_PHOTO);
                } catch (Exception e) {
                    host.message("Fotoğraf seçici açılamadı.");
                }
            } else if (host.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                capture();
            } else host.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        });
    }

    /** The camera writes into a cache file shared through the direct-chat-photos provider. */
    private void capture() {
        // Kept outside the try so the catch deletes the temp file only if it was already created.
        File file = null;
        try {
            File folder = new File(host.getCacheDir(), "direct-chat-camera");
            // A missing folder that cannot be created becomes an IOException and ends in the
            // catch.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
            file = File.createTempFile("direct-photo-", ".jpg", folder);
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the folder, which also lands in the catch.
            Uri uri = FileProvider.getUriForFile(host, host.getPackageName() + ".direct-chat-photos", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Putting the uri in ClipData lets the read and write grant flags reach the camera
            // app.
            intent.setClipData(ClipData.newRawUri("RiderChat", uri));
            // Saved before launching, with the current pickTarget, so the result goes to the chat
            // that opened the camera even if the user picks again elsewhere.
            camera = new CameraPhoto(file, uri, pickTarget);
            host.startActivityForResult(intent, CAPTURE_PHOTO);
        } catch (Exception e) {
            // Clearing camera makes a later CAPTURE_PHOTO result a no-op.
            camera = null;
            if (file != null) file.delete();
            host.message("Kamera açılamadı. Galeriden fotoğraf seçebilirsin.");
        }
    }

    boolean onPermissions(int requestCode, int[] grantResults) {
        // An empty grantResults array, as when the prompt is dismissed, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == CAMERA_PERMISSION) {
            if (granted) capture(); else host.message("Fotoğraf çekmek için kamera izni gerekli.");
            return true;
        }
        if (requestCode != MICROPHONE_PERMISSION) return false;
        // The press that asked for permission has already ended, so recording does not start; the
        // message tells the user to press and hold again.
        host.message(granted ? "Sesli mesaj kaydetmek için mikrofona basılı tut." : "Sesli mesaj için mikrofon izni gerekli.");
        return true;
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_PHOTO && requestCode != CAPTURE_PHOTO && requestCode != PICK_VIDEO) return false;
        // Gallery results use the chat chosen in showPhotoChoices; camera results replace it with
        // the target saved in the capture record.
        String[] target = pickTarget;
        Uri source = data == null ? null : data.getData();
        if (requestCode == CAPTURE_PHOTO) {
            CameraPhoto taken = camera;
            // Clearing camera first means a repeated result for the same capture returns early.
            camera = null;
            if (taken == null) return true;
            // The grant given to the camera app is withdrawn as soon as it returns.
            host.revokeUriPermission(taken.uri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            target = taken.target();
            File file = taken.file();
            // A cancelled shot, or one taken before a change of account, deletes the temp file and
            // sends nothing.
            if (resultCode != Activity.RESULT_OK || !target[0].equals(host.myUid())) { file.delete(); return true; }
            // Some camera apps return their own uri; otherwise the provider uri of the temp file
            // is read, and the file is deleted once decoding has finished.
            preparePhoto(target, source == null ? taken.uri() : source, file::delete);
            return true;
        }
        // Gallery results without data, after cancelling, or for another account are dropped
        // silently.
        if (resultCode != Activity.RESULT_OK || source == null || target == null
                || !target[0].equals(host.myUid())) return true;
        // A gallery photo belongs to the gallery, so its cleanup does nothing.
        if (requestCode == PICK_PHOTO) preparePhoto(target, source, () -> {});
        else openVideo(target, source);
        return true;
    }

    private void preparePhoto(String[] target, Uri source, Runnable cleanup) {
        IO.execute(() -> {
            Bitmap bitmap = null;
            byte[] jpeg = null;
            try {
                // The photo is scaled to PHOTO_EDGE on its longest side before compression.
                bitmap = RiderStatuses.decodePhoto(host, source, PHOTO_EDGE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 85; if decoding or compression fails jpeg stays null, and any
                // exception is swallowed into the same null.
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) jpeg = out.toByteArray();
            } catch (Exception ignored) {
            }
            // Cleanup runs on success and failure alike, after the source has been read, so the
            // camera temp file never outlives the decode.
            cleanup.run();
            Bitmap preview = bitmap;
            byte[] photo = jpeg;
            host.runOnUiThread(() -> {
                // Work finished after the activity closes or the account changes is discarded.
                if (host.isFinishing() || !target[0].equals(host.myUid())) return;
                if (photo == null) host.message("Fotoğraf açılamadı.");
                else confirmPhoto(target, preview, photo);
            });
        });
    }

    private void confirmPhoto(String[] target, Bitmap preview, byte[] photo) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Fotoğrafı gönder?", dialog::dismiss);
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(preview);
        // The preview fills the width at a fixed 280 dp height.
        panel.addView(image, new LinearLayout.LayoutParams(-1, host.dp(280)));
        CheckBox once = new CheckBox(host);
        once.setText(RiderLanguage.t("① Bir kez görüntüle"));
        once.setTextColor(t.ink);
        panel.addView(once);
        // Send dismisses first, then stages the JPEG in a temp file on the IO thread, because
        // sendFile works on files.
        host.placeButton(panel, host.polishedButton("Gönder", t.accent, t.accent, t.onAccent, () -> {
            dialog.dismiss();
            IO.execute(() -> {
                File file = null;
                try {
                    file = File.createTempFile("direct-photo-", ".jpg", host.getCacheDir());
                    Files.write(file.toPath(), photo);
                } catch (IOException e) {
                    file = null;
                }
                File staged = file;
                host.runOnUiThread(() -> {
                    if (staged == null) { host.message("Fotoğraf açılamadı."); return; }
                    Map<String, Object> data = new HashMap<>();
                    // The checkbox is read on the UI thread after staging; its state survives the
                    // dismissal.
                    if (once.isChecked()) data.put("viewOnce", true);
                    // peerReady is checked at send time, not when the dialog opened; success and
                    // failure both delete the staged file.
                    sendFile(target, "photo", staged, data, peerReady(target), staged::delete,
                            error -> { staged.delete(); host.message(error); }, null);
                });
            });
        }), 8);
        RiderPanels.showPanel(host, dialog, panel);
    }

    private void openVideo(String[] target, Uri source) {
        // The screen version captured now lets the editor's validity check fail once the user has
        // navigated away.
        int version = host.currentScreenVersion();
        // A fresh label for each editor; refreshQuality sets its hint and text right away.
        qualityLabel = host.polishedText("", 13, host.currentTheme().accent, true);
        refreshQuality();
        CheckBox once = new CheckBox(host);
        once.setText(RiderLanguage.t("Videoyu bir kez görüntüle"));
        once.setTextColor(host.currentTheme().ink);
        // The editor receives a validity check, a live peer check and a send callback that turns
        // its file into a message.
        host.videoEditor.openDirect(source, qualityLabel, once,
                () -> host.onScreen(version) && target[0].equals(host.myUid()),
                () -> peerReady(target),
                (file, peerQuality, ready, fail, retry) -> {
                    Map<String, Object> data = new HashMap<>();
                    // Records the route the editor chose, so receivers can label the video FHD or
                    // HD.
                    data.put("quality", peerQuality ? "FHD" : "HD");
                    if (once.isChecked()) data.put("viewOnce", true);
                    // The editor's own ready, fail and retry callbacks are passed on, so a failed
                    // peer send returns to the editor instead of falling back to the server.
                    sendFile(target, "video", file, data, peerQuality, ready, fail, retry);
                });
    }

    /**
     * Sends one file as a message of the target chat. Over the peer link only the message is
     * stored once the peer has the file; a failed link runs retry, or without one sends through the
     * server. Through the server the file and its message are written in one batch.
     */
    private void sendFile(String[] target, String kind, File file, Map<String, Object> data,
                          boolean overPeer, Runnable done, Consumer<String> fail, Runnable retry) {
        boolean group = target[1].startsWith(GROUP);
        OracleDatabase.DocumentReference chat = host.database()
                .collection(group ? "socialGroups" : "directMessages").document(target[2]);
        // document() makes the message id on the client before anything is written, so the peer
        // transfer and the media document can share it.
        OracleDatabase.DocumentReference message = chat.collection("messages").document();
        data.put("senderUid", target[0]);
        data.put("type", kind);
        data.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
        // Voice messages get no text, so their previews come from label.
        if (!"voice".equals(kind)) data.put("text", "photo".equals(kind) ? "📷 Fotoğraf" : "🎥 Video");
        if (group) data.put("senderName", host.currentChatSenderName());
        // Runs only after a successful write: notifications go out first, then done.
        Runnable sent = () -> {
            if (group) RiderMentions.dispatchGroup(chat.getPath() + "/messages", message.getId());
            else RiderNotifications.dispatch("message", message.getId(), target[2], null);
            done.run();
        };
        if (overPeer) {
            // The storage field tells load where receivers must look for the bytes.
            data.put("storage", "peer");
            // The message is written only after the peer has the file; a write failure reaches
            // fail.
            peer.send(target[0], target[1], message.getId(), kind, file,
                    () -> message.set(data).addOnSuccessListener(ignored -> sent.run())
                            .addOnFailureListener(e -> fail.accept(host.errorText(e))),
                    retry != null ? retry : () -> sendFile(target, kind, file, data, false, done, fail, null));
            return;
        }
        data.put("storage", "server");
        IO.execute(() -> {
            byte[] bytes = read(file);
            host.runOnUiThread(() -> {
                // Runs for a missing, unreadable or empty file.
                if (bytes == null) { fail.accept(RiderLanguage.t("Kayıt dosyası bulunamadı veya boş.")); return; }
                Map<String, Object> media = new HashMap<>();
                media.put("data", OracleDatabase.Blob.fromBytes(bytes));
                media.put("kind", kind);
                media.put("senderUid", target[0]);
                OracleDatabase.WriteBatch batch = host.database().batch();
                // The media document uses the message id, which is exactly what media(message)
                // resolves to when reading back.
                batch.set(chat.collection("media").document(message.getId()), media);
                batch.set(message, data);
                batch.commit().addOnSuccessListener(ignored -> {
                    // Cached only after the commit, so the sender's own bubble shows the file
                    // without fetching it.
                    files.put(message.getPath(), bytes);
                    sent.run();
                }).addOnFailureListener(e -> fail.accept(host.errorText(e)));
            });
        });
    }

    private static byte[] read(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // An empty file is reported as null, so an empty recording or staging file counts as
            // missing.
            return bytes.length == 0 ? null : bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes of a media message from this phone's peer copy or the chat's media collection. */
    private void load(String me, String peerId, OracleDatabase.DocumentSnapshot message, Consumer<byte[]> done) {
        // The message path is the key shared with the thumbnail cache and with sendFile.
        String key = message.getReference().getPath();
        byte[] cached = files.get(key);
        // A cache hit calls done at once, on the caller's thread, before load returns.
        if (cached != null) { done.accept(cached); return; }
        // Only non-null bytes are cached, so a failed load is tried again next time.
        Consumer<byte[]> keep = bytes -> {
            if (bytes != null) files.put(key, bytes);
            done.accept(bytes);
        };
        if ("peer".equals(message.getString("storage"))) {
            File stored = peer.stored(me, peerId, message.getId());
            // Without a local peer copy the result is null at once; there is no server copy to
            // fall back to.
            if (stored == null) { done.accept(null); return; }
            IO.execute(() -> {
                byte[] bytes = read(stored);
                host.runOnUiThread(() -> keep.accept(bytes));
            });
            return;
        }
        // Server storage: a missing blob or a failed read both give null.
        media(message).get().addOnSuccessListener(media -> {
            OracleDatabase.Blob blob = media.getBlob("data");
            keep.accept(blob == null ? null : blob.toBytes());
        }).addOnFailureListener(e -> done.accept(null));
    }

    static OracleDatabase.DocumentReference media(OracleDatabase.DocumentSnapshot message) {
        // From conversations/c/messages/m the parents lead to conversations/c, then to
        // conversations/c/media/m.
        return message.getReference().getParent().getParent().collection("media").document(message.getId());
    }

    /** Decodes at a power-of-two sample so the longer side is about edge pixels. */
    private static Bitmap decode(byte[] bytes, int edge) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: reads the size without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Non-image bytes, such as a video, leave outWidth non-positive, and null comes back;
        // showGalleryItem uses this to tell videos from photos.
        if (options.outWidth <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= edge) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    // ---- Bubbles ----

    void addPhoto(LinearLayout bubble, String me, String peerId, OracleDatabase.DocumentSnapshot message,
                  View.OnLongClickListener actions) {
        // No thread means a tap opens just this photo, without swiping.
        addPhoto(bubble, me, peerId, message, actions, null);
    }

    void addPhoto(LinearLayout bubble, String me, String peerId, OracleDatabase.DocumentSnapshot message,
                  View.OnLongClickListener actions, List<OracleDatabase.DocumentSnapshot> thread) {
        // View-once media has its own tile and never enters the thumbnail cache.
        if (Boolean.TRUE.equals(message.getBoolean("viewOnce"))) { addOnce(bubble, me, peerId, message, actions); return; }
        FrameLayout tile = tile(bubble, actions);
        // Child order is fixed by tile: the image at 0, the note at 1.
        ImageView image = (ImageView) tile.getChildAt(0);
        TextView note = (TextView) tile.getChildAt(1);
        String key = message.getReference().getPath();
        // A cached thumbnail skips loading and decoding entirely.
        Bitmap known = thumbnails.get(key);
        if (known != null) { image.setImageBitmap(known); note.setVisibility(View.GONE); }
        else load(me, peerId, message, bytes -> IO.execute(() -> {
            Bitmap bitmap = bytes == null ? null : decode(bytes, host.dp(260));
            host.runOnUiThread(() -> {
                // On failure the note stays visible and now reports the file as missing.
                if (bitmap == null) { note.setText(RiderLanguage.t("Medya bu cihazda bulunamadı.")); return; }
                thumbnails.put(key, bitmap);
                image.setImageBitmap(bitmap);
                note.setVisibility(View.GONE);
            });
        }));
        tile.setContentDescription(RiderLanguage.t("Fotoğrafı büyüt"));
        tile.setOnClickListener(v -> {
            // indexOf relies on snapshot equality; a message not found in the thread gives -1 and
            // the single-photo viewer.
            int index = thread == null ? -1 : thread.indexOf(message);
            if (index >= 0) { openGallery(me, peerId, thread, index); return; }
            load(me, peerId, message, bytes -> {
                Bitmap bitmap = bytes == null ? null : decode(bytes, PHOTO_EDGE);
                if (bitmap == null) host.message("Fotoğraf açılamadı.");
                else RiderFullscreenMedia.showPhoto(host, bitmap, null, () -> savePhoto(bytes));
            });
        });
    }

    void addVideo(LinearLayout bubble, String me, String peerId, OracleDatabase.DocumentSnapshot message,
                  View.OnLongClickListener actions) {
        addVideo(bubble, me, peerId, message, actions, null);
    }

    void addVideo(LinearLayout bubble, String me, String peerId, OracleDatabase.DocumentSnapshot message,
                  View.OnLongClickListener actions, List<OracleDatabase.DocumentSnapshot> thread) {
        // View-once media skips the inline preview and download button below.
        if (Boolean.TRUE.equals(message.getBoolean("viewOnce"))) { addOnce(bubble, me, peerId, message, actions); return; }
        FrameLayout tile = tile(bubble, actions);
        // Videos get a dark tile and no image, only the note.
        tile.setBackground(RiderStyle.rounded(host, 0xFF1C1C1E, 16));
        TextView note = (TextView) tile.getChildAt(1);
        note.setTextColor(Color.WHITE);
        // Any quality other than "FHD", including a missing one, shows as HD.
        note.setText("▶  " + RiderLanguage.t(("FHD".equals(message.getString("quality")) ? "FHD" : "HD") + " · Açmak için dokun"));
        // Download loads the bytes on demand; saveVideo reports null bytes as missing.
        View save = RiderPanels.iconButton(host, 33, "İndir", 0x66000000, Color.WHITE, () ->
                load(me, peerId, message, bytes -> saveVideo(message.getId(), bytes)));
        tile.addView(save, new FrameLayout.LayoutParams(host.dp(36), host.dp(36), Gravity.TOP | Gravity.END));
        tile.setOnClickListener(v -> {
            int index = thread == null ? -1 : thread.indexOf(message);
            // Inside a thread the video opens in the gallery; otherwise it plays directly.
            if (index >= 0) openGallery(me, peerId, thread, index);
            else load(me, peerId, message, this::playVideo);
        });
    }

    /**
     * A view-once photo or video: the sender sees only the mark; the receiver opens it once, after
     * which the message is marked viewed and its stored file removed.
     */
    private void addOnce(LinearLayout bubble, String me, String peerId, OracleDatabase.DocumentSnapshot message,
                         View.OnLongClickListener actions) {
        FrameLayout tile = tile(bubble, actions);
        TextView note = (TextView) tile.getChildAt(1);
        boolean video = "video".equals(message.getString("type"));
        boolean viewed = Boolean.TRUE.equals(message.getBoolean("viewed"));
        // A null me is never the sender, so the tile acts as received.
        boolean mine = me != null && me.equals(message.getString("senderUid"));
        // Changes the height set by tile, leaving a smaller 96 dp tile.
        tile.getLayoutParams().height = host.dp(96);
        note.setText(viewed ? RiderLanguage.t("Bir kez görüntülendi") : RiderLanguage.t("① Tek gösterimlik")
                + (mine ? "" : "\n" + RiderLanguage.t(video ? "Videoyu bir kez görüntüle" : "Fotoğraf · Açmak için dokun")));
        // The sender and an already viewed message get no tap action.
        if (mine || viewed) return;
        tile.setOnClickListener(v -> load(me, peerId, message, bytes -> {
            if (bytes == null) { host.message("Medya bu cihazda bulunamadı."); return; }
            // Marks the message viewed, drops the cached bytes, and deletes this phone's peer copy
            // or, for server storage, the media document.
            Runnable spent = () -> {
                message.getReference().update("viewed", true);
                files.remove(message.getReference().getPath());
                File stored = peer.stored(me, peerId, message.getId());
                if (stored != null) stored.delete();
                else if ("server".equals(message.getString("storage"))) media(message).delete();
            };
            // For video the message is spent right away; playVideo already holds the bytes.
            if (video) { playVideo(bytes); spent.run(); return; }
            // A photo that fails to decode shows a message and is not spent, so it can be tried
            // again.
            Bitmap bitmap = decode(bytes, PHOTO_EDGE);
            if (bitmap == null) { host.message("Fotoğraf açılamadı."); return; }
            Dialog dialog = RiderFullscreenMedia.createFullscreenDialog(host, true);
            // A photo is spent when its viewer closes, by any means.
            dialog.setOnDismissListener(ignored -> spent.run());
            RiderFullscreenMedia.showPhoto(host, dialog, bitmap, RiderLanguage.t("① Tek gösterimlik"), null, null, null, null);
        }));
    }

    /** A rounded media tile: child 0 is the picture, child 1 the centred note. */
    private FrameLayout tile(LinearLayout bubble, View.OnLongClickListener actions) {
        RiderStyle.Theme t = host.currentTheme();
        FrameLayout tile = new FrameLayout(host);
        tile.setBackground(RiderStyle.rounded(host, t.accentSoft, 16));
        // Clips the picture to the rounded background.
        tile.setClipToOutline(true);
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // The note shows the loading text until a picture or error replaces it.
        TextView note = host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, t.ink, true);
        note.setGravity(Gravity.CENTER);
        note.setPadding(host.dp(10), 0, host.dp(10), 0);
        tile.addView(note, new FrameLayout.LayoutParams(-1, -1));
        tile.setOnLongClickListener(actions);
        // Every tile is 220 dp high unless a caller changes it afterwards.
        bubble.addView(tile, new LinearLayout.LayoutParams(-1, host.dp(220)));
        return tile;
    }

    /** The thread's photos and videos full screen, one at a time, swiping between them. */
    private void openGallery(String me, String peerId, List<OracleDatabase.DocumentSnapshot> thread, int start) {
        // A copy keeps indices stable if the caller's list changes while the viewer is open.
        List<OracleDatabase.DocumentSnapshot> items = new ArrayList<>(thread);
        Dialog dialog = RiderFullscreenMedia.createFullscreenDialog(host, false);
        FrameLayout stage = new FrameLayout(host);
        stage.setBackgroundColor(Color.BLACK);
        // Shared with showGalleryItem so a late load can tell whether the viewer is still on its
        // index.
        int[] cursor = {start};
        // One slot per item, living only as long as this viewer; a null slot means not loaded yet
        // or loaded as missing, so missing items are loaded again.
        byte[][] cache = new byte[items.size()][];
        // A one-element array lets previous and next call show before it is assigned.
        Runnable[] show = new Runnable[1];
        // Moves stop at either end: previous at index 0 and next at the last index do nothing.
        Runnable previous = () -> { if (cursor[0] > 0) { cursor[0]--; show[0].run(); } };
        Runnable next = () -> { if (cursor[0] < items.size() - 1) { cursor[0]++; show[0].run(); } };
        show[0] = () -> {
            // The index is captured so a slow load is matched against cursor when it completes.
            int index = cursor[0];
            @SuppressWarnings("unchecked")
            Consumer<byte[]> shown = bytes -> showGalleryItem(this, dialog, index, cursor,
                    stage, cache, previous, next, dialog::dismiss, bytes);
            // Already loaded items redraw synchronously.
            if (cache[index] != null) { shown.accept(cache[index]); return; }
            stage.removeAllViews();
            TextView wait = host.polishedText(RiderLanguage.t("Yükleniyor…"), 15, Color.WHITE, true);
            wait.setGravity(Gravity.CENTER);
            stage.addView(wait, new FrameLayout.LayoutParams(-1, -1));
            // The wait text stays until showGalleryItem replaces the stage's views.
            load(me, peerId, items.get(index), shown);
        };
        dialog.setContentView(stage);
        dialog.show();
        // Shown first so the stage exists when the first item is drawn.
        show[0].run();
    }

    /** Shows gallery item index once its bytes arrive, unless the viewer has moved on or closed. */
    static void showGalleryItem(DirectChatMedia media, Dialog dialog, int index,
            int[] cursor, FrameLayout stage, byte[][] cache, Runnable previous, Runnable next,
            Runnable close, byte[] bytes) {
        // Stored even when stale, so returning to this item is instant.
        cache[index] = bytes;
        // A closed viewer or a cursor that has moved on ignores the bytes.
        if (!dialog.isShowing() || cursor[0] != index) return;
        MainActivity host = media.host;
        stage.removeAllViews();
        // Bytes that do not decode as an image are treated as a video.
        Bitmap bitmap = bytes == null ? null : decode(bytes, PHOTO_EDGE);
        if (bitmap != null) {
            RiderGalleryImage image = new RiderGalleryImage(host);
            image.photo(bitmap);
            image.navigation(previous, next);
            // Tapping the picture closes the whole viewer.
            image.setOnClickListener(v -> close.run());
            stage.addView(image, new FrameLayout.LayoutParams(-1, -1));
            stage.addView(RiderPanels.iconButton(host, 33, "İndir", 0x66000000, Color.WHITE, () -> media.savePhoto(bytes)),
                    new FrameLayout.LayoutParams(host.dp(40), host.dp(40), Gravity.TOP | Gravity.END));
            return;
        }
        // Null bytes mean the file is missing; otherwise the item is a video waiting for a tap.
        TextView note = host.polishedText(RiderLanguage.t(bytes == null ? "Medya bu cihazda bulunamadı."
                : "Video · Oynatmak için dokun"), 15, Color.WHITE, true);
        note.setGravity(Gravity.CENTER);
        stage.addView(note, new FrameLayout.LayoutParams(-1, -1));
        // Without bytes the gestures still swipe and close, but tapping plays nothing.
        RiderFullscreenMedia.attachFullscreenGestures(host, note, previous, next, close,
                bytes == null ? null : () -> media.playVideo(bytes));
    }

    private void playVideo(byte[] bytes) {
        if (bytes == null) { host.message("Video bu cihazda bulunamadı."); return; }
        IO.execute(() -> {
            File file = null;
            try {
                // A new temp file for every playback, so plays never overwrite each other.
                file = File.createTempFile("direct-video-", ".mp4", host.getCacheDir());
                Files.write(file.toPath(), bytes);
            } catch (IOException e) {
                file = null;
            }
            File ready = file;
            host.runOnUiThread(() -> {
                if (ready == null) host.message("Video oynatılamadı.");
                else RiderFullscreenMedia.showVideo(host, ready, null, true);
            });
        });
    }

    private void saveVideo(String id, byte[] bytes) {
        if (bytes == null) { host.message("Video bu cihazda bulunamadı."); return; }
        IO.execute(() -> {
            // The name depends on the message id only, so saving the same video again overwrites
            // the same file.
            File file = new File(host.getCacheDir(), "direct-video-save-" + id + ".mp4");
            boolean written;
            try {
                Files.write(file.toPath(), bytes);
                written = true;
            } catch (IOException e) {
                written = false;
            }
            boolean ok = written;
            host.runOnUiThread(() -> {
                // The cached copy is deleted by the callback given to the download helper.
                if (ok) host.videoDownload.save(Uri.fromFile(file).toString(), file::delete);
                else { file.delete(); host.message("Video kaydedilemedi."); }
            });
        });
    }

    private void savePhoto(byte[] bytes) {
        IO.execute(() -> {
            boolean ok = false;
            ContentValues values = new ContentValues();
            // The millisecond timestamp keeps the display names of successive saves apart.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "RiderChat-" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH exists only from API 29, so older versions use the default folder.
            if (Build.VERSION.SDK_INT >= 29) values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RiderChat");
            try {
                Uri uri = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri from insert leaves ok false and reports failure.
                if (uri != null) try (OutputStream out = host.getContentResolver().openOutputStream(uri)) {
                    out.write(bytes);
                    ok = true;
                }
            } catch (Exception ignored) {
            }
            boolean saved = ok;
            host.runOnUiThread(() -> host.message(saved ? "Fotoğraf galeriye kaydedildi." : "Fotoğraf kaydedilemedi."));
        });
    }

    // ---- Voice messages ----

    void addVoice(LinearLayout bubble, String me, String peerId, OracleDatabase.DocumentSnapshot message,
                  View.OnLongClickListener actions) {
        RiderStyle.Theme t = host.currentTheme();
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(12), host.dp(9), host.dp(12), host.dp(9));
        row.setBackground(RiderStyle.rounded(host, t.accentSoft, 18));
        Long seconds = message.getLong("seconds");
        // Duration as minutes and two-digit seconds: 75 seconds shows as "1:15"; no duration when
        // seconds is missing.
        String idle = RiderLanguage.t("▶ Sesli mesaj") + (seconds == null ? ""
                : String.format(Locale.ROOT, "  %d:%02d", seconds / 60, seconds % 60));
        TextView play = host.polishedText(idle, 14, t.ink, true);
        TextView speed = host.polishedText("1×", 13, t.accent, true);
        speed.setContentDescription(RiderLanguage.t("Oynatma hızını değiştir"));
        speed.setPadding(host.dp(10), 0, 0, 0);
        row.addView(play, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(speed);
        row.setOnLongClickListener(actions);
        play.setOnLongClickListener(actions);
        String key = message.getReference().getPath();
        // The speed belongs to this bubble and survives between plays.
        float[] rate = {1f};
        speed.setOnClickListener(v -> {
            // Cycles 1 → 1.5 → 2 → 1.
            rate[0] = rate[0] >= 2f ? 1f : rate[0] + .5f;
            // 1.5 is spelled out; 1 and 2 are shown through the int cast as "1×" and "2×".
            speed.setText(rate[0] == 1.5f ? "1.5×" : (int) rate[0] + "×");
            // Changes the live speed only when this bubble's message is the one playing.
            if (player != null && key.equals(playingKey)) player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate[0]));
        });
        play.setOnClickListener(v -> {
            // A second tap on the playing bubble stops it.
            if (key.equals(playingKey)) { stopPlayback(); return; }
            load(me, peerId, message, bytes -> {
                if (bytes == null) host.message("Medya bu cihazda bulunamadı.");
                else playVoice(key, bytes, rate[0], () -> play.setText(idle), () -> play.setText("■ " + RiderLanguage.t("Durdur")));
            });
        });
        bubble.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private void playVoice(String key, byte[] bytes, float rate, Runnable ended, Runnable started) {
        // Stops the previous player before the write, so the other bubble resets at once.
        stopPlayback();
        IO.execute(() -> {
            // The file name comes from the key's hash, so playing the same message again reuses
            // its file.
            File file = new File(host.getCacheDir(), "direct-voice-" + Integer.toHexString(key.hashCode()) + ".m4a");
            boolean ok;
            try {
                Files.write(file.toPath(), bytes);
                ok = true;
            } catch (IOException e) {
                ok = false;
            }
            boolean written = ok;
            host.runOnUiThread(() -> {
                if (written) play(key, file, rate, ended, started); else host.message("Sesli mesaj oynatılamadı.");
            });
        });
    }

    private void play(String key, File file, float rate, Runnable ended, Runnable started) {
        // Stops again, since another play may have started while the file was written.
        stopPlayback();
        MediaPlayer media = new MediaPlayer();
        try {
            media.setDataSource(file.getAbsolutePath());
            media.prepare();
            // Speed is set only when it differs from normal.
            if (rate != 1f) media.setPlaybackParams(media.getPlaybackParams().setSpeed(rate));
            // Finishing playback releases the player and restores the bubble through stopPlayback.
            media.setOnCompletionListener(done -> stopPlayback());
            media.start();
        } catch (Exception e) {
            // On failure the player is released and the fields keep their cleared state.
            media.release();
            host.message("Sesli mesaj oynatılamadı.");
            return;
        }
        // State is recorded only after start succeeds, and started runs last.
        player = media;
        playingKey = key;
        playingEnded = ended;
        started.run();
    }

    private void stopPlayback() {
        MediaPlayer media = player;
        Runnable ended = playingEnded;
        // The fields are cleared before release and the callback, so a callback that starts new
        // playback is not undone, and a second call does nothing.
        player = null;
        playingKey = null;
        playingEnded = null;
        if (media != null) media.release();
        if (ended != null) ended.run();
    }

    /**
     * Hold the microphone to record, release to review; sliding up locks the recording, which
     * then ends with "Bitir". The review row plays, deletes or sends the draft.
     */
    void bindMicrophone(ImageButton mic, EditText entry, FrameLayout entryFrame, LinearLayout review,
                        String uid, String peerId, String conversationId) {
        // The chat is fixed when the button is bound, not when recording starts.
        String[] target = {uid, peerId, conversationId};
        // The status line overlays the entry, which recording hides.
        TextView status = host.polishedText("", 13, host.currentTheme().danger, true);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setVisibility(View.GONE);
        entryFrame.addView(status, new FrameLayout.LayoutParams(-1, -1));
        mic.setContentDescription(RiderLanguage.t("Sesli mesaj kaydetmek için basılı tut"));
        // Per-binding touch state: where the press began and whether the recording is locked.
        float[] downY = {0};
        boolean[] locked = {false};
        mic.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downY[0] = event.getRawY();
                locked[0] = false;
                // startRecording may refuse; later events then see a null recorder and do nothing.
                startRecording(target, entry, status, review);
            } else if (action == MotionEvent.ACTION_MOVE && recorder != null && !locked[0]
                    && downY[0] - event.getRawY() > host.dp(70)) {
                locked[0] = true;
                status.setText(RiderLanguage.t("Kayıt kilitlendi. Bitir düğmesine dokunarak kaydı tamamla."));
                // When locked, only the review buttons end the recording; lifting the finger no
                // longer does.
                reviewButtons(review, new String[]{"Bitir", "Kaydı İptal Et"}, new Runnable[]{
                        () -> stopRecording(target, review), () -> { cancelRecording(); review.setVisibility(View.GONE); }});
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && recorder != null && !locked[0]) {
                stopRecording(target, review);
            }
            // Every event is consumed, so the button never gets an ordinary click.
            return true;
        });
    }

    private void startRecording(String[] target, EditText entry, TextView status, LinearLayout review) {
        // A second press while recording, or a blocked sender, does nothing.
        if (recorder != null || RiderPenalties.block(host, "message")) return;
        if (PrivateCallService.activeCallId() != null || RiderChatApplication.hasActiveVoiceRoom()) {
            host.message("Sesli mesaj kaydetmek için görüşmeden ayrıl.");
            return;
        }
        // Without microphone permission this press only asks; onPermissions tells the user to
        // press again.
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            host.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION);
            return;
        }
        stopPlayback();
        // A new recording replaces any unsent draft and hides its review row.
        discardDraft();
        review.setVisibility(View.GONE);
        // API 31 and later take the context; older versions use the deprecated constructor.
        MediaRecorder media = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(host) : new MediaRecorder();
        try {
            recording = File.createTempFile("direct-voice-", ".m4a", host.getCacheDir());
            media.setAudioSource(MediaRecorder.AudioSource.MIC);
            media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            media.setAudioEncodingBitRate(64000);
            media.setAudioSamplingRate(44100);
            // At 120 seconds the info listener ends the recording and offers it for review, even
            // if the finger is still down.
            media.setMaxDuration(120_000);
            media.setOutputFile(recording.getAbsolutePath());
            media.setOnInfoListener((r, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording(target, review);
            });
            media.prepare();
            media.start();
        } catch (Exception e) {
            media.release();
            // The temp file created before the failure is deleted.
            discardDraft();
            host.message("Ses kaydı başlatılamadı. Mikrofonun başka bir uygulamada kullanılmadığını kontrol et.");
            return;
        }
        recorder = media;
        recordingStarted = SystemClock.elapsedRealtime();
        // Recording start also calls peer.prepare on the link.
        peer.prepare();
        entry.setVisibility(View.INVISIBLE);
        status.setText("● " + RiderLanguage.t("Ses kaydı başladı. Kilitlemek için yukarı kaydır."));
        status.setVisibility(View.VISIBLE);
        // Restores the entry when endRecorder runs, whatever ends the recording.
        recordingEnded = () -> {
            status.setVisibility(View.GONE);
            entry.setVisibility(View.VISIBLE);
        };
    }

    /** Ends the recording and offers the draft for review; under a second counts as a slip. */
    private void stopRecording(String[] target, LinearLayout review) {
        MediaRecorder media = recorder;
        if (media == null) return;
        // Whole seconds by integer division: 900 ms gives 0 and is discarded, while 1999 ms gives
        // 1.
        long seconds = (SystemClock.elapsedRealtime() - recordingStarted) / 1000;
        boolean ok;
        try {
            // stop throws a RuntimeException when nothing usable was recorded, which counts as a
            // failed recording.
            media.stop();
            ok = seconds >= 1;
        } catch (RuntimeException e) {
            ok = false;
        }
        // The recorder is released and the entry restored whether or not the draft is kept.
        endRecorder(media);
        if (!ok) {
            discardDraft();
            review.setVisibility(View.GONE);
            host.message("Kayda başlamak için mikrofona basılı tut.");
            return;
        }
        // Captured so the buttons act on this draft even if recording later changes.
        File draft = recording;
        reviewButtons(review, new String[]{"▶ Dinle", "Sil", "Gönder"}, new Runnable[]{
                () -> play(draft.getPath(), draft, 1f, () -> {}, () -> {}),
                () -> { discardDraft(); review.setVisibility(View.GONE); },
                () -> {
                    // A deleted or replaced draft, or a second tap after sending, sends nothing.
                    if (draft != recording) return;
                    review.setVisibility(View.GONE);
                    // Clearing recording hands the file to sendFile, so discardDraft no longer
                    // deletes it.
                    recording = null;
                    Map<String, Object> data = new HashMap<>();
                    data.put("seconds", seconds);
                    // The route is chosen at send time; success deletes the draft and failure
                    // deletes it and shows the error.
                    sendFile(target, "voice", draft, data, peerReady(target), draft::delete, error -> {
                        draft.delete();
                        host.message(RiderLanguage.t("Kayıt gönderilemedi.") + " " + error);
                    }, null);
                }});
        // Child 0 is the listen button, the first of the labels passed in.
        review.getChildAt(0).setContentDescription(RiderLanguage.t("Sesli mesaj taslağını dinle"));
    }

    private void reviewButtons(LinearLayout review, String[] labels, Runnable[] actions) {
        RiderStyle.Theme t = host.currentTheme();
        review.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            // The last button is the primary action and uses the accent colours.
            boolean last = i == labels.length - 1;
            review.addView(host.polishedButton(labels[i], last ? t.accent : t.control, last ? t.accent : t.control,
                    last ? t.onAccent : t.ink, actions[i]), new LinearLayout.LayoutParams(0, host.dp(42), 1));
        }
        review.setVisibility(View.VISIBLE);
    }

    private void endRecorder(MediaRecorder media) {
        media.release();
        // recorder is cleared before recordingEnded runs, so the callback sees no recording.
        recorder = null;
        if (recordingEnded != null) recordingEnded.run();
        recordingEnded = null;
    }

    private void cancelRecording() {
        if (recorder != null) {
            try {
                // stop fails on a recording that is too short, and that failure is ignored since
                // the draft is deleted anyway.
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            endRecorder(recorder);
        }
        // Also deletes a stopped draft waiting for review.
        discardDraft();
    }

    private void discardDraft() {
        // recording is cleared even when it was already null, so repeated calls are harmless.
        if (recording != null) recording.delete();
        recording = null;
    }
}
