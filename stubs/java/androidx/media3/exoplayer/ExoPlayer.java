// Stand-in for androidx.media3.exoplayer.ExoPlayer (Media3). Nothing is decoded here: the player
// plays by the clock. prepare() reports STATE_BUFFERING, then opens the source: a local (file or
// content) one through the content resolver, an http(s) one off the looper with a GET sent, as
// the app's own requests are, to the server named by the setting riderchat.server (X-Rider-Host
// naming the host meant). STATE_READY follows once it opens, or onPlayerError when it does not (an
// http status outside 2xx included). While ready and playWhenReady, the position runs with
// SystemClock.elapsedRealtime, and STATE_ENDED follows when it reaches a known duration (a clipped
// item's length, else the length a WAV header gives; otherwise C.TIME_UNSET). Callbacks are posted
// on the looper the player was built on.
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ExoPlayer implements Player {
    private static OkHttpClient http;
    private final Context context;
    private final Handler handler;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final Runnable end = () -> setState(STATE_ENDED);
    private MediaItem item;
    /** Headers of the media source's http(s) requests. */
    private Map<String, String> headers = Collections.emptyMap();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** Position in ms at the clock time {@code since}. */
    private long position, since;
    private float volume = 1f;
    /** The source's own length in ms as its WAV header gives it, else C.TIME_UNSET. */
    private long sourceDuration = C.TIME_UNSET;
    /** Bumped by every load and release, so a source that opens late for an older one is dropped. */
    private int loads;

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
        headers = source.requestProperties();
        setMediaItem(source.getMediaItem());
    }

    public void prepare() {
        if (state == STATE_IDLE && item != null) load();
    }

    private void load() {
        handler.removeCallbacksAndMessages(null);
        sourceDuration = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        int load = ++loads;
        MediaItem opened = item;
        Runnable opening = () -> {
            long duration;
            try {
                duration = open(opened);
            } catch (IOException | RuntimeException error) {
                handler.post(() -> {
                    if (load != loads) return;
                    setState(STATE_IDLE);
                    notifyListeners(listener -> listener.onPlayerError(new PlaybackException("Source error", error)));
                });
                return;
            }
            handler.post(() -> {
                if (load != loads) return;
                sourceDuration = duration;
                setState(STATE_READY);
                notifyListeners(Player.Listener::onRenderedFirstFrame);
            });
        };
        // A network source is fetched off the player's looper; a local one opens on it.
        String scheme = opened.uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) new Thread(opening, "ExoPlayer-load").start();
        else handler.post(opening);
    }

    /** Opens the item's source and reads its start; returns its WAV length in ms or C.TIME_UNSET. */
    private long open(MediaItem opened) throws IOException {
        String scheme = opened.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            try (InputStream input = context.getContentResolver().openInputStream(opened.uri)) {
                if (input == null) throw new IOException("No source: " + opened.uri);
                return wavDuration(input.readNBytes(4096));
            }
        }
        HttpUrl url = HttpUrl.get(opened.uri.toString());
        Request.Builder request = new Request.Builder();
        String server = System.getProperty("riderchat.server");
        if (server == null) request.url(url);
        else {
            HttpUrl base = HttpUrl.get(server);
            request.url(url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build())
                    .header("X-Rider-Host", url.host());
        }
        headers.forEach(request::header);
        try (Response response = client().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            return response.body() == null ? C.TIME_UNSET : wavDuration(response.body().byteStream().readNBytes(4096));
        }
    }

    private static synchronized OkHttpClient client() {
        if (http == null) http = new OkHttpClient();
        return http;
    }

    /** The data chunk's length over the fmt chunk's byte rate, when head starts a WAV file. */
    static long wavDuration(byte[] head) {
        ByteBuffer bytes = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (head.length < 12 || bytes.getInt(0) != 0x46464952 || bytes.getInt(8) != 0x45564157) return C.TIME_UNSET;
        long byteRate = 0;
        for (long at = 12; at + 8 <= head.length; ) {
            int id = bytes.getInt((int) at);
            long size = bytes.getInt((int) at + 4) & 0xffffffffL;
            if (id == 0x20746d66 && at + 20 <= head.length) byteRate = bytes.getInt((int) at + 16) & 0xffffffffL;
            if (id == 0x61746164) return byteRate > 0 ? size * 1000 / byteRate : C.TIME_UNSET;
            at += 8 + size + (size & 1);
        }
        return C.TIME_UNSET;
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
        loads++;
        setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        loads++;
        listeners.clear();
        state = STATE_IDLE;
    }

    /** The clipped item's length in ms, else the source's own (known once ready), or C.TIME_UNSET. */
    public long getDuration() {
        if (item == null) return C.TIME_UNSET;
        if (item.clippingConfiguration.endPositionMs == C.TIME_UNSET) return sourceDuration;
        return item.clippingConfiguration.endPositionMs - item.clippingConfiguration.startPositionMs;
    }

    /** The position in ms now, running while ready and playing. */
    public long getCurrentPosition() {
        long now = position + (playing() ? SystemClock.elapsedRealtime() - since : 0);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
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
