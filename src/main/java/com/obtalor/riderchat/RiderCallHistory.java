/*
 * Keeps small per-device call records in one SharedPreferences file: the last call id for each
 * user, type and other party, and the approximate app network bytes used during a call. Entries
 * use keys of the form uid:type:other, with "traffic" as the type for byte counts. The file also
 * formats byte counts and durations for display.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import java.util.Locale;

final class RiderCallHistory {
    private static String key(String uid, String type, String otherUid) {
        return uid + ":" + type + ":" + otherUid;
    }

    /**
     * Overwrites the previous call id for the same key, so only the latest call is kept. A null
     * uid, otherUid or callId writes nothing.
     */
    static void remember(Context context, String uid, String type, String otherUid, String callId) {
        if (uid == null || otherUid == null || callId == null) return;
        context.getSharedPreferences("rider_call_history", Context.MODE_PRIVATE).edit().putString(key(uid, type, otherUid), callId).apply();
    }

    static String joined(Context context, String uid, String type, String otherUid) {
        if (uid == null || otherUid == null) return null;
        return context.getSharedPreferences("rider_call_history", Context.MODE_PRIVATE).getString(key(uid, type, otherUid), null);
    }

    /**
     * The callback runs only for changes to this one key. The returned registration unregisters
     * the listener and holds a strong reference to it for as long as the caller keeps the
     * registration.
     */
    static OracleDatabase.ListenerRegistration observe(Context context, String uid, String type, String otherUid, Runnable changed) {
        SharedPreferences preferences = context.getSharedPreferences("rider_call_history", Context.MODE_PRIVATE);
        String observedKey = key(uid, type, otherUid);
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> { if (observedKey.equals(key)) changed.run(); };
        preferences.registerOnSharedPreferenceChangeListener(listener);
        return () -> preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    static long networkBytes() {
        long received = TrafficStats.getUidRxBytes(android.os.Process.myUid()); long sent = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        // TrafficStats gives a negative value when counts are unavailable, so -1 here means
        // unknown.
        return received >= 0 && sent >= 0 ? received + sent : -1;
    }

    static void saveTraffic(Context context, String uid, String callId, long before) {
        // Skips saving when either count is unknown or the counter went backwards. For example,
        // before=1,000 and after=3,501,000 store 3,500,000.
        long after = networkBytes(); if (uid == null || callId == null || before < 0 || after < before) return;
        context.getSharedPreferences("rider_call_history", Context.MODE_PRIVATE).edit().putLong(key(uid, "traffic", callId), after - before).apply();
    }

    static long traffic(Context context, String uid, String callId) {
        return context.getSharedPreferences("rider_call_history", Context.MODE_PRIVATE).getLong(key(uid, "traffic", callId), -1L);
    }

    static String trafficLabel(long bytes) {
        // Uses decimal megabytes with Turkish number formatting. For example, 2,500,000 bytes
        // becomes "2,50". A negative value, such as the -1 default from traffic, shows the
        // no-measurement text.
        return bytes >= 0 ? String.format(Locale.forLanguageTag("tr-TR"), RiderLanguage.t("Yaklaşık uygulama verisi: %.2f MB"), bytes / 1_000_000d) : RiderLanguage.t("Veri ölçümü yok");
    }

    static String formatDuration(long totalSeconds) {
        // Hours are not wrapped at 24. For example, 3725 s gives 01:02:05 and 90000 s gives
        // 25:00:00.
        long hours = totalSeconds / 3600, minutes = totalSeconds / 60 % 60, seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    private RiderCallHistory() {
    }
}
