/*
 * Builds the member directory list and fills it page by page from the "member-directory" request.
 * render records the host's screen version, creates the list, adds the bottom navigation and
 * starts the first load. Every reply is dropped unless host.onScreen still accepts that version,
 * so a late answer never writes into a newer screen. A reply flagged hidden is replaced by a
 * notice card whose tap sends set-hidden false and reloads from the top. Otherwise each item
 * becomes a person row, and a non-empty next cursor adds a button that appends the following page.
 */
package com.obtalor.riderchat;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Herkes" tab (Sosyal): the member directory of people who did not hide their account. It comes
 * from the member-directory route, the same one the privacy switch "Hesabımı Gizle" writes; a
 * hidden account neither sees nor is seen here, and a tap on its notice makes it visible again.
 */
final class RiderEveryoneScreen {
    private final MainActivity host;
    /**
     * Screen version captured in render; every callback compares it through host.onScreen to
     * discard replies that arrive after the screen changed.
     */
    private int version;
    /**
     * Container that load, hiddenNotice and person append to; it is assigned only in render, so
     * load must not run before render.
     */
    private LinearLayout list;

    RiderEveryoneScreen(MainActivity host) { this.host = host; }

    void render(LinearLayout root) {
        version = host.screenVersion;
        list = host.scrollContent(root, "everyone");
        host.riderBottomNavigation(root, 4);
        load(null);
    }

    /** Loads one page; cursor null starts from the top and clears the list. */
    private void load(String cursor) {
        // Only the first page clears the list and shows a loading line; later pages keep the
        // existing rows so new ones go below them.
        if (cursor == null) {
            list.removeAllViews();
            list.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, host.theme.muted, false));
        }
        RiderAccountApi.request("member-directory", SocialApi.data("action", "list", "cursor", cursor), (data, error) -> {
            if (!host.onScreen(version)) return;
            // For a later page nothing is removed here, because its "more" button was already
            // taken out in the click handler.
            if (cursor == null) list.removeAllViews();
            if (error != null || data == null) {
                // The request's own error text is shown as is; with no error but null data, a
                // translated server error is shown instead.
                list.addView(host.polishedText(error == null ? RiderLanguage.t("Sunucu hatası") : error, 13, host.theme.danger, false));
                return;
            }
            // A hidden account gets the notice card in place of any items.
            if (data.optBoolean("hidden", false)) { hiddenNotice(); return; }
            JSONArray items = data.optJSONArray("items");
            // A missing items array adds no rows, and entries that are not objects are skipped.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject person = items.optJSONObject(i);
                if (person != null) person(person);
            }
            // A missing next gives "", so no button appears; with next "abc", a tap removes the
            // button and calls load("abc"), which appends without clearing.
            String next = data.optString("next", "");
            if (!next.isEmpty()) {
                TextView more = host.polishedText(RiderLanguage.t("Daha fazla göster"), 14, host.theme.accent, true);
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, host.dp(12), 0, host.dp(12));
                more.setOnClickListener(v -> { list.removeView(v); load(next); });
                list.addView(more, new LinearLayout.LayoutParams(-1, -2));
            }
        });
    }

    private void hiddenNotice() {
        LinearLayout card = host.column(14, 12);
        card.setBackground(RiderStyle.outlined(host, host.theme.surface, 18));
        card.addView(host.polishedText(RiderLanguage.t("Hesabınız gizli"), 16, host.theme.ink, true));
        card.addView(host.polishedText(RiderLanguage.t("Hesabınız gizli olduğu için buradaki kullanıcıları görmüyorsunuz ve kimseye görünmüyorsunuz. Görünürlüğü açmak için dokunun."),
                13, host.theme.muted, false));
        card.setOnClickListener(v -> {
            // The card is disabled while the request is in flight so repeated taps do not send it
            // again; it is re-enabled only if the screen is still shown.
            card.setEnabled(false);
            RiderAccountApi.request("member-directory", SocialApi.data("action", "set-hidden", "hidden", false), (value, error) -> {
                if (!host.onScreen(version)) return;
                card.setEnabled(true);
                if (error != null) { host.message("Gizlilik ayarı kaydedilemedi."); return; }
                host.message(RiderLanguage.t("Hesabın Yeni İnsanlar listesinde görünür."));
                // After a successful change the list reloads from the top, which clears this
                // notice.
                load(null);
            });
        });
        list.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    /** One member: tap opens the profile; the message button opens the chat, or a request for non-friends. */
    private void person(JSONObject person) {
        // A missing uid yields "", and a missing username falls back to "RiderChat".
        String uid = person.optString("uid"), name = person.optString("username", "RiderChat");
        boolean friend = person.optBoolean("friend", false);
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(10), host.dp(8), host.dp(8), host.dp(8));
        row.setBackground(RiderStyle.outlined(host, host.theme.surface, 16));
        row.setContentDescription(name + " · " + RiderLanguage.t("Profili Gör"));
        ImageView avatar = new ImageView(host);
        host.setFriendAvatarPlaceholder(avatar, name);
        RiderAvatarThumbnails.bind(avatar, person.optString("photoBase64", ""));
        row.addView(avatar, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
        LinearLayout texts = host.column(0, 0);
        texts.setPadding(host.dp(10), 0, host.dp(6), 0);
        texts.addView(host.polishedText(name, 15, host.theme.ink, true));
        String riderId = person.optString("riderId", "");
        // With riderId "ali" and friend true the line reads "@ali · Arkadaş"; an empty riderId
        // drops the "@… · " prefix.
        texts.addView(host.polishedText((riderId.isEmpty() ? "" : "@" + riderId + " · ")
                + RiderLanguage.t(friend ? "Arkadaş" : "Arkadaş olmayan kullanıcı"), 12, host.theme.muted, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        // friend is read once when the row is built: friends open direct messages by uid, others
        // get the message request composer.
        View message = RiderPanels.iconButton(host, 2, name + RiderLanguage.t(" · Mesaj Gönder"), host.theme.accentSoft, host.theme.accent, () -> {
            if (friend) host.showDirectMessages(uid);
            else RiderMessageRequests.compose(host, uid, name);
        });
        row.addView(message, new LinearLayout.LayoutParams(host.dp(36), host.dp(36)));
        row.setOnClickListener(v -> host.showMemberProfile(uid));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = host.dp(6);
        list.addView(row, params);
    }
}
