/*
 * Drives the app's Premium membership screens: gating features on the server's status, the
 * activation dialog for Premium and RiderPro codes, the monthly gift-code sheet, the admin code
 * list with create and revoke, and theme previews. Each screen is a Dialog made by trackedDialog,
 * built from the host's styled widgets, shown with RiderPanels.showPanel and then filled in by an
 * asynchronous RiderPremiumApi callback. Callbacks skip stale work either through current(uid,
 * ticket), which compares a captured generation with the live one, or through dialog.isShowing().
 * This works because closeSession both bumps the generation and dismisses the tracked dialogs, so
 * it must run whenever the signed-in session ends.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtalor.riderchat.RiderStyle.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no Premium state of its own: membership status comes from RiderPremiumApi on each call,
 * and only open dialogs and a generation counter are kept between calls.
 */
final class RiderPremiumController {
    /**
     * The activity that supplies the user id, theme, widget factories, toasts and lifecycle
     * checks; every view and dialog is created against it.
     */
    private final MainActivity host;
    /**
     * Weak keys let a dismissed dialog be garbage-collected without explicit removal, while
     * closeSession can still reach any dialog that is alive.
     */
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new WeakHashMap<>());
    // Bumped on session close so that pending callbacks of the old session are ignored.
    private long generation;

    /**
     * The controller shares the host's lifetime; nothing here detaches it, so a new activity needs
     * a new controller.
     */
    RiderPremiumController(MainActivity host) { this.host = host; }

    // True while the same user's session that started the work is still active and usable.
    private boolean current(String uid, long ticket) {
        return uid != null && uid.equals(host.myUid()) && ticket == generation
                && !host.isFinishing() && !host.isDestroyed() && !RiderPenalties.accountBlocked();
    }

    /**
     * Every dialog in this class must come from here, or closeSession cannot dismiss it.
     */
    private Dialog trackedDialog() {
        Dialog dialog = new Dialog(host);
        dialogs.add(dialog);
        return dialog;
    }

    /**
     * The increment comes first, so any callback that runs during or after the dismissals already
     * sees the new generation and fails current(). Iterating over a copy keeps the weak set from
     * being changed mid-loop if a dismiss listener touches it.
     */
    void closeSession() {
        generation++;
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * Runs open only for an active Premium user and otherwise shows the activation dialog. A
     * cached status answers at once without a network call; only when no status is cached (null)
     * is the server asked. A request error shows the message and opens neither screen.
     */
    void openPremiumFeature(Runnable open) {
        String uid = host.myUid();
        long ticket = generation;
        if (!current(uid, ticket)) return;
        Boolean cached = RiderPremiumApi.cachedActive();
        if (cached != null) {
            if (cached) open.run(); else showPremiumActivation();
            return;
        }
        RiderPremiumApi.request(RiderPremiumApi.payload("status"), (data, error) -> {
            if (!current(uid, ticket)) return;
            if (error != null) { host.message(error); return; }
            // A missing response body counts as not active, so the user is sent to activation
            // rather than given the feature.
            if (data != null && data.optBoolean("active")) open.run(); else showPremiumActivation();
        });
    }

    /**
     * Defaults to the solid accent style.
     */
    LinearLayout premiumCrownAction(String text, Runnable action) {
        return premiumCrownAction(text, action, false);
    }

    /**
     * Builds a clickable crown-and-label tile. The soft variant inverts the colours (pale accent
     * background, accent foreground) instead of the solid accent with on-accent content. The text
     * doubles as the content description, so screen readers announce the same label.
     */
    LinearLayout premiumCrownAction(String text, Runnable action, boolean soft) {
        LinearLayout button = new LinearLayout(host);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(RiderStyle.rounded(host, soft ? host.theme.accentSoft : host.theme.accent, 16));
        int color = soft ? host.theme.accent : host.theme.onAccent;
        RiderNavIcon crown = new RiderNavIcon(host, 40, color);
        button.addView(crown, new LinearLayout.LayoutParams(host.dp(20), host.dp(20)));
        TextView label = host.polishedText(text, 12, color, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label);
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Static prompt that names the locked feature and offers a path to the activation dialog; it
     * makes no network call.
     */
    void showPremiumRequired(String featureName) {
        Dialog dialog = trackedDialog();
        LinearLayout panel = RiderPanels.panel(host, "Premium Üyelik Gerekli", dialog::dismiss);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new RiderNavIcon(host, 40, host.theme.accent),
                new LinearLayout.LayoutParams(host.dp(32), host.dp(32)));
        // Only the fixed suffix is passed through RiderLanguage.t; featureName is shown exactly as
        // the caller gave it.
        TextView message = host.polishedText(featureName + RiderLanguage.t(" aktif Premium üyelerine özeldir."),
                14, host.theme.ink, false);
        message.setPadding(host.dp(12), 0, 0, 0);
        header.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(header);
        Button activate = host.polishedButton(RiderLanguage.t("Premium Ol · Kodunu Etkinleştir"),
                host.theme.accent, host.theme.accent, host.theme.onAccent, () -> {
                    // The prompt is dismissed before activation opens, so only one Premium dialog
                    // is on screen at a time.
                    dialog.dismiss();
                    showPremiumActivation();
                });
        panel.addView(activate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(49)));
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Unlike openPremiumFeature, this always asks the server and never uses the cached status, so
     * a membership that just lapsed is seen before the gift sheet opens.
     */
    void showPremiumGiftInfo() {
        String uid = host.myUid();
        long ticket = generation;
        if (!current(uid, ticket)) return;
        RiderPremiumApi.request(RiderPremiumApi.payload("status"), (data, error) -> {
            if (!current(uid, ticket)) return;
            if (error != null) { host.message(error); return; }
            if (data != null && data.optBoolean("active")) openPremiumGiftSheet();
            else showPremiumRequired("Premium hediye etme");
        });
    }

    /**
     * Shows the gift sheet in two async phases. First a status query decides whether the create
     * button may be used; then a click sends a create request, and on success the code appears
     * with copy and share actions. The callbacks gate on dialog.isShowing() rather than current(),
     * which still covers session close because closeSession dismisses this dialog.
     */
    private void openPremiumGiftSheet() {
        Dialog dialog = trackedDialog();
        LinearLayout panel = RiderPanels.panel(host, "Premium Hediye Et", dialog::dismiss);
        TextView title = host.polishedText(RiderLanguage.t("3 Günlük Premium Hediye"), 17, host.theme.ink, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView status = host.polishedText(RiderLanguage.t("Hediye hakkı kontrol ediliyor…"), 13,
                host.theme.muted, false);
        status.setGravity(Gravity.CENTER);
        panel.addView(status);
        // Starts empty and hidden; it is filled only after the server returns a non-empty code, so
        // copy and share cannot be reached before then.
        TextView code = host.polishedText("", 14, host.theme.ink, true);
        code.setGravity(Gravity.CENTER);
        code.setPadding(host.dp(11), host.dp(12), host.dp(11), host.dp(12));
        code.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 15));
        code.setVisibility(View.GONE);
        panel.addView(code);
        // Disabled until the status reply shows an active membership with gift rights left. Its
        // real click handler is set further down, once the status and code views it updates exist.
        Button create = host.polishedButton(RiderLanguage.t("3 Günlük Hediye Kodu Oluştur"), host.theme.accent,
                host.theme.accent, host.theme.onAccent, () -> {});
        create.setEnabled(false);
        create.setTextSize(13);
        host.placeButton(panel, create, 9);
        LinearLayout actions = new LinearLayout(host);
        actions.setVisibility(View.GONE);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button copy = host.polishedButton(RiderLanguage.t("Kopyala"), host.theme.surface, host.theme.accentSoft,
                host.theme.accent, () -> {
                    // The clipboard service is looked up at click time; when it is unavailable the
                    // copy is skipped but the confirmation toast still appears.
                    ClipboardManager manager = (ClipboardManager) host.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    if (manager != null) manager.setPrimaryClip(
                            ClipData.newPlainText("RiderChat 3 günlük hediye", code.getText().toString()));
                    host.message("Hediye kodu kopyalandı.");
                });
        Button share = host.polishedButton(RiderLanguage.t("Paylaş"), host.theme.accent, host.theme.accent,
                host.theme.onAccent, () -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Reads the code view when the button is tapped, so the shared text holds the
                    // code the server returned.
                    intent.putExtra(Intent.EXTRA_TEXT, RiderLanguage.t("RiderChat 3 günlük Premium hediyen: ")
                            + code.getText());
                    host.startActivity(Intent.createChooser(intent, "Premium hediye kodunu paylaş"));
                });
        copy.setTextSize(13); share.setTextSize(13);
        actions.addView(copy, new LinearLayout.LayoutParams(0, host.dp(46), 1));
        LinearLayout.LayoutParams shareP = new LinearLayout.LayoutParams(0, host.dp(46), 1);
        shareP.leftMargin = host.dp(8);
        actions.addView(share, shareP);
        panel.addView(actions);
        // Disabling the button before the request stops a double tap from sending two create calls
        // for the single monthly right.
        create.setOnClickListener(v -> {
            create.setEnabled(false);
            status.setText(RiderLanguage.t("Hediye kodu oluşturuluyor…"));
            RiderPremiumApi.giftRequest(RiderPremiumApi.payload("create"), (data, error) -> {
                if (!dialog.isShowing()) return;
                // A reply without a code counts as failure, the same as a transport error. The
                // button is re-enabled so the user can retry, and a server message is preferred
                // over the generic text.
                if (error != null || data == null || data.optString("code").isEmpty()) {
                    status.setText(error == null ? RiderLanguage.t("Kod oluşturulamadı.") : error);
                    create.setEnabled(true);
                    return;
                }
                status.setText(RiderLanguage.t("Bu ayki hediye hakkın kullanıldı. Kod yalnızca bir hesapta geçerli."));
                code.setText(data.optString("code"));
                code.setVisibility(View.VISIBLE);
                // After success the create button is hidden for good in this dialog, and the code
                // with its actions replaces it.
                create.setVisibility(View.GONE);
                actions.setVisibility(View.VISIBLE);
            });
        });
        // The dialog is shown before the status request, so isShowing() is true when the reply
        // arrives unless the user has closed it.
        RiderPanels.showPanel(host, dialog, panel);
        RiderPremiumApi.giftRequest(RiderPremiumApi.payload("status"), (data, error) -> {
            if (!dialog.isShowing()) return;
            if (error != null || data == null) {
                status.setText(error == null ? RiderLanguage.t("Sunucuya ulaşılamadı.") : error);
                return;
            }
            // Missing fields default to inactive and zero remaining, which keeps the create button
            // disabled.
            boolean active = data.optBoolean("active", false);
            int remaining = data.optInt("remaining", 0);
            // The count is shown out of 1, matching one gift per month. For example active=true
            // and remaining=1 gives "...: 1/1" and enables the button; remaining=0 gives "0/1" and
            // leaves it disabled.
            status.setText(!active ? RiderLanguage.t("Hediye kodu için aktif Premium üyeliği gerekli.")
                    : RiderLanguage.t("Bu ay kalan hediye hakkın: ") + remaining + "/1");
            create.setEnabled(active && remaining > 0);
            // This relabelling does not depend on active, so an inactive user with zero remaining
            // also sees the used-up label.
            if (remaining == 0) create.setText(RiderLanguage.t("Bu ayki hak kullanıldı"));
        });
    }

    /**
     * Shows the benefits list, the current membership state and, for non-members, a code field.
     * The status query runs after the dialog is shown; an active member sees the expiry date and
     * no input.
     */
    void showPremiumActivation() {
        Dialog dialog = trackedDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null close action is passed here, while showPremiumRequired passes dialog::dismiss.
        LinearLayout panel = RiderPanels.panel(host, "RiderChat Premium", null);
        LinearLayout hero = new LinearLayout(host);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
        hero.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 15));
        hero.addView(new RiderNavIcon(host, 40, host.theme.accent),
                new LinearLayout.LayoutParams(host.dp(38), host.dp(38)));
        TextView preview = host.polishedText(
                RiderLanguage.t("Premium ayrıcalıklarını keşfet ve aktivasyon kodunla hesabına tanımla."),
                14, host.theme.ink, true);
        preview.setPadding(host.dp(12), 0, 0, 0);
        hero.addView(preview, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(hero);
        ScrollView advantageScroll = new ScrollView(host);
        advantageScroll.setFillViewport(false);
        LinearLayout advantages = host.column(5, 5);
        advantages.addView(host.polishedText("Premium ile seni neler bekliyor?", 16, host.theme.ink, true));
        String[] items = {
                "Elmas, Zümrüt, Gold ve Yakut profil koleksiyonları",
                "Özel profil çerçeveleri, taçlar ve rozetler",
                "15 saniyelik sesli biyografi",
                "Premium tema, desen ve profil özelleştirmeleri",
                "Genel sohbet ve grup mesajlarında Premium görünüm",
                "Arkadaş olmadan mesaj isteği gönderme ayrıcalığı",
                "Her ay bir kez 3 günlük Premium hediye kodu",
                "Özel profili paylaşma ve ziyaretçi görünümünde sergileme"
        };
        for (String item : items) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(host.dp(7), host.dp(5), host.dp(7), host.dp(5));
            row.addView(new RiderNavIcon(host, 40, host.theme.accent),
                    new LinearLayout.LayoutParams(host.dp(19), host.dp(19)));
            TextView line = host.polishedText(item, 13, host.theme.ink, false);
            line.setPadding(host.dp(10), 0, 0, 0);
            row.addView(line, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            advantages.addView(row);
        }
        TextView more = host.polishedText(RiderLanguage.t("Ve daha fazlası her zaman geliyor!"), 14,
                host.theme.accent, true);
        more.setGravity(Gravity.CENTER);
        more.setPadding(host.dp(9), host.dp(12), host.dp(9), host.dp(9));
        advantages.addView(more);
        advantageScroll.addView(advantages);
        // The benefits list is capped at 335dp or a third of the screen height, whichever is
        // smaller. For example a 2400 px screen at density 3 gives min(1005, 800) = 800 px, and
        // the rest of the list scrolls.
        panel.addView(advantageScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(host.dp(335), host.getResources().getDisplayMetrics().heightPixels / 3)));
        TextView status = host.polishedText("Premium durumu kontrol ediliyor…", 13, host.theme.ink, true);
        panel.addView(status);
        // The input is built from RiderStyle.widgetContext rather than the host itself, so it gets
        // that context's widget styling.
        EditText codeInput = new EditText(RiderStyle.widgetContext(host));
        codeInput.setSingleLine(true);
        codeInput.setAllCaps(true);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        codeInput.setHint("RIDER-... veya RIDERPRO-...");
        codeInput.setPadding(host.dp(16), host.dp(12), host.dp(16), host.dp(12));
        codeInput.setBackground(RiderStyle.outlined(host, host.theme.surface, 16));
        panel.addView(codeInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                host.dp(52)));
        // The empty action given to polishedButton is followed by setOnClickListener, because the
        // handler needs the activate button itself, which does not exist yet while its constructor
        // arguments are being evaluated.
        Button activate = host.polishedButton("Kodu Etkinleştir", host.theme.accent,
                host.theme.accent, host.theme.onAccent, () -> {});
        activate.setOnClickListener(v -> {
            String entered = codeInput.getText().toString().trim();
            // Blank input is rejected locally with a toast and never reaches the server.
            if (entered.isEmpty()) { host.message("Aktivasyon kodunu gir."); return; }
            activatePremiumCode(entered, status, activate, dialog);
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, host.dp(48));
        buttonParams.topMargin = host.dp(12);
        panel.addView(activate, buttonParams);
        RiderPanels.showPanel(host, dialog, panel);
        RiderPremiumApi.request(RiderPremiumApi.payload("status"), (data, error) -> {
            if (!dialog.isShowing()) return;
            if (error != null) { status.setText(error); return; }
            if (data.optBoolean("active")) {
                // A null expiresAt means an unlimited membership. Otherwise the value is passed to
                // Date(long), which takes epoch milliseconds, and is formatted day.month.year with
                // a Turkish locale, for example 05.03.2025.
                status.setText("Premium Aktif" + (data.isNull("expiresAt") ? RiderLanguage.t(" · Süresiz") :
                        RiderLanguage.t(" · Bitiş: ") + new SimpleDateFormat("dd.MM.yyyy", Locale.forLanguageTag("tr-TR"))
                                .format(new Date(data.optLong("expiresAt")))));
                // Active members cannot enter another code, because both the input and the button
                // are hidden.
                codeInput.setVisibility(View.GONE);
                activate.setVisibility(View.GONE);
            } else status.setText(RiderLanguage.t("Premium Pasif · Tek kullanımlık aktivasyon kodu gerekli"));
        });
    }

    /**
     * Routes the code by prefix: RIDERPRO- codes go to the RiderPro endpoint and all other codes
     * to the Premium redeem call. Both paths disable the button while waiting and re-enable it
     * once a reply arrives. On success both refresh the relevant cached status, dismiss the dialog
     * and open the user's profile.
     */
    private void activatePremiumCode(String code, TextView status, Button activate, Dialog dialog) {
        // Locale.ROOT keeps the prefix check independent of the device language; under Turkish
        // rules a lowercase i would upper-case to a dotted İ and "riderpro-" would not match.
        String normalized = code.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("RIDERPRO-")) {
            activate.setEnabled(false);
            status.setText(RiderLanguage.t("RiderPro kodu doğrulanıyor…"));
            // The RiderPro path sends the upper-cased code.
            RiderPremiumApi.riderProRequest(RiderProAccess.value(RiderProAccess.body("redeem"),
                    "code", normalized), (data, error) -> {
                if (!dialog.isShowing()) return;
                activate.setEnabled(true);
                if (error != null) { status.setText(error); return; }
                status.setText(RiderLanguage.t("RiderPro etkinleştirildi."));
                activate.setVisibility(View.GONE);
                // Dropping the cached RiderPro state first makes the following own(true, ...)
                // fetch fresh data; its result is ignored, so the call only warms the cache.
                RiderProAccess.invalidateOwn();
                RiderProAccess.own(true, (ignored, again) -> {});
                host.message("RiderPro hesabına tanımlandı.");
                dialog.dismiss();
                host.showMyProfile();
            });
            return;
        }
        // Codes without the RiderPro prefix are sent as passed in, not upper-cased, so any
        // matching of case is left to the server.
        JSONObject payload = RiderPremiumApi.payload("redeem");
        // JSONObject.put declares a checked JSONException, so the try is needed to compile; if put
        // fails, the request goes out without a code.
        try { payload.put("code", code); } catch (Exception ignored) {}
        activate.setEnabled(false);
        status.setText(RiderLanguage.t("Kod doğrulanıyor…"));
        RiderPremiumApi.request(payload, (data, error) -> {
            if (!dialog.isShowing()) return;
            activate.setEnabled(true);
            if (error != null) { status.setText(error); return; }
            status.setText(RiderLanguage.t("Premium etkinleştirildi."));
            activate.setVisibility(View.GONE);
            host.message("Premium hesabına tanımlandı.");
            // Refreshes the cached status that openPremiumFeature reads, so the newly activated
            // membership is used without another prompt.
            RiderPremiumApi.preloadStatus();
            dialog.dismiss();
            host.showMyProfile();
        });
    }

    /**
     * Admin-only list of Premium codes with copy and revoke actions. The super-admin check runs
     * before any dialog is built. Refresh and revoke both dismiss this dialog and reopen a new
     * one, instead of updating the list in place.
     */
    void showAdminPremiumCodes() {
        if (!host.isSuperAdmin()) { host.message("Yetkin yok."); return; }
        Dialog dialog = trackedDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Premium Kod Yönetimi", null);
        panel.addView(host.polishedText(RiderLanguage.t("Tek kullanımlık kodlar · Hesap eşlemesi · Erken iptal"), 13,
                host.theme.muted, false));
        LinearLayout actions = new LinearLayout(host);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        Button create = host.polishedButton("Kod Oluştur", host.theme.accent, host.theme.accent,
                host.theme.onAccent, () -> { dialog.dismiss(); showAdminPremiumDuration(); });
        Button refresh = host.polishedButton("Yenile", host.theme.accentSoft, host.theme.accentSoft,
                host.theme.accent, () -> { dialog.dismiss(); showAdminPremiumCodes(); });
        LinearLayout.LayoutParams createP = new LinearLayout.LayoutParams(0, host.dp(46), 1);
        createP.setMarginEnd(host.dp(12));
        actions.addView(create, createP);
        actions.addView(refresh, new LinearLayout.LayoutParams(0, host.dp(46), 1));
        panel.addView(actions);
        ScrollView scroll = new ScrollView(host);
        LinearLayout list = host.column(0, 9);
        scroll.addView(list);
        // The list is capped at 370dp or half the screen height, whichever is smaller.
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(host.dp(370), host.getResources().getDisplayMetrics().heightPixels / 2)));
        RiderPanels.showPanel(host, dialog, panel);
        // A placeholder shows until the reply; removeAllViews in the callback clears it whether
        // the reply is an error, an empty list or data.
        list.addView(host.polishedText(RiderLanguage.t("Kodlar yükleniyor…"), 14, host.theme.muted, false));
        RiderPremiumApi.request(RiderPremiumApi.payload("admin-list"), (data, error) -> {
            if (!dialog.isShowing()) return;
            list.removeAllViews();
            if (error != null) { list.addView(host.polishedText(error, 14, host.theme.danger, false)); return; }
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) {
                list.addView(host.polishedText(RiderLanguage.t("Henüz kod oluşturulmadı."), 14,
                        host.theme.muted, false));
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than aborting the whole
                // list.
                if (item == null) continue;
                JSONObject profile = item.optJSONObject("profile");
                // A missing profile means the code has not yet been redeemed by any account.
                String assigned = profile == null ? RiderLanguage.t("Henüz eşlenmedi") :
                        "(" + profile.optString("username", "Kullanıcı") +
                                ") @" + profile.optString("riderId", "");
                String status = item.optString("status", "unused");
                // A durationDays of 0 (or absent, since optInt defaults to 0) is shown as
                // unlimited, matching the 0 sent for the unlimited choice at creation.
                String duration = item.optInt("durationDays") == 0 ? RiderLanguage.t("Süresiz") :
                        item.optInt("durationDays") + RiderLanguage.t(" gün");
                String code = item.optString("code", "");
                LinearLayout entry = host.column(6, 7);
                entry.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
                entry.setBackground(RiderStyle.outlined(host, host.theme.surface, 16));
                entry.addView(host.polishedText(code, 14, host.theme.ink, true));
                entry.addView(host.polishedText(assigned, 13, host.theme.muted, false));
                entry.addView(host.polishedText(duration + " · " + status, 12,
                        host.theme.accent, false));
                LinearLayout row = new LinearLayout(host);
                Button copy = host.polishedButton(RiderLanguage.t("Kopyala"), host.theme.accentSoft,
                        host.theme.accentSoft, host.theme.accent, () -> {
                            ClipboardManager manager = (ClipboardManager) host.getSystemService(
                                    Context.CLIPBOARD_SERVICE);
                            if (manager != null) manager.setPrimaryClip(
                                    ClipData.newPlainText("Premium kodu", code));
                            host.message("Kod kopyalandı.");
                        });
                row.addView(copy, new LinearLayout.LayoutParams(0, host.dp(40), 1));
                // Codes already marked revoked get only a copy button; any other status string,
                // including the default "unused", can be revoked.
                if (!"revoked".equals(status)) {
                    Button revoke = host.polishedButton("İptal Et", host.theme.dangerSoft,
                            host.theme.dangerSoft, host.theme.danger, () -> {
                                dialog.dismiss();
                                confirmPremiumRevoke(item.optString("id"));
                            });
                    LinearLayout.LayoutParams revokeP = new LinearLayout.LayoutParams(0, host.dp(40), 1);
                    revokeP.setMarginStart(host.dp(10));
                    row.addView(revoke, revokeP);
                }
                entry.addView(row);
                list.addView(entry);
            }
        });
    }

    /**
     * Lets the admin pick a duration, then asks the server to create a code and shows it. The
     * session check is repeated after the choice and after the reply, because either can arrive
     * after closeSession.
     */
    private void showAdminPremiumDuration() {
        String uid = host.myUid();
        long ticket = generation;
        if (!current(uid, ticket)) return;
        RiderPanels.choices(host, "Premium süresi", new String[]{"30 gün", "90 gün", "1 yıl", "Süresiz"},
                new int[]{10, 10, 10, 10}, -1, true, choice -> {
                    if (!current(uid, ticket)) return;
                    int[] durations = {30, 90, 365, 0};
                    JSONObject payload = RiderPremiumApi.payload("admin-create");
                    try { payload.put("durationDays", durations[choice]); } catch (Exception ignored) {}
                    RiderPremiumApi.request(payload, (data, error) -> {
                        if (!current(uid, ticket)) return;
                        if (error != null) { host.message(error); return; }
                        showNewPremiumCode(data.optString("code"));
                    });
                });
    }

    /**
     * Shows a freshly created code with a copy button; it only displays the value and makes no
     * request.
     */
    private void showNewPremiumCode(String code) {
        Dialog dialog = trackedDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Yeni Premium Kodu", null);
        panel.addView(host.polishedText(RiderLanguage.t("Kod tek kullanımlıktır. Kullanıldığında bir hesaba bağlanır."),
                13, host.theme.muted, false));
        TextView value = host.polishedText(code, 16, host.theme.accent, true);
        panel.addView(value);
        Button copy = host.polishedButton("Kodu Kopyala", host.theme.accent, host.theme.accent,
                host.theme.onAccent, () -> {
                    ClipboardManager manager = (ClipboardManager) host.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("Premium kodu", code));
                    host.message("Premium kodu kopyalandı.");
                });
        panel.addView(copy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                host.dp(46)));
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Confirms before revoking, then reloads the admin list on success. Only choice 0, the first
     * option, confirms; every other index, including cancel, returns without a request.
     */
    private void confirmPremiumRevoke(String id) {
        String uid = host.myUid();
        long ticket = generation;
        if (!current(uid, ticket)) return;
        RiderPanels.choices(host, "Premium üyeliğini iptal et?",
                new String[]{"Üyeliği ve kodu iptal et", "Vazgeç"}, new int[]{15, 26}, 0, true, choice -> {
                    if (!current(uid, ticket)) return;
                    if (choice != 0) return;
                    JSONObject payload = RiderPremiumApi.payload("admin-revoke");
                    try { payload.put("id", id); } catch (Exception ignored) {}
                    RiderPremiumApi.request(payload, (data, error) -> {
                        if (!current(uid, ticket)) return;
                        if (error != null) { host.message(error); return; }
                        host.message("Premium üyelik iptal edildi.");
                        // The list dialog was dismissed before this confirmation opened, so
                        // reopening it shows the updated status.
                        showAdminPremiumCodes();
                    });
                });
    }

    /**
     * Previews a theme with its artwork and a caption, and applies it on request. MINIMAL is free
     * and applies at once; every other theme first queries the server for an active membership
     * and, if there is none, switches to the activation dialog.
     */
    void previewPremiumTheme(Theme theme) {
        Dialog dialog = trackedDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, theme.label + RiderLanguage.t(" · Özel Tema"), null);
        RiderThemeArtwork art = new RiderThemeArtwork(host, theme);
        panel.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(132)));
        String caption;
        // Themes without a case here fall back to their own label as the caption.
        switch (theme) {
            case MINIMAL -> caption = "Sade, ferah, açık yüzeyler";
            case RIDER -> caption = "Motosiklet · Gece sürüşü";
            case GAMER -> caption = "RGB · Dijital oyun";
            case CAR_CULTURE -> caption = "Karbon · Yarış kokpiti";
            case CYBER -> caption = "Holografik · Neon";
            case BLACK_GOLD -> caption = "Siyah · Altın";
            case TOKYO_NIGHT -> caption = "Japon gece ışıkları";
            case EMERALD -> caption = "Zümrüt · Cam";
            case GALAXY -> caption = "Kozmik yıldızlar";
            case RETRO_WAVE -> caption = "Retro neon · Gün batımı";
            default -> caption = theme.label;
        }
        panel.addView(host.polishedText(caption, 15, host.theme.ink, true));
        panel.addView(host.polishedText(RiderLanguage.t(theme == Theme.MINIMAL ? "Ücretsiz tema"
                : "Premium üyelik gerekli"), 13, host.theme.muted, false));
        panel.addView(host.polishedText(
                RiderLanguage.t("RiderChat'in düzeni ve işlevleri değişmeden özel tema görünümü uygulanır."),
                13, host.theme.muted, false));
        Button apply = host.polishedButton("Temayı Uygula", host.theme.accent, host.theme.accent,
                host.theme.onAccent, () -> {
                    if (theme == Theme.MINIMAL) { dialog.dismiss(); host.applySelectedTheme(theme); return; }
                    // This query goes to the server rather than the cached status, so a lapsed
                    // membership cannot apply a paid theme from stale data.
                    RiderPremiumApi.request(RiderPremiumApi.payload("status"), (data, error) -> {
                        if (!dialog.isShowing()) return;
                        if (error != null) { host.message(error); return; }
                        if (!data.optBoolean("active")) {
                            dialog.dismiss(); showPremiumActivation(); return;
                        }
                        // The preview is dismissed before the theme is applied, so the restyle
                        // does not have to include this dialog.
                        dialog.dismiss();
                        host.applySelectedTheme(theme);
                    });
                });
        panel.addView(apply, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                host.dp(46)));
        RiderPanels.showPanel(host, dialog, panel);
    }

}
