/*
 * Keeps a per-device presence session for the signed-in user while the app is in use. In use means
 * an activity is visible with the screen on, a voice room is connected, or a private call is
 * running. Activity lifecycle callbacks, the screen on/off receiver, the auth listener and the
 * voice and call setters all lead into refreshPresence. refreshPresence clears the session or
 * points it at friendPresence/uid/sessions/deviceId. publishPresence writes the session and
 * re-posts itself on the main-thread handler as a heartbeat. clearPresence cancels that heartbeat
 * before deleting, and onCreate first sets up helper modules and a persisted device id.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.obtalor.riderchat.shared.network.SharedOracleClient;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Collections;
import java.util.UUID;

public final class RiderChatApplication extends Application implements Application.ActivityLifecycleCallbacks {
    static final long PRESENCE_LEASE_MS = 150_000L;
    /**
     * Static volatile copy of visibleActivities, so the static isAppVisible can read it without an
     * instance.
     */
    private static volatile int activeActivities;
    // A connected voice room keeps presence alive even while no activity is visible.
    private static volatile boolean voiceRoomActive;
    /**
     * Starts true and is corrected from PowerManager by the first syncScreenState call in
     * onCreate.
     */
    private static volatile boolean screenInteractive = true;
    /**
     * Heartbeat and idle runnables are posted here, so presence is republished and re-evaluated on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no session is published; its parent's parent id is the uid it was created for.
     */
    private OracleDatabase.DocumentReference presence;
    /**
     * Random UUID persisted in preferences, so one install keeps reusing the same session document
     * id across restarts.
     */
    private String deviceId;
    /**
     * Number of started but not yet stopped activities, never allowed below zero.
     */
    private int visibleActivities;
    private boolean privateCallActive;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            syncScreenState();
            refreshPresence();
        }
    };

    private final Runnable heartbeat = this::publishPresence;
    private final Runnable idle = this::refreshPresence;

    /**
     * Both conditions are needed: an activity in front with the screen off counts as not visible.
     */
    static boolean isAppVisible() { return activeActivities > 0 && screenInteractive; }

    private void syncScreenState() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager is treated as an interactive screen.
        screenInteractive = power == null || power.isInteractive();
        // Each count or screen change is also pushed to the database layer as its UI-active flag.
        OracleDatabase.getInstance().setUiActive(isAppVisible());
    }

    @Override public void onCreate() {
        super.onCreate();
        RiderLanguage.init(this);
        RiderAvatarThumbnails.init(this);
        RiderGalleryThumbnails.init(this);
        RiderSecurity.init(this);
        RiderExternalCallListener.init(this);
        SharedOracleClient.configure("https://status.example/api/oracle/status/data");
        registerActivityLifecycleCallbacks(this);
        OracleDatabase.getInstance().observeConnectivity(this);
        // The device id must exist before the auth listener below can call refreshPresence, which
        // builds the session path from it.
        SharedPreferences prefs = getSharedPreferences("riderchat_presence", MODE_PRIVATE);
        deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).apply();
        }
        AutomaticPowerSaver.start(this);
        RiderThermal.start(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
        // Screen state is synced before the auth listener is added, so the first refresh sees the
        // real visibility.
        syncScreenState();
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            RiderForegroundBanner.accountChanged(auth.getUid());
            AutomaticPowerSaver.refresh(this);
            refreshPresence();
        });
    }

    @Override public void onActivityStarted(Activity activity) {
        visibleActivities++;
        activeActivities = visibleActivities;
        syncScreenState();
        // Cancels a pending idle check, so a stop followed quickly by a start keeps the current
        // session.
        handler.removeCallbacks(idle);
        refreshPresence();
    }

    @Override public void onActivityStopped(Activity activity) {
        // Presence is re-evaluated after a short delay, so switching between
        // activities does not drop it.
        visibleActivities = Math.max(0, visibleActivities - 1);
        activeActivities = visibleActivities;
        syncScreenState();
        handler.removeCallbacks(idle);
        // After 700 ms without a new start, refreshPresence clears the session if nothing else
        // keeps it alive.
        handler.postDelayed(idle, 700);
    }

    boolean hasVisibleActivity() { return visibleActivities > 0; }

    boolean isPrivateCallActive() { return privateCallActive; }

    void setPrivateCallActive(boolean active) {
        privateCallActive = active;
        refreshPresence();
    }

    static boolean hasActiveVoiceRoom() { return voiceRoomActive; }

    void setVoiceRoomActive(boolean active) {
        if (voiceRoomActive == active) return;
        voiceRoomActive = active;
        refreshPresence();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override public void onActivityResumed(Activity activity) {
        RiderForegroundBanner.resumed(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        RiderForegroundBanner.paused(activity);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    private void refreshPresence() {
        String uid = FirebaseAuth.getInstance().getUid();
        // Signed out, or signed in but hidden with no voice room and no private call, means the
        // session is removed.
        if (uid == null || (!isAppVisible() && !hasActiveVoiceRoom() && !privateCallActive)) {
            clearPresence();
            return;
        }
        // The session already belongs to this uid, so the running heartbeat is left as it is.
        if (presence != null && uid.equals(presence.getParent().getParent().getId())) return;
        // Any older session, for example one from a previous account, is cleared before the new
        // reference is built and published at once.
        clearPresence();
        presence = OracleDatabase.getInstance().collection("friendPresence")
                .document(uid).collection("sessions").document(deviceId);
        publishPresence();
    }

    private void publishPresence() {
        if (presence == null) return;
        // Friends read riderMode ("Sürüşte") and the voice roomId ("Aktif seste") beside seenAt.
        java.util.Map<String, Object> session = new java.util.HashMap<>();
        session.put("seenAt", OracleDatabase.FieldValue.serverTimestamp());
        session.put("riderMode", RiderModeSettings.active(this));
        MainActivity activity = MainActivity.activeInstance.get();
        // roomId is written only when the front MainActivity reports a voice room.
        String roomId = activity == null ? null : activity.voiceState.voiceRoomId;
        if (roomId != null) session.put("roomId", roomId);
        presence.set(session)
                .addOnFailureListener(error ->
                        Log.w("RiderChatPresence", "Presence heartbeat failed", error));
        // In the background the heartbeat runs at most every 90 seconds.
        long base = RiderPowerPolicy.heartbeatDelay(AutomaticPowerSaver.effective(this));
        // Hidden example: a base of 30000 ms becomes 90000 ms, while a base of 120000 ms stays
        // 120000 ms; visible uses the base as is.
        handler.postDelayed(heartbeat, isAppVisible() ? base : Math.max(90_000L, base));
    }

    /** The delete of the presence document, done when there is nothing to delete. */
    com.google.android.gms.tasks.Task<Void> clearPresence() {
        handler.removeCallbacks(heartbeat);
        OracleDatabase.DocumentReference value = presence;
        presence = null;
        if (value != null && value.getParent().getParent().getId().equals(FirebaseAuth.getInstance().getUid())) {
            return value.delete().addOnFailureListener(error ->
                    Log.w("RiderChatPresence", "Presence cleanup failed", error));
        }
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Watches and avatar thumbnails are released only while the app is hidden.
        if (!isAppVisible() && level >= TRIM_MEMORY_UI_HIDDEN) {
            OracleDatabase.getInstance().trimIdleScreenWatches();
            RiderAvatarThumbnails.clear();
        }
    }
}
