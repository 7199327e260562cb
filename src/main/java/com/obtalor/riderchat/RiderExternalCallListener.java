package com.obtalor.riderchat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports a call of another calling app, one the system's Telecom service knows about, to the
 * private call. Ordinary phone calls stay with PhoneCallMonitor (they only silence the private
 * call), so a call counts here only while Telecom reports one and the phone lines are idle. Checks
 * run every second while a listener is registered. Needs READ_PHONE_STATE; without it nothing is
 * reported.
 */
final class RiderExternalCallListener {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Runnable> LISTENERS = new ArrayList<>();
    private static final Runnable POLL = RiderExternalCallListener::poll;
    private static Context app;
    private static PhoneCallMonitor phoneLines;
    private static boolean reported;

    private RiderExternalCallListener() { }

    /** Called once at process start with the application context. */
    static void init(Context context) {
        app = context.getApplicationContext();
        phoneLines = new PhoneCallMonitor(app, inCall -> { });
    }

    static boolean active() {
        if (app == null) return false;
        // start() does nothing once registered, and registers as soon as the permission exists.
        phoneLines.start();
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        try {
            return telecom != null && telecom.isInCall() && !phoneLines.currentCallState();
        } catch (SecurityException noPermission) {
            return false;
        }
    }

    /** Runs listener on the main thread when another call begins; a call already going on counts as seen. */
    static void add(Runnable listener) {
        if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
        reported = active();
        MAIN.removeCallbacks(POLL);
        MAIN.postDelayed(POLL, 1000);
    }

    static void remove(Runnable listener) {
        LISTENERS.remove(listener);
        if (!LISTENERS.isEmpty()) return;
        MAIN.removeCallbacks(POLL);
        if (phoneLines != null) phoneLines.stop();
    }

    private static void poll() {
        if (LISTENERS.isEmpty()) return;
        boolean now = active();
        if (now && !reported) for (Runnable listener : new ArrayList<>(LISTENERS)) listener.run();
        reported = now;
        MAIN.postDelayed(POLL, 1000);
    }
}
