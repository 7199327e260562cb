package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.Timestamp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Own read pointer per direct chat: directMessages/{pair}/readStates/{uid}.through. Marks from a
 * chat being read come often, so they are gathered and written at most every 1.5 s; flush()
 * writes at once (chat closed) and closeSession() also forgets the ended session.
 */
final class RiderReadController {
    private final MainActivity host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable flush = this::flush;
    /** Key "uid pair": the newest through waiting to be written, and the last one written. */
    private final Map<String, Timestamp> pending = new HashMap<>(), written = new HashMap<>();

    RiderReadController(MainActivity host) { this.host = host; }

    /** Moves the read pointer forward only; an older or equal time is ignored. */
    void mark(String pairId, String uid, Timestamp through) {
        String key = uid + " " + pairId;
        Timestamp known = pending.containsKey(key) ? pending.get(key) : written.get(key);
        if (through == null || (known != null && through.compareTo(known) <= 0)) return;
        pending.put(key, through);
        main.removeCallbacks(flush);
        main.postDelayed(flush, 1500);
    }

    void flush() {
        main.removeCallbacks(flush);
        String me = host.myUid();
        for (Map.Entry<String, Timestamp> mark : pending.entrySet()) {
            String[] key = mark.getKey().split(" ", 2);
            // A mark of a user who is no longer signed in is dropped, never written under another.
            if (!key[0].equals(me)) continue;
            written.put(mark.getKey(), mark.getValue());
            host.database().collection("directMessages").document(key[1]).collection("readStates").document(key[0])
                    .set(Collections.singletonMap("through", mark.getValue()), OracleDatabase.SetOptions.merge())
                    .addOnFailureListener(error -> Log.w("RiderChat", "Okundu bilgisi kaydedilemedi", error));
        }
        pending.clear();
    }

    /** Writes what is still waiting while the user is signed in, then forgets the session. */
    void closeSession() {
        flush();
        written.clear();
    }
}
