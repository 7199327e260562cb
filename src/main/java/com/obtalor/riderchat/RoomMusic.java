/*
 * Shows a room's shared music card and keeps it in step with three live database sources: the
 * room's track collection, a playback document holding the current entry and a playing flag, and a
 * queueOrder document holding an optional id list. Each listener stores its data and calls
 * refresh, which merges tracks with the stored order and redraws the card and any open queue rows.
 * Playback, selection and shuffle writes are serialized through the writing flag. Search queries
 * YouTube on a background thread, falls back to Audius over HTTP, and adds the picked track to the
 * collection.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalor.riderchat.OracleDatabase.DocumentReference;
import com.obtalor.riderchat.OracleDatabase.DocumentSnapshot;
import com.obtalor.riderchat.OracleDatabase.FieldValue;
import com.obtalor.riderchat.OracleDatabase.ListenerRegistration;
import com.obtalor.riderchat.OracleDatabase.MetadataChanges;
import com.obtalor.riderchat.OracleDatabase.OracleException;
import com.obtalor.riderchat.OracleDatabase.Query;
import com.obtalor.riderchat.OracleDatabase.Source;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable fields are read and written without locking; the YouTube search thread hands its result
 * back through main.post, and the Audius callbacks do the same through showSearchResult, so UI and
 * field changes from search happen on the main looper.
 */
final class RoomMusic {
    /**
     * Base for Audius stream links built in showSearchResult: an id such as abc becomes this
     * prefix plus abc/stream.
     */
    private static final String AUDIUS_TRACKS = "https://api.audius.co/v1/tracks/";

    private final Activity activity;
    private final RiderStyle.Theme theme;
    private final OracleDatabase db;
    private final FirebaseUser user;
    private final OkHttpClient http;
    /**
     * Local on/off state for music lives outside this class; the card only flips it through this
     * runnable and reads it back through isLocalMusicEnabled inside refresh.
     */
    private final Runnable toggleLocalMusic;
    private final BooleanSupplier isLocalMusicEnabled;
    private final DocumentReference room;
    /**
     * Holds entryId, playing and a server-set updatedAt, always written together through
     * playbackState.
     */
    private final DocumentReference playback;
    /**
     * Holds an ids list and updatedAt; read by orderedTracks to reorder the queue and written only
     * by shuffleQueue.
     */
    private final DocumentReference queueOrder;
    private final LinearLayout card;
    private final RiderNavIcon artwork;
    private final TextView title;
    private final RiderNavIcon queueButton;
    private final TextView playbackNotice;
    private final RiderNavIcon playbackButton;
    private final RiderNavIcon localMusicButton;
    private final RiderNavIcon volumeButton;
    private final ListenerRegistration queueListener;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    private final ListenerRegistration orderListener;
    private final ListenerRegistration playbackListener;
    /**
     * Only documents that pass supportedTracks, in addedAt order; empty until the first snapshot
     * arrives and again after a listener error.
     */
    private List<DocumentSnapshot> tracks = Collections.emptyList();
    /**
     * Last queueOrder snapshot confirmed by the server; later cached or pending snapshots leave it
     * as is, and only a permission error clears it.
     */
    private DocumentSnapshot orderState;
    /**
     * Last server-confirmed playback snapshot; null before the first one and after a listener
     * error.
     */
    private DocumentSnapshot state;
    /**
     * Reflects only the latest queue snapshot, so a cached snapshot sets it false even though
     * tracks are still replaced from it.
     */
    private boolean queueReady;
    private boolean playbackReady;
    private boolean orderReady;
    /**
     * True while a playback, selection or shuffle write is in flight; it blocks new writes, dims
     * the play button and disables queue rows.
     */
    private boolean writing;
    /**
     * Set for the duration of enqueueTrack so a second tap on any result or the submit button is
     * ignored.
     */
    private boolean addingTrack;
    /**
     * Queue dialog, while open; rows is its list container and is non-null only in that time,
     * which is how renderQueue knows whether to draw.
     */
    private AlertDialog popup;
    private LinearLayout rows;
    /**
     * Search or link dialog, while open; openQueue refuses to open while it is set, and both
     * editors close the queue panel first.
     */
    private AlertDialog editor;
    // Audius aramasının o anki HTTP çağrısı.
    private Call searchCall;
    /**
     * Cache of uid to username for track adders; pendingAdders holds every uid already requested
     * and is never emptied, so each profile is fetched at most once per instance, even when the
     * fetch fails or returns a blank name.
     */
    private final java.util.Map<String,String> adderNames = new java.util.HashMap<>();
    private final java.util.Set<String> pendingAdders = new java.util.HashSet<>();
    /**
     * Bumped by each search; a background YouTube result is dropped when the value it captured no
     * longer matches.
     */
    private volatile int searchGen = 0;
    /**
     * Set once by close; every asynchronous callback checks it first and returns without touching
     * the UI.
     */
    private boolean closed;

    /**
     * Builds the whole card before attaching listeners; the refresh call at the end of the layout
     * shows the empty-queue title and a disabled play button until snapshots arrive.
     */
    RoomMusic(Activity activity, OracleDatabase db, String roomId, FirebaseUser user,
              OkHttpClient http, Runnable openVolume, Runnable toggleLocalMusic,
              BooleanSupplier isLocalMusicEnabled) {
        this.activity = activity;
        this.theme = RiderStyle.theme(activity);
        this.db = db;
        this.user = user;
        this.http = http;
        this.toggleLocalMusic = toggleLocalMusic;
        this.isLocalMusicEnabled = isLocalMusicEnabled;
        // Paths used: rooms/{roomId}, its audioTracks collection, and audio/playback and
        // audio/queueOrder beneath it.
        room = db.collection("rooms").document(roomId);
        playback = room.collection("audio").document("playback");
        queueOrder = room.collection("audio").document("queueOrder");

        RiderModeSettings.active(activity);
        card = column();
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable cardBack = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{theme.surface, theme.surface});
        cardBack.setCornerRadius(dp(16));
        cardBack.setStroke(dp(1), theme.line);
        card.setBackground(cardBack);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        artwork = new RiderNavIcon(activity, 12, theme.accent);
        artwork.setPadding(dp(7), dp(7), dp(7), dp(7));
        artwork.setBackground(RiderStyle.rounded(activity, theme.accentSoft, 14));
        header.addView(artwork, new LinearLayout.LayoutParams(dp(36), dp(36)));

        LinearLayout labels = column();
        labels.setPadding(dp(10), 0, dp(4), 0);
        TextView caption = label(RiderLanguage.t(
                RiderLanguage.t("Senkronize Müzik")), 11);
        caption.setTextColor(theme.muted);
        labels.addView(caption);
        title = label(RiderLanguage.t(
                RiderLanguage.t("Müzik")), 15);
        title.setTextColor(theme.ink);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(title);
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        queueButton = RiderPanels.iconButton(activity, 16, "Müzik kuyruğunu aç",
                theme.control, theme.ink, this::openQueue);
        header.addView(queueButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        card.addView(header);

        playbackNotice = label("", 13);
        playbackNotice.setTextColor(theme.muted);
        playbackNotice.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        playbackNotice.setVisibility(View.GONE);
        card.addView(playbackNotice);

        playbackButton = RiderPanels.iconButton(activity, 18, "Başlat", theme.accent,
                theme.onAccent, () -> {
                    // The desired state comes from the local snapshot: the room counts as playing
                    // only if the stored entry still exists in tracks and playing is true, and a
                    // tap asks for the opposite; changePlayback re-reads the document inside its
                    // transaction.
                    DocumentSnapshot current = state == null ? null
                            : findTrack(tracks, state.getString("entryId"));
                    boolean playing = current != null && Boolean.TRUE.equals(state.getBoolean("playing"));
                    changePlayback(!playing);
                });
        localMusicButton = RiderPanels.iconButton(activity, 17, "Müziği Kapat",
                theme.control, theme.ink, () -> {
                    // No listener reports the local toggle, so refresh runs here to update this
                    // button's icon and description.
                    this.toggleLocalMusic.run();
                    refresh();
                });
        volumeButton = RiderPanels.iconButton(activity, 12, "Müzik sesi", theme.control,
                theme.ink, openVolume);
        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, dp(8), 0, dp(2));
        controls.addView(localMusicButton, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(48), dp(44));
        playParams.setMargins(dp(14), 0, dp(14), 0);
        controls.addView(playbackButton, playParams);
        controls.addView(volumeButton, new LinearLayout.LayoutParams(dp(42), dp(42)));
        card.addView(controls);
        refresh();

        // Includes metadata changes so a later server confirmation of the same data raises
        // queueReady again; on error the queue is emptied rather than left stale.
        queueListener = room.collection("audioTracks")
                .orderBy("addedAt", Query.Direction.ASCENDING)
                .addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, error) -> {
                    if (closed) return;
                    if (error != null) {
                        queueReady = false;
                        tracks = Collections.emptyList();
                    } else if (snapshot != null) {
                        queueReady = !snapshot.getMetadata().isFromCache();
                        tracks = supportedTracks(snapshot.getDocuments());
                    }
                    refresh();
                });
        orderListener = queueOrder.addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, error) -> {
            if (closed) return;
            // Ready only for a server snapshot with no pending local writes; otherwise orderState
            // keeps its earlier value, except that PERMISSION_DENIED clears it so the queue falls
            // back to addedAt order.
            orderReady = error == null && snapshot != null
                    && !snapshot.getMetadata().isFromCache()
                    && !snapshot.getMetadata().hasPendingWrites();
            if (orderReady) orderState = snapshot;
            else if (error != null && error.getCode() == OracleException.Code.PERMISSION_DENIED) {
                orderState = null;
            }
            refresh();
        });
        // Cached and pending snapshots are ignored outright, leaving the previous state and
        // readiness in place, so this card's own writes appear only after the server confirms
        // them.
        playbackListener = playback.addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, error) -> {
            if (closed) return;
            if (error != null) {
                playbackReady = false;
                state = null;
            } else if (snapshot != null && !snapshot.getMetadata().isFromCache()
                    && !snapshot.getMetadata().hasPendingWrites()) {
                playbackReady = true;
                state = snapshot;
            }
            refresh();
        });
    }

    void resetRoomIdentity() {
        // Restores the default theme look for the card and its buttons; does nothing when
        // RiderModeSettings.active reports true.
        if (RiderModeSettings.active(activity)) return;
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{theme.surface, theme.surface});
        panel.setCornerRadius(dp(20));
        panel.setStroke(dp(1), theme.line);
        card.setBackground(panel);
        playbackButton.setBackground(RiderStyle.signature(activity, theme.accent,
                theme.onAccent));
        playbackButton.setInkColor(theme.onAccent);
        for (RiderNavIcon button : new RiderNavIcon[]{localMusicButton, queueButton, volumeButton}) {
            button.setBackground(RiderStyle.signature(activity, theme.control, theme.ink));
            button.setInkColor(theme.ink);
        }
        artwork.setBackground(RiderStyle.signature(activity, theme.accentSoft, theme.accent));
        artwork.setInkColor(theme.accent);
    }

    void applyRoomIdentity(String skin, String pattern) {
        // Returns without change when RiderModeSettings.active is true or the skin is null or
        // empty.
        if (RiderModeSettings.active(activity) || skin == null || skin.isEmpty()) return;
        card.setBackground(RiderRoomAppearance.listPanel(
                activity, theme, skin, pattern, 14));
        int accent = RiderRoomAppearance.accent(skin);
        // Secondary buttons and artwork get the control color with 12 percent of the skin's accent
        // mixed in, while the play button takes the full accent with a contrasting ink.
        int softColor = RiderUiValues.blend(theme.control, accent, 0.12f);
        playbackButton.setBackground(RiderStyle.rounded(activity, accent, 14));
        playbackButton.setInkColor(RiderRoomAppearance.contrast(accent));
        for (RiderNavIcon button : new RiderNavIcon[]{
                localMusicButton, queueButton, volumeButton, artwork}) {
            button.setBackground(RiderStyle.rounded(activity, softColor, 14));
            button.setInkColor(theme.ink);
        }
    }

    View view() { return card; }

    void showPlaybackError(String message) {
        playbackNotice.setText(message);
        // Passing null both clears and hides the notice.
        playbackNotice.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Redraws the card from the three cached snapshots. The stored entry is looked up in the
     * ordered sequence; if it is missing, the title shows the first queued track, the one play
     * would start. For example, with tracks a, b, c, stored ids [b, a] and no entry, the sequence
     * is b, a, c, the title shows b and the button shows play. Playing is true only when the
     * stored entry was found.
     */
    private void refresh() {
        String entryId = state == null ? null : state.getString("entryId");
        List<DocumentSnapshot> sequence = orderedTracks(tracks, orderState);
        DocumentSnapshot active = findTrack(sequence, entryId);
        DocumentSnapshot current = active == null && !sequence.isEmpty() ? sequence.get(0) : active;
        boolean playing = active != null && Boolean.TRUE.equals(state.getBoolean("playing"));
        title.setText(current == null ? RiderLanguage.t("Kuyruk boş") : formatTrackWithAdder(current));
        playbackButton.setIcon(playing ? 19 : 18);
        playbackButton.setContentDescription(playing ? "Duraklat" :
                RiderLanguage.t("Başlat"));
        boolean musicOn = isLocalMusicEnabled.getAsBoolean();
        localMusicButton.setIcon(musicOn ? 17 : 20);
        localMusicButton.setContentDescription(RiderLanguage.t(
                musicOn ? "Müziği kapat" : "Müziği aç"));
        // The play button needs both sources confirmed by the server, something to play, and no
        // write in flight; otherwise it is disabled and drawn at 45 percent opacity.
        boolean enabled = queueReady && playbackReady && current != null && !writing;
        playbackButton.setEnabled(enabled);
        playbackButton.setAlpha(enabled ? 1f : 0.45f);
        renderQueue();
    }

    // Oynatma durumunu bir transaction içinde değiştirir; durum zaten
    // istenen haldeyse hiçbir şey yazılmaz.
    private void changePlayback(boolean playing) {
        // Nothing happens while a write is pending, before playback is confirmed, or with an empty
        // queue.
        if (writing || !playbackReady || tracks.isEmpty()) return;
        // The sequence is captured before the transaction; orderedTracks returns every loaded
        // track, so it is non-empty here and sequence.get(0) below cannot fail.
        List<DocumentSnapshot> sequence = orderedTracks(tracks, orderState);
        writing = true;
        refresh();
        db.runTransaction(transaction -> {
            DocumentSnapshot current = transaction.get(playback);
            DocumentSnapshot track = findTrack(sequence, current.getString("entryId"));
            // A stored entry that is no longer in the queue counts as stopped. Example: entry x
            // was deleted while playing is still true; tapping play sees oldPlaying false and
            // writes the first queued track with playing true.
            boolean oldPlaying = track != null && Boolean.TRUE.equals(current.getBoolean("playing"));
            if (oldPlaying == playing) return null;
            String entryId = track == null ? sequence.get(0).getId() : track.getId();
            transaction.set(playback, playbackState(entryId, playing));
            return null;
        }).addOnCompleteListener(task -> {
            if (closed) return;
            writing = false;
            if (!task.isSuccessful()) notifyUser("Müzik durumu güncellenemedi.");
            refresh();
        });
    }

    // Biten parçayı bekleyen istemcilerden yalnız biri sonrakine taşır.
    static void advance(OracleDatabase db, DocumentReference room, String entryId,
                        Timestamp updatedAt) {
        DocumentReference playback = room.collection("audio").document("playback");
        room.collection("audioTracks").orderBy("addedAt", Query.Direction.ASCENDING)
                .get(Source.SERVER).addOnSuccessListener(snapshot -> {
                    List<DocumentSnapshot> sequence = supportedTracks(snapshot.getDocuments());
                    db.runTransaction(transaction -> {
                        DocumentSnapshot current = transaction.get(playback);
                        DocumentSnapshot order = null;
                        try {
                            order = transaction.get(room.collection("audio").document("queueOrder"));
                        } catch (OracleException e) {
                            // Sıra belgesi okunamıyorsa parçalar eklenme sırasıyla ilerler.
                            if (e.getCode() != OracleException.Code.PERMISSION_DENIED) throw e;
                        }
                        // Transaction en son durumu okur, birden fazla cihazın
                        // eski entryId üzerinden ilerlemesini önler.
                        if (!Boolean.TRUE.equals(current.getBoolean("playing"))
                                || !entryId.equals(current.getString("entryId"))
                                || !updatedAt.equals(current.getTimestamp("updatedAt"))) return null;
                        // If entryId is no longer queued the loop finds no match and nothing is
                        // written. With queue a, b, c: ending b writes c with playing true; ending
                        // c writes c with playing false.
                        List<DocumentSnapshot> queue = orderedTracks(sequence, order);
                        for (int i = 0; i < queue.size(); i++) {
                            if (!entryId.equals(queue.get(i).getId())) continue;
                            String nextId = i + 1 < queue.size()
                                    ? queue.get(i + 1).getId() : null;
                            // Son parça bittiğinde oynatma kapanır fakat metadata
                            // son kaydedilen entry üzerinden korunur.
                            transaction.set(playback, playbackState(
                                    nextId == null ? entryId : nextId, nextId != null));
                            break;
                        }
                        return null;
                    });
                });
    }

    /**
     * Ids listed in the order document come first in list order, then every remaining loaded track
     * in its loaded order. Unknown ids and repeated ids are skipped, because remove returns null
     * for them. Example: loaded a, b, c, d and ids [c, x, a, c] give c, a, b, d. A null order or a
     * missing or non-list ids field returns the loaded order.
     */
    private static List<DocumentSnapshot> orderedTracks(List<DocumentSnapshot> loaded,
                                                        DocumentSnapshot order) {
        Map<String, DocumentSnapshot> available = new LinkedHashMap<>();
        for (DocumentSnapshot track : loaded) available.put(track.getId(), track);
        List<DocumentSnapshot> sequence = new ArrayList<>();
        Object value = order == null ? null : order.get("ids");
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                DocumentSnapshot track = available.remove(item);
                if (track != null) sequence.add(track);
            }
        }
        sequence.addAll(available.values());
        return sequence;
    }

    // Kuyruk sırasını bir transaction içinde karıştırıp queueOrder belgesine yazar.
    private void shuffleQueue() {
        // Shuffling requires both sources confirmed by the server and no write in flight.
        if (closed || writing) return;
        if (!queueReady || !playbackReady) return;
        // Sıra belgesi sunucudan doğrulanmadıysa karıştırma yapılmaz.
        if (!orderReady) {
            notifyUser(RiderLanguage.t(
                    "Müzik kuyruğu için sunucu güncellemesi gerekli."));
            return;
        }
        // Çok uzun kuyruklar karıştırılmaz.
        if (tracks.size() > 300) {
            notifyUser(RiderLanguage.t("Kuyruk çok uzun."));
            return;
        }
        // A copy is taken so later listener updates to tracks cannot change the list the
        // transaction works on.
        List<DocumentSnapshot> loaded = new ArrayList<>(tracks);
        writing = true;
        refresh();
        db.runTransaction(transaction -> {
            DocumentSnapshot current = transaction.get(playback);
            DocumentSnapshot order = transaction.get(queueOrder);
            List<DocumentSnapshot> sequence = orderedTracks(loaded, order);
            String currentEntry = current.getString("entryId");
            List<String> ids = new ArrayList<>();
            for (DocumentSnapshot track : sequence) ids.add(track.getId());
            // The current entry is passed along with the ids; a null result means there is nothing
            // to shuffle, and the transaction then returns false so the completion listener can
            // show the not-enough-music message.
            List<String> shuffled = RiderMusicQueueOrder.shuffle(
                    ids, currentEntry, new Random());
            if (shuffled == null) return false;
            Map<String, Object> queue = new HashMap<>();
            queue.put("ids", shuffled);
            queue.put("updatedAt", FieldValue.serverTimestamp());
            transaction.set(queueOrder, queue);
            return true;
        }).addOnCompleteListener(task -> {
            if (closed) return;
            writing = false;
            if (!task.isSuccessful()) {
                notifyUser(RiderLanguage.t("Kuyruk karıştırılamadı."));
            } else if (!Boolean.TRUE.equals(task.getResult())) {
                notifyUser(RiderLanguage.t("Karıştırılacak yeterli müzik yok."));
            }
            refresh();
        });
    }

    /**
     * Keeps only server-confirmed documents with a URL accepted by RoomAudioPlayer.validUrl, in
     * input order; a track this device just added stays hidden until the server confirms it.
     */
    private static List<DocumentSnapshot> supportedTracks(List<DocumentSnapshot> documents) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            if (!document.getMetadata().hasPendingWrites() && RoomAudioPlayer.validUrl(document.getString("url"))) {
                result.add(document);
            }
        }
        return result;
    }

    /**
     * Linear search by document id; a null entryId matches nothing and returns null.
     */
    private static DocumentSnapshot findTrack(List<DocumentSnapshot> sequence, String entryId) {
        for (DocumentSnapshot track : sequence) if (track.getId().equals(entryId)) return track;
        return null;
    }

    /**
     * updatedAt is a server timestamp, so each write gets a new value; advance relies on this to
     * tell whether another client has already moved on.
     */
    private static Map<String, Object> playbackState(String entryId, boolean playing) {
        Map<String, Object> value = new HashMap<>();
        value.put("entryId", entryId);
        value.put("playing", playing);
        value.put("updatedAt", FieldValue.serverTimestamp());
        return value;
    }

    /**
     * Refuses while closed or while either dialog is open. rows is set before refresh so
     * renderQueue fills the list before the dialog is shown. The list height is the smaller of 216
     * dp and a third of the screen height.
     */
    private void openQueue() {
        if (closed || popup != null || editor != null) return;
        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(8), dp(16), dp(8));
        rows = column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        int queueHeight = Math.min(dp(216), activity.getResources().getDisplayMetrics().heightPixels / 3);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, queueHeight));

        View divider = new View(activity);
        divider.setBackgroundColor(theme.line);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.topMargin = dp(8);
        panel.addView(divider, dividerParams);
        Button addMusicButton = action("Kuyruğa Müzik Ekle", view -> openSearch());
        RiderStyle.button(addMusicButton, theme.accent, theme.onAccent);
        addPanelRow(panel, addMusicButton);
        addPanelRow(panel, action(RiderLanguage.t("Kuyruğu Karıştır"),
                view -> shuffleQueue()));
        addPanelRow(panel, action("GitHub Bağlantısıyla Ekle", view -> openEditor()));
        // Clearing runs server-side through SocialApi and changes nothing locally; the queue
        // listener picks up the deletion.
        Button clear = action("Kuyruğu Temizle", view -> {
            if (tracks.isEmpty()) { notifyUser("Kuyruk zaten boş."); return; }
            RiderStyle.show(RiderStyle.dialog(activity)
                    .setTitle(RiderLanguage.t("Kuyruğu Temizle"))
                    .setMessage(RiderLanguage.t(
                            "Müzik kuyruğundaki tüm parçalar silinsin mi?"))
                    .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                    .setPositiveButton(RiderLanguage.t("Temizle"), (d, w) ->
                            SocialApi.request("roomMusicManage",
                                    SocialApi.data("roomId", room.getId(),
                                            "op", "clear"),
                                    res -> notifyUser("Müzik kuyruğu temizlendi."),
                                    err -> notifyUser(err)))
                    .create());
        });
        RiderStyle.button(clear, theme.dangerSoft, theme.danger);
        addPanelRow(panel, clear);
        AlertDialog created = RiderStyle.dialog(activity).setTitle(
                RiderLanguage.t("Müzik Kuyruğu")).setView(panel).create();
        created.setCanceledOnTouchOutside(true);
        popup = created;
        // The identity check keeps a late dismissal of an old dialog from clearing the fields of a
        // newer panel.
        created.setOnDismissListener(d -> { if (popup == created) clearQueuePanel(); });
        refresh();
        RiderStyle.show(created);
        if (created.getWindow() != null) created.getWindow().setBackgroundDrawable(
                RiderStyle.outlined(activity, theme.page, 24));
        // Looks up the platform's dialog title view; if the lookup fails the title is null and the
        // styling and swipe handling are skipped.
        int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = created.findViewById(titleId);
        if (title != null) {
            title.setTextColor(theme.ink);
            float[] y = new float[1];
            // Dismisses on a downward swipe: touch down records the raw Y, and a lift more than 36
            // dp lower closes the dialog; any shorter movement counts as a click. Every event is
            // consumed.
            title.setOnTouchListener((v, e) -> {
                if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    y[0] = e.getRawY();
                    return true;
                }
                if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (e.getRawY() - y[0] > dp(36)) created.dismiss();
                    else v.performClick();
                    return true;
                }
                return true;
            });
        }
    }

    private void addPanelRow(LinearLayout panel, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        panel.addView(child, params);
    }

    private void closeQueuePanel() {
        AlertDialog created = popup;
        if (created == null) return;
        // Fields are cleared before dismissing, so the dismiss listener finds popup no longer
        // equal to this dialog and skips its own cleanup.
        clearQueuePanel();
        created.dismiss();
    }

    private void clearQueuePanel() {
        popup = null;
        rows = null;
    }

    /**
     * Draws rows only while the queue dialog is open. The stored entry gets a music mark and uses
     * no number, so sequence a, b, c with b stored shows "1. a", "♫ b", "2. c".
     */
    private void renderQueue() {
        if (rows == null) return;
        rows.removeAllViews();
        if (tracks.isEmpty()) {
            rows.addView(label(RiderLanguage.t(queueReady ? RiderLanguage.t(
                    "Kuyruk boş.") : "Kuyruk alınamadı veya yükleniyor…"), 15));
            return;
        }
        String entryId = state == null ? null : state.getString("entryId");
        int number = 0;
        for (DocumentSnapshot item : orderedTracks(tracks, orderState)) {
            String mark;
            if (item.getId().equals(entryId)) {
                mark = "♫  ";
            } else {
                mark = ++number + ".  ";
            }
            DocumentSnapshot track = item;
            String full = formatTrackWithAdder(track);
            TextView row = label(mark + full, 13);
            row.setTextColor(theme.ink);
            row.setBackground(RiderStyle.rounded(activity, theme.surface, 8));
            row.setPadding(dp(8), dp(7), dp(8), dp(7));
            row.setOnClickListener(view -> {
                // entryId is the value captured at render time; the readiness checks repeat
                // because state may change between rendering and the tap.
                if (!queueReady || !playbackReady || writing || track.getId().equals(entryId)) return;
                selectTrack(track); closeQueuePanel();
            });
            row.setOnLongClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                RiderStyle.show(RiderStyle.dialog(activity)
                        .setTitle(RiderLanguage.t("Parçayı Sil"))
                        .setMessage(RiderLanguage.t(
                                "Bu parça kuyruktan çıkarılsın mı?"))
                        .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                        .setPositiveButton(RiderLanguage.t("Sil"), (d, w) ->
                                SocialApi.request("roomMusicManage",
                                        SocialApi.data("roomId", room.getId(),
                                                "op", "delete",
                                                "entryId", track.getId()),
                                        res -> notifyUser("Parça kuyruktan silindi."),
                                        err -> notifyUser(err)))
                        .create());
                return true;
            });
            row.setEnabled(queueReady && playbackReady && !writing && !track.getId().equals(entryId));
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setMaxLines(2);
            row.setEllipsize(TextUtils.TruncateAt.END);
            addPanelRow(rows, row);
        }
    }

    // Seçilen parçayı duraklatılmış halde oynatma durumuna yazar.
    private void selectTrack(DocumentSnapshot track) {
        writing = true;
        refresh();
        playback.set(playbackState(track.getId(), false)).addOnCompleteListener(result -> {
            if (closed) return;
            writing = false;
            if (!result.isSuccessful()) notifyUser("Parça seçilemedi.");
            refresh();
        });
    }

    /**
     * Closes the queue panel before opening, since openQueue and the editors never show together.
     */
    private void openSearch() {
        if (closed || editor != null) return;
        closeQueuePanel();
        LinearLayout body = column();
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        EditText query = new EditText(activity);
        query.setSingleLine();
        query.setHint(RiderLanguage.t("Şarkı veya sanatçı adı"));
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        RiderStyle.field(query);
        addPanelRow(body, query);
        TextView status = label(RiderLanguage.t(
                "Dinlemek istediğin parçayı ara."), 14);
        addPanelRow(body, status);
        LinearLayout results = column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(results);
        body.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.min(dp(200), activity.getResources().getDisplayMetrics().heightPixels / 4)));
        AlertDialog created = RiderStyle.dialog(activity)
                .setTitle(RiderLanguage.t("Kuyruğa müzik ekle"))
                .setView(body).setNegativeButton(RiderLanguage.t("Kapat"), null)
                .setPositiveButton(RiderLanguage.t("Ara"), null).create();
        editor = created;
        created.setOnDismissListener(d -> { if (editor == created) { editor = null; cancelSearch(); } });
        RiderStyle.show(created);
        // The positive button's listener is replaced after show so a tap runs the search without
        // closing the dialog; queries shorter than two characters are rejected on the field.
        Button search = created.getButton(AlertDialog.BUTTON_POSITIVE);
        search.setOnClickListener(view -> {
            String q = query.getText().toString().trim();
            if (q.length() < 2) { query.setError("En az iki karakter yaz."); return; }
            query.setError(null);
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(query.getWindowToken(), 0);
            searchTracks(created, results, status, q);
        });
        query.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            search.performClick();
            return true;
        });
    }

    /**
     * Returns an unstarted GET call asking for at most 20 results; callers enqueue or cancel it.
     */
    static Call audiusSearch(OkHttpClient http, String text) {
        HttpUrl url = HttpUrl.get("https://api.audius.co/v1/tracks/search").newBuilder()
                .addQueryParameter("query", text).addQueryParameter("limit", "20")
                .addQueryParameter("app_name", "RiderChat").build();
        return http.newCall(new Request.Builder().url(url).build());
    }

    // Başlığa ekleyicinin kullanıcı adını ekler; ad yoksa ham başlık döner. Ad
    // bir kez istenir, gelince satırlar yenilenir.
    private String formatTrackWithAdder(DocumentSnapshot t) {
        String base = t.getString("title"); if (base == null) base = "";
        String uid = t.getString("addedBy");
        if (uid == null || uid.isEmpty()) return base;
        String name = adderNames.get(uid);
        // A blank username is ignored and, because the uid stays in pendingAdders, never requested
        // again; on success refresh calls this method again and the cached name is appended.
        if (name == null && pendingAdders.add(uid)) {
            db.collection("publicProfiles").document(uid).getForDisplay()
                    .addOnSuccessListener(p -> {
                        if (closed) return;
                        String u = p.getString("username");
                        if (u != null && !u.trim().isEmpty()) {
                            adderNames.put(uid, u.trim()); refresh();
                        }
                    });
        }
        return name != null ? base + " — " + name : base;
    }

    /**
     * Cancels any Audius call and bumps searchGen before starting, so results from an earlier
     * search are dropped by either the call check or the generation check.
     */
    private void searchTracks(AlertDialog created, LinearLayout results, TextView status,
                              String query) {
        cancelSearch();
        final int gen = ++searchGen;
        results.removeAllViews(); status.setText(RiderLanguage.t(
                "YouTube’da aranıyor…"));
        // Önce YouTube'da aranır.
        new Thread(() -> {
            List<RiderNewPipe.SearchItem> found = RiderNewPipe.searchYouTube(query);
            main.post(() -> {
                // Drops the result if the card closed, the dialog was dismissed or replaced, or a
                // newer search started.
                if (closed || editor != created || gen != searchGen) return;
                if (!found.isEmpty()) {
                    results.removeAllViews();
                    for (RiderNewPipe.SearchItem item : found) {
                        String raw = item.artist.isEmpty() ? item.title
                                : item.artist + " · " + item.title;
                        // Labels longer than 200 characters are cut to 200, or to 199 when
                        // character 199 is a high surrogate, so a surrogate pair is never split.
                        String t = raw.length() > 200
                                ? raw.substring(0, Character.isHighSurrogate(raw.charAt(199)) ? 199 : 200) : raw;
                        Button row = action(t, v -> {
                            if (addingTrack) return; v.setEnabled(false);
                            enqueueTrack(created, (Button) v, t, item.url);
                        });
                        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        row.setMaxLines(2); row.setEllipsize(TextUtils.TruncateAt.END);
                        addPanelRow(results, row);
                    }
                    status.setText(RiderLanguage.t("Eklemek istediğin parçaya dokun."));
                    return;
                }
                // YouTube sonucu yoksa Audius'ta aranır.
                status.setText(RiderLanguage.t(
                        "Audius’ta aranıyor…"));
                // Audius is asked only when YouTube returned nothing; searchCall is set on the
                // main thread and checked in showSearchResult.
                searchCall = audiusSearch(http, query);
                searchCall.enqueue(new Callback() {
                    @Override public void onFailure(Call searchRequest, IOException error) {
                        showSearchResult(created, searchRequest, results, status, null);
                    }
                    @Override public void onResponse(Call searchRequest, Response response) {
                        // try-with-resources closes the response; a non-success status, a missing
                        // body or unparseable JSON all pass null, which shows the unreachable
                        // message.
                        try (response) {
                            ResponseBody body = response.body();
                            JSONArray data = response.isSuccessful() && body != null
                                    ? new JSONObject(body.string()).optJSONArray("data") : null;
                            showSearchResult(created, searchRequest, results, status, data);
                        } catch (IOException | JSONException error) {
                            showSearchResult(created, searchRequest, results, status, null);
                        }
                    }
                });
            });
        }).start();
    }

    final void showSearchResult(AlertDialog created, Call searchRequest, LinearLayout results,
                                TextView status, JSONArray data) {
        main.post(() -> {
            // Ignores any call that is no longer the current one, including calls cancelled by
            // cancelSearch or replaced by a newer search.
            if (closed || editor != created || searchRequest != searchCall) return;
            searchCall = null;
            if (data == null) { status.setText(RiderLanguage.t(
                    "Audius’a ulaşılamadı. Tekrar ara.")); return; }
            int count = 0;
            for (int i = 0; i < data.length() && count < 20; i++) {
                JSONObject item = data.optJSONObject(i);
                // Skips items that are not streamable, whose access block explicitly sets stream
                // to false, whose id is not one to 80 letters, digits, underscores or hyphens, or
                // whose title is empty; at most 20 rows are added.
                if (item == null || !item.optBoolean("is_streamable")) continue;
                JSONObject access = item.optJSONObject("access");
                if (access != null && access.has("stream") && !access.optBoolean("stream")) continue;
                String id = item.optString("id", "");
                if (!id.matches("[A-Za-z0-9_-]{1,80}")) continue;
                // The stream link is built from the checked id rather than taken from the
                // response.
                String stream = AUDIUS_TRACKS + id + "/stream";
                JSONObject author = item.optJSONObject("user");
                String artist = author == null || author.isNull("name") ? "" : author.optString("name").trim();
                String songTitle = item.isNull("title") ? "" : item.optString("title").trim();
                if (songTitle.isEmpty()) continue;
                String raw = artist.isEmpty() ? songTitle : artist + " · " + songTitle;
                String t = raw.length() > 200
                        ? raw.substring(0, Character.isHighSurrogate(raw.charAt(199)) ? 199 : 200)
                        : raw;
                count++;
                Button row = action(t, v -> {
                    if (addingTrack) return; v.setEnabled(false); enqueueTrack(created, (Button) v, t, stream);
                });
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.setMaxLines(2); row.setEllipsize(TextUtils.TruncateAt.END);
                addPanelRow(results, row);
            }
            status.setText(RiderLanguage.t(count == 0
                    ? "Çalınabilir parça bulunamadı."
                    : "Kuyruğa eklemek için parçaya dokun."));
        });
    }

    /**
     * Cancels only the HTTP call; a YouTube search already running finishes, but its result is
     * dropped by the dialog and generation checks.
     */
    private void cancelSearch() {
        if (searchCall != null) { searchCall.cancel(); searchCall = null; }
    }

    /**
     * Adds a track by direct link: a name is required and the URL must pass
     * RoomAudioPlayer.validUrl and start with the raw.githubusercontent.com prefix. Input length
     * is capped at 200 characters for the name and 600 for the URL.
     */
    private void openEditor() {
        if (closed || editor != null) return;
        closeQueuePanel();
        LinearLayout body = column();
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        body.addView(label(RiderLanguage.t(
                "RiderChat-Audio deposundaki parçanın GitHub Raw bağlantısını gir."), 15));
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine();
        nameInput.setHint(RiderLanguage.t("Parça adı"));
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        RiderStyle.field(nameInput);
        addPanelRow(body, nameInput);
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(RiderLanguage.t("GitHub Raw bağlantısı"));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(600)});
        RiderStyle.field(input);
        addPanelRow(body, input);
        AlertDialog created = RiderStyle.dialog(activity)
                .setTitle(RiderLanguage.t("Kuyruğa müzik ekle"))
                .setView(body).setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setPositiveButton(RiderLanguage.t("Ekle"), null).create();
        editor = created;
        created.setOnDismissListener(d -> { if (editor == created) editor = null; });
        RiderStyle.show(created);
        Button submit = created.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.setOnClickListener(view -> {
            String name = nameInput.getText().toString().trim();
            String url = input.getText().toString().trim();
            if (name.isEmpty()) { nameInput.setError("Parçanın adını yaz."); return; }
            if (!RoomAudioPlayer.validUrl(url)
                    || !url.startsWith("https://raw.githubusercontent.com/")) {
                input.setError("RiderChat-Audio deposundaki Raw bağlantıyı gir."); return;
            }
            // The button is disabled before the write and enabled again by enqueueTrack only on
            // failure.
            if (addingTrack) return; submit.setEnabled(false);
            enqueueTrack(created, submit, name, url);
        });
    }

    /**
     * Adds a document with title, url, the adder's uid and a server addedAt, which fixes its place
     * in the addedAt order. addingTrack is reset even after close.
     */
    private void enqueueTrack(AlertDialog created, Button submit, String title, String url) {
        addingTrack = true; Map<String, Object> track = new HashMap<>();
        track.put("title", title); track.put("url", url);
        track.put("addedBy", user.getUid()); track.put("addedAt", FieldValue.serverTimestamp());
        room.collection("audioTracks").add(track).addOnCompleteListener(task -> {
            addingTrack = false;
            if (closed || editor != created) return;
            // editor is cleared right after dismiss so the editor check in openQueue passes even
            // if the dismiss listener has not run yet.
            if (task.isSuccessful()) { created.dismiss(); editor = null; openQueue(); notifyUser("Kuyruğa eklendi."); }
            else { submit.setEnabled(true); notifyUser("Parça eklenemedi."); }
        });
    }

    private LinearLayout column() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private TextView label(String text, int size) { TextView value = new TextView(activity); value.setText(text); value.setTextSize(size); value.setTextColor(theme.muted); return value; }
    private Button action(String text, View.OnClickListener listener) {
        Button button = new Button(activity); button.setText(text); RiderStyle.button(button, theme.control, theme.ink); button.setOnClickListener(listener); return button;
    }
    /**
     * Converts dp to pixels by screen density and rounds; at density 2.75, 12 dp becomes 33 px.
     */
    private int dp(int value) { return Math.round(activity.getResources().getDisplayMetrics().density * value); }
    /**
     * Toasts are suppressed once the card is closed.
     */
    private void notifyUser(String message) { if (!closed) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }

    void close() {
        // closed is set first so any callback still in flight returns early; then the search call,
        // all three listeners and both dialogs are released.
        closed = true; cancelSearch(); queueListener.remove(); playbackListener.remove();
        orderListener.remove(); closeQueuePanel(); if (editor != null) editor.dismiss();
    }
}
