/*
 * Holds the signed-in rider's penalty state in static fields and turns it into blocking popups, a
 * tinted bell icon and rows in a notifications sheet. The state is the active penalties by kind,
 * warnings and ended penalties. Data comes from the "own-penalties" request: login loads it first,
 * then refresh keeps it current, driven by a 20-second poll, pushRefresh and penalty errors. Each
 * snapshot is written through store. Asynchronous replies capture the uid and a generation counter
 * and are dropped if either has changed, so one account's reply is not applied to another. resume
 * and pause attach and detach the foreground MainActivity that the poll and bell timer act on.
 * Per-user "already shown" flags live in the "rider_penalty_seen" SharedPreferences file.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; all state is process-wide and keyed to the uid captured in scope.
 */
final class RiderPenalties {
    /**
     * The poll, the bell expiry timer and push refreshes are all posted to this main-looper
     * handler, so those paths touch the static state on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final int PALE = 0xfffce7eb, RED = 0xffb52d46, DARK_RED = 0xff85263b;
    /**
     * The Firebase uid the cached state belongs to; null before the first scope call and after
     * clear.
     */
    private static String uid;
    /**
     * Bumped on every account change or clear; callbacks compare their captured copy against it to
     * discard replies that belong to an earlier session.
     */
    private static long generation;
    /**
     * claimingEnded blocks a second claim-ended request while one is pending, approved is set by
     * the first successful login load, accountBlocked mirrors an account-wide penalty, and
     * refreshing stops overlapping refresh requests.
     */
    private static boolean claimingEnded, approved, accountBlocked, refreshing;
    /**
     * Weak, so a finished activity is not kept alive by these static fields; POLL and BELL_EXPIRY
     * stop once it is gone.
     */
    private static WeakReference<MainActivity> foreground = new WeakReference<>(null);
    private static WeakReference<RiderNavIcon> bell = new WeakReference<>(null), panelBell = new WeakReference<>(null);
    /**
     * Repaints the bell when the earliest timed penalty runs out, so the icon leaves red without
     * waiting for the next poll.
     */
    private static final Runnable BELL_EXPIRY = () -> {
        MainActivity host = foreground.get();
        if (host != null && host.penaltyForeground()) updateBell(host);
    };
    /**
     * notice is the open notifications dialog and alert is the latest penalty popup; announce
     * checks both so it never stacks a popup on them.
     */
    private static WeakReference<Dialog> notice = new WeakReference<>(null), alert = new WeakReference<>(null);
    private static WeakReference<LinearLayout> noticeRows = new WeakReference<>(null);
    /**
     * Server clock from the last snapshot and the elapsedRealtime reading taken at that moment;
     * now() extrapolates from this pair.
     */
    private static long serverTime, sampledAt;
    /**
     * One entry per penalty kind; if a snapshot lists the same kind twice, the later item replaces
     * the earlier one.
     */
    private static final Map<String, JSONObject> active = new HashMap<>();
    private static JSONArray warnings = new JSONArray();
    private static JSONArray ended = new JSONArray();
    /**
     * Self-reposting 20-second loop that ends itself when there is no foreground host or the host
     * is not in its penalty foreground. It only refreshes after login approved the state, but it
     * repaints the bell on each tick.
     */
    private static final Runnable POLL = new Runnable() { public void run() {
        MainActivity host = foreground.get();
        if (host == null || !host.penaltyForeground()) return;
        if (approved || accountBlocked) refresh(host);
        updateBell(host);
        UI.postDelayed(this, 20000);
    }};
    private RiderPenalties() {}

    private static String current() { return FirebaseAuth.getInstance().getUid(); }
    /**
     * True only when state is cached for a user and that user is still the signed-in one.
     */
    private static boolean same() { return uid != null && uid.equals(current()); }
    /**
     * Resets all cached penalty data when the Firebase uid differs from the cached one, including
     * signing in from or out to null, and does nothing otherwise. Example: cached "a" and current
     * "b" raises generation by one, so a reply captured under "a" fails its version check.
     */
    private static void scope() {
        String now = current();
        if (Objects.equals(uid, now)) return;
        uid = now; generation++; claimingEnded = approved = accountBlocked = refreshing = false;
        active.clear(); warnings = new JSONArray(); ended = new JSONArray(); serverTime = sampledAt = 0;
    }
    /**
     * Unlike scope, this bumps generation even when the uid is unchanged. It also drops the bell
     * references, cancels the expiry timer and dismisses any open penalty popup.
     */
    static void clear(MainActivity host) {
        generation++; uid = null; claimingEnded = approved = accountBlocked = refreshing = false;
        active.clear(); warnings = new JSONArray(); ended = new JSONArray(); serverTime = sampledAt = 0;
        bell.clear(); panelBell.clear(); UI.removeCallbacks(BELL_EXPIRY);
        noticeRows.clear(); Dialog old = alert.get(); if (old != null && old.isShowing()) old.dismiss(); alert.clear();
    }
    static void resume(MainActivity host) {
        // The removeCallbacks before post means repeated resume calls never run two POLL loops;
        // the first tick runs on the next main-loop pass.
        scope(); foreground = new WeakReference<>(host); UI.removeCallbacks(POLL); UI.post(POLL);
    }
    /**
     * Stops timers only if the pausing activity is the registered one, so a late pause from an
     * older activity cannot halt the newer activity's loop.
     */
    static void pause(MainActivity host) {
        if (foreground.get() == host) {
            UI.removeCallbacks(POLL); UI.removeCallbacks(BELL_EXPIRY); foreground.clear();
        }
    }
    static void pushRefresh(String target) {
        // Work is posted to the main looper; the push is ignored if it targets another uid, if
        // there is no penalty-foreground host, or if login has not yet approved the state.
        UI.post(() -> {
            MainActivity host = foreground.get();
            if (host != null && host.penaltyForeground() && Objects.equals(target, current()) && (approved || accountBlocked)) refresh(host);
        });
    }
    /**
     * Server time plus monotonic time elapsed since the sample, so changing the device clock does
     * not shift penalty expiry. Example: serverTime 1_000_000 sampled at elapsed 5_000, read at
     * elapsed 65_000, gives 1_060_000. Before any snapshot it falls back to the device wall clock.
     */
    private static long now() {
        long estimate = serverTime > 0 ? serverTime + Math.max(0, SystemClock.elapsedRealtime() - sampledAt) : System.currentTimeMillis();
        return estimate;
    }
    /**
     * A penalty counts only if it is not revoked and either has no end (until 0) or ends after
     * now().
     */
    private static boolean valid(JSONObject penalty) {
        return penalty != null && penalty.optLong("revokedAt") == 0 && (penalty.optLong("until") == 0 || penalty.optLong("until") > now());
    }
    /**
     * Returns the cached penalty only for the cached user and only while still valid, so an
     * expired entry that is still in active is treated as absent.
     */
    private static JSONObject get(String kind) {
        return same() && valid(active.get(kind)) ? active.get(kind) : null;
    }
    static boolean accountBlocked() { return same() && accountBlocked; }
    /**
     * Replaces the whole snapshot rather than merging. Missing arrays become empty arrays, and a
     * missing serverTime falls back to the device clock.
     */
    private static void store(JSONObject data) {
        serverTime = data.optLong("serverTime", System.currentTimeMillis());
        sampledAt = SystemClock.elapsedRealtime(); active.clear();
        JSONArray items = data.optJSONArray("active");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) active.put(item.optString("kind"), item);
        }
        warnings = data.optJSONArray("warnings"); if (warnings == null) warnings = new JSONArray();
        ended = data.optJSONArray("ended"); if (ended == null) ended = new JSONArray();
    }
    /**
     * First load after sign-in. failed runs when no user is signed in or the request fails. An
     * account-wide penalty shows the restricted screen and popup instead of running ok. Otherwise
     * ok runs and announce follows 1200 ms later if the host is still in its penalty foreground.
     */
    static void login(MainActivity host, Runnable ok, Runnable failed) {
        scope(); String target = current(); long version = generation;
        if (target == null) { failed.run(); return; }
        RiderAccountApi.request("own-penalties", new JSONObject(), (data, error) -> {
            // Drops the reply if the session changed or the host is finishing or destroyed; in
            // those cases neither callback runs.
            if (version != generation || !Objects.equals(target, current()) || host.isFinishing() || host.isDestroyed()) return;
            scope();
            if (error != null || data == null) { failed.run(); return; }
            // approved is set before the account check, so the poll and pushes keep refreshing a
            // blocked account and can detect its release.
            store(data); approved = true; JSONObject account = get("account");
            if (account != null) { accountBlocked = true; host.showRestrictedAccount(); show(host, account, false); return; }
            accountBlocked = false; ok.run(); updateBell(host);
            UI.postDelayed(() -> { if (host.penaltyForeground() && same()) announce(host); }, 1200);
        });
    }
    /**
     * Returns early when no user is signed in, a request is already pending, or login has not yet
     * approved the state.
     */
    static void refresh(MainActivity host) {
        scope(); if (uid == null || refreshing || (!approved && !accountBlocked)) return;
        refreshing = true; String target = uid; long version = generation;
        RiderAccountApi.request("own-penalties", new JSONObject(), (data, error) -> {
            // Only a reply for the current session clears refreshing; after an account change
            // scope has already reset it.
            if (version != generation || !Objects.equals(target, current()) || !Objects.equals(target, uid)) return;
            refreshing = false;
            if (error != null || data == null || host.isDestroyed() || host.isFinishing()) return;
            boolean was = accountBlocked; store(data); JSONObject account = get("account");
            // If the host left its penalty foreground, the new snapshot is kept but accountBlocked
            // is restored, so the block or release transition is still seen on a later foreground
            // refresh.
            if (!host.penaltyForeground()) { accountBlocked = was; return; }
            accountBlocked = account != null; updateBell(host); refreshNotice(host);
            // Three outcomes: newly blocked closes the notifications dialog and shows the
            // restricted screen and popup; newly released calls penaltyAccountReleased; still
            // unblocked gives announce a chance to show warnings or ended penalties.
            if (accountBlocked && !was) {
                Dialog existing = notice.get(); if (existing != null && existing.isShowing()) existing.dismiss();
                host.showRestrictedAccount(); show(host, account, false);
            }
            else if (!accountBlocked && was) host.penaltyAccountReleased();
            else if (!accountBlocked) announce(host);
        });
    }
    /**
     * Checks the cached state before an action: an account-wide penalty takes precedence over the
     * requested kind. It returns true when a valid penalty was found and shown, and also starts a
     * refresh to confirm it with the server.
     */
    static boolean block(Activity activity, String kind) {
        scope(); JSONObject penalty = get("account"); if (penalty == null) penalty = get(kind);
        if (penalty == null) return false; show(activity, penalty, false);
        MainActivity host = foreground.get(); if (host != null) refresh(host); return true;
    }
    /**
     * Accepts only the four kinds right after the marker; (?s) lets the dots match across newlines
     * in multi-line error text.
     */
    static boolean isPenaltyError(String error) { return error != null && error.matches("(?s).*RIDER_PENALTY:(account|message|room|call).*"); }
    static boolean handleError(Activity activity, String error) {
        if (!isPenaltyError(error)) return false;
        // 14 is the length of "RIDER_PENALTY:"; the kind is the run of lowercase letters after it.
        // Example: "denied RIDER_PENALTY:room/x" gives "room".
        String kind = error.substring(error.indexOf("RIDER_PENALTY:") + 14).split("[^a-z]", 2)[0];
        if (block(activity, kind)) { MainActivity host = foreground.get(); if (host != null) refresh(host); return true; }
        // With nothing cached, it still returns true at once and resolves asynchronously: it
        // fetches a fresh snapshot, tries block again, and falls back to showUnavailable if the
        // fetch fails or finds nothing.
        String target = current(); long version = generation;
        RiderAccountApi.request("own-penalties", new JSONObject(), (data, err) -> {
            if (version != generation || !Objects.equals(target, current()) || activity.isFinishing() || activity.isDestroyed()) return;
            if (data != null && err == null) { scope(); store(data);
                // Only a MainActivity caller updates the bell, the notifications sheet and the
                // restricted-account screen; other activities get only the popup.
                if (activity instanceof MainActivity) { MainActivity host = (MainActivity) activity; updateBell(host); refreshNotice(host); if (get("account") != null && !accountBlocked) { accountBlocked = true; host.showRestrictedAccount(); } }
                if (block(activity, kind)) return; }
            showUnavailable(activity, kind);
        }); return true;
    }

    /**
     * Key format is "<uid>:<prefix>:<id>", so flags are per user. The prefix ("warning", "popup",
     * "ended") lets one penalty id be seen in one role but not another.
     */
    private static boolean seen(Context context, String prefix, JSONObject penalty) {
        return context.getSharedPreferences("rider_penalty_seen", Context.MODE_PRIVATE).getBoolean(current() + ":" + prefix + ":" + penalty.optString("id"), false);
    }
    private static void mark(Context context, String prefix, JSONObject penalty) {
        context.getSharedPreferences("rider_penalty_seen", Context.MODE_PRIVATE).edit().putBoolean(current() + ":" + prefix + ":" + penalty.optString("id"), true).apply();
    }
    private static boolean unreadWarning(Context context) {
        for (int i = 0; i < warnings.length(); i++) { JSONObject warning = warnings.optJSONObject(i); if (warning != null && !seen(context, "warning", warning)) return true; }
        return false;
    }
    /**
     * Shows at most one thing per call: the first unseen warning, or else a claim for one ended
     * penalty. It does nothing while the account is blocked, while another user's state is cached,
     * or while a popup or the notifications dialog is open.
     */
    private static void announce(MainActivity host) {
        if (!same() || !host.penaltyForeground() || accountBlocked) return;
        Dialog old = alert.get(); if (old != null && old.isShowing()) return;
        Dialog existing = notice.get(); if (existing != null && existing.isShowing()) return;
        for (int i = 0; i < warnings.length(); i++) { JSONObject warning = warnings.optJSONObject(i); if (warning != null && !seen(host, "warning", warning)) { show(host, warning, true); return; } }
        // claimingEnded keeps a second claim from starting before the pending one answers.
        if (claimingEnded) return;
        for (int i = 0; i < ended.length(); i++) {
            // The loop returns after the first ended entry with an id, so ended penalties are
            // claimed one per announce; the reply's refresh calls announce again for the rest.
            JSONObject penalty = ended.optJSONObject(i); if (penalty == null || penalty.optString("id").isEmpty()) continue;
            boolean alreadySeen = seen(host, "ended", penalty);
            // A revoked penalty ended when it was revoked, otherwise at its until time.
            long end = penalty.optLong(penalty.optLong("revokedAt") > 0 ? "revokedAt" : "until"); String target = current(); long version = generation; JSONObject body = new JSONObject();
            try { body.put("action", "claim-ended"); body.put("id", penalty.optString("id")); } catch (Exception ignored) { return; }
            claimingEnded = true;
            RiderAccountApi.request("own-penalties", body, (data, error) -> {
                if (version != generation || !Objects.equals(target, current())) return; claimingEnded = false;
                if (error == null && data != null) {
                    // The ended notice is stored only if the server granted the claim, this device
                    // had not marked it, and it ended within the last 7 days (604_800_000 ms).
                    // Example: a penalty that ended 8 days ago is claimed but not displayed.
                    if (data.optBoolean("claimed") && (!alreadySeen && (now() - end) <= 604_800_000L)) {
                        // Store the claimed ended penalty so the notifications panel can show it.
                        host.getSharedPreferences("rider_penalty_seen", Context.MODE_PRIVATE).edit().putString(current() + ":ended_notice", penalty.toString()).apply();
                        refreshNotice(host); updateBell(host);
                    }
                    // Refreshes whether or not the claim was granted, so the next snapshot and
                    // announce reflect the server's view.
                    refresh(host);
                }
            });
            return;
        }
    }

    /**
     * Rebinding replaces the earlier icon reference and paints the new icon immediately.
     */
    static void bindBell(MainActivity host, RiderNavIcon icon) { bell = new WeakReference<>(icon); updateBell(host); }
    static void bindPanelBell(MainActivity host, RiderNavIcon icon) { panelBell = new WeakReference<>(icon); updateBell(host); }
    /**
     * Colors the bell red while any valid active penalty exists and schedules BELL_EXPIRY for the
     * earliest future until. Example: ends at time+30000 and time+90000 give one repaint after
     * 30000 ms, and that repaint schedules the next one 60000 ms later. Open-ended penalties stay
     * red with no timer.
     */
    private static void updateBell(MainActivity host) {
        boolean red = false; long next = Long.MAX_VALUE; long time = now();
        if (same()) for (JSONObject penalty : active.values()) {
            if (!valid(penalty)) continue; red = true; long until = penalty.optLong("until");
            if (until > time) next = Math.min(next, until);
        }
        int ink = red ? 0xffe53935 : host.currentTheme().accent;
        for (RiderNavIcon icon : new RiderNavIcon[] { bell.get(), panelBell.get() }) if (icon != null) {
            icon.setInkColor(ink);
            icon.setContentDescription(RiderLanguage.t(red ? "Bildirimler, aktif ceza var" : "Bildirimler"));
        }
        UI.removeCallbacks(BELL_EXPIRY);
        // Math.max(1, …) keeps the delay positive; the timer is set only while the host is in its
        // penalty foreground.
        if (next != Long.MAX_VALUE && host.penaltyForeground()) UI.postDelayed(BELL_EXPIRY, Math.max(1, next - time));
    }

    /**
     * Appends a section to the notifications sheet and keeps weak references to it and its dialog,
     * so later state changes rebuild the rows in place.
     */
    static void addNotifications(MainActivity host, LinearLayout sheet, Dialog dialog) {
        LinearLayout section = new LinearLayout(host); section.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(section, new LinearLayout.LayoutParams(-1, -2));
        notice = new WeakReference<>(dialog); noticeRows = new WeakReference<>(section); refreshNotice(host);
    }
    /**
     * Rebuilds from scratch: rows are removed first so stale entries vanish even when the user
     * changed. Order is active penalties in the fixed kind order, then unread warnings, then the
     * stored ended notice.
     */
    private static void refreshNotice(MainActivity host) {
        Dialog dialog = notice.get(); LinearLayout section = noticeRows.get();
        if (section == null || dialog == null) return; section.removeAllViews(); if (!same()) return;
        ArrayList<JSONObject> items = new ArrayList<>();
        for (String k : new String[]{"account", "message", "room", "call"}) { JSONObject item = get(k); if (item != null) items.add(item); }
        for (int i = 0; i < warnings.length(); i++) {
            JSONObject warning = warnings.optJSONObject(i); if (warning != null && !seen(host, "warning", warning)) items.add(warning);
        }
        // The ended notice is the JSON announce saved for this user; unparseable text is ignored
        // and the row is omitted.
        String endedJson = host.getSharedPreferences("rider_penalty_seen", Context.MODE_PRIVATE).getString(current() + ":ended_notice", null);
        JSONObject endedItem = null;
        if (endedJson != null) try { endedItem = new JSONObject(endedJson); } catch (Exception ignored) {}
        if (items.isEmpty() && endedItem == null) {
            return;
        }
        // Bounded so a long list scrolls inside the sheet instead of stretching it.
        ScrollView scroll = RiderPanels.boundedScroll(host, 320);
        LinearLayout content = new LinearLayout(host); content.setOrientation(LinearLayout.VERTICAL); scroll.addView(content);
        for (JSONObject item : items) {
            LinearLayout panel = redPanel(host, item, false); spaced(host, content, panel, 8);
            Button appeal = button(host, RiderLanguage.t("İtiraz Et"), () -> { dialog.dismiss(); appeal(host, item); });
            spaced(host, content, appeal, 8);
            if ("warning".equals(item.optString("kind"))) {
                // Marking the warning read removes it from this list on the rebuild that follows.
                Button understood = button(host, "Uyarıyı Okudum", () -> {
                    mark(host, "warning", item); refreshNotice(host); updateBell(host);
                });
                spaced(host, content, understood, 8);
            }
        }
        if (endedItem != null) {
            JSONObject finishedItem = endedItem;
            spaced(host, content, redPanel(host, finishedItem, true), 8);
            spaced(host, content, button(host, "Tamam", () -> {
                // Marks the ended penalty seen and deletes the stored notice, so neither this
                // panel nor announce's 7-day check shows it again.
                mark(host, "ended", finishedItem); host.getSharedPreferences("rider_penalty_seen", Context.MODE_PRIVATE).edit().remove(current() + ":ended_notice").apply(); refreshNotice(host); updateBell(host);
            }), 8);
        }
        section.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Adds nothing unless a valid account-wide penalty is cached.
     */
    static void addAccountPanel(MainActivity host, LinearLayout parent) {
        JSONObject item = get("account"); if (item == null) return;
        spaced(host, parent, redPanel(host, item, false), 12);
        spaced(host, parent, button(host, RiderLanguage.t("İtiraz Et"), () -> appeal(host, item)), 12);
        spaced(host, parent, button(host, RiderLanguage.t("İtirazlarım"), () -> myAppeals(host)), 8);
    }
    /**
     * Opens the dialog first and fills it when the reply arrives; a reply after the dialog closed
     * is dropped.
     */
    static void myAppeals(Activity activity) {
        Dialog dialog = new Dialog(activity); LinearLayout panel = sheet(activity, dialog, "Ceza İtirazlarım");
        ScrollView scroll = new ScrollView(activity); LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, dp(activity, 300)));
        RiderPanels.showPanel(activity, dialog, panel);
        RiderAccountApi.request("own-appeals", SocialApi.data("action", "list"), (out, err) -> {
            if (!dialog.isShowing()) return; JSONArray items = out == null ? null : out.optJSONArray("items");
            // On error the server's error text is shown in place of the list; an empty list shows
            // the no-appeals message.
            if (err != null || items == null || items.length() == 0) {
                spaced(activity, rows, text(activity, err == null ? RiderLanguage.t("İtiraz kaydın yok.") : err, 14, RiderStyle.theme(activity).ink, false), 8); return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue; String state = item.optString("state");
                // "accepted" and "rejected" get their own labels; any other state is shown as
                // pending.
                spaced(activity, rows, text(activity, kindTitle(item.optString("kind")) + " · " + ("accepted".equals(state) ? "Kabul edildi" : "rejected".equals(state) ? "Reddedildi" : "Bekliyor"), 15, RiderStyle.theme(activity).ink, true), 10);
                spaced(activity, rows, text(activity, item.optString("note", ""), 13, RiderStyle.theme(activity).muted, false), 4);
            }
        });
    }
    /**
     * Appeal form for one penalty. The reason is capped at 500 characters by the filter and must
     * be at least 5 after trimming. The button stays disabled while the request is pending, and
     * success replaces the form with the appeals list.
     */
    private static void appeal(Activity activity, JSONObject item) {
        Dialog dialog = new Dialog(activity); LinearLayout panel = sheet(activity, dialog, RiderLanguage.t("Ceza İtirazı"));
        spaced(activity, panel, text(activity, title(item) + " · " + item.optString("reason"), 14, RiderStyle.theme(activity).ink, false), 8);
        EditText input = new EditText(activity); input.setHint(RiderLanguage.t("İtiraz gerekçesi (5–500 karakter)")); input.setMinHeight(dp(activity, 72));
        input.setGravity(Gravity.TOP); input.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) }); RiderStyle.field(input); spaced(activity, panel, input, 12);
        Button submit = button(activity, RiderLanguage.t("İtirazı Gönder"), () -> {}); spaced(activity, panel, submit, 12);
        // Replaces the placeholder no-op listener from button(), because this handler needs the
        // submit button itself.
        submit.setOnClickListener(v -> {
            String reason = input.getText().toString().trim(); if (reason.length() < 5) { input.setError("En az 5 karakter yaz."); return; }
            submit.setEnabled(false); RiderAccountApi.request("own-appeals", SocialApi.data("action", "submit", "penaltyId", item.optString("id"), "reason", reason), (out, err) -> {
                if (!dialog.isShowing()) return; submit.setEnabled(true); if (err != null) { Toast.makeText(activity, err, Toast.LENGTH_LONG).show(); return; }
                dialog.dismiss(); myAppeals(activity);
            });
        });
        RiderPanels.showPanel(activity, dialog, panel);
    }

    private static String title(JSONObject item) {
        String kind = item.optString("kind");
        // An account penalty with no end time gets the permanent-ban title instead of the timed
        // one.
        if ("account".equals(kind) && item.optLong("until") == 0) return RiderLanguage.t("Kalıcı hesap yasağı");
        return kindTitle(kind);
    }
    private static String kindTitle(String kind) {
        switch (kind) {
            case "account": return RiderLanguage.t("Hesap uzaklaştırma");
            case "message": return RiderLanguage.t("Mesajlaşma yasağı");
            case "room": return RiderLanguage.t("Sesli oda yasağı");
            case "call": return RiderLanguage.t("Arama yasağı");
            case "warning": return RiderLanguage.t("Resmî uyarı");
            // Unknown kinds fall back to a generic title rather than failing.
            default: return RiderLanguage.t("Yönetim cezası");
        }
    }
    private static String date(long value) {
        // Zero or negative timestamps render as a dash rather than the epoch date.
        return value <= 0 ? "—" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(value));
    }
    /**
     * Rounds up to whole minutes, then splits into days, hours and minutes, leaving out zero
     * parts. Example: 90_061_000 ms becomes 1502 minutes, which is 1 day, 1 hour and 2 minutes.
     */
    private static String duration(long value) {
        if (value <= 0) return "0 dk.";
        long total = (value + 59_999) / 60_000;
        long days = total / 1440; long hours = (total % 1440) / 60; long minutes = total % 60;
        return (days > 0 ? days + RiderLanguage.t(" gün ") : "") + (hours > 0 ? hours + " sa. " : "")
                + (minutes > 0 || total == 0 ? minutes + " dk." : "");
    }
    private static int dp(Context context, int value) { return RiderStyle.dp(context, value); }
    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD); return view;
    }
    /**
     * Adds the view full-width with wrap-content height and a top margin given in dp.
     */
    private static void spaced(Activity activity, LinearLayout parent, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(activity, top); parent.addView(view, params);
    }
    /**
     * Card for one penalty. Warnings show only reason and start. Other kinds add length and end;
     * history mode adds a revoked-or-expired line, while live mode shows a countdown.
     */
    private static LinearLayout redPanel(Activity activity, JSONObject item, boolean history) {
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 14));
        panel.setBackground(RiderStyle.rounded(activity, PALE, 16));
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        RiderNavIcon icon = new RiderNavIcon(activity, 43, RED);
        head.addView(icon, new LinearLayout.LayoutParams(dp(activity, 26), dp(activity, 26)));
        TextView name = text(activity, title(item), 16, DARK_RED, true);
        name.setPadding(dp(activity, 10), 0, 0, 0); head.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(head);
        spaced(activity, panel, text(activity, RiderLanguage.t("Gerekçe: ") + item.optString("reason", "Belirtilmedi"), 14, DARK_RED, false), 10);
        long at = item.optLong("at"); long until = item.optLong("until");
        spaced(activity, panel, text(activity, RiderLanguage.t("Başlangıç: ") + date(at), 13, DARK_RED, false), 6);
        if (!"warning".equals(item.optString("kind"))) {
            // The shown length is the full span from start to end, not the time remaining.
            spaced(activity, panel, text(activity, RiderLanguage.t("Ceza süresi: ") + (until == 0 ? RiderLanguage.t("Süresiz") : duration(until - at)), 13, DARK_RED, false), 6);
            spaced(activity, panel, text(activity, RiderLanguage.t("Bitiş: ") + (until == 0 ? RiderLanguage.t("Süresiz") : date(until)), 13, DARK_RED, false), 6);
            if (history) spaced(activity, panel, text(activity, item.optLong("revokedAt") > 0 ? RiderLanguage.t("Kaldırıldı: ") + date(item.optLong("revokedAt")) : RiderLanguage.t("Ceza süresi doldu."), 14, DARK_RED, true), 8);
            else {
                TextView remaining = text(activity, "", 17, RED, true); spaced(activity, panel, remaining, 8);
                // Reposts itself every second only while attached. The attach listener restarts it
                // on reattach and removes the pending tick on detach, so a closed dialog leaves no
                // running timer.
                Runnable ticker = new Runnable() { public void run() {
                    remaining.setText(RiderLanguage.t("Kalan süre: ") + (until == 0 ? RiderLanguage.t("Süresiz") : duration(until - now())));
                    if (remaining.isAttachedToWindow()) remaining.postDelayed(this, 1000);
                }};
                remaining.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View v) { ticker.run(); }
                    public void onViewDetachedFromWindow(View v) { remaining.removeCallbacks(ticker); }
                }); ticker.run();
            }
        }
        return panel;
    }
    private static Button button(Activity activity, String label, Runnable action) {
        Button button = new Button(activity); button.setAllCaps(false); button.setText(label); button.setTextSize(15);
        button.setTextColor(DARK_RED); button.setMinHeight(dp(activity, 48)); button.setMinimumHeight(dp(activity, 48));
        button.setBackground(RiderStyle.rounded(activity, 0xfff3cbd4, 14)); button.setOnClickListener(v -> action.run());
        return button;
    }
    /**
     * Inside MainActivity the shared panel with a close action is used; other activities get a
     * plain rounded panel with a title.
     */
    private static LinearLayout sheet(Activity activity, Dialog dialog, String title) {
        if (activity instanceof MainActivity) return RiderPanels.panel((MainActivity) activity, title, dialog::dismiss);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
        RiderStyle.Theme theme = RiderStyle.theme(activity); panel.setBackground(RiderStyle.rounded(activity, theme.page, 24));
        LinearLayout header = new LinearLayout(activity); header.addView(text(activity, title, 21, theme.ink, true)); panel.addView(header); return panel;
    }
    /**
     * Two modes. A warning popup is skipped if already marked. Otherwise a penalty popup is shown
     * in full only the first time for its id, and later only as a toast. The item is marked before
     * the dialog opens, so dismissing it does not bring it back.
     */
    private static void show(Activity activity, JSONObject item, boolean confirmWarning) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!confirmWarning && !valid(item)) return;
        String kind = confirmWarning ? "warning" : "popup";
        if (confirmWarning && seen(activity, "warning", item)) return;
        if (!confirmWarning && seen(activity, "popup", item)) { Toast.makeText(activity, title(item) + " aktif.", Toast.LENGTH_SHORT).show(); return; }
        mark(activity, kind, item);
        // Only one penalty popup is open at a time; the previous one is dismissed.
        Dialog old = alert.get(); if (old != null && old.isShowing()) old.dismiss();
        Dialog dialog = new Dialog(activity); String heading = confirmWarning ? RiderLanguage.t("Yönetim uyarısı") : title(item);
        LinearLayout panel = sheet(activity, dialog, heading);
        spaced(activity, panel, text(activity, RiderLanguage.t(confirmWarning ? "Yönetim tarafından bir uyarı aldınız." : "Aktif cezanız nedeniyle bu işlemi yapamazsınız."), 14, RiderStyle.theme(activity).ink, false), 8);
        ScrollView scroll = new ScrollView(activity); scroll.addView(redPanel(activity, item, false));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(dp(activity, 320), dp(activity, 245))));
        // The read button re-marks the warning and updates the bell and notifications sheet of the
        // foreground host if one is registered.
        spaced(activity, panel, button(activity, confirmWarning ? RiderLanguage.t("Uyarıyı Okudum") : "Tamam", () -> { if (confirmWarning) { mark(activity, "warning", item); MainActivity host = foreground.get(); if (host != null) { updateBell(host); refreshNotice(host); } } dialog.dismiss(); }), 12);
        spaced(activity, panel, button(activity, RiderLanguage.t("İtiraz Et"), () -> { dialog.dismiss(); appeal(activity, item); }), 8);
        alert = new WeakReference<>(dialog); RiderPanels.showPanel(activity, dialog, panel);
    }
    /**
     * Generic notice used when the server refused an action for a penalty but no matching penalty
     * details could be loaded.
     */
    private static void showUnavailable(Activity activity, String kind) {
        if (activity.isFinishing() || activity.isDestroyed()) return; Dialog dialog = new Dialog(activity);
        LinearLayout panel = sheet(activity, dialog, kindTitle(kind));
        spaced(activity, panel, text(activity, RiderLanguage.t("Oracle bu işlemi ceza nedeniyle reddetti. Ayrıntılar şu anda alınamadı. Bildirimler bölümünden yeniden kontrol edebilirsin."), 14, RiderStyle.theme(activity).ink, false), 8);
        spaced(activity, panel, button(activity, "Tamam", dialog::dismiss), 12);
        RiderPanels.showPanel(activity, dialog, panel);
    }
    private static void showEnded(MainActivity host, JSONObject item) {
        Dialog dialog = new Dialog(host); LinearLayout panel = sheet(host, dialog, RiderLanguage.t("Cezanız sona erdi"));
        spaced(host, panel, redPanel(host, item, true), 8); spaced(host, panel, button(host, "Tamam", dialog::dismiss), 12);
        alert = new WeakReference<>(dialog); RiderPanels.showPanel(host, dialog, panel);
    }
}
