/*
 * Lets a user pick a video, reads its metadata on a background thread, and shows a dialog where
 * two sliders choose a clip that a Media3 player previews. On send, the clip is exported with
 * Transformer to a temporary MP4 in the cache directory. The output's size, frame rate and bitrate
 * depend on the target: a status clip, a collection item, or a direct message at server or peer
 * quality. An export that turns out empty or too large is retried with smaller passes, and a
 * failed peer export falls back to server quality. The finished file goes to an upload callback. A
 * generation counter drops metadata reads that an open or close made stale. Each Session owns its
 * player, transformer and file, and dismissing its dialog releases them.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Rider video editor: preview, trim and re-encode before upload.
 */
final class RiderVideoEditor {
    /**
     * Shared by every editor instance, so metadata reads run one at a time, off the UI thread, in
     * the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * DIRECT_FRAME_RATE is the frame-rate cap for direct exports. LONG_EDGE is the long-edge size
     * for status exports and for the last direct server passes.
     */
    private static final int DIRECT_FRAME_RATE = 60, LONG_EDGE = 720;
    /**
     * Byte cap checked after a status export (neither direct nor collection).
     */
    private static final int MAX_STATUS_OUTPUT = 6_000_000;
    /**
     * VIDEO_BITRATE is the fixed bitrate for status exports. MAX_OUTPUT is the byte cap for direct
     * server-quality files.
     */
    private static final int VIDEO_BITRATE = 1_600_000, MAX_OUTPUT = 12_000_000;
    /**
     * Long edge for direct server passes 0 to 2, and the byte cap for peer-quality files.
     */
    private static final int DIRECT_SERVER_LONG_EDGE = 1440, MAX_PEER_OUTPUT = 13_000_000;
    private static final int DIRECT_PEER_LONG_EDGE = 1920;
    /**
     * Audio bitrate for all non-collection exports; targetBitrate also subtracts it from the byte
     * budget.
     */
    private static final int AUDIO_BITRATE = 128_000;
    static final int DIRECT_LIMIT_SECONDS = 20, STATUS_LIMIT_SECONDS = 15;

    /**
     * The three callbacks map to outcomes in send: ready deletes the file and closes the dialog,
     * fail restores the editor with the message, and retry re-exports at server quality.
     */
    interface DirectUpload {
        void send(File file, boolean peerQuality, Runnable ready, Consumer<String> fail,
                Runnable retry);
    }

    /**
     * Wrapped into a DirectUpload by the adapters below, which drop the quality flag and never
     * call the retry callback.
     */
    interface Upload {
        void send(File file, Runnable ready, Consumer<String> fail);
    }

    private final MainActivity host;
    /**
     * The dialog currently shown, or null; release clears it only if it still points at that
     * session.
     */
    private Session session;
    /**
     * Incremented by close; a pending metadata read compares its captured value against this
     * before it shows anything.
     */
    private int generation;

    RiderVideoEditor(MainActivity host) {
        this.host = host;
    }

    /**
     * Tries the system photo picker filtered to videos first. If no activity handles it, falls
     * back to the document picker, and if that also fails, shows a message. The result returns to
     * the host under requestCode.
     */
    static void pick(MainActivity host, int requestCode) {
        try {
            host.startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES)
                    .setType("video/*"), requestCode);
        } catch (ActivityNotFoundException e) {
            try {
                host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"),
                        requestCode);
            } catch (ActivityNotFoundException ignored) {
                host.message("Video seçici bulunamadı.");
            }
        }
    }

    /**
     * Status-style editor: peerSession is fixed to false and qualityLabel is null, so directTarget
     * is false. Exports therefore use 720 px, 30 fps and VIDEO_BITRATE, and an oversized result is
     * not retried at a lower pass.
     */
    void open(Uri source, int limitSeconds, String actionText, View extra,
            BooleanSupplier active, Upload upload) {
        open(source, limitSeconds, actionText, extra, active, () -> false,
                (file, quality, ready, fail, retry) -> upload.send(file, ready, fail),
                null);
    }

    /**
     * Collection editor: 15-second limit, 480 or 360 px long edge, 24 fps, a per-duration bitrate
     * and a 1,200,000-byte cap, with up to five passes.
     */
    void openCollection(Uri source, BooleanSupplier active, Upload upload) {
        open(source, STATUS_LIMIT_SECONDS, "Koleksiyona ekle", null, active,
                () -> false, (file, quality, ready, fail, retry) ->
                        upload.send(file, ready, fail), null, true);
    }

    /**
     * Direct editor: a non-null qualityLabel marks the session as a direct target, and peerSession
     * is read when Send is tapped to choose peer or server quality.
     */
    void openDirect(Uri source, TextView qualityLabel, BooleanSupplier active,
            BooleanSupplier peerSession, DirectUpload upload) {
        open(source, DIRECT_LIMIT_SECONDS, "Gönder", null, active, peerSession,
                upload, qualityLabel);
    }

    void openDirect(Uri source, TextView qualityLabel, View extra,
            BooleanSupplier active, BooleanSupplier peerSession, DirectUpload upload) {
        open(source, DIRECT_LIMIT_SECONDS, "Gönder", extra, active, peerSession,
                upload, qualityLabel);
    }

    private void open(Uri source, int limitSeconds, String actionText, View extra,
            BooleanSupplier active, BooleanSupplier peerSession, DirectUpload upload,
            TextView qualityLabel) {
        open(source, limitSeconds, actionText, extra, active, peerSession, upload,
                qualityLabel, false);
    }

    /**
     * close runs first, so the token captured here is already newer than any earlier request, and
     * only the latest open can create a session.
     */
    private void open(Uri source, int limitSeconds, String actionText, View extra,
            BooleanSupplier active, BooleanSupplier peerSession, DirectUpload upload,
            TextView qualityLabel, boolean collection) {
        close();
        int token = generation;
        IO.execute(() -> {
            try {
                // Runs on the IO thread. Any failure, including a malformed number inside read,
                // lands in the catch below.
                VideoInfo info = VideoInfo.read(host, source);
                host.runOnUiThread(() -> {
                    // Drops the result if another open or close happened meanwhile, or if the
                    // caller no longer wants the editor.
                    if (token != generation || !active.getAsBoolean()) return;
                    session = new Session(source, info, limitSeconds, actionText,
                            extra, active, peerSession, upload, qualityLabel,
                            collection);
                    session.show();
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (token == generation && active.getAsBoolean()) {
                        host.message("Video açılamadı.");
                    }
                });
            }
        });
    }

    /**
     * Dismissing the dialog triggers Session.release through its dismiss listener, which frees the
     * player, transformer and file.
     */
    void close() {
        generation++;
        if (session != null) session.dialog.dismiss();
    }

    /**
     * Width and height are in display orientation. compatible means the source may be sent without
     * re-encoding. sourceBytes is 0 when the provider reports no size, and sourceBitrate is 0 when
     * unknown.
     */
    private record VideoInfo(int duration, int width, int height, int fps,
            int sourceBitrate, long sourceBytes, boolean compatible) {
        /**
         * Both retrievers are released in the finally block even when validation throws.
         */
        static VideoInfo read(MainActivity host, Uri source) throws IOException {
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            MediaExtractor extractor = new MediaExtractor();
            try {
                metadata.setDataSource(host, source);
                int duration = number(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION);
                int width = number(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                int height = number(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int rotation = number(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // Missing metadata reads as 0, so a file without duration or size is rejected
                // here.
                if (duration <= 0 || width < 2 || height < 2) {
                    throw new IOException("Invalid video");
                }
                int fps = 0;
                boolean compatible = true;
                boolean video = false;
                // compatible stays true only for exactly one AVC video track plus AAC audio
                // tracks. A second video track fails the !video test, and any other or missing
                // mime fails it too. Extractor errors only mark the source incompatible and do not
                // abort the read.
                try {
                    extractor.setDataSource(host, source, null);
                    for (int index = 0; index < extractor.getTrackCount(); index++) {
                        MediaFormat format = extractor.getTrackFormat(index);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime == null) compatible = false;
                        else if (mime.startsWith("video/")) {
                            compatible &= !video && MediaFormat.MIMETYPE_VIDEO_AVC
                                    .equals(mime);
                            video = true;
                            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                // Each video track overwrites fps, so with several video tracks
                                // the last one that declares a rate wins.
                                fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                            }
                        } else if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                            compatible = false;
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                    compatible = false;
                }
                long sourceBytes = 0;
                // The reported size is optional: a null cursor, no row, a null column or a
                // provider exception all leave it at 0.
                try (Cursor cursor = host.getContentResolver().query(
                        source, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()
                            && !cursor.isNull(0)) {
                        sourceBytes = cursor.getLong(0);
                    }
                } catch (RuntimeException ignored) {
                }
                // Derives fps from the frame count when no track declared it; for example, 450
                // frames over 15,000 ms gives round(450 × 1000 / 15000) = 30.
                if (fps <= 0) {
                    int frames = number(metadata,
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                    if (frames > 0) fps = Math.round(frames * 1000f / duration);
                }
                String mime = metadata.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                // Requires the MP4 container and at most two tracks; the earlier checks already
                // demand one AVC video track.
                boolean canonicalMp4 = compatible & video
                        && extractor.getTrackCount() <= 2
                        && "video/mp4".equals(mime);
                int bitrate = number(metadata,
                        MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // Rotated sources swap dimensions, so a 1920×1080 file with rotation 90 is stored
                // as 1080×1920.
                if (rotation == 90 || rotation == 270) {
                    return new VideoInfo(duration, height, width, fps, bitrate,
                            sourceBytes, canonicalMp4);
                }
                return new VideoInfo(duration, width, height, fps, bitrate,
                        sourceBytes, canonicalMp4);
            } finally {
                extractor.release();
                metadata.release();
            }
        }

        private static int number(MediaMetadataRetriever metadata, int key) {
            String value = metadata.extractMetadata(key);
            // Returns 0 for an absent key. A non-numeric value throws NumberFormatException, which
            // makes the whole read fail.
            return value == null ? 0 : Integer.parseInt(value);
        }
    }

    /**
     * Slider values are milliseconds. The start slider's progress is the clip start, and the
     * length slider's progress is the clip length minus minimum.
     */
    private final class Session {
        private final Uri uri;
        private final VideoInfo info;
        private final BooleanSupplier active;
        private final DirectUpload upload;
        private final BooleanSupplier peerSession;
        private final TextView qualityLabel;
        private final boolean collection;
        private final int limit, minimum;
        private final ExoPlayer player =
                new ExoPlayer.Builder(host).build();
        private final Dialog dialog;
        private final LinearLayout sheet;
        private final SeekBar start, length;
        private final TextView interval, status;
        private final Button actionButton, cancelButton;
        /**
         * The length the user last chose. It is kept when moving start shortens the available
         * range, so moving start back restores it.
         */
        private int selectedLength;
        /**
         * Non-null only while an export is running; completion and error clear it so release does
         * not cancel a finished job.
         */
        private Transformer transformer;
        private File file;
        /**
         * prepared marks a file that passed its size check. dismissed is set on release and
         * checked by late callbacks. uploading keeps release from deleting a file the upload still
         * uses.
         */
        private boolean prepared, preparedHigh, dismissed, uploading;
        /**
         * True when the prepared file's long edge is at most 1440 and the clip is at most 20 s.
         * Together with the byte cap, this decides whether a peer file may be reused for a server
         * send.
         */
        private boolean preparedOracleSize;
        /**
         * Start, chosen length and pass of the export that produced file, used to decide whether
         * it can be reused.
         */
        private int preparedStart, preparedLength, preparedPass;
        /**
         * Set while waiting for the phone to cool; release runs it to stop the wait.
         */
        private Runnable cancelCooling;

        Session(Uri uri, VideoInfo info, int limitSeconds, String actionText,
                View extra, BooleanSupplier active, BooleanSupplier peerSession,
                DirectUpload upload, TextView qualityLabel, boolean collection) {
            this.collection = collection;
            this.uri = uri;
            this.info = info;
            this.active = active;
            this.upload = upload;
            this.peerSession = peerSession;
            this.qualityLabel = qualityLabel;
            // For a 45 s video with a 20 s limit, limit is 20000 and minimum 1000. For a 600 ms
            // video, both are 600.
            limit = Math.min(info.duration, limitSeconds * 1000);
            minimum = Math.min(1000, limit);
            selectedLength = limit;
            RiderStyle.Theme theme = host.currentTheme();
            LinearLayout page = host.column(16, 6);
            PlayerView view = new PlayerView(host);
            view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            view.setPlayer(player);
            page.addView(view, new LinearLayout.LayoutParams(
                    -1, host.dp(180)));
            if (qualityLabel != null) page.addView(qualityLabel);
            interval = host.polishedText("", 14, theme.ink, true);
            page.addView(interval);
            page.addView(host.polishedText(RiderLanguage.t("Başlangıç"),
                    13, theme.ink, false));
            start = slider(page, "Videonun başlangıcı");
            // Keeps at least minimum ms after any start position; for a 45,000 ms video the
            // maximum start is 44,000.
            start.setMax(info.duration - minimum);
            page.addView(host.polishedText(RiderLanguage.t("Parça süresi"),
                    13, theme.ink, false));
            length = slider(page, "Videonun parça süresi");
            if (extra != null) page.addView(extra);
            status = host.polishedText("", 13, theme.muted, false);
            page.addView(status);
            // Playback failures only change the status text; the editor stays usable for export.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    status.setText(RiderLanguage.t("Önizleme oynatılamadı."));
                }
            });
            int mediaHeight = RiderPanels.mediaHeight(host, 135);
            // Caps the scroll area at mediaHeight. With an unspecified parent height it uses
            // mediaHeight, otherwise the smaller of the two. AT_MOST lets short content take less.
            ScrollView scroll = new ScrollView(host) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    int maximum = MeasureSpec.getMode(heightSpec)
                            == MeasureSpec.UNSPECIFIED ? mediaHeight
                            : MeasureSpec.getSize(heightSpec);
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                            Math.min(maximum, mediaHeight), MeasureSpec.AT_MOST));
                }
            };
            scroll.addView(page);
            dialog = new Dialog(host);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sheet = RiderPanels.panel(host, "Video bölümünü seç", null);
            sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout actions = new LinearLayout(host);
            cancelButton = host.polishedButton(RiderLanguage.t("Vazgeç"), theme.control,
                    theme.control, theme.ink, dialog::dismiss);
            // Starts as a no-op; show installs the real click handler once the dialog is visible.
            actionButton = host.polishedButton(actionText, theme.accent, theme.accent,
                    theme.onAccent, () -> {});
            actions.addView(cancelButton, new LinearLayout.LayoutParams(
                    0, host.dp(46), 1));
            LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(
                    0, host.dp(46), 1);
            actionLayout.setMarginStart(host.dp(8));
            actions.addView(actionButton, actionLayout);
            sheet.addView(actions);
            // Every way the dialog closes, whether cancel, back, close() or a finished upload,
            // goes through release.
            dialog.setOnDismissListener(ignored -> release());
            // Runs before the listeners are attached, so the initial length range and label are
            // set without triggering a preview.
            updateLength();
            SeekBar.OnSeekBarChangeListener listener =
                    new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value,
                        boolean changedByUser) {
                    // Ignores programmatic changes, such as updateLength resetting the length
                    // slider.
                    if (!changedByUser) return;
                    if (seekBar == start) {
                        updateLength();
                    } else {
                        // Stores the absolute length in ms, e.g. progress 4000 with minimum 1000
                        // gives 5000.
                        selectedLength = Session.this.minimum + value;
                        label();
                    }
                    // While a finger drags the bar, the preview waits for onStopTrackingTouch.
                    // Keyboard or accessibility changes preview at once.
                    if (!seekBar.isPressed()) preview();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    player.pause();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    preview();
                }
            };
            start.setOnSeekBarChangeListener(listener);
            length.setOnSeekBarChangeListener(listener);
        }

        private SeekBar slider(LinearLayout page, String label) {
            SeekBar slider = new SeekBar(RiderStyle.widgetContext(host));
            slider.setContentDescription(label);
            page.addView(slider, new LinearLayout.LayoutParams(-1, host.dp(36)));
            return slider;
        }

        /**
         * For a 45,000 ms video with limit 20,000 and start 30,000: maximum is 15,000 and length
         * max is 14,000. A remembered selectedLength of 20,000 is shown as progress 14,000, giving
         * a 15,000 ms clip.
         */
        private void updateLength() {
            // Start can only move when the video is longer than minimum; a 600 ms video disables
            // it.
            start.setEnabled(start.getMax() > 0);
            int maximum = Math.min(limit,
                    info.duration - start.getProgress());
            length.setMax(maximum - minimum);
            length.setProgress(Math.min(selectedLength, maximum) - minimum);
            // Disabled when the clip cannot be longer than minimum.
            length.setEnabled(maximum > minimum);
            label();
        }

        private int end() {
            // Absolute end position in ms, never beyond the video's duration because of the ranges
            // set in updateLength.
            return start.getProgress() + minimum + length.getProgress();
        }

        /** The clip's real length, which the remembered selectedLength may exceed. */
        private int clipLength() {
            return end() - start.getProgress();
        }

        private void label() {
            interval.setText(clock(start.getProgress()) + " – "
                    + clock(end()) + "  ·  "
                    + clock(clipLength()));
        }

        private String clock(int milliseconds) {
            // Formats minutes, seconds and tenths; 83,450 ms becomes 1:23,4.
            return String.format(Locale.ROOT, "%d:%02d,%d",
                    milliseconds / 60000, milliseconds / 1000 % 60,
                    milliseconds / 100 % 10);
        }

        private MediaItem clip() {
            // Used for both preview and export, so the exported clip matches the previewed range.
            return new MediaItem.Builder().setUri(uri)
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(start.getProgress())
                            .setEndPositionMs(end()).build()).build();
        }

        private void preview() {
            // Loads the new range paused; the player was stopped or paused by dragging or
            // exporting.
            player.setPlayWhenReady(false);
            player.setMediaItem(clip());
            player.prepare();
        }

        void show() {
            RiderPanels.showFloating(host, dialog, sheet);
            // peerSession is read at each tap, so the quality can differ between attempts.
            actionButton.setOnClickListener(ignored ->
                    export(peerSession.getAsBoolean(), 0));
            preview();
        }

        /**
         * bitratePass starts at 0 and grows on each retry; higher passes lower size or bitrate.
         */
        private void export(boolean peerQuality, int bitratePass) {
            if (!active.getAsBoolean()) {
                dialog.dismiss();
                return;
            }
            // Reuses the existing file when the range is unchanged and either the quality matches,
            // or server quality is requested and the earlier file already fits server limits.
            // Comparing selectedLength suffices because, for one start, it fixes the clip.
            if (prepared && file != null && file.isFile()
                    && preparedStart == start.getProgress()
                    && preparedLength == selectedLength
                    && (preparedHigh == peerQuality || !peerQuality
                        && preparedOracleSize && file.length() <= MAX_OUTPUT)) {
                DirectChatMedia.lockQuality(qualityLabel, peerQuality);
                player.stop();
                start.setEnabled(false);
                length.setEnabled(false);
                actionButton.setEnabled(false);
                send(peerQuality);
                return;
            }
            // Any stale file is deleted before a new temporary one is created.
            discard();
            DirectChatMedia.lockQuality(qualityLabel, peerQuality);
            player.stop();
            start.setEnabled(false);
            length.setEnabled(false);
            actionButton.setEnabled(false);
            status.setText(RiderLanguage.t("Video telefonda hazırlanıyor…"));
            try {
                file = File.createTempFile("riderclip-", ".mp4", host.getCacheDir());
                // Only the openDirect paths pass a quality label, so this separates direct sends
                // from status and collection ones.
                boolean directTarget = qualityLabel != null;
                preparedStart = start.getProgress();
                preparedLength = selectedLength;
                preparedHigh = peerQuality;
                preparedPass = bitratePass;
                int maxOutput = peerQuality ? MAX_PEER_OUTPUT : MAX_OUTPUT;
                // Long edge per target: collection uses 480 for passes 0 to 1 and 360 after that,
                // and status uses 720. Direct peer uses 1920. Direct server uses 1440 for passes 0
                // to 2, 1080 for pass 3 and 720 after that.
                int longEdge = collection ? bitratePass < 2 ? 480 : 360
                        : !directTarget ? LONG_EDGE
                        : peerQuality ? DIRECT_PEER_LONG_EDGE
                        : bitratePass <= 2 ? DIRECT_SERVER_LONG_EDGE
                        : bitratePass == 3 ? 1080 : LONG_EDGE;
                // Never upscales. The result is rounded down to even dimensions, with a floor of
                // 2: 1920×1080 at a 360 long edge scales by 0.1875 to 360×202.5, stored as
                // 360×202.
                float scale = Math.min(1f, longEdge
                        / (float) Math.max(info.width, info.height));
                int width = Math.max(2, (int) (info.width * scale) & ~1);
                int height = Math.max(2, (int) (info.height * scale) & ~1);
                preparedOracleSize = Math.max(width, height)
                        <= DIRECT_SERVER_LONG_EDGE
                        && clipLength() <= DIRECT_LIMIT_SECONDS * 1000;
                int targetFrameRate = collection ? 24 : directTarget
                        ? DIRECT_FRAME_RATE : 30;
                // No conversion is needed when the tracks and container qualify, the known frame
                // rate is within the target and no downscale is required.
                boolean alreadyCompatible = info.compatible && info.fps > 0
                        && info.fps <= targetFrameRate
                        && Math.max(info.width, info.height) <= longEdge;
                // Only the first direct pass tries to send the source unchanged. It also needs an
                // unknown size or one at least 250,000 bytes under the cap, e.g. at most
                // 11,750,000 bytes for server quality.
                boolean exactCopy = directTarget
                        && bitratePass == 0 && alreadyCompatible
                        && (info.sourceBytes <= 0
                        || info.sourceBytes <= maxOutput - 250_000);
                int bitrate;
                if (collection) {
                    // 8e9 / ms is the bitrate that fills 1,000,000 bytes, less 96,000 for audio.
                    // It is cut by 15 % per pass and clamped to 170 k to 900 k. A 15,000 ms clip
                    // gives 437,333 at pass 0 and 306,133 at pass 2.
                    long budget = 8_000_000_000L / Math.max(1000, clipLength())
                            - 96_000L;
                    bitrate = (int) Math.max(170_000, Math.min(900_000,
                            budget * (100 - bitratePass * 15) / 100));
                } else bitrate = peerQuality ? peerBitrate(clipLength(),
                        bitratePass)
                        : directTarget ? directServerBitrate(clipLength(),
                        bitratePass) : VIDEO_BITRATE;
                // Never encodes well above a compatible source's bitrate: a 2,000,000 source caps
                // at 1,900,000. The floor is 450,000, so a 300,000 source still gets 450,000.
                if (directTarget && info.compatible && info.sourceBitrate > 0) {
                    bitrate = Math.min(bitrate, Math.max(450_000,
                            (int) (info.sourceBitrate * 0.95)));
                }
                // An exact copy applies no effects. Otherwise the video is scaled to fit the
                // computed size and frames are dropped to the target rate.
                Effects effects = exactCopy ? new Effects(List.of(), List.of())
                        : new Effects(List.of(), List.of(
                        Presentation.createForWidthAndHeight(width, height,
                                Presentation.LAYOUT_SCALE_TO_FIT),
                        FrameDropEffect.createDefaultFrameDropEffect(targetFrameRate)));
                DefaultEncoderFactory.Builder encoderBuilder =
                        new DefaultEncoderFactory.Builder(host);
                // Bitrate requests apply only when re-encoding; an exact copy uses the factory
                // defaults.
                if (!exactCopy) {
                    encoderBuilder
                            .setRequestedVideoEncoderSettings(
                                    new VideoEncoderSettings.Builder()
                                            .setBitrate(bitrate).build())
                            .setRequestedAudioEncoderSettings(
                                    new AudioEncoderSettings.Builder()
                                            .setBitrate(collection ? 64_000 : AUDIO_BITRATE).build());
                }
                DefaultEncoderFactory encoder = encoderBuilder.build();
                transformer = new Transformer.Builder(host)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(encoder)
                        .addListener(new Transformer.Listener() {
                            @Override public void onCompleted(Composition composition,
                                    ExportResult result) {
                                transformer = null;
                                // If the editor closed during export, the finished file is
                                // removed.
                                if (dismissed || !active.getAsBoolean()) {
                                    dialog.dismiss();
                                    discard();
                                    return;
                                }
                                // Cap per target: 1,200,000 bytes for collection, 6,000,000 for
                                // status, 13,000,000 for peer and 12,000,000 for server.
                                int outputLimit = collection ? 1_200_000
                                        : !directTarget ? MAX_STATUS_OUTPUT
                                        : peerQuality ? MAX_PEER_OUTPUT : MAX_OUTPUT;
                                if (file.length() == 0
                                        || file.length() > outputLimit) {
                                    // Status exports get one try, and any target stops after pass
                                    // 4. A peer export then falls back to server quality; others
                                    // show the size message. Otherwise the next pass runs.
                                    if (!directTarget && !collection || preparedPass >= 4) {
                                        if (peerQuality) {
                                            discard();
                                            // Fall back to the server-sized export.
                                            export(false, 0);
                                        } else {
                                            discard();
                                            retry("Video kaliteyi koruyarak boyut sınırına sığdırılamadı.");
                                        }
                                        return;
                                    }
                                    int nextPass = preparedPass + 1;
                                    discard();
                                    export(peerQuality, nextPass);
                                    return;
                                }
                                prepared = true;
                                send(peerQuality);
                            }

                            @Override
                            public void onError(Composition composition,
                                    ExportResult result, ExportException error) {
                                transformer = null;
                                // A failed exact copy is retried as pass 1, which always
                                // re-encodes because exactCopy needs pass 0.
                                if (!dismissed && active.getAsBoolean()
                                        && preparedPass == 0 && exactCopy) {
                                    discard();
                                    export(peerQuality, 1);
                                    return;
                                }
                                // A failed peer export falls back to a fresh server export before
                                // giving up.
                                if (peerQuality && !dismissed && active.getAsBoolean()) {
                                    discard();
                                    export(false, 0);
                                    return;
                                }
                                discard();
                                retry("Video hazırlanamadı. Başka bir video seçebilirsin.");
                            }
                        }).build();
                transformer.start(new EditedMediaItem.Builder(clip())
                        .setEffects(effects).build(), file.getAbsolutePath());
            } catch (IOException | RuntimeException e) {
                // Covers a failure in createTempFile, the builders or start. A transformer that
                // was already built is cancelled so no callback arrives later.
                if (transformer != null) {
                    transformer.cancel();
                    transformer = null;
                }
                discard();
                retry("Video hazırlanamadı.");
            }
        }

        // Video bitrate that fits maxOutput bytes after container and audio overhead,
        // lowered further on each retry pass.
        private int targetBitrate(int durationMs, int maxOutput, int bitratePass) {
            // Reserves maxOutput / 50 + 250,000 bytes for the container. The remaining bits per
            // second then lose audio and 45,000 more. For 12,000,000 bytes over 20,000 ms this
            // gives 4,431,000, so pass 0 yields 4,032,210 and pass 4 yields 2,171,190.
            long container = maxOutput / 50L + 250_000L;
            long budget = (maxOutput - container) * 8_000L
                    / Math.max(1, durationMs) - AUDIO_BITRATE - 45_000L;
            double margin = bitratePass == 0 ? 0.91 : bitratePass == 1 ? 0.78
                    : bitratePass == 2 ? 0.66 : bitratePass == 3 ? 0.57 : 0.49;
            // Clamped to 450 k to 8 M; a 1,000 ms clip would otherwise ask for about 83 M.
            return (int) Math.max(450_000L, Math.min(8_000_000L, Math.round(budget * margin)));
        }

        private int directServerBitrate(int durationMs, int bitratePass) {
            return targetBitrate(durationMs, MAX_OUTPUT, bitratePass);
        }

        private int peerBitrate(int durationMs, int bitratePass) {
            return targetBitrate(durationMs, MAX_PEER_OUTPUT, bitratePass);
        }

        private void send(boolean peerQuality) {
            // The file must survive a dismissal while the upload holds it, so the dialog cannot be
            // cancelled and release skips discard.
            uploading = true;
            dialog.setCancelable(false);
            cancelButton.setEnabled(false);
            status.setText(RiderLanguage.t("Hazırlanan video yükleniyor…"));
            upload.send(file, peerQuality,
                    () -> {
                        uploading = false;
                        discard();
                        dialog.dismiss();
                    },
                    error -> {
                        uploading = false;
                        retry(error);
                    },
                    () -> {
                        uploading = false;
                        if (dismissed || !active.getAsBoolean()) {
                            discard();
                            return;
                        }
                        // Waits only when new encoding is needed: if the current file fits server
                        // limits, export(false, 0) reuses it without encoding. While waiting, the
                        // dialog can be cancelled and release stops the wait.
                        if (RiderThermal.hot(host) && file != null
                                && (!preparedOracleSize || file.length() > MAX_OUTPUT)) {
                            dialog.setCancelable(true);
                            cancelButton.setEnabled(true);
                            status.setText(RiderLanguage.t("Telefon soğuyunca video hazırlığı devam edecek."));
                            cancelCooling = RiderThermal.afterCooling(host,
                                    () -> !dismissed && active.getAsBoolean(),
                                    () -> export(false, 0));
                        } else export(false, 0);
                    });
        }

        /**
         * Unlocks the quality label and controls, restores slider ranges through updateLength, and
         * reloads the preview the export had stopped.
         */
        private void retry(String message) {
            if (dismissed) {
                discard();
                return;
            }
            DirectChatMedia.lockQuality(qualityLabel, null);
            dialog.setCancelable(true);
            actionButton.setEnabled(true);
            cancelButton.setEnabled(true);
            updateLength();
            status.setText(message);
            preview();
        }

        private void discard() {
            // Clearing file makes the reuse check in export fail until a new file is ready.
            prepared = false;
            if (file != null) {
                file.delete();
                file = null;
            }
        }

        private void release() {
            // Marked first so transformer and upload callbacks that arrive later only clean up.
            dismissed = true;
            if (cancelCooling != null) cancelCooling.run();
            if (transformer != null) {
                transformer.cancel();
                transformer = null;
            }
            player.release();
            // During an upload the upload callbacks delete the file instead.
            if (!uploading) discard();
            // A newer session may already be stored, so only this session's own entry is cleared.
            if (RiderVideoEditor.this.session == this) {
                RiderVideoEditor.this.session = null;
            }
        }
    }
}
