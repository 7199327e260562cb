package com.obtalor.riderchat;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.Timestamp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-app social notices of the signed-in user: the count badge on the header bell (friend
 * requests + message requests, fed by RiderHeaderViews) and its sheet, one popup per new friend
 * request, and the dot on the bottom bar's Sohbet item while a friend's chat has unread messages.
 * Unread means the newest message of directMessages/{pair} is the friend's and is newer than own
 * readStates/{me}.through (written by RiderReadController).
 */
final class RiderSocialNotices {
    private final MainActivity host;
    TextView visibleNotificationBadge;
    int pendingFriendNoticeCount, pendingMessageNoticeCount;
    /** Requester uids waiting for their popup, and every id already queued in this session. */
    final ArrayDeque<String> pendingFriendRequestPopups = new ArrayDeque<>();
    final Set<String> queuedFriendRequestIds = new HashSet<>();
    private final List<OracleDatabase.ListenerRegistration> listeners = new ArrayList<>();
    private final Map<String, OracleDatabase.ListenerRegistration[]> chats = new HashMap<>();
    private final Map<String, Timestamp> latestIncoming = new HashMap<>(), readThrough = new HashMap<>();
    private final Set<String> unread = new HashSet<>();
    private boolean popupOpen;

    RiderSocialNotices(MainActivity host) { this.host = host; }

    /** Starts the friend request and unread watches for the signed-in user (not in rider mode). */
    void start() {
        String me = host.myUid();
        if (me == null || host.riderMode || !listeners.isEmpty()) return;
        long ticket = host.socialTicket();
        OracleDatabase db = host.database();
        listeners.add(db.collection("friendRequests").document(me).collection("incoming").whereEqualTo("status", "pending")
                .addSnapshotListener((docs, error) -> {
                    if (!host.socialCurrent(me, ticket) || error != null || docs == null) return;
                    pendingFriendNoticeCount = docs.size();
                    for (OracleDatabase.DocumentSnapshot request : docs.getDocuments())
                        if (queuedFriendRequestIds.add(request.getId())) pendingFriendRequestPopups.add(request.getId());
                    updateHeaderBadge();
                    showNextFriendRequestPopup();
                }));
        listeners.add(db.collection("friendships").whereArrayContains("members", me).addSnapshotListener((docs, error) -> {
            if (!host.socialCurrent(me, ticket) || error != null || docs == null) return;
            Set<String> pairs = new HashSet<>();
            for (OracleDatabase.DocumentSnapshot pair : docs.getDocuments()) pairs.add(pair.getId());
            for (String pair : new ArrayList<>(chats.keySet())) if (!pairs.contains(pair)) forget(pair);
            for (String pair : pairs) if (!chats.containsKey(pair)) watch(db, pair, me, ticket);
            dot();
        }));
    }

    private void watch(OracleDatabase db, String pair, String me, long ticket) {
        OracleDatabase.DocumentReference chat = db.collection("directMessages").document(pair);
        chats.put(pair, new OracleDatabase.ListenerRegistration[]{
                chat.collection("messages").orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING).limit(1L)
                        .addSnapshotListener((docs, error) -> {
                            if (!host.socialCurrent(me, ticket) || error != null || docs == null) return;
                            OracleDatabase.DocumentSnapshot last = docs.isEmpty() ? null : docs.getDocuments().get(0);
                            latestIncoming.put(pair, last == null || me.equals(last.getString("senderUid")) ? null : last.getTimestamp("createdAt"));
                            recount(pair);
                        }),
                chat.collection("readStates").document(me).addSnapshotListener((doc, error) -> {
                    if (!host.socialCurrent(me, ticket) || error != null || doc == null) return;
                    readThrough.put(pair, doc.getTimestamp("through"));
                    recount(pair);
                })});
    }

    private void recount(String pair) {
        Timestamp latest = latestIncoming.get(pair), through = readThrough.get(pair);
        boolean changed = latest != null && (through == null || latest.compareTo(through) > 0) ? unread.add(pair) : unread.remove(pair);
        if (changed) dot();
    }

    private void forget(String pair) {
        for (OracleDatabase.ListenerRegistration registration : chats.remove(pair)) registration.remove();
        latestIncoming.remove(pair);
        readThrough.remove(pair);
        unread.remove(pair);
    }

    /** Shows friend + message request count on the bell badge of the current header (99+ at most). */
    void updateHeaderBadge() {
        if (visibleNotificationBadge == null) return;
        int count = pendingFriendNoticeCount + pendingMessageNoticeCount;
        visibleNotificationBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        visibleNotificationBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        dot();
    }

    /**
     * Called whenever a bottom bar is drawn, so the watches also start on the first main screen
     * after sign-in.
     */
    void updateMessagesNavigationDot() {
        start();
        dot();
    }

    /**
     * Marks the bottom bar's Sohbet item, found by its content description, with a red dot while a
     * chat is unread or a message request waits.
     */
    private void dot() {
        if (host.getWindow() == null) return;
        boolean dot = !unread.isEmpty() || pendingMessageNoticeCount > 0;
        String plain = RiderLanguage.t("Sohbet"), marked = RiderLanguage.t("Mesajlar, okunmamış mesaj var");
        ArrayList<View> found = new ArrayList<>();
        View decor = host.getWindow().getDecorView();
        decor.findViewsWithText(found, plain, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        decor.findViewsWithText(found, marked, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View item : found) {
            CharSequence description = item.getContentDescription();
            if (!(item instanceof LinearLayout) || !(plain.contentEquals(description) || marked.contentEquals(description))) continue;
            item.setContentDescription(dot ? marked : plain);
            item.setForeground(dot ? new Dot(0xffe53935, host.dp(4)) : null);
        }
    }

    /** The bell's sheet: friend requests, message requests, explore interactions and penalties. */
    void showNotifications() {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = RiderPanels.panel(host, "Bildirimler", dialog::dismiss);
        RiderNavIcon bell = new RiderNavIcon(host, 5, host.theme.accent);
        ((LinearLayout) sheet.getChildAt(0)).addView(bell, new LinearLayout.LayoutParams(host.dp(26), host.dp(26)));
        RiderPenalties.bindPanelBell(host, bell);
        sheet.addView(RiderPanels.row(host, 3, "Arkadaşlık İstekleri", String.valueOf(pendingFriendNoticeCount), false, true, () -> {
            dialog.dismiss();
            host.showFriends();
            // The friends screen leaves its requests dialog behind for exactly this screen.
            if (host.screenState.friendRequestsAction != null && host.screenState.friendRequestsVersion == host.screenVersion)
                host.screenState.friendRequestsAction.run();
        }));
        sheet.addView(RiderPanels.row(host, 2, "Mesaj İstekleri", String.valueOf(pendingMessageNoticeCount), false, true, () -> {
            dialog.dismiss();
            RiderMessageRequests.openInbox(host);
        }));
        sheet.addView(RiderPanels.row(host, 5, "Keşfet Etkileşimleri", null, false, true, () -> {
            dialog.dismiss();
            RiderExploreScreen.openNotifications(host);
        }));
        RiderPenalties.addNotifications(host, sheet, dialog);
        RiderPanels.showPanel(host, dialog, sheet);
    }

    /** Opens the next queued friend request, one at a time, while the app is in front. */
    void showNextFriendRequestPopup() {
        String me = host.myUid();
        if (popupOpen || !host.resumed || host.riderMode || me == null || pendingFriendRequestPopups.isEmpty()) return;
        String requester = pendingFriendRequestPopups.poll();
        long ticket = host.socialTicket();
        popupOpen = true;
        host.database().collection("publicProfiles").document(requester).getForDisplay().addOnCompleteListener(task -> {
            if (!host.socialCurrent(me, ticket) || host.isFinishing()) { popupOpen = false; return; }
            String name = task.isSuccessful() && task.getResult().getString("username") != null
                    ? task.getResult().getString("username") : RiderLanguage.t("Yeni arkadaşlık isteğin var.");
            android.app.AlertDialog dialog = RiderStyle.dialog(host)
                    .setTitle(RiderLanguage.t("Yeni arkadaşlık isteği"))
                    .setMessage(name + RiderLanguage.t(" sana arkadaşlık isteği gönderdi."))
                    .setPositiveButton(RiderLanguage.t("Kabul Et"), (d, w) -> host.acceptFriend(requester))
                    .setNegativeButton(RiderLanguage.t("Reddet"), (d, w) -> host.rejectFriend(requester))
                    .setNeutralButton(RiderLanguage.t("Profili Gör"), (d, w) -> host.showMemberProfile(requester))
                    .create();
            dialog.setOnDismissListener(d -> { popupOpen = false; showNextFriendRequestPopup(); });
            RiderStyle.show(dialog);
        });
    }

    /** Stops every watch and forgets the counts, queues and marks (logout, rider mode, destroy). */
    void clear() {
        for (OracleDatabase.ListenerRegistration registration : listeners) registration.remove();
        listeners.clear();
        for (String pair : new ArrayList<>(chats.keySet())) forget(pair);
        pendingFriendNoticeCount = 0;
        pendingMessageNoticeCount = 0;
        pendingFriendRequestPopups.clear();
        queuedFriendRequestIds.clear();
        updateHeaderBadge();
        dot();
    }

    /** Small filled circle in the top-right corner of the item. */
    private static final class Dot extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;

        Dot(int color, float radius) { paint.setColor(color); this.radius = radius; }

        @Override public void draw(Canvas canvas) {
            canvas.drawCircle(getBounds().right - radius * 3, getBounds().top + radius * 2, radius, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
