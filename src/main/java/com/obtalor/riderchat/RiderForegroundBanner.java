package com.obtalor.riderchat;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Tracks the resumed activity that can host an in-app banner, and the account it belongs to. The
 * activity is held weakly, so a paused or destroyed screen is never kept alive here.
 */
final class RiderForegroundBanner {
    private static WeakReference<Activity> host = new WeakReference<>(null);
    private static String account;

    private RiderForegroundBanner() { }

    /** The signed-in uid, or null after sign-out; a banner is only for this account. */
    static void accountChanged(String uid) { account = uid; }

    static void resumed(Activity activity) { host = new WeakReference<>(activity); }

    /** Only the activity that is the current host may clear it; a late pause of another is ignored. */
    static void paused(Activity activity) { if (host.get() == activity) host.clear(); }
}
