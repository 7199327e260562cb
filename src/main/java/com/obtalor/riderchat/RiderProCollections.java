/*
 * Manages a user's media collections inside an open gallery dialog. It lists them from a remote
 * service, draws at most three circular tiles, opens one collection as a grid of photo and video
 * thumbnails, and lets the owner create, rename, recolor and delete collections and add or remove
 * media. Every server call goes through request, which drops replies once the signed-in user
 * changed or the activity is ending. Adding media takes two steps: pick stores the owner,
 * collection and open dialog in the pending fields, and onActivityResult takes and clears them,
 * encodes the file on the shared background executor and uploads it. Dismissing a collection
 * dialog rebuilds the gallery section so counts and covers stay current.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RiderProCollections {
    /**
     * PHOTO and VIDEO are the request codes passed when launching the pickers and matched in
     * onActivityResult. MAX_VIDEO_BYTES caps the prepared video file before it is read and
     * Base64-encoded.
     */
    private static final int PHOTO = 9834,VIDEO = 9835,MAX_VIDEO_BYTES = 1_200_000;
    /**
     * Static, so it is shared by every instance: photo encoding, video reading and media decoding
     * all run one at a time, off the UI thread, in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    /**
     * Set by pick and consumed by onActivityResult, so only one pick can be pending at a time; a
     * second pick before the result arrives overwrites the first.
     */
    private String pendingOwner,pendingCollection;
    private Dialog pendingDialog;

    RiderProCollections(MainActivity activity) { this.activity = activity; }

    /**
     * Guards every asynchronous callback. Callers capture the uid before the async work starts,
     * and the result is dropped if that user is no longer signed in or the activity is finishing
     * or destroyed.
     */
    private boolean current(String uid) {
        return uid != null && uid.equals(activity.myUid()) && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * fields holds alternating key/value pairs, and each key must be a String. For example,
     * request("media", cb, "userId", u, "collectionId", c, "mediaId", m) sends a
     * "collection-media" body with three values. An error is shown as a message, and a reply with
     * neither JSON nor error is silently ignored.
     */
    private void request(String service, Consumer<JSONObject> ok, Object... fields) {
        final String uid = activity.myUid();
        JSONObject body = RiderProAccess.body("collection-" + service);
        for (int i = 0; i < fields.length; i += 2) RiderProAccess.value(
                body, (String) fields[i], fields[i + 1]);
        RiderPremiumApi.riderProRequest(body, (json, error) -> {
            if (!current(uid)) return;
            if (error != null) activity.message(error);
            else if (json != null) ok.accept(json);
        });
    }

    private Button button(String text, Runnable click) {
        Button result = activity.polishedButton(
                text, activity.theme.surface, activity.theme.accentSoft, activity.theme.accent, click);
        result.setTextSize(12);
        return result;
    }

    /**
     * Adds a wrap-content button aligned to the end of the panel, used for the Save action in
     * nameDialog.
     */
    private void compact(LinearLayout target, String text, Runnable click) {
        Button result = button(text, click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40));
        params.gravity = Gravity.END;
        target.addView(result, params);
    }

    private TextView text(String value, int size, boolean strong) {
        return activity.polishedText(value, size, activity.theme.ink, strong);
    }

    /**
     * Counts the entries in the group's "media" array whose "kind" equals kind. A missing array
     * gives 0, and null entries are skipped, so the result is what the "/8" and "/1" limits
     * compare against.
     */
    private int count(JSONObject group, String kind) {
        JSONArray media = group.optJSONArray("media");
        int result = 0;
        if (media != null) for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            if (item != null && kind.equals(item.optString("kind"))) result++;
        }
        return result;
    }

    /**
     * Maps a stored color key to an opaque ARGB colour. Any other key, including the default
     * "theme", falls back to the current theme accent.
     */
    private int collectionColor(String id) {
        switch (id) {
            case "gold": return 0xffeac66d;
            case "ruby": return 0xffff365f;
            case "emerald": return 0xff23c79e;
            case "diamond": return 0xff82c9ee;
            case "amethyst": return 0xffb45ce9;
            case "steel": return 0xffaab4c8;
            default: return activity.theme.accent;
        }
    }


    /**
     * A circle gets an oval shape with the thicker stroke; otherwise a rounded rectangle with the
     * thinner stroke, both in the theme accent.
     */
    private GradientDrawable border(boolean circle) {
        GradientDrawable result = RiderStyle.rounded(activity, activity.theme.surface, circle ? 99 : 9);
        if (circle) result.setShape(GradientDrawable.OVAL);
        result.setStroke(activity.dp(circle ? 2 : 1), activity.theme.accent);
        return result;
    }

    /**
     * The padding keeps the image inside the stroked border, and clipToOutline crops the content
     * to the background's shape, which makes cover tiles round.
     */
    private void imagePreview(ImageView view, String encoded, boolean circle) {
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(border(circle));
        view.setClipToOutline(true);
        view.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
        RiderGalleryThumbnails.bind(activity, view, encoded, activity.dp(150));
    }

    /**
     * Must run after imagePreview, because imagePreview resets the background to the
     * accent-coloured border; this replaces it with one stroked in the collection's colour.
     */
    private void circleStyle(ImageView view, String color) {
        GradientDrawable result = border(true);
        result.setStroke(activity.dp(2), collectionColor(color));
        view.setBackground(result);
    }

    /**
     * Entry point from the gallery. It renders only if the gallery is still showing and the reply
     * says "active"; otherwise the target is left exactly as it was.
     */
    void addSection(String owner, boolean editable, Dialog gallery,
                    LinearLayout target) {
        request("list", answer -> {
            if (!gallery.isShowing() || !answer.optBoolean("active")) return;
            render(owner, editable, gallery, target, answer.optJSONArray("items"));
        }, "userId", owner);
    }

    /**
     * Re-runs the whole fetch-and-render cycle. render clears the target first, so repeated
     * reloads never stack duplicate views.
     */
    private void reload(String owner, boolean editable, Dialog gallery,
                        LinearLayout target) {
        addSection(owner, editable, gallery, target);
    }

    /**
     * Rebuilds the section from scratch: a header with count and "/3", a create button while
     * editable and under three collections, and either an empty message or a single row of three
     * weighted slots. Unused slots get spacer views so the real tiles keep a third of the width
     * each.
     */
    private void render(String owner, boolean editable, Dialog gallery,
                        LinearLayout target, JSONArray items) {
        target.removeAllViews();
        int collectionCount = items == null ? 0 : items.length();
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        target.addView(top);
        top.addView(text("Koleksiyon · " + collectionCount + "/3", 15, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (editable && collectionCount < 3) {
            Button create = button("+ Koleksiyon", () -> nameDialog(
                    "Koleksiyon oluştur", "", name -> request("create", answer -> reload(owner,
                            true, gallery, target), "name", name)));
            top.addView(create, new LinearLayout.LayoutParams(-2, activity.dp(40)));
        }
        if (collectionCount == 0) {
            target.addView(text("Henüz koleksiyon yok.", 12, false));
            return;
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        target.addView(row);
        // Tile size is the smaller of a fixed cap and a third of the screen width minus side
        // space. For example, if activity.dp(105) is 315 and activity.dp(80) is 240 on a
        // 1080-pixel screen, tile = min(315, (1080 - 240) / 3 = 280) = 280.
        int tile = Math.min(activity.dp(105), (activity.getResources().getDisplayMetrics().widthPixels - activity.dp(80)) / 3);
        for (int slot = 0; slot < 3; slot++) {
            if (slot >= collectionCount) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                continue;
            }
            JSONObject group = items.optJSONObject(slot);
            if (group == null) continue;
            String collectionId = group.optString("id");
            LinearLayout box = activity.column(2, 3);
            box.setGravity(Gravity.CENTER);
            ImageView cover = new ImageView(activity);
            // Starts with a muted gallery icon as a placeholder, so the tile shows something
            // before the cover arrives or when there is none.
            imagePreview(cover, "", true);
            cover.setImageResource(android.R.drawable.ic_menu_gallery);
            cover.setColorFilter(activity.theme.muted);
            circleStyle(cover, group.optString("color", "theme"));
            box.addView(cover, new LinearLayout.LayoutParams(tile, tile));
            String coverId = group.optString("coverId", "");
            // The isNull check is needed because org.json's optString turns a JSON null into the
            // text "null", which would otherwise be requested as a media id.
            if (!group.isNull("coverId") && !coverId.isEmpty())
                request("media", media -> {
                    if (!gallery.isShowing()) return;
                    cover.clearColorFilter();
                    imagePreview(cover, media.optString("data"), true);
                    circleStyle(cover, group.optString("color", "theme"));
                }, "userId", owner, "collectionId", collectionId, "mediaId", coverId);
            TextView name = text(group.optString("name"), 13, true);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(name, new LinearLayout.LayoutParams(-1, -2));
            TextView counts = activity.polishedText(count(group, "photo") + "/8 · " +
                            count(group, "video") + "/1 video", 10,
                    activity.theme.muted, false);
            counts.setGravity(Gravity.CENTER);
            box.addView(counts);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(activity.dp(3), activity.dp(2), activity.dp(3), activity.dp(4));
            row.addView(box, params);
            // Opening fetches the list again rather than using the captured group, so the
            // collection dialog shows the server's current media.
            Runnable openCollection = () -> showCollection(owner, editable, gallery,
                    target, collectionId);
            box.setOnClickListener(view -> openCollection.run());
            if (!editable) continue;
            // Owner-only long-press menu: 0 opens, 1 renames, 2 recolors, and any other choice
            // deletes after a confirmation. Every change reloads the section once the server
            // answers.
            box.setOnLongClickListener(view -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                RiderPanels.anchoredChoices(activity, view, group.optString("name"), new String[] {
                        "Aç", "Adı değiştir", "Çerçeve rengi", "Koleksiyonu sil" }, new int[] {
                        42, 14, 24, 15 }, 3, choice -> {
                    if (choice == 0) openCollection.run();
                    else if (choice == 1) nameDialog(
                            "Koleksiyon adı", group.optString("name"), newName -> request(
                                    "rename", answer -> reload(
                                            owner, true, gallery, target), "collectionId",
                                    collectionId, "name", newName));
                    else if (choice == 2) colorDialog(
                            collectionId, () -> reload(owner, true, gallery, target));
                    else confirmDelete("Koleksiyon silinsin mi?",
                            () -> request("delete", answer -> reload(owner, true, gallery,
                                    target), "collectionId", collectionId));
                });
                return true;
            });
        }
    }


    /**
     * names and keys are parallel arrays: the chooser's index picks the key sent to the server,
     * and done (a reload) runs only after the server confirms.
     */
    private void colorDialog(String collectionId, Runnable done) {
        String[] names = {"Tema", "Gold", "Yakut", "Zümrüt", "Elmas", "Ametist", "Çelik"};
        String[] keys = {"theme", "gold", "ruby", "emerald", "diamond", "amethyst", "steel"};
        int[] icons = new int[names.length];
        Arrays.fill(icons, 24);
        RiderPanels.choices(activity, "Çerçeve rengi", names, icons, -1, true,
                index -> request("color", answer -> done.run(),
                        "collectionId", collectionId, "color", keys[index]));
    }

    /**
     * The input is trimmed and limited to 32 characters. An empty name shows a message and keeps
     * the dialog open; otherwise the dialog closes before done runs.
     */
    private void nameDialog(String title, String initial, Consumer<String> done) {
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = RiderPanels.panel(activity, title, dialog::dismiss);
        EditText field = activity.designSearch("Koleksiyon adı");
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        field.setText(initial);
        panel.addView(field);
        compact(panel, "Kaydet", () -> {
            String value = field.getText().toString().trim();
            if (value.isEmpty()) {
                activity.message("Koleksiyon adı gir.");
                return;
            }
            dialog.dismiss();
            done.accept(value);
        });
        RiderPanels.showPanel(activity, dialog, panel);
    }

    /**
     * Offers a single "Sil" choice; selecting it is the confirmation, and closing the chooser
     * without choosing runs nothing.
     */
    private void confirmDelete(String title, Runnable action) {
        RiderPanels.choices(activity, title, new String[]{"Sil"}, new int[]{15}, 0, true,
                index -> action.run());
    }

    /**
     * Looks the collection up by id in a fresh list. If it is gone, for example deleted elsewhere,
     * nothing opens; the "active" flag is not checked here.
     */
    private void showCollection(String owner, boolean editable, Dialog gallery,
                                LinearLayout galleryTarget, String collectionId) {
        request("list", answer -> {
            if (!gallery.isShowing()) return;
            JSONArray collections = answer.optJSONArray("items");
            if (collections == null) return;
            for (int i = 0; i < collections.length(); i++) {
                JSONObject group = collections.optJSONObject(i);
                if (group != null && collectionId.equals(group.optString("id"))) {
                    openContent(owner, editable, gallery, galleryTarget, group);
                    break;
                }
            }
        }, "userId", owner);
    }

    /**
     * Builds the collection dialog. Its dismiss listener reloads the gallery section, which also
     * happens after an upload or removal dismisses it.
     */
    private void openContent(String owner, boolean editable, Dialog gallery,
                             LinearLayout galleryTarget, JSONObject group) {
        String collectionId = group.optString("id");
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = RiderPanels.panel(activity, group.optString("name"), dialog::dismiss);
        // Reloads only while the gallery is still showing, so closing the whole gallery does not
        // start a pointless request.
        dialog.setOnDismissListener(done -> { if (gallery.isShowing())
            reload(owner, editable, gallery, galleryTarget); });
        panel.addView(text(count(group, "photo") + RiderLanguage.t("/8 fotoğraf · ") +
                count(group, "video") + "/1 video", 13, false));
        LinearLayout actions = new LinearLayout(activity);
        panel.addView(actions);
        // Add buttons appear only under the limits of eight photos and one video; the video button
        // gets a left margin to separate it from the photo button.
        if (editable) {
            if (count(group, "photo") < 8)
                actions.addView(button("+ Fotoğraf", () -> pick(owner, collectionId, dialog, false)),
                        new LinearLayout.LayoutParams(0, activity.dp(40), 1));
            if (count(group, "video") < 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(40), 1);
                params.leftMargin = activity.dp(4);
                actions.addView(button("+ Video · 15 sn",
                        () -> pick(owner, collectionId, dialog, true)), params);
            }
        }
        JSONArray media = group.optJSONArray("media");
        int count = media == null ? 0 : media.length();
        int tile = Math.min(activity.dp(125), (activity.getResources().getDisplayMetrics().widthPixels - activity.dp(60)) / 3);
        // Lays media out in rows of three and pads the last row with spacers. For example, 7 items
        // give rows starting at 0, 3 and 6, the last holding item 6 and two spacers.
        for (int line = 0; line < count; line += 3) {
            LinearLayout row = new LinearLayout(activity);
            panel.addView(row);
            for (int slot = line; slot < line + 3; slot++) {
                if (slot >= count) { row.addView(new View(activity), new LinearLayout.LayoutParams(0, tile, 1)); continue; }
                JSONObject item = media.optJSONObject(slot);
                if (item == null) continue;
                String mediaId = item.optString("id");
                boolean video = "video".equals(item.optString("kind"));
                ImageView thumbnail = new ImageView(activity);
                imagePreview(thumbnail, "", false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, tile, 1);
                params.setMargins(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
                row.addView(thumbnail, params);
                // Videos get a tinted play icon and no thumbnail request. Each photo triggers its
                // own "media" request to fill its thumbnail.
                if (video) {
                    thumbnail.setImageResource(android.R.drawable.ic_media_play);
                    thumbnail.setColorFilter(activity.theme.accent);
                    thumbnail.setContentDescription("Video · " + item.optInt("duration") + " sn");
                } else {
                    request("media", answer -> {
                        if (dialog.isShowing()) imagePreview(thumbnail,
                                answer.optString("data"), false);
                    }, "userId", owner, "collectionId", collectionId, "mediaId", mediaId);
                }
                // Tapping fetches the full item again and opens it only if the collection dialog
                // is still showing.
                Runnable open = () -> request("media", answer -> {
                    if (dialog.isShowing()) viewMedia(answer);
                }, "userId", owner, "collectionId", collectionId, "mediaId", mediaId);
                thumbnail.setOnClickListener(view -> open.run());
                if (!editable) continue;
                // For a video, choice 0 plays and choice 1 falls through to delete. For a photo, 0
                // views, 1 sets it as cover, and 2 deletes.
                thumbnail.setOnLongClickListener(view -> {
                    String[] labels = video ? new String[]{"Oynat", "Sil"} :
                            new String[]{"Görüntüle", "Koleksiyon kapağı yap", "Sil"};
                    int[] icons = video ? new int[]{18, 15} : new int[]{42, 35, 15};
                    RiderPanels.anchoredChoices(activity, view, "Medya", labels, icons,
                            labels.length - 1, choice -> {
                                if (choice == 0) open.run();
                                else if (!video && choice == 1)
                                    request("cover", answer -> activity.message("Kapak değiştirildi."),
                                            "collectionId", collectionId, "mediaId", mediaId);
                                else confirmDelete("Medya silinsin mi?", () -> request("remove",
                                        answer -> { dialog.dismiss(); showCollection(owner,
                                                true, gallery, galleryTarget, collectionId); },
                                        "collectionId", collectionId, "mediaId", mediaId));
                            });
                    return true;
                });
            }
        }
        RiderPanels.showPanel(activity, dialog, panel);
    }

    /**
     * Only the signed-in user's own collections accept uploads. The pending fields are stored
     * before launching so onActivityResult knows where the result belongs. If the photo picker
     * cannot start, a message is shown and the pending fields stay set until the next result.
     */
    private void pick(String owner, String collectionId, Dialog dialog,
                      boolean needsVideoEditor) {
        if (!current(owner)) return;
        pendingOwner = owner;
        pendingCollection = collectionId;
        pendingDialog = dialog;
        if (needsVideoEditor) {
            RiderVideoEditor.pick(activity, VIDEO);
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PHOTO);
        } catch (Exception ignored) {
            activity.message("Fotoğraf seçici açılamadı.");
        }
    }

    /**
     * Returns false for foreign request codes so the activity can route them elsewhere. True means
     * handled, even when the result is cancelled or discarded.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PHOTO && requestCode != VIDEO) return false;
        // The pending state is copied and cleared before any check, so a cancelled or stale result
        // can never be applied to a later pick.
        final String owner = pendingOwner, collectionId = pendingCollection;
        final Dialog dialog = pendingDialog;
        pendingOwner = null;
        pendingCollection = null;
        pendingDialog = null;
        // Nothing is uploaded unless the picker returned a URI, the same user is signed in, and
        // the collection dialog that started the pick is still open.
        if (resultCode != Activity.RESULT_OK || data == null ||
                data.getData() == null || !current(owner) || collectionId == null ||
                dialog == null || !dialog.isShowing()) return true;
        Uri source = data.getData();
        if (requestCode == VIDEO) {
            // The editor receives a liveness check plus a callback with the prepared file and its
            // saved and failed hooks. The file is read and encoded on the background executor.
            activity.videoEditor.openCollection(source, () -> current(owner) && dialog.isShowing(),
                    (prepared, saved, failed) -> IO.execute(() -> {
                        try {
                            // The size is checked before reading, so an oversized file is never
                            // loaded into memory; the resulting IOException is reported as "Video
                            // hazırlanamadı".
                            if (prepared.length() > MAX_VIDEO_BYTES) throw new IOException();
                            byte[] bytes = Files.readAllBytes(prepared.toPath());
                            String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            activity.runOnUiThread(() -> {
                                // The session is checked again on the UI thread because the user
                                // may have changed while the file was being read.
                                if (!current(owner)) {
                                    failed.accept(RiderLanguage.t("Oturum değişti."));
                                    return;
                                }
                                JSONObject body = RiderProAccess.body("collection-add");
                                RiderProAccess.value(body, "collectionId", collectionId);
                                RiderProAccess.value(body, "kind", "video");
                                RiderProAccess.value(body, "data", encoded);
                                // Calls the API directly instead of request so a server error
                                // reaches the editor's failed hook rather than only a toast. On
                                // success the dismiss reloads the gallery section.
                                RiderPremiumApi.riderProRequest(body, (answer, error) -> {
                                    if (error != null) failed.accept(error);
                                    else {
                                        saved.run();
                                        dialog.dismiss();
                                        activity.message("Video eklendi.");
                                    }
                                });
                            });
                        } catch (Exception error) {
                            activity.runOnUiThread(() -> failed.accept(
                                    RiderLanguage.t("Video hazırlanamadı.")));
                        }
                    }));
            return true;
        }
        IO.execute(() -> {
            try {
                Bitmap image = RiderStatuses.decodePhoto(activity, source, 1_000);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Lower the WebP quality step by step until the photo fits the upload size.
                for (int quality = 86; quality >= 26; quality -= 8) {
                    output.reset();
                    image.compress(Bitmap.CompressFormat.WEBP, quality, output);
                    if (output.size() <= 165_000) break;
                }
                // The loop tries qualities 86, 78, 70, 62, 54, 46, 38 and 30. If even 30 leaves
                // more than 165,000 bytes, the photo is rejected and the catch below reports it.
                if (output.size() > 165_000) throw new IOException();
                // NO_WRAP keeps the Base64 text free of line breaks for the JSON body.
                String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                activity.runOnUiThread(() -> {
                    if (!current(owner)) return;
                    // Dismissing the collection dialog on success triggers its listener, which
                    // reloads the gallery section with the new count.
                    request("add", answer -> {
                        dialog.dismiss();
                        activity.message("Fotoğraf eklendi.");
                    }, "collectionId", collectionId, "kind", "photo", "data", encoded);
                });
            } catch (Exception error) {
                // Any failure, including decoding or encoding, ends here; the message is shown
                // only if the same user is still signed in.
                activity.runOnUiThread(() -> {
                    if (current(owner)) activity.message("Fotoğraf hazırlanamadı.");
                });
            }
        });
        return true;
    }

    /**
     * Base64 decoding runs on the background executor. A photo that BitmapFactory cannot decode
     * returns null, which is turned into the error path and the "Medya açılamadı" message.
     */
    private void viewMedia(JSONObject item) {
        final String uid = activity.myUid();
        final String encoded = item.optString("data");
        final boolean video = "video".equals(item.optString("kind"));
        IO.execute(() -> {
            try {
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                if (!video) {
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (image == null) throw new IOException();
                    // The view is built on the UI thread only if the user captured at the start is
                    // still signed in.
                    activity.runOnUiThread(() -> {
                        if (!current(uid)) return;
                        Dialog dialog = new Dialog(activity);
                        LinearLayout panel = RiderPanels.panel(
                                activity, "Fotoğraf", dialog::dismiss);
                        RiderGalleryImage galleryImage = new RiderGalleryImage(activity);
                        panel.addView(galleryImage, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, RiderPanels.mediaHeight(activity, 150)));
                        galleryImage.photo(image);
                        RiderPanels.showMedia(activity, dialog, panel);
                    });
                    return;
                }
                // Videos are played from a temporary cache file that is deleted on dismiss.
                File file = File.createTempFile("riderpro-video-", ".mp4", activity.getCacheDir());
                Files.write(file.toPath(), bytes);
                activity.runOnUiThread(() -> {
                    // If the session changed before the UI runs, the temporary file is deleted at
                    // once, so it is not left in the cache.
                    if (!current(uid)) { file.delete(); return; }
                    Dialog dialog = new Dialog(activity);
                    LinearLayout panel = RiderPanels.panel(activity, "Video", dialog::dismiss);
                    ExoPlayer player = new ExoPlayer.Builder(activity).build();
                    PlayerView view = new PlayerView(activity);
                    view.setPlayer(player);
                    panel.addView(view, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(280)));
                    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
                    player.prepare();
                    // The video is prepared but starts only when the user presses play in the
                    // PlayerView controls.
                    player.setPlayWhenReady(false);
                    // Each viewing owns its own player and temp file; releasing and deleting both
                    // on dismiss keeps neither alive after the dialog closes.
                    dialog.setOnDismissListener(done -> {
                        player.release();
                        file.delete();
                    });
                    RiderPanels.showMedia(activity, dialog, panel);
                });
            } catch (Exception error) {
                // Decode, temp-file or write failures show one generic message, and only for the
                // same signed-in user.
                activity.runOnUiThread(() -> {
                    if (current(uid)) activity.message("Medya açılamadı.");
                });
            }
        });
    }
}
