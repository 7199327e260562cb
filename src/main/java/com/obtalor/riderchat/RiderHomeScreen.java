/*
 * Builds the home screen: a header with a rider-mode shortcut, links back to an active room or
 * call, friend statuses, active rooms, an online-friends strip, tabs for recent messages and
 * recent calls, a pinned community chat card and the bottom navigation. Async callbacks capture
 * the host's screen version and drop their result once the host reports a different screen.
 * Callbacks registered through observeScreen close the recent-chats inbox and clear the discovery
 * containers, so later discovery refreshes do nothing. The recent-calls list pages through the
 * call-history API until it has up to three distinct peers.
 */
package com.obtalor.riderchat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RiderHomeScreen {
    private final MainActivity host;
    /**
     * Both containers are null until render runs and again after the screen observer clears them;
     * refreshDiscovery and suspendDiscovery check for null before touching them.
     */
    private LinearLayout discoveryRooms;
    private LinearLayout discoveryStatuses;
    /**
     * Holds -1 before render and after the screen observer resets it; otherwise it is the screen
     * version captured at the end of render.
     */
    private int discoveryVersion = -1;

    RiderHomeScreen(MainActivity host) {
        this.host = host;
    }

    void render() {
        LinearLayout root = host.fullScreen(12);
        LinearLayout header = host.brandHeader(null, null);
        LinearLayout.LayoutParams shortcutParams = new LinearLayout.LayoutParams(host.dp(40), host.dp(40));
        shortcutParams.setMarginEnd(host.dp(6));
        int ink = RiderRoomAppearance.riderShortcut(host.theme);
        // Inserting at getChildCount() - 1 places the shortcut just before the header's current
        // last child instead of after it.
        header.addView(RiderPanels.iconButton(host, 23, "Rider Modu Aç", ink, RiderRoomAppearance.contrast(ink), host::confirmRiderMode), header.getChildCount() - 1, shortcutParams);
        root.addView(header);
        LinearLayout content = host.scrollContent(root, "home");
        String roomTitle = host.activeHomeRoomName();
        // The compact return link appears only when the host reports an active home room name.
        if (roomTitle != null) host.placeCompactReturn(content, roomTitle + " · " + RiderLanguage.t("Odaya Dön"), host::openActiveHomeRoom);
        // Prefers the live call and falls back to the multi-call the user left. The left-call
        // marker is cleared before CallActivity opens, and the tap does nothing if neither id
        // exists.
        Button returnToCall = host.returnButton(RiderLanguage.t("Aramaya Dön"), () -> {
            String live = PrivateCallService.activeCallId();
            String callId = live != null ? live : PrivateCallService.leftMultiCallId();
            if (callId == null) return;
            PrivateCallService.clearLeftMultiCall(callId);
            host.startActivity(new Intent(host, CallActivity.class).putExtra("callId", callId));
        });
        content.addView(returnToCall, new LinearLayout.LayoutParams(-1, host.dp(44)));
        int version = host.currentScreenVersion();
        // A live call always shows the button. With no live or left call it is hidden. A left
        // multi-call keeps it hidden until the privateCalls document reads back with status
        // "accepted". Otherwise the stale marker is cleared.
        Runnable syncCallShortcut = () -> {
            String live = PrivateCallService.activeCallId();
            if (live != null) { returnToCall.setVisibility(View.VISIBLE); return; }
            String callId = PrivateCallService.leftMultiCallId();
            if (callId == null) { returnToCall.setVisibility(View.GONE); return; }
            returnToCall.setVisibility(View.GONE);
            host.database().collection("privateCalls").document(callId).get().addOnSuccessListener(snapshot -> {
                // The read result is dropped if the screen has changed or a different left call
                // replaced this one while the read was in flight.
                if (!host.onScreen(version) || !callId.equals(PrivateCallService.leftMultiCallId())) return;
                if (snapshot.exists() && "accepted".equals(snapshot.getString("status"))) returnToCall.setVisibility(View.VISIBLE);
                else PrivateCallService.clearLeftMultiCall(callId);
            });
        };
        // render never runs this itself; the host holds it and decides when the button is
        // re-synced.
        host.setHomeCallShortcut(syncCallShortcut);
        if (host.username != null && !host.username.isBlank()) {
            content.addView(host.polishedText(RiderLanguage.t("Merhaba") + ", " + host.username, 18, host.theme.ink, true));
        }
        TextView anlik = host.polishedText(RiderLanguage.str(R.string.rc_home_friend_statuses), 14, host.currentTheme().ink, true);
        content.addView(anlik);
        discoveryStatuses = host.column(0, 0);
        content.addView(discoveryStatuses);
        content.addView(host.sectionLink(RiderLanguage.str(R.string.rc_home_active_rooms), "Tümünü Gör", host::showRooms));
        discoveryRooms = host.column(0, 6);
        host.addSectionContent(content, discoveryRooms);
        content.addView(host.sectionLink("Çevrimiçi Arkadaşlar", "Tümünü Gör", host::showFriends));
        HorizontalScrollView onlineScroller = new HorizontalScrollView(host);
        onlineScroller.setHorizontalScrollBarEnabled(false);
        onlineScroller.setFillViewport(false);
        LinearLayout online = new LinearLayout(host);
        online.setOrientation(LinearLayout.HORIZONTAL);
        online.setGravity(Gravity.CENTER_VERTICAL);
        online.setPadding(host.dp(7), host.dp(5), host.dp(7), host.dp(5));
        onlineScroller.addView(online);
        host.addSectionContent(content, onlineScroller);
        new RiderInbox.OnlineFriends(host, online).open();
        LinearLayout recentTabs = new LinearLayout(host);
        LinearLayout recentChats = host.column(0, 4);
        LinearLayout recentCalls = host.column(0, 4);
        TextView allRecent = host.polishedText(RiderLanguage.t("Tümünü Gör") + "  ›", 13, host.currentTheme().accent, true);
        allRecent.setGravity(Gravity.END);
        allRecent.setPadding(host.dp(4), host.dp(5), host.dp(4), host.dp(5));
        // One-element arrays let the lambdas below change these values. callsLoaded stops repeat
        // loads when the Calls tab is chosen again.
        boolean[] callsLoaded = {false};
        LinearLayout[] tabs = new LinearLayout[2];
        final RiderInbox[] recentInbox = {null};
        host.observeScreen(() -> {
            if (recentInbox[0] != null) recentInbox[0].close();
        });
        // Styles the chosen tab, shows only its panel and points "see all" at the matching full
        // screen. The messages inbox, limited to 3 rows, is opened lazily on tab 0. Switching to
        // tab 1 closes it and clears its rows, so no listener stays open behind the hidden panel.
        // Calls load once per success; allowRetry resets the flag after a failure or after a reply
        // that arrives while the panel is hidden.
        java.util.function.IntConsumer chooseRecent = selected -> {
            for (int i = 0; i < tabs.length; i++) host.styleInboxTab(tabs[i], i == selected);
            recentChats.setVisibility(selected == 0 ? View.VISIBLE : View.GONE);
            recentCalls.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
            allRecent.setOnClickListener(ignored -> {
                if (selected == 0) host.showInbox();
                else host.showCallHistory();
            });
            if (selected == 0 && recentInbox[0] == null) {
                recentChats.removeAllViews();
                recentInbox[0] = new RiderInbox(host, recentChats, null, null, null, 3);
                recentInbox[0].open();
            }
            if (selected == 1 && recentInbox[0] != null) {
                recentInbox[0].close();
                recentInbox[0] = null;
                recentChats.removeAllViews();
            }
            if (selected == 1 && !callsLoaded[0]) {
                callsLoaded[0] = true;
                loadHomeCalls(recentCalls, () -> callsLoaded[0] = false);
            }
        };
        tabs[0] = host.compactTab("Son Mesajlar", () -> chooseRecent.accept(0));
        tabs[1] = host.compactTab("Son Aramalar", () -> chooseRecent.accept(1));
        recentTabs.setBackground(RiderStyle.rounded(host, host.theme.control, 12));
        int pad = host.dp(3);
        recentTabs.setPadding(pad, pad, pad, pad);
        for (LinearLayout tab : tabs) recentTabs.addView(tab, new LinearLayout.LayoutParams(0, host.dp(34), 1f));
        content.addView(recentTabs, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams recentContentParams = new LinearLayout.LayoutParams(-1, -2);
        recentContentParams.topMargin = host.dp(6);
        // recentCalls is added above recentChats. Only one of them is visible at a time, so the
        // order does not show.
        content.addView(recentCalls, recentContentParams);
        recentContentParams = new LinearLayout.LayoutParams(-1, -2);
        recentContentParams.topMargin = host.dp(6);
        content.addView(recentChats, recentContentParams);
        content.addView(allRecent, new LinearLayout.LayoutParams(-1, -2));
        // Opens on the messages tab, which starts the recent-chats inbox immediately.
        chooseRecent.accept(0);

        // Entry card for the community chat, pinned below the scrolling content.
        LinearLayout plaza = new LinearLayout(host);
        plaza.setOrientation(LinearLayout.HORIZONTAL);
        plaza.setGravity(Gravity.CENTER_VERTICAL);
        int plazaPadding = host.dp(8); plaza.setPadding(plazaPadding, host.dp(4), plazaPadding, host.dp(4));
        plaza.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 17));
        ImageView logo = new ImageView(host);
        logo.setImageResource(R.drawable.ic_launcher);
        host.roundBrandLogo(logo);
        plaza.addView(logo, new LinearLayout.LayoutParams(host.dp(32), host.dp(32)));
        LinearLayout plazaText = host.column(0, 2);
        plazaText.setPadding(host.dp(11), 0, host.dp(4), 0);
        plazaText.addView(host.polishedText(RiderLanguage.t("RiderChat Sohbet"), 16, host.currentTheme().ink, true));
        plazaText.addView(host.polishedText(RiderLanguage.t("Topluluk sohbetine katıl"), 13, host.currentTheme().muted, false));
        plaza.addView(plazaText, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView arrow = host.polishedText("›", 23, host.currentTheme().accent, true);
        plaza.addView(arrow);
        plaza.setContentDescription("RiderChat Sohbet, sabit topluluk sohbeti");
        plaza.setClickable(true);
        plaza.setOnClickListener(ignored -> host.showRiderPlaza());

        // Captured after all content is built, so refreshDiscovery works only against this
        // render's screen.
        discoveryVersion = host.currentScreenVersion();
        refreshDiscovery();
        // Clearing both containers and the version makes any later refreshDiscovery or
        // suspendDiscovery call a no-op once this screen goes away.
        host.observeScreen(() -> { discoveryRooms = null; discoveryStatuses = null; discoveryVersion = -1; });
        LinearLayout.LayoutParams plazaParams = new LinearLayout.LayoutParams(-1, -2);
        plazaParams.setMargins(host.dp(2), host.dp(8), host.dp(2), 0);
        // The plaza card is added to root, not to the scrolling content. It therefore stays fixed
        // between the scroll area and the bottom navigation added next.
        root.addView(plaza, plazaParams);
        host.riderBottomNavigation(root, 0, 13);
    }

    /**
     * Empties the two discovery containers but keeps the references, so a later refreshDiscovery
     * can refill them on the same screen.
     */
    void suspendDiscovery() {
        if (discoveryRooms != null) discoveryRooms.removeAllViews();
        if (discoveryStatuses != null) discoveryStatuses.removeAllViews();
    }

    /**
     * Skipped in rider mode, when the captured version is no longer on screen, or when render has
     * not created the containers. Rooms go into a fresh column each time, so every RiderHomeRooms
     * loader writes into its own view.
     */
    void refreshDiscovery() {
        int version = discoveryVersion;
        if (host.riderMode || !host.onScreen(version) || discoveryRooms == null || discoveryStatuses == null) return;
        discoveryRooms.removeAllViews();
        discoveryStatuses.removeAllViews();
        LinearLayout rooms = host.column(0, 6);
        discoveryRooms.addView(rooms);
        new RiderHomeRooms(host, rooms).load();
        host.riderStatuses.homeStrip(discoveryStatuses);
    }

    /**
     * Shows three 66-unit skeleton cards, then starts paging with no cursor, an empty peer map and
     * an empty cursor set.
     */
    private void loadHomeCalls(LinearLayout panel, Runnable allowRetry) {
        String uid = host.myUid();
        int version = host.currentScreenVersion();
        panel.removeAllViews();
        RiderSkeletons.addCards(host, panel, 3, 66);
        loadCallPage(panel, allowRetry, uid, version, null, new LinkedHashMap<>(), new HashSet<>());
    }

    private void loadCallPage(LinearLayout panel, Runnable allowRetry, String uid, int version,
                              String cursor, LinkedHashMap<String, JSONObject> seen, Set<String> cursors) {
        RiderAccountApi.request("call-history", SocialApi.data("cursor", cursor == null ? JSONObject.NULL : cursor), (data, error) -> {
            // The reply is ignored if the screen changed or the signed-in user is no longer the
            // one who made the request.
            if (!host.onScreen(version) || uid == null || !uid.equals(host.myUid())) return;
            // If the user switched back to Messages before the reply arrived, nothing is drawn.
            // allowRetry clears the loaded flag, so choosing Calls again reloads.
            if (panel.getVisibility() != View.VISIBLE) { allowRetry.run(); return; }
            panel.removeAllViews();
            // On failure the panel shows tappable text that restarts from the first page through
            // loadHomeCalls.
            if (error != null || data == null) {
                TextView failed = host.polishedText(RiderLanguage.t("Arama geçmişi yüklenemedi.") + " · " + RiderLanguage.t("Tekrar Dene"), 13, host.currentTheme().accent, true);
                failed.setPadding(host.dp(8), host.dp(12), host.dp(8), host.dp(12));
                failed.setOnClickListener(ignored -> loadHomeCalls(panel, allowRetry));
                panel.addView(failed); allowRetry.run(); return;
            }
            JSONArray calls = data.optJSONArray("items");
            // Keeps the first call seen for each non-empty peer and stops once three peers are
            // collected. LinkedHashMap keeps first-seen order across pages.
            if (calls != null) for (int i = 0; i < calls.length() && seen.size() < 3; i++) {
                JSONObject call = calls.optJSONObject(i);
                if (call != null && !call.optString("peer").isEmpty()) seen.putIfAbsent(call.optString("peer"), call);
            }
            String next = data.isNull("next") ? null : data.optString("next", null);
            // Fetches another page only while fewer than three peers are known and the next cursor
            // is non-empty and new. The add happens before the size check, so at most five
            // follow-up requests run (six in all). A repeated cursor ends the paging.
            if (seen.size() < 3 && next != null && !next.isEmpty() && cursors.add(next)
                    && cursors.size() <= 5) {
                // The loading text stays until the next reply clears the panel at its start.
                panel.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, host.theme.muted, false));
                loadCallPage(panel, allowRetry, uid, version, next, seen, cursors);
                return;
            }
            int shown = 0;
            for (JSONObject call : seen.values()) {
                shown++;
                boolean outgoing = call.optBoolean("outgoing"), video = call.optBoolean("video");
                // "completed" and "accepted_unverified" get their own labels; "declined" and
                // "busy" get theirs. Any other reason, an empty one included, is shown with the
                // missed-call label.
                String reason = call.optString("reason"); boolean completed = "completed".equals(reason);
                boolean connected = "accepted_unverified".equals(reason);
                String status = completed ? RiderLanguage.t("Tamamlandı")
                        : connected ? RiderLanguage.t("Bağlantı doğrulanamadı")
                          : RiderLanguage.t("declined".equals(reason) ? "Reddedildi" : "busy".equals(reason) ? "Meşgul" : "Cevapsız arama");
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
                row.setMinimumHeight(host.dp(66));
                row.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 17));
                // Completed or connected calls use the accent colour for the icon; every other
                // status uses the danger colour.
                RiderNavIcon typeIcon = new RiderNavIcon(host, video ? 8 : 6,
                        completed || connected ? host.currentTheme().accent : host.currentTheme().danger);
                int iconPadding = host.dp(8); typeIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                typeIcon.setBackground(RiderStyle.rounded(host, host.currentTheme().accentSoft, 22));
                row.addView(typeIcon, new LinearLayout.LayoutParams(host.dp(46), host.dp(46)));
                LinearLayout text = host.column(7, 0);
                TextView participant = host.polishedText(call.optString("name", "RiderChat"), 15, host.currentTheme().ink, true);
                participant.setSingleLine(true); participant.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(participant);
                String details = RiderLanguage.t(outgoing ? "Giden" : "Gelen") + " · "
                        + RiderLanguage.t(video ? RiderLanguage.t("Görüntülü") : "Sesli")
                        + " · " + status;
                // For a completed call with a seconds value, the type and status are replaced by
                // the formatted duration. The result is just direction and length.
                if (completed && !call.isNull("seconds"))
                    details = RiderLanguage.t(outgoing ? "Giden" : "Gelen") + " · "
                            + RiderCallHistory.formatDuration(call.optLong("seconds"));
                TextView subtitle = host.polishedText(details, 12, host.currentTheme().muted, false);
                subtitle.setSingleLine(true); subtitle.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(subtitle);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
                // Both dates are formatted as yyyyMMdd in the default time zone. A call from today
                // shows "HH:mm", for example 14:05; an older one shows "dd.MM.yyyy".
                java.util.Date ts = new java.util.Date(call.optLong("at"));
                String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT).format(ts);
                String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT)
                        .format(new java.util.Date());
                String label = new java.text.SimpleDateFormat(today.equals(day) ? "HH:mm" : "dd.MM.yyyy",
                        java.util.Locale.getDefault()).format(ts);
                row.addView(host.polishedText(label, 11, host.currentTheme().muted, false));
                RiderNavIcon chevron = new RiderNavIcon(host, 13, host.currentTheme().accent);
                row.addView(chevron, new LinearLayout.LayoutParams(host.dp(15), host.dp(15)));
                row.setFocusable(true);
                row.setOnClickListener(ignored -> host.showCallHistory());
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                // Only rows before the last get a bottom gap. With three rows, the first two get 9
                // units and the third gets 0.
                rowParams.bottomMargin = shown < seen.size() ? host.dp(9) : 0;
                panel.addView(row, rowParams);
            }
            // Zero peers after paging, for example an empty items array, shows the empty-history
            // text instead.
            if (shown == 0) panel.addView(host.polishedText(RiderLanguage.t("Henüz arama yok."), 13, host.currentTheme().muted, false));
        });
    }
}
