/*
 * Runs the screen for one private call, named by a 36-character id, while it rings and after it is
 * accepted. onCreate checks the signed-in user and the id, builds the views in render, and then
 * follows the call document with a snapshot listener. Each snapshot sets the state flags, the
 * ringback and the ring timeout. Once the server confirms the status accepted, the listener
 * reserves audio and starts PrivateCallService. The bound service then sends status, mute and
 * video changes through observer and videoObserver, and refreshCallControls and refreshVideo lay
 * out the controls, video, picture-in-picture and the proximity wake lock. Ending, declining,
 * leaving and guest invitations all write to the same call document, and onDestroy undoes the
 * listeners, locks, binding and reservation.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The observer, the call listener and the methods that write or start audio first check
 * currentOwner and isFinishing. Work for a user who has since signed out, or for a screen that is
 * closing, is dropped there.
 */
public class CallActivity extends Activity {
    /**
     * Intent extra key for the call id. It is read in onCreate and also passed to
     * PrivateCallService with the start, LEAVE and END intents.
     */
    public static final String CALL_ID = "callId";
    /**
     * Request codes that let onRequestPermissionsResult tell the microphone, camera and
     * phone-state results apart.
     */
    private static final int MIC_REQUEST = 804, CAMERA_REQUEST = 805, PHONE_REQUEST = 806;
    /**
     * The two arrays pair by index. Slot 0 keeps the invite id in guestCallId and the invited uid
     * in guestUid, and slot 1 uses the second pair. sendGroupInvitation therefore allows at most
     * two guest slots.
     */
    private static final String[] GUEST_CALL_FIELDS = {
            "guestCallId", "secondGuestCallId"
    }, GUEST_UID_FIELDS = {
            "guestUid", "secondGuestUid"
    };

    /**
     * The user signed in when the screen was created. currentOwner compares it with the present
     * user, and onDestroy clears it.
     */
    private FirebaseUser owner;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * me is the uid of owner. otherUid is the peer, taken from callerUid or calleeUid of each
     * snapshot. displayName starts as a default and is replaced by a non-empty intent extra or by
     * the peer's username.
     */
    private String me, otherUid, callId, displayName = "RiderChat Araması";
    /**
     * Cache of tile names by uid. videoName stores a placeholder before its lookup, so each uid is
     * fetched at most once.
     */
    private final Map<String, String> videoNames = new HashMap<>();
    /** The latest snapshot of each guest invite named in the call's slots, by invite id. */
    private final Map<String, OracleDatabase.DocumentSnapshot> guestInvites = new HashMap<>();
    /**
     * One registration per guest invite document. They stay registered until onDestroy removes
     * them, even after a slot is given to a new invite.
     */
    private final List<OracleDatabase.ListenerRegistration> guestListeners = new java.util.ArrayList<>();
    /**
     * The same Runnable instance is registered with and removed from the service's video
     * observers, so it has to be held in a field.
     */
    private final Runnable videoObserver = this::refreshVideo;
    private TextView nameView, status;
    private RiderNavIcon muteIcon, speakerIcon, answerButton, waitingOutput, endForEveryone;
    private LinearLayout root;
    private ImageView voiceWatermark;
    private LinearLayout incomingRow, activeRow;
    private CallVideoPanel videoPanel;
    private Chronometer duration;
    private PowerManager.WakeLock proximity;
    private CallAudioRoute previewRoute;
    /**
     * accepted becomes true once an accepted snapshot from the server has reserved audio. ending
     * stops end from running twice. audioStartRequested is set only after startForegroundService
     * succeeds. reservationOwner marks a reservation this screen must release if audio never
     * starts. stopped and resumed follow the lifecycle. callerSide is recomputed from every
     * snapshot.
     */
    private boolean incoming, accepted, finished, bound, ending, audioStartRequested, reservationOwner,
            parkedRoomForCallUi, stopped, resumed, startWithCamera, enableCameraAfterPermission,
            cameraPermissionPending, callerSide, answering, answerFromNotice;
    /**
     * The output chosen before or during the call. It is taken from the preview route when the
     * call is accepted or the screen stops, and it is handed to the service as the audioOutput
     * extra.
     */
    private CallAudioRoute.Output requestedOutput;
    /**
     * The source rect and the enabled flag last given to setPictureInPictureParams.
     * updatePipParams skips the framework call while both are unchanged.
     */
    private Rect pipSource;
    private boolean pipEnabled;
    private AlertDialog friendsDialog;
    private Button addFriendButton, cameraButton, switchCameraButton;
    private MediaPlayer ringback;
    /**
     * Tracks whether the ringback should be playing. updateRingback only acts when its computed
     * state differs from this flag.
     */
    private boolean playingRingback;
    /**
     * Polls every 500 ms while this side's call rings. As long as
     * RiderCallController.isFreshIncomingCall still accepts the snapshot, it posts itself again;
     * after that it expires the call.
     */
    private final Runnable ringTimeout = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the polling once the call is finished, accepted,
            // seen from the callee side or no longer ringing.
            if (finished || accepted || latestCall == null || !callerSide
                    || !"ringing".equals(latestCall.getString("status")))
                return;
            // The check runs against latestCall, which each snapshot replaces. A fresh snapshot
            // therefore keeps the poll alive until the same document ages out.
            if (RiderCallController.isFreshIncomingCall(latestCall))
                main.postDelayed(this, 500);
            else
                expireUnansweredCall();
        }
    };
    /**
     * updateRingback runs first, and because the call is no longer fresh it stops the tone. Then
     * the status is written as ended, and the screen closes 600 ms later so the timeout message
     * can still be read.
     */
    private void expireUnansweredCall() {
        updateRingback();
        if (status != null) status.setText(RiderLanguage.t("20 saniyede cevap alınamadı"));
        update("ended");
        main.postDelayed(this::finish, 600);
    }
    /**
     * onRequestPermissionsResult offers every permission result to this helper first and stops if
     * the helper consumes it.
     */
    private final RiderVideoDownload downloads = new RiderVideoDownload(this);
    /**
     * Main-thread handler for the ring timeout and the delayed finish calls. onDestroy clears all
     * of its pending callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private OracleDatabase.ListenerRegistration listener;
    private OracleDatabase.DocumentReference call;
    /**
     * The most recent call snapshot. Many methods read status and videoRequested from it, and each
     * of them checks it for null first.
     */
    private OracleDatabase.DocumentSnapshot latestCall;
    /**
     * Set only when the bound service is running this same call id. While it is null, audioRoute
     * falls back to previewRoute and the video and camera paths stay off.
     */
    private PrivateCallService service;
    /**
     * inviteInProgress blocks a second invitation and disables the add button. videoControlsHidden
     * is flipped by tapping the video.
     */
    private boolean inviteInProgress, videoControlsHidden;

    /**
     * Passes the finished flag, the uid captured at creation, the present uid, the original user
     * and the present user to RiderCallSessionGuard.current. A false result makes callers return
     * early and makes the auth listener close the screen.
     */
    private boolean currentOwner() {
        FirebaseUser active = FirebaseAuth.getInstance().getCurrentUser();
        return RiderCallSessionGuard.current(finished, me, active == null ? null : active.getUid(), owner, active);
    }
    /**
     * Service callbacks are moved onto the UI thread. Each one updates the status text, the
     * controls, the mute button and the output buttons. When the text is the call-ended message,
     * the screen closes after 600 ms.
     */
    private final PrivateCallService.Observer observer = (text, muted, speaker) -> runOnUiThread(() -> {
        if (!currentOwner() || isFinishing()) return;
        status.setText(text); refreshCallControls();
        if (muteIcon != null) {
            // The icon and the background colour swap together between the muted and unmuted
            // states. The label is changed through setControlLabel.
            muteIcon.setIcon(muted ? 28 : 21);
            muteIcon.setBackground(circle(muted ? 0xFF8C365D : 0xFF4E2975));
            setControlLabel(muteIcon, muted ? RiderLanguage.t("Mikrofon kapalı") : "Mikrofon");
        }
        refreshOutput();
        if ("Arama sonlandı".equals(text)) main.postDelayed(this::finish, 600);
    });
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This local variable hides the incoming field. The service is only kept after the
            // owner and call-id check below.
            PrivateCallService incoming = ((PrivateCallService.LocalBinder) binder).getService();
            // Ignore a service that belongs to another user or another call.
            if (!currentOwner() || !callId.equals(incoming.currentCallId())) return;
            service = incoming;
            service.observe(observer);
            service.video().observeVideo(videoObserver);
            // Video is received while the screen is visible or in picture-in-picture. onStop turns
            // reception off in any other case.
            service.video().setReceiveVideo(!stopped || isInPictureInPictureMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The video observer is removed before the reference is dropped. refreshVideo then
            // finds no service and clears the video panel.
            if (service != null) service.video().removeVideoObserver(videoObserver);
            service = null;
            refreshVideo();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The user is captured once here. Later checks compare against this user, so a new sign-in
        // cannot take over this screen.
        owner = FirebaseAuth.getInstance().getCurrentUser();
        me = owner == null ? null : owner.getUid();
        callId = getIntent().getStringExtra(CALL_ID);
        incoming = getIntent().getBooleanExtra("incoming", false);
        callerSide = !incoming;
        // Both one-shot extras apply only on a fresh start (state is null). This keeps a recreated
        // screen, for example after rotation, from answering again or reopening the camera.
        answerFromNotice = state == null && getIntent().getBooleanExtra("answer", false);
        startWithCamera = state == null && getIntent().getBooleanExtra("startWithCamera", false);
        String suppliedName = getIntent().getStringExtra("displayName");
        if (suppliedName != null && !suppliedName.isEmpty()) displayName = suppliedName;
        // The id must be exactly 36 characters of lowercase hex digits and hyphens, the form
        // UUID.randomUUID().toString() produces. An uppercase id or a 32-character id without
        // hyphens closes the screen.
        if (me == null || callId == null || !callId.matches("[a-f0-9-]{36}")) {
            finish();
            return;
        }

        // finished is set before finish() so that refreshVideo, loadProfile and the other
        // callbacks that check it stop at once.
        authListener = updated -> {
            if (!currentOwner() && !isFinishing()) { finished = true; finish(); }
        };
        FirebaseAuth.getInstance().addAuthStateListener(authListener);

        call = OracleDatabase.getInstance().collection("privateCalls").document(callId);
        // Removes any notification posted under the id callId.hashCode(). The same id is cancelled
        // again when the call is accepted.
        getSystemService(NotificationManager.class).cancel(callId.hashCode());
        // If another call already holds audio, the server copy of this call is recorded as busy
        // and the screen closes without building any views.
        if (incoming && PrivateCallService.busyForIncoming(callId)) {
            call.get(OracleDatabase.Source.SERVER).addOnSuccessListener(snapshot ->
                    RiderCallController.recordBusyCall(this, snapshot, me));
            finish();
            return;
        }
        // Park an active voice room while the call screen is shown.
        if (RiderChatApplication.hasActiveVoiceRoom()) {
            // Remembered so that onDestroy sends the matching PRIVATE_CALL_ENDED action to
            // VoiceRoomService.
            parkedRoomForCallUi = true;
            startService(new Intent(this, VoiceRoomService.class)
                    .setAction("com.obtalor.riderchat.PRIVATE_CALL_STARTED"));
        }
        // The views have to exist before the listener starts, because the listener writes to
        // status and to the button rows without null checks.
        render();
        // The preview route serves output choices before the service runs. Its callback refreshes
        // the output buttons.
        previewRoute = new CallAudioRoute(this, this::refreshOutput);
        // INCLUDE also delivers changes that only touch metadata, such as a cached snapshot
        // becoming server-confirmed. The accepted and ringing branches wait for exactly that
        // change.
        listener = call.addSnapshotListener(OracleDatabase.MetadataChanges.INCLUDE, (snapshot, error) -> {
            if (!currentOwner() || isFinishing()) return;
            if (error != null) {
                status.setText(RiderLanguage.t("Arama okunamadı"));
                return;
            }
            if (snapshot == null || !snapshot.exists()) return;
            latestCall = snapshot;
            // One listener is added per new invite id. The null placeholder marks the id as
            // followed, so later snapshots do not register it twice. isMultiPartyCall reads the
            // invite snapshots that these listeners store.
            for (String field : GUEST_CALL_FIELDS) {
                String guestCall = snapshot.getString(field);
                if (guestCall == null || guestCall.isEmpty() || guestInvites.containsKey(guestCall)) continue;
                guestInvites.put(guestCall, null);
                guestListeners.add(call.getParent().document(guestCall).addSnapshotListener((invite, inviteError) -> {
                    if (invite != null && invite.exists()) guestInvites.put(guestCall, invite);
                }));
            }
            if (voiceWatermark != null && Boolean.TRUE.equals(snapshot.getBoolean("videoRequested")))
                voiceWatermark.setVisibility(View.GONE);
            String caller = snapshot.getString("callerUid"), callee = snapshot.getString("calleeUid");
            // A user who is neither the caller nor the callee of this document gets no screen.
            if (!me.equals(caller) && !me.equals(callee)) {
                finish();
                return;
            }
            callerSide = me.equals(caller);
            // A guest invite carries parentCallId and lists its inviter as caller. The inviter's
            // screen closes for such a document, and only the invited callee sees it.
            if (callerSide && snapshot.getString("parentCallId") != null) { finish(); return; }
            String other = callerSide ? callee : caller;
            // The profile is loaded only when the peer uid changes, not on every snapshot.
            if (other != null && !other.equals(otherUid)) { otherUid = other; loadProfile(other); }
            String callState = snapshot.getString("status");
            // The ringback is checked again on every snapshot. The timeout is removed before it is
            // posted again, so at most one poll is ever pending.
            updateRingback();
            main.removeCallbacks(ringTimeout);
            if ("ringing".equals(callState)) {
                if (callerSide) main.postDelayed(ringTimeout, 500);
            }
            // Both ended and declined stop the call on this side. The notification, proximity
            // lock, invite dialog and camera are dropped, and the screen closes after 600 ms.
            if ("ended".equals(callState) || "declined".equals(callState)) {
                RiderNotifications.cancelIncoming(this, me, callId);
                updateProximity();
                if (friendsDialog != null) friendsDialog.dismiss();
                startWithCamera = false;
                if (service != null) service.setCameraEnabled(false, null);
                refreshCallControls();
                status.setText("declined".equals(callState) ? "Arama reddedildi" : RiderLanguage.t("Arama sonlandı"));
                main.postDelayed(this::finish, 600);
            } else if ("accepted".equals(callState)) {
                // Waits for a snapshot that the server has confirmed. The callee's own pending
                // answer write, or a cached copy, does not start audio; the later metadata event
                // brings the confirmed snapshot.
                if (snapshot.getMetadata().hasPendingWrites() || snapshot.getMetadata().isFromCache())
                    return;
                // The caller may always try to reserve audio. The callee may only do so if no
                // other call is busy. If the reservation fails, the else branch below runs.
                if ((callerSide || !PrivateCallService.busyForIncoming(callId)) && reserveAudio()) {
                    // This block runs only for the first accepted snapshot. Later accepted
                    // snapshots only refresh the controls and the output.
                    if (!accepted) {
                        accepted = true;
                        // The preview route's output choice is kept in requestedOutput and passed
                        // to the service. The preview route is closed first so that only the
                        // service routes audio afterwards.
                        requestedOutput = previewRoute.preference();
                        previewRoute.close();
                        getSystemService(NotificationManager.class).cancel(callId.hashCode());
                        MainActivity.onPrivateCallAccepted();
                        incomingRow.setVisibility(View.GONE);
                        activeRow.setVisibility(View.VISIBLE);
                        startAudio();
                    }
                    refreshCallControls();
                    refreshOutput();
                } else {
                    // A screen opened with the rejoin extra only closes when it cannot get audio.
                    // Any other screen writes ended first.
                    if (!getIntent().getBooleanExtra("rejoin", false))
                        update("ended");
                    finish();
                }
            } else if ("ringing".equals(callState)) {
                if (!callerSide && PrivateCallService.busyForIncoming(callId)) {
                    RiderCallController.recordBusyCall(this, snapshot, me);
                    finish();
                    return;
                }
                // A stale ringing call is not offered to the callee.
                if (!callerSide && !RiderCallController.isFreshIncomingCall(snapshot)) {
                    if (!snapshot.getMetadata().isFromCache()) finish();
                    return;
                }
                boolean video = Boolean.TRUE.equals(snapshot.getBoolean("videoRequested"));
                status.setText(callerSide ? RiderLanguage.t(video ? "Görüntülü aranıyor…" : "Aranıyor…")
                        : video ? RiderLanguage.t("Gelen görüntülü arama") : "Gelen sesli arama");
                ((View) answerButton.getParent()).setVisibility(callerSide || snapshot.getMetadata().isFromCache()
                        ? View.GONE : View.VISIBLE);
                // The answer requested from the notification is carried out once, on the first
                // server-confirmed ringing snapshot. The flag is cleared first so that later
                // snapshots do not call answer again.
                if (!callerSide && answerFromNotice && !snapshot.getMetadata().isFromCache()) {
                    answerFromNotice = false;
                    answer();
                }
            }
        });
    }

    /**
     * Rounds density times v to the nearest pixel. For example, at density 2.75 and v = 62, the
     * result is 170.5 + 0.5 = 171.0, which gives 171.
     */
    private int dp(float v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }
    private GradientDrawable circle(int colour) {
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(colour); return d;
    }
    private TextView label(String value, int size, int colour) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(colour);
        t.setGravity(Gravity.CENTER); return t;
    }
    /**
     * Builds a cell with the round icon as child 0 and its label as child 1. setControlLabel
     * depends on this order. Each cell has weight 1, so the cells share the row equally, and a tap
     * on the icon or on the label runs the same action.
     */
    private RiderNavIcon roundButton(LinearLayout row, int icon, String description,
                                     int color, Runnable action) {
        LinearLayout cell = new LinearLayout(this);
        cell.setGravity(Gravity.CENTER); cell.setOrientation(LinearLayout.VERTICAL);
        row.addView(cell, new LinearLayout.LayoutParams(0, dp(112), 1));

        RiderNavIcon b = new RiderNavIcon(this, icon, 0xFFFFFFFF);
        int pad = dp(17); b.setPadding(pad, pad, pad, pad);
        b.setBackground(circle(color));
        b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        b.setContentDescription(description);
        b.setFocusable(true);
        cell.addView(b, new LinearLayout.LayoutParams(dp(62), dp(62)));
        TextView l = label(description, 12, 0xFFEEEEFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(30));
        lp.topMargin = dp(5); cell.addView(l, lp);
        b.setOnClickListener(v -> action.run()); l.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Does nothing when the description is unchanged. Otherwise it updates both the accessibility
     * text and the visible label in the cell made by roundButton.
     */
    private void setControlLabel(RiderNavIcon button, String description) {
        if (button == null || description.contentEquals(button.getContentDescription()))
            return;
        button.setContentDescription(description);
        ((TextView) ((LinearLayout) button.getParent()).getChildAt(1)).setText(description);
    }

    private void render() {
        RiderStyle.Theme theme = RiderStyle.theme(this);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(theme.page);
        frame.setFitsSystemWindows(true);
        setContentView(frame); RiderStyle.systemBars(getWindow(), theme, theme.page);

        voiceWatermark = new ImageView(this);
        voiceWatermark.setImageResource(R.drawable.rider_brand_rounded);
        voiceWatermark.setScaleType(ImageView.ScaleType.FIT_CENTER); voiceWatermark.setAlpha(0.10f);
        FrameLayout.LayoutParams voiceLp = new FrameLayout.LayoutParams(-1, -1);
        int side = RiderStyle.centimeter(this);
        voiceLp.setMargins(side, dp(8), side, dp(12));
        frame.addView(voiceWatermark, voiceLp);
        // Hidden from the start when the screen opens with the camera. In onCreate latestCall is
        // still null, so only startWithCamera decides here.
        voiceWatermark.setVisibility(startWithCamera || latestCall != null &&
                Boolean.TRUE.equals(latestCall.getBoolean("videoRequested"))
                ? View.GONE : View.VISIBLE);

        root = new LinearLayout(this); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(42), dp(18), dp(56));
        frame.addView(root, new FrameLayout.LayoutParams(-1, -1));

        addFriendButton = new Button(this); addFriendButton.setText(RiderLanguage.t("＋ Arkadaş ekle"));
        addFriendButton.setAllCaps(false); RiderStyle.button(addFriendButton, theme.accent, theme.onAccent);
        addFriendButton.setOnClickListener(v -> showInviteFriends());
        addFriendButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams invite = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.END);
        invite.setMargins(dp(12), dp(8), dp(12), 0);
        frame.addView(addFriendButton, invite);

        ImageView peerAvatar = new ImageView(this);
        peerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        peerAvatar.setBackground(RiderStyle.rounded(this, theme.surface, 52));
        peerAvatar.setClipToOutline(true);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(104), dp(104));
        avatarLp.gravity = Gravity.CENTER_HORIZONTAL; avatarLp.topMargin = dp(48);
        root.addView(peerAvatar, avatarLp);

        nameView = label(displayName, 24, theme.ink); nameView.setTypeface(RiderStyle.fontSemiBold(this));
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-1, dp(48)); nameLp.topMargin = dp(14);
        root.addView(nameView, nameLp);
        if (otherUid != null) OracleDatabase.getInstance().collection("publicProfiles").document(otherUid).getForDisplay()
                .addOnSuccessListener(profile -> {
                    if (isFinishing() || isDestroyed()) return;
                    String value = profile.getString("username");
                    if (value != null && !value.isEmpty()) { displayName = value; nameView.setText(value); }
                    RiderAvatarThumbnails.bind(peerAvatar, profile.getString("photoBase64"));
                });
        status = label(RiderLanguage.t(RiderLanguage.t("Bağlanıyor…")), 16, theme.muted); root.addView(status, new LinearLayout.LayoutParams(-1, dp(42)));
        duration = new Chronometer(this); duration.setTextSize(21); duration.setTextColor(theme.ink);
        duration.setGravity(Gravity.CENTER); duration.setContentDescription(RiderLanguage.t("Görüşme süresi")); duration.setVisibility(View.GONE);
        root.addView(duration, new LinearLayout.LayoutParams(-1, dp(34)));

        // The panel has weight 1 and starts INVISIBLE rather than GONE. It keeps taking up the
        // free height, which holds the control rows at the bottom.
        videoPanel = new CallVideoPanel(this); videoPanel.setVisibility(View.INVISIBLE);
        root.addView(videoPanel, new LinearLayout.LayoutParams(-1, 0, 1));
        // Tapping the video toggles the call controls.
        videoPanel.setOnClickListener(v -> toggleVideoControls());
        root.setOnClickListener(v -> toggleVideoControls());
        // Each layout pass may move the video surface, so the picture-in-picture source rect is
        // recomputed.
        videoPanel.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) ->
                updatePipParams());

        LinearLayout extraControls = new LinearLayout(this); extraControls.setGravity(Gravity.CENTER);
        root.addView(extraControls, new LinearLayout.LayoutParams(-1, -2));
        cameraButton = new Button(this); cameraButton.setAllCaps(false); RiderStyle.button(cameraButton, theme.accentSoft, theme.ink); cameraButton.setOnClickListener(v -> toggleCamera()); cameraButton.setVisibility(View.GONE);
        extraControls.addView(cameraButton, new LinearLayout.LayoutParams(-2, dp(48)));
        switchCameraButton = new Button(this); switchCameraButton.setText(RiderLanguage.t("Kamerayı çevir")); switchCameraButton.setAllCaps(false); RiderStyle.button(switchCameraButton, theme.control, theme.ink);
        switchCameraButton.setOnClickListener(v -> { if (resumed && service != null) service.video().switchCamera(); }); switchCameraButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams switchCameraLp = new LinearLayout.LayoutParams(-2, dp(48)); switchCameraLp.setMarginStart(dp(6));
        extraControls.addView(switchCameraButton, switchCameraLp);

        activeRow = new LinearLayout(this); activeRow.setGravity(Gravity.CENTER);
        root.addView(activeRow, new LinearLayout.LayoutParams(-1, dp(118)));
        // A tap toggles mute only when a service is bound. A long press on the icon or on its
        // label opens the output chooser.
        muteIcon = roundButton(activeRow, 21, "Mikrofon", 0xFF4E2975, () ->
                { if (service != null) service.toggleMute(); });
        muteIcon.setOnLongClickListener(v -> { chooseRoute(); return true; });
        ((LinearLayout) muteIcon.getParent()).getChildAt(1).setOnLongClickListener(v -> {
            chooseRoute(); return true;
        });
        speakerIcon = roundButton(activeRow, 6, "Ahize", 0xFF4E2975,
                this::chooseRoute);
        speakerIcon.setOnLongClickListener(v -> { chooseRoute(); return true; });
        // In a multi-party call this button leaves the call for this user only and keeps it
        // running for the others. A two-party call is ended with status ended.
        endForEveryone = roundButton(activeRow, 29, "Kapat", 0xFFE94B5B, () -> {
            if (isMultiPartyCall()) {
                // If the bound service runs this call, it leaves directly. Otherwise the call is
                // remembered as left, and a LEAVE intent goes to the service only if that service
                // has this call active.
                if (service != null && callId != null && callId.equals(service.currentCallId())) {
                    service.leaveCall();
                } else if (callId != null) {
                    PrivateCallService.rememberLeftMultiCall(callId);
                    if (callId.equals(PrivateCallService.activeCallId())) startService(
                            new Intent(this, PrivateCallService.class).setAction("LEAVE")
                                    .putExtra(CallActivity.CALL_ID, callId));
                }
                finish();
            } else end("ended");
        });
        incomingRow = new LinearLayout(this); incomingRow.setGravity(Gravity.CENTER);
        root.addView(incomingRow, new LinearLayout.LayoutParams(-1, dp(118)));
        waitingOutput = roundButton(incomingRow, 6, "Ahize", 0xFF4E2975,
                this::chooseRoute);
        waitingOutput.setOnLongClickListener(v -> { chooseRoute(); return true; });
        // The caller cancels with ended and the callee rejects with declined.
        roundButton(incomingRow, 29, "Kapat", 0xFFE94B5B,
                () -> end(callerSide ? "ended" : "declined"));
        answerButton = roundButton(incomingRow, 32, "Cevapla", 0xFF27B67A, this::answer);
        // The screen starts in the ringing layout with the answer cell hidden. The first ringing
        // snapshot from the server shows the answer cell to the callee.
        activeRow.setVisibility(View.GONE); incomingRow.setVisibility(View.VISIBLE);
        ((View) answerButton.getParent()).setVisibility(View.GONE);
    }

    /**
     * The tap only works after acceptance, outside picture-in-picture and while the video panel is
     * visible. refreshVideo then slides the control rows in or out.
     */
    private void toggleVideoControls() {
        if (accepted && !isInPictureInPictureMode() && videoPanel.getVisibility() == View.VISIBLE) {
            videoControlsHidden ^= true;
            refreshVideo();
        }
    }

    /**
     * Call controls depend on the call having started, which means accepted locally and the latest
     * status accepted. They also depend on the service's connect time; a value of 0 means the
     * service is not yet connected or not bound.
     */
    private void refreshCallControls() {
        long connectedAt = service == null ? 0 : service.connectedAtElapsed();
        boolean callStarted = accepted && latestCall != null
                && "accepted".equals(latestCall.getString("status"));
        if (endForEveryone != null)
            ((View) endForEveryone.getParent()).setVisibility(callStarted ? View.VISIBLE : View.GONE);
        // The chronometer base is set only when the chronometer first appears, so a later refresh
        // keeps counting from the same connect time instead of restarting at zero.
        if (callStarted && connectedAt > 0) {
            if (duration.getVisibility() != View.VISIBLE) {
                duration.setBase(connectedAt); duration.setVisibility(View.VISIBLE);
            }
            duration.start();
        } else { duration.stop(); duration.setVisibility(View.GONE); }
        // When callStarted is false, the check short-circuits before latestCall is read. The
        // button is never shown for a guest invite document, one with parentCallId.
        addFriendButton.setVisibility(isInPictureInPictureMode() || !callStarted
                || connectedAt <= 0 || latestCall.getString("parentCallId") != null
                ? View.GONE : View.VISIBLE);
        addFriendButton.setEnabled(!inviteInProgress);
        // Every control refresh also redraws the video and retries the one-shot camera start.
        refreshVideo(); maybeStartCamera();
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        // The preview route runs only before acceptance and only while no call is active in the
        // service.
        if (!accepted && previewRoute != null && PrivateCallService.activeCallId() == null)
            previewRoute.start(requestedOutput);
        refreshOutput();
        updateRingback();
        if (videoPanel == null) return;
        refreshVideo();
        // Carries out a camera permission that was granted while the screen was paused.
        if (enableCameraAfterPermission) {
            enableCameraAfterPermission = false;
            if (canUseCamera()) requestCamera();
        }
        maybeStartCamera();
    }
    @Override protected void onStart() {
        super.onStart(); stopped = false;
        if (service != null) service.video().setReceiveVideo(true);
    }
    @Override protected void onPause() {
        resumed = false; updateRingback(); updateProximity(); super.onPause();
    }
    /**
     * Before acceptance, the chosen output is saved and the preview route is released in the
     * background. Outside picture-in-picture, video reception and the camera stop.
     */
    @Override protected void onStop() {
        stopped = true;
        if (previewRoute != null && !accepted) {
            requestedOutput = previewRoute.preference();
            previewRoute.close();
        }
        if (!isInPictureInPictureMode()) { if (service != null) service.video().setReceiveVideo(false); leaveVideoSurface(); }
        super.onStop();
    }
    private void leaveVideoSurface() {
        if (videoPanel != null) videoPanel.clear();
        if (service != null) service.setCameraEnabled(false, null);
        updatePipParams();
    }
    /**
     * Picture-in-picture is offered only for a visible, accepted call that a bound service can
     * show video for. The call must have been requested as video or have at least one participant
     * with a track, and the device must be interactive and unlocked.
     */
    private boolean canEnterPip() {
        return !stopped && !finished && !isFinishing() && accepted && service != null && service.canUseVideo()
                && latestCall != null && "accepted".equals(latestCall.getString("status"))
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && (Boolean.TRUE.equals(latestCall.getBoolean("videoRequested"))
                || service.video().videoParticipants().stream().anyMatch(video ->
                        video.getTrack() != null))
                && getSystemService(PowerManager.class).isInteractive()
                && !getSystemService(KeyguardManager.class).isKeyguardLocked();
    }
    /**
     * Uses a fixed 9:16 portrait aspect ratio. An empty or null source rect leaves out the hint.
     */
    private PictureInPictureParams pipParams(boolean autoEnter, Rect source) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
        // The source hint lets the transition start from the video surface;
        // auto-enter is only available from Android 12.
        if (source != null && !source.isEmpty()) builder.setSourceRectHint(source);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setAutoEnterEnabled(autoEnter);
        return builder.build();
    }
    /**
     * Nothing is done while in picture-in-picture, while finishing, or when the device lacks the
     * feature. Otherwise the parameters are pushed only when the enabled flag or the visible video
     * rect changed.
     */
    private void updatePipParams() {
        if (videoPanel == null
                || isInPictureInPictureMode() || isFinishing()
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            return;
        boolean enabled = canEnterPip();
        Rect newSource = new Rect();
        boolean hasSource = enabled && videoPanel.getGlobalVisibleRect(newSource);
        Rect desiredSource = hasSource ? newSource : null;
        // Objects.equals treats two null rects as equal, and Rect.equals compares the coordinates.
        // A surface that has not moved therefore costs no framework call.
        if (enabled == pipEnabled && Objects.equals(desiredSource, pipSource))
            return;
        // If the framework rejects the parameters, the cached values stay as they were, so the
        // next layout or refresh tries again.
        try {
            setPictureInPictureParams(pipParams(enabled, desiredSource));
            pipEnabled = enabled;
            pipSource = desiredSource;
        } catch (IllegalStateException | IllegalArgumentException ignored) { }
    }
    /**
     * Returns true only when the framework actually entered picture-in-picture. onBackPressed uses
     * this to decide whether to fall through.
     */
    private boolean enterPip() {
        if (!canEnterPip()) return false;
        try {
            return enterPictureInPictureMode(pipParams(true, pipSource));
        } catch (IllegalStateException | IllegalArgumentException ignored) { return false; }
    }
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // From Android 12 the auto-enter flag set in pipParams handles this case, so the manual
        // entry runs only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPip();
    }
    @Override public void onPictureInPictureModeChanged(boolean inPictureInPicture,
            Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
        if (root == null) return;
        // An open invite dialog has no place in the small window. Leaving picture-in-picture while
        // stopped means the window was closed rather than expanded, so the video surface is
        // dropped.
        if (inPictureInPicture && friendsDialog != null) friendsDialog.dismiss();
        if (!inPictureInPicture && stopped) leaveVideoSurface();
        refreshCallControls();
    }
    /**
     * Covers the picture-in-picture conditions except video presence, and requires the screen to
     * be resumed and the device to have a camera.
     */
    private boolean canUseCamera() {
        return resumed && !finished && !isFinishing() && service != null && service.canUseVideo()
                && accepted && latestCall != null && "accepted".equals(latestCall.getString("status"))
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && getSystemService(PowerManager.class).isInteractive()
                && !getSystemService(KeyguardManager.class).isKeyguardLocked();
    }
    /**
     * A one-shot start: the flag is cleared before the check for the caller's video request, so
     * the camera is tried at most once per creation.
     */
    private void maybeStartCamera() {
        if (!startWithCamera || !canUseCamera()) return;
        startWithCamera = false;
        if (callerSide && Boolean.TRUE.equals(latestCall.getBoolean("videoRequested")))
            requestCamera();
    }
    private void toggleCamera() {
        if (!canUseCamera()) return;
        if (service.video().isCameraEnabled()) service.setCameraEnabled(false, null);
        else requestCamera();
    }
    /**
     * The pending flag keeps a second prompt from opening while one is showing. The result comes
     * back through onRequestPermissionsResult, which calls this method again.
     */
    private void requestCamera() {
        if (cameraPermissionPending) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionPending = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            return;
        }
        // If the service reports that the camera did not open, a short notice says the voice call
        // continues, but only while the screen is in front.
        service.setCameraEnabled(true, enabled -> {
            if (!enabled && resumed && !isFinishing()) Toast.makeText(this, RiderLanguage.t("Kamera açılamadı. Sesli görüşme sürüyor."), Toast.LENGTH_SHORT).show();
        });
    }

    private void refreshVideo() {
        if (videoPanel == null || finished) return;
        boolean inPip = isInPictureInPictureMode();
        // Video is active while the screen is visible or in picture-in-picture and a bound service
        // can use video for an accepted call. Otherwise the participant list is empty and the
        // panel clears.
        boolean active = !(stopped && !inPip) && !isFinishing() && service != null && service.canUseVideo()
                && latestCall != null && "accepted".equals(latestCall.getString("status"));
        boolean cameraOn = active && service.video().isCameraEnabled();
        cameraButton.setText(RiderLanguage.t(cameraOn ? "Kamerayı kapat" : "Kamerayı aç"));
        cameraButton.setVisibility(active && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                ? View.VISIBLE : View.GONE);
        boolean twoCameras = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        switchCameraButton.setVisibility(cameraOn && twoCameras ? View.VISIBLE : View.GONE);
        List<LiveKitManager.VideoParticipant> participants;
        if (active) participants = service.video().videoParticipants();
        else participants = Collections.emptyList();
        // Video is shown for a requested video call, for more than two participants, or when any
        // participant has a track. For example, two participants without tracks in a voice call
        // give false, and three participants give true.
        boolean showVideo = !participants.isEmpty() && (Boolean.TRUE.equals(latestCall.getBoolean("videoRequested"))
                || participants.size() > 2
                || participants.stream().anyMatch(participant -> participant.getTrack() != null));
        // The screen is kept on only while the call is visible and video or the local camera is in
        // use.
        if (active && resumed && (showVideo || cameraOn))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (inPip) {
            // Picture-in-picture shows only the video.
            root.setPadding(0, 0, 0, 0);
            // In picture-in-picture every child except the video panel is hidden. The call
            // controls and camera controls are slid out rather than hidden directly.
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child != activeRow && child != cameraButton.getParent())
                    child.setVisibility(child == videoPanel ? View.VISIBLE : View.GONE);
                else
                    RiderControlSlide.visibility(child, false, false);
            }
            addFriendButton.setVisibility(View.GONE);
        } else {
            // The padding shrinks while video shows, so the panel gets more height.
            root.setPadding(dp(18), dp(showVideo ? 24 : 42), dp(18), dp(showVideo ? 10 : 56));
            status.setVisibility(View.VISIBLE);
            // Once video disappears, the hidden-controls state is reset so the controls come back.
            if (!showVideo) videoControlsHidden = false;
            RiderControlSlide.visibility(activeRow, accepted && !videoControlsHidden, showVideo && accepted);
            incomingRow.setVisibility(accepted ? View.GONE : View.VISIBLE);
            RiderControlSlide.visibility((View) cameraButton.getParent(), !videoControlsHidden,
                    showVideo && accepted);
        }
        if (voiceWatermark != null)
            voiceWatermark.setVisibility(!showVideo && !inPip
                    && (latestCall == null || !Boolean.TRUE.equals(latestCall.getBoolean("videoRequested")))
                    ? View.VISIBLE : View.GONE);
        videoPanel.setCompact(inPip);
        nameView.setVisibility(!showVideo && !inPip ? View.VISIBLE : View.GONE);
        videoPanel.setVisibility(!showVideo && !inPip ? View.INVISIBLE : View.VISIBLE);
        // At most 16 tiles are passed to the panel. With 20 participants, only the first 16 are
        // shown.
        if (showVideo)
            videoPanel.showParticipants(service.video(), participants.subList(0, Math.min(16, participants.size())),
                    this::videoName);
        else
            videoPanel.clear();
        // Video visibility changes the proximity and picture-in-picture rules, so both are
        // recomputed afterwards.
        updateProximity();
        updatePipParams();
    }

    /**
     * The peer uses displayName. Any other uid gets a placeholder at once, while a profile read
     * replaces it and redraws the video when a non-empty username arrives.
     */
    private String videoName(String uid) {
        if (uid.equals(otherUid)) return displayName;
        if (!videoNames.containsKey(uid)) {
            videoNames.put(uid, RiderLanguage.t("Katılımcı"));
            OracleDatabase.getInstance().collection("publicProfiles").document(uid).get()
                    .addOnSuccessListener(profile -> {
                        if (finished) return;
                        String username = profile.getString("username");
                        if (username != null && !username.isEmpty()) {
                            videoNames.put(uid, username);
                            refreshVideo();
                        }
                    });
        }
        return videoNames.get(uid);
    }

    /**
     * Only one dialog is open at a time, and only while the add button is visible. Every async
     * result checks that friendsDialog is still this dialog, so results for a dismissed dialog are
     * dropped.
     */
    private void showInviteFriends() {
        if (friendsDialog != null || inviteInProgress || addFriendButton.getVisibility() != View.VISIBLE) return;
        RiderStyle.Theme theme = RiderStyle.theme(this);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        TextView empty = label(RiderLanguage.t("Arkadaşlar yükleniyor…"), 15, theme.ink);
        rows.addView(empty);
        AlertDialog dialog = RiderStyle.dialog(this)
                .setTitle(RiderLanguage.t("Görüşmeye arkadaş ekle")).setView(scroll)
                .setNegativeButton(RiderLanguage.t("Kapat"), null).create();
        friendsDialog = dialog;
        // The field is cleared only if it still refers to this dialog, so a newer dialog is never
        // cleared by an older one.
        dialog.setOnDismissListener(ignored -> {
            if (friendsDialog == dialog) friendsDialog = null;
        });
        RiderStyle.show(dialog);
        OracleDatabase db = OracleDatabase.getInstance();
        db.collection("friendships").whereArrayContains("members", me).get().addOnSuccessListener(snapshot -> {
            if (friendsDialog != dialog) return;
            // LinkedHashSet removes friends found in several friendships and keeps their query
            // order. The current user and the peer are left out.
            Set<String> eligible = new LinkedHashSet<>();
            for (OracleDatabase.DocumentSnapshot friendship : snapshot.getDocuments()) {
                Object members = friendship.get("members");
                if (!(members instanceof List)) continue;
                for (Object value : (List<?>) members)
                    if (value instanceof String && !me.equals(value) && !value.equals(otherUid))
                        eligible.add((String) value);
            }
            if (eligible.isEmpty()) {
                empty.setText(RiderLanguage.t("Davet edebileceğin arkadaş yok."));
                return;
            }
            rows.removeView(empty);
            for (String uid : eligible) {
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = label(RiderLanguage.t(RiderLanguage.t("Arkadaş")), 16, theme.ink);
                row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                Button add = new Button(this);
                add.setText("+ Ekle");
                add.setAllCaps(false);
                // Each add button stays disabled until that friend's profile read succeeds and
                // sets the name.
                add.setEnabled(false);
                RiderStyle.button(add, theme.accent, theme.onAccent);
                add.setOnClickListener(v -> {
                    dialog.dismiss();
                    sendGroupInvitation(uid);
                });
                row.addView(add, new LinearLayout.LayoutParams(-2, dp(48)));
                rows.addView(row);
                db.collection("publicProfiles").document(uid).get().addOnSuccessListener(profile -> {
                    if (friendsDialog != dialog) return;
                    String username = profile.getString("username");
                    if (username != null && !username.isEmpty()) name.setText(username);
                    add.setEnabled(true);
                });
            }
        }).addOnFailureListener(error -> {
            if (friendsDialog == dialog)
                empty.setText(RiderLanguage.t("Arkadaş listesi alınamadı."));
        });
    }

    /**
     * Invites one friend as a guest of this call. A transaction re-reads the parent call, chooses
     * a guest slot and writes both the slot and a new ringing invite document whose parentCallId
     * points back here.
     */
    private void sendGroupInvitation(String uid) {
        if (!currentOwner() || isFinishing()) return;
        if (inviteInProgress || addFriendButton.getVisibility() != View.VISIBLE) return;
        // The flag is set before the transaction and refreshCallControls runs at once, so the add
        // button is disabled while the invite is pending.
        inviteInProgress = true;
        refreshCallControls();
        OracleDatabase db = OracleDatabase.getInstance();
        String inviteId = UUID.randomUUID().toString();
        OracleDatabase.DocumentReference invite = call.getParent().document(inviteId);
        db.runTransaction(tx -> {
            OracleDatabase.DocumentSnapshot parent = tx.get(call);
            // Guests of a guest invite are not allowed, and neither are invites to a call that is
            // no longer accepted.
            if (!"accepted".equals(parent.getString("status")) || parent.getString("parentCallId") != null)
                throw new IllegalStateException(RiderLanguage.t("Görüşme artık açık değil."));
            // Reuse the guest slot already holding this friend, else the first free one.
            int selectedSlot = -1;
            for (int slot = 0; slot < GUEST_CALL_FIELDS.length; slot++) {
                String previousId = parent.getString(GUEST_CALL_FIELDS[slot]);
                OracleDatabase.DocumentSnapshot previous = previousId == null ? null
                        : tx.get(call.getParent().document(previousId));
                String previousStatus = previous == null ? null : previous.getString("status");
                // A slot is free when it is empty, declined, ended, or still ringing but no longer
                // fresh. Example: slot 0 holds an accepted friend A and slot 1 is empty; inviting
                // B chooses slot 1, while inviting A again throws because A's slot is not
                // reusable.
                boolean reusable = previous == null || "declined".equals(previousStatus)
                        || "ended".equals(previousStatus)
                        || ("ringing".equals(previousStatus) && !RiderCallController.isFreshIncomingCall(previous));
                if (uid.equals(parent.getString(GUEST_UID_FIELDS[slot]))) {
                    if (!reusable)
                        throw new IllegalStateException(RiderLanguage.t("Bu arkadaş görüşmede veya daveti bekliyor."));
                    selectedSlot = slot;
                    break;
                }
                if (reusable && selectedSlot < 0) selectedSlot = slot;
            }
            if (selectedSlot < 0)
                throw new IllegalStateException(RiderLanguage.t("Görüşme dolu veya davetler bekliyor."));
            Map<String, Object> values = new HashMap<>();
            values.put("callerUid", me);
            values.put("calleeUid", uid);
            values.put("status", "ringing");
            values.put("parentCallId", callId);
            values.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
            values.put("updatedAt", OracleDatabase.FieldValue.serverTimestamp());
            // Both writes come after all reads, as transactions require, and they are committed
            // together, so a slot never points at an invite that was not written.
            tx.update(call, GUEST_CALL_FIELDS[selectedSlot], inviteId, GUEST_UID_FIELDS[selectedSlot], uid);
            tx.set(invite, values);
            return null;
        }).addOnSuccessListener(ignored -> {
            RiderNotifications.dispatch("call", inviteId, null, null);
            if (!finished)
                Toast.makeText(this, RiderLanguage.t("Görüşme daveti gönderildi."), Toast.LENGTH_SHORT).show();
        }).addOnFailureListener(error -> {
            if (finished) return;
            // Messages thrown inside the transaction come back as the cause of the failure and are
            // shown as they are. Any other failure shows a generic message.
            String detail = error.getCause() instanceof IllegalStateException
                    ? error.getCause().getMessage()
                    : RiderLanguage.t("Görüşme daveti gönderilemedi.");
            Toast.makeText(this, detail, Toast.LENGTH_SHORT).show();
            Log.w("RiderCall", "Call invitation failed", error);
        }).addOnCompleteListener(ignored -> {
            inviteInProgress = false;
            if (!finished) refreshCallControls();
        });
    }

    /**
     * Fills in the peer's name when a non-empty username arrives and redraws the video, so the
     * peer's tile gets the name.
     */
    private void loadProfile(String uid) {
        OracleDatabase.getInstance().collection("publicProfiles").document(uid).get().addOnSuccessListener(profile -> {
            if (finished) return;
            String value = profile.getString("username");
            if (value != null && !value.isEmpty()) { displayName = value; nameView.setText(value); }
            refreshVideo();
        });
    }

    /**
     * Runs only once per screen. It stops if audio was already requested or a service is bound.
     * Each missing permission stops it here, and the permission result calls it again.
     */
    private void startAudio() {
        if (!currentOwner() || isFinishing() || audioStartRequested || service != null) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
            return;
        }
        // The phone-state permission is asked for only once.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && !getSharedPreferences("riderchat_call_permissions", MODE_PRIVATE).getBoolean("phone_requested", false)) {
            getSharedPreferences("riderchat_call_permissions", MODE_PRIVATE).edit().putBoolean("phone_requested", true).apply();
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQUEST);
            return;
        }
        Intent intent = new Intent(this, PrivateCallService.class).putExtra(CALL_ID, callId)
                .putExtra("displayName", displayName);
        if (requestedOutput != null) intent.putExtra("audioOutput", requestedOutput.name());
        try {
            startForegroundService(intent);
            // Set only after the service starts. If the start throws, a later call may try again,
            // and the reservation stays with this screen.
            audioStartRequested = true;
        } catch (RuntimeException e) {
            status.setText(RiderLanguage.t("Arka plan servisi başlatılamadı: ") + e.getMessage());
            return;
        }
        // The service is bound only once. The result is kept so that onDestroy unbinds only when
        // binding succeeded.
        if (!bound) bound = bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] result) {
        super.onRequestPermissionsResult(code, perms, result);
        // The download helper gets the first chance at each result, and a result it consumes goes
        // no further.
        if (downloads.onPermissions(code, result)) return;
        if (code == MIC_REQUEST && accepted && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
            startAudio();
        else if (code == MIC_REQUEST && accepted) {
            // Without the microphone the call cannot go on: it ends with a message (a rejoin
            // screen only closes, as when it cannot get audio).
            Toast.makeText(this, RiderLanguage.t("Mikrofon izni gerekli"), Toast.LENGTH_SHORT).show();
            // Without the microphone the call cannot go on after acceptance. A rejoin screen only
            // closes, and any other screen ends the call.
            if (getIntent().getBooleanExtra("rejoin", false)) finish(); else end("ended");
        }
        // Whether phone state was granted or denied, the start goes on, because the one-time flag
        // is already set.
        if (code == PHONE_REQUEST && accepted) startAudio();
        if (code == CAMERA_REQUEST) {
            cameraPermissionPending = false;
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                if (canUseCamera()) requestCamera();
                else enableCameraAfterPermission = !resumed;
            } else {
                Toast.makeText(this, RiderLanguage.t("Kamera izni verilmedi. Sesli görüşme sürüyor."),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The service's route is used once a service is bound, and the preview route before that.
     */
    private CallAudioRoute audioRoute() {
        return service != null ? service.audioRoute() : previewRoute;
    }

    private void refreshOutput() {
        CallAudioRoute route = audioRoute();
        if (route == null) return;
        CallAudioRoute.Output output = route.current();
        // The output buttons in both rows show the same current output.
        for (RiderNavIcon button : new RiderNavIcon[]{speakerIcon, waitingOutput}) {
            if (button != null) {
                button.setIcon(output.icon);
                setControlLabel(button, output.label);
            }
        }
        updateProximity();
    }

    /**
     * The route is read again when the user picks an output, because the service may have bound
     * while the panel was open. Only outputs still offered by that route are applied and
     * remembered.
     */
    private void chooseRoute() {
        CallAudioRoute route = audioRoute();
        if (route == null) return;
        RiderAudioOutputPanel.show(this, route.choices(), route.current(), output -> {
            CallAudioRoute current = audioRoute();
            if (current != null && current.choices().contains(output)) {
                requestedOutput = output;
                current.select(output);
            }
        });
    }

    private void updateProximity() {
        CallAudioRoute route = audioRoute();
        // The screen is turned off by the proximity sensor only in audio calls on the earpiece.
        boolean use = resumed && !finished && accepted && latestCall != null
                && "accepted".equals(latestCall.getString("status"))
                && !Boolean.TRUE.equals(latestCall.getBoolean("videoRequested")) && route != null
                && route.current() == CallAudioRoute.Output.EARPIECE
                && (videoPanel == null || videoPanel.getVisibility() != View.VISIBLE);
        if (use && proximity == null) {
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "RiderChat:CallProximity");
                // Not reference-counted, so a single release frees it however many times it was
                // acquired.
                proximity.setReferenceCounted(false);
                proximity.acquire();
            }
        } else if (!use && proximity != null) {
            if (proximity.isHeld()) proximity.release();
            proximity = null;
        }
    }

    private void updateRingback() {
        // The tone plays only for the caller, while the call is fresh and the screen is not
        // finishing or ending.
        boolean ringing = !finished && !ending && callerSide && latestCall != null
                && RiderCallController.isFreshIncomingCall(latestCall);
        if (ringing == playingRingback) return;
        playingRingback = ringing;
        if (ringing) {
            try {
                // Uses voice-communication usage, so the tone follows the call audio path. It
                // loops at 75% volume until updateRingback releases the player.
                ringback = MediaPlayer.create(this, R.raw.rider_ringback,
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), 0);
                if (ringback == null) {
                    // Resetting the flag on failure lets the next snapshot try again instead of
                    // believing the tone is playing.
                    playingRingback = false;
                    return;
                }
                ringback.setLooping(true);
                ringback.setVolume(0.75f, 0.75f);
                ringback.start();
            } catch (RuntimeException e) {
                playingRingback = false;
                if (ringback != null) {
                    ringback.release();
                    ringback = null;
                }
            }
        } else if (ringback != null) {
            ringback.release();
            ringback = null;
        }
    }

    /**
     * Answering only writes accepted. Audio starts later, when the listener sees the
     * server-confirmed accepted snapshot. The answering flag blocks repeated taps while the write
     * is pending.
     */
    private void answer() {
        if (!currentOwner() || isFinishing()) return;
        if (RiderPenalties.block(this, "call")) return;
        if (answering || latestCall == null || callerSide || !RiderCallController.isFreshIncomingCall(latestCall))
            return;
        // If the line is busy or the reservation fails, the call is recorded as busy and the
        // screen closes without answering.
        if (PrivateCallService.busyForIncoming(callId) || !reserveAudio()) {
            RiderCallController.recordBusyCall(this, latestCall, me);
            finish();
            return;
        }
        answering = true;
        call.update("status", "accepted", "updatedAt", OracleDatabase.FieldValue.serverTimestamp())
                .addOnFailureListener(error -> {
                    answering = false;
                    // A failed write releases the reservation only if this screen took it and the
                    // call never became accepted.
                    if (!accepted && reservationOwner) {
                        PrivateCallService.releaseCall(callId);
                        reservationOwner = false;
                    }
                    if (!finished && !RiderPenalties.handleError(this, error.getMessage()))
                        status.setText(RiderLanguage.t("Arama cevaplanamadı: ") + error.getMessage());
                });
    }

    /**
     * The active call id is read before reserving. This screen owns the reservation only if no
     * call was active before, and only then do end and onDestroy release it.
     */
    private boolean reserveAudio() {
        if (!currentOwner() || isFinishing()) return false;
        String current = PrivateCallService.activeCallId();
        if (!PrivateCallService.reserveCall(callId)) return false;
        if (current == null) reservationOwner = true;
        return true;
    }

    private boolean isMultiPartyCall() {
        if (latestCall == null) return false;
        // A guest invite document always counts as multi-party.
        if (latestCall.getString("parentCallId") != null) return true;
        // A guest slot counts only while its invite rings or is accepted.
        for (String field : GUEST_CALL_FIELDS) {
            OracleDatabase.DocumentSnapshot invite = guestInvites.get(latestCall.getString(field));
            if (invite != null && ("accepted".equals(invite.getString("status"))
                    || RiderCallController.isFreshIncomingCall(invite))) return true;
        }
        return false;
    }

    /**
     * Status writes are skipped for a screen that no longer belongs to the signed-in user. A
     * failure is shown in the status line.
     */
    private void update(String value) {
        if (currentOwner() && call != null)
            call.update("status", value, "updatedAt", OracleDatabase.FieldValue.serverTimestamp())
                    .addOnFailureListener(e -> status.setText(RiderLanguage.t("Arama güncellenemedi: ")
                            + e.getMessage()));
    }

    /**
     * ending is set first so that repeated taps and updateRingback see it, which stops the tone at
     * once. If the bound service runs this call, the service ends it and the screen closes without
     * its own write.
     */
    private void end(String value) {
        if (!currentOwner() || ending) return;
        ending = true;
        updateRingback();
        if (service != null && callId.equals(service.currentCallId())) {
            service.endCall();
            finish();
            return;
        }
        call.update("status", value, "updatedAt", OracleDatabase.FieldValue.serverTimestamp())
                .addOnSuccessListener(v -> finish()).addOnFailureListener(error -> {
                    ending = false;
                    if (!finished) {
                        status.setText(RiderLanguage.t("Arama kapatılamadı. Tekrar dene."));
                        updateRingback();
                    }
                });
        // A service running this call without being bound here is told to END as well.
        if (callId != null && callId.equals(PrivateCallService.activeCallId()))
            startService(new Intent(this, PrivateCallService.class).setAction("END").putExtra(CALL_ID, callId));
        // A reservation that never led to an audio start is released here, because no service will
        // release it.
        if (reservationOwner && !audioStartRequested) {
            PrivateCallService.releaseCall(callId);
            reservationOwner = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Picture-in-picture is tried first. An accepted call then returns to the main screen and
        // keeps running, while an unanswered one is cancelled or declined.
        if (enterPip()) return;
        if (accepted) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        } else end(callerSide ? "ended" : "declined");
    }

    @Override
    protected void onDestroy() {
        // finished is set first, so updateRingback and updateProximity below compute an off state
        // and release the player and the wake lock.
        finished = true;
        if (authListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(authListener);
            authListener = null;
        }
        owner = null;
        main.removeCallbacks(ringTimeout);
        updateRingback();
        updateProximity();
        if (previewRoute != null) previewRoute.close();
        if (listener != null) listener.remove();
        for (OracleDatabase.ListenerRegistration guest : guestListeners) guest.remove();
        if (duration != null) duration.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (friendsDialog != null) friendsDialog.dismiss();
        if (videoPanel != null) videoPanel.clear();
        if (service != null) {
            // A configuration change keeps the camera on for the recreated screen. A real close
            // turns it off.
            if (!isChangingConfigurations()) service.setCameraEnabled(false, null);
            service.removeObserver(observer);
            service.video().removeVideoObserver(videoObserver);
        }
        // Drops the delayed finish calls and any other pending callbacks, so nothing runs on the
        // destroyed screen.
        main.removeCallbacksAndMessages(null);
        if (bound) unbindService(connection);
        // A reservation taken here is released if audio was never requested.
        if (!audioStartRequested && reservationOwner) PrivateCallService.releaseCall(callId);
        // The parked voice room resumes only if no call is active, the screen is not being
        // recreated and the room still exists.
        if (parkedRoomForCallUi && PrivateCallService.activeCallId() == null && !isChangingConfigurations()
                && RiderChatApplication.hasActiveVoiceRoom())
            startService(new Intent(this, VoiceRoomService.class)
                    .setAction("com.obtalor.riderchat.PRIVATE_CALL_ENDED"));
        super.onDestroy();
    }
}
