package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the rider ID and display name typed at registration, per uid, until profile setup has
 * reserved the ID. Email verification lies in between, so the draft survives a restart.
 */
final class RiderRegistrationDraft {
    private static final String PREF = "riderchat_registration_draft";

    private RiderRegistrationDraft() { }

    static void save(Context context, String uid, String riderId, String name) {
        prefs(context).edit().putString(uid + ":id", riderId).putString(uid + ":name", name).apply();
    }

    /** The saved rider ID, or "" when this uid has no draft. */
    static String id(Context context, String uid) { return prefs(context).getString(uid + ":id", ""); }

    static String name(Context context, String uid) { return prefs(context).getString(uid + ":name", ""); }

    static void clear(Context context, String uid) {
        prefs(context).edit().remove(uid + ":id").remove(uid + ":name").apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
