/*
 * Plays a room's shared music in step with a database document. The playback document under the
 * room is watched, and each server-confirmed snapshot is checked. When it says playing with a new
 * entryId and updatedAt pair, the track URL is read from audioTracks and checked against an
 * allowlist. An ExoPlayer is then built that reads through a shared disk cache, seeks to the time
 * elapsed since updatedAt, and calls RoomMusic.advance when the track ends. Work happens only
 * while audible() holds, so the setters attach or detach the listener as that changes. A
 * generation counter and the entry/startedAt pair make late callbacks return without effect.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.firebase.Timestamp;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class RoomAudioPlayer {
    /**
     * Allowlist patterns used by validUrl; a URL must also be 600 characters or fewer.
     */
    private static final Pattern AUDIO_URL = Pattern.compile("^https://raw[.]githubusercontent[.]com/example-owner/example-audio/(refs/heads/)?main/audio/[A-Za-z0-9_-]+[.](mp3|m4a|ogg|oga|opus|wav|flac|webm)$");
    private static final Pattern AUDIUS_URL = Pattern.compile("^https://api[.]audius[.]co/v1/tracks/[A-Za-z0-9_-]{1,80}/stream$");
    private static final Pattern JAMENDO_URL = Pattern.compile("^https://(prod-[0-9]{1,4}[.]storage|mp3l)[.]jamendo[.]com/[?]trackid=[0-9]{1,16}&format=mp31(&from=([A-Za-z0-9_+=|-]|%[A-Fa-f0-9]{2}){1,300})?$");
    /**
     * Fixed extra 200 millibels added to the computed boost, but only when the loudness enhancer
     * is in use.
     */
    private static final int ROOM_MUSIC_GAIN_MB = 200;
    /**
     * One shared handler and one shared Runnable, so removeCallbacks in setVoiceDucking can cancel
     * a pending restore across all instances.
     */
    private static final Handler DUCK_MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable RESTORE_DUCK = () -> {
        voiceDucking = false;
        RoomAudioPlayer current = RoomAudioPlayer.activeInstance;
        if (current != null) current.applyVolume();
    };
    private final OracleDatabase.DocumentReference room;
    private final OracleDatabase db;
    private final Consumer<String> onPlaybackError;
    private final Context context;
    private ExoPlayer player;
    private LoudnessEnhancer gain;
    private int gainSession;
    private OracleDatabase.ListenerRegistration listener;
    private String entry;
    private Timestamp startedAt;
    private float musicVolume;
    private boolean enabled = true;
    /**
     * Incremented on every attach and detach; a snapshot callback holding an older value returns
     * early.
     */
    private int playbackGeneration;
    private boolean outputMuted;
    private boolean closed;
    /**
     * Last message reported, kept so the same error is not sent to onPlaybackError twice in a row.
     */
    private String playbackError;

    /**
     * Shared by every instance and created once on first use.
     */
    private static SimpleCache audioCache;
    /**
     * Set by applyVolume, so ducking changes reach the instance that most recently applied its
     * volume.
     */
    private static volatile RoomAudioPlayer activeInstance;
    private static volatile boolean voiceDucking;

    /**
     * Synchronized so only one SimpleCache is opened on the directory, capped at 150 MiB with
     * least-recently-used eviction.
     */
    private static synchronized SimpleCache cache(Context context) {
        if (audioCache == null) {
            audioCache = new SimpleCache(new File(context.getApplicationContext().getCacheDir(), "rider_music_cache"), new LeastRecentlyUsedCacheEvictor(150L * 1024 * 1024), new StandaloneDatabaseProvider(context.getApplicationContext()));
        }
        return audioCache;
    }

    /**
     * Volume is a percentage: 100 becomes 1.0 and 150 becomes 1.5. The listener is attached at
     * once when audible.
     */
    RoomAudioPlayer(Context context, OracleDatabase db, String room, int volume, Consumer<String> onPlaybackError) {
        this.context = context.getApplicationContext();
        this.db = db;
        this.onPlaybackError = onPlaybackError;
        this.musicVolume = volume / 100f;
        this.room = db.collection("rooms").document(room);
        attachPlaybackListener();
    }

    void setEnabled(boolean value) {
        if (closed || enabled == value) return;
        enabled = value;
        syncPlayback();
    }

    /**
     * All four conditions must hold; a volume of zero counts as silent and stops playback
     * entirely.
     */
    private boolean audible() { return !closed && enabled && !outputMuted && musicVolume > 0f; }

    /**
     * Going silent drops the listener and the player; becoming audible attaches a fresh listener,
     * which replays the current state.
     */
    private void syncPlayback() {
        if (!audible()) {
            detachPlaybackListener();
            reset();
        } else {
            attachPlaybackListener();
        }
    }

    // Konuşurken müziği kıs; bırakınca kısa bir gecikmeyle eski seviyeye dön.
    static void setVoiceDucking(boolean speaking) {
        // Any call cancels a pending restore. Speaking again within 1200 ms therefore keeps the
        // music ducked, and repeated release calls restart the delay.
        DUCK_MAIN.removeCallbacks(RESTORE_DUCK);
        if (speaking) {
            if (!voiceDucking) {
                voiceDucking = true;
                RoomAudioPlayer current = activeInstance;
                if (current != null) DUCK_MAIN.post(current::applyVolume);
            }
        } else if (voiceDucking) {
            DUCK_MAIN.postDelayed(RESTORE_DUCK, 1200);
        }
    }

    private void attachPlaybackListener() {
        // Returns early when already attached, so repeated calls never stack listeners.
        if (!audible() || listener != null) return;
        int generation = ++playbackGeneration;
        listener = room.collection("audio").document("playback").addServiceSnapshotListener((snapshot, error) -> {
            if (!audible() || generation != playbackGeneration) return;
            if (error != null) {
                reset();
                setPlaybackError("Odanın müzik durumu okunamadı.");
            } else if (snapshot != null && !snapshot.getMetadata().isFromCache() && !snapshot.getMetadata().hasPendingWrites()) {
                apply(snapshot);
            }
        });
    }

    private void detachPlaybackListener() {
        playbackGeneration++;
        if (listener != null) {
            listener.remove();
            listener = null;
        }
    }

    static boolean validUrl(String value) {
        return value != null && value.length() <= 600 && (AUDIO_URL.matcher(value).matches() || AUDIUS_URL.matcher(value).matches()
                || JAMENDO_URL.matcher(value).matches() || RiderNewPipe.isYouTubeUrl(value));
    }

    private void apply(OracleDatabase.DocumentSnapshot snapshot) {
        // A missing, null or false playing field stops playback.
        if (!Boolean.TRUE.equals(snapshot.getBoolean("playing"))) { reset(); return; }
        String currentEntry = snapshot.getString("entryId");
        Timestamp currentStart = snapshot.getTimestamp("updatedAt");
        // An incomplete document leaves the current playback unchanged.
        if (currentEntry == null || currentStart == null) return;
        // The same entry and updatedAt means nothing changed. The same entry with a new updatedAt
        // restarts the track.
        if (currentEntry.equals(entry) && Objects.equals(currentStart, startedAt)) return;
        // Reset comes before storing the new pair. A fetch still running for an older pair then
        // fails current() when it returns.
        reset();
        entry = currentEntry;
        startedAt = currentStart;
        room.collection("audioTracks").document(currentEntry).get().addOnSuccessListener(track -> {
            if (!current(currentEntry, currentStart)) return;
            prepare(currentEntry, currentStart, track.getString("url"));
        }).addOnFailureListener(error -> { Log.w("RiderChat", "Ses bağlantısı okunamadı", error); if (current(currentEntry, currentStart)) setPlaybackError("Müzik bağlantısı okunamadı."); });
    }

    private boolean current(String expectedEntry, Timestamp expectedStart) {
        return audible() && expectedEntry.equals(entry) && Objects.equals(expectedStart, startedAt);
    }

    private void prepare(String entryId, Timestamp trackStartedAt, String url) {
        // An invalid URL reports an error but keeps entry/startedAt. Later snapshots with the same
        // pair therefore do not refetch.
        if (!validUrl(url)) { setPlaybackError("Parçanın yayın bağlantısı geçersiz. Kuyruktan başka bir parça seç."); return; }
        try {
            // With FLAG_IGNORE_CACHE_ON_ERROR, cache read or write errors fall back to reading
            // straight from the network.
            CacheDataSource.Factory sourceFactory = new CacheDataSource.Factory().setCache(cache(context))
                    .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory()))
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            // The false argument means the player does not manage audio focus itself.
            ExoPlayer media = new ExoPlayer.Builder(context)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(sourceFactory))
                    .setWakeMode(C.WAKE_MODE_LOCAL)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_VOICE_COMMUNICATION).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
                    .build();
            // Assigned before applyVolume, which returns early while player is null.
            player = media;
            applyVolume();
            media.addListener(new Player.Listener() {
                // Ensures the seek happens only at the first READY; later READY states after
                // rebuffering do not seek again.
                private boolean aligned;
                // A new session id makes applyVolume recreate the enhancer on that session.
                @Override public void onAudioSessionIdChanged(int audioSessionId) {
                    if (player == media) applyVolume();
                }
                @Override public void onPlaybackStateChanged(int state) {
                    if (player != media || !current(entryId, trackStartedAt)) return;
                    if (state == Player.STATE_READY && !aligned) {
                        aligned = true;
                        // Uses the device clock. Example: started 90 s ago on a 240 s track, so it
                        // seeks to 90000 ms and plays. Started 300 s ago, so finish advances at
                        // once.
                        long elapsed = Math.max(0L, System.currentTimeMillis() - trackStartedAt.toDate().getTime());
                        long duration = media.getDuration();
                        // An unknown duration skips the end check and just plays.
                        if (duration != C.TIME_UNSET && elapsed >= duration) finish(entryId, trackStartedAt);
                        else {
                            // Non-seekable streams start from the beginning.
                            if (elapsed > 0L && media.isCurrentMediaItemSeekable()) media.seekTo(elapsed);
                            media.play();
                        }
                    } else if (state == Player.STATE_ENDED) finish(entryId, trackStartedAt);
                }
                @Override public void onPlayerError(PlaybackException error) {
                    Log.w("RiderChat", "Müzik oynatılamadı", error);
                    // player != media filters events from players already released.
                    if (player != media || !current(entryId, trackStartedAt)) return;
                    releasePlayer();
                    setPlaybackError("Parça oynatılamadı. Kuyruktan başka bir parça seç veya yeniden başlat.");
                }
            });
            // YouTube linkini arka planda gerçek ses akışına çöz.
            if (RiderNewPipe.isYouTubeUrl(url)) {
                final String sourceUrl = url;
                // Resolution blocks, so it runs on its own thread and posts the result to the main
                // looper. There, closed, player and current() are checked again because state may
                // have changed meanwhile.
                new Thread(() -> {
                    String streamUrl = RiderNewPipe.resolveAudioUrl(sourceUrl);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (closed || player != media || !current(entryId, trackStartedAt)) return;
                        if (streamUrl == null || streamUrl.isEmpty()) { releasePlayer(); setPlaybackError("Parça çözülemedi. Başka bir parça seç."); return; }
                        media.setMediaItem(MediaItem.fromUri(streamUrl));
                        media.prepare();
                    });
                }).start();
            } else {
                media.setMediaItem(MediaItem.fromUri(url)); media.prepare();
            }
        } catch (RuntimeException error) {
            Log.w("RiderChat", "Müzik oynatılamadı", error);
            releasePlayer();
            setPlaybackError("Müzik oynatıcısı başlatılamadı.");
        }
    }

    String getPlaybackError() { return playbackError; }

    private void setPlaybackError(String message) {
        // A reset passes null here, so the consumer receives null when a previous error is
        // cleared.
        if (Objects.equals(playbackError, message)) return;
        playbackError = message;
        if (!closed) onPlaybackError.accept(message);
    }

    private void finish(String entryId, Timestamp trackStartedAt) {
        // The current() check lets finish act only once per entry and start pair.
        if (!current(entryId, trackStartedAt)) return;
        releasePlayer();
        RoomMusic.advance(db, room, entryId, trackStartedAt);
    }

    private void releasePlayer() {
        ExoPlayer oldPlayer = player;
        // Cleared before release so the old player's listeners see player != media and stop.
        player = null;
        releaseGain();
        if (oldPlayer != null) oldPlayer.release();
    }

    void setOutputMuted(boolean muted) {
        if (closed || muted == outputMuted) return;
        outputMuted = muted;
        syncPlayback();
    }

    void setMusicVolume(int volume) {
        if (closed) return;
        boolean wasAudible = audible();
        musicVolume = volume / 100f;
        // Crossing between zero and nonzero volume changes audible(), which needs a full attach or
        // detach.
        if (wasAudible != audible()) syncPlayback();
        else applyVolume();
    }

    private void applyVolume() {
        activeInstance = this;
        if (player == null) return;
        // Clamped to 0..1.5; muted output forces 0.
        float base = outputMuted ? 0f : Math.max(0f, Math.min(1.5f, musicVolume));
        // Ducking scales the level to 28 percent, so 1.0 becomes 0.28.
        float effective = voiceDucking ? base * 0.28f : base;
        // Player volume cannot exceed 1; anything above that comes from the LoudnessEnhancer.
        player.setVolume(Math.min(1f, effective));
        int session = player.getAudioSessionId();
        if (effective <= 1f || session <= 0) {
            releaseGain();
            return;
        }
        try {
            // A new enhancer is needed whenever the player's audio session changes.
            if (gain == null || gainSession != session) {
                releaseGain();
                gain = new LoudnessEnhancer(session);
                gainSession = session;
            }
            // Example: effective 1.5 gives log10(1.5) × 2000 ≈ 352 mB, plus 200 for a target of
            // 552 mB.
            int millibels = (int) Math.round(Math.log10(Math.max(1f, effective)) * 2000);
            gain.setTargetGain(millibels + ROOM_MUSIC_GAIN_MB);
            gain.setEnabled(true);
        } catch (RuntimeException error) {
            releaseGain();
        }
    }

    private void releaseGain() {
        if (gain != null) {
            try { gain.release(); }
            catch (RuntimeException ignored) {}
        }
        gain = null;
        gainSession = 0;
    }

    /**
     * Clearing entry and startedAt makes the next playing snapshot count as new.
     */
    private void reset() {
        releasePlayer();
        entry = null;
        startedAt = null;
        setPlaybackError(null);
    }

    void close() {
        // Set first so audible() turns false and any callback already in flight returns.
        closed = true;
        detachPlaybackListener();
        reset();
    }
}
