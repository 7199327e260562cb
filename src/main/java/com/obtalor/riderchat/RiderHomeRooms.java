/*
 * Fills a home-screen container with up to three public room cards, ranked by member count. load
 * queries at most 30 public rooms. collect then fetches each room's member list one after another,
 * starting each request from the previous callback, and render sorts the rooms and draws the
 * cards. The user uid and screen version are captured at construction, and current() is checked at
 * every async step, so the chain stops once the user, the screen, rider mode, the resume state or
 * the container's attachment changes. Member lists are capped at 50, so a count of 50 means 50 or
 * more.
 */
package com.obtalor.riderchat;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class RiderHomeRooms {
    private final MainActivity host;
    private final LinearLayout rows;
    private final int screen;
    private final String uid;

    RiderHomeRooms(MainActivity host, LinearLayout target) {
        this.host = host;
        rows = target;
        screen = host.currentScreenVersion();
        uid = host.myUid();
    }

    /**
     * Every condition must hold; removing the container from its parent is enough to end the
     * chain.
     */
    private boolean current() {
        return uid != null && uid.equals(host.myUid()) && host.onScreen(screen) && !host.riderMode
                && host.isScreenResumed() && rows.getParent() != null;
    }

    void load() {
        rows.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, host.theme.muted, false));
        host.database().collection("rooms").whereEqualTo("visibility", "public").limit(30L).get()
                .addOnSuccessListener(snapshot -> {
                    if (!current()) return;
                    ArrayList<Room> rooms = new ArrayList<>();
                    collect(snapshot.getDocuments(), 0, rooms);
                }).addOnFailureListener(error -> {
                    // A failed room query shows the empty message, but only while the view is
                    // still current.
                    if (current()) empty();
                });
    }

    // Fetches member counts one room at a time, keeping only rooms that have members.
    private void collect(List<OracleDatabase.DocumentSnapshot> docs, int index,
                         ArrayList<Room> rooms) {
        if (!current()) return;
        if (index >= docs.size()) {
            render(rooms);
            return;
        }
        OracleDatabase.DocumentSnapshot doc = docs.get(index);
        host.database().collection("rooms").document(doc.getId()).collection("members").limit(50L).get()
                .addOnSuccessListener(members -> {
                    if (!current()) return;
                    int count = members.size();
                    if (count > 0) rooms.add(new Room(doc, count));
                    collect(docs, index + 1, rooms);
                }).addOnFailureListener(error -> collect(docs, index + 1, rooms));
    }

    private void empty() {
        rows.removeAllViews();
        rows.addView(host.polishedText(RiderLanguage.str(R.string.rc_home_no_rooms), 13,
                host.theme.muted, false));
    }

    private void render(ArrayList<Room> rooms) {
        if (!current()) return;
        // Sorts by count, highest first. List.sort is stable, so rooms with equal counts keep
        // their query order.
        rooms.sort(Comparator.comparingInt(Room::count).reversed());
        rows.removeAllViews();
        if (rooms.isEmpty()) {
            empty();
            return;
        }
        LinearLayout responsive = new LinearLayout(host);
        rows.addView(responsive);
        // Only the top three become cards; for example, counts 12, 7, 3 and 2 give cards for 12, 7
        // and 3.
        for (int index = 0; index < Math.min(3, rooms.size()); index++) {
            Room item = rooms.get(index);
            String name = item.doc().getString("name");
            // roomName is a separate final copy because name may be reassigned here and the join
            // lambda needs an effectively final value.
            if (name == null) name = "RiderChat";
            String roomName = name;
            LinearLayout card = host.column(6, 4);
            card.setBackground(RiderStyle.outlined(host, host.theme.surface, 17));
            host.premiumExtras.styleListCard(item.doc().getId(), card);
            String photo = item.doc().getString("photoBase64");
            if (photo != null && !photo.isEmpty()) {
                ImageView avatar = new ImageView(host);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 10));
                avatar.setClipToOutline(true);
                RiderAvatarThumbnails.bind(avatar, photo);
                card.addView(avatar, new LinearLayout.LayoutParams(host.dp(28), host.dp(28)));
            } else {
                RiderNavIcon icon = new RiderNavIcon(host, 12, host.theme.accent);
                card.addView(icon, new LinearLayout.LayoutParams(host.dp(28), host.dp(28)));
            }
            TextView title = host.polishedText(name, 12, host.theme.ink, true);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title);
            TextView count = host.polishedText(item.count() + " · " +
                            RiderLanguage.str(R.string.rc_home_participants), 10,
                    host.theme.muted, false);
            count.setSingleLine(true);
            count.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(count);
            card.addView(host.designAction(RiderLanguage.t("Katıl"),
                    () -> host.openRoomWithCode(item.doc().getId(), roomName, "public")),
                    new LinearLayout.LayoutParams(-1, host.dp(40)));
            // Zero width with weight 1 splits the row evenly, and only cards after the first get a
            // start margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (index > 0) params.setMarginStart(host.dp(6));
            responsive.addView(card, params);
        }
        // Pad the row with empty weighted cells so fewer than three cards keep their width.
        for (int index = rooms.size(); index < 3; index++) {
            // With one room, two spacers are added, so the single card takes a third of the row.
            responsive.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    /**
     * count is the size of the member list capped at 50, not an exact total.
     */
    private record Room(OracleDatabase.DocumentSnapshot doc, int count) {}
}
