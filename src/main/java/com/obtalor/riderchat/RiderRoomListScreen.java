/*
 * Builds the voice room list screen inside the host activity. It shows create and join buttons, a
 * search box and five filter tabs above a two-column grid of room cards. showRooms runs a live
 * query for listed rooms and one-time reads for hidden rooms the user owns or has joined, fills
 * two maps with the results, and redraws the grid through renderRoomGrid after each answer. Static
 * caches, scoped to the user and their admin status, let a return visit draw the grid at once.
 * Cards open the room, a long press opens a member preview, and the options menu toggles a
 * favourite, reports the room, or lets owners pick a photo. That photo goes through the chooser to
 * onActivityResult and then savePhoto. showCreateRoom writes a new room either directly or through
 * the password API.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

final class RiderRoomListScreen {
    /**
     * Shared by every instance and keyed by room id. Insertion order is kept so cached rooms are
     * drawn in the order the last query returned them. It is refilled from each live snapshot in
     * showRooms.
     */
    private static final Map<String, OracleDatabase.DocumentSnapshot> cachedVisibleRooms = new LinkedHashMap<>();
    /**
     * Hidden rooms found through the owner and joinedRooms reads in showRooms. Entries are only
     * added here; the map is cleared only when the cache scope changes.
     */
    private static final Map<String, OracleDatabase.DocumentSnapshot> cachedPrivateRooms = new LinkedHashMap<>();
    // "uid:isSuperAdmin" the cached room lists belong to
    private static String cacheScope; private static final int PICK_ROOM_LIST_PHOTO = 9829;
    /**
     * The pending room id and refresh callback carry state across the chooser round trip.
     * pickRoomListPhoto sets them, and onActivityResult reads them and clears them.
     */
    private final MainActivity host; private String pendingRoomPhotoId; private Runnable pendingRoomPhotoRefresh;

    RiderRoomListScreen(MainActivity host) { this.host = host; }

    /**
     * Holds one member-count query per room id, so redraws after search or filter changes reuse
     * the same task instead of querying again. showRooms and clearOccupancies empty it so counts
     * are fetched fresh.
     */
    private final Map<String, Task<OracleDatabase.QuerySnapshot>> roomOccupancies = new HashMap<>();
    void clearOccupancies() { roomOccupancies.clear(); }

    void pickRoomListPhoto(String roomId, Runnable onUpdated) {
        // A null or empty room id returns without opening anything, and the pending fields keep
        // their earlier values.
        if (roomId == null || roomId.isEmpty()) return;
        pendingRoomPhotoId = roomId; pendingRoomPhotoRefresh = onUpdated;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // If no chooser can be started, the pending room id is cleared. A later result with this
        // code is then consumed without saving anything.
        try { host.startActivityForResult(Intent.createChooser(pick, "Oda fotoğrafı seç"), PICK_ROOM_LIST_PHOTO); }
        catch (RuntimeException ignored) { pendingRoomPhotoId = null; host.message("Galeri açılamadı."); }
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code so the host can route that result elsewhere.
        // From here on the method returns true, even when nothing is saved.
        if (requestCode != PICK_ROOM_LIST_PHOTO) return false;
        String roomId = pendingRoomPhotoId; Runnable onUpdated = pendingRoomPhotoRefresh;
        // Both pending fields are cleared before any check, so one picker result is handled at
        // most once.
        pendingRoomPhotoId = null; pendingRoomPhotoRefresh = null;
        // A cancelled pick, missing data, a signed-out user or a lost room id all consume the
        // result silently.
        String uid = host.myUid(); if (uid == null || roomId == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        // The room document's photoBase64 field is overwritten. onUpdated is the grid refresh that
        // was passed in from roomMenu.
        savePhoto(host, data.getData(), uid, "Oda Fotoğrafını Seç", host.database().collection("rooms").document(roomId),
                "Oda fotoğrafı güncellendi.", RiderLanguage.t("Oda fotoğrafı kaydedilemedi: "), onUpdated);
        return true;
    }

    /**
     * Crops a picked photo in the cropper, then stores a 160x160 WEBP thumbnail as the target's
     * photoBase64 (room cards and group photos). saved is shown on success; failedPrefix comes
     * before the error of a failed write.
     */
    static void savePhoto(MainActivity host, Uri uri, String uid, String title, OracleDatabase.DocumentReference target,
                          String saved, String failedPrefix, Runnable onUpdated) {
        // Decoding the picked image runs on a background thread. A failure here shows the
        // could-not-open message on the UI thread.
        new Thread(() -> {
            try {
                Bitmap raw = ProfilePhoto.decodeRaw(host.getContentResolver(), uri);
                host.runOnUiThread(() -> {
                    // If the signed-in uid changed while the image was decoding, the decoded
                    // bitmap is dropped and the cropper never opens.
                    if (!uid.equals(host.myUid())) return;
                    // Once the cropper returns, scaling and encoding run on another background
                    // thread so the UI thread is not blocked.
                    PhotoCropper.open(host, title, raw, 1f, false, cropped -> new Thread(() -> {
                        try {
                            // Takes the largest centred square. For a 300x200 crop, side is 200,
                            // the x offset is (300-200)/2 = 50 and the y offset is 0; that square
                            // is then scaled with filtering to 160x160.
                            int side = Math.min(cropped.getWidth(), cropped.getHeight());
                            Bitmap thumb = Bitmap.createScaledBitmap(Bitmap.createBitmap(cropped, (cropped.getWidth()-side)/2, (cropped.getHeight()-side)/2, side, side), 160, 160, true);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // A compress call that returns false is turned into an exception, so
                            // it ends in the same could-not-prepare message as any other failure
                            // in this block.
                            if (!thumb.compress(Bitmap.CompressFormat.WEBP, 82, out)) throw new IOException();
                            // NO_WRAP keeps the encoded thumbnail as a single line with no
                            // inserted newlines before it is stored in the document field.
                            String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                            host.runOnUiThread(() -> {
                                // The uid is checked again just before the write, so a sign-out or
                                // account switch during encoding never writes to the room.
                                if (!uid.equals(host.myUid())) return;
                                target.update("photoBase64", b64)
                                        .addOnSuccessListener(v -> { host.message(saved); if (onUpdated != null) onUpdated.run(); })
                                        .addOnFailureListener(e -> host.message(failedPrefix + host.errorText(e)));
                            });
                        } catch (Exception e) { host.runOnUiThread(() -> host.message("Fotoğraf hazırlanamadı.")); }
                    }).start());
                });
            } catch (Exception e) { host.runOnUiThread(() -> host.message("Fotoğraf açılamadı.")); }
        }).start();
    }

    void showRooms() {
        // In rider mode, any direct media session is left before the list replaces the current
        // screen.
        if (host.riderMode) host.directMedia.leave();
        // Clears the viewed room and the cached occupancy tasks, so every card on this screen
        // fetches its member count again.
        host.voiceState.viewedRoomId = null; host.voiceState.viewedRoomName = null; host.deletingRoom = false; roomOccupancies.clear();
        // The scope looks like "abc:false". If the same user becomes super admin, it turns into
        // "abc:true" and both caches are dropped, because the admin query returns a different set
        // of rooms.
        String scope = host.myUid() + ":" + host.isSuperAdmin();
        if (!scope.equals(cacheScope)) { cachedVisibleRooms.clear(); cachedPrivateRooms.clear(); cacheScope = scope; }
        // A pending invitation for a signed-in user wins over the list: the invitation opens and
        // no list is built.
        if (host.pendingInvite != null && host.auth.getCurrentUser() != null) { host.openInvitation(host.pendingInvite); return; }
        // Listeners from the previous screen are stopped before new ones are registered for this
        // one.
        host.stopListeners(); LinearLayout root = host.fullScreen(20);
        if (host.riderMode) { root.addView(host.brandHeader(RiderLanguage.t("Rider Modu"), null)); host.addRiderTabs(root, 0); }
        else root.addView(host.pageHeader("Sesli Odalar", null));
        // Shows a loading text until renderRoomGrid replaces it with the room count, or until a
        // query error replaces it with the error text.
        TextView status = host.polishedText(RiderLanguage.t("Odalar yükleniyor…"), 11, host.currentTheme().muted, false);
        // Create and join buttons side by side with equal width
        LinearLayout actions = new LinearLayout(host); actions.setGravity(Gravity.CENTER_VERTICAL);
        Button create = host.polishedButton(RiderLanguage.t("Yeni Oda Oluştur"), host.theme.accentSoft, host.theme.accentSoft, host.theme.accent, this::showCreateRoom);
        RiderNavIcon.label(create, 49, create.getCurrentTextColor(), 16);
        Button invite = host.polishedButton("Davete Katıl", host.theme.surface, host.theme.surface, host.theme.accent, host::enterInvitation);
        // Both buttons get weight 1 and zero width so they split the row evenly. Only the create
        // button gets an end margin, which forms the gap between them.
        for(Button action : new Button[]{create, invite}){ action.setTextSize(13); action.setPadding(host.dp(10), 0, host.dp(10),0); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0, host.dp(44), 1f); if(action==create) lp.setMarginEnd(host.dp(8)); actions.addView(action, lp); }
        LinearLayout.LayoutParams actLp = new LinearLayout.LayoutParams(-1, -2); actLp.topMargin = host.dp(10); root.addView(actions, actLp);
        status.setPadding(host.dp(2), host.dp(8), 0, host.dp(4)); root.addView(status);
        // While the user is still in a voice room and not leaving it, a compact shortcut back to
        // that room is placed on the screen.
        if (host.voiceState.voiceRoomId != null && host.voiceState.voiceRoomName != null && !host.voiceState.leavingRoom) host.placeCompactReturn(root, host.voiceState.voiceRoomName + " · " + RiderLanguage.t("Odaya Dön"), host::openActiveHomeRoom);
        EditText search = host.designSearch("Oda ara"); LinearLayout.LayoutParams searchSize = new LinearLayout.LayoutParams(-1, host.dp(44)); searchSize.topMargin = host.dp(10);
        // In rider mode, the search box and the sound settings button share one row in a 3:1 width
        // ratio. Otherwise the search box fills the row alone.
        if (host.riderMode) {
            LinearLayout tools = new LinearLayout(host); tools.setGravity(Gravity.CENTER_VERTICAL);
            tools.addView(search, new LinearLayout.LayoutParams(0, host.dp(44), 3f));
            Button sound = host.polishedButton(RiderLanguage.t("Ses ayarları"), host.currentTheme().control, host.currentTheme().accentSoft, host.currentTheme().accent, host::showRiderSoundOptions);
            sound.setTextSize(11); sound.setPadding(host.dp(3), 0, host.dp(3), 0);
            LinearLayout.LayoutParams audioSize = new LinearLayout.LayoutParams(0, host.dp(44), 1f); audioSize.setMarginStart(host.dp(13));
            tools.addView(sound, audioSize); root.addView(tools, searchSize);
        } else root.addView(search, searchSize);
        LinearLayout filters = new LinearLayout(host); LinearLayout.LayoutParams filtLp = new LinearLayout.LayoutParams(-1, -2); filtLp.topMargin = host.dp(10); filtLp.bottomMargin = host.dp(10); root.addView(filters, filtLp);
        LinearLayout container = host.scrollContent(root, "rooms");
        // Single-element arrays let the tab lambdas change the selected filter and reach the full
        // list of tabs.
        int[] selection = {0}; List<LinearLayout> tabList = new ArrayList<>();
        // The screen version captured here lets every async answer check that this screen is still
        // showing. The two maps belong to this screen build only.
        int version = host.screenVersion; Map<String, OracleDatabase.DocumentSnapshot> visible = new LinkedHashMap<>(), privateRooms = new LinkedHashMap<>();
        // Each redraw reads the current search text, trimmed and lower-cased with the root locale,
        // together with the selected tab.
        Runnable redraw = () -> renderRoomGrid(container, status, visible, privateRooms, search.getText().toString().trim().toLowerCase(Locale.ROOT), selection[0]);
        filters.setBackground(RiderStyle.rounded(host, host.theme.control, 12)); int fpad = host.dp(3); filters.setPadding(fpad, fpad, fpad, fpad);
        // Tab index i is the filter code passed to renderRoomGrid (0 all, 1 public, 2 closed, 3
        // hidden, 4 favourite). A click restyles every tab and redraws with the new filter.
        for (int i = 0; i < 5; i++) { int filter = i; LinearLayout tab = host.compactTab(new String[]{"Tümü", "Açık", "Kapalı", "Gizli", "Favori"}[i], () -> { selection[0] = filter; for (int j = 0; j < tabList.size(); j++) host.styleInboxTab(tabList.get(j), j == filter); redraw.run(); }); host.styleInboxTab(tab, i == 0); tabList.add(tab); filters.addView(tab, new LinearLayout.LayoutParams(0, host.dp(34), 1f)); }
        host.watchDesignSearch(search, redraw);
        // The cached public and hidden lists are drawn before the queries answer, so the grid is
        // not empty while loading.
        if (!cachedVisibleRooms.isEmpty() || !cachedPrivateRooms.isEmpty()) { visible.putAll(cachedVisibleRooms); privateRooms.putAll(cachedPrivateRooms); redraw.run(); }
        // Super admins see every room, others only public and closed ones
        OracleDatabase.Query query = host.isSuperAdmin() ? host.database().collection("rooms") : host.database().collection("rooms").whereIn("visibility", Arrays.asList("public", "closed"));
        host.observeScreen(query.addSnapshotListener((snapshot, error) -> {
            // Answers for a screen that is no longer shown are ignored. On an error the status
            // shows the message and the grid keeps what it had.
            if (!host.onScreen(version)) return; if (error != null) { status.setText(RiderLanguage.t("Odalar yüklenemedi: ") + host.errorText(error)); return; }
            // Each snapshot replaces the listed map completely and mirrors it into the static
            // cache. A null snapshot empties the map but leaves the cache untouched.
            visible.clear(); if (snapshot != null) { for (OracleDatabase.DocumentSnapshot doc : snapshot.getDocuments()) visible.put(doc.getId(), doc); cachedVisibleRooms.clear(); cachedVisibleRooms.putAll(visible);} redraw.run();
        }));
        FirebaseUser user = host.auth.getCurrentUser();
        if (user != null) {
            // Rooms owned by the user are read once, and only the hidden ones are kept. Listed
            // rooms already arrive through the live query.
            host.database().collection("rooms").whereEqualTo("ownerId", user.getUid()).get().addOnSuccessListener(snap -> { if (!host.onScreen(version)) return; for (OracleDatabase.DocumentSnapshot doc : snap.getDocuments()) { if ("hidden".equals(doc.getString("visibility"))) { privateRooms.put(doc.getId(), doc); cachedPrivateRooms.put(doc.getId(), doc); } } redraw.run(); });
            // Each joined room is fetched with its own read, and the grid redraws after each
            // answer. A joined room is kept only if it still exists and is hidden.
            host.database().collection("users").document(user.getUid()).collection("joinedRooms").get().addOnSuccessListener(snap -> { if (!host.onScreen(version)) return; for (OracleDatabase.DocumentSnapshot membership : snap.getDocuments()) { String id = membership.getId(); host.database().collection("rooms").document(id).get().addOnSuccessListener(room -> { if (!host.onScreen(version)) return; if (room.exists() && "hidden".equals(room.getString("visibility"))){ privateRooms.put(id, room); cachedPrivateRooms.put(id, room);} redraw.run(); }); } });
        }
        // Adds the bottom navigation, with index 2 passed as the selected position.
        host.riderBottomNavigation(root, 2);
    }

    void renderRoomGrid(LinearLayout container, TextView status, Map<String, OracleDatabase.DocumentSnapshot> visible, Map<String, OracleDatabase.DocumentSnapshot> privateRooms, String search, int filter) {
        // Hidden rooms are merged over listed ones, so a room id present in both maps uses the
        // hidden-map snapshot while keeping the listed room's position.
        container.removeAllViews(); Map<String, OracleDatabase.DocumentSnapshot> all = new LinkedHashMap<>(visible); all.putAll(privateRooms); int count = 0; LinearLayout row = null;
        for (OracleDatabase.DocumentSnapshot doc : all.values()) {
            // Rooms without a name are skipped and do not count toward the total.
            String name = doc.getString("name"); if (name == null) continue; String type = doc.getString("visibility");
            // An empty search string is contained in every name, so no search text matches all
            // rooms.
            if (!name.toLowerCase(Locale.ROOT).contains(search)) continue;
            // Filter codes follow the tab order: 1 keeps public rooms, 2 keeps closed rooms, 3
            // keeps hidden rooms and 4 keeps favourites. Code 0 passes every room.
            if ((filter == 1 && !"public".equals(type)) || (filter == 2 && !"closed".equals(type))) continue;
            if ((filter == 3 && !"hidden".equals(type)) || (filter == 4 && !isFavoriteRoom(doc.getId()))) continue;
            // Two cards per row
            if (count % 2 == 0) { row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1, -2); rp.bottomMargin=roomGap(); container.addView(row, rp); }
            // A missing maxParticipants shows as a capacity of 20, which matches the create form's
            // default.
            Long max = doc.getLong("maxParticipants"); int capacity = max == null ? 20 : max.intValue(); String id = doc.getId();
            // The refresh callback re-renders with the same maps, search text and filter. This
            // lets a favourite toggle update the favourite filter at once.
            addPolishedRoomCard(row, doc, id, name, capacity, type, () -> host.openRoomWithCode(id, name, type), count % 2 == 0, () -> renderRoomGrid(container, status, visible, privateRooms, search, filter));
            count++;
        }
        // With an odd number of cards, an empty view of weight 1 fills the last row, so the lone
        // card keeps half the width instead of stretching.
        if (count % 2 == 1 && row != null) row.addView(new android.view.View(host), new LinearLayout.LayoutParams(0, roomHeight(), 1f));
        // The empty-list text depends on whether any rooms exist at all or whether the search and
        // filter excluded every room.
        status.setText(count + " oda"); if (count == 0) container.addView(host.polishedText(RiderLanguage.t(all.isEmpty() ? "Henüz oda yok." : "Eşleşen oda yok."), 14, host.currentTheme().muted, false));
    }

    /**
     * Favourites are stored on this device under the key "uid:roomId", so each signed-in user
     * keeps a separate set. A missing key counts as not a favourite.
     */
    boolean isFavoriteRoom(String id) { return host.getSharedPreferences("riderchat_room_favorites", Activity.MODE_PRIVATE).getBoolean(host.myUid() + ":" + id, false); }

    // Converts a physical size to pixels, clamped around the dp fallback
    private int physicalMm(float mm, int fallbackDp) {
        // A ydpi outside 100 to 900 is treated as unreliable and the dp fallback is used.
        // Otherwise mm / 25.4 inches is multiplied by dpi; for example, 13 mm at 400 dpi gives
        // about 205 px.
        float dpi = host.getResources().getDisplayMetrics().ydpi; int px = dpi >= 100f && dpi <= 900f ? Math.round(dpi * mm / 25.4f) : host.dp(fallbackDp);
        // The result is clamped to within 12 dp either side of the fallback. For a fallback of 82
        // dp, the result always falls between dp(70) and dp(94).
        return Math.max(host.dp(fallbackDp - 12), Math.min(host.dp(fallbackDp + 12), px));
    }
    /**
     * Card height is about 13 mm on the physical screen, never below 72 dp.
     */
    private int roomHeight() { return Math.max(host.dp(72), physicalMm(13f, 82)); }
    /**
     * The gap between cards and between rows is about 3 mm, clamped around 19 dp.
     */
    private int roomGap() { return physicalMm(3f, 19); }

    private View roomPicture(OracleDatabase.DocumentSnapshot doc, String visibility, int size) {
        String photo = doc.getString("photoBase64");
        // A stored photo string is shown cropped inside a rounded frame. Without one, an icon
        // chosen by visibility is shown instead.
        if (photo != null && !photo.isEmpty()) {
            ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 8)); image.setClipToOutline(true);
            RiderAvatarThumbnails.bind(image, photo); return image;
        }
        RiderNavIcon icon = new RiderNavIcon(host, "hidden".equals(visibility) ? 47 : "closed".equals(visibility) ? 10 : 12, host.theme.accent);
        icon.setPadding(host.dp(7), host.dp(7), host.dp(7), host.dp(7)); icon.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 8)); return icon;
    }

    private void roomMenu(View anchor, OracleDatabase.DocumentSnapshot doc, String id, String name, Runnable refresh) {
        // The room owner and super admins get the extra photo option. A signed-out user never
        // counts as owner.
        boolean owner = host.myUid() != null && (host.myUid().equals(doc.getString("ownerId")) || host.isSuperAdmin());
        String fav = isFavoriteRoom(id) ? RiderLanguage.t("Favorilerden çıkar") : "Favorilere ekle";
        String[] labels = owner ? new String[]{fav, "Oda Fotoğrafını Seç", "Şikâyet Et"} : new String[]{fav, "Şikâyet Et"};
        int[] icons = owner ? new int[]{37, 7, 43} : new int[]{37, 43};
        RiderPanels.anchoredChoices(host, anchor, name, labels, icons, labels.length - 1, choice -> {
            // Choice 0 flips the favourite flag and refreshes the grid. For owners choice 1 picks
            // a photo; every other choice reports the room at the path rooms/<id>.
            if (choice == 0) { host.getSharedPreferences("riderchat_room_favorites", Activity.MODE_PRIVATE).edit().putBoolean(host.myUid() + ":" + id, !isFavoriteRoom(id)).apply(); refresh.run(); }
            else if (owner && choice == 1) pickRoomListPhoto(id, refresh); else RiderSocialTools.reportContent(host, "room", null, "rooms/" + id, null);
        });
    }

    void addPolishedRoomCard(LinearLayout row, OracleDatabase.DocumentSnapshot doc, String id, String name, int max, String visibility, Runnable open, boolean left, Runnable refresh) {
        LinearLayout card = new LinearLayout(host); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(host.dp(5), host.dp(4), host.dp(5), host.dp(4));
        card.setBackground(RiderStyle.outlined(host, host.theme.surface, 10)); card.addView(roomPicture(doc, visibility, 36), new LinearLayout.LayoutParams(host.dp(36), host.dp(36)));
        LinearLayout words = host.column(4, 0); card.addView(words, new LinearLayout.LayoutParams(0, -2, 1f)); TextView title = host.polishedText(name, 13, host.theme.ink, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); words.addView(title);
        // Labels the room as hidden, closed or open, and treats a null or unknown visibility as
        // open.
        String type = RiderLanguage.t("hidden".equals(visibility) ? "Gizli" : RiderLanguage.t("closed".equals(visibility) ? "Kapalı" : "Açık"));
        // This line starts as "type · capacity" and is rewritten to "type · members/capacity" when
        // the member count arrives.
        TextView occupancy = host.polishedText(type+" · "+max,10,host.theme.muted,false); words.addView(occupancy); LinearLayout action = host.column(0,0); card.addView(action, new LinearLayout.LayoutParams(host.dp(32), -2));
        RiderNavIcon more = new RiderNavIcon(host,36,host.theme.accent); more.setPadding(host.dp(6),host.dp(6),host.dp(6),host.dp(6)); more.setContentDescription(RiderLanguage.t("Seçenekler")); more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); more.setOnClickListener(v -> roomMenu(v, doc, id, name, refresh)); action.addView(more, new LinearLayout.LayoutParams(-1, host.dp(24)));
        RiderNavIcon join = RiderPanels.iconButton(host,12,"Katıl",host.theme.accentSoft,host.theme.accent,open); LinearLayout.LayoutParams joinSize=new LinearLayout.LayoutParams(-1, host.dp(30)); joinSize.topMargin=host.dp(3); action.addView(join,joinSize);
        // A tap opens the room. A long press opens the preview and returns true so no click
        // follows.
        card.setOnClickListener(v -> open.run()); card.setOnLongClickListener(v -> { showRoomPreview(row, doc, id, name, max, visibility, open, refresh); return true; });
        // Only the left card of a row gets an end margin, which sets the horizontal gap between
        // the two cards.
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0, roomHeight(), 1f); if (left) size.setMarginEnd(roomGap());
        row.addView(card, size);
        // Member counts are fetched once per room while the list is shown
        if ("public".equals(visibility) || host.isSuperAdmin()) { int version=host.screenVersion; Task<OracleDatabase.QuerySnapshot> task=roomOccupancies.computeIfAbsent(id, k->host.database().collection("rooms").document(k).collection("members").limit(Math.max(1,Math.min(max,50))).get()); task.addOnSuccessListener(people->{ if(host.onScreen(version)) occupancy.setText(type+" · "+people.size()+"/"+max); }); }
    }

    private void showRoomPreview(LinearLayout anchor, OracleDatabase.DocumentSnapshot doc, String id, String name, int max, String visibility, Runnable open, Runnable refresh) {
        // The preview popup is anchored to the card row. It spans the row's width and is as tall
        // as two cards plus one gap.
        LinearLayout panel=host.column(8,5); panel.setBackground(RiderStyle.outlined(host,host.theme.surface,12));
        LinearLayout header=new LinearLayout(host); header.setGravity(Gravity.CENTER_VERTICAL); panel.addView(header);
        header.addView(roomPicture(doc,visibility,38),new LinearLayout.LayoutParams(host.dp(38),host.dp(38)));
        LinearLayout titles=host.column(5,0); header.addView(titles,new LinearLayout.LayoutParams(0,-2,1));
        titles.addView(host.polishedText(name,16,host.theme.ink,true));
        TextView count=host.polishedText(RiderLanguage.t("Katılımcılar yükleniyor…"),11,host.theme.muted,false); titles.addView(count);
        // A single-element array holds the popup so button lambdas created before the popup exists
        // can dismiss it.
        PopupWindow[] popup={null};
        // The preview closes before the room menu opens, and the menu is anchored to the same row.
        RiderNavIcon more=RiderPanels.iconButton(host, 36, "Seçenekler", host.theme.accentSoft, host.theme.accent, ()->{ if(popup[0]!=null)popup[0].dismiss(); roomMenu(anchor,doc,id,name,refresh); });
        header.addView(more,new LinearLayout.LayoutParams(host.dp(34),host.dp(34)));
        ScrollView scroll=new ScrollView(host); LinearLayout members=host.column(0,0); scroll.addView(members); panel.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        Button join=host.polishedButton("Odaya Katıl",host.theme.accentSoft,host.theme.accentSoft,host.theme.accent,()->{ if(popup[0]!=null)popup[0].dismiss(); open.run(); }); panel.addView(join,new LinearLayout.LayoutParams(-1,host.dp(38)));
        popup[0]=RiderPanels.anchored(host,anchor,panel,anchor.getWidth(),roomHeight()*2+roomGap());
        String viewer=host.myUid(); int version=host.screenVersion;
        // Loads at most 50 members; friends are listed first
        host.database().collection("rooms").document(id).collection("members").limit(Math.max(1,Math.min(max,50))).get().addOnSuccessListener(result->{
            // The answer is dropped if the popup closed, the screen changed or a different user is
            // now signed in.
            if(!popup[0].isShowing()||!host.onScreen(version)||!Objects.equals(viewer,host.myUid()))return;
            count.setText(result.size()+"/"+max+" · "+RiderLanguage.t("hidden".equals(visibility)?"Gizli":RiderLanguage.t("closed".equals(visibility)?"Kapalı":"Açık")));
            List<OracleDatabase.DocumentSnapshot> people=new ArrayList<>(result.getDocuments());
            // Rendering runs twice: first with an empty friend set, so members show at once, then
            // again once the friend ids load.
            java.util.function.Consumer<Set<String>> render=friends->{
                if(!popup[0].isShowing()||!host.onScreen(version)||!Objects.equals(viewer,host.myUid()))return;
                // Sorts friends before everyone else. List.sort is stable, so members keep their
                // query order inside each group.
                people.sort((left,right)->Boolean.compare(friends.contains(right.getId()),friends.contains(left.getId())));
                members.removeAllViews(); if(people.isEmpty()) members.addView(host.polishedText("Odada kimse yok.",12,host.theme.muted,false));
                for(OracleDatabase.DocumentSnapshot person:people){
                    String user=person.getId(), nick=person.getString("username"); LinearLayout item=new LinearLayout(host); item.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView portrait=new ImageView(host); portrait.setScaleType(ImageView.ScaleType.CENTER_CROP); portrait.setBackground(RiderStyle.rounded(host,host.theme.accentSoft,20)); portrait.setClipToOutline(true); host.setFriendAvatarPlaceholder(portrait,nick==null?"?":nick); item.addView(portrait,new LinearLayout.LayoutParams(host.dp(25),host.dp(25)));
                    TextView label=host.polishedText((nick==null?"RiderChat üyesi":nick)+(friends.contains(user)?" · ★":""),12,host.theme.ink,false); label.setPadding(host.dp(6),0,0,0); item.addView(label,new LinearLayout.LayoutParams(0,-2,1));
                    members.addView(item,new LinearLayout.LayoutParams(-1,host.dp(29)));
                    // Each render starts one profile read per member for the avatar, and the
                    // result is applied only while the popup and screen are still showing.
                    host.database().collection("publicProfiles").document(user).getForDisplay().addOnSuccessListener(profile->{ if(popup[0].isShowing()&&host.onScreen(version)) RiderAvatarThumbnails.bind(portrait,profile.getString("photoBase64")); });
                }
            }; render.accept(Collections.emptySet());
            // Friend ids are taken from every friendship document whose members list contains the
            // viewer. Any string entry other than the viewer counts as a friend.
            host.database().collection("friendships").whereArrayContains("members",viewer).get().addOnSuccessListener(f->{ Set<String> ids=new HashSet<>(); for(OracleDatabase.DocumentSnapshot snapshot:f){ Object raw=snapshot.get("members"); if(raw instanceof List<?>) for(Object value:(List<?>)raw) if(value instanceof String peer&&!peer.equals(viewer)) ids.add(peer); } render.accept(ids); });
        }).addOnFailureListener(error->{ if(popup[0].isShowing()) count.setText(RiderLanguage.t("Katılımcılar yalnızca yetkili kişilere görünür.")); });
    }

    void showCreateRoom() {
        // Users with an active room penalty are stopped before the form opens. The same check runs
        // again on submit.
        if (RiderPenalties.block(host, "room")) return;
        Dialog dialog = new Dialog(host); LinearLayout sheet = RiderPanels.panel(host, "Yeni Oda Oluştur", dialog::dismiss);
        LinearLayout form = host.column(4, 4); ScrollView roomFormScroll = new ScrollView(host); roomFormScroll.addView(form); sheet.addView(roomFormScroll, new LinearLayout.LayoutParams(-1, -2));
        form.addView(host.polishedText(RiderLanguage.t("Oda adı"), 15, host.currentTheme().ink, true));
        EditText roomName = new EditText(host); roomName.setHint(RiderLanguage.t("Örn. Beşiktaş Kuryeleri")); RiderStyle.field(roomName); form.addView(roomName, host.params());
        roomName.setSingleLine(true);
        // Defaults are capacity 20 and public visibility. Index i in values lines up with index i
        // in labels.
        int[] capacity = {20}; String[] privacy = {"public"}; String[] values = {"public", "closed", "hidden"}; String[] labels = {"Herkese Açık", "Kapalı", "Gizli"};
        form.addView(host.polishedText(RiderLanguage.t("Katılımcı sınırı"), 15, host.currentTheme().ink, true), host.params());
        Button capacityButton = host.polishedButton("20 kişi  ▾", host.currentTheme().surface, host.currentTheme().surface, host.currentTheme().ink, () -> {}); form.addView(capacityButton, host.params());
        // Choice indexes 0, 1 and 2 map to 10, 20 and 50 participants, and the button text follows
        // the choice.
        capacityButton.setOnClickListener(v -> RiderPanels.choices(host, "Katılımcı sınırı", new String[]{"10 kişi", "20 kişi", "50 kişi"}, new int[]{3, 3, 3}, -1, true, choice -> { capacity[0] = new int[]{10, 20, 50}[choice]; capacityButton.setText(capacity[0] + RiderLanguage.t(" kişi  ▾")); }));
        form.addView(host.polishedText(RiderLanguage.t("Oda gizliliği"), 15, host.currentTheme().ink, true), host.params());
        Button privacyButton = host.polishedButton(labels[0] + "  ▾", host.currentTheme().surface, host.currentTheme().surface, host.currentTheme().ink, () -> {}); form.addView(privacyButton, host.params());
        EditText password = new EditText(RiderStyle.widgetContext(host)); RiderStyle.field(password);
        password.setHint(RiderLanguage.t("Oda şifresi (6–64 karakter)"));
        // Password is only asked for closed and hidden rooms
        LinearLayout passwordRow = host.passwordField(password, host.currentTheme().accent); form.addView(passwordRow, host.params()); passwordRow.setVisibility(View.GONE);
        // Choosing public (index 0) hides the password row; closed or hidden shows it.
        privacyButton.setOnClickListener(v -> RiderPanels.choices(host, "Oda gizliliği", labels, new int[]{3, 10, 10}, -1, true, choice -> { privacy[0] = values[choice]; passwordRow.setVisibility(choice == 0 ? View.GONE : View.VISIBLE); privacyButton.setText(labels[choice] + "  ▾"); }));
        form.addView(host.polishedText(RiderLanguage.t("Kapalı odalar listede görünür. Gizli odalar yalnızca davetlilere görünür."), 13, host.currentTheme().muted, false), host.params());
        Button createButton = host.polishedButton("Odayı Oluştur", host.currentTheme().accent, host.currentTheme().accent, host.currentTheme().onAccent, () -> {}); form.addView(createButton, host.params());
        createButton.setOnClickListener(v -> {
            if (RiderPenalties.block(host, "room")) return;
            // The trimmed name must be 3 to 40 characters. The check runs before any sign-in check
            // or write.
            String name = roomName.getText().toString().trim(); if (name.length() < 3 || name.length() > 40) { host.message("Oda adı 3-40 karakter olmalı"); return; }
            // A missing user opens the login screen. Otherwise the button is disabled until the
            // request ends, and it is enabled again only by the failure path.
            FirebaseUser user = host.auth.getCurrentUser(); if (user == null) { host.showLogin(); return; } createButton.setEnabled(false);
            // The room id is made on the client so it is known before the write and can be passed
            // to joinRoom afterwards.
            String roomId = UUID.randomUUID().toString();
            Map<String, Object> room = new HashMap<>(); room.put("name", name); room.put("ownerId", user.getUid()); room.put("createdAt", OracleDatabase.FieldValue.serverTimestamp()); room.put("visibility", privacy[0]); room.put("maxParticipants", capacity[0]);
            Runnable created = () -> { dialog.dismiss(); host.message("Oda oluşturuldu."); host.joinRoom(roomId, name); };
            Consumer<String> failed = error -> { createButton.setEnabled(true); host.message(RiderLanguage.t("Oda oluşturulamadı: ") + error); };
            // Public rooms are written directly; password-protected ones go through the room password API
            if ("public".equals(privacy[0])) host.database().collection("rooms").document(roomId).set(room).addOnSuccessListener(unused -> created.run()).addOnFailureListener(error -> failed.accept(host.errorText(error)));
            else RoomPasswordApi.request(SocialApi.data("action","create","roomId",roomId,"name",name,"capacity",capacity[0],"visibility",privacy[0],"password",password.getText().toString().trim()), result -> created.run(), failed);
        });
        // The dialog is shown only after every handler above is attached.
        RiderPanels.showPanel(host, dialog, sheet);
    }
    
}
