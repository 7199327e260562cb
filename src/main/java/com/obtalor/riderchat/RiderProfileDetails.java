/*
 * Builds the signed-in rider's profile photo views and dialogs: the avatar image, the photo action
 * menu, a fullscreen preview, and a preview of the rider's own public profile as a visitor would
 * see it. The decoded avatar is cached against the Base64 string it came from, so it is decoded
 * again only when that string changes. Asynchronous database and API callbacks capture a
 * generation token and check it through current(), so work that finishes after closeSession() or a
 * change of user is dropped. Dialogs opened here go into a weak set so that closeSession() can
 * dismiss them all.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RiderProfileDetails {
    private final MainActivity host;
    /**
     * The set is backed by a WeakHashMap, so a dialog that is no longer referenced elsewhere drops
     * out of it without an explicit remove.
     */
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Session counter. Callbacks compare their captured copy against it, and it only ever
     * increases.
     */
    private long generation;
    /**
     * The Base64 string that decodedProfileAvatar was decoded from, used as the cache key in
     * displayOwnAvatar.
     */
    private String decodedProfilePhoto;
    private Bitmap decodedProfileAvatar;

    RiderProfileDetails(MainActivity host) {
        this.host = host;
    }

    /**
     * Resets the cache so the next displayOwnAvatar decodes again. If the host photo is also null,
     * the keys match and nothing is decoded, so the placeholder is shown.
     */
    void clearDecodedAvatar() {
        decodedProfilePhoto = null;
        decodedProfileAvatar = null;
    }

    /**
     * Registers the new dialog so that closeSession() dismisses it.
     */
    private Dialog trackedDialog() {
        Dialog dialog = new Dialog(host);
        dialogs.add(dialog);
        return dialog;
    }

    /** Ends the session: invalidates pending callbacks and dismisses every tracked dialog. */
    void closeSession() {
        // Any token captured before this point no longer equals generation, so current() rejects
        // its callback.
        generation++;
        // Loops over a copy because dismissing a dialog, or a weak entry being cleared, could
        // change the set during iteration.
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * A callback may act only if the viewer is still the signed-in user, the session has not been
     * closed since the token was taken, the activity is still alive and the account is not
     * blocked.
     */
    private boolean current(String uid, long token) {
        return uid != null && uid.equals(host.myUid())
                && generation == token
                && !host.isFinishing()
                && !host.isDestroyed()
                && !RiderPenalties.accountBlocked();
    }

    ImageView profileAvatar(int size) {
        ImageView avatar = new ImageView(host);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The corner radius is half the size, which makes the background a circle; for example,
        // size 105 gives a radius of 52 by integer division.
        avatar.setBackground(host.polishedBackground(
                host.theme.accentSoft,
                host.theme.accentSoft,
                size / 2));
        // Clips the bitmap to the rounded background outline.
        avatar.setClipToOutline(true);
        displayOwnAvatar(avatar);
        return avatar;
    }

    void displayOwnAvatar(ImageView avatar) {
        // Decodes only when the host photo string differs from the cached one, so repeated calls
        // with the same photo reuse one Bitmap.
        if (!Objects.equals(decodedProfilePhoto, host.profilePhotoBase64)) {
            decodedProfilePhoto = host.profilePhotoBase64;
            decodedProfileAvatar = host.profileImages.decode(host.profilePhotoBase64);
        }
        // A null result, whether from no photo or from a failed decode, shows the name-based
        // placeholder and a content description asking to add a photo.
        if (decodedProfileAvatar == null) {
            host.setFriendAvatarPlaceholder(avatar, host.username);
            avatar.setContentDescription(RiderLanguage.t("Profil fotoğrafı ekle"));
        } else {
            avatar.setImageBitmap(decodedProfileAvatar);
            avatar.setContentDescription(RiderLanguage.t("Profil fotoğrafını aç"));
        }
    }

    void showProfilePhotoPreview() {
        String uid = host.myUid();
        if (uid == null) return;
        // With no photo there is nothing to preview, so the photo picker opens instead.
        if (host.profilePhotoBase64 == null || host.profilePhotoBase64.isEmpty()) {
            host.selectProfilePhoto();
        } else showProfilePhotoPreview(uid, host.profilePhotoBase64);
    }

    void showProfilePhotoPreview(String uid, String thumbnail) {
        // The own photo is shown straight from the supplied thumbnail. Another rider's thumbnail
        // is read from the server's publicProfiles document instead of the value passed in.
        if (uid.equals(host.myUid())) {
            openProfilePhotoPreview(uid, thumbnail);
            return;
        }
        String viewer = host.myUid();
        // Snapshot taken before the request so that a reply arriving after closeSession() or a
        // sign-out is ignored.
        long token = generation;
        host.database().collection("publicProfiles").document(uid)
                .get(OracleDatabase.Source.SERVER)
                .addOnSuccessListener(publicProfile -> {
                    if (!current(viewer, token)) return;
                    openProfilePhotoPreview(uid, publicProfile.getString("photoBase64"));
                })
                .addOnFailureListener(error -> host.message(
                        "Profil fotoğrafı açılamadı."));
    }

    private void openProfilePhotoPreview(String uid, String thumbnail) {
        // Returns without feedback when the thumbnail is empty or cannot be decoded.
        if (thumbnail == null || thumbnail.isEmpty()) return;
        Bitmap preview = host.profileImages.decode(thumbnail);
        if (preview == null) return;
        Dialog dialog = RiderFullscreenMedia.createFullscreenDialog(host, false);
        dialogs.add(dialog);
        // Only another rider's photo gets an options button, whose single choice closes the
        // preview and files a report.
        View options = uid.equals(host.myUid()) ? null : RiderPanels.iconButton(host, 36,
                "Seçenekler", 0x66000000, 0xFFFFFFFF, () -> host.showThemedChoices(
                        "Seçenekler",
                        new String[]{"Fotoğrafı Şikâyet Et"},
                        new int[]{43},
                        0,
                        true,
                        choice -> {
                            dialog.dismiss();
                            RiderSocialTools.reportContent(
                                    host,
                                    "profile_photo",
                                    uid,
                                    null,
                                    null);
                        }));
        // Only the own photo gets a caption and an action, and the action closes the preview and
        // opens the picker.
        String caption = uid.equals(host.myUid())
                ? RiderLanguage.t("Fotoğrafı Değiştir") : null;
        Runnable action = uid.equals(host.myUid()) ? () -> {
            dialog.dismiss();
            host.selectProfilePhoto();
        } : null;
        ImageView large = RiderFullscreenMedia.showPhoto(
                host, dialog, preview, null, null,
                options, caption, action);
        host.watchProfileAccess(dialog, uid);
        // The full-size image is applied only if its stored fingerprint matches this thumbnail, so
        // a stale or mismatched full image never replaces the preview.
        String thumbnailPrint = ProfilePhoto.fingerprint(thumbnail);
        host.database().collection("profilePhotos").document(uid).get()
                .addOnSuccessListener(document -> {
                    // Skips the full image if the preview has already closed or showPhoto returned
                    // no view.
                    if (!dialog.isShowing()
                            || large == null
                            || !thumbnailPrint.equals(document.getString(
                                    "thumbnailFingerprint"))) return;
                    String full = document.getString("imageBase64");
                    if (full == null || full.isEmpty()) return;
                    // Decoding runs on a separate thread so the callback thread is not blocked by
                    // a large image.
                    ExecutorService decoder = Executors.newSingleThreadExecutor();
                    decoder
                            .execute(() -> {
                                Bitmap original = host.profileImages.decode(full);
                                if (original == null) return;
                                // The Bitmap is handed back through the view's post so it is set
                                // on the UI thread, and only while the preview is still open.
                                large.post(() -> {
                                    if (dialog.isShowing()) {
                                        large.setImageBitmap(original);
                                    }
                                });
                            });
                    // shutdown() lets the task already submitted run to completion and then ends
                    // the thread.
                    decoder.shutdown();
                });
    }

    void showPhotoActions(View invoker) {
        String uid = host.myUid();
        // The token is checked again inside each choice callback, because the choice can be made
        // after the session has been closed.
        long token = generation;
        if (!current(uid, token)) return;
        boolean hasPhoto = host.profilePhotoBase64 != null && !host.profilePhotoBase64.isEmpty();
        if (!hasPhoto) {
            host.showThemedChoices("Profil Fotoğrafı",
                    new String[]{"Fotoğraf Seç"}, new int[]{7}, -1, true, index -> {
                        if (current(uid, token)) {
                            host.selectProfilePhoto();
                        }
                    });
            return;
        }
        host.showThemedChoices("Profil Fotoğrafı",
                new String[]{"Değiştir", "Fotoğrafı Aç", "Kaldır"},
                new int[]{14, 7, 15}, 2, true, index -> {
                    if (!current(uid, token)) return;
                    if (index == 0) host.selectProfilePhoto();
                    else if (index == 1) showProfilePhotoPreview();
                    else RiderStyle.show(RiderStyle.dialog(host)
                            .setTitle(RiderLanguage.t("Fotoğraf kaldırılsın mı?"))
                            .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                            .setPositiveButton(RiderLanguage.t("Kaldır"),
                                    (dialog, button) -> {
                                        if (current(uid, token)) host.savePhoto(uid, "", null);
                                    }).create());
                });
    }

    /**
     * Shows a one-item dropdown, and picking that item runs the action.
     */
    void profileAction(View anchor, String label, int symbol, Runnable action) {
        RiderPanels.dropdown(host, anchor, new String[]{label}, new int[]{symbol},
                -1, choice -> action.run());
    }

    /**
     * Loads the rider's own publicProfiles document and lays it out as a visitor-style panel
     * inside a tracked dialog.
     */
    void showOwnProfileAsVisitor() {
        String uid = host.myUid();
        long token = generation;
        if (uid == null) return;
        host.database().collection("publicProfiles").document(uid)
                .getForDisplay()
                .addOnSuccessListener(profile -> {
                    // Nothing is built if the session changed while the document was loading.
                    if (!current(uid, token)) return;
                    Dialog dialog = trackedDialog();
                    LinearLayout wrapper = RiderPanels.panel(host, RiderLanguage.t("Profil Önizleme"),
                            dialog::dismiss);
                    ScrollView scroll = new ScrollView(host);
                    LinearLayout root = host.column(8, 8); root.setGravity(Gravity.CENTER_HORIZONTAL);
                    ImageView hero = profileAvatar(105);
                    root.addView(host.profileExtras.hero(uid, hero, 105, null, false));
                    String visibleName = profile.getString("username");
                    String publicId = profile.getString("riderId");
                    // A missing username falls back to "RiderChat", and a missing riderId shows
                    // just "@".
                    TextView name = host.polishedText(visibleName == null
                            ? "RiderChat" : visibleName, 22, host.theme.ink, true);
                    name.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
                    nameParams.topMargin = host.dp(12);
                    root.addView(name, nameParams);
                    TextView identifier = host.polishedText("@" +
                            (publicId == null ? "" : publicId), 13, host.theme.muted, false);
                    identifier.setGravity(Gravity.CENTER); root.addView(identifier);
                    // The like count starts as a placeholder and is filled in when the
                    // profile-likes request returns.
                    TextView followerCount = host.polishedText(RiderLanguage.t("…\nBeğeni"), 12,
                            host.theme.ink, true);
                    Timestamp joined = profile.getTimestamp("joinedAt");
                    String biography = profile.getString("bio");
                    TextView bio = host.polishedText(biography == null
                            || biography.isEmpty() ? RiderLanguage.t(
                            "Henüz biyografi eklenmedi.") : biography, 14,
                            host.theme.ink, false);
                    bio.setGravity(Gravity.CENTER);
                    // The bio is added only when it contains non-whitespace text.
                    if (biography != null && !biography.trim().isEmpty()) {
                        LinearLayout.LayoutParams bioParams = new LinearLayout.LayoutParams(-1, -2);
                        bioParams.topMargin = host.dp(12);
                        root.addView(bio, bioParams);
                    }
                    RiderPremiumProfile.addOther(host, root, uid);
                    // The join date is formatted as month and year in the app locale, or passed as
                    // null when joinedAt is missing.
                    RiderSocialTools.addProfile(host, root, uid, false,
                            followerCount, joined == null ? null
                                    : new SimpleDateFormat("MMMM yyyy",
                                    RiderLanguage.locale()).format(joined.toDate()));
                    RiderAccountApi.request("profile-likes", SocialApi.data(
                            "action", "count", "targetUid", uid),
                            (result, error) -> {
                                // The count is written only if the same user is still signed in
                                // and the request returned a result.
                                if (uid.equals(host.myUid()) && error == null
                                        && result != null) {
                                    followerCount.setText(result.optInt("count")
                                            + RiderLanguage.t("\nBeğeni"));
                                }
                            });
                    TextView statusBadge = host.polishedText(RiderLanguage.t(
                            "Anlık Beğenisi: …"), 12, host.theme.muted, true);
                    statusBadge.setGravity(Gravity.CENTER);
                    statusBadge.setPadding(0, host.dp(6), 0, 0);
                    statusBadge.setOnClickListener(view ->
                            RiderStatuses.showLeaderboard(host));
                    root.addView(statusBadge);
                    RiderAccountApi.request("status-likes", SocialApi.data(
                            "action", "count", "targetUid", uid),
                            (result, error) -> {
                                // The badge text is updated only while the badge is still
                                // attached, so a reply after the panel closes changes nothing.
                                if (error == null && result != null &&
                                statusBadge.isAttachedToWindow()) {
                                    statusBadge.setText("❤️ " + result.optInt("count")
                                            + RiderLanguage.t(" Anlık Beğenisi"));
                                }
                            });
                    scroll.addView(root); wrapper.addView(scroll,
                            new LinearLayout.LayoutParams(-1, -2));
                    RiderPanels.showPanel(host, dialog, wrapper);
                })
                .addOnFailureListener(error -> host.message(host.errorText(error)));
    }
}
