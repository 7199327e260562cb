/*
 * Manages one LiveKit voice and video session on the main thread: connecting to a room, publishing
 * the microphone through a noise filter, applying per-listener playback volumes, toggling the
 * camera, and dropping the session after a network outage. connect() first calls disconnect(),
 * which increments generation; every coroutine captures that number as its attempt and discards
 * its result once they differ, so late work from an old room never touches the new one. A Callback
 * passed to connect() receives connection, error, speaker and microphone events, and a Runnable
 * video observer is run whenever the room or its video state changes. Connectivity callbacks start
 * a timer that ends the session if the network stays unusable for too long.
 */
package com.obtalor.riderchat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.function.Consumer

class LiveKitManager(context: Context, private val privateCall: Boolean = false) {
    /**
     * Events reported to the UI; onRemoteMuted is the only member with a default body, so
     * implementers may leave it out.
     */
    interface Callback {
        fun onConnected()
        fun onDisconnected()
        fun onParticipantJoined()
        fun onParticipantLeft()
        fun onRemoteMuted() {}
        fun onError(message: String)
        fun onActiveSpeakersChanged(uids: Set<String>)
        fun onMicrophoneChanged(enabled: Boolean)
    }

    /**
     * One tile of the video grid; track is null when the participant has no unmuted camera, and
     * mirror is true only for a local front-camera track.
     */
    data class VideoParticipant(
        val uid: String,
        val local: Boolean,
        val track: VideoTrack?,
        val mirror: Boolean,
    )

    private val appContext = context.applicationContext
    /**
     * Per-listener playback volumes in percent, keyed by volumeKey().
     */
    private val listenerVolumes = appContext.getSharedPreferences(
        "participant_volumes",
        Context.MODE_PRIVATE,
    )
    /**
     * Main dispatcher keeps every job field and callback on the UI thread; SupervisorJob stops one
     * failing child from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serializes microphone toggles so that two quick taps cannot create or release the track and
     * filters at the same time.
     */
    private val microphoneUpdates = Mutex()
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    internal var room: Room? = null
    private var connectJob: Job? = null
    private var eventsJob: Job? = null
    internal var connected = false
    private var outputMuted = false
    private var captureMuted = false
    private var microphoneTrack: LocalAudioTrack? = null
    private var microphoneFilter: MicrophoneNoiseFilter? = null
    private var intelligentCapture: RiderIntelligentCapture? = null
    private var intelligentSession = false
    private var speakerIndicatorsVisible = false
    private var speakerIndicatorJob: Job? = null
    internal val connectionSettings =
        appContext.getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE)

    /**
     * Power saver defaults to on when the setting has never been written.
     */
    private fun powerSaver(): Boolean =
        connectionSettings.getBoolean("power_saver", true)

    private fun ultraSaver(): Boolean =
        connectionSettings.getBoolean("ultra_power_saver", false)

    /**
     * Re-reads the settings every time, so it is called before connecting and again on each
     * microphone enable to pick up changes. With rider mode active, DTX follows rider_mode_dtx;
     * otherwise power saver forces DTX on, so power saver on and opus_dtx false still gives dtx =
     * true.
     */
    private fun configureVoicePublication(targetRoom: Room) {
        val highPerformance = connectionSettings.getBoolean("high_performance_audio", false)
        targetRoom.audioTrackPublishDefaults = targetRoom.audioTrackPublishDefaults.copy(
            audioBitrate = RiderPowerPolicy.audioBitrate(highPerformance),
            dtx = if (RiderModeSettings.active(connectionSettings)) {
                connectionSettings.getBoolean("rider_mode_dtx", true)
            } else {
                powerSaver() || connectionSettings.getBoolean("opus_dtx", true)
            },
        )
    }

    /**
     * Hiding cancels a pending update at once; showing schedules one only if the other conditions
     * in scheduleSpeakerIndicators() hold.
     */
    fun setSpeakerIndicatorsVisible(visible: Boolean) {
        if (speakerIndicatorsVisible == visible) return
        speakerIndicatorsVisible = visible
        if (!visible) {
            speakerIndicatorJob?.cancel()
            speakerIndicatorJob = null
        } else {
            scheduleSpeakerIndicators()
        }
    }

    /**
     * Keeps at most one pending update and never runs in private calls or before the room is
     * connected.
     */
    internal fun scheduleSpeakerIndicators() {
        if (privateCall || !connected || !speakerIndicatorsVisible || speakerIndicatorJob != null) {
            return
        }
        // Captured so an update that was queued before a reconnect is dropped instead of reporting
        // speakers of the new room.
        val attempt = generation
        speakerIndicatorJob = scope.launch {
            delay(
                when {
                    ultraSaver() -> 1_500L
                    powerSaver() -> 750L
                    else -> 250L
                },
            )
            // Cleared before the checks so that the next call can schedule again even when this
            // run bails out.
            speakerIndicatorJob = null
            if (attempt != generation || !speakerIndicatorsVisible) return@launch
            // Participants without an identity are skipped; an empty set is sent when the room is
            // gone.
            sessionCallback?.onActiveSpeakersChanged(
                room?.activeSpeakers.orEmpty().mapNotNull { it.identity?.value }.toSet(),
            )
        }
    }

    /**
     * Registered system callback; non-null only while monitoring succeeded.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkCheckJob: Job? = null
    internal var networkLossJob: Job? = null
    internal var networkWasUnavailable = false
    internal var sessionCallback: Callback? = null
    private var sessionAttempt = -1

    /**
     * How long the network may stay unusable before the session is ended: 45 s with high
     * connection performance, 10 s otherwise.
     */
    internal fun outageLimitMs(): Long =
        if (connectionSettings.getBoolean("high_connection_performance", false)) 45_000L else 10_000L

    /**
     * Requires both INTERNET and VALIDATED, so a network that reports internet access but has not
     * passed validation counts as unusable.
     */
    internal fun networkUsable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Replaces any earlier monitor and binds the outage handler to this attempt's callback.
     */
    private fun beginNetworkMonitoring(attempt: Int, callback: Callback) {
        stopNetworkMonitoring()
        sessionCallback = callback
        sessionAttempt = attempt
        val observer = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = checkConnectivity(attempt)
            override fun onLost(network: Network) = checkConnectivity(attempt)
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) = checkConnectivity(attempt)
            override fun onUnavailable() = checkConnectivity(attempt)
        }
        networkCallback = observer
        try {
            connectivityManager.registerDefaultNetworkCallback(observer)
            // Checks once right away, because the system may not send an event if the state is
            // already bad.
            checkConnectivity(attempt)
        } catch (error: RuntimeException) {
            Log.w("RiderChat", "Ağ durumu dinleyicisi kurulamadı", error)
            // On a registration failure the session goes on without outage detection;
            // sessionCallback stays set.
            networkCallback = null
        }
    }

    private fun checkConnectivity(attempt: Int) {
        // Network callbacks arrive on a connectivity thread, so the job fields are only touched on
        // the main thread.
        scope.launch {
            // Each new event cancels the previous check, so only the latest network state decides.
            networkCheckJob?.cancel()
            networkCheckJob = scope.launch {
                if (attempt != generation) return@launch
                if (networkUsable()) {
                    // A usable network cancels any running outage timer, which resets the window
                    // for the next loss.
                    networkWasUnavailable = false
                    networkLossJob?.cancel()
                    networkLossJob = null
                    return@launch
                }
                networkWasUnavailable = true
                // An already running timer is kept, so the window counts from the first loss and
                // not from the latest event.
                if (networkLossJob?.isActive == true) return@launch
                val window = outageLimitMs()
                networkLossJob = scope.launch {
                    delay(window)
                    // The network is tested again after the wait; a recovery that arrived without
                    // an event still keeps the session.
                    if (attempt != generation || networkUsable()) return@launch
                    sessionCallback?.onError(RiderLanguage.t("İnternet bağlantısı koptu"))
                    disconnect()
                }
            }
        }
    }

    /**
     * Undoes beginNetworkMonitoring; unregister errors are swallowed so disconnect() always goes
     * on to close the room.
     */
    private fun stopNetworkMonitoring() {
        networkCheckJob?.cancel()
        networkCheckJob = null
        networkLossJob?.cancel()
        networkLossJob = null
        networkWasUnavailable = false
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (error: RuntimeException) {
            }
        }
        networkCallback = null
        // Cleared so that callbacks from pending jobs after a disconnect reach nobody.
        sessionCallback = null
        sessionAttempt = -1
    }
    /**
     * Session counter; incremented only by disconnect(), compared against the attempt captured by
     * each async task.
     */
    internal var generation = 0

    /**
     * Always tears down the previous session first, even when the new arguments are rejected.
     */
    fun connect(
        serverUrl: String,
        token: String,
        listenerUid: String,
        callback: Callback,
    ) {
        disconnect()
        val attempt = generation
        // Only secure WebSocket URLs and non-blank tokens are accepted; on rejection no monitoring
        // or coroutine is started.
        if (!serverUrl.startsWith("wss://") || token.isBlank()) {
            callback.onError(RiderLanguage.t("LiveKit adresi veya token geçersiz"))
            return
        }
        beginNetworkMonitoring(attempt, callback)
        connectJob = scope.launch {
            try {
                // Stereo input and the hardware noise suppressor are turned off in the audio
                // device module.
                val newRoom = LiveKit.create(
                    appContext,
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(
                            javaAudioDeviceModuleCustomizer = { builder ->
                                builder.setUseStereoInput(false)
                                builder.setUseHardwareNoiseSuppressor(false)
                            },
                        ),
                    ),
                )
                // WebRTC noise suppression is always off here; automatic gain control is turned
                // off only when the ultra capture mode is selected and otherwise keeps the library
                // default.
                newRoom.localParticipant.audioTrackCaptureDefaults =
                    newRoom.localParticipant.audioTrackCaptureDefaults.copy(
                        noiseSuppression = false,
                        autoGainControl = if (
                            MicrophoneNoiseFilter.ultraCaptureSelected(appContext, privateCall)
                        ) {
                            false
                        } else {
                            newRoom.localParticipant.audioTrackCaptureDefaults.autoGainControl
                        },
                    )
                // The engine is chosen per session: a changed level applies after joining again.
                intelligentSession = RiderAdvancedSettings.active(appContext) ||
                    RiderIntelligentSettings.active(appContext, privateCall)
                // Adaptive stream, dynacast and capture limits are set only for sessions that can
                // show video.
                if (videoCapable) {
                    newRoom.adaptiveStream = true
                    newRoom.dynacast = true
                    lowVideoQuality = powerSaver()
                    setVideoDefaults(newRoom)
                }
                configureVoicePublication(newRoom)
                // Stored before connecting so that disconnect() can release the room even while
                // the connection is still pending.
                room = newRoom
                // The collector runs as a child of eventsJob, so cancelling eventsJob in
                // disconnect() also stops the event stream.
                eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    launch { collectRoomEvents(attempt, newRoom, callback, listenerUid) }
                }
                newRoom.connect(serverUrl, token)
                // A disconnect during the suspended connect increments generation, so the stale
                // room is not announced as connected.
                if (attempt == generation) {
                    connected = true
                    callback.onConnected()
                    scheduleSpeakerIndicators()
                    videoObserver?.run()
                }
            } catch (error: CancellationException) {
                // Cancellation from disconnect() is passed on so that it is not reported as a
                // connection error.
                throw error
            } catch (error: Exception) {
                if (attempt == generation) {
                    // Tears down the half-built session before reporting, so the UI sees a clean
                    // disconnected state.
                    disconnect()
                    callback.onError(
                        error.message
                            ?: RiderLanguage.t("LiveKit bağlantısı kurulamadı"),
                    )
                }
            }
        }
    }

    fun isConnected(): Boolean = connected

    internal var videoObserver: Runnable? = null
    private var videoQualityJob: Job? = null
    internal var lowVideoQuality = false
    internal var cameraJob: Job? = null
    internal var cameraOptionsJob: Job? = null
    internal var cameraRequested = false
    internal var cameraPublishing: LocalVideoTrack? = null
    /**
     * Video is possible in every private call; in group calls only after
     * configureGroupVideo(true).
     */
    internal val videoCapable: Boolean
        get() = privateCall || groupVideo

    private var groupVideo = false
    internal var receiveVideo = true

    /**
     * Also resets receiveVideo to true, so a new group setting starts with incoming video shown.
     */
    fun configureGroupVideo(enabled: Boolean) {
        groupVideo = enabled
        receiveVideo = true
    }

    /**
     * Runs the observer once right away so that the UI draws the current state without waiting for
     * an event.
     */
    fun observeVideo(observer: Runnable) {
        videoObserver = observer
        observer.run()
    }

    /**
     * Compares by identity, so a replaced observer is not removed by an old caller.
     */
    fun removeVideoObserver(observer: Runnable) {
        if (videoObserver === observer) videoObserver = null
    }

    /**
     * Local participant first, then remote participants sorted by identity, giving a stable tile
     * order; participants without an identity are left out.
     */
    fun videoParticipants(): List<VideoParticipant> {
        val currentRoom = room ?: return emptyList()
        if (!connected) return emptyList()
        val local = currentRoom.localParticipant
        return (listOf(local) + currentRoom.remoteParticipants.values
            .sortedBy { it.identity?.value.orEmpty() })
            .mapNotNull { participant ->
                val uid = participant.identity?.value ?: return@mapNotNull null
                val track = participant.getTrackPublication(Track.Source.CAMERA)
                    ?.takeUnless { it.muted }
                    ?.track as? VideoTrack
                VideoParticipant(
                    uid = uid,
                    local = participant === local,
                    track = track,
                    mirror = (track as? LocalVideoTrack)?.options?.position ==
                        CameraPosition.FRONT,
                )
            }
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        // Throws IllegalStateException when no room exists, so call it only while connected.
        checkNotNull(room).initVideoRenderer(renderer)
    }

    /**
     * True only when a local camera track is published and not muted.
     */
    fun isCameraEnabled(): Boolean {
        val publication = room?.localParticipant
            ?.getTrackPublication(Track.Source.CAMERA)
        return publication != null &&
            !publication.muted &&
            publication.track is LocalVideoTrack
    }

    fun switchCamera() {
        val track = room?.localParticipant
            ?.getTrackPublication(Track.Source.CAMERA)
            ?.track as? LocalVideoTrack
        // Ignored while a camera toggle is running, because that task may be replacing the track.
        if (track == null || !isCameraEnabled() || cameraJob?.isActive == true) return
        track.switchCamera(
            position = if (track.options.position == CameraPosition.FRONT) {
                CameraPosition.BACK
            } else {
                CameraPosition.FRONT
            },
        )
    }

    /**
     * Changes subscription on the video publications that already exist; does nothing when video
     * is not possible or the value is unchanged.
     */
    fun setReceiveVideo(visible: Boolean) {
        if (!videoCapable || receiveVideo == visible) return
        receiveVideo = visible
        room?.remoteParticipants?.values
            ?.flatMap { it.trackPublications.values }
            ?.filter { it.kind == Track.Kind.VIDEO }
            ?.forEach { (it as? RemoteTrackPublication)?.setSubscribed(visible) }
    }

    /**
     * Low quality gives 480x270 at 18 fps, normal quality 854x480 at 30 fps; both are 16:9.
     */
    internal fun captureSize(): VideoCaptureParameter =
        if (lowVideoQuality) {
            VideoCaptureParameter(
                width = 480,
                height = 270,
                maxFps = 18,
            )
        } else {
            VideoCaptureParameter(
                width = 854,
                height = 480,
                maxFps = 30,
            )
        }

    /**
     * Capture size and encoder limits are set together so that they match: 330 kbps at 18 fps for
     * low quality, 800 kbps at 30 fps otherwise.
     */
    internal fun setVideoDefaults(target: Room) {
        target.videoTrackCaptureDefaults = target.videoTrackCaptureDefaults.copy(
            captureParams = captureSize(),
        )
        target.videoTrackPublishDefaults = target.videoTrackPublishDefaults.copy(
            videoEncoding = if (lowVideoQuality) {
                VideoEncoding(maxBitrate = 330_000, maxFps = 18)
            } else {
                VideoEncoding(maxBitrate = 800_000, maxFps = 30)
            },
        )
    }

    /**
     * Always cancels a pending change, then starts the suspending overload only when the level
     * really differs.
     */
    internal fun adjustVideoQuality(target: Room, reduced: Boolean) {
        videoQualityJob?.cancel()
        if (lowVideoQuality == reduced) return
        videoQualityJob = scope.launch { adjustVideoQuality(reduced, target) }
    }

    /**
     * Reports false at once when video is not possible or the room is not connected.
     */
    fun setCameraEnabled(enabled: Boolean, report: Consumer<Boolean>?) {
        val currentRoom = room
        if (!videoCapable || !connected || currentRoom == null) {
            report?.accept(false)
            return
        }
        // Records the latest wish so that a running task can see whether the user changed their
        // mind.
        cameraRequested = enabled
        if (cameraJob?.isActive == true) {
            // A disable during a pending enable stops that capture; a repeated enable simply waits
            // for the running task.
            if (!enabled) stopPendingCamera()
            return
        }
        val attempt = generation
        cameraJob = scope.launch { CameraEnabledTask(currentRoom, this@LiveKitManager, report, attempt).run() }
    }

    /**
     * Stops capture of a camera track that is still being published; failures are logged so that
     * disconnect() can go on.
     */
    internal fun stopPendingCamera() {
        try {
            cameraPublishing?.stopCapture()
        } catch (error: RuntimeException) {
            Log.w("RiderChat", "Bekleyen kamera yayını durdurulamadı", error)
        }
    }

    /**
     * Defaults to 100 percent for pairs that have no stored value.
     */
    fun getParticipantVolume(listenerUid: String, participantUid: String): Int =
        listenerVolumes.getInt(volumeKey(listenerUid, participantUid), 100)

    fun setParticipantVolume(
        listenerUid: String,
        participantUid: String,
        percent: Int,
    ) {
        // Clamped to 0..150, so 200 is stored as 150 and -5 as 0.
        val bounded = percent.coerceIn(0, 150)
        listenerVolumes.edit()
            .putInt(volumeKey(listenerUid, participantUid), bounded)
            .apply()
        // Applied at once to every publication of that participant; applyRemoteAudio skips
        // everything that is not remote audio.
        room?.remoteParticipants
            ?.get(Participant.Identity(participantUid))
            ?.trackPublications
            ?.values
            ?.forEach { publication ->
                applyRemoteAudio(
                    publication,
                    outputVolume(listenerUid, participantUid),
                )
            }
    }

    /**
     * Muting forces every remote volume to 0.0 through outputVolume(); unmuting restores the
     * stored per-participant levels.
     */
    fun setOutputMuted(listenerUid: String, muted: Boolean) {
        outputMuted = muted
        room?.remoteParticipants?.values?.forEach { participant ->
            val uid = participant.identity?.value
            val volume = outputVolume(listenerUid, uid)
            participant.trackPublications.values.forEach { publication ->
                applyRemoteAudio(publication, volume)
            }
        }
    }

    internal fun applyRemoteAudio(
        publication: TrackPublication,
        volume: Double,
    ) {
        val track = publication.track as? RemoteAudioTrack ?: return
        track.setVolume(volume)
        // Outside private calls, fully silenced audio is not received at all.
        if (!privateCall) {
            (publication as? RemoteTrackPublication)?.setEnabled(volume > 0.0)
        }
    }

    /**
     * Converts percent to a gain factor: 150 gives 1.5 and 0 gives 0.0; a participant without an
     * identity plays at 1.0 unless output is muted.
     */
    internal fun outputVolume(listenerUid: String, participantUid: String?): Double =
        when {
            outputMuted -> 0.0
            participantUid == null -> 1.0
            else -> getParticipantVolume(listenerUid, participantUid) / 100.0
        }

    /**
     * The length prefix keeps pairs apart: listener "ab" with participant "c" gives "2:abc",
     * listener "a" with "bc" gives "1:abc".
     */
    private fun volumeKey(listenerUid: String, participantUid: String): String =
        "${listenerUid.length}:$listenerUid$participantUid"

    /**
     * Stored so that filters created later start in the same state.
     */
    fun setCaptureMuted(muted: Boolean) {
        captureMuted = muted
        microphoneFilter?.setCaptureMuted(muted)
        intelligentCapture?.setCaptureMuted(muted)
    }

    /**
     * Fails at once through the callback when there is no connected room; otherwise the work runs
     * under microphoneUpdates.
     */
    fun setMicrophoneEnabled(enabled: Boolean, callback: Callback) {
        val currentRoom = room
        if (!connected || currentRoom == null) {
            callback.onError(RiderLanguage.t("Ses odasına henüz bağlanılmadı"))
            return
        }
        val attempt = generation
        if (!enabled) {
            // Notes input is cut off synchronously, before the locked work, so no audio reaches
            // the notes while the toggle is still pending.
            microphoneFilter?.setNotesInputEnabled(false)
            intelligentCapture?.setNotesInputEnabled(false)
        }
        scope.launch {
            microphoneUpdates.withLock {
            try {
                // Checked inside the lock because an earlier toggle may have waited through a
                // reconnect.
                if (attempt != generation) return@launch
                val participant = currentRoom.localParticipant
                // Group calls unpublish the microphone track when it is turned
                // off; private calls only mute it.
                if (!enabled && !privateCall) {
                    val stopped = participant.setMicrophoneEnabled(false)
                    if (attempt != generation) return@launch
                    if (!stopped) {
                        callback.onError(RiderLanguage.t("Mikrofon kapatılamadı"))
                        return@launch
                    }
                    // The buffer callback is detached before unpublishing so that the filters get
                    // no more frames, then the track is unpublished and its prewarm stopped.
                    microphoneTrack?.let { track ->
                        track.setAudioBufferCallback(null)
                        participant.unpublishTrack(track, true)
                        track.stopPrewarm()
                    }
                    // Drops the track reference too, so the next enable builds a fresh track and
                    // filter.
                    releaseMicrophoneFilter()
                    callback.onMicrophoneChanged(false)
                    return@launch
                }
                if (enabled) {
                    configureVoicePublication(currentRoom)
                }
                // Setup runs only when no track is held; a repeated enable reuses the existing
                // chain.
                if (enabled && microphoneTrack == null) {
                    val track = participant.getOrCreateDefaultAudioTrack()
                    microphoneTrack = track
                    val filter = MicrophoneNoiseFilter(appContext, privateCall)
                    filter.setCaptureMuted(captureMuted)
                    try {
                        // The advanced or experimental engine, when selected, takes the capture
                        // and hands it to the classic filter once it fails.
                        val intelligent = if (intelligentSession) {
                            RiderIntelligentCapture(appContext, privateCall, filter)
                        } else {
                            null
                        }
                        intelligent?.setCaptureMuted(captureMuted)
                        intelligentCapture = intelligent
                        // Frames go to the intelligent engine when one exists, otherwise straight
                        // to the classic filter.
                        track.setAudioBufferCallback(intelligent ?: filter)
                        filter.registerLiveInput()
                        intelligent?.register()
                        microphoneFilter = filter
                    } catch (error: RuntimeException) {
                        // Undoes the partial setup, but microphoneTrack stays set, so the
                        // microphone is still enabled without the extra filter.
                        track.setAudioBufferCallback(null)
                        intelligentCapture?.close()
                        intelligentCapture = null
                        filter.close()
                        Log.w("RiderChat", "Ek mikrofon filtresi başlatılamadı", error)
                    }
                }
                // In private calls a disable arrives here too and only mutes the published track.
                val enabledNow = participant.setMicrophoneEnabled(enabled)
                if (attempt != generation) return@launch
                if (enabledNow) {
                    microphoneFilter?.setNotesInputEnabled(enabled)
                    intelligentCapture?.setNotesInputEnabled(enabled)
                    callback.onMicrophoneChanged(enabled)
                } else {
                    // In group calls a failed toggle drops the track and filters so that the next
                    // enable starts over.
                    if (!privateCall) releaseMicrophoneFilter()
                    callback.onError(RiderLanguage.t("Mikrofon durumu değiştirilemedi"))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (attempt == generation) {
                    callback.onError(
                        error.message ?: RiderLanguage.t("Mikrofon hatası"),
                    )
                }
            }
            }
        }
    }

    /**
     * Detaches the buffer callback before closing the engines, so no frame reaches a closed
     * filter.
     */
    private fun releaseMicrophoneFilter() {
        microphoneTrack?.setAudioBufferCallback(null)
        microphoneTrack = null
        intelligentCapture?.close()
        intelligentCapture = null
        microphoneFilter?.close()
        microphoneFilter = null
    }

    /**
     * Safe to call repeatedly; the increment comes first so that every running coroutine sees its
     * attempt as stale.
     */
    fun disconnect() {
        generation += 1
        speakerIndicatorJob?.cancel()
        speakerIndicatorJob = null
        stopNetworkMonitoring()
        connectJob?.cancel()
        eventsJob?.cancel()
        connectJob = null
        eventsJob = null
        connected = false
        outputMuted = false
        captureMuted = false
        releaseMicrophoneFilter()
        videoQualityJob?.cancel()
        videoQualityJob = null
        cameraJob?.cancel()
        cameraJob = null
        cameraOptionsJob?.cancel()
        cameraOptionsJob = null
        cameraRequested = false
        stopPendingCamera()
        cameraPublishing = null
        // The field is cleared before the observer runs, so videoParticipants() already returns an
        // empty list.
        val closingRoom = room
        room = null
        videoObserver?.run()
        closingRoom?.let {
            try {
                // release() runs even when disconnect() throws, so native resources are always
                // freed.
                it.disconnect()
            } finally {
                it.release()
            }
        }
    }

    /**
     * Cancels the scope for good; later launches on it never run, so the instance must not be
     * connected again.
     */
    fun close() {
        try {
            disconnect()
        } finally {
            videoObserver = null
            scope.cancel()
        }
    }
}
