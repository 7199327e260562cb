/*
 * Builds the profile extras shown on rider profiles (rank, profile music, mutual friends), the
 * music picker, reporting, data export and the role-gated management dialogs. Every server call
 * goes through request, which adds an operation and an action to a JSON payload and sends it to
 * the "rider-social-tools" endpoint. One shared MediaPlayer, held in static fields, plays search
 * previews, profile tracks and bio clips, and stopAudio tears it down. The rank cache, the music
 * cache and the player state are static and shared by every screen, and clearSession resets them.
 * Async callbacks compare a generation or sequence counter, or check that a view is still
 * attached, before they touch the UI.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; instances are blocked by the private constructor at the end of the
 * class.
 */
final class RiderSocialTools {
    /**
     * Main-thread handler, used to move OkHttp and worker-thread results back onto the UI thread
     * before they touch views.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Request code for the create-document intent started in exportProfile; onResult ignores
     * results that carry any other code.
     */
    private static final int EXPORT_REQUEST = 6721;
    /**
     * A cached music answer younger than this (one minute) is shown without asking the server
     * again.
     */
    private static final long MUSIC_FRESH_MS = 60_000L;

    /**
     * Uid that the rank cache belongs to; when ownRank sees a different uid, it resets the whole
     * session first.
     */
    private static String cachedUid;
    /**
     * Last check-in response, reused by ownRank for 60 seconds after rankTime.
     */
    private static JSONObject cachedRank;
    /**
     * elapsedRealtime value taken when cachedRank was stored; zero means there is nothing to
     * reuse.
     */
    private static long rankTime;
    /**
     * True while a check-in request is in flight, so later callers queue up instead of sending a
     * second request.
     */
    private static boolean checkInRunning;
    /**
     * Callbacks waiting on the in-flight check-in; they are all answered with the same result and
     * then the list is cleared.
     */
    private static final ArrayList<RiderPremiumApi.Result> rankWaiters = new ArrayList<>();
    /**
     * Last music response for each profile, keyed by musicKey(uid); musicTime holds the
     * elapsedRealtime stamp of the same entry.
     */
    private static final HashMap<String, JSONObject> musicCache = new HashMap<>();
    private static final HashMap<String, Long> musicTime = new HashMap<>();
    /**
     * Client used only for cover art: it does not follow redirects, so a cover URL must answer
     * directly, and each call is limited to 8 seconds in total.
     */
    private static final OkHttpClient COVER_HTTP = RiderHttpClient.builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();
    /**
     * The cache is sized by entry count, because sizeOf is not overridden, so at most 32 decoded
     * covers are kept, keyed by URL.
     */
    private static final LruCache<String, Bitmap> covers = new LruCache<>(32);

    /**
     * Adds the operation and action names to the caller's payload, which is changed in place. If
     * that fails, the callback gets a localized error and nothing is sent.
     */
    private static void request(String op, String action, JSONObject data,
            RiderPremiumApi.Result result) {
        try {
            data.put("operation", op);
            data.put("action", action);
        } catch (JSONException ignored) {
            result.accept(null, "İstek hazırlanamadı.");
            return;
        }
        RiderAccountApi.request("rider-social-tools", data, result);
    }

    /**
     * Builds a payload from key/value pairs written in order, for example args("targetUid", uid).
     */
    private static JSONObject args(Object... values) {
        return SocialApi.data(values);
    }

    /**
     * Runs the task on the view's message queue once the view is attached. Before attachment, a
     * one-shot listener waits for the attach event and then removes itself. Callers' network
     * callbacks check isAttachedToWindow and drop their result when it is false, so starting them
     * early would lose the answer.
     */
    private static void afterAttach(View view, Runnable run) {
        if (view.isAttachedToWindow()) view.post(run);
        else view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                v.post(run);
            }

            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Shared list row: child 0 is the icon and child 1 is the label column, with the title first
     * and the optional detail second. rankRow and compactProfileRow rely on this child order when
     * they cast and resize the children.
     */
    static LinearLayout row(MainActivity h, int icon, String title, String detail, Runnable click) {
        RiderStyle.Theme t = h.currentTheme();
        LinearLayout r = new LinearLayout(h);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(h.dp(8), h.dp(10), h.dp(8), h.dp(10));
        r.setMinimumHeight(h.dp(48));
        RiderNavIcon glyph = new RiderNavIcon(h, icon, t.accent);
        r.addView(glyph, new LinearLayout.LayoutParams(h.dp(25), h.dp(25)));
        LinearLayout labels = h.column(0, 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(h.dp(8));
        r.addView(labels, lp);
        TextView heading = h.polishedText(title, 14, t.ink, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(heading);
        // A null detail adds no second label, so the column has a single child; compactProfileRow
        // checks the child count for this reason.
        if (detail != null) {
            TextView sub = h.polishedText(detail, 12, t.muted, false);
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(sub);
        }
        // Only clickable rows become focusable and get a content description; rows without a click
        // stay plain display rows.
        if (click != null) {
            r.setOnClickListener(v -> click.run());
            r.setFocusable(true);
            r.setContentDescription(title);
        }
        return r;
    }

    /**
     * The danger flag switches both background colors and the text color from the accent set to
     * the danger set. The minimum height is kept at 48dp.
     */
    private static Button button(MainActivity h, String title, boolean danger, Runnable action) {
        RiderStyle.Theme t = h.currentTheme();
        Button b = h.polishedButton(title, danger ? t.dangerSoft : t.accentSoft,
                danger ? t.dangerSoft : t.accentSoft,
                danger ? t.danger : t.accent, action);
        b.setMinHeight(h.dp(48));
        return b;
    }

    /**
     * The panel's close action dismisses the given dialog, so every sheet built here closes its
     * own Dialog.
     */
    private static LinearLayout sheet(MainActivity h, Dialog d, String title) {
        LinearLayout p = RiderPanels.panel(h, title, d::dismiss);
        return p;
    }

    /**
     * Puts a bounded ScrollView into the sheet and returns the inner column, so callers add rows
     * to the column and not to the sheet.
     */
    private static LinearLayout scroll(MainActivity h, LinearLayout sheet, int height) {
        ScrollView s = RiderPanels.boundedScroll(h, height);
        LinearLayout rows = h.column(0, 5);
        s.addView(rows);
        sheet.addView(s, new LinearLayout.LayoutParams(-1, -2));
        return rows;
    }

    private static void add(LinearLayout p, View v) {
        p.addView(v, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Drops every per-account cache and stops any playback. Clearing checkInRunning and
     * rankWaiters means that a check-in reply still in flight finds a different cachedUid and is
     * ignored by ownRank.
     */
    static void clearSession() {
        cachedUid = null;
        cachedRank = null;
        rankTime = 0L;
        checkInRunning = false;
        rankWaiters.clear();
        musicCache.clear();
        musicTime.clear();
        stopAudio();
    }

    /**
     * Gives the signed-in user's rank to the callback, from the cache or from one shared check-in
     * request.
     */
    private static void ownRank(MainActivity h, RiderPremiumApi.Result callback) {
        String uid = h.myUid();
        // With no signed-in uid the method returns without ever calling the callback.
        if (uid == null) return;
        // Switching accounts wipes the session, including music caches and audio, before the new
        // uid is recorded.
        if (!Objects.equals(cachedUid, uid)) {
            clearSession();
            cachedUid = uid;
        }
        // Example: a rank stored 45 seconds ago is answered from memory at once; at 60 seconds or
        // later a new check-in is made.
        if (cachedRank != null
                && SystemClock.elapsedRealtime() - rankTime < 60_000L) {
            callback.accept(cachedRank, null);
            return;
        }
        // Concurrent callers wait for the single check-in request in flight.
        rankWaiters.add(callback);
        // The callback is already queued, so a second caller during a running check-in only waits
        // for the shared reply.
        if (checkInRunning) return;
        checkInRunning = true;
        request("achievements", "check-in", args("targetUid", uid), (d, e) -> {
            // If the account changed while the request was out, the reply belongs to the old
            // session and is discarded. The new session's flag was already reset by clearSession.
            if (!Objects.equals(uid, cachedUid)) return;
            checkInRunning = false;
            // Failures are not cached, so the next call retries, but the waiting callbacks still
            // receive the error.
            if (e == null && d != null) {
                cachedRank = d;
                rankTime = SystemClock.elapsedRealtime();
            }
            // The waiters are copied and the list is cleared before any of them runs, so a
            // callback that calls ownRank again is queued for a new request and not lost.
            ArrayList<RiderPremiumApi.Result> listeners =
                    new ArrayList<>(rankWaiters);
            rankWaiters.clear();
            for (RiderPremiumApi.Result listener : listeners) listener.accept(d, e);
        });
    }

    /**
     * Starts or joins a check-in for the signed-in user and ignores the result; it also refreshes
     * the cached rank.
     */
    static void checkIn(MainActivity h) {
        ownRank(h, (d, e) -> {});
    }

    /**
     * Swaps the single child of a placeholder slot; every async section updates its slot through
     * this method.
     */
    private static void replace(LinearLayout slot, View child) {
        slot.removeAllViews();
        slot.addView(child, new LinearLayout.LayoutParams(-1, -2));
    }

    static void addProfile(MainActivity h, LinearLayout parent, String uid, boolean own) {
        addProfile(h, parent, uid, own, null, null);
    }

    /**
     * Adds a profile block whose rank and music cards sit side by side. When likes is given, a
     * stats strip holds likes, mutual friends and join date. Otherwise, visitors get a
     * mutual-friends row. Each card first shows a loading row and is filled by network callbacks
     * once the section is attached.
     */
    static void addProfile(MainActivity h, LinearLayout parent, String uid,
            boolean own, TextView likes, String joined) {
        LinearLayout section = h.column(0, 0);
        LinearLayout.LayoutParams sectionSize = new LinearLayout.LayoutParams(-1, -2);
        sectionSize.topMargin = h.dp(8);
        parent.addView(section, sectionSize);
        LinearLayout pair = new LinearLayout(h);
        pair.setOrientation(LinearLayout.HORIZONTAL);
        pair.setBaselineAligned(false);
        add(section, pair);
        LinearLayout progress = h.column(0, 0);
        progress.setMinimumHeight(h.dp(44));
        progress.setGravity(Gravity.CENTER_VERTICAL);
        progress.setBackground(RiderStyle.rounded(h, h.currentTheme().surface, 14));
        pair.addView(progress, new LinearLayout.LayoutParams(0, -1, 1f));
        LinearLayout music = h.column(0, 0);
        music.setMinimumHeight(h.dp(55));
        music.setGravity(Gravity.CENTER_VERTICAL);
        music.setBackground(RiderStyle.rounded(h, h.currentTheme().surface, 14));
        LinearLayout.LayoutParams musicSize = new LinearLayout.LayoutParams(0, -1, 1f);
        musicSize.setMarginStart(h.dp(6));
        pair.addView(music, musicSize);
        replace(progress, row(h, 40, "Seviye",
                RiderLanguage.t("Yükleniyor…"), null));
        replace(music, row(h, 12, RiderLanguage.t("Profil Müziği"),
                RiderLanguage.t("Yükleniyor…"), null));
        LinearLayout common = h.column(0, 0);
        // A visitor is someone looking at another user's profile; the own flag or a matching
        // signed-in uid counts as the owner, and owners never load mutual friends.
        boolean visitor = !(own || Objects.equals(h.myUid(), uid));
        // With a likes view, the mutual count goes into a compact stat cell in the strip. Without
        // one, it becomes a full-width row under the cards.
        if (likes != null) {
            LinearLayout stats = new LinearLayout(h);
            stats.setGravity(Gravity.CENTER_VERTICAL);
            stats.setBackground(RiderStyle.rounded(h, h.currentTheme().surface, 14));
            LinearLayout.LayoutParams statsSize = new LinearLayout.LayoutParams(-1, -2);
            statsSize.topMargin = h.dp(12);
            section.addView(stats, statsSize);
            likes.setGravity(Gravity.CENTER);
            likes.setTextSize(12);
            stats.addView(likes, new LinearLayout.LayoutParams(0, h.dp(56), 1));
            if (visitor) {
                stats.addView(common, new LinearLayout.LayoutParams(0, h.dp(56), 1));
                replace(common, stat(h, "…", "Ortak arkadaş", null));
            }
            if (joined != null) {
                TextView date = stat(h, joined, "Katılım", null);
                stats.addView(date, new LinearLayout.LayoutParams(0, h.dp(56), 1));
            }
        } else if (visitor) {
            section.addView(common, new LinearLayout.LayoutParams(-1, h.dp(48)));
            replace(common, row(h, 3, RiderLanguage.t("Ortak arkadaşlar"),
                    RiderLanguage.t("Yükleniyor…"), null));
        }
        // Shows the cached own rank at once when it belongs to this uid; the attach callback below
        // still calls ownRank, which answers from cache while the entry is fresh.
        if (own && Objects.equals(cachedUid, uid) && cachedRank != null) {
            replace(progress, rankRow(h, cachedRank, () -> showAchievements(h, cachedRank)));
        }
        // All network work waits for attachment, because every callback below returns early when
        // its view is detached.
        afterAttach(section, () -> {
            RiderPremiumApi.Result rankResult = (d, e) -> {
                if (!section.isAttachedToWindow()) return;
                // The owner gets the detailed rank row with the XP figures. Other users get a
                // plain row with the rank name and level, using level 1 when it is missing. Errors
                // show a retry hint without a click action.
                replace(progress, e == null && d != null ? (own ? rankRow(h, d,
                        () -> showAchievements(h, d))
                        : row(h, rankIcon(d.optInt("level", 1)),
                                RiderLanguage.t(d.optString("rank")) + " · " + RiderLanguage.t("Seviye") + " " + d.optInt("level", 1),
                                "Başarılar ve seviyeler", () -> showAchievements(h, d)))
                        : row(h, 40, "Seviye", "Tekrar açıp dene", null));
            };
            // The own rank uses the shared check-in path; another user's rank is a separate "get"
            // request each time.
            if (own) ownRank(h, rankResult);
            else request("achievements", "get", args("targetUid", uid), rankResult);
            loadMusic(h, music, uid, own);
            // Mutual friends are fetched only for visitors; the reply replaces the placeholder in
            // common.
            if (visitor) request("mutual", "list", args("targetUid", uid), (d, e) -> {
                if (!common.isAttachedToWindow()) return;
                JSONArray people = d == null ? null : d.optJSONArray("items");
                View view;
                // A failed request or a missing items array shows a dash in the stat cell, or a
                // failure row in the full-width layout.
                if (e != null || people == null) view = likes != null
                        ? stat(h, "—", "Ortak arkadaş", null)
                        : row(h, 3, "Ortak arkadaşlar", "Yüklenemedi", null);
                else if (likes != null) view = stat(h, String.valueOf(people.length())
                        + (d.optBoolean("limited") ? "+" : ""), "Ortak arkadaş",
                        () -> showMutual(h, people));
                else view = row(h, 3, RiderLanguage.t("Ortak arkadaşlar · ") + people.length()
                        + (d.optBoolean("limited") ? RiderLanguage.t(" (sınırlı liste)") : ""), null, () -> showMutual(h, people));
                replace(common, view);
            });
        });
    }

    /**
     * Two-line cell, value on top and label under it. A click makes it focusable but does not set
     * a content description.
     */
    private static TextView stat(MainActivity h, String value, String label, Runnable click) {
        TextView t = h.polishedText(value + "\n" + label, 12, h.currentTheme().ink, true);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(3);
        if (click != null) {
            t.setOnClickListener(v -> click.run());
            t.setFocusable(true);
        }
        return t;
    }

    /**
     * Picks an icon from the level: 100 and up gives 45, 75–99 gives 44, 50–74 gives 40, 25–49
     * gives 44 and anything lower gives 43. For example, level 60 gives 40.
     */
    private static int rankIcon(int level) {
        return level >= 100 ? 45 : level >= 75 ? 44 : level >= 50 ? 40 : level >= 25 ? 44 : 43;
    }

    /**
     * Builds the owner's rank row: rank and level as title, current XP and the XP still needed as
     * detail, then recolors the icon by level and shrinks the row.
     */
    private static LinearLayout rankRow(MainActivity h, JSONObject d, Runnable click) {
        int level = d.optInt("level", 1);
        // Colors use the same thresholds as rankIcon plus an extra step at 10, so levels 10–24 get
        // their own color while keeping the lowest icon.
        int ink = level >= 100 ? -4381107 : level >= 75 ? -15099795
                : level >= 50 ? -4355296 : level >= 25 ? -8153163
                : level >= 10 ? -4752571 : -7760737;
        int icon = rankIcon(level);
        LinearLayout r = row(h, icon, RiderLanguage.t(d.optString("rank")) + " · " + RiderLanguage.t("Seviye") + " " + level,
                d.optInt("xp") + " XP · " + RiderLanguage.t("Kalan:") + " " + d.optInt("next")
                        + " XP", click);
        ((RiderNavIcon) r.getChildAt(0)).setInkColor(ink);
        compactProfileRow(h, r);
        return r;
    }

    /**
     * Shrinks a row built by row() to fit half-width profile cards. It casts child 1 to the label
     * column and its first child to a TextView, so it only works on rows from row().
     */
    private static void compactProfileRow(MainActivity h, LinearLayout r) {
        r.setPadding(h.dp(6), h.dp(4), h.dp(6), h.dp(4));
        r.setMinimumHeight(h.dp(42));
        r.getChildAt(0).setLayoutParams(
                new LinearLayout.LayoutParams(h.dp(20), h.dp(20)));
        LinearLayout labels = (LinearLayout) r.getChildAt(1);
        labels.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) labels.getLayoutParams();
        lp.setMarginStart(h.dp(4));
        labels.setLayoutParams(lp);
        ((TextView) labels.getChildAt(0)).setTextSize(12);
        // A row built without a detail has one label only, so the detail size is applied only when
        // a second child exists.
        if (labels.getChildCount() > 1) {
            ((TextView) labels.getChildAt(1)).setTextSize(10);
        }
    }

    /**
     * Opens a read-only sheet: the rank row, a progress bar, fixed XP rules, badge states derived
     * from the "badges" array, and the rank table.
     */
    private static void showAchievements(MainActivity h, JSONObject d) {
        Dialog dialog = new Dialog(h);
        LinearLayout p = sheet(h, dialog, RiderLanguage.t("Başarılar ve Seviyeler"));
        // Height is the pixel height divided by h.dp(1), minus 150, clamped to 240–500. For
        // example, 2400px with h.dp(1)=3 gives 800-150=650, so 500 is used.
        LinearLayout content = scroll(h, p, Math.min(500, Math.max(240,
                h.getResources().getDisplayMetrics().heightPixels / h.dp(1) - 150)));
        add(content, rankRow(h, d, null));
        ProgressBar bar = new ProgressBar(h, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar runs 0–100 and shows 100 minus the XP still needed; next=30 fills 70, and a
        // missing "next" defaults to 100, which gives an empty bar.
        bar.setProgress(100 - d.optInt("next", 100));
        bar.setProgressTintList(ColorStateList.valueOf(h.currentTheme().accent));
        add(content, bar);
        add(content, h.polishedText("Sonraki seviye: " + d.optInt("next")
                + RiderLanguage.t(" XP · Aktif gün: ") + d.optInt("days"), 13, h.currentTheme().muted, false));
        add(content, h.polishedText(RiderLanguage.t("Nasıl XP kazanılır?"), 17, h.currentTheme().ink, true));
        String[] rules = {"Günlük giriş: +10 XP (UTC gününde bir kez)",
                "Profili tamamla: +50 XP (bir kez; ad, Rider ID, biyografi ve fotoğraf)",
                "30 günlük üyelik: +100 XP", "90 günlük üyelik: +300 XP",
                "365 günlük üyelik: +1.000 XP",
                "Her 100 XP = 1 seviye. Üyelik ödülleri birikimlidir."};
        for (String rule : rules) add(content, h.polishedText(rule, 13, h.currentTheme().ink, false));
        add(content, h.polishedText(RiderLanguage.t("Görüşme XP’si henüz etkin değil."),
                12, h.currentTheme().muted, false));
        add(content, h.polishedText(RiderLanguage.t("Başarı rozetleri"), 17,
                h.currentTheme().ink, true));
        // Badges count as earned when the server's array contains the exact display name in names;
        // any other string has no effect on the list.
        JSONArray badges = d.optJSONArray("badges");
        HashSet<String> earned = new HashSet<>();
        if (badges != null) for (int i = 0; i < badges.length(); i++)
            earned.add(badges.optString(i));
        String[] names = {"Profil tamamlandı", "30 günlük üye", "90 günlük üye",
                "365 günlük üye", "Kurucu"};
        String[] conditions = {"Ad, Rider ID, biyografi ve profil fotoğrafını tamamla.",
                "30 günlük üyelik", "90 günlük üyelik", "365 günlük üyelik",
                "Mevcut sistemde kurucu hesabına özel."};
        // names and conditions are parallel arrays of five entries each; locked badges get icon 10
        // and the muted color.
        for (int i = 0; i < names.length; i++) {
            boolean ok = earned.contains(names[i]);
            LinearLayout r = row(h, ok ? 32 : 10, names[i],
                    conditions[i] + (ok ? RiderLanguage.t(" · Kazanıldı") : " · Kilitli"), null);
            if (!ok) ((RiderNavIcon) r.getChildAt(0)).setInkColor(h.currentTheme().muted);
            add(content, r);
        }
        add(content, h.polishedText(RiderLanguage.t("Rütbeler"), 17,
                h.currentTheme().ink, true));
        String[] ranks = {"Yeni Üye · 1–9 · 0 XP", "Rider · 10–24 · 900 XP",
                "Elite Rider · 25–49 · 2.400 XP", "Master Rider · 50–74 · 4.900 XP",
                "Legendary Rider · 75–99 · 7.400 XP", "Immortal Rider · 100+ · 9.900 XP"};
        // Parallel to ranks: one icon per rank line, in the same order.
        int[] icons = {43, 43, 44, 40, 44, 45};
        for (int i = 0; i < ranks.length; i++)
            add(content, row(h, icons[i], ranks[i], null, null));
        RiderPanels.showPanel(h, dialog, p);
    }

    /**
     * Lists mutual friends; tapping a person closes this sheet before opening their profile, so
     * dialogs do not stack.
     */
    private static void showMutual(MainActivity h, JSONArray items) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Ortak Arkadaşlar");
        // Height grows 54 per person and is clamped to 70–360; three people give 162, and an empty
        // list gives 70 with an explanatory line.
        LinearLayout list = scroll(h, p, Math.min(360, Math.max(70, items.length() * 54)));
        if (items.length() == 0) add(list, h.polishedText(RiderLanguage.t("Ortak arkadaş yok."), 14,
                h.currentTheme().muted, false));
        for (int i = 0; i < items.length(); i++) {
            JSONObject person = items.optJSONObject(i);
            // Entries that are not objects are skipped without a row.
            if (person != null) add(list, row(h, 4, person.optString("name"),
                    null, () -> { d.dismiss(); h.showMemberProfile(person.optString("uid")); }));
        }
        RiderPanels.showPanel(h, d, p);
    }

    /**
     * Cache key for one profile's music; every cache read and write goes through it, so changing
     * the key here changes all of them.
     */
    private static String musicKey(String uid) { return uid; }

    /**
     * Drops the cached entry first, so loadMusic cannot show the old answer or skip the request as
     * fresh.
     */
    private static void reloadMusic(MainActivity h, LinearLayout panel, String uid, boolean own) {
        musicCache.remove(musicKey(uid));
        musicTime.remove(musicKey(uid));
        loadMusic(h, panel, uid, own);
    }

    /**
     * Shows cached music at once and, unless the entry is under a minute old, asks the server
     * again. The panel is redrawn only when the answer changed.
     */
    private static void loadMusic(MainActivity h, LinearLayout panel, String uid, boolean own) {
        String key = musicKey(uid);
        JSONObject cached = musicCache.get(key);
        // A cached entry with a missing timestamp is shown but always refetched.
        if (cached != null) {
            renderMusic(h, panel, uid, own, cached);
            Long at = musicTime.get(key);
            if (at != null && SystemClock.elapsedRealtime() - at < MUSIC_FRESH_MS) return;
        }
        // The reply is dropped if the panel was detached in the meantime, and then it is not
        // cached either.
        request("music", "get", args("targetUid", uid), (d, e) -> {
            if (!panel.isAttachedToWindow()) return;
            if (e == null && d != null) {
                musicCache.put(key, d);
                musicTime.put(key, SystemClock.elapsedRealtime());
                // Comparing JSON strings avoids rebuilding the row, which would reset a play or
                // pause state, when the server returns the same data.
                if (cached == null || !cached.toString().equals(d.toString()))
                    renderMusic(h, panel, uid, own, d);
            } else if (cached == null) replace(panel, row(h, 12, RiderLanguage.t("Profil Müziği"),
                    "Tekrar dene", () -> reloadMusic(h, panel, uid, own)));
        });
    }

    private static void renderMusic(MainActivity h, LinearLayout panel, String uid, boolean own, JSONObject d) {
        JSONObject track = d.optJSONObject("track");
        // With no track, the owner gets a picker entry behind the premium gate and visitors get a
        // plain "no music" row.
        if (track == null) {
            replace(panel, row(h, 12, "Profil Müziği",
                    RiderLanguage.t(own ? "Premium · Müzik seç" : "Müzik eklenmemiş"),
                    own ? () -> h.openPremiumFeature(() -> musicPicker(h,
                    () -> reloadMusic(h, panel, uid, true), d.optBoolean("hasSelection")
                    || track != null)) : null));
            return;
        }
        LinearLayout row = row(h, 18, track.optString("title"),
                track.optString("artist"), null);
        // An artwork URL adds a 36dp cover that loads asynchronously; tapping it opens the credit
        // sheet and not playback.
        if (!track.optString("artwork").isEmpty()) {
            ImageView art = new ImageView(h);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setBackground(RiderStyle.rounded(h, h.currentTheme().accentSoft, 8));
            art.setClipToOutline(true);
            row.addView(art, new LinearLayout.LayoutParams(h.dp(36), h.dp(36)));
            cover(h, art, track.optString("artwork"));
            art.setContentDescription(RiderLanguage.t("Şarkı bilgileri ve kaynak"));
            art.setOnClickListener(v -> showTrackCredit(h, track));
        }
        row.setFocusable(true);
        row.setContentDescription(RiderLanguage.t("Profil müziğini oynat"));
        // Tapping the row either toggles the player that is already attached to this row, or
        // fetches a fresh stream and starts a new player.
        row.setOnClickListener(v -> {
            // Same row and a live player: pause or resume in place without a new request.
            if (anchor == row && audio != null) {
                // Taps are ignored until prepareAsync finishes, because start and pause are not
                // valid before the prepared state.
                if (!prepared) return;
                try {
                    String toggleLabel;
                    if (audio.isPlaying()) {
                        audio.pause();
                        if (playingGlyph != null) playingGlyph.setIcon(18);
                        toggleLabel = "Profil müziğini devam ettir";
                    } else {
                        audio.start();
                        if (playingGlyph != null) playingGlyph.setIcon(19);
                        toggleLabel = "Profil müziğini duraklat";
                    }
                    row.setContentDescription(RiderLanguage.t(toggleLabel));
                } catch (IllegalStateException ignored) {
                }
                return;
            }
            // Any other playback is stopped first, and the generation value after the stop is
            // captured as this tap's ticket.
            stopAudio();
            int ticket = generation;
            // Fetch a fresh stream URL; the track may have changed since rendering.
            request("music", "get", args("targetUid", uid), (fresh, error) -> {
                // A later stop or tap bumps generation, so an old reply cannot start audio. It is
                // also dropped if the row or the screen went away.
                if (ticket != generation || !row.isAttachedToWindow() || !h.isScreenResumed()) return;
                JSONObject t = fresh == null ? null : fresh.optJSONObject("track");
                // If the server's track id no longer matches the one drawn, the user is told and
                // the panel reloads instead of playing a different song.
                if (error != null || t == null || !Objects.equals(track.optString("id"), t.optString("id"))) {
                    h.message(error != null ? error : RiderLanguage.t("Profil müziği artık kullanılabilir değil."));
                    reloadMusic(h, panel, uid, own);
                    return;
                }
                // Passing no label means play does not change any text; the glyph and description
                // are updated below only if play actually attached to this row.
                play(h, row, t.optString("url"), null, null);
                // play can refuse, for example during a call, and leave anchor unset. In that case
                // the icon keeps its play state.
                if (anchor == row && row.getChildAt(0) instanceof RiderNavIcon) {
                    playingGlyph = (RiderNavIcon) row.getChildAt(0);
                    playingGlyph.setIcon(19);
                    row.setContentDescription(RiderLanguage.t("Profil müziğini duraklat"));
                }
            });
        });
        // Visitors long-press for the credits; the owner's long-press opens the picker instead.
        if (!own) row.setOnLongClickListener(v -> {
            showTrackCredit(h, track);
            return true;
        });
        // The owner's row is compacted and wrapped with a "change music" link under it; both the
        // link and a long-press open the premium-gated picker.
        if (own) {
            compactProfileRow(h, row);
            row.setOnLongClickListener(v -> {
                h.openPremiumFeature(() -> musicPicker(h,
                        () -> reloadMusic(h, panel, uid, true),
                        d.optBoolean("hasSelection") || track != null));
                return true;
            });
            LinearLayout box = h.column(0, 0);
            box.addView(row, new LinearLayout.LayoutParams(-1, -2));
            TextView manage = h.polishedText(RiderLanguage.t("Müziği değiştir"), 11,
                    h.currentTheme().accent, true);
            manage.setGravity(Gravity.CENTER);
            manage.setOnClickListener(v -> h.openPremiumFeature(() -> musicPicker(h,
                    () -> reloadMusic(h, panel, uid, true),
                    d.optBoolean("hasSelection") || track != null)));
            manage.setText(RiderLanguage.t("Müziği değiştir"));
            manage.setContentDescription(RiderLanguage.t("Müziği değiştir"));
            box.addView(manage, new LinearLayout.LayoutParams(-1, h.dp(36)));
            replace(panel, box);
        }
        else replace(panel, row);
    }

    /**
     * Loads cover art into an ImageView through the size-limited client and the LRU cache.
     * Failures leave the image empty without any message.
     */
    private static void cover(MainActivity h, ImageView image, String url) {
        // Only https URLs are fetched; anything else, including null or empty, leaves the image
        // unset.
        if (url == null || !url.startsWith("https://")) return;
        // A cache hit is applied at once on the calling thread.
        Bitmap cached = covers.get(url);
        if (cached != null) { image.setImageBitmap(cached); return; }
        try {
            COVER_HTTP.newCall(new Request.Builder().url(url).build())
                    .enqueue(new Callback() {
                        public void onFailure(Call c, IOException e) {}
                        public void onResponse(Call c, Response res) {
                            try (Response response = res) {
                                // Error statuses and empty bodies are ignored; the
                                // try-with-resources closes the response on every path.
                                if (!response.isSuccessful() || response.body() == null) return;
                                BufferedSource src = response.body().source();
                                // Reject covers larger than 1 MiB.
                                src.request(1024 * 1024 + 1L);
                                // request buffers at most 1 MiB + 1 byte, so more than 1,048,576
                                // buffered bytes means the body is too large. A 1,048,577-byte
                                // cover is rejected without reading the rest.
                                if (src.getBuffer().size() > 1024 * 1024) return;
                                byte[] bytes = src.readByteArray();
                                BitmapFactory.Options o = new BitmapFactory.Options();
                                o.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
                                // The bounds-only decode reads the size without allocating pixels;
                                // a non-image gives no positive size and stops here.
                                if (o.outWidth <= 0 || o.outHeight <= 0) return;
                                // Downsamples toward a 160px longest side: 640x480 gives 4.
                                // BitmapFactory rounds other values down to a power of two, so
                                // 1000px gives 6, which is treated as 4.
                                o.inSampleSize = Math.max(1,
                                        Math.max(o.outWidth, o.outHeight) / 160);
                                o.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                        bytes.length, o);
                                if (bitmap == null) return;
                                // The bitmap is cached even if the target view has gone, so a
                                // later cover() with the same URL is served from memory.
                                covers.put(url, bitmap);
                                // The view is updated on the main thread, and only if it is still
                                // attached.
                                UI.post(() -> { if (image.isAttachedToWindow()) image.setImageBitmap(bitmap); });
                            } catch (Exception ignored) {}
                        }
                    });
        } catch (Exception ignored) {}
    }

    private static void showTrackCredit(MainActivity h, JSONObject track) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t("Müzik Bilgileri"));
        add(p, h.polishedText(track.optString("title") + " · " + track.optString("artist"),
                15, h.currentTheme().ink, true));
        add(p, h.polishedText("Kaynak: Audius · Lisans: "
                + track.optString("license", RiderLanguage.t("Belirtilmemiş")), 13, h.currentTheme().muted, false));
        if (!track.optString("copyright").isEmpty())
            add(p, h.polishedText(track.optString("copyright"), 12, h.currentTheme().muted, false));
        String source = track.optString("source");
        // Source URLs that start with anything else get no button, so arbitrary links from track
        // data are never opened.
        if (source.startsWith("https://audius.co/") || source.startsWith("https://api.audius.co/v1/tracks/"))
            add(p, button(h, RiderLanguage.t("Audius’ta Gör"), false, () -> openSource(h, source)));
        add(p, button(h, RiderLanguage.t("Audius Açık Müzik Lisansı"), false,
                () -> openSource(h, "https://openaudiofoundation.org/open-music-license.pdf")));
        RiderPanels.showPanel(h, d, p);
    }

    /**
     * Opens the URL in an external app; a missing handler or any other failure shows a message
     * instead of crashing.
     */
    private static void openSource(MainActivity h, String url) {
        try { h.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { h.message("Bağlantı açılamadı."); }
    }

    private static void searchMusic(MainActivity h, String term, RiderPremiumApi.Result callback) {
        searchMusic(h, term, callback, 0);
    }

    /**
     * Searches Audius directly. On failure it retries once (attempt 1) and then asks the server's
     * catalog; the catalog error is prefixed with an Audius failure note. If the call cannot even
     * be built, it goes straight to the catalog with no prefix.
     */
    private static void searchMusic(MainActivity h, String term,
            RiderPremiumApi.Result callback, int attempt) {
        try {
            Call call = RoomMusic.audiusSearch(h.audiusHttp(), term);
            call.enqueue(new Callback() {
                // Retry Audius once, then fall back to the server catalog.
                private void failed() {
                    // Retry and fallback are posted to the main thread because failed() runs on an
                    // OkHttp thread.
                    UI.post(() -> { if (attempt == 0) searchMusic(h, term, callback, 1);
                        else request("music", "catalog", args("query", term),
                                (data, error) -> callback.accept(data, error == null ? null
                                        : RiderLanguage.t("Audius bağlantısı başarısız: ") + error)); });
                }
                public void onFailure(Call c, IOException e) {
                    failed();
                }

                public void onResponse(Call c, Response res) {
                    try (Response response = res) {
                        // Non-2xx statuses, missing bodies, a missing "data" array and any parse
                        // exception all count as failures and take the retry or fallback path.
                        if (!response.isSuccessful() || response.body() == null) { failed(); return; }
                        JSONArray raw = new JSONObject(response.body().string()).optJSONArray("data");
                        if (raw == null) { failed(); return; }
                        JSONArray items = new JSONArray();
                        for (int i = 0; i < raw.length(); i++) {
                            JSONObject t = raw.optJSONObject(i);
                            if (t == null) continue;
                            String id = t.optString("id");
                            // Ids must be 1–80 letters, digits, '_' or '-'; anything else is
                            // skipped because the id is used to build the source URL and the
                            // stored "audius-" id.
                            if (!id.matches("[A-Za-z0-9_-]{1,80}")) continue;
                            JSONObject access = t.optJSONObject("access");
                            JSONObject user = t.optJSONObject("user");
                            JSONObject artwork = t.optJSONObject("artwork");
                            // Tracks that are not streamable, unlisted, scheduled, stream-gated or
                            // have access.stream=false are dropped. access.stream is checked only
                            // when present.
                            if (!t.optBoolean("is_streamable") || t.optBoolean("is_unlisted")
                                    || t.optBoolean("is_scheduled_release")
                                    || t.optBoolean("is_stream_gated")
                                    || (access != null && access.has("stream")
                                    && !access.optBoolean("stream"))) continue;
                            String title = t.optString("title", "").trim();
                            if (title.isEmpty()) continue;
                            String licence = t.optString("license", "");
                            // A null or empty license is shown as the Open Music License label.
                            if (t.isNull("license") || licence.isEmpty())
                                licence = "Audius Open Music License";
                            // Each track is reduced to the fields the picker and credit sheet
                            // read. The 150x150 artwork is preferred and 480x480 used when it is
                            // missing.
                            items.put(args("id", "audius-" + id, "title", title,
                                    "artist", user == null ? "" : user.optString("name"),
                                    "artwork", artwork == null ? ""
                                            : artwork.optString("150x150", artwork.optString("480x480")),
                                    "source", "https://api.audius.co/v1/tracks/" + id,
                                    "license", licence,
                                    "copyright", t.isNull("copyright_line") ? "" : t.optString("copyright_line", "")));
                        }
                        // rawCount lets the picker tell "nothing matched" from "matches existed
                        // but all were filtered"; filteredCount is raw minus kept, for example 10
                        // raw and 7 kept gives 3.
                        JSONObject result = args("items", items, "rawCount", raw.length(),
                                "filteredCount", raw.length() - items.length());
                        UI.post(() -> callback.accept(result, null));
                    } catch (Exception e) {
                        failed();
                    }
                }
            });
        } catch (Exception e) {
            // Building the call threw, so the catalog is used directly and its error passes
            // through unchanged.
            request("music", "catalog", args("query", term), callback);
        }
    }

    /**
     * Search dialog. Each result has a preview button and a save button, and hasTrack adds a
     * remove button. Saving or removing closes the dialog and runs refresh, so the profile panel
     * reloads.
     */
    private static void musicPicker(MainActivity h, Runnable refresh, boolean hasTrack) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Profil Müziği · Audius");
        final TextView state = h.polishedText(RiderLanguage.t("Şarkı veya sanatçı adıyla ara."), 13, h.currentTheme().muted, false);
        LinearLayout searchRow = new LinearLayout(h);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText search = new EditText(h);
        search.setSingleLine();
        search.setHint(RiderLanguage.t("Şarkı veya sanatçı"));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        RiderStyle.field(search);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, h.dp(48), 1));
        add(p, searchRow);
        add(p, state);
        ScrollView scroll = new ScrollView(h);
        LinearLayout list = h.column(0, 4);
        scroll.addView(list);
        p.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        scroll.setVisibility(View.GONE);
        // Incremented per search and on dismiss so stale responses are ignored.
        final int[] sequence = new int[1];
        // Blocks a second "set" request while one is in flight, across every result's save button.
        final boolean[] saving = new boolean[1];
        Runnable load = () -> {
            String term = search.getText().toString().trim();
            // Terms shorter than two characters show a field error and send nothing.
            if (term.length() < 2) { search.setError("En az iki karakter yaz."); return; }
            stopAudio();
            // Each search takes a new ticket, so replies and preview callbacks from an older
            // search are ignored once the user searches again.
            int ticket = ++sequence[0];
            state.setText(RiderLanguage.t("Audius’ta aranıyor…"));
            list.removeAllViews();
            scroll.setVisibility(View.GONE);
            ((InputMethodManager) h.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            searchMusic(h, term, (res, e) -> {
                // Results are dropped if the dialog closed or a newer search started; dismissing
                // also bumps sequence.
                if (!d.isShowing() || ticket != sequence[0]) return;
                JSONArray tracks = res == null ? null : res.optJSONArray("items");
                // The status line shows the error if any, then a read failure, then one of two
                // empty messages chosen by rawCount, then the usage hint.
                state.setText(e != null ? e : RiderLanguage.t(tracks == null ? "Audius yanıtı okunamadı." :
                        tracks.length() == 0 ? (res.optInt("rawCount") > 0
                                ? "Parçalar bulundu ancak erişim koşulları uygun değil."
                                : "Audius’ta eşleşen parça bulunamadı.") :
                        "Dinle veya profile ekle. Kullanım izni sunucuda doğrulanır."));
                // Empty or unreadable results keep the list hidden.
                if (tracks == null || tracks.length() == 0) return;
                scroll.setVisibility(View.VISIBLE);
                // The height is reset to wrap-content so the list resizes to the new results.
                scroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                scroll.requestLayout();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.optJSONObject(i);
                    if (t == null) continue;
                    LinearLayout item = h.column(3, 3);
                    LinearLayout info = new LinearLayout(h);
                    info.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView art = new ImageView(h);
                    art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    art.setBackground(RiderStyle.rounded(h, h.currentTheme().accentSoft, 8));
                    art.setClipToOutline(true);
                    info.addView(art, new LinearLayout.LayoutParams(h.dp(44), h.dp(44)));
                    cover(h, art, t.optString("artwork"));
                    LinearLayout titleBox = h.column(8, 0);
                    TextView name = h.polishedText(t.optString("title"), 14, h.currentTheme().ink, true);
                    name.setMaxLines(2);
                    titleBox.addView(name);
                    titleBox.addView(h.polishedText(t.optString("artist"), 12,
                            h.currentTheme().muted, false));
                    info.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
                    TextView credits = h.polishedText("Audius", 12,
                            h.currentTheme().accent, true);
                    credits.setGravity(Gravity.CENTER);
                    credits.setOnClickListener(v -> showTrackCredit(h, t));
                    info.addView(credits, new LinearLayout.LayoutParams(h.dp(52), h.dp(48)));
                    add(item, info);
                    LinearLayout buttons = new LinearLayout(h);
                    Button preview = button(h, "Dinle", false, () -> {});
                    preview.setOnClickListener(v -> {
                        // A second tap on the active preview button stops it instead of
                        // restarting.
                        if (anchor == preview && audio != null) { stopAudio(); return; }
                        stopAudio();
                        // token captures generation after the stop, so any later stop or play
                        // cancels this preview's start.
                        int token = generation;
                        request("music", "preview", args("trackId", t.optString("id")), (out, err) -> {
                            // A preview starts only if the dialog is still open, no audio change
                            // happened since the tap, and the search it belongs to is still
                            // current.
                            if (!d.isShowing() || generation != token || ticket != sequence[0]) return;
                            JSONObject track = out == null ? null : out.optJSONObject("track");
                            if (err != null || track == null) {
                                state.setText(err != null ? err : RiderLanguage.t("Parça oynatılamadı."));
                                return;
                            }
                            // The preview button is both the anchor and the label, so its text
                            // switches to "Durdur" while playing and is restored by stopAudio.
                            play(h, preview, track.optString("url"), null, preview);
                        });
                    });
                    buttons.addView(preview, new LinearLayout.LayoutParams(0, h.dp(48), 1));
                    Button choose = button(h, "Profile Ekle", false, () -> {
                        // saving is cleared in the reply before the dialog check, so the lock is
                        // released even when the dialog was closed meanwhile.
                        if (saving[0]) return;
                        saving[0] = true;
                        request("music", "set", args("trackId", t.optString("id")), (saved, error) -> {
                            saving[0] = false;
                            if (!d.isShowing()) return;
                            if (error != null) { state.setText(error); return; }
                            stopAudio(); d.dismiss(); refresh.run();
                        });
                    });
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, h.dp(48), 1);
                    bp.leftMargin = h.dp(8);
                    buttons.addView(choose, bp);
                    add(item, buttons);
                    add(list, item);
                }
            });
        };
        Button searchButton = button(h, "Ara", false, load);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(h.dp(74), h.dp(48));
        sp.leftMargin = h.dp(8); searchRow.addView(searchButton, sp);
        search.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) { load.run(); return true; } return false;
        });
        // The remove button appears only when the caller says a track exists; success stops audio,
        // closes the dialog and refreshes the profile.
        if (hasTrack) add(p, button(h, RiderLanguage.t("Profil Müziğini Kaldır"), true, () ->
                request("music", "remove", new JSONObject(), (res, e) -> {
                    if (!d.isShowing()) return;
                    if (e != null) { state.setText(e); return; } stopAudio(); d.dismiss(); refresh.run();
                })));
        // Dismissing invalidates pending searches and previews and stops any preview that is still
        // playing.
        d.setOnDismissListener(v -> { sequence[0]++; stopAudio(); });
        RiderPanels.showPanel(h, d, p);
    }

    /**
     * Shared playback state: one player at a time, bound to an anchor view and optionally a label
     * whose text is swapped while playing.
     */
    private static MediaPlayer audio;
    private static AudioManager manager;
    private static AudioFocusRequest focus;
    private static File temporary;
    private static View anchor;
    private static TextView playingLabel;
    private static RiderNavIcon playingGlyph;
    private static String normalLabel;
    /**
     * True only after onPrepared started this player; renderMusic's toggle needs it before calling
     * pause or start.
     */
    private static boolean prepared;
    /**
     * Bumped by every stopAudio; async work captures it and quits if it changed.
     */
    private static int generation;

    /**
     * Stops and releases the player and restores the UI it changed. It is also called first by
     * every new play, so calling it when nothing plays only bumps generation.
     */
    static void stopAudio() {
        generation++;
        prepared = false;
        // The field is cleared before release, so the player's own callbacks see audio != x and
        // skip a second stop.
        MediaPlayer p = audio; audio = null;
        if (p != null) try { p.release(); } catch (Exception ignored) {}
        if (manager != null && focus != null) try { manager.abandonAudioFocusRequest(focus); } catch (Exception ignored) {}
        manager = null; focus = null;
        // A bio clip's temporary file is deleted here once playback ends or is replaced.
        if (temporary != null) { temporary.delete(); temporary = null; }
        if (playingLabel != null) { playingLabel.setText(normalLabel); playingLabel.setEnabled(true); }
        playingLabel = null; normalLabel = null;
        // The content description is reset only for rows that had a glyph, which are profile music
        // rows, before anchor is cleared.
        if (playingGlyph != null) {
            playingGlyph.setIcon(18);
            playingGlyph = null;
            if (anchor != null) anchor.setContentDescription(RiderLanguage.t("Profil müziğini oynat"));
        }
        anchor = null;
    }

    /**
     * Starts streaming source into a new shared player tied to view. temp is deleted when playback
     * stops; label gets "Durdur" meanwhile.
     */
    private static void play(MainActivity h, View view, String source, File temp, TextView label) {
        stopAudio();
        // Nothing starts if the view is gone, the screen is paused, or a private call or voice
        // room is active; the temp file is deleted and a message is shown.
        if (!view.isAttachedToWindow() || !h.isScreenResumed()
                || PrivateCallService.activeCallId() != null
                || RiderChatApplication.hasActiveVoiceRoom()) {
            if (temp != null) temp.delete();
            h.message("Önce aktif görüşmeden ayrıl.");
            return;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            manager = h.getSystemService(AudioManager.class);
            // Transient focus is requested, and any focus loss (a negative change) posts stopAudio
            // to the main thread.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(change -> {
                        if (change < 0) UI.post(RiderSocialTools::stopAudio);
                    }).build();
            // A refused focus request is thrown as an exception so the catch below does the
            // cleanup and shows the error.
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IllegalStateException();
            // State is recorded only after focus is granted. The catch deletes temp itself because
            // temporary may not be set yet.
            temporary = temp; anchor = view; playingLabel = label;
            if (label != null) { normalLabel = label.getText().toString(); label.setText(RiderLanguage.t("Durdur")); }
            MediaPlayer p = new MediaPlayer(); audio = p;
            p.setAudioAttributes(attrs);
            p.setDataSource(source);
            // Starts only if this is still the current player and the view and screen are still
            // live; otherwise it stops everything.
            p.setOnPreparedListener(x -> {
                if (audio == x && view.isAttachedToWindow() && h.isScreenResumed()) {
                    prepared = true;
                    x.start();
                }
                else if (audio == x) stopAudio();
            });
            // Completion and error stop only when they belong to the current player; returning
            // true from onError prevents a following completion callback.
            p.setOnCompletionListener(x -> { if (audio == x) stopAudio(); });
            p.setOnErrorListener((x, a, b) -> {
                if (audio == x) { stopAudio(); h.message("Ses oynatılamadı."); }
                return true;
            });
            // Detaching the anchor stops playback only while that view is still the anchor. The
            // listener removes itself after the first detach.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {}
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (anchor == v) stopAudio();
                }
            });
            // Preparation is async; until onPrepared, prepared stays false and the toggle ignores
            // taps.
            p.prepareAsync();
        } catch (Exception e) { stopAudio(); if (temp != null) temp.delete(); h.message("Ses oynatılamadı."); }
    }

    /**
     * Plays a bio clip given as Base64. Tapping the view that is already playing stops it instead.
     */
    static void playBio(MainActivity h, String encoded, TextView view) {
        if (view == null) return;
        if (anchor == view && audio != null) { stopAudio(); return; }
        stopAudio();
        // The ticket is taken after the stop; another play or stop during decoding makes this clip
        // delete its file instead of playing.
        int ticket = generation;
        new Thread(() -> {
            File f = null;
            try {
                // Decoding and writing run on a worker thread into an .m4a temp file in the cache
                // dir; any failure deletes the partial file without a message.
                f = File.createTempFile("rider-bio-play-", ".m4a", h.getCacheDir());
                Files.write(f.toPath(), Base64.decode(encoded, Base64.DEFAULT));
                File ready = f;
                UI.post(() -> {
                    // The view serves as both anchor and label, so its text is swapped while the
                    // clip plays.
                    if (ticket == generation && view.isAttachedToWindow() && h.isScreenResumed()) play(h, view, ready.getAbsolutePath(), ready, view);
                    else ready.delete();
                });
            } catch (Exception e) { if (f != null) f.delete(); }
        }, "RiderChat-bio").start();
    }

    /**
     * Server category codes. Their order must match REPORT_NAMES, because the selected index of
     * the display names is used to pick the code.
     */
    private static final String[] REPORT_CATEGORIES = {
            "insult", "threat", "sexual_harassment", "inappropriate", "fraud",
            "hate", "spam", "child_safety", "other"};
    private static final String[] REPORT_NAMES = {
            "Hakaret ve küfür", "Tehdit ve şiddet", "Cinsel taciz",
            "Uygunsuz içerik", "Dolandırıcılık", "Nefret söylemi", "Spam",
            "Çocuk güvenliği ihlali", "Diğer"};

    static void report(MainActivity h, String target) {
        reportContent(h, "profile", target, null, null);
    }

    /**
     * Report form for a profile, message or other content. The server payload carries the kind,
     * the category code for the chosen name, the reason text, and the optional target uid, path
     * and content id.
     */
    static void reportContent(MainActivity h, String kind, String target,
            String path, String contentId) {
        Dialog d = new Dialog(h);
        LinearLayout p = sheet(h, d, RiderLanguage.t("Şikâyet Et"));
        spaced(h, p, h.polishedText(RiderLanguage.t("Şikâyet ve ilgili kanıtlar yalnızca yetkili ekibe iletilir. Şikâyet edilen kişiye kimliğin gösterilmez."), 13, h.currentTheme().muted, false));
        int[] icons = new int[REPORT_NAMES.length]; Arrays.fill(icons, 43);
        RiderPanels.Selection category = new RiderPanels.Selection(h, "Şikâyet nedenini seç", REPORT_NAMES, icons, 0);
        spaced(h, p, category);
        EditText why = reason(h, "Açıklama (5–500 karakter)"); spaced(h, p, why);
        CheckBox context = new CheckBox(h); context.setText(RiderLanguage.t("İlgili önceki mesajları da ekle (şikâyet edilen mesaj dahil en fazla 30 mesaj)"));
        context.setTextColor(h.currentTheme().ink); context.setButtonTintList(
                ColorStateList.valueOf(h.currentTheme().accent));
        context.setChecked(false); context.setMinHeight(h.dp(48));
        // The option to attach earlier messages is shown only for message reports; other kinds
        // always send includeContext=false.
        if ("message".equals(kind)) spaced(h, p, context);
        spaced(h, p, h.polishedText(RiderLanguage.t("Çocuk güvenliği ihlalinde hassas görseli yeniden yükleme; yalnızca gerekli açıklamayı yaz."), 12, h.currentTheme().muted, false));
        Button send = button(h, RiderLanguage.t("Şikâyeti Gönder"), true, () -> {});
        spaced(h, p, send);
        EditText reasonField = why;
        send.setOnClickListener(v -> {
            String text = reasonField.getText().toString().trim();
            // Only the lower bound is checked here; the 500-character limit comes from the input
            // filter in reason().
            if (text.length() < 5) { reasonField.setError("En az 5 karakter yaz."); return; }
            send.setEnabled(false);
            // The button stays disabled until the server answers, so a report cannot be sent twice
            // by double tapping.
            JSONObject data = args("kind", kind, "category",
                    REPORT_CATEGORIES[category.getSelectedItemPosition()],
                    "reason", text, "includeContext", context.isChecked());
            // Optional identifiers are added only when present, so the server can tell profile
            // reports from content reports.
            try {
                if (target != null) data.put("targetUid", target);
                if (path != null) data.put("path", path);
                if (contentId != null) data.put("contentId", contentId);
            } catch (JSONException e) {
                send.setEnabled(true);
                return;
            }
            request("report", "submit", data, (res, e) -> {
                // The button is enabled again only while the dialog is still open; on success the
                // dialog closes with a confirmation.
                if (!d.isShowing()) return; send.setEnabled(true);
                if (e != null) { h.message(e); return; }
                d.dismiss(); h.message(RiderLanguage.t("Şikâyetin iletildi."));
            });
        }); RiderPanels.showPanel(h, d, p);
    }

    /**
     * Standalone child-safety form that identifies the subject by RiderChat ID instead of uid and
     * sends a fixed kind and category.
     */
    static void childSafetyTip(MainActivity h) {
        Dialog d = new Dialog(h);
        LinearLayout p = sheet(h, d, RiderLanguage.t("Çocuk Güvenliği Bildirimi"));
        spaced(h, p, h.polishedText(RiderLanguage.t("Çocuk güvenliği ihlallerini buradan bildirebilirsin. Yalnızca gerekli açıklamayı yaz; şüpheli materyali indirme veya paylaşma. Acil tehlikede yerel acil yardım birimine başvur (Türkiye: 112)."), 13, h.currentTheme().ink, false));
        EditText id = reason(h, "İlgili kişinin RiderChat ID'si"); spaced(h, p, id);
        EditText why = reason(h, "Olayı açıkla (5–500 karakter)"); spaced(h, p, why);
        Button send = button(h, RiderLanguage.t("Acil Bildirimi Gönder"), true, () -> {});
        spaced(h, p, send);
        send.setOnClickListener(v -> {
            String target = id.getText().toString().trim(); String text = why.getText().toString().trim();
            // Accepts 4–20 letters, digits or '_' with an optional leading '@'; the '@' is sent as
            // typed.
            if (!target.matches("@?[A-Za-z0-9_]{4,20}")) { id.setError("Geçerli RiderChat ID gir."); return; }
            if (text.length() < 5 || text.length() > 500) { why.setError("5–500 karakter yaz."); return; }
            send.setEnabled(false);
            request("report", "submit", args("kind", "child_safety_tip",
                    "category", "child_safety", "riderId", target, "reason", text), (res, e) -> {
                        if (!d.isShowing()) return; send.setEnabled(true);
                        if (e != null) { h.message(e); return; }
                        d.dismiss(); h.message("Çocuk güvenliği bildirimin yetkili ekibe iletildi.");
                    });
        }); RiderPanels.showPanel(h, d, p);
    }

    /**
     * Maps a report state to a label; anything other than accepted or rejected, including empty,
     * reads as pending.
     */
    private static String reportState(String state) { return "accepted".equals(state) ? "Kabul edildi" : "rejected".equals(state) ? "Reddedildi" : "Bekliyor"; }
    /**
     * Lists the user's own reports with category name, state and date. The sheet opens before the
     * request, and an error or empty list shows one line.
     */
    static void myReports(MainActivity h) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Şikâyetlerim");
        LinearLayout list = scroll(h, p, 350); RiderPanels.showPanel(h, d, p);
        request("report", "mine", new JSONObject(), (res, e) -> {
            if (!d.isShowing()) return;
            JSONArray a = res == null ? null : res.optJSONArray("items");
            if (e != null || a == null || a.length() == 0) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("Şikâyet kaydın yok."), 14, h.currentTheme().muted, false)); return; }
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (x != null)
                spaced(h, list, row(h, 43, categoryName(x.optString("category")), reportState(x.optString("state")) + " · " + date(x.optLong("createdAt")), null)); }
        });
    }
    /**
     * Returns the display name for a category code by index; unknown codes fall back to "Diğer".
     */
    private static String categoryName(String key) { for (int i = 0; i < REPORT_CATEGORIES.length; i++) if (REPORT_CATEGORIES[i].equals(key)) return REPORT_NAMES[i]; return RiderLanguage.t("Diğer"); }

    /**
     * Asks the system for a zip file to create; the chosen URI comes back to onResult under
     * EXPORT_REQUEST.
     */
    static void exportProfile(MainActivity h) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "RiderChat-profil-verilerim.zip");
        h.startActivityForResult(i, EXPORT_REQUEST);
    }
    /**
     * Adds a slot that shows a management card only for admin or moderator roles returned by the
     * server; role "super" does not appear here.
     */
    static void addManagementShortcut(MainActivity h, LinearLayout p) {
        LinearLayout slot = h.column(0, 0); add(p, slot);
        // Re-checks the user's role every 30 seconds while the slot is attached.
        Runnable refresh = new Runnable() {
            public void run() {
                if (!slot.isAttachedToWindow()) return;
                request("role", "get", new JSONObject(), (data, e) -> {
                    if (!slot.isAttachedToWindow()) return;
                    if (e == null && data != null) {
                        // A successful reply always clears the slot, so a role that was removed
                        // makes the card disappear on the next check. Failures leave the current
                        // card.
                        slot.removeAllViews(); String role = data.optString("role", "");
                        if ("admin".equals(role) || "moderator".equals(role)) {
                            LinearLayout card = h.designSection(slot, RiderLanguage.t("Yönetim Araçları"));
                            add(card, RiderPanels.row(h, 10, RiderLanguage.t("Yönetim"),
                                    roleName(role), false, true, () -> {
                                Dialog d = new Dialog(h); LinearLayout panel = sheet(h, d, RiderLanguage.t("Yönetim"));
                                addManagement(h, panel, role); RiderPanels.showPanel(h, d, panel);
                            }));
                        }
                    }
                });
                // The next check is scheduled even after a failed request; it stops once the slot
                // detaches.
                UI.postDelayed(this, 30000L);
            }
        };
        slot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Removing before posting keeps a single refresh loop when the slot is attached more
            // than once.
            public void onViewAttachedToWindow(View v) { UI.removeCallbacks(refresh); UI.post(refresh); }
            public void onViewDetachedFromWindow(View v) { UI.removeCallbacks(refresh); }
        });
        // Covers a slot that is already attached when the listener is added and so never gets an
        // attach event.
        if (slot.isAttachedToWindow()) UI.post(refresh);
    }

    /**
     * Handles the export result: returns false for other request codes, otherwise fetches the
     * data, writes it as one JSON entry in the zip, and returns true even when the user cancelled.
     */
    static boolean onResult(MainActivity h, int code, int result, Intent data) {
        if (code != EXPORT_REQUEST) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The uid is taken before the request so the worker can detect an account switch
            // before writing.
            Uri target = data.getData(); String uid = h.myUid();
            request("export-profile", "get", new JSONObject(), (d, e) -> {
                if (e != null || d == null) { h.message(e != null ? e : RiderLanguage.t("Veriler alınamadı.")); return; }
                new Thread(() -> {
                    try {
                        // Abort if the signed-in account changed meanwhile.
                        if (!Objects.equals(uid, h.myUid())) throw new IllegalStateException();
                        // Both streams are closed by try-with-resources, zip first, which finishes
                        // the archive before the output stream closes.
                        try (OutputStream out = h.getContentResolver().openOutputStream(target);
                                ZipOutputStream zip = new ZipOutputStream(out)) {
                            zip.putNextEntry(new ZipEntry("profil-verileri.json"));
                            // toString(2) writes JSON indented by two spaces, encoded as UTF-8.
                            zip.write(d.toString(2).getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
                        }
                        h.runOnUiThread(() -> h.message("Profil verileri kaydedildi."));
                    } catch (Exception ex) { h.runOnUiThread(() -> h.message("Dosya yazılamadı.")); }
                }, "RiderChat-export").start();
            });
        }
        return true;
    }

    /**
     * Display label for role codes, including the "suspend" and "restore" actions; unknown codes
     * read as no permission.
     */
    private static String roleName(String role) { switch (role) {
        case "super": return "Süper Admin"; case "admin": return "Admin";
        case "moderator": return "Moderatör"; case "suspend": return "Askıya alındı";
        case "restore": return "Yeniden etkin"; default: return "Yetki yok"; }}
    /**
     * Display label for penalty kinds; unknown kinds are shown as their raw code.
     */
    private static String kindName(String kind) { switch (kind) {
        case "warning": return "Resmî uyarı"; case "message": return "Mesajlaşma yasağı";
        case "room": return "Sesli oda yasağı"; case "call": return "Özel arama yasağı";
        case "account": return "Hesap uzaklaştırma"; default: return kind; }}
    /**
     * Formats epoch milliseconds in Turkish day-first style; zero or negative shows a dash.
     */
    private static String date(long n) { return n <= 0 ? "—" : new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("tr", "TR")).format(new Date(n)); }
    /**
     * Adds a full-width child with a 10dp top gap; edit fields get at least 52dp height or their
     * own larger minimum.
     */
    private static void spaced(MainActivity h, LinearLayout p, View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,
                v instanceof EditText ? Math.max(h.dp(52), ((EditText) v).getMinHeight()) : -2);
        lp.topMargin = h.dp(10); p.addView(v, lp);
    }
    /**
     * Single-line search-styled field with a 52dp minimum height.
     */
    private static EditText field(MainActivity h, String hint) {
        EditText e = h.designSearch(hint); e.setSingleLine(true); e.setMinHeight(h.dp(52));
        e.setPadding(h.dp(14), h.dp(10), h.dp(14), h.dp(10)); e.setGravity(Gravity.CENTER_VERTICAL); return e;
    }
    /**
     * Multi-line variant, top-aligned, up to four visible lines and capped at 500 characters by
     * the filter.
     */
    private static EditText reason(MainActivity h, String hint) { EditText e = field(h, hint); e.setSingleLine(false); e.setMinHeight(h.dp(64));
        e.setGravity(Gravity.TOP); e.setMaxLines(4); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)}); return e; }
    private static String label(JSONObject p) { return p == null ? "Kullanıcı"
            : "(" + p.optString("name", "Kullanıcı") + ")" + (p.optString("riderId").isEmpty() ? "" : " @" + p.optString("riderId")); }
    /**
     * Shared reply handler for management actions: an error keeps the dialog open with a message;
     * success closes it, confirms, then runs the optional refresh.
     */
    private static void complete(MainActivity h, Dialog d, String e, Runnable refresh) {
        if (e != null) { h.message(e); return; } d.dismiss(); h.message("İşlem tamamlandı."); if (refresh != null) refresh.run();
    }
    /**
     * Puts a divider before every row except the first in a box.
     */
    private static void addMgmtRow(MainActivity h, LinearLayout box, View item) {
        if (box.getChildCount() > 0) RiderPanels.divider(h, box);
        box.addView(item, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the management menu for a role. Only "super" gets the permission, banned-user, appeal
     * and audit sections. Other roles get reports, penalties, penalty removal and history.
     */
    static void addManagement(MainActivity h, LinearLayout p, String role) {
        LinearLayout moderation = RiderAdminScreen.category(h, p, "Moderasyon ve Cezalar");
        // The privileged section is added after moderation's category, so its on-screen position
        // depends on how RiderAdminScreen.category appends to p.
        if ("super".equals(role)) {
            LinearLayout privileged = RiderAdminScreen.category(h, p, "Yetki Yönetimi");
            addMgmtRow(h, privileged, row(h, 3, RiderLanguage.t("Yönetim Kadrosu"), null, () -> roster(h)));
            addMgmtRow(h, privileged, row(h, 41, RiderLanguage.t("Yetki Geçmişi"), null, () -> roleHistory(h)));
        }
        addMgmtRow(h, moderation, row(h, 2, RiderLanguage.t("Şikâyet Yönetimi"), RiderLanguage.t("Açık şikâyetleri değerlendir"), () -> moderation(h, role)));
        addMgmtRow(h, moderation, row(h, 43, "Ceza Verme", RiderLanguage.t("RiderChat ID ile kullanıcı seç"), () -> lookup(h, "Ceza Verme", person -> penalty(h, role, person, null))));
        addMgmtRow(h, moderation, row(h, 34, RiderLanguage.t("Ceza Kaldırma"), RiderLanguage.t("Aktif cezaları görüntüle"), () -> penaltyList(h, role, true)));
        addMgmtRow(h, moderation, row(h, 41, RiderLanguage.t("Ceza Geçmişi"), RiderLanguage.t("Verilen ve kaldırılan cezalar"), () -> penaltyList(h, role, false)));
        if ("super".equals(role))
            addMgmtRow(h, moderation, row(h, 10, RiderLanguage.t("Yasaklı Kullanıcılar"),
                    RiderLanguage.t("Aktif hesap yasakları"), () -> bannedUsers(h, null)));
        if ("super".equals(role))
            addMgmtRow(h, moderation, row(h, 43, RiderLanguage.t("Ceza İtirazları"), RiderLanguage.t("İtirazları değerlendir"), () -> appeals(h)));
        if ("super".equals(role)) {
            LinearLayout security = RiderAdminScreen.category(h, p, "Güvenlik ve Denetim");
            addMgmtRow(h, security, row(h, 41, RiderLanguage.t("Korunan Denetim Kayıtları"), null, () -> audit(h)));
        }
    }
    /**
     * Resolves a RiderChat ID to a person object through the server and hands it to found after
     * closing the lookup dialog.
     */
    private static void lookup(MainActivity h, String title, Consumer<JSONObject> found) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, title); EditText id = field(h, RiderLanguage.t("RiderChat ID (@kullanıcı)")); spaced(h, p, id);
        spaced(h, p, button(h, RiderLanguage.t("Kullanıcıyı Bul"), false, () -> {
            // Input is lowercased with Locale.ROOT and one leading '@' is removed, so "@Ali_99" is
            // looked up as "ali_99"; then 4–20 characters of [a-z0-9_] are required.
            String key = id.getText().toString().trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
            if (!key.matches("[a-z0-9_]{4,20}")) { id.setError(RiderLanguage.t("Geçerli RiderChat ID gir.")); return; }
            request("report", "lookup", args("riderId", key), (res, e) -> {
                JSONObject person = res == null ? null : res.optJSONObject("person");
                if (!d.isShowing()) return;
                if (e != null || person == null) { h.message(e != null ? e : RiderLanguage.t("Kullanıcı bulunamadı.")); return; }
                d.dismiss(); found.accept(person);
            });
        })); RiderPanels.showPanel(h, d, p);
    }

    /**
     * Staff roster with live counts. Adding or editing a member reopens the roster afterwards, so
     * the list and counts reload.
     */
    private static void roster(MainActivity h) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Yönetim Kadrosu");
        TextView counts = h.polishedText(RiderLanguage.t("Süper Admin 1/1 · Admin …/3 · Moderatör …/10"), 13, h.currentTheme().muted, true);
        spaced(h, p, counts);
        // reopen closes this roster and builds a new one, because the rows are drawn only once.
        Runnable reopen = () -> { d.dismiss(); roster(h); }; spaced(h, p, button(h, "Yeni Yönetici Ekle", false, () -> lookup(h, "Yeni Yönetici", person -> assign(h, person, false, reopen))));
        LinearLayout list = scroll(h, p, 250); RiderPanels.showPanel(h, d, p);
        request("report", "roster", new JSONObject(), (res, e) -> {
            if (!d.isShowing()) return;
            JSONArray a = res == null ? null : res.optJSONArray("items");
            if (e != null || a == null) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("Kadro alınamadı."), 13, h.currentTheme().muted, false)); return; }
            // The count line is rebuilt from adminCount and moderatorCount with the limits as
            // fixed text; missing counts show 0.
            counts.setText(RiderLanguage.t("Süper Admin 1/1 · Admin ") + res.optInt("adminCount") + RiderLanguage.t("/3 · Moderatör ") + res.optInt("moderatorCount") + "/10");
            if (a.length() == 0) add(list, h.polishedText(RiderLanguage.t("Henüz yönetici atanmadı."), 13, h.currentTheme().muted, false));
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.optJSONObject(i); if (item == null) continue;
                spaced(h, list, row(h, 43, label(item), roleName(item.optString("role")) +
                        (item.optBoolean("suspended") ? RiderLanguage.t(" · Askıda") : "") +
                        RiderLanguage.t(item.optBoolean("online") ? " · Çevrimiçi" : " · Çevrimdışı") + " · " + date(item.optLong("assignedAt")), () -> assign(h, item, true, reopen)));
            }
        });
    }
    /**
     * Role buttons for a person. New staff can only become admin or moderator. Existing staff also
     * get suspend or restore, depending on their suspended flag, and removal.
     */
    private static void assign(MainActivity h, JSONObject person, boolean existing, Runnable refresh) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t("Yönetim Yetkisi")); add(p, h.polishedText(label(person), 16, h.currentTheme().ink, true));
        String[] roles = existing ? new String[]{"admin", "moderator", person.optBoolean("suspended") ? "restore" : "suspend", "none"}
                : new String[]{"admin", "moderator"};
        for (String role : roles) {
            String title; switch (role) {
                case "admin": title = "Admin Yetkisi Ver"; break; case "moderator": title = RiderLanguage.t("Moderatör Yetkisi Ver"); break;
                case "suspend": title = RiderLanguage.t("Yetkiyi Askıya Al"); break; case "restore": title = RiderLanguage.t("Yetkiyi Etkinleştir"); break; default: title = RiderLanguage.t("Yetkiyi Kaldır"); }
            // Removal and suspension are the danger actions; they use the danger colors and need
            // confirmation.
            String buttonTitle = title; boolean danger = role.equals("none") || role.equals("suspend");
            spaced(h, p, button(h, buttonTitle, danger, () -> {
                Runnable action = () -> request("report", "assign", args("targetUid", person.optString("uid"), "role", role),
                        (res, e) -> complete(h, d, e, refresh));
                // Removing or suspending a role needs confirmation.
                if (danger) h.showThemedChoices(RiderLanguage.t("Yetki değişikliği"), new String[]{buttonTitle}, 0, true, choice -> action.run());
                else action.run();
            }));
        } RiderPanels.showPanel(h, d, p);
    }

    /**
     * Report queue filtered by state. The choice's index picks from states, so both arrays must
     * stay in the same order. load is run once at open and again by the refresh button.
     */
    private static void moderation(MainActivity h, String role) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t("Şikâyet Yönetimi"));
        String[] states = {"open", "accepted", "rejected"};
        RiderPanels.Selection selection = new RiderPanels.Selection(h, "Durum",
                new String[]{RiderLanguage.t("Açık ve incelenen"), "Kabul edilen", "Reddedilen"},
                new int[]{2, 43, 34}, 0);
        spaced(h, p, selection); LinearLayout list = scroll(h, p, 350);
        Runnable load = () -> { list.removeAllViews();
            request("report", "list", args("state", states[selection.getSelectedItemPosition()]), (res, e) -> {
                if (!d.isShowing()) return; list.removeAllViews(); JSONArray a = res == null ? null : res.optJSONArray("items");
                if (e != null || a == null || a.length() == 0) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("Şikâyet yok."), 14, h.currentTheme().muted, false)); return; }
                for (int i = 0; i < a.length(); i++) {
                    JSONObject item = a.optJSONObject(i); if (item == null) continue;
                    // A priority of 3 or more is marked urgent, exactly 2 is marked high, and
                    // lower values get no prefix.
                    String priority = item.optInt("priority") >= 3 ? RiderLanguage.t("ACİL · ") : item.optInt("priority") == 2 ? RiderLanguage.t("Yüksek · ") : "";
                    JSONObject by = item.optJSONObject("claimedBy");
                    // Claimed reports show who reviews them in place of the state; opening one and
                    // acting reopens this list.
                    spaced(h, list, row(h, 2, label(item.optJSONObject("person")), priority + categoryName(item.optString("category")) + " · " + (by == null ? reportState(item.optString("state")) : RiderLanguage.t("İnceleyen: ") + label(by)),
                            () -> review(h, role, item, () -> { d.dismiss(); moderation(h, role); })));
                }
            });
        };
        spaced(h, p, button(h, "Listeyi Yenile", false, load)); RiderPanels.showPanel(h, d, p); load.run();
    }

    /**
     * Shows one report with evidence loaded from the server. Open reports also get claim, release
     * and accept or reject actions.
     */
    private static void review(MainActivity h, String role, JSONObject item, Runnable refresh) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Şikâyet Değerlendirme");
        spaced(h, p, h.polishedText(label(item.optJSONObject("person")), 16, h.currentTheme().ink, true));
        spaced(h, p, h.polishedText(categoryName(item.optString("category")) + " · " + item.optString("reason"), 14, h.currentTheme().ink, false));
        spaced(h, p, h.polishedText(RiderLanguage.t("Tür: ") + item.optString("kind") + " · " + date(item.optLong("createdAt")), 12, h.currentTheme().muted, false));
        if (item.optBoolean("sensitive")) spaced(h, p, h.polishedText(RiderLanguage.t("Kısıtlı çocuk güvenliği vakası. İçeriği kopyalamadan incele; gerekli resmî bildirim ve müdahale sürecini uygula."), 13, h.currentTheme().danger, true));
        LinearLayout evidence = scroll(h, p, 180);
        request("report", "detail", args("id", item.optString("id")), (res, e) -> {
            if (!d.isShowing()) return; JSONObject proof = res == null ? null : res.optJSONObject("evidence");
            if (e != null || proof == null) { add(evidence, h.polishedText(e != null ? e : RiderLanguage.t("Kanıt yok."), 13, h.currentTheme().muted, false)); return; }
            add(evidence, h.polishedText(RiderLanguage.t("Kanıt · ") + proof.optString("path", "Profil"), 13, h.currentTheme().ink, true));
            if (!proof.optString("text").isEmpty()) add(evidence, h.polishedText(proof.optString("text"), 14, h.currentTheme().ink, false));
            if ("call".equals(item.optString("kind")) && !proof.optString("type").isEmpty())
                add(evidence, h.polishedText(("video_call".equals(proof.optString("type")) ? RiderLanguage.t("Görüntülü arama") : "Sesli arama") + " · " + date(proof.optLong("at")) + " · " + proof.optString("status"),
                        13, h.currentTheme().muted, false));
            if (!proof.optString("fingerprint").isEmpty()) add(evidence, h.polishedText(RiderLanguage.t("İçerik özeti: ") + proof.optString("fingerprint"), 12, h.currentTheme().muted, false));
            JSONArray messages = res.optJSONArray("context");
            if (messages != null) for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.optJSONObject(i); if (m != null) add(evidence, h.polishedText(date(m.optLong("at")) + " · " + m.optString("text", m.optString("type")), 12, h.currentTheme().muted, false));
            }
        });
        // A missing state is treated as open, so the actions appear.
        if ("open".equals(item.optString("state", "open"))) {
            spaced(h, p, button(h, "İncelemeyi Üstlen", false, () -> request("report", "claim", args("id", item.optString("id")), (res, e) -> complete(h, d, e, refresh))));
            spaced(h, p, button(h, "İncelemeyi Bırak", false, () -> request("report", "release", args("id", item.optString("id")), (res, e) -> complete(h, d, e, refresh))));
            EditText note = reason(h, "Değerlendirme notu (zorunlu)"); spaced(h, p, note);
            for (String decision : new String[]{"accepted", "rejected"}) {
                spaced(h, p, button(h, RiderLanguage.t(decision.equals("accepted") ? "Şikâyeti Kabul Et" : "Şikâyeti Reddet"), false, () -> {
                    String text = note.getText().toString().trim();
                    // A decision needs a note of at least 3 characters; shorter notes never reach
                    // the server.
                    if (text.length() < 3) { note.setError("Not gerekli."); return; }
                    request("report", "resolve", args("id", item.optString("id"), "decision", decision, "note", text), (res, e) -> {
                        if (e != null) { h.message(e); return; } d.dismiss(); if (refresh != null) refresh.run();
                        // An accepted report leads straight to issuing a penalty.
                        if (decision.equals("accepted")) { JSONObject person = item.optJSONObject("person"); if (person != null) penalty(h, role, person, null); }
                    });
                }));
            }
        }
        RiderPanels.showPanel(h, d, p);
    }

    /**
     * Pending appeals; resolving one reopens this list through the refresh runnable.
     */
    private static void appeals(MainActivity h) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t("Ceza İtirazları"));
        LinearLayout list = scroll(h, p, 350); RiderPanels.showPanel(h, d, p);
        request("report", "appeals", new JSONObject(), (res, e) -> {
            if (!d.isShowing()) return; JSONArray a = res == null ? null : res.optJSONArray("items");
            if (e != null || a == null || a.length() == 0) { add(list, h.polishedText(e != null ? e : "Bekleyen itiraz yok.", 14, h.currentTheme().muted, false)); return; }
            for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (x != null)
                spaced(h, list, row(h, 43, label(x.optJSONObject("person")), kindName(x.optString("kind")), () -> appealReview(h, x, () -> { d.dismiss(); appeals(h); }))); }
        });
    }
    /**
     * Accept or reject an appeal with a reason of at least 3 characters; accepting uses the danger
     * style because it removes the penalty.
     */
    private static void appealReview(MainActivity h, JSONObject item, Runnable refresh) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "İtiraz Değerlendirme");
        spaced(h, p, h.polishedText(label(item.optJSONObject("person")), 16, h.currentTheme().ink, true));
        spaced(h, p, h.polishedText(item.optString("reason"), 14, h.currentTheme().ink, false));
        EditText note = reason(h, "Karar gerekçesi"); spaced(h, p, note);
        // The loop creates one button per decision, and each button captures its own decision
        // value.
        for (String decision : new String[]{"accepted", "rejected"}) spaced(h, p, button(h, RiderLanguage.t(decision.equals("accepted") ? "İtirazı Kabul Et · Cezayı Kaldır" : "İtirazı Reddet"), decision.equals("accepted"), () -> {
            String text = note.getText().toString().trim(); if (text.length() < 3) { note.setError("Gerekçe gerekli."); return; }
            request("report", "appeal-resolve", args("id", item.optString("id"), "decision", decision, "note", text), (res, e) -> complete(h, d, e, refresh));
        })); RiderPanels.showPanel(h, d, p);
    }

    /**
     * Penalty form: kind, duration limited by role, and a required reason, confirmed before
     * sending the kind code and duration in minutes.
     */
    private static void penalty(MainActivity h, String role, JSONObject person, Runnable refresh) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Ceza Verme"); add(p, h.polishedText(label(person), 16, h.currentTheme().ink, true));
        String[] kinds = {"warning", "message", "room", "call", "account"};
        RiderPanels.Selection type = new RiderPanels.Selection(h, RiderLanguage.t("Ceza türünü seç"),
                Arrays.stream(kinds).map(RiderSocialTools::kindName).toArray(String[]::new),
                new int[]{9, 2, 28, 29, 43}, 0); spaced(h, p, type);
        String[] duration = {"15 dakika", "1 saat", "6 saat", "12 saat", "24 saat", RiderLanguage.t("3 gün"), RiderLanguage.t("7 gün"), RiderLanguage.t("30 gün"), RiderLanguage.t("Süresiz")};
        // Parallel to duration; 0 stands for "Süresiz", the last option.
        int[] minutes = {15, 60, 360, 720, 1440, 4320, 10080, 43200, 0};
        // Admins cannot give permanent penalties; moderators are limited to 24 hours.
        int cap = "super".equals(role) ? duration.length : "admin".equals(role) ? duration.length - 1 : 5;
        // Only "super" can reach all 9 options. "admin" loses the last, indefinite one. Any other
        // role is cut to the first 5, the longest being 1440 minutes.
        int[] icons = new int[cap]; Arrays.fill(icons, 41);
        RiderPanels.Selection time = new RiderPanels.Selection(h, RiderLanguage.t("Ceza süresini seç"),
                Arrays.copyOf(duration, cap), icons, 0); spaced(h, p, time);
        EditText why = reason(h, RiderLanguage.t("Ceza gerekçesi (zorunlu)")); spaced(h, p, why);
        spaced(h, p, button(h, RiderLanguage.t("Cezayı Uygula"), true, () -> {
            String text = why.getText().toString().trim(); if (text.length() < 3) { why.setError(RiderLanguage.t("Gerekçe gerekli.")); return; }
            // The request is sent from the confirmation callback; the selected indexes pick the
            // kind and the minutes.
            h.showThemedChoices(RiderLanguage.t("Ceza onayı"), new String[]{RiderLanguage.t("Cezayı Uygula")}, 0, true, choice ->
            request("report", "penalize", args("targetUid", person.optString("uid"), "kind", kinds[type.getSelectedItemPosition()],
                    "minutes", minutes[time.getSelectedItemPosition()], "reason", text), (res, e) -> complete(h, d, e, refresh)));
        })); RiderPanels.showPanel(h, d, p);
    }

    /**
     * One page of active account bans. "Next page" closes this dialog and opens a new one with the
     * server's cursor; a null cursor asks for the first page.
     */
    private static void bannedUsers(MainActivity h, String cursor) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t("Yasaklı Kullanıcılar"));
        LinearLayout list = scroll(h, p, 350); RiderPanels.showPanel(h, d, p);
        request("report", "banned-users", cursor == null ? new JSONObject() : args("cursor", cursor), (res, e) -> {
            if (!d.isShowing()) return;
            if (e != null || res == null) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("Liste alınamadı."), 14,
                    h.currentTheme().muted, false)); return; }
            JSONArray a = res.optJSONArray("items");
            if (a == null || a.length() == 0) add(list, h.polishedText(RiderLanguage.t("Bu sayfada aktif hesap yasağı yok."), 14,
                    h.currentTheme().muted, false));
            if (a != null) for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.optJSONObject(i); if (item == null) continue;
                spaced(h, list, row(h, 43, label(item.optJSONObject("person")),
                        item.optLong("until") == 0 ? RiderLanguage.t("Süresiz yasak")
                        : date(item.optLong("until")), () -> penaltyDetail(h, "super", item, true,
                        () -> { d.dismiss(); bannedUsers(h, null); })));
            }
            // A next button is added only when "next" is present, not null and not empty.
            if (!res.isNull("next")) {
                String next = res.optString("next", "");
                if (!next.isEmpty()) spaced(h, p, button(h, "Sonraki Sayfa", false,
                        () -> { d.dismiss(); bannedUsers(h, next); }));
            }
        });
    }

    /**
     * Lists active penalties for removal or the full history. Only "super" gets the clear-all
     * button on the history view.
     */
    private static void penaltyList(MainActivity h, String role, boolean active) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t(active ? "Aktif Cezalar · Kaldır" : "Ceza Geçmişi"));
        LinearLayout list = scroll(h, p, 300);
        // After clearing, the same list is opened again as a new dialog.
        if (!active && "super".equals(role)) spaced(h, p, button(h, "Ceza Geçmişini Temizle", true,
                () -> clearHistory(h, d, "penalty", null, () -> penaltyList(h, role, false))));
        RiderPanels.showPanel(h, d, p);
        request("report", "penalties", args("activeOnly", active), (res, e) -> {
            if (!d.isShowing()) return; JSONArray a = res == null ? null : res.optJSONArray("items");
            if (e != null || a == null || a.length() == 0) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("Ceza kaydı yok."), 13, h.currentTheme().muted, false)); return; }
            for (int i = 0; i < a.length(); i++) { JSONObject item = a.optJSONObject(i); if (item != null)
                spaced(h, list, row(h, 43, label(item.optJSONObject("person")), kindName(item.optString("kind")) + " · " + date(item.optLong("at")),
                        () -> penaltyDetail(h, role, item, active, () -> { d.dismiss(); penaltyList(h, role, active); }))); }
        });
    }
    /**
     * Details of one penalty. History entries can be deleted by "super". Active ones can be
     * revoked by "super" or by the staff member who issued them, after confirmation.
     */
    private static void penaltyDetail(MainActivity h, String role, JSONObject item, boolean active, Runnable refresh) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, RiderLanguage.t(active ? "Ceza Kaldırma" : "Ceza Ayrıntıları"));
        add(p, h.polishedText(label(item.optJSONObject("person")), 16, h.currentTheme().ink, true));
        // The issuer is shown from actorPerson when present, else from actorName in parentheses;
        // an until of 0 reads as indefinite.
        add(p, h.polishedText(kindName(item.optString("kind")) + "\nVeren: " + (item.has("actorPerson") ? label(item.optJSONObject("actorPerson")) : "(" + item.optString("actorName") + ")") + RiderLanguage.t("\nBaşlangıç: ") + date(item.optLong("at")) + RiderLanguage.t("\nBitiş: ") + (item.optLong("until") == 0 ? RiderLanguage.t("Süresiz") : date(item.optLong("until"))) + RiderLanguage.t("\nGerekçe: ") + item.optString("reason"), 14, h.currentTheme().ink, false));
        if (item.optLong("revokedAt") > 0) add(p, h.polishedText(RiderLanguage.t("Kaldırıldı: ") + date(item.optLong("revokedAt")) + " · " + item.optString("revokeReason"), 13, h.currentTheme().muted, false));
        if (!active && "super".equals(role)) spaced(h, p, button(h, "Geçmiş Kaydını Sil", true,
                () -> clearHistory(h, d, "penalty", item.optString("id"), refresh)));
        // Ownership is checked by comparing the stored actor uid with the signed-in uid.
        if (active && ("super".equals(role) || Objects.equals(item.optString("actor"), h.myUid()))) {
            EditText why = reason(h, "Kaldırma gerekçesi"); spaced(h, p, why);
            spaced(h, p, button(h, "Cezayı Kaldır", true, () -> {
                String text = why.getText().toString().trim(); if (text.length() < 3) { why.setError("Gerekçe gerekli."); return; }
                h.showThemedChoices("Ceza kaldırma onayı", new String[]{"Cezayı Kaldır"}, 0, true, choice ->
                request("report", "revoke", args("id", item.optString("id"), "reason", text), (res, e) -> complete(h, d, e, refresh)));
            })); }
        RiderPanels.showPanel(h, d, p);
    }
    /**
     * Confirms, then deletes one history record by id, or all records of the kind when id is null;
     * the confirmation text says active penalties and roles stay.
     */
    private static void clearHistory(MainActivity h, Dialog d, String kind, String id, Runnable refresh) {
        h.showThemedChoices(RiderLanguage.t(id == null ? "Tüm geçmiş temizlensin mi?" : "Bu geçmiş kaydı silinsin mi?"),
                new String[]{RiderLanguage.t("Temizle (aktif ceza ve yetkiler değişmez)")}, 0, true,
                choice -> request("report", "clear-history", id == null
                        ? args("kind", kind, "all", true) : args("kind", kind, "id", id),
                        (res, e) -> complete(h, d, e, refresh)));
    }
    /**
     * Role change log; tapping an entry offers to delete that entry, and both deletions reopen
     * this view.
     */
    private static void roleHistory(MainActivity h) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Yetki Geçmişi");
        LinearLayout list = scroll(h, p, 300);
        spaced(h, p, button(h, "Yetki Geçmişini Temizle", true,
                () -> clearHistory(h, d, "role", null, () -> roleHistory(h))));
        RiderPanels.showPanel(h, d, p);
        request("report", "role-history", new JSONObject(), (res, e) -> {
            if (!d.isShowing()) return; JSONArray a = res == null ? null : res.optJSONArray("items");
            if (e != null || a == null || a.length() == 0) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("Yetki kaydı yok."), 13, h.currentTheme().muted, false)); return; }
            for (int i = 0; i < a.length(); i++) { JSONObject item = a.optJSONObject(i); if (item != null)
                spaced(h, list, row(h, 41, label(item.optJSONObject("actorPerson")) + " → " + label(item.optJSONObject("targetPerson")),
                        item.optString("previousRole") + " → " + item.optString("role") + " · " + date(item.optLong("at")),
                        () -> clearHistory(h, d, "role", item.optString("id"), () -> roleHistory(h)))); }
        });
    }
    /**
     * Read-only audit log. Actor and target are labeled from person objects when present, else
     * from their stored names.
     */
    private static void audit(MainActivity h) {
        Dialog d = new Dialog(h); LinearLayout p = sheet(h, d, "Yönetim İşlem Geçmişi"); LinearLayout list = scroll(h, p, 300);
        RiderPanels.showPanel(h, d, p);
        request("report", "audit", new JSONObject(), (res, e) -> {
            if (!d.isShowing()) return; JSONArray a = res == null ? null : res.optJSONArray("items");
            if (e != null || a == null || a.length() == 0) { add(list, h.polishedText(e != null ? e : RiderLanguage.t("İşlem kaydı yok."), 13, h.currentTheme().muted, false)); return; }
            for (int i = 0; i < a.length(); i++) { JSONObject item = a.optJSONObject(i); if (item != null)
                spaced(h, list, row(h, 41, (item.has("actorPerson") ? label(item.optJSONObject("actorPerson")) : "(" + item.optString("actorName") + ")") +
                        " → " + (item.has("targetPerson") ? label(item.optJSONObject("targetPerson")) : "(" + item.optString("targetName") + ")"),
                        item.optString("action") + " · " + item.optString("role") + " · " + date(item.optLong("at")), null)); }
        });
    }
    /**
     * Blocks instantiation; all entry points are static.
     */
    private RiderSocialTools() {}
}
