package com.obtalor.riderchat;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Tracks the resumed activity that can host an in-app banner, and the account it belongs to. The
 * activity is held weakly, so a paused or destroyed screen is never kept alive here.
 */
final class RiderForegroundBanner {
    private static final long SHOWN_MS = 5000;
    private static WeakReference<Activity> host = new WeakReference<>(null);
    private static String account;
    private static WeakReference<View> banner = new WeakReference<>(null);

    private RiderForegroundBanner() { }

    /** The signed-in uid, or null after sign-out; a banner is only for this account. */
    static void accountChanged(String uid) {
        if (uid == null || !uid.equals(account)) hide();
        account = uid;
    }

    static void resumed(Activity activity) { host = new WeakReference<>(activity); }

    /** Only the activity that is the current host may clear it; a late pause of another is ignored. */
    static void paused(Activity activity) { if (host.get() == activity) { hide(); host.clear(); } }

    /**
     * Shows a banner on top of the resumed screen of the signed-in account for a few seconds; a
     * tap on it or on "Yanıt yaz" closes it and runs open (may be null). Returns false when no
     * screen of the app is in front or nobody is signed in, so the caller notifies the system way.
     */
    static boolean show(String title, String text, Runnable open) {
        Activity activity = host.get();
        if (activity == null || account == null || activity.isFinishing()) return false;
        hide();
        RiderStyle.Theme theme = RiderStyle.theme(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(activity, 12);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(RiderStyle.outlined(activity, theme.surface, 16));
        card.setElevation(dp(activity, 8));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(activity, title == null || title.isEmpty() ? RiderLanguage.t("Yeni bildirim") : title, 15, theme.ink, true));
        if (text != null && !text.isEmpty()) texts.addView(text(activity, text, 13, theme.muted, false));
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        Runnable tapped = () -> { hide(); if (open != null) open.run(); };
        if (open != null) {
            TextView reply = text(activity, RiderLanguage.t("Yanıt yaz"), 13, theme.accent, true);
            reply.setPadding(pad, dp(activity, 6), 0, dp(activity, 6));
            reply.setOnClickListener(v -> tapped.run());
            card.addView(reply);
        }
        card.setOnClickListener(v -> tapped.run());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        params.setMargins(dp(activity, 10), dp(activity, 10), dp(activity, 10), 0);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(card, params);
        banner = new WeakReference<>(card);
        card.postDelayed(() -> { if (banner.get() == card) hide(); }, SHOWN_MS);
        return true;
    }

    private static void hide() {
        View shown = banner.get();
        banner.clear();
        if (shown != null && shown.getParent() instanceof ViewGroup) ((ViewGroup) shown.getParent()).removeView(shown);
    }

    private static TextView text(Activity activity, String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
