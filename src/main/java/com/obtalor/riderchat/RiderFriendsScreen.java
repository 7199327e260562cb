/*
 * Builds the friends screen, the add-friend and friend-request dialogs, and the calls screen, each
 * driven by live database listeners on friendships, incoming requests, public profiles and friend
 * sessions. showFriends creates one FriendPresenceRow per friend and registers a session listener
 * for each one. Those listeners feed refreshFriendPresence, which redraws the presence dots and
 * schedules a timed recheck at the earliest expiry; arrangeFriends then regroups the rows under
 * online and offline headers, filtered by the search box. The row list, the presence listeners and
 * the pending expiry callback are shared state, and clearFriendPresence resets them before each
 * rebuild. Callbacks compare a captured screen version and user id, so results that arrive after
 * navigation or sign-out are dropped.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Holds no screen of its own. Every view, listener and navigation call goes through the host
 * activity, and observeScreen ties each listener to the host's current screen.
 */
final class RiderFriendsScreen {
    private final MainActivity host;

    RiderFriendsScreen(MainActivity host) {
        this.host = host;
    }

    /**
     * Rows of the friends list as last built. Presence callbacks and profile loads check
     * membership here, so once the list is cleared their late results return without touching any
     * view.
     */
    private final List<FriendPresenceRow> friendPresenceRows = new ArrayList<>();

        /**
         * Session listeners, one per friend row. clearFriendPresence removes them all together.
         */
        private final List<OracleDatabase.ListenerRegistration> friendPresenceListeners = new ArrayList<>();

        /**
         * Posts on the main looper, so the expiry recheck updates views on the UI thread.
         */
        private final Handler friendPresenceHandler = new Handler(Looper.getMainLooper());

        /**
         * The single pending recheck. It is cancelled before a new one is scheduled, so no more
         * than one is ever queued.
         */
        private Runnable friendPresenceExpiry;

        /**
         * Without a signed-in user, the login screen is shown instead. In rider mode, the social
         * tab supplies the root, and the request listener and unread-message observers are
         * skipped. Otherwise the header and the two-segment switcher are built here, with the
         * second segment selected.
         */
        void showFriends() {
        if (host.myUid() == null) { host.showLogin(); return; }
        LinearLayout root;
        if (host.riderMode) {
            root = host.openSocialTab(0, null);
        } else {
        // Outside rider mode, the previous screen's listeners are stopped before new ones are
        // registered.
        host.stopListeners();
        // Records the friends tab as the last chat tab, as the inbox records its own.
        host.getSharedPreferences("riderchat_nav", 0).edit().putInt("last_chat_tab", 1).apply();
        root = host.fullScreen(16);
        root.addView(host.pageHeader("Sohbet", null));
        // The null entry is the current segment, so tapping it does nothing. The first entry opens
        // the inbox.
        LinearLayout switcher = RiderNavigationController.segmentedControl(host, new String[]{"Mesajlar", "Arkadaşlar"}, 1,
                new Runnable[]{host::showInbox, null});
        LinearLayout.LayoutParams switcherParams = new LinearLayout.LayoutParams(-1, -2);
        switcherParams.bottomMargin = host.dp(8);
        root.addView(switcher, switcherParams);
        }

        LinearLayout tools = new LinearLayout(host);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        EditText search = host.designSearch("Arkadaş ara");
        tools.addView(search, new LinearLayout.LayoutParams(0, host.dp(47), 1));
        // The square button opens the add-friend dialog. Its label is enlarged and unpadded so the
        // plus sign fits inside 47 by 47 dp.
        Button add = host.polishedButton("+", host.currentTheme().accent, host.currentTheme().accent, host.currentTheme().onAccent, this::showAddFriendDialog);
        add.setTextSize(25f);
        add.setPadding(0, 0, 0, 0);
        add.setContentDescription(RiderLanguage.t("Arkadaş Ekle"));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(host.dp(47), host.dp(47));
        addParams.setMarginStart(host.dp(8));
        tools.addView(add, addParams);
        root.addView(tools);

        ScrollView scroll = new ScrollView(host);
        host.restoreTabScroll(scroll, "friends");
        scroll.setFillViewport(false);
        LinearLayout content = host.column(0, 10);
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take whatever height the header and tools
        // leave over.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = host.dp(8);
        root.addView(scroll, scrollParams);

        LinearLayout list = host.column(0, 8);
        content.addView(list);
        // Both headers are created once per screen and reused across rebuilds. arrangeFriends sets
        // their texts and places them inside list.
        TextView onlineHeader = host.polishedText("", 17, host.currentTheme().ink, true);
        TextView offlineHeader = host.polishedText("", 17, host.currentTheme().ink, true);
        // One runnable is shared by the search box, every row and every profile load. It reads the
        // filter fresh on each run, trimmed and lower-cased with the root locale, so matching does
        // not depend on the device language.
        Runnable arrange = () -> {
            String filter = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            arrangeFriends(list, onlineHeader, offlineHeader, filter);
        };
        host.watchDesignSearch(search, arrange);

        // Incoming friendship requests.
        LinearLayout requests = host.column(0, 8);
        host.screenState.friendRequestsAction = () -> showFriendRequestsDialog(requests);
        host.screenState.friendRequestsVersion = host.screenVersion;
        requests.addView(host.polishedText(RiderLanguage.t("İstekler yükleniyor…"), 14, host.currentTheme().muted, false));
        String uid = host.myUid();
        // Captured once, so later callbacks can tell whether this screen is still the one showing.
        int screenVersion = host.screenVersion;
        if (!host.riderMode) {
        // A one-element array lets the lambda increment the counter. Each snapshot bumps it, and
        // profile loads started for an older snapshot see a mismatch and add no card. For example,
        // if snapshot 1 starts loads and snapshot 2 arrives before they finish, only loads tagged
        // 2 produce cards.
        final int[] requestQueryVersion = {0};
        OracleDatabase.ListenerRegistration requestSubscription = host.database().collection("friendRequests").document(uid)
                .collection("incoming").addSnapshotListener((snapshots, error) -> {
            if (!host.onScreen(screenVersion) || !uid.equals(host.myUid())) return;
                    int queryVersion = ++requestQueryVersion[0];
            if (error != null) { host.message(host.errorText(error)); return; }
            if (snapshots == null) return;
            // The column is cleared before rebuilding. Cards are then appended in the order their
            // profile loads succeed, not in snapshot order.
            requests.removeAllViews();
            int pendingCount = 0;
            // Only documents whose status is pending are counted or shown. A snapshot holding only
            // accepted or rejected documents therefore shows the empty text.
            for (OracleDatabase.DocumentSnapshot item : snapshots.getDocuments()) if ("pending".equals(item.getString("status"))) pendingCount++;
            if (pendingCount == 0) requests.addView(host.polishedText(RiderLanguage.t("Bekleyen arkadaşlık isteğin yok."), 15, host.currentTheme().muted, false));
            for (OracleDatabase.DocumentSnapshot request : snapshots.getDocuments()) {
                if (!"pending".equals(request.getString("status"))) continue;
                String requesterUid = request.getId();
                host.database().collection("publicProfiles").document(requesterUid).getForDisplay().addOnSuccessListener(profile -> {
                    if (!host.onScreen(screenVersion) || !uid.equals(host.myUid()) || queryVersion != requestQueryVersion[0]) return;
                    String requesterName = profile.getString("username");
                    LinearLayout card = host.column(8, 7);
                    card.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
                    card.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 18));
                    LinearLayout profileRow = new LinearLayout(host);
                    profileRow.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView avatar = new ImageView(host);
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setBackground(RiderStyle.rounded(host, host.currentTheme().accentSoft, 24));
                    avatar.setClipToOutline(true);
                    // The placeholder is set first, so something shows if the photo is missing or
                    // cannot be bound. A null username falls back to a generic label.
                    host.setFriendAvatarPlaceholder(avatar, requesterName == null ? RiderLanguage.t("Kullanıcı") : requesterName);
                    RiderAvatarThumbnails.bind(avatar, profile.getString("photoBase64"));
                    profileRow.addView(avatar, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
                    LinearLayout names = host.column(2, 2);
                    names.addView(host.polishedText(requesterName == null ? "Yeni istek" : requesterName, 16, host.currentTheme().accent, true));
                    TextView requestLabel = host.polishedText(RiderLanguage.t("Sana arkadaşlık isteği gönderdi"), 12, host.currentTheme().muted, false);
                    names.addView(requestLabel);
                    LinearLayout.LayoutParams namesParams = new LinearLayout.LayoutParams(0, -2, 1f);
                    namesParams.leftMargin = host.dp(10);
                    profileRow.addView(names, namesParams);
                    profileRow.setOnClickListener(ignored -> host.showMemberProfile(requesterUid));
                    card.addView(profileRow);
                    LinearLayout actions = new LinearLayout(host);
                    actions.setGravity(Gravity.CENTER_VERTICAL);
                    // Both actions only call the host; this code does not remove the card itself.
                    Button accept = host.polishedButton(RiderLanguage.t("Kabul Et"), host.currentTheme().accent, host.currentTheme().accent, host.currentTheme().onAccent, () -> host.acceptFriend(requesterUid));
                    Button reject = host.polishedButton(RiderLanguage.t("Reddet"), host.currentTheme().surface, host.currentTheme().accentSoft, host.currentTheme().accent, () -> host.rejectFriend(requesterUid));
                    accept.setTextSize(13f);
                    reject.setTextSize(13f);
                    LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(0, host.dp(43), 1f);
                    actions.addView(accept, acceptParams);
                    LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(0, host.dp(43), 1f);
                    rejectParams.leftMargin = host.dp(8);
                    actions.addView(reject, rejectParams);
                    card.addView(actions);
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.bottomMargin = host.dp(9);
                    requests.addView(card, cardParams);
                });
            }
        });
        // Registering with the host ties the listener's lifetime to this screen.
        host.observeScreen(requestSubscription);
        }

        // Each friendship document lists its members. One friend can appear in several documents,
        // so ids are deduplicated below.
        OracleDatabase.Query friendQuery = host.database().collection("friendships").whereArrayContains("members", uid);
        OracleDatabase.ListenerRegistration subscription = friendQuery.addSnapshotListener((snapshots, error) -> {
                    if (!host.onScreen(screenVersion)) return;
            if (error != null) { host.message(host.errorText(error)); return; }
            if (snapshots == null || !uid.equals(host.myUid())) return;
            // Each snapshot rebuilds every row. Old presence listeners, the expiry callback and
            // unread observers are dropped first, and any of their callbacks still pending then
            // fail the contains check.
            clearFriendPresence();
            host.clearUnreadMessageListeners();
            list.removeAllViews();
                    // Read when the snapshot arrives rather than taken from the earlier capture.
                    // Rows built now stay valid until the host's version changes.
                    int version = host.screenVersion;
            ArrayList<String> friendIds = new ArrayList<>();
            for (OracleDatabase.DocumentSnapshot doc : snapshots.getDocuments()) {
                List<String> members = (List<String>) doc.get("members");
                if (members == null) continue;
                // The contains check keeps first-seen order while skipping duplicates and the
                // user's own id. For example, documents [me, a] and [a, me] give [a].
                for (String member : members)
                    if (!uid.equals(member) && !friendIds.contains(member)) friendIds.add(member);
            }
            for (String friendId : friendIds) {
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
                row.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 16));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = host.dp(6);
                list.addView(row, rowParams);
                TextView name = host.polishedText(RiderLanguage.t("Yükleniyor..."), 16, host.currentTheme().ink, true);
                // Rider mode shows the plain photo; otherwise the status
                // avatar wraps it.
                ImageView plainFriendPhoto = new ImageView(host);
                plainFriendPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                plainFriendPhoto.setBackground(RiderStyle.outlined(host, host.currentTheme().accentSoft, 24));
                plainFriendPhoto.setClipToOutline(true);
                host.setFriendAvatarPlaceholder(plainFriendPhoto, "?");
                // The status avatar receives the name as a supplier, so it reads whatever name is
                // shown when it needs it, including one loaded later.
                View friendPhoto = host.riderMode ? plainFriendPhoto : host.riderStatuses.avatar(plainFriendPhoto, 34, friendId,
                        () -> name.getText().toString(), false, () -> host.showMemberProfile(friendId));
                // In rider mode the plain photo has no wrapper, so it gets the profile click here
                // instead.
                if (host.riderMode) plainFriendPhoto.setOnClickListener(v -> host.showMemberProfile(friendId));
                FrameLayout photoFrame = new FrameLayout(host);
                photoFrame.addView(friendPhoto, new FrameLayout.LayoutParams(-1, -1));
                // Online/offline colour dot over the photo.
                View presenceDot = new View(host);
                // Accessibility services can reach the dot and read the online or offline
                // description that setFriendOnline sets.
                presenceDot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(host.dp(12), host.dp(12), Gravity.BOTTOM | Gravity.END);
                photoFrame.addView(presenceDot, dotParams);
                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(host.dp(40), host.dp(40));
                frameParams.setMarginEnd(host.dp(9));
                row.addView(photoFrame, frameParams);
                LinearLayout labels = host.column(0, 2);
                labels.addView(name);
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setOnClickListener(v -> host.showMemberProfile(friendId));
                TextView status = host.polishedText("", 12, host.currentTheme().muted, false);
                labels.addView(status);
                // Hidden until a session snapshot gives it text.
                status.setVisibility(View.GONE);
                row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                FriendPresenceRow presenceRow = new FriendPresenceRow(row, presenceDot, name, arrange);
                presenceRow.status = status;
                friendPresenceRows.add(presenceRow);
                // Each row starts offline until its session listener reports.
                setFriendOnline(presenceRow, false);

                OracleDatabase.Query sessionQuery = host.latestFriendSessions(friendId);
                // Each friend's session listener updates this row's deadline and status line.
                // refreshFriendPresence then recomputes every dot and reschedules the timed
                // recheck.
                OracleDatabase.ListenerRegistration presence = sessionQuery.addSnapshotListener((activeSessionSnapshot, presenceError) -> {
                    if (version != host.screenVersion || !friendPresenceRows.contains(presenceRow)) return;
                    // On error the host is passed null. The result becomes this row's online
                    // deadline, in milliseconds, compared against System.currentTimeMillis.
                    presenceRow.onlineUntil = host.friendOnlineUntil(presenceError == null ? activeSessionSnapshot : null);
                    // The status line only changes for a non-empty, error-free snapshot. Otherwise
                    // it keeps its old text until refreshFriendPresence hides it because the row
                    // is offline.
                    if (presenceError == null && activeSessionSnapshot != null && !activeSessionSnapshot.isEmpty()) {
                        OracleDatabase.DocumentSnapshot latestSession = activeSessionSnapshot.getDocuments().get(0);
                                boolean activeVoice = latestSession.getString("roomId") != null && !latestSession.getString("roomId").isEmpty();
                                boolean ridingMode = Boolean.TRUE.equals(latestSession.getBoolean("riderMode"));
                                // Riding takes precedence, then an active voice room (a non-empty
                                // roomId), then plain online. Each case needs onlineUntil still in
                                // the future, so a stale session shows no line. For example,
                                // riderMode true with a roomId set shows only the riding label.
                                if (ridingMode && presenceRow.onlineUntil > System.currentTimeMillis()) {
                            status.setText(RiderLanguage.t("Sürüşte"));
                            status.setTextColor(host.currentTheme().accent);
                            status.setVisibility(View.VISIBLE);
                                } else if (activeVoice && presenceRow.onlineUntil > System.currentTimeMillis()) {
                            status.setText("Aktif seste");
                            status.setTextColor(host.currentTheme().green);
                            status.setVisibility(View.VISIBLE);
                        } else if (presenceRow.onlineUntil > System.currentTimeMillis()) {
                            status.setText(RiderLanguage.t("Çevrimiçi"));
                            status.setTextColor(host.currentTheme().muted);
                            status.setVisibility(View.VISIBLE);
                        } else status.setVisibility(View.GONE);
                    }
                    refreshFriendPresence(list);
                    // Errors are logged after the refresh, so the row is still drawn as offline.
                    if (presenceError != null) Log.w("RiderChatPresence", "Friend status unavailable", presenceError);
                });
                friendPresenceListeners.add(presence);

                // The button has an empty label; its icon is drawn as the foreground over a custom
                // background.
                Button message = host.polishedButton("", host.currentTheme().accentSoft, host.currentTheme().accentSoft, host.currentTheme().accent, () -> host.showDirectMessages(friendId));
                message.setPadding(0, 0, 0, 0);
                message.setGravity(Gravity.CENTER);
                message.setCompoundDrawables(null, null, null, null);
                message.setBackground(RiderStyle.signature(host, host.theme.accentSoft, host.theme.accent));
                message.setForeground(RiderNavIcon.drawable(host, 2, host.theme.accent, 18));
                message.setForegroundGravity(Gravity.CENTER);
                message.setContentDescription(RiderLanguage.t("Özel mesaj"));
                row.addView(message, new LinearLayout.LayoutParams(host.dp(32), host.dp(32)));
                // Unread counts are keyed by the pair id of the two users, and are observed only
                // outside rider mode.
                if (!host.riderMode) host.observeUnreadMessages(MainActivity.pairId(uid, friendId), friendId, uid, message);
                // The choice index selects the call type: index 1 starts a video call, and index 0
                // a voice call.
                RiderNavIcon callOptions = RiderPanels.iconButton(host, 6, "Arama seçenekleri", host.theme.accentSoft, host.theme.accent, () ->
                        host.showThemedChoices(name.getText().toString(), new String[]{"Sesli ara", "Görüntülü ara"}, new int[]{6, 8}, -1, true,
                                which -> host.startPrivateCall(friendId, name.getText().toString(), which == 1)));
                callOptions.setContentDescription(RiderLanguage.t("Arama seçenekleri"));
                callOptions.setPadding(host.dp(7), host.dp(7), host.dp(7), host.dp(7));
                LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(host.dp(32), host.dp(32));
                callParams.setMarginStart(host.dp(5));
                row.addView(callOptions, callParams);
                // A long press lists four actions. Indexes 0 and 1 open the profile and the
                // messages; 2 and 3 start a call, with video only for 3. Returning true consumes
                // the press.
                row.setOnLongClickListener(v -> {
                    RiderPanels.anchoredChoices(host, v, name.getText().toString(),
                            new String[]{"Profili görüntüle", "Mesaj gönder", "Sesli ara", "Görüntülü ara"},
                            new int[]{4, 2, 6, 8}, -1, which -> {
                        if (which == 0) host.showMemberProfile(friendId);
                        else if (which == 1) host.showDirectMessages(friendId);
                        else host.startPrivateCall(friendId, name.getText().toString(), which == 3);
                    });
                    return true;
                });
                host.database().collection("publicProfiles").document(friendId).getForDisplay().addOnSuccessListener(profile -> {
                            // Dropped if the screen or user changed, or if a newer snapshot
                            // cleared this row.
                            if (version != host.screenVersion || !uid.equals(host.myUid())
                            || !friendPresenceRows.contains(presenceRow)) return;
                    String displayName = profile.getString("username");
                    // An empty or missing username falls back to a generic label. That label is
                    // used for both the name and the avatar placeholder.
                    String safeName = displayName == null || displayName.isEmpty() ? RiderLanguage.t("Arkadaş") : displayName;
                    name.setText(safeName);
                    host.setFriendAvatarPlaceholder(plainFriendPhoto, safeName);
                    RiderAvatarThumbnails.bind(plainFriendPhoto, profile.getString("photoBase64"));
                    // Stored so the search can also match the rider id. arrange runs again because
                    // both the name and the id affect filtering.
                    presenceRow.riderId = profile.getString("riderId");
                    arrange.run();
                });
            }
            // Runs once after all rows are created. It places them and the headers before any
            // profile or session has arrived.
            arrange.run();
        });
        host.observeScreen(subscription);
        host.riderBottomNavigation(root, 1);
    }

    /**
     * The dialog closes only once the entered name passes validation; otherwise it stays open and
     * shows a message.
     */
    void showAddFriendDialog() {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Arkadaş Ekle", dialog::dismiss);
        EditText input = new EditText(host);
        input.setSingleLine(true);
        input.setHint(RiderLanguage.t("Kullanıcı adı gir (@kullanici)"));
        RiderStyle.field(input);
        input.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 16));
        input.setTextColor(host.currentTheme().ink);
        input.setHintTextColor(host.currentTheme().muted);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, host.dp(56));
        inputParams.topMargin = host.dp(14);
        panel.addView(input, inputParams);
        host.placeButton(panel, host.polishedButton("Arkadaş Ara", host.currentTheme().accent, host.currentTheme().accent, host.currentTheme().onAccent, () -> {
            // The text is normalised before validation, so the check and the lookup both see the
            // same form.
            String riderId = RiderUiValues.normalizeRiderId(input.getText().toString());
            if (!RiderUiValues.validRiderId(riderId)) { host.message("Geçerli bir kullanıcı adı gir."); return; }
            dialog.dismiss();
            findFriend(riderId);
        }), 12);
        RiderPanels.showPanel(host, dialog, panel);
    }

    // Moves the shared request list into a dialog.
    void showFriendRequestsDialog(LinearLayout requests) {
        // A view can have only one parent, so the column is detached from any earlier dialog's
        // scroll view before it is added again; addView would throw otherwise.
        if (requests.getParent() instanceof ViewGroup)
            ((ViewGroup) requests.getParent()).removeView(requests);
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Arkadaşlık İstekleri", dialog::dismiss);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(requests);
        // The height is the smaller of 475 dp and three fifths of the screen height. For example,
        // a 2000 px screen at density 3 gives min(1425, 1200) = 1200 px.
        int height = Math.min(host.dp(475), host.getResources().getDisplayMetrics().heightPixels * 3 / 5);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, height));
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Resolves a rider id through the riderIds collection to a user id and opens that member's
     * profile. The check is repeated because the method accepts any caller's input.
     */
    void findFriend(String riderId) {
        if (!RiderUiValues.validRiderId(riderId)) { host.message("Geçerli bir kullanıcı adı gir."); return; }
        host.database().collection("riderIds").document(riderId).get().addOnSuccessListener(doc -> {
            // A missing document, or one whose active field is false, counts as not found. A
            // document with no active field is treated as active.
            if (!doc.exists() || Boolean.FALSE.equals(doc.getBoolean("active"))) {
                host.message("Bu kullanıcı adı bulunamadı.");
                return;
            }
            String targetUid = doc.getString("uid");
            String myUid = host.myUid();
            // A missing uid, or a sign-out during the lookup, ends the lookup silently.
            if (targetUid == null || myUid == null) return;
            if (targetUid.equals(myUid)) { host.message("Kendine istek gönderemezsin."); return; }
            // Sending the request is left to the profile screen; this method only navigates there.
            host.showMemberProfile(targetUid);
        }).addOnFailureListener(e -> host.message(host.errorText(e)));
    }


    /**
     * Lists every friend as a tappable card that opens a call dialog. Names and photos fill in as
     * profile loads return.
     */
    void showCalls() {
        host.clearProfileListeners();
        String uid = host.myUid();
        if (uid == null) { host.showLogin(); return; }
        LinearLayout root = host.fullScreen(20);
        root.addView(host.polishedText("Aramalar", 20, host.currentTheme().ink, true));
        TextView hint = host.polishedText(RiderLanguage.t("Aramak istediğin arkadaşını seç"), 14, host.currentTheme().muted, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = host.dp(6); hintParams.bottomMargin = host.dp(16);
        root.addView(hint, hintParams);
        ScrollView scroll = new ScrollView(host);
        LinearLayout list = host.column(0, 8);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Button back = host.polishedButton(RiderLanguage.t("Ana Sayfa"), host.currentTheme().control, host.currentTheme().control, host.currentTheme().ink, host::showHome);
        root.addView(back, new LinearLayout.LayoutParams(-1, host.dp(54)));

        // Captured so the listener and profile callbacks ignore results after the screen has
        // changed.
        final int version = host.screenVersion;
        OracleDatabase.ListenerRegistration subscription = host.database().collection("friendships").whereArrayContains("members", uid)
                .addSnapshotListener((snapshots, error) -> {
                    if (version != host.screenVersion || !uid.equals(host.myUid())) return;
                    list.removeAllViews();
                    // The list is cleared first, so an error replaces any earlier cards with the
                    // error text.
                    if (error != null) { list.addView(host.polishedText(host.errorText(error), 14, host.currentTheme().muted, false)); return; }
                    // The TreeSet removes ids repeated across friendships and orders the cards by
                    // user id rather than by name.
                    TreeSet<String> ids = new TreeSet<>();
                    if (snapshots != null) for (OracleDatabase.DocumentSnapshot doc : snapshots.getDocuments()) {
                        List<String> members = (List<String>) doc.get("members");
                        if (members == null) continue;
                        for (String memberId : members) if (!uid.equals(memberId)) ids.add(memberId);
                    }
                    if (ids.isEmpty()) list.addView(host.polishedText(RiderLanguage.t("Henüz arayabileceğin arkadaşın yok."), 15, host.currentTheme().muted, false));
                    for (String friendId : ids) {
                        LinearLayout card = new LinearLayout(host);
                        card.setGravity(Gravity.CENTER_VERTICAL);
                        card.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
                        card.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 20));
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, host.dp(82));
                        cardParams.bottomMargin = host.dp(2); list.addView(card, cardParams);
                        ImageView avatar = new ImageView(host);
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        GradientDrawable avatarBack = new GradientDrawable();
                        avatarBack.setShape(GradientDrawable.OVAL);
                        avatarBack.setColor(host.currentTheme().accentSoft);
                        avatar.setBackground(avatarBack);
                        avatar.setClipToOutline(true);
                        card.addView(avatar, new LinearLayout.LayoutParams(host.dp(56), host.dp(56)));
                        TextView name = host.polishedText(RiderLanguage.t("Arkadaş"), 17, host.currentTheme().ink, true);
                        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
                        nameParams.leftMargin = host.dp(14); card.addView(name, nameParams);
                        // The name and drawable are read at click time, so the dialog gets the
                        // loaded name and photo if they have arrived.
                        card.setOnClickListener(ignored -> showCallContact(friendId, name.getText().toString(), avatar.getDrawable()));
                        host.database().collection("publicProfiles").document(friendId).getForDisplay().addOnSuccessListener(profile -> {
                                    if (version != host.screenVersion || !uid.equals(host.myUid())) return;
                            String loadedName = profile.getString("username");
                            if (loadedName != null && !loadedName.trim().isEmpty()) name.setText(loadedName);
                            String photo = profile.getString("photoBase64");
                            if (photo == null || photo.isEmpty()) return;
                            // Invalid Base64 throws and is swallowed. decodeByteArray returns null
                            // for undecodable bytes. In both cases the avatar keeps only its oval
                            // background.
                            try {
                                byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap != null) avatar.setImageBitmap(bitmap);
                            } catch (Exception ignored) { }
                        });
                    }
                });
        host.observeScreen(subscription);
        host.riderBottomNavigation(root, 1);
    }

    /**
     * Shows a contact's avatar, name and a voice-call button in a dialog. A preloaded drawable is
     * reused rather than reloaded.
     */
    void showCallContact(String contactUid, String contactName, Drawable preloadedPhoto) {
        LinearLayout body = host.column(12, 12);
        body.setPadding(host.dp(22), host.dp(24), host.dp(22), host.dp(14));
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView avatar = new ImageView(host);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarBack = new GradientDrawable();
        avatarBack.setShape(GradientDrawable.OVAL);
        avatarBack.setColor(host.currentTheme().accentSoft);
        avatar.setBackground(avatarBack);
        avatar.setClipToOutline(true);
        if (preloadedPhoto != null) avatar.setImageDrawable(preloadedPhoto);
        body.addView(host.statusAvatar(avatar, 108, contactUid, contactName, null), new LinearLayout.LayoutParams(host.dp(120), host.dp(120)));
        TextView name = host.polishedText(contactName, 22, host.currentTheme().ink, true);
        name.setGravity(Gravity.CENTER);
        body.addView(name);
        // Created with an empty action because the dialog does not exist yet. The real click
        // listener is set after create, so it can dismiss the dialog before starting the call.
        Button call = host.polishedButton(RiderLanguage.t("Sesli Ara"), host.currentTheme().accent, host.currentTheme().accent, host.currentTheme().onAccent, () -> {});
        RiderNavIcon.label(call, 6, call.getCurrentTextColor(), 16);
        LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(-1, host.dp(58));
        callParams.topMargin = host.dp(12); body.addView(call, callParams);
        AlertDialog dialog = RiderStyle.dialog(host).setView(body).create();
        call.setOnClickListener(ignored -> { dialog.dismiss(); host.startPrivateCall(contactUid, contactName); });
        RiderStyle.show(dialog);
    }

    /**
     * Records the state on the row and replaces the dot with a fresh oval. One colour marks online
     * and another offline, each ringed in the surface colour so the dot stands out against the
     * photo.
     */
    void setFriendOnline(FriendPresenceRow row, boolean online) {
        row.online = online;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(online ? 0xFF22A956 : 0xFFD74C57);
        dot.setStroke(host.dp(2), host.currentTheme().surface);
        row.indicator.setBackground(dot);
        row.indicator.setContentDescription(RiderLanguage.t(online ? "Çevrimiçi" : "Çevrimdışı"));
    }

    /**
     * Recomputes each row's online state from its deadline, then schedules itself again at the
     * earliest future deadline. For example, deadlines now+5000 and now+12000 ms are both online,
     * so the recheck comes in 5000 ms. At that point the first row goes offline and the next
     * recheck comes in about 7000 ms. If no row is online, nothing is scheduled.
     */
    void refreshFriendPresence(LinearLayout list) {
        // Cancelling first keeps at most one recheck pending.
        if (friendPresenceExpiry != null) friendPresenceHandler.removeCallbacks(friendPresenceExpiry);
        long now = System.currentTimeMillis();
        long nextExpiry = Long.MAX_VALUE;
        for (FriendPresenceRow row : friendPresenceRows) {
            boolean online = row.onlineUntil > now;
            // A new dot is drawn only for rows whose online state actually changed; an expired row
            // also loses its status line.
            if (row.online != online) setFriendOnline(row, online);
            if (!online && row.status != null) row.status.setVisibility(View.GONE);
            if (online) nextExpiry = Math.min(nextExpiry, row.onlineUntil);
        }
        // Every row holds the same arrange runnable from showFriends, so running the first one
        // regroups the whole list.
        if (!friendPresenceRows.isEmpty()) friendPresenceRows.get(0).arrange.run();
        if (nextExpiry != Long.MAX_VALUE) {
            friendPresenceExpiry = () -> refreshFriendPresence(list);
            friendPresenceHandler.postDelayed(friendPresenceExpiry, nextExpiry - now);
        }
    }

    /**
     * Builds the wanted child order: the online header, the matching online rows, the offline
     * header, then the matching offline rows. It then edits list in place, moving only the views
     * that are out of position.
     */
    void arrangeFriends(LinearLayout list, TextView onlineHeader, TextView offlineHeader, String filter) {
        List<View> visibleRows = new ArrayList<>();
        // The online group comes first, so its header always precedes the offline header.
        boolean[] groups = {true, false};
        for (boolean wantOnline : groups) {
            TextView header = wantOnline ? onlineHeader : offlineHeader;
            // Each group's header stands before its rows.
            visibleRows.add(header);
            int visibleCount = 0;
            for (FriendPresenceRow row : friendPresenceRows) {
                String name = row.name.getText().toString().toLowerCase(Locale.ROOT);
                // A row matches if its name or its rider id contains the filter. An empty filter
                // matches every row, because every string contains the empty string.
                if (row.online != wantOnline || !(name.contains(filter)
                        || row.riderId != null && row.riderId.toLowerCase(Locale.ROOT).contains(filter))) continue;
                visibleRows.add(row.row);
                visibleCount++;
            }
            String headerText = (wantOnline ? RiderLanguage.t("Çevrimiçi (") : RiderLanguage.t("Çevrimdışı (")) + visibleCount + ")";
            // The text is set only when it differs, because this method runs on each keystroke and
            // each presence update.
            if (!headerText.contentEquals(header.getText())) header.setText(headerText);
            GradientDrawable headerDot = RiderStyle.rounded(host, wantOnline ? 0xFF22A956 : 0xFFD74C57, 10);
            headerDot.setBounds(0, 0, host.dp(9), host.dp(9));
            header.setCompoundDrawablesRelative(headerDot, null, null, null);
            header.setCompoundDrawablePadding(host.dp(7));
            header.setPadding(0, 0, 0, host.sectionGap());
        }
        // Children absent from the wanted order are removed, walking from the end so the remaining
        // indexes stay valid.
        for (int index = list.getChildCount() - 1; index >= 0; index--)
            if (!visibleRows.contains(list.getChildAt(index))) list.removeViewAt(index);
        // Each wanted view is moved to its target index. For example, list [A, onlineHeader, B]
        // with target [onlineHeader, A, offlineHeader, B]: onlineHeader moves from 1 to 0, A is
        // already at 1, offlineHeader is inserted at 2, and B ends up at 3.
        for (int rowIndex = 0; rowIndex < visibleRows.size(); rowIndex++) {
            View row = visibleRows.get(rowIndex);
            int currentIndex = list.indexOfChild(row);
            if (currentIndex == rowIndex) continue;
            if (currentIndex >= 0) list.removeViewAt(currentIndex);
            list.addView(row, rowIndex);
        }
    }

    /**
     * Copies and clears the listener list before removing anything, so the shared fields are
     * already empty during the remove calls. A failing remove is logged, and the loop continues
     * with the rest.
     */
    void clearFriendPresence() {
        List<OracleDatabase.ListenerRegistration> listeners = new ArrayList<>(friendPresenceListeners);
        friendPresenceListeners.clear();
        friendPresenceRows.clear();
        if (friendPresenceExpiry != null) friendPresenceHandler.removeCallbacks(friendPresenceExpiry);
        friendPresenceExpiry = null;
        for (OracleDatabase.ListenerRegistration listener : listeners) {
            try { listener.remove(); } catch (RuntimeException error) { Log.w("RiderChat", "Friend presence cleanup", error); }
        }
    }

    /**
     * Per-friend state kept for the presence and filtering passes: the row view, its dot, its name
     * label and the shared arrange runnable.
     */
    final static class FriendPresenceRow {
        final LinearLayout row;
        final View indicator;
        final TextView name;
        final Runnable arrange;
        /**
         * The state last drawn by setFriendOnline. refreshFriendPresence compares against it to
         * skip redrawing unchanged dots.
         */
        boolean online;
        /**
         * The time in milliseconds until which the friend counts as online. It is zero until a
         * session listener reports.
         */
        long onlineUntil;
        /**
         * Null until the profile loads; the search matches it in addition to the name.
         */
        String riderId;
        /** The status line under the name ("Sürüşte", "Aktif seste", "Çevrimiçi"). */
        View status;


        FriendPresenceRow(LinearLayout row, View indicator, TextView name, Runnable arrange) {
            this.row = row;
            this.indicator = indicator;
            this.name = name;
            this.arrange = arrange;
        }
    }
}
