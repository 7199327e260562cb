/*
 * Caches RiderPro entitlement data per user id and tags chat labels with a drawn PRO badge until
 * the membership expires. Callers reach the server through read, which serves a cached entry
 * younger than TTL and otherwise sends one request per target; further callers for the same target
 * join that request and share its reply. The cache, the pending requests and the bound account are
 * shared static state. bind runs at the start of every public entry point and drops all of it
 * whenever the signed-in Firebase user changes.
 */
package com.obtalor.riderchat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side cache of RiderPro entitlement status.
 */
final class RiderProAccess {
    /**
     * Freshness window in milliseconds, compared against SystemClock.elapsedRealtime differences,
     * so changing the wall clock does not expire or extend entries.
     */
    private static final long TTL = 60_000L;
    /**
     * Keyed by target user id, including the signed-in user's own id. Entries past TTL stay here
     * and are only replaced or evicted by later reads.
     */
    private static final HashMap<String, Entry> cache = new HashMap<>();
    /**
     * Callbacks waiting on an in-flight request, keyed by target. The list instance also
     * identifies the request, which lets a reply detect that clear has replaced it.
     */
    private static final HashMap<String, ArrayList<RiderPremiumApi.Result>>
            pending = new HashMap<>();
    /**
     * Firebase uid that the cache contents belong to. It is null before the first bind and while
     * signed out.
     */
    private static String account;

    private static final class Entry {
        final JSONObject data;
        final long stamp = SystemClock.elapsedRealtime();
        Entry(JSONObject data) { this.data = data; }
    }

    /**
     * Returns null when getInstance or getUid throws a RuntimeException, so callers treat that the
     * same as being signed out.
     */
    private static String uid() {
        try {
            return FirebaseAuth.getInstance().getUid();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Clearing pending also abandons in-flight requests: their replies fail the identity check in
     * read and their listeners are not called.
     */
    static void clear() {
        cache.clear();
        pending.clear();
        account = null;
    }

    /**
     * Rebinds to the current uid, wiping all state on any change, including sign-out (uid null)
     * and switching accounts. Returns whether a user is signed in.
     */
    private static boolean bind() {
        String me = uid();
        if (!Objects.equals(me, account)) {
            clear();
            account = me;
        }
        return me != null;
    }

    /**
     * Requires active true and an expiresAt key. A null expiresAt means no expiry, and otherwise
     * it must be a future epoch-millisecond time. For example, {"active":true} without expiresAt
     * gives false, and {"active":true,"expiresAt":null} gives true.
     */
    static boolean active(JSONObject data) {
        return data != null && data.optBoolean("active") && data.has("expiresAt")
                && (data.isNull("expiresAt")
                || data.optLong("expiresAt", 0L) > System.currentTimeMillis());
    }

    /**
     * Makes no network call. Super-admin accounts always pass; anyone else needs a cached own
     * entry, whatever its age, that satisfies active.
     */
    static boolean ownActive() {
        if (!bind()) return false;
        Entry entry = cache.get(account);
        return MainActivity.isSuperAdminAccount(account)
                || (entry != null && active(entry.data));
    }

    static JSONObject body(String action) {
        return RiderPremiumApi.payload("riderpro-" + action);
    }

    /**
     * Returns the same body so calls can be nested. JSONException is rethrown unchecked, which is
     * why callers do not declare it.
     */
    static JSONObject value(JSONObject body, String key, Object value) {
        try { return body.put(key, value); } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Every path calls done exactly once unless the request is abandoned by clear. The callback
     * receives either the data or an error string.
     */
    static void read(String target, boolean force, RiderPremiumApi.Result done) {
        if (!bind() || target == null) {
            done.accept(null, "Oturum açılmamış.");
            return;
        }
        // Snapshot of the account at request time, checked again when the reply arrives.
        String owner = account;
        Entry entry = cache.get(target);
        if (!force && entry != null
                && SystemClock.elapsedRealtime() - entry.stamp < TTL) {
            done.accept(entry.data, null);
            return;
        }
        // A second caller joins the running request even if it passed force=true, so it gets that
        // request's result rather than a fresh one.
        ArrayList<RiderPremiumApi.Result> waiting = pending.get(target);
        if (waiting != null) {
            waiting.add(done);
            return;
        }
        ArrayList<RiderPremiumApi.Result> listeners = new ArrayList<>();
        listeners.add(done);
        pending.put(target, listeners);
        // The own id uses the status action; any other id uses the profile action with userId set.
        JSONObject request = target.equals(owner)
                ? body("status") : value(body("profile"), "userId", target);
        RiderPremiumApi.riderProRequest(request, (response, error) -> {
            // Drops the reply if the signed-in user changed meanwhile, or if clear replaced or
            // removed this target's pending list.
            if (!Objects.equals(owner, uid()) || pending.get(target) != listeners) return;
            pending.remove(target);
            if (error == null && response != null) {
                // Caps growth by wiping the whole cache once it holds 64 targets, rather than
                // evicting one entry.
                if (cache.size() >= 64) cache.clear();
                cache.put(target, new Entry(response));
            } else if ("Profil görüntülenemiyor.".equals(error)) cache.remove(target);
            for (RiderPremiumApi.Result listener : listeners) listener.accept(response, error);
        });
    }

    static void own(boolean force, RiderPremiumApi.Result done) {
        read(uid(), force, done);
    }

    static void invalidateOwn() {
        if (bind()) cache.remove(account);
    }

    /**
     * Saves the theme with matchFrame set, then forces a fresh own status. The theme is applied
     * locally only if that status reads as active, so a lapsed membership shows the
     * membership-required message instead.
     */
    static void apply(MainActivity host, RiderStyle.Theme target) {
        RiderPremiumApi.riderProRequest(
                value(value(body("style"), "theme", target.id), "matchFrame", true),
                (unused, error) -> {
                    if (error != null) { host.message(error); return; }
                    invalidateOwn();
                    own(true, (data, status) -> {
                        if (status == null && ownActive()) host.applySelectedTheme(target);
                        else host.message(status == null
                                ? RiderLanguage.t("RiderPro üyeliği gerekli.") : status);
                    });
                });
    }

    /**
     * Runs done once the wall clock reaches at, but only while the view is attached. An at of zero
     * or less means no expiry and nothing is scheduled.
     */
    static void atExpiry(View view, long at, Runnable done) {
        if (at <= 0L) return;
        Runnable check = () -> {
            // Re-checks the time when the posted check runs, so done never fires before at.
            if (System.currentTimeMillis() < at) return;
            done.run();
        };
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View current) {
                current.removeCallbacks(check);
                // Recomputed on every attach, since time passes while the view is detached. Delays
                // longer than one day (86,400,000 ms) are not posted.
                long delay = at - System.currentTimeMillis();
                if (delay <= 0L) check.run();
                else if (delay <= 86_400_000L) current.postDelayed(check, delay);
            }
            @Override public void onViewDetachedFromWindow(View current) {
                current.removeCallbacks(check);
                // The listener removes itself, so after the first detach a later reattach
                // schedules nothing.
                current.removeOnAttachStateChangeListener(this);
            }
        };
        view.addOnAttachStateChangeListener(listener);
        // Already-attached views never get an attach callback, so it is invoked directly.
        if (view.isAttachedToWindow()) listener.onViewAttachedToWindow(view);
    }

    /**
     * Expects the expiry as a Long tag; any other tag leaves the label untouched.
     */
    static void decorateChatLabel(MainActivity host, TextView view) {
        Object raw = view.getTag();
        if (!(raw instanceof Long)) return;
        long expiresAt = (Long) raw;
        String label = view.getText().toString();
        // Strips earlier badge forms so calling this again does not stack suffixes. The cut
        // lengths 11, 6, 6 and 5 match the literals.
        if (label.startsWith("(RiderPro) ")) label = label.substring(11);
        if (label.startsWith("PRO · ")) label = label.substring(6);
        if (label.endsWith(" · PRO")) label = label.substring(0, label.length() - 6);
        if (label.endsWith("  PRO")) label = label.substring(0, label.length() - 5);
        // Once expired, the plain label is restored and the tag cleared, so later calls return
        // early.
        if (expiresAt > 0L && System.currentTimeMillis() >= expiresAt) {
            view.setText(label);
            view.setTag(null);
            return;
        }
        SpannableString display = new SpannableString(label + "  PRO");
        // The first space stays ordinary text and the span replaces " PRO". For example, "Ali"
        // becomes "Ali  PRO" (length 8) with the span covering indices 4 to 8.
        int start = label.length() + 1;
        boolean dark = host.theme.dark;
        int fill = dark ? 0xff2b251b : 0xffeae5d9;
        int stroke = dark ? 0xffb89b62 : 0xff8c7b5c;
        int ink = dark ? 0xffe6c885 : 0xff7a5618;
        float sideInset = host.dp(6);
        float verticalInset = host.dp(1);
        float radius = host.dp(7);
        float strokeWidth = Math.max(1f, host.dp(1));
        display.setSpan(new ReplacementSpan() {
            @Override
            public int getSize(Paint paint, CharSequence text, int startIndex, int endIndex,
                               Paint.FontMetricsInt metrics) {
                float originalSize = paint.getTextSize();
                boolean originalBold = paint.isFakeBoldText();
                // Measures at 68% size in bold to match `draw`, then restores the size and bold.
                paint.setTextSize(originalSize * 0.68f);
                paint.setFakeBoldText(true);
                float width = paint.measureText("PRO") + sideInset * 2f + host.dp(4);
                paint.setTextSize(originalSize);
                paint.setFakeBoldText(originalBold);
                return Math.round(width);
            }

            @Override
            public void draw(Canvas canvas, CharSequence text, int startIndex, int endIndex,
                             float x, int top, int y, int bottom, Paint paint) {
                // The Paint is the TextView's own, so every field changed here is restored at the
                // end, keeping the following text unaffected.
                float originalSize = paint.getTextSize();
                int originalColor = paint.getColor();
                boolean originalBold = paint.isFakeBoldText();
                Paint.Style originalStyle = paint.getStyle();
                float originalStroke = paint.getStrokeWidth();
                paint.setTextSize(originalSize * 0.68f);
                paint.setFakeBoldText(true);
                float width = paint.measureText("PRO");
                Paint.FontMetrics metrics = paint.getFontMetrics();
                float textHeight = metrics.descent - metrics.ascent;
                float left = x + host.dp(3);
                // Ascent is negative, so this shifts up from the baseline by about half the scaled
                // glyph height, then one dp more.
                float centre = y + (metrics.ascent + metrics.descent) * 0.56f
                        - host.dp(1);
                RectF pill = new RectF(left, centre - textHeight * 0.56f - verticalInset,
                        left + width + sideInset * 2f, centre + textHeight * 0.56f + verticalInset);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill);
                canvas.drawRoundRect(pill, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(stroke);
                canvas.drawRoundRect(pill, radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ink);
                // Centres the glyphs vertically in the pill by offsetting from its centre by half
                // of ascent plus descent.
                float baseline = pill.centerY()
                        - (metrics.ascent + metrics.descent) / 2f;
                canvas.drawText("PRO", pill.left + sideInset, baseline, paint);
                paint.setTextSize(originalSize);
                paint.setColor(originalColor);
                paint.setFakeBoldText(originalBold);
                paint.setStyle(originalStyle);
                paint.setStrokeWidth(originalStroke);
            }
        }, start, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(display);
    }

    /**
     * Skips in rider mode. viewer and ticket are captured up front so replies that arrive after
     * host.socialCurrent stops accepting them are ignored.
     */
    static void chatLabel(MainActivity host, String peer, TextView view) {
        if (peer == null || host.riderMode) return;
        String viewer = host.myUid();
        long ticket = host.socialTicket();
        read(peer, false, (profile, error) -> {
            if (error != null || !active(profile) || !host.socialCurrent(viewer, ticket)) return;
            long expiry = profile.optLong("expiresAt", 0L);
            // A null expiresAt yields 0, which decorates permanently and makes atExpiry schedule
            // nothing.
            view.setTag(expiry);
            decorateChatLabel(host, view);
            TextView current = view;
            atExpiry(current, expiry, () -> {
                if (host.socialCurrent(viewer, ticket)) decorateChatLabel(host, current);
            });
        });
    }

    private RiderProAccess() { }
}
