/*
 * Builds a dialog, for super admins only, that loads server security counters from the
 * "security-center" endpoint and lists them as label-value text rows. It also adds a button that
 * asks the same endpoint to revoke the other admin sessions. The owner uid and social ticket are
 * captured when the dialog opens. Every asynchronous callback rechecks them, along with the
 * super-admin flag and whether the dialog is still showing, so results that arrive after a
 * sign-out, an account switch or a dismissal are dropped. The window is marked secure so the
 * counters stay out of screenshots and screen recordings.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Shows security counters to super admins. */
final class RiderSecurityCenter {
    private RiderSecurityCenter() {}

    static void open(MainActivity host) {
        // A user who is not a super admin gets nothing: the method returns before any dialog is
        // created.
        if (!host.isSuperAdmin()) return;
        // The owner and ticket are captured once; socialCurrent(owner, ticket) later compares them
        // with the live session so callbacks can tell they belong to an earlier login.
        String owner = host.myUid();
        long ticket = host.socialTicket();
        Dialog dialog = new Dialog(host);
        LinearLayout root = RiderPanels.panel(host, localize("Güvenlik Merkezi"), dialog::dismiss);
        ScrollView scroll = RiderPanels.boundedScroll(host, 400);
        LinearLayout content = host.column(0, 8);
        scroll.addView(scroll == null ? null : content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // The status line starts as a loading message and is later reused for the error text or
        // the counters disclaimer, so it stays the first child of content.
        TextView status = host.polishedText(
                localize(RiderLanguage.t("Güvenlik verileri yükleniyor.")), 14, host.currentTheme().muted, false);
        content.addView(status);
        RiderPanels.showPanel(host, dialog, root);
        // getWindow() can return null, hence the check; FLAG_SECURE keeps the panel out of
        // screenshots and recordings.
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        RiderAccountApi.request("security-center", new JSONObject(), (json, error) -> {
            // If the dialog was dismissed while the request ran, the response is discarded without
            // touching any views.
            if (!dialog.isShowing()) return;
            // If the session changed or admin rights were lost while waiting, the panel closes
            // instead of showing the data.
            if (!host.socialCurrent(owner, ticket) || !host.isSuperAdmin()) {
                dialog.dismiss();
                return;
            }
            if (error != null || json == null) {
                status.setText(localize(RiderLanguage.t("Güvenlik merkezi açılamadı.")));
                return;
            }
            // A response without a counts object is handled the same way as a transport failure.
            JSONObject counts = json.optJSONObject("counts");
            if (counts == null) {
                status.setText(localize(RiderLanguage.t("Güvenlik merkezi açılamadı.")));
                return;
            }
            status.setText(localize(RiderLanguage.t("Sayaçlar sunucu başlangıcından itibaren geçerlidir. Bunlar doğrulanmış saldırı sayısı değildir.")));
            // optBoolean reads a missing field as false, so an absent databaseReady shows the
            // unavailable label.
            row(host, content, localize(RiderLanguage.t("Veritabanı")),
                    localize(RiderLanguage.t(json.optBoolean("databaseReady") ? "Hazır" : "Erişilemiyor")));
            row(host, content, localize(RiderLanguage.t("Süper Admin MFA zorunluluğu")),
                    localize(json.optBoolean("rootMfaEnforced") ? "Etkin" : RiderLanguage.t("Kapalı")));
            // keys and labels are parallel arrays: index i of one must describe index i of the
            // other, and labels must be at least as long because the loop is bounded only by keys.
            // For example, keys[2] httpUnauthorized pairs with labels[2] "HTTP 401". optLong
            // returns 0 for a missing key, so a counter absent from the response shows as 0.
            String[] keys = {"authRejected", "authBusy", "httpUnauthorized",
                    "httpForbidden", "httpLimited", "httpServerError"};
            String[] labels = {"Reddedilen kimlik doğrulamaları",
                    "Kimlik doğrulama kapasite sınırı", "HTTP 401", "HTTP 403",
                    "HTTP 429", "HTTP 5xx"};
            for (int i = 0; i < keys.length; i++) {
                row(host, content, localize(labels[i]), Long.toString(counts.optLong(keys[i])));
            }
            content.addView(host.polishedButton(localize("Diğer yönetici oturumlarını kapat"),
                    host.currentTheme().dangerSoft, host.currentTheme().dangerSoft,
                    host.currentTheme().danger, () -> {
                        // The button can be tapped long after loading, so the session and admin
                        // checks run again before the confirmation appears.
                        if (!host.socialCurrent(owner, ticket) || !host.isSuperAdmin()) return;
                        host.showThemedChoices(
                        localize(RiderLanguage.t("Bu cihaz hariç oturumları kapat")), new String[]{localize("Onayla")},
                        0, true, choice -> {
                    // The checks repeat once the confirm option is picked, because the
                    // confirmation can outlast the session or the dialog.
                    if (!dialog.isShowing() || !host.socialCurrent(owner, ticket)
                            || !host.isSuperAdmin()) return;
                    // This uses the same endpoint as the load and is told apart by action
                    // revokeOthers.
                    JSONObject data = SocialApi.data("action", "revokeOthers");
                    RiderAccountApi.request("security-center", data, (result, sendError) -> {
                        if (!dialog.isShowing() || !host.socialCurrent(owner, ticket)
                                || !host.isSuperAdmin()) return;
                        // Success needs no error, a non-null result and ok set to true; anything
                        // else shows the generic failure message.
                        host.message(localize(sendError == null && result != null
                                && result.optBoolean("ok")
                                ? "Diğer oturumlar kapatıldı."
                                : "Güvenlik işlemi tamamlanamadı."));
                    });
                        });
                    }));
        });
    }

    /**
     * Each row is a single text view of the form "label: value", for example "HTTP 403: 2".
     */
    private static void row(MainActivity host, LinearLayout parent, String label, String value) {
        parent.addView(host.polishedText(label + ": " + value, 15, host.currentTheme().ink, false));
    }

    private static String localize(String text) { return RiderLanguage.t(text); }
}
