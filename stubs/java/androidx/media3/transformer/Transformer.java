// Stand-in for androidx.media3.transformer.Transformer (Media3). Nothing is decoded or encoded
// here: an export copies the input (a file or content URI) to the output path on a worker thread,
// then reports onCompleted, or onError when the input can't be read or the output written, on the
// looper the transformer was built on. cancel() drops the report.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    private final Context context;
    private final Handler handler;
    private final List<Listener> listeners;
    private boolean cancelled;

    private Transformer(Context context, Looper looper, List<Listener> listeners) {
        this.context = context;
        handler = new Handler(looper);
        this.listeners = listeners;
    }

    public void start(EditedMediaItem editedMediaItem, String path) {
        Composition composition = new Composition(List.of(editedMediaItem));
        new Thread(() -> {
            ExportException failure = null;
            long size = 0;
            try (InputStream in = context.getContentResolver().openInputStream(editedMediaItem.mediaItem.uri);
                 OutputStream out = new FileOutputStream(path)) {
                size = in.transferTo(out);
            } catch (IOException | RuntimeException error) {
                failure = new ExportException("Export failed", error);
            }
            ExportException error = failure;
            ExportResult result = new ExportResult(error == null ? size : 0);
            handler.post(() -> {
                if (cancelled) return;
                for (Listener listener : listeners) {
                    if (error == null) listener.onCompleted(composition, result);
                    else listener.onError(composition, result, error);
                }
            });
        }).start();
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        // Output formats and encoders take no part in a copy.
        public Builder setVideoMimeType(String mimeType) { return this; }

        public Builder setAudioMimeType(String mimeType) { return this; }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) { return this; }

        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(context, looper != null ? looper : Looper.getMainLooper(), listeners);
        }
    }
}
