/*
 * Runs short-lived photo and video statuses for the signed-in rider: the ring around avatars, the
 * strip of friends' statuses on the home screen, camera and gallery capture, upload with a chosen
 * lifetime, a full-screen viewer with likes, view counts and deletion, and a likes leaderboard.
 * Each user has one document under riderStatuses that Item.all parses, and every part either
 * listens to that document or fetches it fresh. The pending camera fields link launchCameraCapture
 * to handlePhotoResult, and markSeen redraws every live Ring through the shared rings set. Async
 * callbacks re-check the signed-in uid and screen version before touching views, so late results
 * for a changed account or screen are dropped.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one activity. Most flows need that activity to be a MainActivity, because
 * they call its helpers through host. UI work stays on the main handler, and photo decoding runs
 * on the single media thread.
 */
final class RiderStatuses {
    /**
     * Milliseconds per minute, used by age() and by the viewer's remaining-time label.
     */
    private static final long MINUTE = 60_000L;
    /**
     * handlePhotoResult claims exactly these four request codes, and onPermissions claims
     * CAMERA_PERMISSION. Other request codes in the same activity must not reuse them, or their
     * results would be taken here.
     */
    private static final int PICK_PHOTO = 9731;
    private static final int PICK_VIDEO = 9732;
    private static final int CAPTURE_PHOTO = 9733;
    private static final int CAPTURE_VIDEO = 9734;
    private static final int CAMERA_PERMISSION = 9735;
    /**
     * Preferences file that maps "viewerUid:statusId" to the status's expiry time in milliseconds.
     * Ring.onDraw reads it, and markSeen writes it and prunes it.
     */
    private static final String RING_PREFS = "rider_statuses_seen";
    /**
     * Static, so it outlives this object and keeps the last friend strip per viewer uid for the
     * life of the process. homeStrip shows it at once, and refreshStrip replaces it only after
     * every peer request has settled.
     */
    private static final Map<String, List<StripEntry>> STRIP_CACHE = new HashMap<>();

    private static final int CAMERA_GRANTS = 3;
    private final Activity activity;
    private final MainActivity host;
    /**
     * Expiry timers, repaint reposts and results from the media thread all run through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so photo decodes run one at a time off the main thread. destroy() shuts it
     * down.
     */
    private final ExecutorService media = Executors.newSingleThreadExecutor();
    /**
     * Each Ring adds itself here in its constructor. The weak keys let rings from discarded views
     * be collected, and markSeen invalidates whatever is still alive so the seen colour updates.
     */
    private final Set<Ring> rings =
        Collections.newSetFromMap(new WeakHashMap<>());
    private final RiderVideoDownload download;
    /**
     * The currently open full-screen viewer. close() dismisses it, and a Viewing clears it only if
     * it still points at that Viewing's own dialog.
     */
    private Dialog viewer;
    // Sistem kamerasına verilen FileProvider Uri'si ve dosyası sonuç gelene kadar tutulur.
    private Uri pendingCameraUri;
    private File pendingCameraFile;
    /**
     * Remembers whether the capture waiting on the camera permission answer should be a video.
     */
    private boolean pendingCameraVideo;

    /**
     * host stays null when the activity is not a MainActivity. message and placeholder then fall
     * back to a Toast and the launcher icon, and the camera paths return early.
     */
    RiderStatuses(Activity activity, RiderVideoDownload download) {
        this.activity = activity;
        this.host = activity instanceof MainActivity
            ? (MainActivity) activity : null;
        this.download = download;
    }
    private OracleDatabase db() { return OracleDatabase.getInstance(); }
    private RiderStyle.Theme theme() { return host == null
        ? RiderStyle.theme(activity) : host.currentTheme(); }
    private int dp(int value) { return RiderStyle.dp(activity, value); }
    private String viewerUid() { return FirebaseAuth.getInstance().getUid(); }
    /**
     * One document per user, keyed by uid, that holds all of that user's active status entries.
     */
    private OracleDatabase.DocumentReference status(String uid) {
        return db().collection("riderStatuses").document(uid);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return label;
    }

    private LinearLayout column(int sidePadding, int verticalPadding) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(sidePadding), dp(verticalPadding),
            dp(sidePadding), dp(verticalPadding));
        return view;
    }

    private void message(String value) {
        if (host != null) host.message(value);
        else Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    }

    private void placeholder(ImageView image, String name) {
        if (host != null) host.setFriendAvatarPlaceholder(image, name);
        else image.setImageResource(R.drawable.ic_launcher);
    }

    /* ─────────────────────── Anlık halka (avatar sarmalı) ─────────────── */

    View avatar(
        View image,
        int sizeDp,
        String uid,
        String fallbackName,
        boolean ownerMode,
        Runnable viewProfile
    ) {
        // Wraps a fixed name in a supplier. The viewer then always shows that name, where the
        // other overload can read a name that changes.
        return avatar(image, sizeDp, uid, () -> fallbackName, ownerMode,
            viewProfile);
    }

    /**
     * Avatarı, kullanıcının durum belgesiyle bağlı kaldığı sürece canlı eşleyen
     * kapsayıcıdır. Aktif bir anlık varsa dokunuş görüntüleyiciyi, yoksa
     * normal profil eylemini açar; halka son anlığın bitişinde kendini söndürür.
     */
    View avatar(
        View image,
        int sizeDp,
        String uid,
        Supplier<String> visibleName,
        boolean ownerMode,
        Runnable viewProfile
    ) {
        // Inside this method host is the new FrameLayout and shadows the MainActivity field. Later
        // references, such as host.isAttachedToWindow(), mean the frame.
        FrameLayout host = new FrameLayout(activity);
        host.addView(image, new FrameLayout.LayoutParams(
            dp(sizeDp), dp(sizeDp), Gravity.CENTER));
        Ring ring = new Ring();
        // The ring is 6 dp larger than the avatar, so with the 2 dp inset in Ring.onDraw its 3 dp
        // stroke sits just outside the image.
        host.addView(ring, new FrameLayout.LayoutParams(
            dp(sizeDp + 6), dp(sizeDp + 6), Gravity.CENTER));
        ring.setVisibility(View.INVISIBLE);
        // These are single-slot and shared lists so the click listener, the expire runnable and
        // the snapshot callback can all update them. active is the newest live item, the last one
        // after Item.all sorts by creation time.
        Item[] active = new Item[1];
        List<Item> liveItems = new ArrayList<>();
        // Expiry is checked again at tap time because the expire timer can run late. A tap on a
        // just-expired status then falls through to the profile action.
        View.OnClickListener open = ignored -> {
            if (active[0] != null && active[0].expires > System.currentTimeMillis()) {
                showViewer(active[0], visibleName.get());
            } else if (viewProfile != null) {
                viewProfile.run();
            }
        };
        image.setOnClickListener(open);
        host.setOnClickListener(open);
        // The frame is hidden from accessibility, so screen readers announce only the image, whose
        // description switches between profile photo and watch status.
        host.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Basılı tutma her zaman normal profil eylemini açar.
        if (viewProfile != null) {
            image.setOnLongClickListener(ignored -> {
                viewProfile.run();
                return true;
            });
        }
        // Owners get a small "+" badge in the bottom-end corner that opens the media chooser,
        // while the rest of the avatar keeps its normal tap behaviour.
        if (ownerMode) {
            TextView add = text("+", 22, theme().onAccent, true);
            add.setGravity(Gravity.CENTER);
            add.setBackground(RiderStyle.rounded(activity, theme().accent, 15));
            add.setContentDescription(RiderLanguage.t("Anlık ekle"));
            add.setOnClickListener(ignored -> chooseMedia());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(30), dp(30), Gravity.END | Gravity.BOTTOM);
            lp.rightMargin = dp(2);
            lp.bottomMargin = dp(2);
            host.addView(add, lp);
        }
        // The database subscription lives only while the frame is attached. Detaching removes it
        // and the timer, and attaching again subscribes again.
        host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            OracleDatabase.ListenerRegistration listener;
            // Drops expired items, shows the newest one left, and reschedules itself for that
            // item's expiry. Example: A (older, expires at 100) and B (newer, expires at 50). The
            // timer fires at 50, B is removed, A becomes active, and the next run is set for 100.
            final Runnable expire = new Runnable() {
                @Override
                public void run() {
                    liveItems.removeIf(item -> item.expires <= System.currentTimeMillis());
                    active[0] = liveItems.isEmpty() ? null
                        : liveItems.get(liveItems.size() - 1);
                    ring.bind(active[0]);
                    ring.setVisibility(active[0] == null
                        ? View.INVISIBLE : View.VISIBLE);
                    image.setContentDescription(RiderLanguage.t(active[0] == null
                        ? "Profil fotoğrafı" : "Anlık izle"));
                    if (active[0] != null) {
                        // The delay is held at 1 ms or more so an expiry already in the past still
                        // schedules a prompt run instead of a negative delay.
                        main.postDelayed(this, Math.max(1, active[0].expires
                            - System.currentTimeMillis()));
                    }
                }
            };
            @Override public void onViewAttachedToWindow(View ignored) {
                // On reattach, a stale active item is cleared at once rather than shown until the
                // first snapshot arrives.
                if (active[0] != null
                    && active[0].expires <= System.currentTimeMillis()) {
                    expire.run();
                }
                // Each snapshot replaces the whole list. On failure the list stays empty, so the
                // ring hides and taps go to the profile action.
                listener = status(uid).addSnapshotListener((snapshot, failure) -> {
                    if (!host.isAttachedToWindow()) return;
                    // Any queued expire run is cancelled before a new one is scheduled, so at most
                    // one is pending per avatar.
                    main.removeCallbacks(expire);
                    liveItems.clear();
                    if (failure == null) liveItems.addAll(Item.all(snapshot));
                    active[0] = liveItems.isEmpty() ? null
                        : liveItems.get(liveItems.size() - 1);
                    ring.bind(active[0]);
                    ring.setVisibility(active[0] == null
                        ? View.INVISIBLE : View.VISIBLE);
                    image.setContentDescription(RiderLanguage.t(active[0] == null
                        ? "Profil fotoğrafı" : "Anlık izle"));
                    if (active[0] != null) {
                        main.postDelayed(expire, Math.max(1,
                            active[0].expires - System.currentTimeMillis()));
                    }
                });
            }
            @Override public void onViewDetachedFromWindow(View ignored) {
                if (listener != null) listener.remove();
                listener = null;
                main.removeCallbacks(expire);
            }
        });
        return host;
    }

    private SharedPreferences seenStatuses() {
        return activity.getSharedPreferences(RING_PREFS, Context.MODE_PRIVATE);
    }

    // Görüntüleyen başına görülme anahtarı; değeri anlığın bitiş zamanıdır.
    private String seenKey(String uid, Item item) {
        return uid + ":" + item.id;
    }

    // Aynı bitiş zamanı zaten kayıtlıysa yazmaz; yazarken süresi geçmiş
    // kayıtları da temizler ve halkaları yeniden çizer.
    private void markSeen(String uid, Item item) {
        // Returns early when the stored value already equals this item's expiry. A missing key
        // reads as 0, which never equals a real expiry, so the first view always writes.
        if (seenStatuses().getLong(seenKey(uid, item), 0) == item.expires) return;
        SharedPreferences.Editor editor = seenStatuses().edit();
        // Any stored Long at or before now belongs to a status that has already expired and is
        // removed. Example: a key whose value is one minute ago is dropped, and one that expires
        // in an hour stays.
        for (Map.Entry<String, ?> entry :
            seenStatuses().getAll().entrySet()) {
            if (entry.getValue() instanceof Long
                && (Long) entry.getValue() <= System.currentTimeMillis()) {
                editor.remove(entry.getKey());
            }
        }
        editor.putLong(seenKey(uid, item), item.expires).apply();
        // Rings read seen state only in onDraw, so they must be invalidated to turn grey.
        for (Ring ring : rings) ring.invalidate();
    }

    /**
     * Whole minutes, truncated and clamped at zero. Example: 150000 ms gives 2, so "2 dk önce";
     * 3700000 ms gives 61 minutes, shown as "1 sa önce"; a negative elapsed time (clock skew)
     * gives "Az önce".
     */
    private String age(long elapsed) {
        long minutes = Math.max(0, elapsed / MINUTE);
        if (minutes == 0) return RiderLanguage.t("Az önce");
        if (minutes < 60) return minutes
            + RiderLanguage.t(" dk önce");
        return minutes / 60 + RiderLanguage.t(" sa önce");
    }

    private void setAvatar(
        ImageView image,
        OracleDatabase.DocumentSnapshot profile,
        String fallback
    ) {
        // The placeholder is set first so the avatar shows something if the profile has no photo
        // or the thumbnail never binds.
        placeholder(image, fallback);
        RiderAvatarThumbnails.bind(image,
            profile.getString("photoBase64"));
    }

    /**
     * Accent buttons use the accent fill with onAccent text, and the others use the control fill
     * with ink text.
     */
    private Button button(String label, boolean accent, Runnable action) {
        RiderStyle.Theme palette = theme();
        int fill = accent ? palette.accent : palette.control;
        Button button = new Button(activity);
        button.setText(label);
        RiderStyle.Theme secondary = theme();
        RiderStyle.button(button, fill, accent ? secondary.onAccent
            : secondary.ink);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /* ─────────────────────── Ana sayfa şeridi ─────────────────────────── */

    /**
     * Ana sayfanın üstündeki anlık şeridi: kendi kutucuğun ve aktif anlığı olan
     * arkadaşlar. Önbellekteki şerit hemen gösterilir, sonra sunucudan tazelenir.
     */
    void homeStrip(LinearLayout authenticatedContent) {
        // The screen version is captured up front. Every later callback passes it to homeCurrent,
        // so results that arrive after the user leaves this screen are ignored.
        String uid = viewerUid();
        int version = host.currentScreenVersion();
        // Nothing is built for a signed-out user or while riderMode is on.
        if (uid == null || host.riderMode) return;
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(row);
        host.addSectionContent(authenticatedContent, scroll);
        Button add = host.designAction("+", this::chooseMedia);
        add.setContentDescription(RiderLanguage.str(R.string.rc_home_add_status));
        // The own tile shows either the "+" add button (no live own status) or the own avatar with
        // a ring. paintOwnAvatar rebuilds it from ownItems each time.
        FrameLayout ownTile = new FrameLayout(activity);
        List<Item> ownItems = new ArrayList<>();
        ImageView ownAvatar = new ImageView(activity);
        ownAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ownAvatar.setBackground(RiderStyle.rounded(activity, theme().accentSoft, 50));
        ownAvatar.setClipToOutline(true);
        host.displayOwnAvatar(ownAvatar);
        // A lambda cannot refer to itself, so this slot lets paintOwnAvatar repost itself for the
        // next expiry.
        Runnable[] paintOwn = new Runnable[1];
        Runnable paintOwnAvatar = () -> {
            // A stale screen or a detached row stops the repaint chain here, because nothing is
            // reposted after this return.
            if (!homeCurrent(uid, version) || !row.isAttachedToWindow()) return;
            ownItems.removeIf(item -> item.expires <= System.currentTimeMillis());
            ownTile.removeAllViews();
            if (ownItems.isEmpty()) {
                ownTile.setOnClickListener(null);
                ownTile.setOnLongClickListener(null);
                ownTile.addView(add, new FrameLayout.LayoutParams(
                    dp(48), dp(48), Gravity.CENTER));
                return;
            }
            ownTile.addView(ownAvatar, new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.CENTER));
            Ring ring = new Ring();
            // The ring is bound to the newest own item, and its seen colour follows that one.
            ring.bind(ownItems.get(ownItems.size() - 1));
            ownTile.addView(ring, new FrameLayout.LayoutParams(
                dp(54), dp(54), Gravity.CENTER));
            // showViewer uses the item only for its owner. It re-fetches the document and opens
            // from the first item.
            ownTile.setOnClickListener(ignored -> showViewer(
                ownItems.get(0), host.username));
            ownTile.setOnLongClickListener(ignored -> { chooseMedia(); return true; });
            ownAvatar.setContentDescription(RiderLanguage.t("Anlıklarım"));
            ownTile.setContentDescription(RiderLanguage.t("Anlıklarım"));
            // The next repaint is set for the soonest expiry, so each own status drops off on
            // time. Example: expiries in 3 and 10 minutes repaint at 3 minutes, then the one
            // remaining schedules 10.
            long nextExpiry = ownItems.stream().mapToLong(item -> item.expires).min().orElse(0);
            main.postDelayed(paintOwn[0], Math.max(1, nextExpiry - System.currentTimeMillis()));
        };
        paintOwn[0] = paintOwnAvatar;
        // The add button is shown until the first snapshot arrives.
        ownTile.addView(add, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        ownTile.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            OracleDatabase.ListenerRegistration listener;
            // Guarded so repeated attach events do not stack a second listener.
            void subscribe() {
                if (listener != null) return;
                listener = status(uid).addSnapshotListener((snapshot, failure) -> {
                    // Failed snapshots are ignored, and the last painted state stays.
                    if (!homeCurrent(uid, version) || failure != null) return;
                    // Clears any queued repaint, since the fresh snapshot triggers its own
                    // repaint.
                    main.removeCallbacks(paintOwnAvatar);
                    ownItems.clear();
                    ownItems.addAll(Item.all(snapshot));
                    paintOwnAvatar.run();
                });
            }

            void stop() {
                if (listener != null) { listener.remove(); listener = null; }
                main.removeCallbacks(paintOwnAvatar);
            }

            @Override public void onViewAttachedToWindow(View ignored) { subscribe(); }

            @Override public void onViewDetachedFromWindow(View ignored) { stop(); }
        });
        LinearLayout own = host.column(0, 2);
        own.setGravity(Gravity.CENTER);
        own.addView(ownTile, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView ownLabel = host.polishedText(RiderLanguage.str(R.string.rc_home_self_status),
            11, theme().ink, false);
        ownLabel.setGravity(Gravity.CENTER);
        ownLabel.setSingleLine(true);
        own.addView(ownLabel, new LinearLayout.LayoutParams(-1, -2));
        row.addView(own, new LinearLayout.LayoutParams(dp(72), -2));
        // Cached entries are filtered by expiry before being shown. Passing hadCache makes the
        // refresh wait for all peers before replacing this view.
        List<StripEntry> cached = STRIP_CACHE.get(uid);
        if (cached != null) {
            List<StripEntry> fresh = new ArrayList<>();
            for (StripEntry entry : cached) if (entry.item.expires > System.currentTimeMillis()) fresh.add(entry);
            applyStrip(row, fresh);
        }
        refreshStrip(row, uid, version, cached != null);
    }

    /**
     * All four conditions must hold: same signed-in uid, same screen version, not in riderMode,
     * and the screen resumed. Otherwise the callback drops its result.
     */
    private boolean homeCurrent(String uid, int version) {
        return uid.equals(viewerUid()) && host.onScreen(version)
            && !host.riderMode && host.isScreenResumed();
    }

    /**
     * Rebuilds only when the entry signatures change, so identical refreshes do not flicker.
     * Example: two entries give a tag like "p1|id1|Ann|123;p2|id2|Bo|0;", and the same list yields
     * the same tag and an early return.
     */
    private void applyStrip(LinearLayout row, List<StripEntry> entries) {
        StringBuilder signature = new StringBuilder();
        for (StripEntry entry : entries) signature.append(entry.sig()).append(';');
        if (signature.toString().equals(row.getTag())) return;
        row.setTag(signature.toString());
        // Child 0 is the own-status column added in homeStrip. Only the friend tiles after it are
        // replaced.
        if (row.getChildCount() > 1) {
            row.removeViews(1, row.getChildCount() - 1);
        }
        for (StripEntry entry : entries) addStripTile(row, entry);
    }

    private static final class StripEntry {
        final String peer;
        final String name;
        final String photo;
        final Item item;
        StripEntry(String peer, String name, String photo, Item item) {
            this.peer = peer; this.name = name; this.photo = photo;
            this.item = item;
        }
        /**
         * Uses the photo's hash rather than the full encoded string to keep signatures short. A
         * missing photo counts as 0.
         */
        String sig() {
            return peer + "|" + item.id + "|" + name + "|"
                + (photo == null ? 0 : photo.hashCode());
        }
    }

    /**
     * Each tile shows the friend's newest status ring and opens the viewer for that friend when
     * tapped.
     */
    private void addStripTile(LinearLayout row, StripEntry entry) {
        LinearLayout tile = host.column(0, 2);
        tile.setGravity(Gravity.CENTER);
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(RiderStyle.rounded(activity, theme().accentSoft, 50));
        avatar.setClipToOutline(true);
        placeholder(avatar, entry.name);
        RiderAvatarThumbnails.bind(avatar, entry.photo);
        FrameLayout ringHost = new FrameLayout(activity);
        ringHost.addView(avatar, new FrameLayout.LayoutParams(
            dp(48), dp(48), Gravity.CENTER));
        Ring ring = new Ring();
        ring.bind(entry.item);
        ringHost.addView(ring, new FrameLayout.LayoutParams(
            dp(54), dp(54), Gravity.CENTER));
        tile.addView(ringHost, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView label = host.polishedText(entry.name, 11, theme().ink, false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        tile.addView(label, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(dp(72), -2);
        lp.setMarginStart(dp(8));
        row.addView(tile, lp);
        tile.setOnClickListener(ignored ->
            showViewer(entry.item, entry.name));
    }

    /**
     * Loads friendships that contain uid, collects the other members, and for up to 50 peers
     * fetches their status document, then the profile for peers with a live status. Each result
     * fills the slot for its index, so the strip keeps friendship order whatever order the
     * requests finish in.
     */
    private void refreshStrip(
        LinearLayout row,
        String uid,
        int version,
        boolean hadCache
    ) {
        com.google.android.gms.tasks.Task<OracleDatabase.QuerySnapshot> friendsTask = db()
            .collection("friendships")
            .whereArrayContains("members", uid).get();
        friendsTask.addOnSuccessListener(friends -> {
            if (!homeCurrent(uid, version)) return;
            // A LinkedHashSet drops peers that appear in more than one friendship and keeps
            // first-seen order. The viewer's own uid is skipped.
            Set<String> peers = new LinkedHashSet<>();
            for (OracleDatabase.DocumentSnapshot pairing : friends
                .getDocuments()) {
                Object members = pairing.get("members");
                if (members instanceof List) {
                    for (Object member : (List<?>) members) {
                        if (member instanceof String
                            && !uid.equals((String) member)) {
                            peers.add((String) member);
                        }
                    }
                }
            }
            List<String> peerList = new ArrayList<>(peers);
            // Only the first 50 peers are queried. Anyone past that is left out of the strip.
            int limit = Math.min(50, peerList.size());
            // With no friends, the cache is set to an empty list and any old tiles are cleared.
            if (limit == 0) {
                STRIP_CACHE.put(uid, new ArrayList<>());
                applyStrip(row, new ArrayList<>());
                return;
            }
            StripEntry[] slots = new StripEntry[limit];
            // Counts peers whose requests are still open. Every peer path calls settle exactly
            // once: no live item, profile loaded, profile failed, or status failed.
            int[] outstanding = {limit};
            for (int index = 0; index < limit; index++) {
                final int slot = index;
                String peer = peerList.get(index);
                // Önbellek varsa şerit yalnız bütün istekler bittiğinde yenilenir.
                Runnable settle = () -> {
                    // The counter drops before the screen check, so it stays right even if the
                    // screen changed.
                    outstanding[0]--;
                    if (!homeCurrent(uid, version)) return;
                    boolean lastSettlement = outstanding[0] == 0;
                    // Without a cache, every settlement repaints progressively. Example: with 3
                    // peers and no cache applyStrip runs three times, and with a cache it runs
                    // only on the third.
                    if (hadCache && !lastSettlement) return;
                    List<StripEntry> result = new ArrayList<>();
                    for (StripEntry entry : slots) {
                        if (entry != null) result.add(entry);
                    }
                    applyStrip(row, result);
                    // Only the complete result is cached. A partial strip shown along the way is
                    // not saved.
                    if (lastSettlement) STRIP_CACHE.put(uid, result);
                };
                com.google.android.gms.tasks.Task<OracleDatabase.DocumentSnapshot> statusFetch =
                    status(peer).get();
                statusFetch.addOnSuccessListener(document -> {
                    Item item = Item.from(document);
                    // Peers without a live status leave their slot null, and the slot is skipped
                    // when the result list is built.
                    if (item == null) { settle.run(); return; }
                    com.google.android.gms.tasks.Task<OracleDatabase.DocumentSnapshot> profileFetch =
                        db().collection("publicProfiles").document(peer)
                            .getForDisplay();
                    profileFetch.addOnSuccessListener(profile -> {
                        String name = profile.getString("username");
                        // Profiles without a username show as "RiderChat".
                        if (name == null) name = "RiderChat";
                        slots[slot] = new StripEntry(peer, name,
                            profile.getString("photoBase64"), item);
                        settle.run();
                    }).addOnFailureListener(failure -> settle.run());
                }).addOnFailureListener(failure -> settle.run());
            }
        });
    }

    /* ─────────────────────── Ekleme ───────────────────────────────────── */

    private void chooseMedia() {
        host.showThemedChoices("Anlık ekle", new String[] {
            "Kamerayla fotoğraf çek", "Kamerayla video çek",
            "Galeriden fotoğraf seç", "Galeriden video seç"
        }, new int[]{7, 8, 35, 8}, -1, true, index -> {
            // Choice 0 is a camera photo, 1 a camera video, 3 a gallery video through the video
            // editor, and 2 falls to the image picker below.
            if (index == 0) requestCameraAndCapture(false);
            else if (index == 1) requestCameraAndCapture(true);
            else if (index == 3) RiderVideoEditor.pick(host, PICK_VIDEO);
            else {
                // A chooser over ACTION_GET_CONTENT for openable images. Its result returns as
                // PICK_PHOTO.
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*");
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                host.startActivityForResult(
                    Intent.createChooser(picker, "Fotoğraf seç"), PICK_PHOTO);
            }
        });
    }

    /**
     * Kamera izni varsa doğrudan çekime geçer; yoksa izni ister ve istenen
     * çekim türünü izin cevabına kadar saklar.
     */
    private void requestCameraAndCapture(boolean video) {
        if (host == null) return;
        if (host.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            launchCameraCapture(video);
            return;
        }
        pendingCameraVideo = video;
        host.requestPermissions(new String[]{
            Manifest.permission.CAMERA}, CAMERA_PERMISSION);
    }

    /**
     * MainActivity izin cevabını buraya yönlendirir. Kamera isteği değilse
     * false döner.
     */
    boolean onPermissions(int requestCode, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION) return false;
        // An empty result array, for example after an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) launchCameraCapture(pendingCameraVideo);
        else message("Anlık çekmek için kamera izni gerekli.");
        return true;
    }

    /**
     * Sistem kamerasına, uygulama önbelleğindeki geçici dosyaya FileProvider
     * üzerinden yazdırır. Video çekimi 15 saniyeyle sınırlanır.
     */
    private void launchCameraCapture(boolean video) {
        // A non-null pending Uri means a capture is already waiting for its result, so a second
        // launch is ignored until handlePhotoResult clears it.
        if (host == null || pendingCameraUri != null) return;
        File captureDir = new File(host.getCacheDir(), "direct-chat-camera");
        File captureFile = null;
        try {
            if (!captureDir.isDirectory() && !captureDir.mkdirs()) {
                throw new IOException();
            }
            captureFile = File.createTempFile(
                video ? "status-video-" : "status-photo-",
                video ? ".mp4" : ".jpg", captureDir);
            // FileProvider.getUriForFile throws if this authority or directory is not set up for
            // the provider. That lands in the catch below, which cleans up and reports the
            // failure.
            Uri captureUri = FileProvider.getUriForFile(host,
                host.getPackageName() + ".direct-chat-photos", captureFile);
            Intent camera = new Intent(video
                ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (video) camera.putExtra(
                MediaStore.EXTRA_DURATION_LIMIT, 15);
            // Setting the Uri as ClipData as well as EXTRA_OUTPUT lets the read and write grant
            // flags reach the camera app.
            camera.setClipData(ClipData.newRawUri("RiderChat", captureUri));
            // The pending fields are set only after everything that can throw has succeeded, so a
            // failure leaves them null.
            pendingCameraFile = captureFile;
            pendingCameraUri = captureUri;
            host.startActivityForResult(camera, video
                ? CAPTURE_VIDEO : CAPTURE_PHOTO);
        } catch (Exception ignored) {
            pendingCameraUri = null;
            pendingCameraFile = null;
            if (captureFile != null) captureFile.delete();
            message("Kamera açılamadı.");
        }
    }

    /**
     * Returns false for request codes it does not own, so the caller can pass the result on.
     * Otherwise it always returns true, even for cancelled or failed results.
     */
    boolean handlePhotoResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_PHOTO && requestCode != PICK_VIDEO
            && requestCode != CAPTURE_PHOTO
            && requestCode != CAPTURE_VIDEO) return false;
        // The uid at result time. Each later step compares against it, so a sign-out or account
        // switch while decoding or editing drops the result.
        String started = viewerUid();
        Uri capturedUri = pendingCameraUri;
        File capturedFile = pendingCameraFile;
        // For camera results the pending state is cleared and the temporary Uri grant revoked,
        // whatever the result code, so the next capture can launch.
        if (requestCode == CAPTURE_PHOTO || requestCode == CAPTURE_VIDEO) {
            pendingCameraUri = null;
            pendingCameraFile = null;
            if (capturedUri != null && host != null) {
                host.revokeUriPermission(capturedUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        if (started == null || resultCode != Activity.RESULT_OK) {
            if (capturedFile != null) capturedFile.delete();
            return true;
        }
        // Camera results use the Uri the camera returns if it gives one, else the file Uri handed
        // to it. Gallery picks use only the returned data Uri.
        Uri source = requestCode == CAPTURE_PHOTO
            || requestCode == CAPTURE_VIDEO
            ? (data == null || data.getData() == null
                ? capturedUri : data.getData())
            : data == null ? null : data.getData();
        if (source == null) {
            if (capturedFile != null) capturedFile.delete();
            return true;
        }
        // Videos go through the editor with a 15-second limit and the duration picker. The
        // supplier lets the editor stop if the account, screen or activity changes, and the upload
        // reads cameraTtl when it runs, after any radio taps.
        if (requestCode == PICK_VIDEO || requestCode == CAPTURE_VIDEO) {
            int cameraPick = host.currentScreenVersion();
            int[] cameraTtl = {24};
            host.videoEditor.open(source, 15,
                "Paylaş", durationChoices(cameraTtl),
                () -> started.equals(viewerUid())
                    && host.onScreen(cameraPick)
                    && !activity.isFinishing() && !activity.isDestroyed(),
                (stagedFile, settleSuccess, settleFailure) ->
                    RiderStatusApi.uploadVideo(stagedFile, cameraTtl[0],
                        () -> {
                            settleSuccess.run();
                            if (started.equals(viewerUid())
                                && !activity.isDestroyed()) {
                                host.message("Anlık paylaşıldı.");
                            }
                        }, settleFailure));
            return true;
        }
        // Photos are decoded and compressed to WEBP at quality 90 on the media thread. The bitmap
        // and bytes then return to the main thread for the preview dialog.
        media.execute(() -> {
            try {
                Bitmap thumbnail = decodePhoto(host, source);
                if (thumbnail == null) throw new IOException();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (!thumbnail.compress(Bitmap.CompressFormat.WEBP, 90, stream))
                    throw new IOException();
                byte[] jpeg = stream.toByteArray();
                main.post(() -> {
                    if (!started.equals(viewerUid()) || activity.isDestroyed()
                        || activity.isFinishing()) return;
                    previewUpload(started, thumbnail, jpeg);
                });
            } catch (Exception decodeFailure) {
                main.post(() -> {
                    if (started.equals(viewerUid())) {
                        host.message("Dosya açılamadı.");
                    }
                });
            }
        });
        return true;
    }

    /**
     * Photos are capped at 1440 px on their longest edge unless the caller passes a different
     * limit.
     */
    static Bitmap decodePhoto(MainActivity host, Uri source) throws Exception {
        return decodePhoto(host, source, 1440);
    }

    static Bitmap decodePhoto(MainActivity host, Uri source,
                              int maximumEdge) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and later the decoder scales straight to the target size. Example:
            // 4000x3000 with a 1440 limit gives a ratio of 0.36, so 1440x1080. Smaller images keep
            // their size because the ratio is capped at 1.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                host.getContentResolver(), source),
                (decoder, info, sourceInfo) -> {
                int sourceWidth = info.getSize().getWidth();
                int sourceHeight = info.getSize().getHeight();
                float ratio = Math.min(1f, (float) maximumEdge
                    / Math.max(sourceWidth, sourceHeight));
                decoder.setTargetSize(Math.max(1, Math.round(sourceWidth * ratio)),
                    Math.max(1, Math.round(sourceHeight * ratio)));
                // Requests a software-backed bitmap rather than a hardware one.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        }
        // ImageDecoder olmayan sürümlerde önce yalnız boyut okunur, sonra
        // en uzun kenar sınıra inene dek 2'nin katlarıyla örneklenir.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream inputBounds =
            host.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(inputBounds, null, bounds);
        }
        // An unreadable image returns null, and the photo caller turns that into a failure
        // message.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longest edge fits. Example: 4000 px with 1440 tries
        // 4000, then 2000, then stops at 1000 with inSampleSize 4, so the result can be well under
        // the limit.
        while (Math.max(bounds.outWidth, bounds.outHeight)
            / bounds.inSampleSize > maximumEdge) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        // A second stream is opened because the bounds pass has consumed the first.
        try (InputStream inputPixels =
            host.getContentResolver().openInputStream(source)) {
            return BitmapFactory.decodeStream(inputPixels, null, bounds);
        }
    }

    /**
     * Shows a 12, 24 or 36 hour choice with 24 preselected, and each tap writes the hours into
     * ttlHours[0]. The RadioGroup is child 1 of the returned column, which previewUpload depends
     * on.
     */
    private LinearLayout durationChoices(int[] ttlHours) {
        LinearLayout choices = column(0, 4);
        choices.addView(text("Görünür kalacağı süre", 15,
            theme().ink, true));
        RadioGroup group = new RadioGroup(host);
        group.setOrientation(RadioGroup.HORIZONTAL);
        int[] hours = {12, 24, 36};
        for (int option : hours) {
            RadioButton radio = new RadioButton(
                RiderStyle.widgetContext(host));
            radio.setId(View.generateViewId());
            radio.setText(option + " saat");
            radio.setTextColor(theme().ink);
            radio.setButtonTintList(
                ColorStateList.valueOf(theme().accent));
            group.addView(radio, new RadioGroup.LayoutParams(
                0, -2, 1));
            if (option == 24)
                group.check(radio.getId());
            radio.setOnClickListener(ignored ->
                ttlHours[0] = option);
        }
        choices.addView(group);
        return choices;
    }

    private void previewUpload(
        String started,
        Bitmap thumbnail,
        byte[] payload
    ) {
        LinearLayout layout = column(16, 8);
        ImageView preview = new ImageView(activity);
        preview.setImageBitmap(thumbnail);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(preview, new LinearLayout.LayoutParams(-1, dp(184)));
        int[] ttlHours = {24};
        LinearLayout choices = durationChoices(ttlHours);
        layout.addView(choices);
        // Depends on durationChoices adding its title first and the RadioGroup second.
        RadioGroup choiceGroup = (RadioGroup) choices.getChildAt(1);
        TextView status = text("", 13, theme().muted, false);
        layout.addView(status);
        AlertDialog dialog = RiderStyle.dialog(activity)
            .setTitle(RiderLanguage.t("Anlık paylaş")).setView(layout)
            .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
            .setPositiveButton(RiderLanguage.t("Paylaş"), null).create();
        RiderStyle.show(dialog);
        // The buttons exist only after show(). Replacing the positive button's click listener here
        // keeps the dialog open during the upload instead of letting it dismiss on tap.
        Button upload = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        upload.setOnClickListener(ignored -> {
            if (!started.equals(viewerUid())) { dialog.dismiss(); return; }
            // Buttons, radios and cancel are locked while the upload runs. Success dismisses the
            // dialog, and failure unlocks them and shows the error text.
            upload.setEnabled(false); cancel.setEnabled(false);
            for (int index = 0; index < choiceGroup.getChildCount(); index++)
                choiceGroup.getChildAt(index).setEnabled(false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            status.setText(RiderLanguage.t("Yükleniyor ve hazırlanıyor…"));
            RiderStatusApi.uploadPhoto(payload, ttlHours[0], () -> {
                dialog.dismiss();
                if (started.equals(viewerUid()) && !activity.isDestroyed())
                    host.message("Anlık paylaşıldı.");
            }, failure -> {
                // If the dialog was already dismissed, the failure is ignored.
                if (!dialog.isShowing()) return;
                upload.setEnabled(true); cancel.setEnabled(true);
                for (int index = 0; index < choiceGroup.getChildCount(); index++)
                    choiceGroup.getChildAt(index).setEnabled(true);
                dialog.setCancelable(true);
                status.setText(failure);
            });
        });
    }

    void close() { if (viewer != null) viewer.dismiss(); }

    /**
     * shutdownNow interrupts any running decode, and the viewer closes first.
     */
    void destroy() { close(); media.shutdownNow(); }

    /* ─────────────────────── Görüntüleme & istatistik ─────────────────── */

    private void showViewer(Item selected, String name) {
        String viewerUid = viewerUid();
        // A Viewing is built only for a signed-in user and a live activity.
        if (viewerUid == null || activity.isDestroyed()) return;
        int screenVersion = host.currentScreenVersion();
        // Sahibin bütün aktif anlıkları tazelenmiş belgeden okunur ve ilkinden açılır.
        status(selected.owner).get().addOnSuccessListener(document -> {
            // The fetch can return late. It is dropped if the account changed, the activity was
            // destroyed, riderMode turned on, or the screen was left.
            if (!viewerUid.equals(viewerUid()) || activity.isDestroyed()
                || host.riderMode || !host.onScreen(screenVersion)) return;
            List<Item> acquired = Item.all(document);
            if (acquired.isEmpty()) { message("Bu anlık artık görünmüyor."); return; }
            openAt(acquired, 0, viewerUid, name);
        }).addOnFailureListener(failure -> message("Anlıklar yüklenemedi."));
    }

    private void openAt(
        List<Item> acquired,
        int requested,
        String viewerUid,
        String viewerName
    ) {
        // Indexes outside the list do nothing, so swiping past the first or last status leaves the
        // current viewer open.
        if (requested < 0 || requested >= acquired.size()
            || !viewerUid.equals(viewerUid())) return;
        if (acquired.get(requested).expires <= System.currentTimeMillis()) {
            message("Bu anlık artık görünmüyor."); return;
        }
        // The previous viewer is dismissed before the new one is built, so only one Viewing holds
        // a player and listeners at a time.
        close();
        new Viewing(acquired, requested, viewerUid, viewerName).show();
    }

    /** Anlık beğeni sıralaması; arkadaşlar veya genel kapsamda. */
    static void showLeaderboard(MainActivity host) {
        RiderStyle.Theme theme = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Anlık Beğenileri", dialog::dismiss);
        // The current tab's scope, read by load[0] each time it runs.
        String[] scope = {"friends"};
        LinearLayout listCard = host.column(0, 0);
        listCard.setBackground(RiderStyle.outlined(host, theme.surface, 16));
        ScrollView scroll = RiderPanels.boundedScroll(host, 420);
        scroll.addView(listCard);
        Runnable[] load = new Runnable[1];
        // The tabs are built before load[0] is assigned, so their callbacks check for null; each
        // tap rebuilds them with its tab selected (segmentedControl ignores taps on the index it
        // was built with) and reloads with the chosen scope.
        LinearLayout tabs = new LinearLayout(host);
        java.util.function.IntConsumer[] select = new java.util.function.IntConsumer[1];
        select[0] = chosen -> {
            scope[0] = chosen == 0 ? "friends" : "global";
            tabs.removeAllViews();
            tabs.addView(RiderNavigationController.segmentedControl(host, new String[]{"Arkadaşlar", "Genel"}, chosen,
                new Runnable[]{() -> select[0].accept(0), () -> select[0].accept(1)}), new LinearLayout.LayoutParams(-1, -2));
            if (load[0] != null) load[0].run();
        };
        select[0].accept(0);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(-1, -2);
        tabsLp.bottomMargin = host.dp(10);
        panel.addView(tabs, tabsLp);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // Clears the list, shows a loading line, and asks the status-likes service for the
        // leaderboard in the current scope.
        load[0] = () -> {
            listCard.removeAllViews();
            TextView loading = host.polishedText(RiderLanguage.t("Sıralama yükleniyor…"), 13,
                theme.muted, false);
            loading.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
            listCard.addView(loading);
            RiderAccountApi.request("status-likes", SocialApi.data(
                "action", "leaderboard", "scope", scope[0]), (response, failure) -> {
                    // Responses that arrive after the panel closes are ignored.
                    if (!dialog.isShowing()) return;
                    listCard.removeAllViews();
                    JSONArray entries = response == null ? null : response.optJSONArray("items");
                    // A failure shows its own message, and an empty or missing list shows the "no
                    // likes yet" text.
                    if (failure != null || entries == null || entries.length() == 0) {
                        TextView empty = host.polishedText(failure != null ? failure
                            : RiderLanguage.t("Henüz anlık beğenisi yok."), 13, theme.muted, false);
                        empty.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
                        listCard.addView(empty);
                        return;
                    }
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        if (entry == null) continue;
                        if (i > 0) RiderPanels.divider(host, listCard);
                        String peerUid = entry.optString("uid");
                        String peerName = entry.optString("name", "RiderChat");
                        String peerPhoto = entry.optString("photoBase64", "");
                        int likes = entry.optInt("count", 0);
                        LinearLayout row = new LinearLayout(host);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
                        // İlk üç sıra altın, gümüş ve bronz renkli rozet alır.
                        int rankFill = i == 0 ? 0xfff59e0b : i == 1 ? 0xff9ca3af
                            : i == 2 ? 0xffb45309 : theme.control;
                        int rankInk = i < 3 ? 0xffffffff : theme.muted;
                        TextView rank = host.polishedText(String.valueOf(i + 1), 12, rankInk, true);
                        rank.setGravity(Gravity.CENTER);
                        rank.setBackground(RiderStyle.rounded(host, rankFill, 13));
                        row.addView(rank, new LinearLayout.LayoutParams(host.dp(26), host.dp(26)));
                        ImageView avatar = new ImageView(host);
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setBackground(RiderStyle.rounded(host, theme.accentSoft, 18));
                        avatar.setClipToOutline(true);
                        // Rows without a photo keep only the tinted round background.
                        if (!peerPhoto.isEmpty()) RiderAvatarThumbnails.bind(avatar, peerPhoto);
                        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(
                            host.dp(36), host.dp(36));
                        avatarLp.setMarginStart(host.dp(10));
                        avatarLp.setMarginEnd(host.dp(10));
                        row.addView(avatar, avatarLp);
                        TextView nameLabel = host.polishedText(peerName, 14, theme.ink, true);
                        nameLabel.setSingleLine(true);
                        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(nameLabel, new LinearLayout.LayoutParams(0, -2, 1));
                        TextView pill = host.polishedText("❤️ " + likes, 12, 0xffffffff, true);
                        pill.setPadding(host.dp(10), host.dp(4), host.dp(10), host.dp(4));
                        pill.setBackground(RiderStyle.rounded(host, 0xffef4444, 14));
                        row.addView(pill);
                        // Tapping a row closes the panel and opens that member's profile.
                        row.setOnClickListener(ignored -> {
                            dialog.dismiss();
                            host.showMemberProfile(peerUid);
                        });
                        RiderStyle.applyAppleTap(row);
                        listCard.addView(row, new LinearLayout.LayoutParams(-1, -2));
                    }
                });
        };
        load[0].run();
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Holds the state for one opened status: the owner's item list at open time, the index shown,
     * listeners, the player and the viewer sheet. All of it is released in the dialog's dismiss
     * listener. Moving to another status builds a new Viewing through openAt.
     */
    private final class Viewing {
        private final List<Item> items;
        private final int index;
        private final Item item;
        private final String uid;
        private final String name;
        private final boolean own;
        /**
         * A new random id for each opening, sent with the view report.
         */
        private final String session = UUID.randomUUID().toString();
        private final Dialog dialog = RiderFullscreenMedia.createFullscreenDialog(
            host, false);
        private final FrameLayout surface = new FrameLayout(activity);
        /**
         * Viewer documents from the owner's snapshot listener. renderViewers reads them whenever
         * the sheet is open.
         */
        private final List<OracleDatabase.DocumentSnapshot> viewers = new ArrayList<>();
        private final Runnable expire = this::unavailable;
        // Görüntüleyen profilleri uid başına bir kez istenir ve saklanır.
        private final Map<String, com.google.android.gms.tasks.Task<OracleDatabase.DocumentSnapshot>>
            viewerProfiles = new HashMap<>();
        private ExoPlayer player;
        private OracleDatabase.ListenerRegistration views;
        private OracleDatabase.ListenerRegistration lifecycle;
        private Dialog sheet;
        private LinearLayout viewerRows;
        private ScrollView viewerScroll;
        private LinearLayout.LayoutParams surfaceSize;
        private int contentWidth;
        private int maxMediaHeight;
        /**
         * Set once a view has been reported for this opening, which stops later render callbacks
         * from reporting again.
         */
        private boolean counted;
        private boolean statusLiked;
        private TextView likeBtnRef;

        Viewing(List<Item> items, int index, String uid, String name) {
            this.items = new ArrayList<>(items);
            this.index = index;
            item = items.get(index);
            this.uid = uid;
            this.name = name;
            // own is true when the signed-in viewer owns the status. It decides between the owner
            // bar (views, add, delete) and the report menu plus like button.
            own = uid.equals(item.owner);
        }

        /**
         * Builds the layers, with the media surface and spinner under a top bar and, for owners, a
         * bottom bar. It then registers the cleanup, listeners and expiry timer, fetches an auth
         * token, and loads the photo or video into the surface.
         */
        void show() {
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.BLACK);
            surface.setBackgroundColor(Color.BLACK);
            root.addView(surface, new FrameLayout.LayoutParams(
                -1, -1));

            ProgressBar loading = new ProgressBar(activity);
            surface.addView(loading, new FrameLayout.LayoutParams(
                dp(36), dp(36), Gravity.CENTER));

            LinearLayout topBar = new LinearLayout(activity);
            topBar.setOrientation(LinearLayout.VERTICAL);
            topBar.setPadding(dp(12), dp(14), dp(12), dp(14));
            topBar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xaa000000, 0x00000000}));
            // Birden fazla anlık varsa ilerleme çubukları; açık olan ve öncekiler dolu.
            if (items.size() > 1) {
                LinearLayout progress = new LinearLayout(activity);
                progress.setPadding(0, 0, 0, dp(10));
                for (int current = 0; current < items.size(); current++) {
                    View segment = new View(activity);
                    segment.setBackground(RiderStyle.rounded(activity,
                        current <= index ? 0xffffffff : 0x55ffffff, 2));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp(3), 1);
                    if (current > 0) lp.setMarginStart(dp(4));
                    progress.addView(segment, lp);
                }
                topBar.addView(progress, new LinearLayout.LayoutParams(
                    -1, -2));
            }

            LinearLayout owner = new LinearLayout(activity);
            owner.setGravity(Gravity.CENTER_VERTICAL);
            ImageView avatar = new ImageView(activity);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setBackground(RiderStyle.rounded(activity, theme().accentSoft, 17));
            avatar.setClipToOutline(true);
            placeholder(avatar, name);
            LinearLayout.LayoutParams avatarSize = new LinearLayout.LayoutParams(
                dp(34), dp(34));
            avatarSize.setMarginEnd(dp(10));
            owner.addView(avatar, avatarSize);
            LinearLayout identity = column(0, 0);
            identity.addView(text(name, 16, 0xffffffff, true));
            // With several items the label adds the position, for example "· 2/3".
            TextView kind = text(RiderLanguage.t(item.video()
                ? "Video Anlığı" : "Fotoğraf Anlığı") + (items.size() > 1
                    ? " · " + (index + 1) + "/" + items.size() : ""), 12,
                0xffd1d1d6, false);
            identity.addView(kind);
            owner.addView(identity, new LinearLayout.LayoutParams(
                0, -2, 1));
            if (!own) {
                // Only non-owners get the options menu. Its single choice closes the viewer and
                // opens a report for this status.
                View menuBtn = RiderPanels.iconButton(host, 36, "Seçenekler",
                    0x55000000, 0xffffffff, () -> host.showThemedChoices(
                        "Seçenekler", new String[]{"Anlığı Şikâyet Et"},
                        new int[]{43}, 0, true, index2 -> {
                        dialog.dismiss();
                        RiderSocialTools.reportContent(host, "status",
                            item.owner, null, item.id);
                    }));
                owner.addView(menuBtn, new LinearLayout.LayoutParams(
                    dp(38), dp(38)));
            }
            topBar.addView(owner);
            root.addView(topBar, new FrameLayout.LayoutParams(
                -1, -2, Gravity.TOP));

            if (own) {
                LinearLayout ownerBar = new LinearLayout(activity);
                ownerBar.setOrientation(LinearLayout.VERTICAL);
                ownerBar.setPadding(dp(14), dp(14), dp(14), dp(22));
                ownerBar.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xbb000000, 0x00000000}));
                LinearLayout actions = new LinearLayout(activity);
                actions.setGravity(Gravity.CENTER_VERTICAL);
                Button count = host.polishedButton("👁  0 görüntüleyen",
                    0x991c1c1e, 0x991c1c1e, 0xffffffff, this::showViewers);
                count.setTextSize(12);
                actions.addView(count, new LinearLayout.LayoutParams(
                    0, dp(42), 1));
                // The add button shows only while the owner has fewer than 6 statuses.
                if (items.size() < 6) {
                    Button addMore = host.polishedButton("+  Ekle",
                        0xcc0a84ff, 0xcc0a84ff, 0xffffffff, () -> {
                        dialog.dismiss(); chooseMedia(); });
                    addMore.setTextSize(12);
                    LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                        dp(84), dp(42));
                    addLp.setMarginStart(dp(8));
                    actions.addView(addMore, addLp);
                }
                Button delete = host.polishedButton(RiderLanguage.t("Sil"),
                    0x99dc2626, 0x99dc2626, 0xffffffff, this::confirmDelete);
                delete.setTextSize(12);
                LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(
                    dp(64), dp(42));
                deleteLp.setMarginStart(dp(8));
                actions.addView(delete, deleteLp);
                ownerBar.addView(actions, new LinearLayout.LayoutParams(
                    -1, -2));
                root.addView(ownerBar, new FrameLayout.LayoutParams(
                    -1, -2, Gravity.BOTTOM));
                // Listens to this status's viewer records, newest view first. A failure shows a
                // generic label without a count.
                views = db().collection("riderStatusMedia").document(item.id)
                    .collection("viewers")
                    .orderBy("lastViewedAt", OracleDatabase.Query.Direction.DESCENDING)
                    .addSnapshotListener((snapshotSet, failure) -> {
                        if (!dialog.isShowing()) return;
                        if (failure != null || snapshotSet == null) {
                            count.setText(RiderLanguage.t("👁  Görüntüleyenler"));
                            return;
                        }
                        viewers.clear();
                        viewers.addAll(snapshotSet.getDocuments());
                        count.setText("👁  " + viewers.size()
                            + RiderLanguage.t(" görüntüleyen"));
                        renderViewers();
                    });
                // Rounds up to whole minutes and, past an hour, up to whole hours. Example: 90
                // seconds left gives 2, shown as "2 dk"; 125 minutes gives (125+59)/60 = 3, shown
                // as "3 sa".
                long remainingMinutes = Math.max(1,
                    (item.expires - System.currentTimeMillis() + MINUTE - 1) / MINUTE);
                kind.append(" · " + (remainingMinutes < 60
                    ? remainingMinutes + " dk" : (remainingMinutes + 59) / 60 + " sa")
                    + RiderLanguage.t(" kaldı"));
            }

            // All cleanup for this opening: timer, both listeners, any open sheet and the player.
            // viewer is cleared only if it still points here, because openAt may already have
            // stored the next viewer by the time this listener runs.
            dialog.setOnDismissListener(ignored -> {
                if (viewer == dialog) viewer = null;
                main.removeCallbacks(expire);
                if (lifecycle != null) lifecycle.remove();
                if (views != null) views.remove();
                if (sheet != null) sheet.dismiss();
                if (player != null) { player.release(); player = null; }
            });
            dialog.setContentView(root);
            dialog.show();
            viewer = dialog;
            db().collection("publicProfiles").document(item.owner)
                .getForDisplay().addOnSuccessListener(profile -> {
                    if (dialog.isShowing()) setAvatar(avatar, profile, name);
                });
            // Sunucudan gelen belgede bu anlık artık yoksa görüntüleyici kapanır.
            lifecycle = status(item.owner).addSnapshotListener(
                OracleDatabase.MetadataChanges.INCLUDE,
                (snapshotSet, failure) -> {
                    if (!dialog.isShowing()) return;
                    // Cached snapshots are skipped, so only a server-confirmed document that no
                    // longer has this id closes the viewer. A listener error closes it as well.
                    if (failure != null) unavailable();
                    else if (snapshotSet != null
                        && !snapshotSet.getMetadata().isFromCache()
                        && Item.all(snapshotSet).stream()
                        .noneMatch(keep -> item.id.equals(keep.id))) unavailable();
                });
            // Closes the viewer when the status expires while it is open.
            main.postDelayed(expire, Math.max(1,
                item.expires - System.currentTimeMillis()));
            // Media requests need a token. Videos stream with it as a header, and photos are
            // fetched and passed to displayPhoto.
            RiderStatusApi.auth(token -> {
                if (!dialog.isShowing() || !uid.equals(viewerUid())) return;
                if (item.video()) play(token);
                else RiderStatusApi.photo(item.owner, item.id, token,
                    this::displayPhoto, this::mediaError);
            }, this::mediaError);
        }

        private void resize(int width, int height) {}

        /**
         * Pinch zoom is clamped between 1x and 4x, and double tap toggles between 1x and 2.4x. At
         * 1x, swipes move between statuses or dismiss; above 1x, one finger pans. All state sits
         * in single-slot arrays shared by the detectors and the touch listener.
         */
        private void enableZoomAndCenter(View target) {
            float[] zoom = {1f};
            float[] x = {0}; float[] y = {0};
            float[] start = {0, 0};
            boolean[] sawSecond = {false};
            ScaleGestureDetector scaling = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(
                        ScaleGestureDetector detector
                    ) {
                        // Example: at 1.5x a pinch factor of 0.66 gives 0.99, which is clamped to
                        // 1 and snaps back to centre.
                        zoom[0] = Math.max(1f, Math.min(4f,
                            zoom[0] * detector.getScaleFactor()));
                        if (zoom[0] <= 1.02f) {
                            zoom[0] = 1f; x[0] = 0; y[0] = 0;
                        }
                        target.setScaleX(zoom[0]);
                        target.setScaleY(zoom[0]);
                        target.setTranslationX(x[0]);
                        target.setTranslationY(y[0]);
                        return true;
                    }
                });
            GestureDetector doubleTap = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        zoom[0] = zoom[0] > 1.05f ? 1f : 2.4f;
                        x[0] = 0; y[0] = 0;
                        target.animate().scaleX(zoom[0]).scaleY(zoom[0])
                            .translationX(0).translationY(0)
                            .setDuration(160).start();
                        return true;
                    }
                });
            float[] dragStart = {0, 0};
            boolean[] resyncPan = {false};
            target.setOnTouchListener((ignored, event) -> {
                // Each gesture records its starting point. sawSecond marks any multi-finger touch,
                // so releasing a pinch is never taken as a swipe.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    start[0] = event.getRawX();
                    start[1] = event.getRawY();
                    sawSecond[0] = false;
                }
                if (event.getPointerCount() > 1) sawSecond[0] = true;
                scaling.onTouchEvent(event);
                doubleTap.onTouchEvent(event);
                // Yakınlaştırılmamışken: yatay kaydırma sonraki/önceki anlığa
                // geçer, aşağı kaydırma görüntüleyiciyi kapatır.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && zoom[0] <= 1.02f && !sawSecond[0]) {
                    float gestureDx = event.getRawX() - start[0];
                    float gestureDy = event.getRawY() - start[1];
                    // A swipe needs more than 52 dp of horizontal travel and 1.4 times more
                    // horizontal than vertical movement. Example: dx of -80 dp and dy of 20 dp
                    // opens the next status; a positive dx opens the previous one.
                    if (Math.abs(gestureDx) > dp(52)
                        && Math.abs(gestureDx) > Math.abs(gestureDy) * 1.4f) {
                        openAt(items, index + (gestureDx < 0 ? 1 : -1), uid, name);
                        return true;
                    }
                    if (gestureDy > dp(90)
                        && Math.abs(gestureDy) > Math.abs(gestureDx) * 1.4f) {
                        dialog.dismiss(); return true;
                    }
                }
                // 280 ms içinde gelen ikinci tek parmak dokunuşu beğeniyi tetikler.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && event.getPointerCount() == 1) {
                    long downAt = SystemClock.uptimeMillis();
                    // A fixed view tag key holds the time of the last single-finger down.
                    Object previous = target.getTag(0x52434c4b);
                    if (previous instanceof Long && downAt
                        - (Long) previous < 280) {
                        // Resetting to 0 stops a third quick tap from counting as another double
                        // tap. The same double tap also toggles zoom through the GestureDetector.
                        target.setTag(0x52434c4b, 0L);
                        triggerDoubleTapLike();
                    } else {
                        target.setTag(0x52434c4b, downAt);
                    }
                }
                // Pan offsets build up in x and y and are applied as translation. Double tap and
                // snapping back to 1x reset them.
                if (zoom[0] > 1.02f) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        dragStart[0] = event.getRawX();
                        dragStart[1] = event.getRawY();
                        resyncPan[0] = false;
                    } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                        // The finger reported first may change, so the next move only re-reads
                        // the position.
                        resyncPan[0] = true;
                    } else if (event.getActionMasked()
                        == MotionEvent.ACTION_MOVE
                        && event.getPointerCount() == 1) {
                        if (!resyncPan[0]) {
                            x[0] += event.getRawX() - dragStart[0];
                            y[0] += event.getRawY() - dragStart[1];
                        }
                        resyncPan[0] = false;
                        dragStart[0] = event.getRawX();
                        dragStart[1] = event.getRawY();
                        target.setTranslationX(x[0]);
                        target.setTranslationY(y[0]);
                    }
                }
                // Every event is consumed, so touches on the media never reach views below it.
                return true;
            });
        }

        /**
         * A double tap only ever sets the like, never clears it. The heart grows in, settles, then
         * fades and removes itself from the surface.
         */
        private void triggerDoubleTapLike() {
            if (!statusLiked) toggleStatusLike(true);
            TextView heart = new TextView(activity);
            heart.setText("❤️");
            heart.setTextSize(64);
            heart.setGravity(Gravity.CENTER);
            heart.setScaleX(0.3f);
            heart.setScaleY(0.3f);
            heart.setAlpha(0f);
            surface.addView(heart, new FrameLayout.LayoutParams(
                -2, -2, Gravity.CENTER));
            surface.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
            heart.animate().alpha(1f).scaleX(1.2f).scaleY(1.2f)
                .setDuration(180)
                .withEndAction(() -> heart.animate().scaleX(1f).scaleY(1f)
                    .setDuration(120)
                    .withEndAction(() -> heart.animate().alpha(0f)
                        .scaleX(1.35f).scaleY(1.35f).setStartDelay(220)
                        .setDuration(240)
                        .withEndAction(() -> surface.removeView(heart))
                        .start())
                    .start())
                .start();
        }

        private void toggleStatusLike(boolean force) {
            if (own) return;
            // force=true always targets liked, and returns at once if already liked. force=false
            // flips the current state.
            boolean target = force ? true : !statusLiked;
            if (target == statusLiked && force) return;
            statusLiked = target;
            // The local like state is keyed by viewer, owner and status id. It is saved and shown
            // before the server request, and the request's response is ignored.
            String prefKey = uid + ":" + item.owner + ":" + item.id;
            activity.getSharedPreferences("riderchat_status_likes", Context.MODE_PRIVATE).edit()
                .putBoolean(prefKey, statusLiked).apply();
            if (likeBtnRef != null) {
                likeBtnRef.setText(RiderLanguage.t(statusLiked ? "❤️  Beğenildi" : "🤍  Beğen"));
                likeBtnRef.setBackground(RiderStyle.rounded(activity,
                    statusLiked ? 0xccdc2626 : 0x99000000, 18));
            }
            RiderAccountApi.request("status-likes", SocialApi.data(
                "action", "set", "targetUid", item.owner,
                "statusId", item.id, "liked", statusLiked), (response, failure) -> {});
        }

        /**
         * Called once per shown media, from displayPhoto or play. The button first shows the saved
         * local state, which the server answer can then overwrite.
         */
        private void addStatusLikeUi() {
            if (own) return;
            String prefKey = uid + ":" + item.owner + ":" + item.id;
            statusLiked = activity.getSharedPreferences("riderchat_status_likes", Context.MODE_PRIVATE)
                .getBoolean(prefKey, false);
            // Önce yerel kayıtla gösterilir, sonra sunucudaki durumla güncellenir.
            RiderAccountApi.request("status-likes", SocialApi.data(
                "action", "status", "targetUid", item.owner, "statusId", item.id), (response, failure) -> {
                    if (!dialog.isShowing() || failure != null || response == null) return;
                    statusLiked = response.optBoolean("liked", statusLiked);
                    activity.getSharedPreferences("riderchat_status_likes", Context.MODE_PRIVATE).edit()
                        .putBoolean(prefKey, statusLiked).apply();
                    if (likeBtnRef != null) {
                        likeBtnRef.setText(RiderLanguage.t(statusLiked ? "❤️  Beğenildi" : "🤍  Beğen"));
                        likeBtnRef.setBackground(RiderStyle.rounded(activity,
                            statusLiked ? 0xccdc2626 : 0x99000000, 18));
                    }
                });
            TextView likeBtn = new TextView(activity);
            likeBtn.setText(RiderLanguage.t(statusLiked ? "❤️  Beğenildi" : "🤍  Beğen"));
            likeBtn.setTextSize(13);
            likeBtn.setTextColor(0xffffffff);
            likeBtn.setGravity(Gravity.CENTER);
            likeBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
            likeBtn.setBackground(RiderStyle.rounded(activity,
                statusLiked ? 0xccdc2626 : 0x99000000, 18));
            likeBtn.setOnClickListener(ignored -> {
                ignored.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                toggleStatusLike(false);
            });
            likeBtnRef = likeBtn;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.END);
            lp.setMargins(dp(14), dp(12), dp(14), dp(26));
            surface.addView(likeBtn, lp);
        }

        private void displayPhoto(Bitmap bitmap) {
            if (!dialog.isShowing()) return;
            ImageView photo = new ImageView(activity);
            photo.setImageBitmap(bitmap);
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setContentDescription(
                RiderLanguage.t("Anlık fotoğrafı"));
            // Removes the spinner, and any earlier content, before the photo is added.
            surface.removeAllViews();
            surface.addView(photo, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
            enableZoomAndCenter(photo);
            addStatusLikeUi();
            resize(bitmap.getWidth(), bitmap.getHeight());
            // A rendered photo counts as seen and, for non-owners, as viewed.
            record(true);
        }

        private void play(String token) {
            player = new ExoPlayer.Builder(activity).build();
            // Videos start muted, and the sound button switches between volume 0 and 1.
            player.setVolume(0f);
            PlayerView view = new PlayerView(activity);
            view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            view.setControllerAutoShow(true);
            view.setPlayer(player);
            surface.removeAllViews();
            surface.addView(view, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
            enableZoomAndCenter(view);
            // Created with an empty action because the real listener below needs the sound button
            // itself.
            Button sound = button("Sessiz", false, () -> {});
            sound.setTextSize(11);
            sound.setPadding(0, 0, 0, 0);
            sound.setContentDescription(
                RiderLanguage.t("Sesi aç"));
            sound.setOnClickListener(ignored -> {
                if (player == null) return;
                // Volume 0 means muted, so this tap unmutes it.
                boolean muted = player.getVolume() == 0f;
                player.setVolume(muted ? 1f : 0f);
                sound.setText(muted ? RiderLanguage.t("Ses açık") : "Sessiz");
                sound.setContentDescription(muted ? "Sesi kapat" : RiderLanguage.t("Sesi aç"));
            });
            FrameLayout.LayoutParams soundLp = new FrameLayout.LayoutParams(
                dp(66), dp(36), Gravity.TOP | Gravity.END);
            soundLp.setMargins(dp(12), dp(82), dp(12), dp(12));
            surface.addView(sound, soundLp);
            // The same URL feeds the player and the download button.
            String mediaUrl = RiderStatusApi.url(item.owner, item.id) + "/media";
            Button save = button("İndir", false, () -> download.save(mediaUrl));
            save.setTextSize(11);
            save.setPadding(0, 0, 0, 0);
            save.setContentDescription("Videoyu indir");
            FrameLayout.LayoutParams saveLp = new FrameLayout.LayoutParams(
                dp(62), dp(36), Gravity.TOP | Gravity.START);
            saveLp.setMargins(dp(12), dp(82), dp(12), dp(12));
            surface.addView(save, saveLp);
            addStatusLikeUi();
            player.addListener(new Player.Listener() {
                // The first rendered frame counts as the view, not the start of loading.
                @Override public void onRenderedFirstFrame() { record(true); }
                @Override public void onVideoSizeChanged(VideoSize size) {
                    resize(size.width, size.height);
                }
                @Override public void onPlayerError(PlaybackException error) {
                    mediaError("Video açılamadı veya anlık kaldırıldı.");
                }
            });
            // Every HTTP request for the video carries the bearer token from RiderStatusApi.auth.
            DefaultHttpDataSource.Factory source =
                new DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(Collections.singletonMap(
                        "Authorization", RiderSecurity.bearer(token)));
            player.setMediaSource(new ProgressiveMediaSource.Factory(source)
                .createMediaSource(MediaItem.fromUri(mediaUrl)));
            player.prepare();
            player.play();
        }

        // İlk gösterimde görüldü olarak işaretler; başkasının anlığında görüntülemeyi
        // sunucuya bildirir ve ilk deneme başarısızsa bir kez daha dener.
        private void record(boolean rendered) {
            // A first render (rendered=true) marks the status seen and, for non-owners, reports
            // the view once. If that report fails, a retry runs 700 ms later with rendered=false:
            // it skips the seen mark and the counted guard, reports once more, and a second
            // failure is not retried.
            if (!dialog.isShowing() || !uid.equals(viewerUid())
                || (rendered && counted)) return;
            if (rendered) markSeen(uid, item);
            if (own) return;
            counted = true;
            RiderStatusApi.viewed(item.owner, item.id, session,
                () -> {}, failure -> {
                if (rendered) main.postDelayed(() -> record(false), 700L);
            });
        }

        private void mediaError(String publicMessage) {
            // Dismissing runs the central cleanup in the dismiss listener before the message is
            // shown.
            if (!dialog.isShowing()) return;
            dialog.dismiss();
            message(publicMessage);
        }

        private void unavailable() {
            mediaError("Bu anlık artık görünmüyor.");
        }

        /**
         * Stored in sheet so dismissing the viewer also closes the confirmation. A successful
         * delete closes the viewer, and a failure closes it with the error message.
         */
        private void confirmDelete() {
            AlertDialog confirmation = RiderStyle.dialog(activity)
                .setTitle(RiderLanguage.t("Anlığı sil"))
                .setMessage(RiderLanguage.t("Anlık arkadaşların için de kaldırılacak."))
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setPositiveButton(RiderLanguage.t("Sil"), (ignored, action) -> {
                    if (!uid.equals(viewerUid())) return;
                    RiderStatusApi.remove(item.owner, item.id,
                        () -> { dialog.dismiss(); message("Anlık silindi."); },
                        this::mediaError);
                }).create();
            sheet = confirmation;
            RiderStyle.show(confirmation);
        }

        /**
         * A bottom sheet listing viewers. While it is open, viewerRows and viewerScroll let
         * renderViewers refill it on each snapshot, and its dismiss clears them only if this is
         * still the current sheet.
         */
        private void showViewers() {
            LinearLayout layout = column(14, 14);
            layout.setBackground(RiderStyle.rounded(activity, theme().surface, 20));
            layout.addView(text("Görüntüleyenler", 19, theme().ink, true));
            viewerRows = column(0, 0);
            viewerScroll = new ScrollView(activity);
            viewerScroll.addView(viewerRows);
            layout.addView(viewerScroll, new LinearLayout.LayoutParams(-1, -2));
            Dialog floatingSheet = new Dialog(activity);
            layout.addView(button(RiderLanguage.t("Kapat"), false, floatingSheet::dismiss));
            floatingSheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            floatingSheet.setOnDismissListener(ignored -> {
                if (sheet == floatingSheet) {
                    sheet = null;
                    viewerRows = null;
                    viewerScroll = null;
                }
            });
            RiderPanels.showPanel(activity, floatingSheet, layout);
            sheet = floatingSheet;
            renderViewers();
            Window window = floatingSheet.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(-1, -2);
                window.setGravity(Gravity.BOTTOM);
                window.setDimAmount(0.25f);
            }
        }

        /**
         * Rebuilds every row for each viewer snapshot. Each row first shows a placeholder name, an
         * optional relative time, and a view count that defaults to 1, then fills in the name and
         * avatar once the profile loads.
         */
        private void renderViewers() {
            LinearLayout container = viewerRows;
            if (container == null || sheet == null || !sheet.isShowing()) return;
            viewerScroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewerScroll.requestLayout();
            container.removeAllViews();
            if (viewers.isEmpty()) {
                container.addView(text("Henüz görüntüleyen yok.", 14,
                    theme().muted, false));
                return;
            }
            for (OracleDatabase.DocumentSnapshot viewer : viewers) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView avatar = new ImageView(activity);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setBackground(RiderStyle.rounded(activity, theme().accentSoft, 17));
                avatar.setClipToOutline(true);
                placeholder(avatar, "?");
                LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dp(34), dp(34));
                avatarParams.setMarginEnd(dp(8));
                row.addView(avatar, avatarParams);
                LinearLayout identity = column(0, 0);
                TextView viewerName = text("RiderChat üyesi", 14,
                    theme().ink, true);
                identity.addView(viewerName);
                Date viewedAt = viewer.getDate("lastViewedAt");
                if (viewedAt != null) identity.addView(text(age(System.currentTimeMillis()
                    - viewedAt.getTime()), 12, theme().muted, false));
                row.addView(identity, new LinearLayout.LayoutParams(
                    0, -2, 1));
                Long count = viewer.getLong("count");
                row.addView(text((count == null ? 1 : count) + " kez", 14,
                    theme().accent, true));
                container.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
                com.google.android.gms.tasks.Task<OracleDatabase.DocumentSnapshot> prof =
                    viewerProfiles.get(viewer.getId());
                if (prof == null) {
                    prof = db().collection("publicProfiles").document(viewer.getId()).getForDisplay();
                    viewerProfiles.put(viewer.getId(), prof);
                }
                prof.addOnSuccessListener(document -> {
                    // A profile result is applied only while its row is still in the current list,
                    // so loads from a replaced list or a closed sheet are ignored.
                    if (viewerRows != container || row.getParent() != container) return;
                    String username = document.getString("username");
                    if (username != null && !username.trim().isEmpty()) viewerName.setText(username);
                    setAvatar(avatar, document, viewerName.getText().toString());
                });
            }
        }
    }

    /**
     * One status entry. owner is the id of the document it came from, and created and expires are
     * epoch milliseconds.
     */
    private static final class Item {
        final String owner;
        final String id;
        final String kind;
        final long created;
        final long expires;

        Item(String owner, String id, String kind, long created, long expires) {
            this.owner = owner;
            this.id = id;
            this.kind = kind;
            this.created = created;
            this.expires = expires;
        }

        boolean video() { return "video".equals(kind); }

        /**
         * Accepts a Firebase Timestamp, a Date or a plain number. Anything else gives 0, which
         * fails the created > 0 check in all().
         */
        static long time(Object value) {
            if (value instanceof Timestamp) return ((Timestamp) value).toDate().getTime();
            if (value instanceof Date) return ((Date) value).getTime();
            return value instanceof Number ? ((Number) value).longValue() : 0;
        }

        /**
         * Reads the items list, or the document's own fields when there is no list. It keeps only
         * entries with a 36-character id of lowercase hex and dashes, kind photo or video, a
         * positive creation time and a future expiry, then sorts oldest first so the last entry is
         * the newest.
         */
        static List<Item> all(OracleDatabase.DocumentSnapshot document) {
            List<Item> items = new ArrayList<>();
            if (document == null || !document.exists()) return items;
            Object value = document.get("items");
            if (value instanceof List) {
                for (Object entry : (List<?>) value) {
                    if (!(entry instanceof Map)) continue;
                    Map<?, ?> map = (Map<?, ?>) entry;
                    Object id = map.get("statusId");
                    Object kind = map.get("kind");
                    long created = time(map.get("createdAt"));
                    long expires = time(map.get("expiresAt"));
                    if (id instanceof String && ((String) id).matches("[0-9a-f-]{36}")
                        && ("photo".equals(kind) || "video".equals(kind))
                        && created > 0 && expires > System.currentTimeMillis()) {
                        items.add(new Item(document.getId(), (String) id,
                            (String) kind, created, expires));
                    }
                }
            } else {
                // `items` listesi yoksa belgenin kendisi tek kayıt olarak okunur.
                String id = document.getString("statusId");
                String kind = document.getString("kind");
                long created = time(document.get("createdAt"));
                long expires = time(document.get("expiresAt"));
                if (id != null && id.matches("[0-9a-f-]{36}")
                    && ("photo".equals(kind) || "video".equals(kind))
                    && created > 0 && expires > System.currentTimeMillis()) {
                    items.add(new Item(document.getId(), id, kind, created, expires));
                }
            }
            items.sort(Comparator.comparingLong(item -> item.created));
            return items;
        }

        /**
         * The newest live item, or null when none is live.
         */
        static Item from(OracleDatabase.DocumentSnapshot document) {
            List<Item> items = all(document);
            return items.isEmpty() ? null : items.get(items.size() - 1);
        }
    }

    /**
     * A stroked circle drawn around an avatar, coloured while the bound status is unseen and grey
     * once the viewer has seen it.
     */
    private final class Ring extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Item item;
        private SweepGradient colorful;

        void bind(Item next) { item = next; invalidate(); }

        Ring() {
            super(activity);
            rings.add(this);
            paint.setStyle(Paint.Style.STROKE);
            // The 3 dp stroke is centred on the radius. The 2 dp inset in onDraw keeps its outer
            // edge inside the view.
            paint.setStrokeWidth(dp(3));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onSizeChanged(
            int width, int height, int oldWidth, int oldHeight
        ) {
            if (width <= 0 || height <= 0) return;
            // Starting and ending the sweep on the accent colour lets the gradient meet itself
            // without a visible seam.
            colorful = new SweepGradient(width / 2f, height / 2f,
                new int[]{theme().accent, 0xffec299b, theme().accent}, null);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Reads the seen preference on every draw. The status counts as seen only while its
            // stored expiry is still in the future, so a missing key or an old value draws the
            // coloured ring.
            String viewerUid = viewerUid();
            // Görülmüş anlık gri, görülmemiş renkli halkayla çizilir.
            boolean seen = item != null && viewerUid != null
                && seenStatuses().getLong(seenKey(viewerUid, item), 0L)
                > System.currentTimeMillis();
            paint.setShader(seen ? null : colorful);
            paint.setColor(seen ? 0xff93939a : 0xffffffff);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) / 2f - dp(2), paint);
        }
    }
}
