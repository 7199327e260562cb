/*
 * Keeps per-user group mute expiry times in SharedPreferences under the key "user:group". set
 * stores an expiry computed from a number of hours, and active compares the stored value with the
 * current time.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

final class RiderGroupMute {
    static final String[] LABELS = {"1 saat", "5 saat", "12 saat", "24 saat", "1 hafta", "Ben açana kadar"};
    /**
     * Pairs with LABELS by index.
     */
    static final long[] HOURS = {1, 5, 12, 24, 24 * 7, -1};

    static long until(Context context, String user, String group) {
        return context.getSharedPreferences("riderchat_muted_groups", Context.MODE_PRIVATE).getLong(user + ":" + group, 0L);
    }

    static boolean active(Context context, String user, String group) {
        return until(context, user, group) > System.currentTimeMillis();
    }

    static void set(Context context, String user, String group, long hours) {
        // A negative value never expires, and 0 stores 0. An unset or cleared key therefore reads
        // 0 and is never active.
        long value = hours < 0 ? Long.MAX_VALUE : hours == 0 ? 0L : System.currentTimeMillis() + hours * 3600_000L;
        context.getSharedPreferences("riderchat_muted_groups", Context.MODE_PRIVATE)
                .edit().putLong(user + ":" + group, value).apply();
    }

    private RiderGroupMute() { }
}
