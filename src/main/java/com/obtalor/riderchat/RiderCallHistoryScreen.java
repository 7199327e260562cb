/*
 * Builds a call history dialog that pages records from the "call-history" request, groups them by
 * calendar day, and lets the user filter, redial, report or clear them. open keeps its state in
 * one-element arrays and a list that the lambdas capture. load appends a page and advances the
 * cursor, and render then rebuilds every row from items under the selected filter. Filter segments
 * only change the selection and re-render, with no new request. Clearing shares the loading flag
 * with paging, so neither starts while the other is in flight.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the activity used to build views; each open call creates its own independent state.
 */
final class RiderCallHistoryScreen {
    private final MainActivity host;

    RiderCallHistoryScreen(MainActivity host) {
        this.host = host;
    }

    /**
     * Returns without showing anything when there is no user id; back decides between a panel and
     * a full-screen sheet that returns to it.
     */
    void open(Runnable back) {
        String uid = host.myUid();
        if (uid == null) return;
        Dialog dialog = new Dialog(host);
        LinearLayout sheet = RiderPanels.panel(host, "Arama Geçmişi", dialog::dismiss);
        RiderStyle.Theme theme = host.currentTheme();
        String[] filters = {RiderLanguage.t("Tümü"), RiderLanguage.t("Sesli"), RiderLanguage.t("Görüntülü"), RiderLanguage.t("Cevapsız")};
        // Single-element arrays let the lambdas below change the filter index, paging cursor,
        // in-flight flag and end-of-list flag.
        int[] selected = {0};
        String[] cursor = {null};
        boolean[] loading = {false};
        boolean[] ended = {false};
        ArrayList<JSONObject> items = new ArrayList<>();

        LinearLayout filterBar = new LinearLayout(host);
        filterBar.setOrientation(LinearLayout.HORIZONTAL);
        filterBar.setGravity(Gravity.CENTER_VERTICAL);
        int filterPad = host.dp(3);
        filterBar.setPadding(filterPad, filterPad, filterPad, filterPad);
        filterBar.setBackground(RiderStyle.rounded(host, theme.control, 12));
        TextView[] segs = new TextView[4];
        LinearLayout.LayoutParams filterBarParams = new LinearLayout.LayoutParams(-1, -2);
        filterBarParams.bottomMargin = host.dp(8);
        sheet.addView(filterBar, filterBarParams);
        ScrollView scroll = new ScrollView(host);
        LinearLayout rows = host.column(0, 8);
        scroll.addView(rows);
        // Rebuilds the whole list from items on each run, so a filter change or new page redraws
        // everything. Only consecutive visible items are compared by date, so one date split by
        // another day produces two separate cards.
        Runnable render = () -> {
            rows.removeAllViews();
            String day = "";
            LinearLayout dayCard = null;
            int visible = 0;
            for (JSONObject item : items) {
                boolean video = item.optBoolean("video");
                boolean outgoing = item.optBoolean("outgoing");
                String reason = item.optString("reason");
                // Only "completed" counts as success, but "accepted_unverified" also counts as
                // answered, so it gets the accent colour with its own result label.
                boolean success = "completed".equals(reason), answered = success || "accepted_unverified".equals(reason);
                // Filter 1 keeps only voice calls, 2 only video calls, and 3 only unanswered ones;
                // 0 hides nothing. Example: a completed video call is skipped under filters 1 and
                // 3.
                if (selected[0] == 1 && video || selected[0] == 2 && !video || selected[0] == 3 && answered)
                    continue;
                visible++;
                String date = new SimpleDateFormat("dd MMMM yyyy", RiderLanguage.locale()).format(new Date(item.optLong("at")));
                // Consecutive items with the same date share one outlined card, separated by
                // dividers.
                if (!date.equals(day) || dayCard == null) {
                    day = date;
                    TextView dayHeader = host.polishedText(day, 12, theme.muted, true);
                    dayHeader.setPadding(host.dp(4), host.dp(4), 0, host.dp(2));
                    rows.addView(dayHeader);
                    dayCard = host.column(0, 0);
                    dayCard.setBackground(RiderStyle.outlined(host, theme.surface, 16));
                    rows.addView(dayCard);
                } else {
                    RiderPanels.divider(host, dayCard);
                }
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(host.dp(12), host.dp(10), host.dp(10), host.dp(10));
                RiderNavIcon icon = new RiderNavIcon(host, video ? 8 : 6, answered ? theme.accent : theme.danger);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(host.dp(20), host.dp(20));
                iconParams.setMarginEnd(host.dp(10)); row.addView(icon, iconParams);
                LinearLayout text = host.column(0, 2);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                String name = item.optString("name", RiderLanguage.t("RiderChat üyesi"));
                TextView nameView = host.polishedText(name, 15, answered ? theme.ink : theme.danger, true);
                nameView.setSingleLine(true); nameView.setEllipsize(TextUtils.TruncateAt.END); text.addView(nameView);
                // A success shows the formatted duration, or a completed label when seconds is
                // null; each other known reason has its own label, and any unknown reason falls
                // back to the missed label.
                String result = success ? (item.isNull("seconds") ? RiderLanguage.t("Tamamlandı") : RiderCallHistory.formatDuration(item.optLong("seconds"))) :
                    "declined".equals(reason) ? RiderLanguage.t("Reddedildi") : "busy".equals(reason) ? RiderLanguage.t("Meşgul") :
                    "accepted_unverified".equals(reason) ? RiderLanguage.t("Bağlantı doğrulanamadı") : "cancelled".equals(reason) ? RiderLanguage.t("İptal") : RiderLanguage.t("Cevapsız");
                // A value of -1 marks a missing server byte count and falls back to locally
                // recorded traffic for this call id; the suffix appears only for positive counts,
                // e.g. 3145728 bytes becomes 3.0 MB.
                long bytes = item.optLong("bytes", -1);
                if (bytes < 0) bytes = RiderCallHistory.traffic(host, uid, item.optString("id"));
                String traffic = bytes > 0 ? " · " + String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576.0) : "";
                TextView subView = host.polishedText(RiderLanguage.t(video ? RiderLanguage.t("Görüntülü") : "Sesli") + " · " + RiderLanguage.t(outgoing ? "Giden" : "Gelen") + " · " + result + traffic, 12, theme.muted, false);
                subView.setSingleLine(true); subView.setEllipsize(TextUtils.TruncateAt.END); text.addView(subView);
                // The time of day uses Locale.ROOT for a fixed 24-hour form, while the day header
                // follows the app language locale.
                TextView timeView = host.polishedText(new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(item.optLong("at"))), 12, theme.muted, false); timeView.setPadding(host.dp(8), 0, host.dp(4), 0); row.addView(timeView);
                // Redial dismisses the dialog first, then starts a private call to the stored peer
                // with the same media type.
                RiderNavIcon again = RiderPanels.iconButton(host, video ? 8 : 6, "Tekrar ara", 0, theme.accent, () -> { RiderStyle.haptic(row); dialog.dismiss(); host.startPrivateCall(item.optString("peer"), name, video); });
                again.setBackground(null); row.addView(again, new LinearLayout.LayoutParams(host.dp(38), host.dp(38)));
                // A long press offers a single report entry whose target path is built from the
                // call id.
                row.setOnLongClickListener(v -> { RiderPanels.dropdown(host, v, new String[]{"Şikâyet Et"}, new int[]{43}, 0, which -> RiderSocialTools.reportContent(host, "call", null, "privateCalls/" + item.optString("id"), null)); return true; });
                dayCard.addView(row);
            }
            // Shown both when no items are loaded and when the filter hides all of them.
            if (visible == 0) { TextView empty = host.polishedText(RiderLanguage.t("Bu filtrede kayıt yok."), 14, theme.muted, false); empty.setPadding(host.dp(6), host.dp(16), host.dp(6), host.dp(16)); rows.addView(empty); }
        };
        // The active segment gets ink text, a semibold font and an outlined pill; every other
        // segment returns to muted text with no background.
        Runnable updateSegments = () -> {
            for (int f = 0; f < 4; f++) {
                boolean active = f == selected[0]; segs[f].setTextColor(active ? theme.ink : theme.muted); segs[f].setTypeface(active ? RiderStyle.fontSemiBold(host) : RiderStyle.fontRegular(host));
                if (active) { GradientDrawable pill = RiderStyle.rounded(host, theme.surface, 9); pill.setStroke(RiderStyle.hairline(host), RiderThemeArtwork.mix(theme.line, theme.page, .4f)); segs[f].setBackground(pill); } else segs[f].setBackground(null);
            }
        };
        // Tapping the already selected segment does nothing; otherwise the list re-renders from
        // the items in memory.
        for (int f = 0; f < 4; f++) { int index = f; TextView seg = host.polishedText(filters[f], 12, theme.muted, false); seg.setGravity(Gravity.CENTER); seg.setSingleLine(true); seg.setPadding(host.dp(4), host.dp(6), host.dp(4), host.dp(6)); seg.setOnClickListener(v -> { if (selected[0] == index) return; RiderStyle.haptic(v); selected[0] = index; updateSegments.run(); render.run(); }); segs[f] = seg; filterBar.addView(seg, new LinearLayout.LayoutParams(0, host.dp(34), 1)); }
        updateSegments.run(); sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // Starts hidden with a no-op action; the real click handler is attached further down, once
        // load exists.
        Button more = host.polishedButton(RiderLanguage.t("Daha Fazla"), theme.accentSoft, theme.accentSoft, theme.accent, () -> {}); more.setVisibility(View.GONE);
        sheet.addView(more, new LinearLayout.LayoutParams(-1, host.dp(44)));
        // Skips when a request is in flight or the last page was reached; the first page sends the
        // cursor as JSON null.
        Runnable load = () -> {
            if (loading[0] || ended[0]) return; loading[0] = true; more.setEnabled(false); more.setText(RiderLanguage.t("Yükleniyor…"));
            JSONObject payload = SocialApi.data("cursor", cursor[0] == null ? JSONObject.NULL : cursor[0]);
            RiderAccountApi.request("call-history", payload, (result, error) -> {
                // The flag is cleared first, then late results are dropped if the dialog closed or
                // the signed-in user changed, so another account's list is never touched.
                loading[0] = false; if (!dialog.isShowing() || !uid.equals(host.myUid())) return;
                // On failure the button turns into a retry that calls load again with the
                // unchanged cursor.
                if (error != null || result == null) { more.setVisibility(View.VISIBLE); more.setText(RiderLanguage.t("Tekrar Dene")); more.setEnabled(true); host.message(error == null ? RiderLanguage.t("Geçmiş alınamadı") : error); return; }
                JSONArray page = result.optJSONArray("items");
                if (page != null) for (int i = 0; i < page.length(); i++) {
                    JSONObject item = page.optJSONObject(i); if (item == null) continue; items.add(item);
                    // For calls that have a duration but no server byte count, any local count of
                    // zero or more is sent with "call-traffic", and the response is ignored.
                    if (item.isNull("bytes") && !item.isNull("seconds")) { long local = RiderCallHistory.traffic(host, uid, item.optString("id")); if (local >= 0) RiderAccountApi.request("call-traffic", SocialApi.data("callId", item.optString("id"), "bytes", local), (d, e) -> {}); }
                }
                // A null or absent next ends paging and hides the button; otherwise it stays
                // enabled for the next page.
                cursor[0] = result.isNull("next") ? null : result.optString("next", null); ended[0] = cursor[0] == null;
                more.setVisibility(ended[0] ? View.GONE : View.VISIBLE); more.setText(RiderLanguage.t("Daha Fazla")); more.setEnabled(!ended[0]); render.run();
            });
        };
        // The options button is appended to the sheet's first child, which is cast to
        // LinearLayout.
        RiderNavIcon menu = RiderPanels.iconButton(host, 36, "Seçenekler", 0, theme.ink, () -> {}); ((LinearLayout) sheet.getChildAt(0)).addView(menu, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        menu.setOnClickListener(v -> RiderPanels.dropdown(host, v, new String[]{"Arama geçmişini sil"}, new int[]{15}, 0, which -> {
            // The clear asks for confirmation first, then re-checks the dialog, user and loading
            // state, because these may change while the prompt is open.
            if (loading[0]) return; host.showThemedChoices("Arama geçmişin silinsin mi?", new String[]{"Sil"}, 0, true, choice -> {
                if (!dialog.isShowing() || !uid.equals(host.myUid()) || loading[0]) return;
                loading[0] = true; more.setEnabled(false); RiderAccountApi.request("call-history", SocialApi.data("action", "clear"), (result, error) -> { loading[0] = false; if (!dialog.isShowing() || !uid.equals(host.myUid())) return;
                    // On failure, or a result without ok true, the list is kept and More is
                    // re-enabled only if pages remain.
                    if (error != null || result == null || !result.optBoolean("ok")) { host.message(error == null ? RiderLanguage.t("Geçmiş silinemedi") : error); more.setEnabled(!ended[0]); return; }
                    // Resetting the cursor and end flag makes load fetch again from the first
                    // page.
                    items.clear(); cursor[0] = null; ended[0] = false; render.run(); load.run(); });
            });
        }));
        more.setOnClickListener(v -> load.run());
        if (back == null) RiderPanels.showPanel(host, dialog, sheet); else { RiderPanels.showFull(host, dialog, sheet); RiderPanels.backTo(dialog, back); }
        // The first page is requested after the dialog is shown.
        load.run();
    }
}
