/*
 * Builds the RiderPro screens and widgets: a theme tile row, a theme preview, a membership and
 * code-redemption panel, a hub, a frame chooser, a super-admin code manager and a PRO badge for
 * author rows. Each dialog is built as a panel from RiderPanels.panel and shown with
 * RiderPanels.showPanel. Server calls go through RiderProAccess or RiderPremiumApi with callbacks,
 * and the callbacks shown here (except adminAction's) return early once the dialog is no longer
 * showing. Request bodies start with RiderProAccess.body(action) and gain fields through nested
 * RiderProAccess.value calls. After a redeem or frame change, invalidateOwn runs before the next
 * step.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RiderProUi {
    /**
     * Fixed order used both for laying out the tiles in themes and for the lookup in from.
     */
    static final RiderStyle.Theme[] THEMES = {
        RiderStyle.Theme.OBSIDIAN, RiderStyle.Theme.ROYAL_AMETHYST, RiderStyle.Theme.CRIMSON_ECLIPSE,
        RiderStyle.Theme.AURORA_CRYSTAL, RiderStyle.Theme.DIAMOND_PLATINUM
    };

    /**
     * Linear scan over THEMES by id. An id that matches no entry, null included, falls back to
     * AURORA_CRYSTAL.
     */
    static RiderStyle.Theme from(String id) {
        for (RiderStyle.Theme theme : THEMES) if (theme.id.equals(id)) return theme;
        return RiderStyle.Theme.AURORA_CRYSTAL;
    }

    /**
     * Adds a title and a single horizontal row holding one tile per theme. Each tile has width 0
     * and weight 1, so all five tiles share the row width equally.
     */
    static void themes(MainActivity a, LinearLayout c) {
        TextView title = a.polishedText(RiderLanguage.t("RiderPro · Özel Temalar"), 20, a.theme.ink, true);
        c.addView(title);
        LinearLayout row = new LinearLayout(a);
        c.addView(row, new LinearLayout.LayoutParams(-1, -2));
        for (RiderStyle.Theme theme : THEMES) {
            LinearLayout tile = a.column(2, 2);
            tile.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
            tlp.setMargins(a.dp(2), a.dp(5), a.dp(2), a.dp(5));
            row.addView(tile, tlp);
            RiderThemeArtwork art = new RiderThemeArtwork(a, theme);
            tile.addView(art, new LinearLayout.LayoutParams(-1, a.dp(48)));
            TextView label = a.polishedText(theme.label, 10, a.theme.ink, true);
            label.setGravity(Gravity.CENTER);
            // Two minimum lines keep the tiles the same height when some labels wrap and others do
            // not.
            label.setMinLines(2);
            tile.addView(label);
            tile.setOnClickListener(v -> preview(a, theme));
            // Long-press opens the same preview and returns true so the event counts as handled.
            tile.setOnLongClickListener(v -> { preview(a, theme); return true; });
        }
    }

    /**
     * Shows the theme artwork, then an avatar decoration and a QR decoration from the frame set
     * RiderProArt.forTheme picks, with a RiderPro badge between them. The apply row re-reads
     * ownership before acting.
     */
    static void preview(MainActivity a, RiderStyle.Theme theme) {
        Dialog d = new Dialog(a);
        LinearLayout p = RiderPanels.panel(a, theme.label, d::dismiss);
        p.addView(new RiderThemeArtwork(a, theme), new LinearLayout.LayoutParams(-1, a.dp(140)));
        p.addView(a.polishedText(RiderLanguage.t("RiderPro · Bu temanın özel kapak, çerçeve, rozet ve QR seti"), 13, a.theme.muted, false));
        String frameId = RiderProArt.forTheme(theme.id);
        LinearLayout preview = new LinearLayout(a);
        preview.setGravity(Gravity.CENTER);
        View avatar = new View(a);
        // Decoration variants 0 and 4 of the same frame id are drawn for the avatar and the QR
        // square.
        avatar.setBackground(RiderProArt.decoration(a, frameId, 0));
        preview.addView(avatar, new LinearLayout.LayoutParams(a.dp(68), a.dp(68)));
        TextView badge = a.polishedText("RiderPro", 12, matGold(a.theme), true);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable badgeBg = RiderStyle.rounded(a, RiderThemeArtwork.mix(a.theme.surface, a.theme.accent, 0.18f), 10);
        badgeBg.setStroke(a.dp(1), RiderThemeArtwork.mix(matGold(a.theme), a.theme.accent, 0.25f));
        badge.setBackground(badgeBg); badge.setPadding(a.dp(10), a.dp(4), a.dp(10), a.dp(4));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.setMargins(a.dp(5), 0, a.dp(5), 0);
        preview.addView(badge, blp);
        View qr = new View(a);
        qr.setBackground(RiderProArt.decoration(a, frameId, 4));
        preview.addView(qr, new LinearLayout.LayoutParams(a.dp(68), a.dp(68)));
        p.addView(preview);
        p.addView(RiderPanels.row(a, 40, "Temayı ve uyumlu seti uygula", null, false, true, () -> {
            // On error the message is shown and the preview stays open. Otherwise the preview
            // closes and the theme is applied only for an active member; anyone else is sent to
            // the membership panel.
            RiderProAccess.own(true, (j, e) -> {
                if (e != null) { a.message(e); return; }
                d.dismiss();
                if (RiderProAccess.ownActive()) RiderProAccess.apply(a, theme);
                else membership(a);
            });
        }));
        RiderPanels.showPanel(a, d, p);
    }

    /**
     * The panel is shown first with a checking status, then an ownership read fills in the status
     * and hides the code field and button when membership is active.
     */
    static void membership(MainActivity a) {
        Dialog d = new Dialog(a);
        LinearLayout p = RiderPanels.panel(a, "RiderPro", d::dismiss);
        TextView status = a.polishedText(RiderLanguage.t("Üyelik kontrol ediliyor…"), 14, a.theme.ink, true);
        p.addView(status);
        EditText code = a.designSearch("RIDERPRO kodu");
        code.setSingleLine(true);
        p.addView(code, new LinearLayout.LayoutParams(-1, a.dp(48)));
        // One-element holder so the click lambda can refer to the button it belongs to. The button
        // is created with a no-op action, and its click listener is replaced two lines later.
        final Button[] btn = new Button[1];
        btn[0] = a.polishedButton("Kodu kullan", a.theme.accentSoft, a.theme.accentSoft, a.theme.accent, () -> {});
        p.addView(btn[0]);
        btn[0].setOnClickListener(v -> {
            // Disabling blocks a second redeem request while the first one is pending.
            btn[0].setEnabled(false);
            RiderPremiumApi.riderProRequest(RiderProAccess.value(RiderProAccess.body("redeem"), "code", code.getText().toString()), (j, e) -> {
                // The button is re-enabled only while the dialog is still showing, and on error
                // too, so the code can be retried.
                if (!d.isShowing()) return; btn[0].setEnabled(true);
                if (e != null) { a.message(e); return; }
                RiderProAccess.invalidateOwn();
                // After a successful redeem, ownership is re-read before the panel closes and
                // settings open. The success message is shown whatever this second read returns.
                RiderProAccess.own(true, (jj, ee) -> { if (d.isShowing()) { d.dismiss(); a.message("RiderPro etkinleştirildi."); a.showSettings(); } });
            });
        });
        RiderPanels.showPanel(a, d, p);
        RiderProAccess.own(true, (j, e) -> {
            if (!d.isShowing()) return;
            boolean active = RiderProAccess.ownActive();
            status.setText(e != null ? e : active ? "RiderPro aktif" : RiderLanguage.t("RiderPro üyeliğin yok"));
            code.setVisibility(active ? View.GONE : View.VISIBLE);
            btn[0].setVisibility(active ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Each row dismisses the hub before opening its target. The themes row opens settings rather
     * than a dialog of its own.
     */
    static void openHub(MainActivity a) {
        Dialog d = new Dialog(a);
        LinearLayout p = RiderPanels.panel(a, "RiderPro", d::dismiss);
        p.addView(RiderPanels.row(a, 44, "Özel çerçeveler", null, false, true, () -> { d.dismiss(); frames(a); }));
        p.addView(RiderPanels.row(a, 24, "RiderPro temaları", null, false, true, () -> { d.dismiss(); a.showSettings(); }));
        p.addView(RiderPanels.row(a, 40, "Üyelik ve kod", null, false, true, () -> { d.dismiss(); membership(a); }));
        RiderPanels.showPanel(a, d, p);
    }

    /**
     * Rows and the grid are added only inside the ownership callback. On an error or an inactive
     * membership the dialog is dismissed with the error text, or a membership-required message
     * when there is no error.
     */
    static void frames(MainActivity a) {
        Dialog d = new Dialog(a);
        LinearLayout p = RiderPanels.panel(a, "RiderPro · Özel çerçeveler", d::dismiss);
        RiderProAccess.own(true, (j, e) -> {
            if (!d.isShowing()) return;
            if (e != null || !RiderProAccess.ownActive()) { d.dismiss(); a.message(e == null ? RiderLanguage.t("RiderPro üyeliği gerekli.") : e); return; }
            // The current frame comes from the response's "frame" field, with "classic" when it is
            // absent. The shared select action saves a frame id, invalidates ownership, closes the
            // chooser and opens the profile; on error it leaves the dialog open.
            String active = j.optString("frame", "classic"); Consumer<String> select = id -> RiderPremiumApi.riderProRequest(RiderProAccess.value(RiderProAccess.body("frame"), "frame", id), (k, err) -> { if (!d.isShowing()) return; if (err != null) { a.message(err); return; } RiderProAccess.invalidateOwn(); d.dismiss(); a.showMyProfile(); });
            p.addView(RiderPanels.row(a, 24, "Temaya uyumlu otomatik set", "theme_auto".equals(active) ? RiderLanguage.t("Seçili") : RiderLanguage.t("Kapak, rozet ve QR birlikte değişir"), false, true, () -> select.accept("theme_auto")));
            p.addView(RiderPanels.row(a, 44, "Klasik RiderPro tasarımı", active.equals("classic") ? RiderLanguage.t("Seçili") : null, false, true, () -> select.accept("classic")));
            // Marked as selected when RiderProFrame.parts recognises the active id. Tapping it
            // hands the active id to the separate custom-frame editor.
            p.addView(RiderPanels.row(a, 24, "Özel RiderPro çerçeve stilleri", RiderProFrame.parts(active) != null ? RiderLanguage.t("Seçili") : RiderLanguage.t("Renk, desen ve halka seç"), false, true, () -> { d.dismiss(); RiderPremiumProfile.openProFrames(a, active); }));
            // The grid takes three ids per row and the inner loop has no bound check, so
            // IDS.length is expected to be a multiple of three. NAMES is indexed in step with IDS.
            for (int i = 0; i < RiderProFrame.IDS.length; i += 3) {
                LinearLayout r = new LinearLayout(a); p.addView(r);
                for (int x = i; x < i + 3; x++) {
                    String id = RiderProFrame.IDS[x]; LinearLayout cell = a.column(4, 3); cell.setGravity(Gravity.CENTER); cell.setBackground(RiderStyle.outlined(a, a.theme.surface, 10));
                    ImageView frame = new ImageView(a); frame.setBackground(new RiderProFrame(a, id, true)); cell.addView(frame, new LinearLayout.LayoutParams(a.dp(76), a.dp(76)));
                    // The banner draws the cover image scaled to fill, with the frame drawable
                    // (last argument false) as a foreground over it.
                    ImageView banner = new ImageView(a); banner.setScaleType(ImageView.ScaleType.FIT_XY); banner.setImageDrawable(RiderProFrame.cover(id, a)); banner.setForeground(new RiderProFrame(a, id, false)); cell.addView(banner, new LinearLayout.LayoutParams(-1, a.dp(35)));
                    TextView label = a.polishedText((id.equals(active) ? "✓ " : "") + RiderProFrame.NAMES[x], 11, a.theme.ink, true); label.setGravity(Gravity.CENTER); label.setMinLines(2); cell.addView(label);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(a.dp(3), a.dp(3), a.dp(3), a.dp(3)); r.addView(cell, lp); cell.setOnClickListener(v -> select.accept(id));
                }
            }
        });
        RiderPanels.showPanel(a, d, p);
    }

    /**
     * Single-select option grid. The selection lives in selected[0], an array shared with the
     * caller, who reads it later. Each tap stores the index and repaints every option.
     */
    private static void choices(MainActivity a, LinearLayout parent, String[] values, int columns, int[] selected) {
        ArrayList<TextView> views = new ArrayList<>();
        Runnable paint = () -> {
            for (int i = 0; i < views.size(); i++) {
                TextView view = views.get(i); boolean on = i == selected[0]; GradientDrawable bg = RiderStyle.rounded(a, on ? a.theme.accentSoft : a.theme.surface, 9);
                bg.setStroke(a.dp(1), on ? a.theme.accent : a.theme.line); view.setBackground(bg); view.setTextColor(on ? a.theme.accent : a.theme.ink); view.setSelected(on);
            }
        };
        // Rows hold up to columns options, and the last row may be shorter. For example, six
        // labels in 3 columns give two full rows, and five counts in 5 columns give one row.
        for (int i = 0; i < values.length; i += columns) {
            LinearLayout row = new LinearLayout(a); parent.addView(row);
            for (int j = i; j < Math.min(i + columns, values.length); j++) {
                final int value = j; TextView option = a.polishedText(values[j], 13, a.theme.ink, true); option.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, a.dp(42), 1); lp.setMargins(a.dp(3), a.dp(3), a.dp(3), a.dp(3));
                row.addView(option, lp); views.add(option); option.setOnClickListener(v -> { selected[0] = value; paint.run(); });
            }
        }
        // The initial paint highlights the preset index before any tap.
        paint.run();
    }

    /**
     * Does nothing unless the user is a super admin. The presets {1} and {0} pick "30 gün" (30
     * days) and a count of 1. A duration of 0 stands for "Süresiz", and rows show it the same way.
     */
    static void admin(MainActivity a) {
        if (!a.isSuperAdmin()) return;
        Dialog d = new Dialog(a);
        LinearLayout p = RiderPanels.panel(a, "RiderPro Kod Yönetimi", d::dismiss);
        String[] labels = {"7 gün", "30 gün", "90 gün", "180 gün", "365 gün", "Süresiz"};
        int[] days = {7, 30, 90, 180, 365, 0};
        int[] counts = {1, 5, 10, 25, 50};
        int[] durationChoice = {1}, countChoice = {0};
        p.addView(a.polishedText(RiderLanguage.t("Üyelik süresi"), 13, a.theme.muted, true));
        choices(a, p, labels, 3, durationChoice);
        p.addView(a.polishedText(RiderLanguage.t("Kod sayısı"), 13, a.theme.muted, true));
        choices(a, p, new String[]{"1", "5", "10", "25", "50"}, 5, countChoice);
        Button create = a.polishedButton("RiderPro kodu oluştur", a.theme.accentSoft, a.theme.accentSoft, a.theme.accent, () -> {});
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2); clp.topMargin = a.dp(10); p.addView(create, clp);
        ScrollView sc = RiderPanels.boundedScroll(a, 320); LinearLayout list = a.column(0, 6); sc.addView(list); p.addView(sc);
        // Holder for the list reload, so the create callback can run it again. It is also run once
        // right after the panel is shown.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> RiderPremiumApi.riderProRequest(RiderProAccess.body("admin-list"), (j, e) -> {
            // The list is cleared before each reload, so repeated refreshes replace rows instead
            // of appending.
            if (!d.isShowing()) return; list.removeAllViews();
            if (e != null) { list.addView(a.polishedText(e, 13, a.theme.danger, false)); return; }
            JSONArray items = j == null ? null : j.optJSONArray("items"); if (items == null) return;
            int unused = 0, used = 0, revoked = 0;
            // Tallies by status. "unused" and "used" are counted by name, and any other value,
            // including a missing status, counts as revoked.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; switch (item.optString("status")) { case "unused" -> unused++; case "used" -> used++; default -> revoked++; } }
            list.addView(a.polishedText(RiderLanguage.t("Hazır ") + unused + RiderLanguage.t(" · Kullanılmış ") + used + RiderLanguage.t(" · İptal ") + revoked, 12, a.theme.muted, true));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                LinearLayout row = a.column(3, 3); row.setBackground(RiderStyle.outlined(a, a.theme.surface, 10));
                String code = item.optString("code"), id = item.optString("id"), status = item.optString("status");
                row.addView(a.polishedText(code, 12, a.theme.ink, true));
                row.addView(a.polishedText(status + " · " + (item.optInt("durationDays") == 0 ? RiderLanguage.t("Süresiz") : item.optInt("durationDays") + RiderLanguage.t(" gün")) + " · " + item.optString("riderId"), 12, a.theme.muted, false));
                // Puts the code on the clipboard when the service is available, then always opens
                // a share chooser with the same text.
                row.addView(RiderPanels.row(a, 40, "Kopyala / Paylaş", null, false, false, () -> { ClipboardManager clip = (ClipboardManager) a.getSystemService("clipboard"); if (clip != null) clip.setPrimaryClip(ClipData.newPlainText("RiderPro", code)); Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code); a.startActivity(Intent.createChooser(share, "RiderPro")); }));
                // Revoke is offered for any status except "revoked" and sends a duration of 0.
                // Extend appears only for used codes; the chosen label index maps into days, so
                // picking "Süresiz" sends 0.
                if (!"revoked".equals(status)) row.addView(RiderPanels.row(a, 15, "İptal et", null, true, false, () -> a.showThemedChoices("RiderPro kodu iptal edilsin mi?", new String[]{"İptal et"}, 0, true, i2 -> adminAction(a, d, "admin-revoke", id, 0))));
                if ("used".equals(status)) row.addView(RiderPanels.row(a, 40, "Süreyi uzat", null, false, false, () -> a.showThemedChoices("Uzatma süresi", labels, -1, true, i2 -> adminAction(a, d, "admin-extend", id, days[i2]))));
                list.addView(row);
            }
        });
        // Sends the preset duration and count. The button is re-enabled only while the dialog is
        // showing, and the list reloads after a successful create.
        create.setOnClickListener(v -> { create.setEnabled(false); RiderPremiumApi.riderProRequest(RiderProAccess.value(RiderProAccess.value(RiderProAccess.body("admin-create"), "durationDays", days[durationChoice[0]]), "count", counts[countChoice[0]]), (j, e) -> { if (!d.isShowing()) return; create.setEnabled(true); if (e != null) a.message(e); else refresh[0].run(); }); });
        RiderPanels.showPanel(a, d, p); refresh[0].run();
    }

    /**
     * Sends the action with the code id and a duration. On success it dismisses and reopens the
     * whole admin panel to rebuild the list; on error it only shows the message.
     */
    private static void adminAction(MainActivity a, Dialog d, String action, String id, int days) {
        RiderPremiumApi.riderProRequest(RiderProAccess.value(RiderProAccess.value(RiderProAccess.body(action), "id", id), "durationDays", days), (j, e) -> {
            if (e != null) { a.message(e); return; } d.dismiss(); admin(a);
        });
    }

    /**
     * Adds a PRO badge, hidden at first, to the author row, then reads the rider's membership with
     * the flag set to false. It shows the badge only for an active membership, recolours the name
     * when one is given, and registers a hide at expiresAt, which is 0 when the field is missing.
     */
    static void badge(MainActivity a, LinearLayout authorRow, String riderId, TextView name) {
        TextView badge = a.polishedText("PRO", 10, matGold(a.theme), true); badge.setLetterSpacing(0.06f); badge.setGravity(Gravity.CENTER);
        badge.setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2));
        GradientDrawable bg = RiderStyle.rounded(a, RiderThemeArtwork.mix(a.theme.surface, matGold(a.theme), 0.14f), 7);
        bg.setStroke(RiderStyle.hairline(a), RiderThemeArtwork.mix(matGold(a.theme), a.theme.line, 0.45f)); badge.setBackground(bg); badge.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.leftMargin = a.dp(8); authorRow.addView(badge, lp);
        RiderProAccess.read(riderId, false, (j, e) -> {
            if (e != null || !RiderProAccess.active(j)) return;
            badge.setVisibility(View.VISIBLE); if (name != null) name.setTextColor(a.theme.ink);
            long expiresAt = j.optLong("expiresAt", 0); RiderProAccess.atExpiry(badge, expiresAt, () -> badge.setVisibility(View.GONE));
        });
    }

    /**
     * Returns one fixed ARGB color for dark themes and another for light ones. It is used for
     * badge text and mixed into badge strokes and fills.
     */
    static int matGold(RiderStyle.Theme theme) { return theme.dark ? 0xFFC9AB70 : 0xFF785817; }

    /**
     * Private constructor: the class only holds static members and is never instantiated.
     */
    private RiderProUi() {}
}
