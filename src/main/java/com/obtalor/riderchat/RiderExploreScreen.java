/*
 * Builds the Explore tab: a header with share and my-posts buttons, a status strip, and a paged
 * feed of post cards fetched through the SocialApi "exploreFeed" request, plus dialogs for
 * composing a post, listing the user's own posts, reading and writing comments, and viewing like
 * and comment notifications. render lays out the screen and creates a reload runnable that calls
 * loadFeed. loadFeed fills a container with cards from buildCard and chains appendLoadMore buttons
 * for later pages. Photo sharing spans two calls: openComposer stores a callback in the static
 * pendingPhotoCallback and launches a picker with PICK_EXPLORE_PHOTO, and onActivityResult must
 * then be routed here to decode, crop, compress and hand back a Base64 string. The last public
 * feed page is kept in static fields so a re-render can show cards before the network answers.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obtalor.riderchat.RiderStyle.Theme;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
final class RiderExploreScreen {

    private RiderExploreScreen() {
    }

    /**
     * Request code that ties the picker launched in openComposer to onActivityResult; any other
     * code is ignored there.
     */
    static final int PICK_EXPLORE_PHOTO = 8304;
    /**
     * Single slot shared between openComposer and onActivityResult: set just before the picker
     * starts, taken and cleared when the result arrives, so a second pick replaces any earlier
     * waiting callback.
     */
    private static Consumer<String> pendingPhotoCallback;

    /**
     * Returns false only when the request code is not ours. For our code it returns true even when
     * the pick was cancelled, had no URI, or no callback was waiting, so the result counts as
     * handled in each of those cases.
     */
    static boolean onActivityResult(MainActivity host, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_EXPLORE_PHOTO) return false;
        // The callback is read and cleared before any check, so a cancelled pick also drops it and
        // a later result cannot reach a stale composer.
        Consumer<String> done = pendingPhotoCallback; pendingPhotoCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || done == null) return true;
        Uri uri = data.getData();
        // Decoding runs on a worker thread, the cropper opens back on the UI thread, and
        // compression then runs on a second worker thread named RiderChat-explore-crop.
        new Thread(() -> {
            try (InputStream input = host.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new Exception();
                // inSampleSize 2 decodes at half width and half height, so a 4000x3000 photo
                // arrives as about 2000x1500, a quarter of the pixels.
                BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = 2;
                Bitmap original = BitmapFactory.decodeStream(input, null, opts);
                if (original == null) throw new Exception();
                // The cropper is asked for a 16:9 area; the meaning of the false argument lies in
                // PhotoCropper.
                host.runOnUiThread(() -> PhotoCropper.open(host, "Paylaşılacak Alanı Seç", original,
                        16f / 9f, false, cropped -> new Thread(() -> {
                            try {
                                // Scales the longer side down to 900 px and keeps the aspect
                                // ratio. A 1600x900 crop gives max 1600, so width 1600*900/1600 =
                                // 900 and height 900*900/1600 = 506 after integer division.
                                // Math.max(1, …) keeps a very thin crop from becoming zero pixels
                                // wide. Crops of 900 px or less are used as is.
                                int max = Math.max(cropped.getWidth(), cropped.getHeight());
                                Bitmap bitmap = max > 900 ? Bitmap.createScaledBitmap(cropped,
                                        Math.max(1, cropped.getWidth() * 900 / max), Math.max(1, cropped.getHeight() * 900 / max), true) : cropped;
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                // Tries WEBP quality 78, 70, 62, 54, 46, 38 and 30, seven passes,
                                // and stops at the first one that fits in 150,000 bytes. reset
                                // discards the previous attempt each time.
                                for (int q = 78; q >= 30; q -= 8) { output.reset(); bitmap.compress(Bitmap.CompressFormat.WEBP, q, output); if (output.size() <= 150_000) break; }
                                // If even quality 30 is too large, the photo is rejected with the
                                // same message as a decode failure.
                                if (output.size() > 150_000) throw new Exception();
                                // NO_WRAP keeps the Base64 text on one line with no newlines.
                                String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                                // The callback receives the encoded string on the UI thread, where
                                // the composer updates its preview.
                                host.runOnUiThread(() -> done.accept(encoded));
                            } catch (Exception ignored) {
                                host.runOnUiThread(() -> host.message("Fotoğraf hazırlanamadı. Başka bir fotoğraf seç."));
                            }
                        }, "RiderChat-explore-crop").start()));
            } catch (Exception ignored) {
                host.runOnUiThread(() -> host.message("Fotoğraf hazırlanamadı. Başka bir fotoğraf seç."));
            }
        }).start();
        return true;
    }

    /**
     * Builds the screen into a scroll container and starts the first feed load. The captured
     * screenVersion lets late network replies check whether this screen is still the one shown.
     */
    static void render(MainActivity host, LinearLayout root) {
        final int version = host.screenVersion;
        Theme t = host.currentTheme();
        LinearLayout content = host.scrollContent(root, "explore");

        // Ustte paylasim aksiyonlari + durum seridi; sonrasinda tam genislikte akis.
        LinearLayout actions = new LinearLayout(host);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout feed = host.column(0, 10);

        final Runnable[] reloadRef = {null};
        Button shareBtn = host.polishedButton("+ Paylaş", t.accent, t.accent, t.onAccent,
                () -> openComposer(host, () -> { if (reloadRef[0] != null) reloadRef[0].run(); }));
        Button mineBtn = host.polishedButton("Paylaşımlarım", t.control, t.control, t.ink,
                () -> openMyPosts(host, () -> { if (reloadRef[0] != null) reloadRef[0].run(); }));
        // Both buttons take weight 1 with zero width, so they split the row equally, with an 8 dp
        // gap after the first.
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, host.dp(40), 1f);
        sLp.setMarginEnd(host.dp(8));
        actions.addView(shareBtn, sLp);
        actions.addView(mineBtn, new LinearLayout.LayoutParams(0, host.dp(40), 1f));
        content.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        // Durum seridi
        LinearLayout strip = host.column(0, 4);
        LinearLayout.LayoutParams stripLp = new LinearLayout.LayoutParams(-1, -2);
        stripLp.topMargin = host.dp(6);
        content.addView(strip, stripLp);
        // The strip's contents come from riderStatuses.homeStrip.
        host.riderStatuses.homeStrip(strip);

        LinearLayout.LayoutParams feedLp = new LinearLayout.LayoutParams(-1, -2);
        feedLp.topMargin = host.dp(4);
        content.addView(feed, feedLp);

        // The runnable passes itself as onReload, so deleting a post from a card reloads this same
        // feed. reloadRef[0] is read when the lambda runs, and by then it holds the runnable.
        reloadRef[0] = () -> loadFeed(host, feed, null, false, version, reloadRef[0]);
        reloadRef[0].run();
    }

    // --- Akış yükleme -------------------------------------------------------

    private static JSONArray cachedPublicFeed;
    /**
     * Together with cachedPublicFeed, this holds the last public feed page as the server returned
     * it, before any shuffle, along with its paging state. The fields are shared across renders
     * and are never filled by the my-posts list.
     */
    private static boolean cachedHasMore;
    private static int cachedNextOffset;

    /**
     * Loads the first page of the feed into container. onlyMine selects the user's own posts with
     * limit 20 instead of the public feed with limit 12. A non-null totalLikesPill receives the
     * server's totalLikes, a version below zero skips the screen check, and onReload is handed to
     * every card.
     */
    private static void loadFeed(MainActivity host, LinearLayout container, TextView totalLikesPill,
                                 boolean onlyMine, int version, Runnable onReload) {
        Theme t = host.currentTheme();

        // Genel akis icin cache varsa hemen goster, bos-loading ekranindan kacin.
        boolean cacheUsed = false;
        // With a non-empty cache, the cached cards and a load-more button appear at once and the
        // request below then replaces them; otherwise a loading text is shown.
        if (!onlyMine && cachedPublicFeed != null && cachedPublicFeed.length() > 0) {
            container.removeAllViews();
            for (int i = 0; i < cachedPublicFeed.length(); i++) {
                JSONObject it = cachedPublicFeed.optJSONObject(i);
                if (it != null) container.addView(buildCard(host, it, onReload), new LinearLayout.LayoutParams(-1, -2));
            }
            if (cachedHasMore) appendLoadMore(host, container, onlyMine, version, cachedNextOffset, onReload);
            cacheUsed = true;
        } else {
            container.removeAllViews();
            container.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, t.muted, false));
        }

        // Effectively-final copy, so the error lambda can see whether cached cards are on screen.
        final boolean hadCache = cacheUsed;
        JSONObject req = SocialApi.data("onlyMine", onlyMine, "offset", 0, "limit", onlyMine ? 20 : 12);
        SocialApi.request("exploreFeed", req, res -> {
            // Drops the reply when the screen has changed since render; the version of -1 from
            // openMyPosts always passes.
            if (version >= 0 && !host.onScreen(version)) return;
            if (totalLikesPill != null) {
                int total = res.optInt("totalLikes", 0);
                totalLikesPill.setText("♥  " + total + RiderLanguage.t(" Toplam Beğeni"));
            }
            JSONArray items = res.optJSONArray("items");
            boolean hasMore = res.optBoolean("hasMore", false);
            // When the server sends no nextOffset, the number of items received is used, so 12
            // items give offset 12.
            int nextOffset = res.optInt("nextOffset", items == null ? 0 : items.length());
            if (!onlyMine) {
                // Sadece 'genel akış'ı cache'le — onlyMine (Paylaşımlarım) için cache yok.
                cachedPublicFeed = items;
                cachedHasMore = hasMore;
                cachedNextOffset = nextOffset;
            }
            container.removeAllViews();
            // Empty or missing items show a text that differs for my posts and the public feed,
            // and no load-more button is added.
            if (items == null || items.length() == 0) {
                container.addView(host.polishedText(
                        RiderLanguage.t(onlyMine ? "Henüz bir paylaşımın yok." : "Keşfet akışı henüz boş. İlk paylaşımı sen yap!"),
                        14, t.muted, false));
                return;
            }
            java.util.List<JSONObject> order = new java.util.ArrayList<>();
            for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it != null) order.add(it); }
            // Only the public feed is shuffled, and only when it has at least two cards; my posts
            // keep the server order.
            if (!onlyMine && order.size() > 1) java.util.Collections.shuffle(order, new java.util.Random());
            for (JSONObject item : order) container.addView(buildCard(host, item, onReload), new LinearLayout.LayoutParams(-1, -2));
            if (hasMore) appendLoadMore(host, container, onlyMine, version, nextOffset, onReload);
        }, err -> {
            if (version >= 0 && !host.onScreen(version)) return;
            // When cached cards are already shown, an error leaves them in place; otherwise the
            // loading text is replaced by the error.
            if (!hadCache) {
                container.removeAllViews();
                container.addView(host.polishedText(err, 13, t.muted, false));
            }
        });
    }

    /**
     * Adds a button that fetches the next page of 12 from nextOffset and appends its cards below
     * the existing ones. Each successful page removes its own button and, if hasMore is set, adds
     * a new one with the next offset, so at most one such button sits at the bottom.
     */
    private static void appendLoadMore(MainActivity host, LinearLayout container, boolean onlyMine,
                                       int version, int nextOffset, Runnable onReload) {
        Theme t = host.currentTheme();
        final Button[] btnRef = {null};
        final Button more = host.polishedButton("Daha fazla göster", t.control,
                t.control, t.accent, () -> {
            // Disabling the button keeps a second tap from requesting the same offset while the
            // first request is in flight.
            btnRef[0].setEnabled(false); btnRef[0].setText(RiderLanguage.t("Yükleniyor…"));
            JSONObject req = SocialApi.data("onlyMine", onlyMine, "offset", nextOffset, "limit", 12);
            SocialApi.request("exploreFeed", req, res -> {
                if (version >= 0 && !host.onScreen(version)) return;
                container.removeView(btnRef[0]);
                JSONArray items = res.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it != null) container.addView(buildCard(host, it, onReload),
                                new LinearLayout.LayoutParams(-1, -2));
                    }
                }
                // Without a nextOffset in the reply, the offset advances by the page size, so a
                // page fetched at 12 leads to 24.
                if (res.optBoolean("hasMore", false))
                    appendLoadMore(host, container, onlyMine, version, res.optInt("nextOffset", nextOffset + 12), onReload);
            }, err -> {
                if (version >= 0 && !host.onScreen(version)) return;
                // On failure the button is restored, so the user can retry the same offset.
                btnRef[0].setEnabled(true); btnRef[0].setText(RiderLanguage.t("Daha fazla göster"));
                host.message(err);
            });
        });
        btnRef[0] = more;
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, host.dp(44));
        mlp.topMargin = host.dp(4);
        container.addView(more, mlp);
    }

    // --- Kart ---------------------------------------------------------------

    private static View buildCard(MainActivity host, JSONObject item, Runnable onReload) {
        // Builds one post card from a feed item: a header with avatar, name, kind and age, then an
        // optional video tile, photo, title, subtitle and caption, then like and comment buttons.
        // Missing JSON fields fall back to an empty string, zero or false, so each optional part
        // is simply skipped.
        Theme t = host.currentTheme();
        String key = item.optString("key");
        String postId = item.optString("postId");
        String kind = item.optString("kind");
        String ownerUid = item.optString("ownerUid");
        String username = item.optString("username", RiderLanguage.t("Üye"));
        String avatar = item.optString("avatarBase64");
        String title = item.optString("title");
        String subtitle = item.optString("subtitle");
        String caption = item.optString("caption");
        String photo = item.optString("photo");
        long created = item.optLong("createdAtMs", 0);
        // Delete is offered when the server marks the post deletable or the current user is a
        // super admin.
        boolean canDelete = item.optBoolean("canDelete") || host.isSuperAdmin();
        // One-element arrays hold like and comment state that the click lambdas below change after
        // the card is built.
        final boolean[] liked = {item.optBoolean("liked")};
        final int[] likeCount = {item.optInt("likeCount")};
        final int[] commentCount = {item.optInt("commentCount")};

        LinearLayout card = host.column(12, 8);
        card.setBackground(RiderStyle.outlined(host, t.surface, 18));

        // Ust satir: avatar + kullanici adi + tur + saat (dokununca profil)
        LinearLayout head = new LinearLayout(host);
        head.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.ImageView av = new android.widget.ImageView(host);
        av.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        av.setBackground(RiderStyle.rounded(host, t.accentSoft, 18));
        av.setClipToOutline(true);
        // With no avatar string, the image view keeps only its rounded accentSoft background.
        if (!avatar.isEmpty()) RiderAvatarThumbnails.bind(av, avatar);
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(host.dp(36), host.dp(36));
        avLp.setMarginEnd(host.dp(10));
        head.addView(av, avLp);
        LinearLayout who = host.column(0, 1);
        who.addView(host.polishedText(username, 15, t.ink, true));
        // Maps the kind field to a label; any other kind, including an empty one, gets the
        // translated generic label.
        String sub = "" + ("garage".equals(kind) ? "Garaj" : "vitrin".equals(kind) ? "Vitrin"
                : "collection".equals(kind) ? "Koleksiyon" : "status".equals(kind) ? "Durum" : RiderLanguage.t("Paylaşım"));
        String when = relativeTime(created);
        // When created is 0 or missing, relativeTime returns an empty string and the line shows
        // only the kind label.
        who.addView(host.polishedText(when.isEmpty() ? sub : sub + " · " + when, 11, t.muted, false));
        head.addView(who, new LinearLayout.LayoutParams(0, -2, 1f));

        // Sadece manuel 'post' kartlari silinebilir.
        if ("post".equals(kind) && !postId.isEmpty() && canDelete) {
            // The delete request is keyed by postId, so an item without one gets no options button
            // even when it is deletable.
            RiderNavIcon more = new RiderNavIcon(host, 36, t.muted);
            more.setRotation(90f);
            int pad = host.dp(9); more.setPadding(pad, pad, pad, pad);
            more.setContentDescription(RiderLanguage.t("Seçenekler"));
            more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            more.setFocusable(true);
            RiderStyle.applyAppleTap(more);
            // Built once per card and run from the popup menu. On success a message is shown and
            // onReload refreshes the whole list, so the deleted card disappears.
            final Runnable confirmDelete = () -> RiderStyle.show(RiderStyle.dialog(host)
                    .setTitle(RiderLanguage.t("Paylaşımı Sil"))
                    .setMessage(RiderLanguage.t("Bu paylaşım Keşfet'ten silinsin mi?"))
                    .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                    .setPositiveButton(RiderLanguage.t("Sil"), (d, w) ->
                            SocialApi.request("explorePostDelete", SocialApi.data("postId", postId),
                                    r -> { host.message("Paylaşım silindi."); if (onReload != null) onReload.run(); },
                                    err -> host.message(err)))
                    .create());
            more.setOnClickListener(v -> showPostMenu(host, v, confirmDelete));
            head.addView(more, new LinearLayout.LayoutParams(host.dp(36), host.dp(36)));
        }
        // Tapping the header opens the owner's profile; the options button handles its own taps
        // with a separate listener.
        head.setOnClickListener(v -> host.showMemberProfile(ownerUid));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        String videoBase64 = item.optString("video");
        // A video item gets a tap tile instead of an inline player, so the video is only decoded
        // when the tile is tapped.
        if (!videoBase64.isEmpty()) {
            // Video garajı: küçük bir oynat kartı — tıklayınca tam ekran oynatıcı.
            LinearLayout vcard = new LinearLayout(host);
            vcard.setOrientation(LinearLayout.HORIZONTAL); vcard.setGravity(Gravity.CENTER_VERTICAL);
            vcard.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
            vcard.setBackground(RiderStyle.rounded(host, t.control, 14));
            RiderNavIcon play = new RiderNavIcon(host, 18, t.onAccent);
            int pp = host.dp(8); play.setPadding(pp, pp, pp, pp);
            play.setBackground(RiderStyle.rounded(host, t.accent, 20));
            LinearLayout.LayoutParams pip = new LinearLayout.LayoutParams(host.dp(38), host.dp(38));
            pip.setMarginEnd(host.dp(12));
            vcard.addView(play, pip);
            LinearLayout vtxt = host.column(0, 2);
            vtxt.addView(host.polishedText("Garaj Videosu", 14, t.ink, true));
            vtxt.addView(host.polishedText(RiderLanguage.t("İzlemek için dokun"), 12, t.muted, false));
            vcard.addView(vtxt, new LinearLayout.LayoutParams(0, -2, 1f));
            // The video bytes travel inside the item as Base64 and are written to a file only on
            // tap.
            vcard.setOnClickListener(v -> playBase64Video(host, username, videoBase64));
            RiderStyle.applyAppleTap(vcard);
            card.addView(vcard, new LinearLayout.LayoutParams(-1, -2));
        }
        if (!photo.isEmpty()) {
            android.widget.ImageView img = new android.widget.ImageView(host);
            img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            img.setBackground(RiderStyle.rounded(host, t.control, 14));
            img.setClipToOutline(true);
            // The thumbnail is bound at a 300 dp target size; the full image is decoded separately
            // on tap.
            RiderGalleryThumbnails.bind(host, img, photo, host.dp(300));
            img.setOnClickListener(v -> {
                // Önizlemeyi bozmadan tam görüntüyü arka planda çöz, bitince tam ekran aç.
                new Thread(() -> {
                    try {
                        // The full Base64 photo is decoded again on each tap in a new thread. A
                        // string that fails to decode or yields no bitmap does nothing.
                        byte[] d = Base64.decode(photo, Base64.DEFAULT);
                        Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(d, 0, d.length);
                        if (bmp == null) return;
                        host.runOnUiThread(() -> RiderFullscreenMedia.showPhoto(host, bmp, null, null));
                    } catch (Exception ignored) {}
                }).start();
            });
            card.addView(img, new LinearLayout.LayoutParams(-1, host.dp(190)));
        }
        if (!title.isEmpty()) card.addView(host.polishedText(title, 16, t.ink, true));
        if (!subtitle.isEmpty()) card.addView(host.polishedText(subtitle, 13, t.muted, false));
        if (!caption.isEmpty()) card.addView(host.polishedText(caption, 14, t.ink, false));

        // Aksiyonlar: beğen + yorum
        LinearLayout actions = new LinearLayout(host);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // The title sent with likes and comments is the post title, else the caption, else the
        // kind label.
        final String postTitle = !title.isEmpty() ? title : (!caption.isEmpty() ? caption : sub);
        TextView likeBtn = host.polishedText((liked[0] ? "♥ " : "♡ ") + likeCount[0], 14,
                liked[0] ? t.danger : t.ink, true);
        likeBtn.setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6));
        likeBtn.setBackground(RiderStyle.rounded(host, t.control, 12));
        // Optimistic toggle: the heart and count change at once, then the server reply overwrites
        // both with its own liked and likeCount, keeping the local value for any missing field.
        // Math.max keeps an unlike from showing a negative count. On error only a message appears
        // and the optimistic state stays on screen.
        likeBtn.setOnClickListener(v -> {
            liked[0] = !liked[0];
            likeCount[0] = Math.max(0, likeCount[0] + (liked[0] ? 1 : -1));
            likeBtn.setText((liked[0] ? "♥ " : "♡ ") + likeCount[0]);
            likeBtn.setTextColor(liked[0] ? t.danger : t.ink);
            SocialApi.request("exploreLike", SocialApi.data("postKey", key, "ownerUid", ownerUid, "postTitle", postTitle),
                    res -> {
                        liked[0] = res.optBoolean("liked", liked[0]);
                        likeCount[0] = res.optInt("likeCount", likeCount[0]);
                        likeBtn.setText((liked[0] ? "♥ " : "♡ ") + likeCount[0]);
                        likeBtn.setTextColor(liked[0] ? t.danger : t.ink);
                    }, err -> host.message(err));
        });
        LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(-2, -2);
        lLp.setMarginEnd(host.dp(8));
        actions.addView(likeBtn, lLp);

        TextView comBtn = host.polishedText("💬 " + commentCount[0], 14, t.ink, true);
        comBtn.setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6));
        comBtn.setBackground(RiderStyle.rounded(host, t.control, 12));
        // The comments dialog reports how many comments it loaded, and that number replaces the
        // count on this card.
        comBtn.setOnClickListener(v -> openComments(host, key, ownerUid, postTitle, n -> {
            commentCount[0] = n; comBtn.setText("💬 " + n);
        }));
        actions.addView(comBtn, new LinearLayout.LayoutParams(-2, -2));
        card.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    // Kart menüsü — dialog yerine sağdan açılan bir popup: şeffaf pencere +
    // surface panel + outline + ufak scale animasyonu.
    private static void showPostMenu(MainActivity host, View anchor, Runnable onDelete) {
        // Shows a 200 dp popup with a single delete row below the anchor, right-aligned to it and
        // kept inside the visible window frame.
        Theme t = host.currentTheme();
        // Array so the row's click handler can dismiss the popup, which is created later in this
        // method.
        final PopupWindow[] popup = {null};

        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(RiderStyle.outlined(host, t.surface, 14));
        panel.setPadding(0, host.dp(4), 0, host.dp(4));
        panel.setElevation(host.dp(14));

        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(host.dp(46));
        row.setPadding(host.dp(16), 0, host.dp(16), 0);
        TextView tv = host.polishedText(RiderLanguage.t("Sil"), 17, t.danger, false);
        row.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(new RiderNavIcon(host, 15, t.danger),
                new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
        row.setContentDescription(RiderLanguage.t("Sil"));
        RiderStyle.applyAppleTap(row);
        // The popup is dismissed before onDelete runs, so the menu closes before the confirmation
        // dialog appears.
        row.setOnClickListener(v -> {
            if (popup[0] != null) popup[0].dismiss();
            onDelete.run();
        });
        panel.addView(row, new LinearLayout.LayoutParams(-1, -2));

        int width = host.dp(200);
        Rect visible = new Rect(); anchor.getWindowVisibleDisplayFrame(visible);
        int[] loc = new int[2]; anchor.getLocationOnScreen(loc);
        // Aligns the popup's right edge with the anchor's right edge, clamped 8 dp inside the
        // visible frame. At density 3, with a 600 px popup, an anchor at x 960 that is 108 wide,
        // and a frame right edge of 1080: min(960+108-600 = 468, 1080-600-24 = 456) = 456, then
        // max(0+24, 456) = 456.
        int x = Math.max(visible.left + host.dp(8),
                Math.min(loc[0] + anchor.getWidth() - width, visible.right - width - host.dp(8)));
        // The top of the popup sits 4 dp below the anchor's bottom edge.
        int y = loc[1] + anchor.getHeight() + host.dp(4);

        // The true argument makes the popup focusable. With outside touch enabled and a
        // transparent background, a tap outside closes it, while the panel draws its own rounded
        // outline.
        PopupWindow pw = new PopupWindow(panel, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        pw.setOutsideTouchable(true);
        pw.setElevation(host.dp(14));
        popup[0] = pw;
        pw.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        // The pivot sits at the top-right corner, so the 180 ms scale from 0.85 to 1 and the
        // fade-in grow out of the corner nearest the options button.
        panel.setPivotX(width); panel.setPivotY(0);
        panel.setScaleX(0.85f); panel.setScaleY(0.85f); panel.setAlpha(0f);
        panel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(180)
                .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
    }

    // --- Paylaşım oluşturma -------------------------------------------------

    static void openComposer(MainActivity host, Runnable onPosted) {
        // Opens a dialog to post a photo, a caption or both, and returns at once if
        // RiderPenalties.block returns true for "message". onPosted runs after a successful
        // create.
        if (RiderPenalties.block(host, "message")) return;
        Theme t = host.currentTheme();
        Dialog d = new Dialog(host); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Keşfet'te Paylaş", d::dismiss);
        // Holds the Base64 photo from the picker; an empty string means no photo was picked.
        final String[] pickedPhoto = {""};

        // Fotoğraf alanı
        android.widget.ImageView preview = new android.widget.ImageView(host);
        preview.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        preview.setBackground(RiderStyle.rounded(host, t.control, 14));
        preview.setClipToOutline(true);
        preview.setImageDrawable(RiderNavIcon.drawable(host, 7, t.muted, 30));
        panel.addView(preview, new LinearLayout.LayoutParams(-1, host.dp(150)));
        Button pickBtn = host.polishedButton("Fotoğraf Seç", t.accentSoft,
                t.accentSoft, t.accent, () -> {
            // Set before the picker launches, so onActivityResult can deliver the compressed photo
            // here. The string is stored even if the dialog has closed meanwhile; the preview is
            // only updated while the dialog is showing.
            pendingPhotoCallback = encoded -> {
                pickedPhoto[0] = encoded;
                if (d.isShowing()) {
                    preview.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                    preview.getLayoutParams().height = host.dp(190);
                    preview.requestLayout();
                    RiderGalleryThumbnails.bind(host, preview, encoded, host.dp(240));
                }
            };
            // API 33 and later use the system photo picker, older versions a generic image content
            // chooser; both return through PICK_EXPLORE_PHOTO.
            Intent intent = android.os.Build.VERSION.SDK_INT >= 33
                    ? new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                    : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            // If no activity can handle the intent, the callback is cleared so it does not stay
            // waiting.
            try { host.startActivityForResult(intent, PICK_EXPLORE_PHOTO); }
            catch (Exception e) { pendingPhotoCallback = null; host.message("Fotoğraf seçici açılamadı."); }
        });
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(-1, host.dp(40));
        pLp.topMargin = host.dp(8);
        panel.addView(pickBtn, pLp);

        EditText cap = new EditText(RiderStyle.widgetContext(host)); RiderStyle.field(cap);
        cap.setHint(RiderLanguage.t("Açıklama yaz… (isteğe bağlı)")); cap.setMaxLines(4);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(-1, -2);
        cLp.topMargin = host.dp(10);
        panel.addView(cap, cLp);

        final Button[] sendRef = {null};
        Button send = host.polishedButton("Paylaş", t.accent, t.accent, t.onAccent, () -> {
            String caption = cap.getText() == null ? "" : cap.getText().toString().trim();
            // At least one of caption or photo is required; the photo is sent as an empty string
            // when none was picked.
            if (caption.isEmpty() && pickedPhoto[0].isEmpty()) {
                host.message("Fotoğraf veya açıklama ekle."); return;
            }
            // Send stays disabled while the request runs; on error it is re-enabled only if the
            // dialog is still open.
            sendRef[0].setEnabled(false);
            SocialApi.request("explorePostCreate", SocialApi.data("caption", caption, "photo", pickedPhoto[0]),
                    res -> {
                        if (d.isShowing()) d.dismiss();
                        host.message("Keşfet'te paylaşıldı.");
                        if (onPosted != null) onPosted.run();
                    }, err -> { if (d.isShowing()) sendRef[0].setEnabled(true); host.message(err); });
        });
        sendRef[0] = send;
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, host.dp(46));
        sLp.topMargin = host.dp(12);
        panel.addView(send, sLp);

        RiderPanels.showPanel(host, d, panel);
    }

    // --- Paylaşımlarım ------------------------------------------------------

    static void openMyPosts(MainActivity host, Runnable onChanged) {
        // Opens a dialog listing the current user's posts with their total likes. Its loadFeed
        // runs with version -1, so replies are not filtered by screen.
        Theme t = host.currentTheme();
        Dialog d = new Dialog(host); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Paylaşımlarım", d::dismiss);

        // Toplam beğeni — büyük ve belirgin.
        TextView pill = host.polishedText(RiderLanguage.t("♥  … Toplam Beğeni"), 15, t.danger, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(host.dp(16), host.dp(10), host.dp(16), host.dp(10));
        pill.setBackground(RiderStyle.rounded(host, t.dangerSoft, 16));
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2);
        pillLp.gravity = Gravity.CENTER_HORIZONTAL;
        pillLp.bottomMargin = host.dp(10);
        panel.addView(pill, pillLp);

        android.widget.ScrollView sv = RiderPanels.boundedScroll(host, 480);
        LinearLayout list = host.column(0, 10);
        sv.addView(list); panel.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        // The card reload both reloads this list and calls onChanged, so a delete here also
        // refreshes the caller's list, which from render is the public feed.
        final Runnable[] reload = {null};
        reload[0] = () -> loadFeed(host, list, pill, true, -1, () -> {
            reload[0].run();
            if (onChanged != null) onChanged.run();
        });
        reload[0].run();

        RiderPanels.showPanel(host, d, panel);
    }

    /**
     * Writes the decoded bytes to a temporary .mp4 in the cache directory on a worker thread, then
     * opens the fullscreen player on the UI thread. Any decode or write failure shows a message
     * instead.
     */
    private static void playBase64Video(MainActivity host, String title, String videoBase64) {
        new Thread(() -> {
            try {
                byte[] video = Base64.decode(videoBase64, Base64.DEFAULT);
                File temp = java.io.File.createTempFile("explore_vid_", ".mp4", host.getCacheDir());
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    output.write(video);
                }
                host.runOnUiThread(() -> RiderFullscreenMedia.showVideo(host, temp, null, true));
            } catch (Exception ignored) {
                host.runOnUiThread(() -> host.message("Video açılamadı."));
            }
        }).start();
    }


    // --- Yorumlar -----------------------------------------------------------

    static void openComments(MainActivity host, String postKey, String ownerUid, String postTitle,
                             java.util.function.IntConsumer onCount) {
        // Opens the comments dialog for a post. A non-null onCount receives the number of comments
        // after each load, including the reloads that follow an add or a delete.
        Theme t = host.currentTheme();
        Dialog d = new Dialog(host); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Yorumlar", d::dismiss);
        android.widget.ScrollView sv = RiderPanels.boundedScroll(host, 340);
        LinearLayout list = host.column(0, 8);
        sv.addView(list); panel.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        final Runnable[] loadRef = {null};
        // Rebuilds the whole list at open and after each add or delete; loadRef lets the delete
        // handler inside the list reach this runnable.
        loadRef[0] = () -> {
            list.removeAllViews();
            list.addView(host.polishedText(RiderLanguage.t("Yorumlar yükleniyor…"), 13, t.muted, false));
            SocialApi.request("exploreComments", SocialApi.data("postKey", postKey), res -> {
                // Drops replies that arrive after the dialog was closed.
                if (!d.isShowing()) return;
                list.removeAllViews();
                JSONArray arr = res.optJSONArray("comments");
                int n = arr == null ? 0 : arr.length();
                if (onCount != null) onCount.accept(n);
                if (n == 0) {
                    list.addView(host.polishedText(RiderLanguage.t("Henüz yorum yok. İlk yorumu sen yaz!"), 13, t.muted, false));
                    return;
                }
                String me = host.myUid();
                for (int i = 0; i < n; i++) {
                    JSONObject c = arr.optJSONObject(i); if (c == null) continue;
                    String cid = c.optString("id"); String cUid = c.optString("uid");
                    LinearLayout row = host.column(10, 2);
                    row.setBackground(RiderStyle.rounded(host, t.control, 12));
                    row.addView(host.polishedText(
                            c.optString("username", RiderLanguage.t("Üye")) + " · " + relativeTime(c.optLong("createdAtMs")), 12, t.accent, true));
                    row.addView(host.polishedText(c.optString("text"), 14, t.ink, false));
                    // Long-press delete is offered to the comment's author, the post's owner, or a
                    // super admin. If myUid returns null, both equality checks are false.
                    if (cUid.equals(me) || ownerUid.equals(me) || host.isSuperAdmin()) {
                        row.setOnLongClickListener(v -> {
                            RiderStyle.show(RiderStyle.dialog(host).setTitle("Yorumu Sil")
                                    .setMessage("Bu yorum silinsin mi?")
                                    .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                                    .setPositiveButton(RiderLanguage.t("Sil"), (dd, w) ->
                                            SocialApi.request("exploreCommentDelete",
                                                    SocialApi.data("postKey", postKey, "commentId", cid),
                                                    r2 -> loadRef[0].run(), e -> host.message(e)))
                                    .create());
                            return true;
                        });
                    }
                    list.addView(row, new LinearLayout.LayoutParams(-1, -2));
                }
            }, err -> { if (d.isShowing()) { list.removeAllViews();
                list.addView(host.polishedText(err, 13, t.muted, false)); } });
        };
        loadRef[0].run();

        LinearLayout inputRow = new LinearLayout(host);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText input = new EditText(RiderStyle.widgetContext(host)); RiderStyle.field(input);
        input.setHint("Yorum yaz…"); input.setMaxLines(2);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        View send = RiderPanels.iconButton(host, 22, "Gönder", t.accent, t.onAccent, () -> {
            String txt = input.getText() == null ? "" : input.getText().toString().trim();
            if (txt.isEmpty()) return;
            // The field is cleared as soon as the request starts; on success the list is reloaded
            // from the server, and on error only a message is shown.
            input.setText("");
            SocialApi.request("exploreCommentAdd", SocialApi.data("postKey", postKey, "ownerUid", ownerUid,
                    "postTitle", postTitle, "text", txt), res -> loadRef[0].run(), err -> host.message(err));
        });
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(host.dp(40), host.dp(40));
        sLp.setMarginStart(host.dp(6));
        inputRow.addView(send, sLp);
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(-1, -2);
        rLp.topMargin = host.dp(10);
        panel.addView(inputRow, rLp);

        RiderPanels.showPanel(host, d, panel);
    }

    // --- Bildirimler (kimin paylaşımını kim beğendi / yorum yaptı) -----------

    static void openNotifications(MainActivity host) {
        // Opens a dialog of likes and comments on the user's posts. Each row closes this dialog
        // first and then opens that post's comments.
        Theme t = host.currentTheme();
        Dialog d = new Dialog(host); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Keşfet Etkileşimleri", d::dismiss);
        android.widget.ScrollView sv = RiderPanels.boundedScroll(host, 480);
        LinearLayout list = host.column(0, 6);
        list.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, t.muted, false));
        sv.addView(list); panel.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        SocialApi.request("exploreNotifications", new JSONObject(), res -> {
            if (!d.isShowing()) return;
            list.removeAllViews();
            JSONArray arr = res.optJSONArray("items");
            if (arr == null || arr.length() == 0) {
                list.addView(host.polishedText(RiderLanguage.t("Henüz beğeni veya yorum bildirimi yok."), 14, t.muted, false));
                return;
            }
            String me = host.myUid();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i); if (it == null) continue;
                // Any kind other than comment is shown as a like, with the post title as the
                // second line instead of the comment text.
                boolean comment = "comment".equals(it.optString("kind"));
                String actor = it.optString("actorName", RiderLanguage.t("Üye"));
                String headline = actor + RiderLanguage.t(comment ? " yorum yaptı" : " paylaşımını beğendi");
                String sub = it.optString(comment ? "text" : "postTitle");
                String when = relativeTime(it.optLong("createdAtMs"));
                // Joins the detail and the age with a dot, and uses either one alone when the
                // other is empty.
                if (!when.isEmpty()) sub = sub.isEmpty() ? when : sub + " · " + when;
                // The icon argument passed to RiderPanels.row differs between comment and like
                // rows.
                LinearLayout row = RiderPanels.row(host, comment ? 2 : 37,
                        headline, sub, false, true, () -> {
                    d.dismiss();
                    // The current user's uid is passed as the post owner, with null turned into an
                    // empty string, so the owner check in openComments lets the user delete any
                    // comment there. onCount is null because no card needs updating.
                    openComments(host, it.optString("postKey"), me == null ? "" : me,
                            it.optString("postTitle"), null);
                });
                row.setBackground(RiderStyle.outlined(host, t.surface, 14));
                list.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
        }, err -> { if (d.isShowing()) { list.removeAllViews(); list.addView(host.polishedText(err, 13, t.muted, false)); } });

        RiderPanels.showPanel(host, d, panel);
    }

    /**
     * Formats a millisecond timestamp as a coarse age, and returns an empty string for zero or
     * negative input so callers can omit it. Future times clamp to zero and read as now. For
     * example, 7,250 s ago gives 7250/3600 = 2 hours, 90,000 s gives 1 day, and 59 s still reads
     * as now.
     */
    private static String relativeTime(long ms) {
        if (ms <= 0) return "";
        long diff = Math.max(0, System.currentTimeMillis() - ms) / 1000L;
        if (diff < 60) return RiderLanguage.t("şimdi");
        if (diff < 3600) return (diff / 60) + RiderLanguage.t(" dk önce");
        if (diff < 86400) return (diff / 3600) + RiderLanguage.t(" sa önce");
        return (diff / 86400) + RiderLanguage.t(" gün önce");
    }
}
