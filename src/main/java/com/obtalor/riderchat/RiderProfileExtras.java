/*
 * Builds the profile header: a cover picture with a rounded outline, an avatar inside a ring,
 * optional Pro or premium artwork over both, and a text status chip. It also runs the cover
 * actions (pick, crop, compress, upload, remove), the status editor and the replies dialog. Cover
 * bitmaps are decoded one at a time on a shared single-thread executor. Static caches keyed by uid
 * let a newly built header show the last known cover and status before its database listeners
 * report. The host must call preloadOwnCover before hero so the signed-in user's cover can be
 * ready, and must pass its activity results to onActivityResult.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one host activity and database. The static caches and decoder are
 * shared by all instances, so a header built by any instance can reuse bitmaps and texts that
 * another instance loaded.
 */
final class RiderProfileExtras {
    /**
     * Request code passed by pickCoverPhoto to the picker and matched in onActivityResult, so that
     * only this class's picker results are consumed.
     */
    private static final int PICK_COVER = 0x2610;
    /**
     * Upper limit for an encoded cover. The compress loops try WebP qualities 90, 85 and so on
     * down to 50, nine attempts in all. If even quality 50 is larger than this, they give up with
     * an IOException.
     */
    private static final int MAX_COVER_BYTES = 750_000;
    /**
     * Filled by the status listener in hero and read when the next header for the same uid is
     * built. An entry is removed as soon as the listener sees that there is no text.
     */
    private static final Map<String, String> cachedStatusByUid = new ConcurrentHashMap<>();
    /**
     * Entries are added only in hero, when a bitmap is already known at build time, and removed
     * only when the user removes the cover. Snapshot updates replace the picture on screen but do
     * not refresh this map.
     */
    private static final Map<String, android.graphics.Bitmap> cachedCoverByUid = new ConcurrentHashMap<>();
    /**
     * A single thread, so cover decodes run one after another off the main thread, in the order
     * they were submitted.
     */
    private static final Executor COVER_DECODER = Executors.newSingleThreadExecutor();
    private final MainActivity host;
    private final OracleDatabase db;
    /**
     * The uid and task of the signed-in user's cover preload. The hero's snapshot listener
     * replaces the task with an already completed one whenever a newer own cover is decoded.
     */
    private String ownCoverUid;
    private Task<Bitmap> ownCover;

    RiderProfileExtras(MainActivity host, OracleDatabase db) { this.host = host; this.db = db; }
    /**
     * Turns alternating key and value arguments into a map. For example, fields("image", blob,
     * "updatedAt", ts) gives two entries. The argument count must be even, and every even position
     * must hold a String.
     */
    private static Map<String, Object> fields(Object... v) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < v.length; i += 2) m.put((String) v[i], v[i + 1]);
        return m;
    }
    private int dp(int value) { return host.dp(value); }
    /**
     * Cover and status documents are both keyed by the profile's uid, one document per user in
     * each collection.
     */
    private OracleDatabase.DocumentReference cover(String uid) { return db.collection("profileCovers").document(uid); }
    private OracleDatabase.DocumentReference status(String uid) { return db.collection("profileTextStatuses").document(uid); }
    /**
     * Returns early when a preload for the same uid is still running or has succeeded. A failed
     * preload, or a different uid, starts a new fetch. The fetch's result is decoded on
     * COVER_DECODER and gives null when the document has no image.
     */
    void preloadOwnCover(String uid) {
        if (uid.equals(ownCoverUid) && ownCover != null
                && (!ownCover.isComplete() || ownCover.isSuccessful())) return;
        ownCoverUid = uid;
        ownCover = cover(uid).get().onSuccessTask(COVER_DECODER, doc -> Tasks.forResult(decodeCover(doc)));
    }
    /**
     * Forgets the preload, so the next preloadOwnCover always fetches again.
     */
    void clearOwnCover() { ownCoverUid = null; ownCover = null; }
    /**
     * Returns null when there is no "image" blob. BitmapFactory also returns null for bytes it
     * cannot decode, so callers must treat null as "no cover".
     */
    private static Bitmap decodeCover(OracleDatabase.DocumentSnapshot document) {
        OracleDatabase.Blob blob = document.getBlob("image");
        if (blob == null) return null;
        byte[] bytes = blob.toBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Request body {"action":"get","userId":uid}, sent by hero to read the premium profile.
     */
    private static JSONObject premiumProfileGet(String uid) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "get");
            body.put("userId", uid);
        } catch (JSONException ignored) {}
        return body;
    }

    /**
     * Returns a FrameLayout holding every header layer. Database listeners are added when the
     * frame is attached to a window and removed when it is detached. Pro and premium lookups start
     * right away and repaint the layers when they answer.
     */
    View hero(String uid, View avatar, int avatarDp, View header, boolean own) {
        RiderStyle.Theme theme = RiderStyle.theme(host);
        float ydpi = host.getResources().getDisplayMetrics().ydpi;
        // Two millimetres in pixels: ydpi * 2 / 25.4. For example, ydpi 400 gives round(31.50) =
        // 31 px and oneMm = round(15.5) = 16 px. A ydpi outside 100–900 is not trusted and dp(13)
        // is used instead.
        int twoMm = (ydpi >= 100f && ydpi <= 900f)
                ? Math.round(ydpi * 2f / 25.4f) : dp(13);
        int oneMm = Math.max(1, Math.round(twoMm / 2f));
        // At ydpi 400 this is dp(215) + 93 + 16 px.
        int coverHeight = dp(215) + twoMm * 3 + oneMm;
        // Integer division: avatarDp 96 gives dp(24). The frame is made this much taller than the
        // cover, which leaves room below the cover for the bottom-aligned avatar ring.
        int portraitHelfOvershoot = dp(avatarDp / 4);
        FrameLayout frame = new FrameLayout(host);
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
                -1, coverHeight + portraitHelfOvershoot);
        // At ydpi 400 the margin is 31 - 16 = 15 px.
        fl.topMargin = twoMm - oneMm;
        frame.setLayoutParams(fl);
        ImageView cover = new ImageView(host);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setImageResource(R.drawable.rider_night_ride);
        cover.setContentDescription(RiderLanguage.t("Kapak fotoğrafını büyüt"));
        // Rounded rectangle inset 2dp on every side with a 20dp radius. Math.max keeps the
        // rectangle from inverting while the view is still unmeasured and its width is 0. Both the
        // cover and the shade use this outline.
        android.view.ViewOutlineProvider roundedCover = new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                int edge = dp(2);
                outline.setRoundRect(edge, edge,
                        Math.max(edge, view.getWidth() - edge),
                        Math.max(edge, view.getHeight() - edge), dp(20));
            }
        };
        cover.setOutlineProvider(roundedCover);
        cover.setClipToOutline(true);
        frame.addView(cover, new FrameLayout.LayoutParams(-1, coverHeight));
        // Starts or reuses the own preload so that a result which is already finished can be used
        // below without waiting.
        if (own) preloadOwnCover(uid);
        Task<Bitmap> preloadedCover = own ? ownCover : null;
        Bitmap cachedCover = cachedCoverByUid.get(uid);
        // The cache wins over the preload, and a preload counts only if it has already succeeded.
        // The value sits in a one-element array so that the callbacks below can replace it.
        Bitmap[] currentCover = {cachedCover != null ? cachedCover
                : preloadedCover != null && preloadedCover.isSuccessful() ? preloadedCover.getResult() : null};
        if (currentCover[0] != null) {
            // Caching the bitmap found here lets the next header for this uid show it at once.
            cachedCoverByUid.put(uid, currentCover[0]);
            cover.setImageBitmap(currentCover[0]);
        }
        // A dark gradient, from 0x99 alpha to fully clear over 68dp, sits behind the caller's
        // header row so the row stays readable over a bright cover.
        if (header != null) {
            View shade = new View(host);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0x99000000, 0x00000000}));
            shade.setOutlineProvider(roundedCover);
            shade.setClipToOutline(true);
            frame.addView(shade, new FrameLayout.LayoutParams(-1, dp(68)));
            FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(-1, dp(52));
            hl.setMargins(dp(12), dp(4), dp(6), 0);
            frame.addView(header, hl);
        }
        // The ring area is avatarDp + 42 square, at the bottom start of the frame. The
        // page-coloured disc inside it is avatarDp + 6, which leaves a 3dp edge around the avatar.
        // Its radius of half that size makes it a circle.
        FrameLayout frameRing = new FrameLayout(host);
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
                dp(avatarDp + 42), dp(avatarDp + 42), Gravity.BOTTOM | Gravity.START);
        rl.setMarginStart(dp(4));
        View ringInner = new View(host);
        ringInner.setBackground(RiderStyle.rounded(host, theme.page, (avatarDp + 6) / 2));
        frameRing.addView(ringInner, new FrameLayout.LayoutParams(
                dp(avatarDp + 6), dp(avatarDp + 6), Gravity.CENTER));
        frame.addView(frameRing, rl);
        FrameLayout.LayoutParams al = new FrameLayout.LayoutParams(
                dp(avatarDp), dp(avatarDp), Gravity.CENTER);
        frameRing.addView(avatar, al);
        // Lets the ring's children draw beyond their own bounds.
        frameRing.setClipChildren(false);
        // One-element holders for the Pro and premium state, changed by the async callbacks. Their
        // defaults are the same as the optString fallbacks used when a response omits a field.
        String[] proTheme = {"aurora_crystal"};
        String[] proFrame = {"classic"};
        boolean[] proActive = {false};
        boolean[] premiumActive = {false};
        String[] premiumStyle = {null};
        String[] premiumPattern = {"facets"};
        String[] premiumFrame = {"royal"};
        // Covers the cover area. paintFrames gives it artwork or clears it.
        FrameLayout frostFill = new FrameLayout(host);
        FrameLayout.LayoutParams ffilter = new FrameLayout.LayoutParams(-1, coverHeight);
        frame.addView(frostFill, ffilter);
        frostFill.setClickable(false);
        View frostSilhouette = new View(host);
        frostSilhouette.setClickable(false);
        frostSilhouette.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Fills the ring area at first. paintFrames shrinks it to the avatar size when Pro is
        // active.
        frameRing.addView(frostSilhouette, new FrameLayout.LayoutParams(-1, -1));
        avatar.bringToFront();
        // Redraws every overlay from the current state. Pro takes precedence over premium, and
        // artwork replaces the cover only while no cover photo is set. The bringToFront calls at
        // the end keep the avatar above the silhouette and keep the ring above frostFill.
        Runnable paintFrames = () -> {
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) frostSilhouette.getLayoutParams();
            if (proActive[0]) {
                String artworkKey = RiderProArt.resolve(proFrame[0], proTheme[0], premiumActive[0],
                        premiumStyle[0], premiumPattern[0], premiumFrame[0]);
                // Under Pro the silhouette is avatarDp + 5, just 1dp short of the 3dp disc edge on
                // each side, so it traces the avatar.
                lp.width = lp.height = dp(avatarDp + 5);
                lp.gravity = Gravity.CENTER;
                frostFill.setBackground(new RiderProFrame(host, artworkKey, false));
                frostSilhouette.setBackground(new RiderProFrame(host, artworkKey, true));
                // The Pro cover art is only shown while no cover photo is set.
                if (currentCover[0] == null) {
                    cover.setImageDrawable(RiderProFrame.cover(artworkKey, host));
                }
            } else {
                lp.height = -1;
                lp.width = -1;
                lp.gravity = Gravity.CENTER;
                if (currentCover[0] == null) {
                    if (premiumActive[0]) {
                        cover.setImageDrawable(RiderPremiumProfile.coverGradient(
                                premiumStyle[0], dp(20)));
                    } else cover.setImageResource(R.drawable.rider_night_ride);
                }
                if (premiumActive[0]) {
                    frostFill.setBackground(new RiderGemArtwork(premiumStyle[0], premiumPattern[0],
                            premiumFrame[0], false));
                    frostSilhouette.setBackground(new RiderGemArtwork(premiumStyle[0], premiumPattern[0],
                            premiumFrame[0], true));
                } else { frostFill.setBackground(null); frostSilhouette.setBackground(null); }
            }
            frostSilhouette.setLayoutParams(lp);
            if (proActive[0]) frostSilhouette.bringToFront();
            avatar.bringToFront();
            frame.bringChildToFront(frameRing);
        };
        // Opens the full-screen view with the photo if there is one. Otherwise it uses the Pro
        // cover art or the premium gradient. With neither, fallback is null and showCover uses the
        // default night-ride picture.
        cover.setOnClickListener(v -> {
            Drawable fallback = proActive[0] ? RiderProFrame.cover(RiderProArt.resolve(
                            proFrame[0], proTheme[0], premiumActive[0], premiumStyle[0], premiumPattern[0],
                            premiumFrame[0]), host)
                    : premiumActive[0] ? RiderPremiumProfile.coverGradient(premiumStyle[0], dp(20)) : null;
            showCover(uid, currentCover[0], fallback);
        });
        // Only an active premium result changes anything. A failure or an inactive result leaves
        // the default picture in place.
        RiderPremiumApi.profileRequest(premiumProfileGet(uid),
                (result, failure) -> {
                    if (failure == null && result != null && result.optBoolean("active")) {
                        premiumActive[0] = true;
                        premiumStyle[0] = result.optString("style", "rider");
                        premiumPattern[0] = result.optString("pattern", "facets");
                        premiumFrame[0] = result.optString("frame", "royal");
                        if (currentCover[0] == null) cover.setImageDrawable(RiderPremiumProfile.coverGradient(premiumStyle[0],
                                dp(20)));
                        paintFrames.run();
                    }
                });
        // An active Pro result turns on the Pro artwork. The expiresAt deadline, 0 when absent, is
        // handed to atExpiry, whose callback switches Pro off again and repaints.
        RiderProAccess.read(uid, false, (result, failure) -> {
                    if (failure == null && RiderProAccess.active(result)) {
                        proActive[0] = true;
                        proFrame[0] = result.optString("frame", "classic");
                        proTheme[0] = result.optString("theme", "aurora_crystal");
                        paintFrames.run();
                        long expiresAt = result.optLong("expiresAt", 0L);
                        RiderProAccess.atExpiry(frame, expiresAt, () -> {
                            proActive[0] = false; paintFrames.run();
                        });
                    }
                });
        // The button is 36dp square with its top at coverHeight - 46dp, so its bottom edge sits
        // 10dp above the bottom of the cover.
        if (own) {
            RiderNavIcon btn = RiderPanels.iconButton(host, 7,
                    "Kapak fotoğrafı seç veya değiştir", 0x66000000, Color.WHITE,
                    () -> coverActions(uid));
            btn.setBackground(RiderStyle.rounded(host, 0x66000000, 18));
            btn.setPadding(dp(8), dp(8), dp(8), dp(8));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP | Gravity.END);
            blp.topMargin = coverHeight - dp(46);
            blp.setMarginEnd(dp(12));
            frame.addView(btn, blp);
        }
        // The chip's slot is 38dp tall, starting 47dp above the cover bottom. Its start margin of
        // avatarDp + 34 keeps it clear of the ring. Its end margin of 54dp on the user's own
        // header leaves room for the 36dp button plus its 12dp margin.
        TextView status = host.polishedText("", 13, theme.ink, true);
        status.setMaxLines(2);
        status.setEllipsize(android.text.TextUtils.TruncateAt.END);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), dp(6), dp(8), dp(6));
        status.setBackground(RiderStyle.outlined(host, theme.surface, 14));
        FrameLayout statusSlot = new FrameLayout(host);
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(-1, dp(38), Gravity.TOP);
        sl.topMargin = coverHeight - dp(47);
        sl.setMarginStart(dp(avatarDp + 34));
        sl.setMarginEnd(dp(own ? 54 : 14));
        statusSlot.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        frame.addView(statusSlot, sl);
        // Only the owner sees the chip before any data arrives, so they have something to tap to
        // write a status. For other profiles the status listener shows it once a text exists.
        status.setVisibility(own ? View.VISIBLE : View.GONE);
        String cachedStatus = cachedStatusByUid.get(uid);
        // A cached empty string counts as no status and shows the default label.
        status.setText(cachedStatus == null || cachedStatus.isEmpty()
                ? RiderLanguage.t("Anlık") : cachedStatus);
        String[] activeStatusId = {null};
        String[] activeStatusText = {null};
        // With no active status, only the owner can act, and they get an empty editor. With a
        // status, anyone opens the replies. canClose is false here, so the dialog stays open after
        // a reply is sent.
        status.setOnClickListener(v -> {
            if (activeStatusId[0] == null) {
                if (own) editStatus(uid, "");
            } else showReplies(uid, activeStatusId[0], activeStatusText[0], own, false);
        });
        // Listeners live only while the frame is attached. coverRevision counts attaches, cover
        // snapshots and detaches, so a decode that finishes late can tell it has been overtaken.
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private OracleDatabase.ListenerRegistration statusListener;
            private OracleDatabase.ListenerRegistration coverListener;
            private int coverRevision;
            // A null bitmap means the cover was removed or never set. The fallback order is Pro
            // art (through paintFrames), then the premium gradient, then the default picture.
            private void displayCover(Bitmap bitmap) {
                currentCover[0] = bitmap;
                if (bitmap == null) {
                    if (proActive[0]) paintFrames.run();
                    else if (premiumStyle[0] != null) cover.setImageDrawable(
                            RiderPremiumProfile.coverGradient(premiumStyle[0], dp(20)));
                    else cover.setImageResource(R.drawable.rider_night_ride);
                } else cover.setImageBitmap(bitmap);
            }
            @Override public void onViewAttachedToWindow(View v) {
                // The revision is captured now. For example, attach makes it 1; if a snapshot
                // arrives first it becomes 2, and a preload that finishes afterwards sees 1 != 2
                // and is dropped. The uid check drops a result for a user who is no longer signed
                // in.
                int revision = ++coverRevision;
                if (preloadedCover != null && !preloadedCover.isComplete()) {
                    preloadedCover.addOnSuccessListener(bitmap -> {
                        if (frame.isAttachedToWindow() && revision == coverRevision
                                && uid.equals(host.myUid())) displayCover(bitmap);
                    });
                } else if (preloadedCover != null && preloadedCover.isSuccessful()
                        && uid.equals(host.myUid())) displayCover(preloadedCover.getResult());
                // Each snapshot claims a new revision and decodes on COVER_DECODER, so only the
                // newest decode is shown. On the own header the result also becomes ownCover,
                // which lets the next header skip the fetch.
                coverListener = cover(uid).addSnapshotListener((document, error) -> {
                    if (!frame.isAttachedToWindow() || error != null || document == null) return;
                    int version = ++coverRevision;
                    Tasks.call(COVER_DECODER, () -> decodeCover(document))
                            .addOnSuccessListener(bitmap -> {
                                if (frame.isAttachedToWindow() && version == coverRevision) {
                                    if (own && !uid.equals(host.myUid())) return;
                                    if (own) { ownCoverUid = uid;
                                        ownCover = Tasks.forResult(bitmap); }
                                    displayCover(bitmap);
                                }
                            });
                });
                // On error or a missing document both values become null. The text is read only
                // when a statusId exists. The cache follows the same result, and other users'
                // chips are hidden when there is no text.
                statusListener = status(uid).addSnapshotListener((document, error) -> {
                    if (!frame.isAttachedToWindow()) return;
                    activeStatusId[0] = error == null && document != null
                            ? document.getString("statusId") : null;
                    activeStatusText[0] = activeStatusId[0] != null
                            ? document.getString("text") : null;
                    if (activeStatusText[0] == null) cachedStatusByUid.remove(uid);
                    else cachedStatusByUid.put(uid, activeStatusText[0]);
                    status.setText(activeStatusText[0] == null
                            ? RiderLanguage.t("Anlık") : activeStatusText[0]);
                    status.setVisibility(activeStatusText[0] == null && !own ? View.GONE : View.VISIBLE);
                });
            }
            // Bumping the revision discards decodes that are still in flight. A later attach adds
            // fresh listeners.
            @Override public void onViewDetachedFromWindow(View v) {
                coverRevision++;
                if (coverListener != null) coverListener.remove();
                if (statusListener != null) statusListener.remove();
            }
        });
        return frame;
    }

    /**
     * Choice 0 opens the picker and any other choice removes the cover. The anchored dropdown
     * variant below sends the user's choice to the same handler.
     */
    void coverActions(String uid) {
        host.showThemedChoices(RiderLanguage.t("Kapak Fotoğrafı"),
                new String[] {"Seç / Değiştir", "Kaldır"},
                new int[] {7, 15}, 1, true, which -> handleCoverAction(uid, which));
    }

    void coverActions(String uid, View anchor) {
        RiderPanels.dropdown(host, anchor,
                new String[] {"Seç / Değiştir", "Kaldır"},
                new int[] {7, 15}, 1, which -> handleCoverAction(uid, which));
    }

    private void handleCoverAction(String uid, int which) {
        if (which == 0) pickCoverPhoto();
        else {
            // The cache entry is cleared before the delete, so a header built in the meantime does
            // not show the old bitmap. Headers that are attached learn of the change from their
            // snapshot listener.
            cachedCoverByUid.remove(uid);
            cover(uid).delete()
                    .addOnFailureListener(e -> host.message("Kapak kaldırılamadı."));
        }
    }
    /**
     * Tries the system photo-picker action first and falls back to ACTION_PICK. Both use
     * PICK_COVER. A message is shown only when neither action can be handled.
     */
    private void pickCoverPhoto() {
        try {
            host.startActivityForResult(new Intent("android.provider.action.PICK_IMAGES").setType("image/*"), PICK_COVER);
        } catch (ActivityNotFoundException ignored) {
            try { host.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_COVER);
            } catch (ActivityNotFoundException error) { host.message("Galeri veya Fotoğraflar uygulaması bulunamadı."); }
        }
    }
    /**
     * Returns false only for other request codes, so the host can route those elsewhere. A
     * cancelled pick, missing data or no signed-in user still counts as handled. The uid is
     * captured here and checked again before cropping and before upload, so a result that arrives
     * after a sign-out or an account switch is dropped.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request != PICK_COVER) return false;
        String uid = host.myUid();
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || uid == null) return true;
        new Thread(() -> {
            try {
                Bitmap source = RiderStatuses.decodePhoto(host, data.getData());
                if (source == null) throw new IOException();
                host.runOnUiThread(() -> {
                    if (!uid.equals(host.myUid())) return;
                    // The cropper is fixed at a 16:9 area. The crop callback compresses on a new
                    // thread to keep encoding off the UI thread.
                    PhotoCropper.open(host, "Kapak Fotoğrafı Alanını Seç", source, 16f / 9f, false,
                            cropped -> new Thread(() -> {
                                try {
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    // For example, if quality 90 gives 900,000 bytes the loop
                                    // tries 85, and it stops at the first size of 750,000 or less.
                                    for (int quality = 90; quality >= 50; quality -= 5) {
                                        output.reset();
                                        if (!cropped.compress(Bitmap.CompressFormat.WEBP, quality, output)) {
                                            throw new IOException();
                                        }
                                        if (output.size() <= MAX_COVER_BYTES) break;
                                    }
                                    if (output.size() > MAX_COVER_BYTES) throw new IOException();
                                    OracleDatabase.Blob blob = OracleDatabase.Blob.fromBytes(output.toByteArray());
                                    host.runOnUiThread(() -> {
                                        // The write must run on the UI thread with the uid still
                                        // current. The server timestamp is filled in by the
                                        // database.
                                        if (uid.equals(host.myUid()))
                                            cover(uid).set(fields("image", blob, "updatedAt", OracleDatabase.FieldValue.serverTimestamp()))
                                                .addOnFailureListener(e -> host.message("Kapak yüklenemedi."));
                                    });
                                } catch (Exception e) { host.runOnUiThread(() -> host.message("Kapak hazırlanamadı.")); }
                            }).start());
                });
            } catch (Exception e) { host.runOnUiThread(() -> host.message("Kapak fotoğrafı açılamadı.")); }
        }).start();
        return true;
    }

    /**
     * The same crop, compress and upload steps as onActivityResult, for a bitmap the caller
     * already holds. This path also confirms success with a message, and its worker thread has a
     * name.
     */
    void cropGalleryCover(String uid, Bitmap source) {
        if (!uid.equals(host.myUid())) return;
        PhotoCropper.open(host, "Kapak Fotoğrafı Alanını Seç", source, 16f / 9f, false,
                cropped -> new Thread(() -> {
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        for (int quality = 90; quality >= 50; quality -= 5) {
                            output.reset();
                            if (!cropped.compress(Bitmap.CompressFormat.WEBP, quality, output)) {
                                throw new IOException();
                            }
                            if (output.size() <= MAX_COVER_BYTES) break;
                        }
                        if (output.size() > MAX_COVER_BYTES) throw new IOException();
                        OracleDatabase.Blob blob =
                                OracleDatabase.Blob.fromBytes(output.toByteArray());
                        host.runOnUiThread(() -> {
                            if (uid.equals(host.myUid())) cover(uid).set(fields("image", blob,
                                "updatedAt", OracleDatabase.FieldValue.serverTimestamp()))
                                .addOnSuccessListener(v -> host.message("Kapak fotoğrafı güncellendi."))
                                .addOnFailureListener(e -> host.message("Kapak yüklenemedi."));
                        });
                    } catch (Exception e) {
                        host.runOnUiThread(() -> host.message("Kapak hazırlanamadı."));
                    }
                }, "RiderChat-gallery-cover").start());
    }

    /**
     * The real cover comes first, then a fallback that is a BitmapDrawable. Anything else, such as
     * a gradient, falls back to decoding the default resource. If that decode fails, nothing is
     * shown.
     */
    private void showCover(String uid, Bitmap cover, Drawable fallback) {
        android.graphics.Bitmap fullscreen = cover;
        if (fullscreen == null) {
            if (fallback instanceof android.graphics.drawable.BitmapDrawable) {
                fullscreen =
                        ((android.graphics.drawable.BitmapDrawable) fallback).getBitmap();
            } else {
                fullscreen = android.graphics.BitmapFactory.decodeResource(
                        host.getResources(), R.drawable.rider_night_ride);
            }
        }
        if (fullscreen == null) return;
        android.app.Dialog dialog = RiderFullscreenMedia.createFullscreenDialog(host, false);
        // The report option appears only for a real cover photo on someone else's profile, never
        // for fallback art or the user's own cover.
        View action = cover == null || uid.equals(host.myUid()) ? null
                : RiderPanels.iconButton(host, 36, "Seçenekler",
                        0x66000000, Color.WHITE, () -> host.showThemedChoices("Seçenekler",
                        new String[]{"Kapak Fotoğrafını Şikâyet Et"}, new int[]{43},
                        0, true, index -> {
                            dialog.dismiss();
                            RiderSocialTools.reportContent(host, "profile_cover",
                                    uid, null, null);
                        }));
        RiderFullscreenMedia.showPhoto(host, dialog, fullscreen, null, null, action, null, null);
        host.watchProfileAccess(dialog, uid);
    }

    /**
     * Text is capped at 100 characters. Each share writes a new random statusId, which points
     * replies at a fresh subcollection and closes any replies dialog open on the old id.
     */
    private void editStatus(String uid, String current) {
        EditText input = new EditText(host);
        RiderStyle.field(input);
        input.setHint(RiderLanguage.t("Kısa bir durum yaz…"));
        input.setText(current);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        AlertDialog dialog = RiderStyle.dialog(host)
                .setTitle(RiderLanguage.t("Yazılı durum")).setView(input)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setNeutralButton(RiderLanguage.t("Kaldır"), (d, which) ->
                        status(uid).delete().addOnFailureListener(e -> host.message("Durum kaldırılamadı.")))
                .setPositiveButton(RiderLanguage.t("Paylaş"), null).create();
        RiderStyle.show(dialog);
        // getButton returns buttons only after the dialog is shown. The click handler is set here
        // so that the dialog stays open on empty input or on a failed write.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) { input.setError("Bir durum yaz."); return; }
            v.setEnabled(false);
            status(uid).set(fields("statusId", UUID.randomUUID().toString(), "text", text,
                    "updatedAt", OracleDatabase.FieldValue.serverTimestamp()))
                    .addOnSuccessListener(unused -> dialog.dismiss())
                    .addOnFailureListener(e -> { v.setEnabled(true); host.message("Durum paylaşılamadı."); });
        });
        // Removal is offered only when there is an existing text to remove.
        if (current.isEmpty()) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    /**
     * Replies are stored at profileTextStatuses/{uid}/posts/{statusId}/replies, so every status id
     * has its own thread.
     */
    private OracleDatabase.CollectionReference replies(String uid, String statusId) {
        return status(uid).collection("posts").document(statusId).collection("replies");
    }

    /**
     * Shows a friend's status in an existing TextView, hidden unless the text is non-blank.
     * Tapping opens replies with canClose true. The caller must remove the returned registration.
     */
    OracleDatabase.ListenerRegistration bindFriendStatus(String uid, TextView view) {
        String[] activeId = {null};
        view.setVisibility(View.GONE);
        view.setOnClickListener(v -> {
            if (activeId[0] != null) {
                showReplies(uid, activeId[0], view.getText().toString(), false, true);
            }
        });
        OracleDatabase.EventListener<OracleDatabase.DocumentSnapshot> render = (snapshot, error) -> {
            String text = error == null && snapshot != null ? snapshot.getString("text") : null;
            activeId[0] = text == null || text.trim().isEmpty() ? null : snapshot.getString("statusId");
            view.setText(activeId[0] == null ? "" : text);
            view.setVisibility(activeId[0] == null ? View.GONE : View.VISIBLE);
        };
        // In ultra power saving there is one read instead of a live listener. The returned
        // registration only sets a flag that ignores a late result, and the result is also ignored
        // if the signed-in user has changed since the call.
        if (AutomaticPowerSaver.ultra(host)) {
            boolean[] stopped = {false};
            String viewer = host.myUid();
            status(uid).get().addOnSuccessListener(snapshot -> {
                if (!stopped[0] && Objects.equals(viewer, host.myUid())) render.onEvent(snapshot, null);
            });
            return () -> stopped[0] = true;
        }
        return status(uid).addSnapshotListener(render);
    }

    private void showReplies(String uid, String statusId, String text, boolean own, boolean canClose) {
        RiderStyle.Theme theme = RiderStyle.theme(host);
        LinearLayout content = host.column(16, 8);
        content.addView(host.polishedText(text, 17, theme.ink, true));
        content.addView(host.polishedText(RiderLanguage.t("Yanıtları profili görebilen herkes okuyabilir."), 13, theme.muted, false));
        // The reply list is capped at 200dp, or at the parent's limit when that is smaller, so the
        // input field and buttons stay on screen.
        ScrollView scroller = new ScrollView(host) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int max = dp(200);
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    max = Math.min(max, MeasureSpec.getSize(heightSpec));
                }
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
            }
        };
        LinearLayout replies = host.column(0, 9);
        scroller.addView(replies);
        content.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        EditText input = new EditText(host);
        RiderStyle.field(input);
        input.setHint(RiderLanguage.t("Bir şey yaz…"));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        content.addView(input);
        AlertDialog.Builder builder = RiderStyle.dialog(host)
                .setTitle(RiderLanguage.t("Duruma yanıtlar")).setView(content)
                .setNegativeButton(RiderLanguage.t("Kapat"), null)
                .setPositiveButton(RiderLanguage.t("Yanıtla"), null);
        if (own) {
            builder.setNeutralButton(RiderLanguage.t("Düzenle"),
                    (d, which) -> editStatus(uid, text));
        }
        AlertDialog dialog = builder.create();
        // Viewers who are not the owner get a report menu inserted above the status text.
        if (!own) {
            LinearLayout menu = new LinearLayout(host);
            menu.setGravity(Gravity.END);
            content.addView(menu, 0);
            RiderPanels.reportMenu(host, menu, "Anlığı Şikâyet Et", () -> {
                dialog.dismiss();
                RiderSocialTools.reportContent(host, "text_status", uid, null, statusId);
            });
        }
        RiderStyle.show(dialog);
        dialog.getWindow().setGravity(Gravity.CENTER);
        OracleDatabase.CollectionReference replyRef = replies(uid, statusId);
        // The query fetches the 50 newest replies, and the loop below re-sorts them oldest first.
        // A reply whose server timestamp has not arrived yet sorts as time zero, so it appears at
        // the top.
        OracleDatabase.ListenerRegistration replyListener =
                replyRef.orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING).limit(50)
                .addSnapshotListener((snapshot, error) -> {
                    if (!dialog.isShowing()) return;
                    replies.removeAllViews();
                    if (error != null || snapshot == null) {
                        replies.addView(host.polishedText(RiderLanguage.t("Bu durum artık görünmüyor."), 14, theme.muted, false));
                        return;
                    }
                    List<OracleDatabase.DocumentSnapshot> documents =
                            snapshot.getDocuments().stream()
                                    .sorted(Comparator.comparing(document -> {
                                        Timestamp created = document.getTimestamp("createdAt");
                                        return created == null
                                                ? new Timestamp(0, 0) : created;
                                    }))
                                    .collect(Collectors.toList());
                    for (OracleDatabase.DocumentSnapshot document : documents) {
                        LinearLayout item = host.column(0, 3);
                        item.addView(host.polishedText(document.getString("senderName"), 15, theme.ink, true));
                        item.addView(host.polishedText(document.getString("text"), 14, theme.ink, false));
                        replies.addView(item);
                    }
                    if (documents.isEmpty()) replies.addView(host.polishedText(RiderLanguage.t("Henüz yanıt yok."), 14, theme.muted, false));
                });
        // Closes the dialog when the status is deleted, replaced by a new statusId, or cannot be
        // read. Dismissing removes both listeners.
        OracleDatabase.ListenerRegistration statusListener = status(uid).addSnapshotListener((snapshot, error) -> {
            if (error != null || snapshot == null || !statusId.equals(snapshot.getString("statusId"))) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(ignored -> {
            replyListener.remove();
            statusListener.remove();
        });
        // Ignores empty input or a signed-out user. The button stays disabled until the write
        // completes. If the dialog stays open, the input is cleared only when it still holds the
        // sent text, so anything typed in the meantime is kept.
        Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        send.setOnClickListener(v -> {
            String message = input.getText().toString().trim();
            String sender = host.myUid();
            if (message.isEmpty() || sender == null) return;
            send.setEnabled(false);
            replyRef.add(fields("senderUid", sender,
                    "senderName", host.profileDisplayName(), "text", message,
                    "createdAt", OracleDatabase.FieldValue.serverTimestamp()))
                    .addOnSuccessListener(document -> {
                        if (canClose) dialog.dismiss();
                        else if (message.equals(input.getText().toString().trim())) {
                            input.setText("");
                        }
                    })
                    .addOnFailureListener(e -> host.message("Yanıt gönderilemedi."))
                    .addOnCompleteListener(task -> send.setEnabled(true));
        });
    }

}
