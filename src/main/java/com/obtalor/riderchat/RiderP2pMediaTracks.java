/*
 * Manages local audio and optional front-camera capture for one peer connection, under an
 * ownership slot shared by every instance. start checks the gating conditions in allowed, claims
 * OWNERSHIP, takes transient voice audio focus, starts a CallAudioRoute and adds tracks to the
 * peer that start disabled. After that, guard rechecks ownership and allowed every 250 ms on the
 * main looper, and the public setters recheck allowed too. fail closes once and then runs the
 * failed callback. close tears everything down in a fixed order, records any step that went wrong
 * in clean, and reports clean to OWNERSHIP.release.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.Camera1Enumerator;
import livekit.org.webrtc.Camera2Enumerator;
import livekit.org.webrtc.CameraEnumerator;
import livekit.org.webrtc.CameraVideoCapturer;
import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SurfaceTextureHelper;
import livekit.org.webrtc.VideoSink;
import livekit.org.webrtc.VideoSource;
import livekit.org.webrtc.VideoTrack;

final class RiderP2pMediaTracks implements AutoCloseable {
    /**
     * Static, so one slot covers all instances in the process: start acquires it, guard checks
     * owns, and close releases it.
     */
    private static final RiderP2pBenchOwnership OWNERSHIP = new RiderP2pBenchOwnership();

    private final Context context;
    private final PeerConnectionFactory factory;
    private final EglBase.Context egl;
    private final PeerConnection peer;
    private final BooleanSupplier authorizedBench;
    private final RiderP2pLeaseGuard lease;
    private final Runnable failed;
    private final AudioManager audioManager;
    private AudioFocusRequest focus;
    private CallAudioRoute route;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private CameraVideoCapturer camera;
    private SurfaceTextureHelper texture;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private VideoSink localSink;
    private VideoTrack remoteVideo;
    private VideoSink remoteSink;
    private boolean cameraRunning;
    private boolean started;
    private boolean closed;
    /**
     * Starts true and is cleared by any teardown step that throws or reports failure, so release
     * learns whether the teardown fully succeeded.
     */
    private boolean clean = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 250 ms for as long as this instance owns the slot and allowed holds.
     * The first failed check calls fail, which removes it through close.
     */
    private final Runnable guard = new Runnable() {
        @Override
        public void run() {
            if (!OWNERSHIP.owns(RiderP2pMediaTracks.this) || !allowed()) {
                fail();
                return;
            }
            main.postDelayed(this, 250);
        }
    };

    RiderP2pMediaTracks(Context context, PeerConnectionFactory factory, EglBase.Context egl,
                        PeerConnection peer, BooleanSupplier authorizedBench,
                        RiderP2pLeaseGuard lease, Runnable failed) {
        // The application context is kept because allowed requires it to be a
        // RiderChatApplication; any other context makes allowed, and so start, always false.
        this.context = context.getApplicationContext();
        this.factory = factory;
        this.egl = egl;
        this.peer = peer;
        this.authorizedBench = authorizedBench;
        this.lease = lease;
        this.failed = failed;
        audioManager = this.context.getSystemService(AudioManager.class);
    }

    /**
     * Denies when closed, when the lease is absent or expired, or when the bench is not
     * authorized. It also denies while a private call or voice room is active, while no activity
     * is visible, or without RECORD_AUDIO or an AudioManager. CAMERA is needed only while capture
     * runs. Otherwise it denies only when the audio mode is in-call or ringtone.
     */
    private boolean allowed() {
        if (closed || lease == null || !lease.allowed(SystemClock.elapsedRealtime()) || !authorizedBench.getAsBoolean()
                || PrivateCallService.activeCallId() != null || RiderChatApplication.hasActiveVoiceRoom()
                || !(context instanceof RiderChatApplication)
                || !((RiderChatApplication) context).hasVisibleActivity()
                || ((RiderChatApplication) context).isPrivateCallActive()
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || (cameraRunning && context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) || audioManager == null) {
            return false;
        }
        int mode = audioManager.getMode();
        return mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_RINGTONE;
    }

    boolean start(boolean video, VideoSink preview) {
        // The started flag makes start one-shot, even after a failed attempt that got past
        // acquire.
        if (started || closed || !allowed() || audioManager == null) return false;
        // Camera permission is checked here because allowed only demands it once cameraRunning is
        // true.
        if (video && (egl == null
                || context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        // If another instance holds the slot, this returns before any state changes. started is
        // set before the try so that fail and close can tear down a partial setup.
        if (!OWNERSHIP.acquire(this)) return false;
        started = true;
        try {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> {
                        // Negative focus changes, meaning any kind of loss, end the session on the
                        // main thread.
                        if (change < 0) main.post(this::fail);
                    }, main).build();
            // focus is already assigned, so the close that the catch triggers still abandons the
            // request.
            if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new IllegalStateException("audio focus");
            }
            route = new CallAudioRoute(context, () -> {});
            route.start(null);
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("rider-bench-audio", audioSource);
            // Disabled until setMicrophone(true), so the sender carries no live audio until then.
            audioTrack.setEnabled(false);
            // A null sender means the track was not attached; throwing sends control to the catch
            // below.
            if (peer.addTrack(audioTrack, Collections.singletonList("rider-bench")) == null) {
                throw new IllegalStateException("audio sender");
            }
            if (video) {
                prepareVideo(preview);
            }
            main.post(guard);
            return true;
        } catch (RuntimeException failure) {
            fail();
            return false;
        }
    }

    private void prepareVideo(VideoSink preview) {
        // Uses Camera2 when the device supports it and Camera1 otherwise, then takes the first
        // front-facing camera that yields a capturer; a device with none throws.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                camera = enumerator.createCapturer(name, null);
                if (camera != null) break;
            }
        }
        if (camera == null) throw new IllegalStateException("front camera unavailable");
        texture = SurfaceTextureHelper.create("RiderP2pBenchCamera", egl);
        if (texture == null) throw new IllegalStateException("texture unavailable");
        videoSource = factory.createVideoSource(false);
        // The capturer is only initialized here, feeding the source's observer through the texture
        // helper; capture starts later in setCamera.
        camera.initialize(texture, context, videoSource.getCapturerObserver());
        videoTrack = factory.createVideoTrack("rider-bench-video", videoSource);
        videoTrack.setEnabled(false);
        localSink = preview;
        // A null preview is allowed; the same sink is detached again in close.
        if (localSink != null) videoTrack.addSink(localSink);
        if (peer.addTrack(videoTrack, Collections.singletonList("rider-bench")) == null) {
            throw new IllegalStateException("video sender");
        }
    }

    boolean setMicrophone(boolean enabled) {
        // Unlike setCamera, a failed precondition here ends the whole session. The result is the
        // track's own setEnabled result.
        if (!started || !allowed() || audioTrack == null) {
            fail();
            return false;
        }
        return audioTrack.setEnabled(enabled);
    }

    boolean setCamera(boolean enabled) {
        // Returns false without failing when camera is null, which is the case after an audio-only
        // start.
        if (!started || !allowed() || camera == null) {
            return false;
        }
        try {
            // Only a change of state acts; asking for the current state returns true. Capture runs
            // at 640x480 and 15 fps before the track is enabled, and on stop the track is disabled
            // before capture stops.
            if (enabled && !cameraRunning) {
                if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                camera.startCapture(640, 480, 15);
                cameraRunning = true;
                videoTrack.setEnabled(true);
            } else if (!enabled && cameraRunning) {
                videoTrack.setEnabled(false);
                camera.stopCapture();
                cameraRunning = false;
            }
            return true;
        } catch (InterruptedException interrupted) {
            // stopCapture can be interrupted; the flag is restored for callers before failing.
            Thread.currentThread().interrupt();
            fail();
            return false;
        } catch (RuntimeException failure) {
            fail();
            return false;
        }
    }

    void renderRemote(VideoTrack track, VideoSink sink) {
        if (!started || !allowed()) {
            fail();
            return;
        }
        // The previous sink is detached before the new pair is stored. Passing a null track or
        // sink therefore just detaches and attaches nothing.
        if (remoteVideo != null && remoteSink != null) remoteVideo.removeSink(remoteSink);
        remoteVideo = track;
        remoteSink = sink;
        if (remoteVideo != null && remoteSink != null) remoteVideo.addSink(remoteSink);
    }

    void selectRoute(CallAudioRoute.Output output) {
        // Quietly ignored before start, after close or while not allowed.
        if (started && allowed() && route != null) {
            route.select(output);
        }
    }

    private void fail() {
        // Because close sets closed first, failed runs at most once and sees this object already
        // closed.
        if (closed) return;
        close();
        failed.run();
    }

    /**
     * Runs one teardown step and turns a runtime error into clean = false, so the later steps
     * still run.
     */
    private void cleanup(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            clean = false;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // The guard is stopped and the lease closed first, so no periodic check races the
        // teardown.
        main.removeCallbacks(guard);
        if (lease != null) lease.close();
        if (audioTrack != null) {
            // A false from setEnabled counts as an unclean teardown, just as an exception would.
            cleanup(() -> { if (!audioTrack.setEnabled(false)) clean = false; });
        }
        if (videoTrack != null) {
            cleanup(() -> { if (!videoTrack.setEnabled(false)) clean = false; });
        }
        if (remoteVideo != null && remoteSink != null) {
            cleanup(() -> remoteVideo.removeSink(remoteSink));
        }
        if (videoTrack != null && localSink != null) {
            cleanup(() -> videoTrack.removeSink(localSink));
        }
        if (camera != null) {
            try {
                // Capture is stopped only if it was started, but the capturer is disposed either
                // way.
                if (cameraRunning) camera.stopCapture();
            } catch (InterruptedException interrupted) {
                clean = false;
                Thread.currentThread().interrupt();
            } catch (RuntimeException failure) {
                clean = false;
            }
            cleanup(camera::dispose);
        }
        // The peer passed in is closed and disposed here, so the caller must not reuse it
        // afterwards.
        cleanup(peer::close);
        cleanup(peer::dispose);
        // Each track is disposed before its source, and the texture helper after the video source
        // that captured into it.
        if (videoTrack != null) cleanup(videoTrack::dispose);
        if (videoSource != null) cleanup(videoSource::dispose);
        if (texture != null) cleanup(texture::dispose);
        if (audioTrack != null) cleanup(audioTrack::dispose);
        if (audioSource != null) cleanup(audioSource::dispose);
        if (route != null) {
            cleanup(route::close);
        }
        if (focus != null) {
            cleanup(() -> {
                if (audioManager.abandonAudioFocusRequest(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    clean = false;
                }
            });
        }
        // Runs on every close path, including a start that failed partway, and passes along
        // whether every step succeeded.
        OWNERSHIP.release(this, clean);
    }
}
