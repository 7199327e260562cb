/*
 * Runs one private voice call as a foreground service. A start command with a call id reserves
 * that call in a process-wide slot and opens a startup window with a 40-second timer. It then
 * watches the call document in OracleDatabase until its status is accepted, or until a parent call
 * accepts this user as a guest. connectAudio then trades a Firebase ID token over HTTP for a
 * LiveKit URL and token and connects LiveKitManager, whose callback reports back. Every callback
 * and listener first checks currentOwner, and stopCall is the single teardown path that releases
 * the reservation and stops the service.
 */
package com.obtalor.riderchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PrivateCallService extends Service {
    private static final String CHANNEL = "riderchat_private_call_active";
    private static final int NOTICE = 2408;
    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single background thread runs the blocking token request so the main thread never waits on
     * the network; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Each request is limited to 15 seconds in total. Redirects are not followed, so a 3xx answer
     * comes back as-is, fails isSuccessful and takes the error path.
     */
    private final OkHttpClient http = RiderHttpClient.builder()
            .callTimeout(15, java.util.concurrent.TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    /**
     * Its start, accept, pending and connected checks gate each setup step against the
     * elapsed-realtime clock, and any false result ends the attempt.
     */
    private final RiderCallConnectWindow startup = new RiderCallConnectWindow();
    private final Runnable startupTimeout = this::checkStartupTimeout;
    private LiveKitManager kit;
    private PhoneCallMonitor phoneCalls;
    private CallAudioRoute route;
    private OracleDatabase.DocumentReference call;
    private OracleDatabase.ListenerRegistration listener, parentListener, incomingListener;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Static and volatile, so every instance sees the same values: the one call this process has
     * reserved, and the last multi-call this user left.
     */
    private static volatile String reservedCallId, leftMultiCallId;
    private String callId, peerUid, me, displayName = "RiderChat Araması", state = "Bağlanıyor…";
    /**
     * stopped is set once in stopCall and never reset, so an instance handles at most one call.
     */
    private boolean callerSide, muted, outputMuted, speaker, stopped, connected, connecting, cameraForeground;
    /**
     * Makes sure the connected-at server timestamp is written at most once per service, even if
     * onConnected fires again.
     */
    private boolean connectionReported;
    /**
     * Taken from elapsedRealtime at the first connection. Zero means the call never connected.
     */
    private long connectedAtElapsed;
    /**
     * Holds -1 until onStartCommand reads the network byte counter. stopCall passes it to
     * saveTraffic.
     */
    private long trafficStart = -1L;
    private CallAudioRoute.Output preferredOutput;
    private Observer observer;
    /**
     * Captured at call start and nulled in stopCall. currentOwner compares it with the signed-in
     * user, and it is volatile because the io thread reads it.
     */
    private volatile FirebaseUser owner;
    /**
     * Kept so stopCall on the main thread can cancel a token request still in flight on the io
     * thread.
     */
    private volatile Call tokenRequest;
    /**
     * Runs when RiderExternalCallListener reports another call, and also directly at start if one
     * is already active. It silences capture and this user's output before ending the call for
     * both sides.
     */
    private final Runnable externalCallListener = () -> {
        if (callId != null && currentOwner()) { kit.setCaptureMuted(true); kit.setOutputMuted(me, true); endCall(); }
    };
    private final LiveKitManager.Callback callback = new LiveKitManager.Callback() {
        @Override public void onConnected() {
            if (!currentOwner()) return;
            // A LiveKit connection that arrives after the startup window has closed fails the call
            // instead of starting audio.
            if (!startup.connected(SystemClock.elapsedRealtime())) {
                failConnection("Arama bağlantı süresi doldu");
                return;
            }
            // The timeout is removed first so checkStartupTimeout cannot fail a call that is
            // already connected.
            main.removeCallbacks(startupTimeout); connected = true; connecting = false;
            route.apply(); RiderCallHistory.remember(PrivateCallService.this, me, "private", peerUid, callId);
            if (!connectionReported && call != null) {
                connectionReported = true;
                // Writes callerConnectedAt or calleeConnectedAt depending on this side, using the
                // server clock. A failed write is only logged.
                call.update(callerSide ? "callerConnectedAt" : "calleeConnectedAt", OracleDatabase.FieldValue.serverTimestamp())
                        .addOnFailureListener(error -> android.util.Log.w("RiderCall", "Bağlantı süresi kaydedilemedi", error));
            }
            // Keeps the first connection time across later reconnects.
            if (connectedAtElapsed == 0L) connectedAtElapsed = SystemClock.elapsedRealtime();
            setState("Görüşme sürüyor"); applyAudioState();
        }
        @Override public void onMicrophoneChanged(boolean on) {
            // An active system phone call overrides the microphone text, because applyAudioState
            // forces capture off in that case.
            if (currentOwner()) setState(RiderLanguage.t(systemCallActive ? "Telefon araması: ses ve mikrofon kapalı" :
                    (on ? "Görüşme sürüyor" : "Mikrofon kapalı")));
        }
        @Override public void onActiveSpeakersChanged(Set<String> active) {}
        @Override public void onParticipantJoined() { if (currentOwner()) setState("Görüşme sürüyor"); }
        @Override public void onParticipantLeft() { if (currentOwner()) setState("Bir katılımcı ayrıldı"); }
        @Override public void onRemoteMuted() {}
        // Any disconnect, even mid-call, tears the call down through failConnection; there is no
        // reconnect path here.
        @Override public void onDisconnected() { if (currentOwner()) failConnection("Ses bağlantısı kesildi"); }
        @Override public void onError(String error) {
            if (!currentOwner()) return;
            // Before connection an error is fatal. Once connected, it only changes the state text.
            if (!connected) failConnection("Ses bağlantısı kurulamadı"); else setState(RiderLanguage.t("Ses hatası: ") + error);
        }
    };
    /**
     * Set by PhoneCallMonitor. While true, capture and output are both forced off and the mute
     * toggles do nothing.
     */
    private boolean systemCallActive;
    /**
     * Receives the state text, the effective mute (muted or system call) and the speaker flag.
     */
    public interface Observer { void onState(String state, boolean muted, boolean speaker); }

    static String activeCallId() { return reservedCallId; }
    static String leftMultiCallId() { return leftMultiCallId; }
    /**
     * Null and empty ids are ignored, so they can never overwrite a recorded left call.
     */
    static void rememberLeftMultiCall(String id) { if (id != null && !id.isEmpty()) leftMultiCallId = id; }
    /**
     * A null id always clears the value; any other id clears it only when it matches.
     */
    static void clearLeftMultiCall(String id) { if (id == null || id.equals(leftMultiCallId)) leftMultiCallId = null; }
    /**
     * Uses the class monitor, the same one as the static synchronized releaseCall, so a reserve
     * and a release never interleave. With "a" reserved, reserveCall("a") returns true again and
     * reserveCall("b") returns false. Reserving a call that was earlier left clears
     * leftMultiCallId.
     */
    static boolean reserveCall(String id) { synchronized (PrivateCallService.class) {
        if (id == null || id.isEmpty() || (reservedCallId != null && !reservedCallId.equals(id))) return false; reservedCallId = id; if (id.equals(leftMultiCallId)) leftMultiCallId = null; return true;
    }}
    static synchronized void releaseCall(String id) { if (id != null && id.equals(reservedCallId)) reservedCallId = null; }
    /**
     * No active call gives false. With call "a" active, a check for "b" (or null) gives true and a
     * check for "a" gives false.
     */
    static boolean busyForIncoming(String id) { String active = activeCallId(); return active != null && !active.equals(id); }

    @Override public void onCreate() {
        super.onCreate(); kit = new LiveKitManager(getApplicationContext(), true);
        // Each change in phone-call state updates systemCallActive and re-applies the mute
        // settings straight away.
        phoneCalls = new PhoneCallMonitor(this, active -> { systemCallActive = active; applyAudioState(); });
        RiderExternalCallListener.add(externalCallListener);
        // A route change updates the speaker flag and tells the observer, but does not rebuild the
        // notification.
        route = new CallAudioRoute(this, () -> { speaker = route.current() == CallAudioRoute.Output.SPEAKER; if (observer != null) observer.onState(state, muted || systemCallActive, speaker); });
        // Created in every onCreate. Creating a channel whose id already exists does not make a
        // second channel.
        NotificationChannel c = new NotificationChannel(CHANNEL, RiderLanguage.t("Devam eden özel aramalar"), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(c);
    }
    @Override public IBinder onBind(Intent intent) { return binder; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored, and so is every command after teardown, since stopped never
        // goes back to false.
        if (intent == null || stopped) return START_NOT_STICKY;
        if ("TOGGLE_BOTH".equals(intent.getAction())) {
            // The toggle acts only on a connected call owned by this user, with a matching call id
            // and no system phone call.
            if (currentOwner() && connected && !systemCallActive && RiderCallSessionGuard.matchesCall(callId, intent.getStringExtra("callId"))) {
                // If both are muted, both are unmuted; otherwise both are muted. For example,
                // muted=true and outputMuted=false gives mute=true.
                boolean mute = !(muted && outputMuted);
                muted = mute;
                outputMuted = mute;
                applyAudioState();
            }
            return START_NOT_STICKY;
        }
        if ("LEAVE".equals(intent.getAction())) {
            // With no call running, the service was started only by a notification action, so it
            // simply stops.
            if (callId == null) stopSelf();
            else if (RiderCallSessionGuard.matchesCall(callId, intent.getStringExtra("callId")) && currentOwner()) leaveCall();
            return START_NOT_STICKY;
        }
        if ("END".equals(intent.getAction())) {
            if (callId == null) stopSelf();
            else if (RiderCallSessionGuard.matchesCall(callId, intent.getStringExtra("callId")) && currentOwner()) endCall();
            return START_NOT_STICKY;
        }
        // Any other command while a call is running is ignored, so one instance never switches
        // calls.
        if (callId != null) return START_NOT_STICKY;
        // The id must be exactly 36 characters of lowercase hex digits and dashes; anything else
        // stops the service.
        String id = intent.getStringExtra("callId"); if (id == null || !id.matches("[a-f0-9-]{36}")) { stopSelf(); return START_NOT_STICKY; }
        owner = FirebaseAuth.getInstance().getCurrentUser();
        // A start needs a signed-in user and a successful reservation. If another call is already
        // reserved, this start stops itself.
        me = owner == null ? null : owner.getUid(); if (me == null || !reserveCall(id)) { stopSelf(); return START_NOT_STICKY; }
        callId = id;
        // From here on, failures go through stopCall so the reservation just made is released.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopCall();
            return START_NOT_STICKY;
        }
        if (!startup.start(SystemClock.elapsedRealtime())) {
            stopCall();
            return START_NOT_STICKY;
        }
        // After 40 seconds, checkStartupTimeout fails the call only if the startup window reports
        // that it has expired.
        main.postDelayed(startupTimeout, 40000L);
        // Any auth change after which this user no longer owns the call stops it locally.
        authListener = auth -> { if (!currentOwner()) stopCall(); };
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
        trafficStart = RiderCallHistory.networkBytes();
        // An output name that is not a CallAudioRoute.Output constant is ignored and leaves
        // preferredOutput null.
        String output = intent.getStringExtra("audioOutput"); if (output != null) try { preferredOutput = CallAudioRoute.Output.valueOf(output); } catch (IllegalArgumentException ignored) {}
        String name = intent.getStringExtra("displayName"); if (name != null && !name.isEmpty()) displayName = name;
        android.app.Notification notification = notification();
        try {
            // From Android Q the microphone foreground type is declared. If promotion throws, the
            // call is torn down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTICE, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTICE, notification);
        } catch (RuntimeException e) { android.util.Log.w("RiderCall", "Arama servisi başlatılamadı", e); stopCall(); return START_NOT_STICKY; }
        // Phone-call monitoring starts only once the service is in the foreground.
        phoneCalls.start();
        ((RiderChatApplication) getApplication()).setPrivateCallActive(true);
        // Tells a running voice room that a private call has started; stopCall later sends the
        // matching ended action.
        if (RiderChatApplication.hasActiveVoiceRoom()) startService(new Intent(this, VoiceRoomService.class).setAction("com.obtalor.riderchat.PRIVATE_CALL_STARTED"));
        call = OracleDatabase.getInstance().collection("privateCalls").document(id);
        // If an external call is already active at start, the new call is ended at once.
        if (RiderExternalCallListener.active()) {
            externalCallListener.run();
            return START_NOT_STICKY;
        }
        // While this call runs, every other fresh ringing call aimed at this user is recorded as a
        // busy call.
        incomingListener = call.getParent().whereEqualTo("calleeUid", me).whereEqualTo("status", "ringing")
                .addServiceSnapshotListener((snapshot, error) -> {
                    if (!currentOwner() || error != null || snapshot == null) return;
                    for (OracleDatabase.DocumentSnapshot document : snapshot.getDocuments())
                        if (!id.equals(document.getId()) && RiderCallController.isFreshIncomingCall(document)) RiderCallController.recordBusyCall(this, document, me);
                });
        listener = call.addServiceSnapshotListener((doc, e) -> {
            if (!currentOwner()) return;
            if (e != null) { setState("Arama bilgisi okunamadı"); return; }
            if (doc == null || !doc.exists()) { stopCall(); return; }
            String caller = doc.getString("callerUid"), callee = doc.getString("calleeUid"), parent = doc.getString("parentCallId");
            // Only the caller or the callee may stay in the call, and a call with a parentCallId
            // is valid only for its callee.
            if ((!me.equals(caller) && !me.equals(callee)) || (parent != null && !me.equals(callee))) { stopCall(); return; }
            callerSide = me.equals(caller);
            peerUid = callerSide ? callee : caller;
            // Snapshots with unconfirmed local writes still set the side and the peer, but status
            // decisions wait for data confirmed by the server.
            if (doc.getMetadata().hasPendingWrites()) return;
            String status = doc.getString("status");
            if ("ended".equals(status) || "declined".equals(status)) {
                stopCall();
            } else if ("accepted".equals(status) && !connecting && !connected) {
                if (!startup.accept(SystemClock.elapsedRealtime())) {
                    failConnection("Arama bağlantı süresi doldu");
                } else if (parent != null) {
                    // A guest call waits for its parent document before connecting, and only one
                    // parent listener is ever registered.
                    if (parentListener == null) watchParent(parent);
                } else {
                    connectAudio();
                }
            } else if ("ringing".equals(status)) {
                setState(me.equals(caller) ? RiderLanguage.t("Aranıyor…") : "Gelen arama");
            }
        });
        return START_NOT_STICKY;
    }
    private void watchParent(String parent) {
        // A listener error stops the call, and cached or pending snapshots are skipped. Every
        // other server snapshot must show the parent accepted with this user listed as a guest, or
        // the call ends.
        parentListener = call.getParent().document(parent).addServiceSnapshotListener((document,error)->{
            if (!currentOwner()) return;
            if(error!=null){stopCall();return;}
            if(document==null||document.getMetadata().isFromCache()||document.getMetadata().hasPendingWrites())return;
            // && binds tighter than ||, so each call id is matched together with its own uid slot.
            boolean guest=callId.equals(document.getString("guestCallId"))&&me.equals(document.getString("guestUid"))
                    ||callId.equals(document.getString("secondGuestCallId"))&&me.equals(document.getString("secondGuestUid"));
            if(document.exists()&&"accepted".equals(document.getString("status"))&&guest){if(!connecting&&!connected)connectAudio();}
            else endCall();
        });
    }
    private android.app.Notification notification() {
        // Request codes 3, 4 and 5 plus different data URIs keep the three PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes their extras each time the notification is rebuilt.
        PendingIntent open = PendingIntent.getActivity(this, 3, new Intent(this, CallActivity.class).putExtra("callId", callId).putExtra("displayName", displayName).setData(Uri.parse("riderchat-call://open/" + callId)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent leave = PendingIntent.getService(this, 4, new Intent(this, PrivateCallService.class).setAction("LEAVE").putExtra("callId", callId).setData(Uri.parse("riderchat-call://leave/" + callId)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent toggle = PendingIntent.getService(this, 5, new Intent(this, PrivateCallService.class).setAction("TOGGLE_BOTH").putExtra("callId", callId).setData(Uri.parse("riderchat-call://toggle/" + callId)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder=new Notification.Builder(this,CHANNEL)
                .setSmallIcon(R.drawable.ic_rider_notification).setContentTitle(displayName)
                .setContentText(RiderLanguage.t("RiderChat sesli görüşme · ")+state).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, RiderLanguage.t("Ayrıl"), leave).build());
        // The toggle action appears under the same conditions that onStartCommand checks before
        // acting on it. Its label follows whether both directions are muted.
        if(connected && !systemCallActive) builder.addAction(new Notification.Action.Builder(R.drawable.ic_rider_notification, RiderLanguage.t((muted&&outputMuted) ? RiderLanguage.t("Ses ve mikrofonu aç") : "Ses ve mikrofonu kapat"), toggle).build());
        return builder.build();
    }
    private void setState(String value) {
        // The observer is told on every call. The notification is reposted only when the text
        // changes while a call is live.
        boolean changed = !value.equals(state); state = value;
        if (observer != null) observer.onState(state, muted || systemCallActive, speaker);
        if (changed && callId != null && !stopped) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE, notification());
    }
    /**
     * A new observer receives the current state at once.
     */
    public void observe(Observer value) { observer = value; if (observer != null) observer.onState(state, muted || systemCallActive, speaker); }
    /**
     * Clears the observer only if it is the one passed in, so an old observer leaving late cannot
     * remove a newer one.
     */
    void removeObserver(Observer value) { if (observer == value) observer = null; }
    public String currentCallId() { return callId; }
    long connectedAtElapsed() { return connectedAtElapsed; }
    /**
     * Passes the stopped flag, the stored uid, the active uid and both user objects to
     * RiderCallSessionGuard.current. Every event handler returns early when this is false.
     */
    private boolean currentOwner() {
        FirebaseUser active = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseUser expected = owner;
        return RiderCallSessionGuard.current(stopped, me, active == null ? null : active.getUid(), expected, active);
    }
    boolean canUseVideo() { return currentOwner() && kit.isConnected(); }
    LiveKitManager video() { return kit; }
    void setCameraEnabled(boolean enabled, Consumer<Boolean> result) {
        if (!canUseVideo()) return;
        // On API 30 and above the camera foreground type must be declared before using the camera,
        // and cameraForeground keeps this to one promotion. If promotion fails, the result is
        // false and the camera is left alone.
        if (enabled && Build.VERSION.SDK_INT >= 30 && !cameraForeground) {
            try {
                startForeground(NOTICE, notification(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                cameraForeground = true;
            } catch (SecurityException | IllegalStateException error) {
                if (result != null) result.accept(false);
                return;
            }
        }
        kit.setCameraEnabled(enabled, started -> {
            if (!currentOwner()) return;
            // Tells the server that video was used once the camera has really started; the reply
            // is ignored.
            if (enabled && started && callId != null) RiderAccountApi.request("call-traffic",
                    SocialApi.data("callId", callId, "videoUsed", true), (data, error) -> {});
            if (result != null) result.accept(started);
        });
    }
    /**
     * Does nothing during a system phone call, because capture is already forced off then.
     */
    public void toggleMute() { if (currentOwner() && !systemCallActive) { muted = !muted; applyAudioState(); } }
    private void applyAudioState() {
        if (!currentOwner()) return;
        // Capture is silent if the user muted or a system call is active. Output is silent if
        // outputMuted is set or a system call is active. The microphone track is switched only
        // after connection.
        boolean silent = muted || systemCallActive;
        kit.setCaptureMuted(silent);
        kit.setOutputMuted(me, outputMuted || systemCallActive);
        if (connected) kit.setMicrophoneEnabled(!silent, callback);
        setState(RiderLanguage.t(systemCallActive ? "Telefon araması: ses ve mikrofon kapalı" : (silent ? "Mikrofon kapalı" : "Görüşme sürüyor")));
        // Reposts the notification even when the text is unchanged, so the toggle label follows
        // the mute flags.
        if (callId != null && !stopped) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE, notification());
    }
    CallAudioRoute audioRoute() { return route; }
    private void checkStartupTimeout() {
        if (currentOwner() && startup.expired(SystemClock.elapsedRealtime())) failConnection("Arama bağlantı süresi doldu");
    }
    private void failConnection(String message) {
        if (!currentOwner()) return;
        android.util.Log.w("RiderCall",message);
        setState(message);
        // shouldEndRemote decides whether a failure also marks the call ended on the server or
        // only tears it down locally.
        if (startup.shouldEndRemote()) endCall(); else stopCall();
    }
    private void connectAudio() {
        if (!currentOwner()) return;
        // The window is checked at every async hop: here, after the ID token arrives, and again
        // before kit.connect.
        if (!startup.pending(SystemClock.elapsedRealtime())) {
            failConnection("Arama bağlantı süresi doldu");
            return;
        }
        connecting = true; setState("Ses bağlantısı kuruluyor…");
        // Audio routing starts before the permission check, and a routing failure also goes
        // through failConnection.
        try { route.start(preferredOutput); } catch (RuntimeException error) { failConnection("Ses çıkışı başlatılamadı"); return; }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            failConnection("Mikrofon izni gerekli");
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // If the signed-in user changed since start, the call stops locally without touching the
        // server record.
        if (user == null || !me.equals(user.getUid())) { stopCall(); return; }
        // Passing false lets Firebase return its cached ID token unless that token needs a
        // refresh.
        user.getIdToken(false).addOnCompleteListener(task -> {
            if (!currentOwner()) return;
            if (!startup.pending(SystemClock.elapsedRealtime())) {
                failConnection("Arama bağlantı süresi doldu");
                return;
            }
            if (task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null) {
                String token = task.getResult().getToken();
                io.execute(() -> {
                    if (!currentOwner()) return;
                    try {
                        // The body carries the call id, the Firebase ID token and the
                        // RiderSecurity proof.
                        JSONObject payload = new JSONObject().put("callId", callId).put("firebaseToken", token).put("mfaProof", RiderSecurity.proof());
                        Request request = new Request.Builder().url("https://livekit.example/api/oracle/token")
                                .post(RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"))).build();
                        Call pending = http.newCall(request);
                        // Stored before the second owner check, so a concurrent stopCall either
                        // sees the request and cancels it, or this check cancels it.
                        tokenRequest = pending;
                        if (!currentOwner()) { pending.cancel(); return; }
                        try (Response response = pending.execute()) {
                            // A missing body is read as an empty object. A non-2xx reply fails
                            // with the server's error field or with "HTTP <code>".
                            JSONObject data = new JSONObject(response.body() == null ? "{}" : response.body().string());
                            if (!response.isSuccessful()) throw new Exception(data.optString("error", "HTTP " + response.code()));
                            String url = data.optString("serverUrl"), liveToken = data.optString("token");
                            if (!url.startsWith("wss://") || liveToken.isEmpty()) throw new Exception("Geçersiz LiveKit yanıtı");
                            // The LiveKit connection is made on the main thread, after the window
                            // is checked one more time.
                            main.post(() -> {
                                if (!currentOwner()) return;
                                if (!startup.pending(SystemClock.elapsedRealtime())) {
                                    failConnection("Arama bağlantı süresi doldu");
                                    return;
                                }
                                try { kit.connect(url, liveToken, me, callback); } catch (RuntimeException error) { failConnection("Ses bağlantısı kurulamadı"); }
                            });
                        }
                    } catch (Exception exception) { main.post(() -> { if (currentOwner()) failConnection("Bağlantı hatası"); }); }
                    finally { tokenRequest = null; }
                });
            } else failConnection("Oturum doğrulanamadı");
        });
    }
    /**
     * Records the call as left and tears it down locally without changing the server status.
     */
    public void leaveCall() { if (callId != null) leftMultiCallId = callId; stopCall(); }
    /**
     * Marks the call ended on the server while this user still owns it, then tears it down
     * locally.
     */
    public void endCall() { if (call != null && currentOwner()) submitEnd(call, owner, 0); stopCall(); }
    // Retries with exponential backoff while the server still reports the call as active.
    private static void submitEnd(OracleDatabase.DocumentReference ref, FirebaseUser owner, int attempt) {
        // The delay is 1000 << attempt ms: 1 s, 2 s, 4 s, 8 s. A failure at attempt 4 stops, so at
        // most five writes are made. Retries happen only if the server read fails or still shows
        // accepted or ringing.
        if (owner == null || owner != FirebaseAuth.getInstance().getCurrentUser()) return;
        ref.update("status", "ended", "updatedAt", OracleDatabase.FieldValue.serverTimestamp()).addOnFailureListener(error -> {
            if (attempt >= 4 || owner != FirebaseAuth.getInstance().getCurrentUser()) return;
            ref.get(OracleDatabase.Source.SERVER).addOnCompleteListener(check -> {
                if (!check.isSuccessful() || check.getResult() == null || "accepted".equals(check.getResult().getString("status")) || "ringing".equals(check.getResult().getString("status")))
                    new Handler(Looper.getMainLooper()).postDelayed(() -> submitEnd(ref, owner, attempt + 1), 1000L << attempt);
            });
        });
    }
    private void stopCall() {
        // owned is read before stopped is set, because currentOwner passes stopped to the guard.
        // The early return makes repeated calls harmless.
        if (stopped) return; boolean owned = currentOwner(); stopped = true;
        if (phoneCalls != null) phoneCalls.stop();
        RiderExternalCallListener.remove(externalCallListener);
        startup.close(); main.removeCallbacks(startupTimeout);
        if (authListener != null) { FirebaseAuth.getInstance().removeAuthStateListener(authListener); authListener = null; }
        Call request = tokenRequest; if (request != null) request.cancel();
        // Traffic is saved, then read back, and sent to the server only if owned and non-negative.
        RiderCallHistory.saveTraffic(this, me, callId, trafficStart);
        long traffic = RiderCallHistory.traffic(this, me, callId);
        if (owned && traffic >= 0L && me != null && callId != null) RiderAccountApi.request("call-traffic",
                SocialApi.data("callId", callId, "bytes", traffic), (result, error) -> { if (error != null) android.util.Log.w("RiderChat", "Arama veri ölçümü sunucuya kaydedilemedi"); });
        connecting = false; connected = false;
        // The observer gets the final text, then is dropped so it gets no more updates.
        if (observer != null) observer.onState("Arama sonlandı", muted, speaker); observer = null;
        owner = null; if (listener != null) listener.remove();
        if (parentListener != null) parentListener.remove();
        if (incomingListener != null) incomingListener.remove();
        // The nested finally closes the route, releases the reservation and leaves the foreground
        // even if kit.close throws.
        try { kit.close(); } catch (RuntimeException error) { android.util.Log.w("RiderChat", "LiveKit çağrı kapanışı", error); } finally {
            try { route.close(); } catch (RuntimeException error) { android.util.Log.w("RiderChat", "PrivateCallService:280", error); }
            // Releases the static reservation, clears the app-wide flag and tells any voice room
            // that the private call has ended.
            if (callId != null) { releaseCall(callId); ((RiderChatApplication) getApplication()).setPrivateCallActive(false); if (RiderChatApplication.hasActiveVoiceRoom()) startService(new Intent(this, VoiceRoomService.class).setAction("com.obtalor.riderchat.PRIVATE_CALL_ENDED")); }
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
        }
    }
    /**
     * stopCall returns at once if the call already ended. shutdownNow interrupts any token work
     * still queued or running.
     */
    @Override public void onDestroy() { RiderExternalCallListener.remove(externalCallListener); stopCall(); io.shutdownNow(); super.onDestroy(); }
    public class LocalBinder extends Binder {
        public PrivateCallService getService() { return PrivateCallService.this; }
    }
}
