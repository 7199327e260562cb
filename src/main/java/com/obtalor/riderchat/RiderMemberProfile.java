/*
 * Builds the dialogs shown when tapping another member's profile: the profile card itself, a paged
 * list of photos and videos from the direct conversation, and a per-conversation colour picker.
 * showMemberProfile reads the public profile document, then waits for a combined
 * friendship-and-block read before it assembles the header, like controls, overflow menu and
 * contact buttons. Each asynchronous step captures the owner uid and a social ticket at the start
 * and rechecks host.socialCurrent before touching the UI, so stale results are dropped. Every
 * dialog created here is recorded in a shared weak set, so closeSession can dismiss whatever is
 * still open.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/** Rider Members profil yüzeyi. */
final class RiderMemberProfile {
    /**
     * Activity that supplies the database, theme, text and button factories, dp conversion and
     * messaging used by every method here.
     */
    private final MainActivity host;
    /**
     * Backed by a WeakHashMap, so this set does not keep a dismissed, unreferenced dialog alive;
     * it only lists dialogs for closeSession to dismiss.
     */
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new WeakHashMap<>());

    RiderMemberProfile(MainActivity host) { this.host = host; }

    /**
     * Loops over a copy, so the set may change while dialogs are being dismissed without breaking
     * the iteration; it is then emptied.
     */
    void closeSession() {
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * In rider mode the peer view replaces this card entirely; otherwise both uids must be
     * non-null and the current ticket must still be valid before anything is read.
     */
    void showMemberProfile(String uid) {
        if (host.riderMode) { host.openRiderPeer(uid); return; }
        String ownerUid = host.myUid();
        if (ownerUid == null || uid == null) return;
        // The ticket is taken once here and compared in every later callback, including button
        // clicks, so actions from an outdated session do nothing.
        long ticket = host.socialTicket();
        if (!host.socialCurrent(ownerUid, ticket)) return;
        // Tapping your own entry opens your own profile instead, in visitor form while a group
        // chat is open.
        if (ownerUid.equals(uid)) {
            if (host.socialGroups.isInChat()) host.showOwnProfileAsVisitor();
            else host.showMyProfile();
            return;
        }
        // Started before the profile read so both requests run in parallel; whenAllSuccess returns
        // results in argument order (index 0 friendship, index 1 block) and fails if either read
        // fails.
        Task<List<OracleDatabase.DocumentSnapshot>> friendshipState = Tasks.whenAllSuccess(
                host.database().collection("friendships").document(MainActivity.pairId(ownerUid, uid)).get(),
                host.blockedPerson(ownerUid, uid).get());
        host.database().collection("publicProfiles").document(uid).get().addOnSuccessListener(doc -> {
            if (!host.socialCurrent(ownerUid, ticket)) return;
            String name = doc.getString("username");
            // A missing or blank username falls back to a generic member label.
            if (name == null || name.trim().isEmpty()) name = "RiderChat üyesi";
            // Effectively final copy of the possibly reassigned name, needed for the lambdas
            // below.
            String displayName = name;
            LinearLayout content = new LinearLayout(host);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            content.setPadding(host.dp(12), host.dp(6), host.dp(12), host.dp(8));
            ImageView avatarView = new ImageView(host);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(host.theme.accentSoft);
            avatarView.setBackground(circle);
            avatarView.setClipToOutline(true);
            String photo = doc.getString("photoBase64");
            if (photo != null && !photo.isEmpty()) RiderAvatarThumbnails.bind(avatarView, photo);
            // Null when there is no photo, so the preview action is only available for members
            // with a stored photo.
            Runnable profileAvatarOpen = photo == null || photo.isEmpty()
                    ? null : () -> host.showProfilePhotoPreview(uid, photo);
            // Runs after bind so the initials-style placeholder is only used when binding left the
            // image empty.
            if (avatarView.getDrawable() == null) host.setFriendAvatarPlaceholder(avatarView, displayName);
            TextView title = host.polishedText(displayName, 22, host.theme.ink, true);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout nameWithBadge = new LinearLayout(host);
            nameWithBadge.setGravity(Gravity.CENTER);
            // Zero width with weight 1 lets the title take the remaining space and ellipsize,
            // leaving room for the badge added next.
            nameWithBadge.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(nameWithBadge);
            RiderProUi.badge(host, nameWithBadge, uid, title);
            String riderId = doc.getString("riderId");
            // A shared riderId is shown with an @ prefix, for example "rider42" becomes
            // "@rider42"; otherwise a not-yet-shared message appears.
            TextView email = host.polishedText(riderId == null || riderId.isEmpty() ? RiderLanguage.t("Kullanıcı adı henüz paylaşılmadı") : "@" + riderId, 14, host.theme.muted, false);
            email.setGravity(Gravity.CENTER);
            content.addView(email);
            // Placeholder until the like-status response fills in the real count; passed to
            // addProfile so it can be placed in that section.
            TextView likes = host.polishedText(RiderLanguage.t("…\nBeğeni"), 12, host.theme.ink, true);
            Timestamp joined = doc.getTimestamp("joinedAt");
            String bioText = doc.getString("bio");
            TextView bio = host.polishedText(bioText == null || bioText.trim().isEmpty() ? RiderLanguage.t("Henüz biyografi eklenmedi.") : bioText, 15, host.theme.ink, false);
            bio.setGravity(Gravity.CENTER);
            bio.setPadding(host.dp(4), host.dp(5), host.dp(4), host.dp(5));
            // The bio view is always built, but only added when the stored bio is non-blank, so
            // the default text is never actually displayed.
            if (bioText != null && !bioText.trim().isEmpty()) content.addView(bio, new LinearLayout.LayoutParams(-1, -2) {{ topMargin = host.dp(8); }});
            RiderPremiumProfile.addOther(host, content, uid);
            // The join date is written as a month name in the app's language plus the year. A
            // missing joinedAt passes null.
            RiderSocialTools.addProfile(host, content, uid, false, likes, joined == null ? null : new SimpleDateFormat("MMMM yyyy", RiderLanguage.locale()).format(joined.toDate()));
            // The visible dialog is built only after both friendship and block state are known, so
            // buttons never show for the wrong relationship.
            friendshipState.addOnSuccessListener(states -> {
                if (!host.socialCurrent(ownerUid, ticket)) return;
                // Only existence matters: a friendship document means friends, a block document
                // means this owner has blocked the member.
                boolean friends = states.get(0).exists();
                boolean blocked = states.get(1).exists();
                LinearLayout head = new LinearLayout(host);
                head.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(8));
                head.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout root = host.column(0, 0);
                root.addView(host.profileExtras.hero(uid, host.riderStatuses.avatar(avatarView, 96, uid, displayName, false, profileAvatarOpen), 108, head, false));
                root.addView(content);
                ScrollView scroll = new ScrollView(host);
                scroll.setFillViewport(false);
                scroll.addView(root);
                // Registered so closeSession dismisses it with the rest.
                AlertDialog dialog = RiderStyle.dialog(host).setView(scroll).create();
                dialogs.add(dialog);
                RiderNavIcon headHeart = RiderPanels.iconButton(host, 37,
                        "Profili beğen", 0x66000000, 0xffffffff, () -> {});
                headHeart.setBackground(RiderStyle.rounded(host, 0x66000000, 18));
                headHeart.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
                // Starts disabled; setLiked re-enables it once a like status arrives, and only
                // when the member is not blocked.
                headHeart.setEnabled(false);
                head.addView(headHeart, new LinearLayout.LayoutParams(host.dp(36), host.dp(36)));
                // Beğeni sayısı ikonun yanına gelir.
                TextView likeCountText = host.polishedText("…", 12, 0xffffffff, true);
                likeCountText.setPadding(host.dp(6), 0, 0, 0);
                likeCountText.setGravity(Gravity.CENTER_VERTICAL);
                head.addView(likeCountText, new LinearLayout.LayoutParams(-2, host.dp(36)));
                // Zero-width spacer with weight 1 pushes the media, colour and overflow buttons to
                // the right edge.
                head.addView(new View(host), new LinearLayout.LayoutParams(0, host.dp(1), 1));
                RiderNavIcon media = RiderPanels.iconButton(host, 35, "Sohbet medyası", 0x66000000, 0xffffffff, () -> showConversationMedia(ownerUid, uid));
                media.setBackground(RiderStyle.rounded(host, 0x66000000, 18));
                media.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
                head.addView(media, new LinearLayout.LayoutParams(host.dp(36), host.dp(36)));
                // Receives the profile dialog so that choosing a colour closes both the picker and
                // the profile.
                RiderNavIcon colorAction = RiderPanels.iconButton(host, 24, "Sohbet rengi", 0x66000000, 0xffffffff, () -> showChatColorChoices(ownerUid, uid, dialog));
                colorAction.setBackground(RiderStyle.rounded(host, 0x66000000, 18));
                colorAction.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
                LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(host.dp(36), host.dp(36));
                cLp.leftMargin = host.dp(8);
                head.addView(colorAction, cLp);
                // Profil işlemleri (şikâyet, engelleme vb.) menüsü.
                RiderNavIcon overflow = RiderPanels.iconButton(host, 36, "Profil işlemleri", 0x66000000, 0xffffffff, () -> {});
                overflow.setBackground(RiderStyle.rounded(host, 0x66000000, 18));
                overflow.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
                LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(host.dp(36), host.dp(36));
                oLp.leftMargin = host.dp(8);
                head.addView(overflow, oLp);
                // Kalp simgesi: beğenildiyse kırmızı, değilse beyaz.
                Consumer<Boolean> setLiked = liked -> {
                    headHeart.setSelected(liked);
                    headHeart.invalidate();
                    headHeart.setInkColor(liked ? 0xffe53950 : 0xffffffff);
                    headHeart.setContentDescription(RiderLanguage.t(liked ? "Beğeniyi kaldır" : "Profili beğen"));
                    headHeart.setEnabled(!blocked);
                };
                // No status request is made for a blocked member, so the heart stays disabled and
                // both counts keep their "…" placeholder.
                if (!blocked) RiderAccountApi.request("profile-likes", SocialApi.data("action", "status", "targetUid", uid), (response, error) -> {
                    if (!host.socialCurrent(ownerUid, ticket)) return;
                    if (error == null && response != null) {
                        setLiked.accept(response.optBoolean("liked"));
                        // A count of 12 gives "12" plus the translated like suffix on a new line
                        // in the body, and a bare "12" beside the heart.
                        likes.setText(response.optInt("count") + RiderLanguage.t("\nBeğeni"));
                        likeCountText.setText(String.valueOf(response.optInt("count")));
                    } else if (dialog.isShowing()) host.message(error == null ? RiderLanguage.t("Beğeni yüklenemedi") : error);
                });
                // The heart is disabled during the request to block double taps; success
                // re-enables it through setLiked, while failure re-enables it directly.
                headHeart.setOnClickListener(v -> {
                    if (!host.socialCurrent(ownerUid, ticket) || !headHeart.isEnabled()) return;
                    headHeart.setEnabled(false);
                    RiderAccountApi.request("profile-likes", SocialApi.data("action", "set", "targetUid", uid,
                            "liked", !headHeart.isSelected()), (response, error) -> {
                        if (!host.socialCurrent(ownerUid, ticket)) return;
                        if (error == null && response != null) {
                            setLiked.accept(response.optBoolean("liked"));
                            likes.setText(response.optInt("count") + RiderLanguage.t("\nBeğeni"));
                            likeCountText.setText(String.valueOf(response.optInt("count")));
                        } else { headHeart.setEnabled(true); if (dialog.isShowing()) host.message(error == null ? RiderLanguage.t("Beğeni kaydedilemedi") : error); }
                    });
                });
                // The menu is rebuilt on each tap from the friends and blocked values captured
                // when the dialog was opened.
                overflow.setOnClickListener(v -> {
                    if (!host.socialCurrent(ownerUid, ticket)) return;
                    java.util.ArrayList<String> items = new java.util.ArrayList<>();
                    java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();
                    if (friends && !blocked) {
                        items.add("Arkadaşlıktan çıkar");
                        actions.add(() -> { dialog.dismiss(); host.confirmDisconnect(ownerUid, uid, displayName, false); });
                    }
                    // Index of the block entry, passed to the dropdown: 1 when the unfriend entry
                    // comes first, 0 otherwise, and -1 when the member is already blocked.
                    int blockAction = blocked ? -1 : items.size();
                    items.add(blocked ? RiderLanguage.t("Engeli kaldır") : "Engelle");
                    // Items and actions are appended in pairs, so a selected index always maps to
                    // the matching action.
                    actions.add(() -> { dialog.dismiss();
                        // Unblocking reopens this profile afterwards so it redraws with the new
                        // state; blocking goes through the disconnect confirmation with the block
                        // flag set.
                        if (blocked) host.confirmUnblock(ownerUid, uid, displayName, () -> showMemberProfile(uid));
                        else host.confirmDisconnect(ownerUid, uid, displayName, true); });
                    if (!blocked) {
                        items.add("Profili Şikâyet Et");
                        actions.add(() -> { dialog.dismiss(); RiderSocialTools.report(host, uid); });
                        // The bio report entry only appears when a non-blank bio exists.
                        if (bioText != null && !bioText.trim().isEmpty()) {
                            items.add("Biyografiyi Şikâyet Et");
                            actions.add(() -> { dialog.dismiss(); RiderSocialTools.reportContent(host, "text_bio", uid, null, null); });
                        }
                    }
                    // Icons are chosen by label text: labels containing "Şikâyet" get 43, those
                    // containing "Engel" get 10, and the rest get 3; the unblock label passes
                    // through RiderLanguage.t first, so it only gets the block icon if the
                    // translated text still contains "Engel".
                    int[] menuIcons = new int[items.size()];
                    for (int i = 0; i < menuIcons.length; i++) menuIcons[i] = items.get(i).contains("Şikâyet")
                            ? 43 : items.get(i).contains("Engel")
                            ? 10 : 3;
                    RiderPanels.dropdown(host, overflow, items.toArray(new String[0]), menuIcons, blockAction,
                            index -> { if (host.socialCurrent(ownerUid, ticket)) actions.get(index).run(); });
                });
                // The bottom area has three mutually exclusive forms: a blocked notice, friend
                // contact actions, or add-friend and message buttons.
                if (blocked) content.addView(host.polishedText(RiderLanguage.t("Bu kişiyi engelledin."), 14, host.theme.muted, false));
                else if (friends) host.addSocialContactActions(content, uid, displayName, dialog::dismiss, true);
                else {
                    LinearLayout actions = new LinearLayout(host);
                    actions.setGravity(Gravity.CENTER_VERTICAL);
                    Button addFriend = host.polishedButton(RiderLanguage.t("Arkadaş Ekle"), host.theme.surface, host.theme.accentSoft, host.theme.accent, () -> { dialog.dismiss(); host.sendFriendRequest(uid); });
                    actions.addView(addFriend, new LinearLayout.LayoutParams(0, host.dp(48), 1));
                    content.addView(actions, new LinearLayout.LayoutParams(-1, -2) {{ topMargin = host.dp(12); bottomMargin = host.dp(12); }});
                    // Messaging a non-friend goes through the premium gate, and the ticket is
                    // rechecked once the gate lets the action run.
                    Button sendMessage = host.polishedButton("Mesaj Gönder", host.theme.accent, host.theme.accent, host.theme.onAccent, () -> host.openPremiumFeature(() -> {
                        if (!host.socialCurrent(ownerUid, ticket)) return;
                        dialog.dismiss(); RiderMessageRequests.compose(host, uid, displayName); }));
                    LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(0, host.dp(48), 1);
                    sendLp.leftMargin = host.dp(10);
                    actions.addView(sendMessage, sendLp);
                }
                // Shown only after every view and listener is attached; the access watcher is then
                // given the dialog and uid.
                RiderStyle.show(dialog);
                host.watchProfileAccess(dialog, uid);
            }).addOnFailureListener(error -> { if (host.socialCurrent(ownerUid, ticket)) host.message(RiderLanguage.t("Arkadaşlık durumu okunamadı: ") + host.errorText(error)); });
        }).addOnFailureListener(error -> { if (host.socialCurrent(ownerUid, ticket)) host.message(RiderLanguage.t("Profil açılamadı: ") + host.errorText(error)); });
    }

    /**
     * Opens a bottom-anchored dialog, connects the direct-media helper for this pair, and starts
     * paging with a null cursor and a zero counter.
     */
    void showConversationMedia(String ownerUid, String peerUid) {
        long ticket = host.socialTicket();
        if (!host.socialCurrent(ownerUid, ticket)) return;
        LinearLayout content = host.column(12, 8);
        content.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        TextView info = host.polishedText(RiderLanguage.t("Medya yükleniyor…"), 13, host.theme.muted, false);
        content.addView(info);
        ScrollView scroll = new ScrollView(host);
        LinearLayout list = host.column(6, 10);
        scroll.addView(list);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, host.dp(340)));
        AlertDialog dialog = RiderStyle.dialog(host).setTitle(RiderLanguage.t("Sohbet medyası")).setView(content).create();
        dialogs.add(dialog);
        RiderStyle.show(dialog);
        // The window can be null, so gravity and size are set only when it exists; the width is
        // the screen width minus 24dp.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setLayout(host.getResources().getDisplayMetrics().widthPixels - host.dp(24), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        String pairId = MainActivity.pairId(ownerUid, peerUid);
        // Connected before the first page loads, because each row is filled in by directMedia.
        host.directMedia.connect(ownerUid, peerUid, pairId);
        loadConversationMediaPage(ownerUid, peerUid, pairId, dialog, list, info, null, new int[] {0}, ticket);
    }

    /** Bu sohbetin rengini seçer; seçim cihazda owner:peer anahtarıyla saklanır. */
    void showChatColorChoices(String ownerUid, String peerUid, Dialog profileDialog) {
        long ticket = host.socialTicket();
        if (!host.socialCurrent(ownerUid, ticket)) return;
        final String[] labels = {"Varsayılan", "Mor", "Mavi", "Kırmızı", "Yeşil", "Turuncu"};
        final int[] colors = {host.theme.accent, 0xff8e44d9, 0xff3688e9, 0xffdc4c59, 0xff26a67b, 0xffe78a34};
        // The key keeps owner-then-peer order, so each user stores their own colour per
        // conversation; "u1:u2" and "u2:u1" are separate entries.
        String key = ownerUid + ":" + peerUid;
        // Integer.MIN_VALUE acts as the no-choice marker, which maps to the Default row.
        int current = host.getSharedPreferences("riderchat_chat_colors", Context.MODE_PRIVATE)
                .getInt(key, Integer.MIN_VALUE);
        // Küçük bir Dialog: üstte gri AlertDialog başlığı yok; seçenekler
        // temanın panel başlığıyla çerçevelenir.
        Dialog dialog = new Dialog(host);
        dialogs.add(dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = RiderPanels.panel(host, "Sohbet rengi", null);
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(host.dp(14), host.dp(6), host.dp(14), host.dp(6));
            row.setBackground(RiderStyle.outlined(host, host.theme.surface, 14));
            View swatch = new View(host);
            swatch.setBackground(RiderStyle.rounded(host, colors[i], 12));
            row.addView(swatch, new LinearLayout.LayoutParams(host.dp(26), host.dp(26)));
            TextView label = host.polishedText(labels[i], 15, host.theme.ink, true);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.leftMargin = host.dp(15);
            row.addView(label, textParams);
            // Default is checked when nothing is stored; any other row is checked when the stored
            // int equals its colour, so a stored 0xff3688e9 checks "Mavi".
            boolean selected = (i == 0 && current == Integer.MIN_VALUE) || (i != 0 && current == colors[i]);
            if (selected) {
                RiderNavIcon check = new RiderNavIcon(host, 32, host.theme.accent);
                row.addView(check, new LinearLayout.LayoutParams(host.dp(24), host.dp(24)));
            }
            final int selectedIndex = i;
            row.setOnClickListener(v -> {
                if (!host.socialCurrent(ownerUid, ticket)) return;
                SharedPreferences.Editor editor = host.getSharedPreferences(
                        "riderchat_chat_colors", Context.MODE_PRIVATE).edit();
                // Default removes the key instead of storing the theme accent, so it keeps
                // following the current theme.
                if (selectedIndex == 0) editor.remove(key);
                else editor.putInt(key, colors[selectedIndex]);
                editor.apply();
                dialog.dismiss();
                // The profile dialog is closed too, so the colour takes effect the next time the
                // profile or chat is opened.
                profileDialog.dismiss();
                host.message("Sohbet rengi kaydedildi.");
            });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, host.dp(48));
            rowParams.bottomMargin = host.dp(8);
            content.addView(row, rowParams);
        }
        RiderPanels.showPanel(host, dialog, content);
    }

    /**
     * Loads one page of conversation messages and adds only the photo and video rows; loadedCount
     * is a one-element array shared across pages so the running total carries over.
     */
    private void loadConversationMediaPage(String ownerUid, String peerUid, String pairId,
                                           AlertDialog dialog, LinearLayout list, TextView info,
                                           OracleDatabase.DocumentSnapshot cursor, int[] loadedCount, long ticket) {
        // Stops once the dialog is closed or the session ticket is outdated, both here and when
        // the query returns.
        if (!dialog.isShowing() || !host.socialCurrent(ownerUid, ticket)) return;
        info.setText(RiderLanguage.t("Medya yükleniyor…"));
        OracleDatabase.Query query = host.database().collection("directMessages").document(pairId)
                .collection("messages").orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING).limit(100);
        if (cursor != null) query = query.startAfter(cursor);
        query.get().addOnSuccessListener(snapshot -> {
            if (!dialog.isShowing() || !host.socialCurrent(ownerUid, ticket)) return;
            List<OracleDatabase.DocumentSnapshot> documents = snapshot.getDocuments();
            for (OracleDatabase.DocumentSnapshot message : documents) {
                String type = message.getString("type");
                // Non-media messages are skipped but still count toward the page size used for the
                // next-page check.
                if (!"photo".equals(type) && !"video".equals(type)) continue;
                loadedCount[0]++;
                LinearLayout row = host.column(8, 3);
                row.setBackground(RiderStyle.outlined(host, host.theme.surface, 14));
                String mediaLabel = "video".equals(type) ? "Video" : RiderLanguage.t("Fotoğraf");
                Date sent = message.getDate("createdAt");
                // A message without createdAt shows only its type label, with an empty time part.
                String when = sent == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(sent);
                row.addView(host.polishedText(mediaLabel + "  " + when, 13, host.theme.muted, true));
                // Bu listede medyaya basılı tutma işlemi yok.
                View.OnLongClickListener mediaActions = view -> false;
                if ("video".equals(type)) host.directMedia.addVideo(row, ownerUid, peerUid, message, mediaActions);
                else host.directMedia.addPhoto(row, ownerUid, peerUid, message, mediaActions);
                list.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            // The text shows the total across all loaded pages, for example 3 media from the first
            // page and 2 from the second gives "5" plus the translated suffix.
            info.setText(loadedCount[0] == 0
                    ? RiderLanguage.t("Bu sohbette henüz medya bulunamadı.")
                    : loadedCount[0] + RiderLanguage.t(" medya gösteriliyor."));
            // Only a full page of 100 suggests older messages; its last document becomes the next
            // cursor. If that next page turns out empty, the count stays the same and no further
            // button is added.
            if (documents.size() == 100) {
                OracleDatabase.DocumentSnapshot nextCursor = documents.get(documents.size() - 1);
                Button more = host.polishedButton("Daha eski medyaları yükle", host.theme.accentSoft, host.theme.accentSoft, host.theme.accent, () -> {});
                more.setOnClickListener(view -> {
                    if (!host.socialCurrent(ownerUid, ticket)) return;
                    // The button is removed before loading so only one load button is present at a
                    // time and it sits at the bottom of the list.
                    list.removeView(more);
                    loadConversationMediaPage(ownerUid, peerUid, pairId, dialog, list, info, nextCursor, loadedCount, ticket);
                });
                list.addView(more);
            }
        }).addOnFailureListener(error -> {
            // Failure text is written only while the dialog is open and the ticket is still
            // current.
            if (dialog.isShowing() && host.socialCurrent(ownerUid, ticket)) info.setText(RiderLanguage.t("Medya yüklenemedi: ") + host.errorText(error));
        });
    }
}
