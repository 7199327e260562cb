/*
 * Tracks whether the phone has a ringing or active call and tells the listener only when that
 * state changes. start registers a phone-state broadcast receiver if READ_PHONE_STATE is granted
 * and reports the current state. RINGING or OFFHOOK reports a call at once, while IDLE is
 * confirmed by querying the telephony service after a delay and then every 600 ms until no call
 * remains. stop cancels polling, unregisters the receiver and forgets the last state, so the next
 * start reports afresh. The receiver and the polling both run on the main thread.
 */
package com.obtalor.riderchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Telefon servisi başladığında ve bittiğinde durumu bildirir. */
final class PhoneCallMonitor {
    interface Listener {
        void onCallChanged(boolean inCall);
    }

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkForIdle = this::checkForIdle;
    private boolean registered;
    /**
     * Last reported state; it starts false, so starting with no call reports nothing.
     */
    private boolean activeCall;

    PhoneCallMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        // Does nothing, silently, if already started or if permission is missing.
        if (registered || context.checkSelfPermission(
                android.Manifest.permission.READ_PHONE_STATE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        IntentFilter filter = new IntentFilter(
                android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        try {
            // From API 33 the receiver is registered with an explicit exported flag.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter,
                        Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            registered = true;
            // Reports the state at start, so a call already in progress reaches the listener.
            report(isInCall());
        } catch (SecurityException error) {
            Log.w("RiderChat", "Telefon çağrısı durumu izlenemedi", error);
        }
    }

    boolean currentCallState() {
        return registered && isInCall();
    }

    private boolean isInCall() {
        android.telephony.TelephonyManager telecom = context.getSystemService(
                android.telephony.TelephonyManager.class);
        if (telecom == null) return false;
        try {
            // On API 31 and later every active subscription is checked, so a call on any SIM
            // counts; with no subscription list the answer is no call.
            if (Build.VERSION.SDK_INT >= 31) {
                android.telephony.SubscriptionManager subscriptions =
                        context.getSystemService(
                                android.telephony.SubscriptionManager.class);
                java.util.List<android.telephony.SubscriptionInfo> active =
                        subscriptions == null ? null
                                : subscriptions.getActiveSubscriptionInfoList();
                if (active != null) {
                    for (android.telephony.SubscriptionInfo info : active) {
                        if (telecom.createForSubscriptionId(
                                        info.getSubscriptionId())
                                .getCallStateForSubscription()
                                != android.telephony.TelephonyManager.CALL_STATE_IDLE) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return telecom.getCallState()
            != android.telephony.TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private void checkForIdle() {
        if (!registered) return;
        // While any call remains, the call state is kept and polling repeats every 600 ms until
        // idle.
        if (isInCall()) {
            report(true);
            handler.postDelayed(checkForIdle, 600);
        } else {
            report(false);
        }
    }

    void stop() {
        handler.removeCallbacks(checkForIdle);
        // Guarded because unregistering a receiver that is not registered throws.
        if (registered) context.unregisterReceiver(receiver);
        registered = false;
        activeCall = false;
    }

    private void report(boolean inCall) {
        // Repeated states are dropped, so the listener sees only transitions.
        if (activeCall == inCall) return;
        activeCall = inCall;
        listener.onCallChanged(inCall);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            // Broadcasts arriving after stop are ignored.
            if (!registered || !android.telephony.TelephonyManager
                    .ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
            String state = intent.getStringExtra(
                    android.telephony.TelephonyManager.EXTRA_STATE);
            if (android.telephony.TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                    || android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                // A pending idle check is cancelled so it cannot report the call ending during a
                // new call.
                handler.removeCallbacks(checkForIdle);
                report(true);
            } else if (android.telephony.TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // IDLE kısa bir gecikmeden sonra yeniden doğrulanır.
                handler.removeCallbacks(checkForIdle);
                handler.postDelayed(checkForIdle, 350);
            }
        }
    };
}
