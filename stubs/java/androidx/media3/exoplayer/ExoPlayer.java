// Stand-in for androidx.media3.exoplayer.ExoPlayer (Media3). Nothing is decoded here: the player
// plays by the clock. prepare() reports STATE_BUFFERING, then STATE_READY once a local (file or
// content) source opens, or onPlayerError when it does not; while ready and playWhenReady, the
// position runs with SystemClock.elapsedRealtime, and STATE_ENDED follows when it reaches a known
// duration (a clipped item's length; otherwise C.TIME_UNSET). Callbacks are posted on the looper
// the player was built on.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ExoPlayer implements Player {
    private final Context context;
    private final Handler handler;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final Runnable end = () -> setState(STATE_ENDED);
    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** Position in ms at the clock time {@code since}. */
    private long position, since;
    private float volume = 1f;

    private ExoPlayer(Context context, Looper looper) {
        this.context = context;
        handler = new Handler(looper);
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem;
        position = 0;
        since = SystemClock.elapsedRealtime();
        if (state != STATE_IDLE) load();
    }

    public void setMediaSource(MediaSource source) {
        setMediaItem(source.getMediaItem());
    }

    public void prepare() {
        if (state == STATE_IDLE && item != null) load();
    }

    private void load() {
        handler.removeCallbacksAndMessages(null);
        setState(STATE_BUFFERING);
        handler.post(() -> {
            try {
                String scheme = item.uri.getScheme();
                if (!"http".equals(scheme) && !"https".equals(scheme)) context.getContentResolver().openInputStream(item.uri).close();
            } catch (IOException | RuntimeException error) {
                setState(STATE_IDLE);
                notifyListeners(listener -> listener.onPlayerError(new PlaybackException("Source error", error)));
                return;
            }
            setState(STATE_READY);
            notifyListeners(Player.Listener::onRenderedFirstFrame);
        });
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean value) {
        anchor();
        playWhenReady = value;
        scheduleEnd();
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        since = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) setState(STATE_READY);
        scheduleEnd();
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = STATE_IDLE;
    }

    /** The clipped item's length in ms, or C.TIME_UNSET when the source's own length is unknown. */
    public long getDuration() {
        if (item == null || item.clippingConfiguration.endPositionMs == C.TIME_UNSET) return C.TIME_UNSET;
        return item.clippingConfiguration.endPositionMs - item.clippingConfiguration.startPositionMs;
    }

    public boolean isCurrentMediaItemSeekable() {
        return item != null;
    }

    public void setVolume(float value) {
        volume = value;
    }

    public float getVolume() {
        return volume;
    }

    /** No audio output is opened here, so there is no audio session (C.AUDIO_SESSION_ID_UNSET). */
    public int getAudioSessionId() {
        return 0;
    }

    private boolean playing() {
        return state == STATE_READY && playWhenReady;
    }

    /** Folds the time played so far into position, before anything that starts or stops the clock. */
    private void anchor() {
        long now = SystemClock.elapsedRealtime();
        if (playing()) position += now - since;
        long duration = getDuration();
        if (duration != C.TIME_UNSET) position = Math.min(position, duration);
        since = now;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        long duration = getDuration();
        if (playing() && duration != C.TIME_UNSET) handler.postDelayed(end, Math.max(0L, duration - position));
    }

    private void setState(int value) {
        anchor();
        if (state == value) return;
        state = value;
        scheduleEnd();
        notifyListeners(listener -> listener.onPlaybackStateChanged(value));
    }

    private void notifyListeners(Consumer<Player.Listener> event) {
        handler.post(() -> {
            for (Player.Listener listener : new ArrayList<>(listeners)) event.accept(listener);
        });
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        // Sources, wake locks and audio focus take no part in playing by the clock.
        public Builder setMediaSourceFactory(MediaSource.Factory factory) { return this; }

        public Builder setWakeMode(int wakeMode) { return this; }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { return this; }

        public ExoPlayer build() {
            Looper looper = Looper.myLooper();
            return new ExoPlayer(context, looper != null ? looper : Looper.getMainLooper());
        }
    }
}
