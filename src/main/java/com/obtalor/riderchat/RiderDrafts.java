/*
 * Keeps one unsent draft per conversation in app-private shared preferences, keyed by conversation
 * id; with a null context or id, load returns an empty string and save does nothing.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

final class RiderDrafts {
    private static final String PREF = "riderchat_drafts";

    private RiderDrafts() { }

    static String load(Context context, String conversationId) {
        if (context == null || conversationId == null) return "";
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return preferences.getString(conversationId, "");
    }

    static void save(Context context, String conversationId, String draft) {
        if (context == null || conversationId == null) return;
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        // A blank or whitespace-only draft deletes the key, so load falls back to the empty
        // default.
        if (draft == null || draft.trim().isEmpty()) editor.remove(conversationId);
        else editor.putString(conversationId, draft);
        // apply() writes to disk asynchronously, but later loads see the change in memory at once.
        editor.apply();
    }
}
