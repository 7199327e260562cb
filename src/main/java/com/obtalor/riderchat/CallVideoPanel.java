/*
 * Lays out one video tile per call participant and keeps each tile's renderer attached to that
 * participant's current track. showParticipants is the entry point: it may narrow the list in
 * compact mode, rebuilds tiles and layout through clear and buildLayout only when the ordered uid
 * list differs, then rebinds every tile. One or two participants get a 9:16 portrait tile that
 * sizePortrait refits on each size change, plus a small corner preview for the first of two; three
 * or more go into an equal-weight grid. The tiles map, order list and portrait view are shared
 * state that clear resets together.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import livekit.org.webrtc.RendererCommon;

/** Dynamically sized participant renderers for active audio/video call surfaces. */
final class CallVideoPanel extends FrameLayout {
    /**
     * Tiles keyed by participant uid; filled by buildLayout and emptied by clear, so a lookup for
     * any uid in order finds its tile.
     */
    private final Map<String, Tile> tiles = new HashMap<>();
    /**
     * Uids in the order last laid out; compared with each new list to decide whether the views
     * must be rebuilt.
     */
    private final List<String> order = new ArrayList<>();
    /**
     * Tile filling the centre when one or two participants are shown; null in grid mode or after
     * clear, and sizePortrait does nothing while it is null.
     */
    private View portrait;
    /**
     * When true, showParticipants reduces a pair to one tile and hides all captions.
     */
    private boolean compact;

    CallVideoPanel(Context context) { super(context); }

    /**
     * Call this on each update: an unchanged order keeps the existing tiles and only rebinds them,
     * so renderers persist across calls. The local participant gets a fixed label, others are
     * named through nameLookup.
     */
    void showParticipants(
            LiveKitManager liveKit,
            List<LiveKitManager.VideoParticipant> participants,
            Function<String, String> nameLookup
    ) {
        if (compact && participants.size() == 2) {
            /* Compact mode shows only the second participant, or the first when only it has video. */
            LiveKitManager.VideoParticipant remote = participants.get(1);
            // Example: if the second participant has no track and the first has one, the first is
            // shown alone instead of an empty placeholder.
            if (remote.getTrack() == null && participants.get(0).getTrack() != null) remote = participants.get(0);
            participants = Collections.singletonList(remote);
        }

        /* Rebuild the layout only when the participant order changes. */
        List<String> nextOrder = new ArrayList<>();
        for (LiveKitManager.VideoParticipant participant : participants) nextOrder.add(participant.getUid());
        // List equality compares uids position by position, so swapping two participants also
        // rebuilds; clear detaches every renderer before the old views are dropped.
        if (!order.equals(nextOrder)) {
            clear();
            order.addAll(nextOrder);
            buildLayout(participants);
        }
        for (LiveKitManager.VideoParticipant participant : participants) {
            // Every uid here is in order, so its tile exists whether or not the layout was
            // rebuilt.
            Tile tile = tiles.get(participant.getUid());
            String label = participant.getLocal() ? "Sen" : nameLookup.apply(participant.getUid());
            tile.bind(liveKit, participant, label);
            // Reapplied on every call because bind does not touch caption visibility and a rebuild
            // creates visible captions.
            tile.caption.setVisibility(compact ? GONE : VISIBLE);
        }
    }

    /** Switches compact mode, resizing the portrait tile and hiding captions while compact. */
    void setCompact(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;
        // Refits the portrait tile against the current dimensions; in grid mode this does nothing.
        sizePortrait(getWidth(), getHeight());
        for (Tile tile : tiles.values()) tile.caption.setVisibility(compact ? GONE : VISIBLE);
    }

    /**
     * Expects tiles and order to be empty, as clear leaves them, and order to hold the same uids
     * as participants. Example: five participants take four columns and (5 + 3) / 4 = 2 rows with
     * three blank cells; three take two columns and two rows with one blank cell.
     */
    private void buildLayout(List<LiveKitManager.VideoParticipant> participants) {
        for (LiveKitManager.VideoParticipant participant : participants) {
            tiles.put(participant.getUid(), new Tile(getContext()));
        }

        // No participants leaves the panel empty, with no tiles created.
        if (participants.isEmpty()) return;
        if (participants.size() <= 2) {
            // The last uid becomes the large tile, so with two participants the second fills the
            // centre and the first goes to the corner preview.
            portrait = tiles.get(order.get(order.size() - 1));
            // Added at zero size; sizePortrait sets the real size, here and again from
            // onSizeChanged once the panel has been measured.
            addView(portrait, new LayoutParams(0, 0, Gravity.CENTER));
            sizePortrait(getWidth(), getHeight());
            if (participants.size() == 2) {
                LayoutParams preview = new LayoutParams(dp(75), dp(104), Gravity.TOP | Gravity.END);
                preview.setMargins(0, dp(4), dp(4), 0);
                addView(tiles.get(order.get(0)), preview);
            }
            return;
        }

        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Up to four participants use a 2 by 2 grid; more use four columns with as many rows as
        // needed.
        int columns = participants.size() > 4 ? 4 : 2;
        int rows = (participants.size() + columns - 1) / columns;
        for (int row = 0; row < rows; row++) {
            LinearLayout line = new LinearLayout(getContext());
            // Each row gets weight 1 with zero height, so the rows split the panel height equally.
            grid.addView(line, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                tileParams.setMargins(dp(3), dp(3), dp(3), dp(3));
                if (index < order.size()) {
                    line.addView(tiles.get(order.get(index)), tileParams);
                } else {
                    /* Empty view keeps the cell widths equal. */
                    line.addView(new View(getContext()), tileParams);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Keeps the portrait tile fitted on every resize, including the first layout when
        // buildLayout ran at zero size.
        sizePortrait(width, height);
    }

    /**
     * Fits the largest 9:16 box inside width by height. Example: 1080 by 2400 gives min(2400, 1080
     * / 0.5625 = 1920) = 1920 high and 1080 wide; 1080 by 1500 gives 1500 high and round(843.75) =
     * 844 wide.
     */
    private void sizePortrait(int width, int height) {
        if (portrait == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double xdpi = plausibleDpi(metrics.xdpi, metrics.densityDpi);
        double ydpi = plausibleDpi(metrics.ydpi, metrics.densityDpi);
        double longMeters = 9.0 / 16.0 / xdpi;
        double shortMeters = 1.0 / ydpi;
        int diagonal = (int) Math.round(4.0 / Math.hypot(longMeters, shortMeters));
        int fittedHeight = Math.min(height, (int) (width / (9.0 / 16.0)));
        int fittedWidth = (int) Math.round(fittedHeight * 9.0 / 16.0);
        LayoutParams params = (LayoutParams) portrait.getLayoutParams();
        // Params are replaced only when the size differs, since setLayoutParams requests a new
        // layout and would otherwise do so on every resize.
        if (params.width != fittedWidth || params.height != fittedHeight) {
            params.width = fittedWidth;
            params.height = fittedHeight;
            portrait.setLayoutParams(params);
        }
    }

    /**
     * Uses the measured dpi when it lies between 100 and 1000 inclusive, otherwise the logical
     * densityDpi.
     */
    private static double plausibleDpi(float measured, int logical) {
        return measured >= 100 && measured <= 1000 ? measured : logical;
    }

    /**
     * Renderers are detached and released before the views are removed, then map, order and
     * portrait are reset so the next showParticipants call rebuilds from scratch.
     */
    void clear() {
        for (Tile tile : tiles.values()) tile.detach();
        removeAllViews();
        tiles.clear();
        order.clear();
        portrait = null;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * One participant cell: rounded background, a placeholder when there is no video, a bottom
     * caption, and at most one renderer attached to one track at a time.
     */
    private final class Tile extends FrameLayout {
        private final TextView placeholder;
        private final TextView caption;
        private TextureViewRenderer renderer;
        private VideoTrack track;

        Tile(Context context) {
            super(context);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF2A273A);
            background.setCornerRadius(dp(14));
            setBackground(background);
            // Clipping to the rounded outline keeps the renderer inside the corner radius.
            setClipToOutline(true);

            placeholder = new TextView(context);
            placeholder.setText(RiderLanguage.t("Kamera kapalı"));
            placeholder.setTextColor(0xFFDBD7EA);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setPadding(dp(4), 0, dp(4), 0);
            addView(placeholder, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            caption = new TextView(context);
            caption.setTextSize(12);
            caption.setTextColor(Color.WHITE);
            caption.setBackgroundColor(0x99000000);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setPadding(dp(8), dp(3), dp(8), dp(3));
            addView(caption, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        /**
         * The renderer is recreated only when the track object changes; with the same track,
         * repeated binds only refresh the caption, placeholder and mirroring.
         */
        void bind(
                LiveKitManager liveKit,
                LiveKitManager.VideoParticipant participant,
                String label
        ) {
            caption.setText(label);
            VideoTrack nextTrack = participant.getTrack();
            if (this.track != nextTrack) {
                detach();
                if (nextTrack != null) {
                    renderer = new TextureViewRenderer(getContext());
                    // The renderer is initialised through the LiveKit manager before it is added
                    // and before the track starts feeding it frames.
                    liveKit.initVideoRenderer(renderer);
                    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    // Index 0 puts the video below the placeholder and caption, so the caption
                    // stays on top.
                    addView(renderer, 0, new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    track = nextTrack;
                    track.addRenderer(renderer);
                }
            }
            // The placeholder shows exactly when no renderer exists, which covers a null track.
            placeholder.setVisibility(renderer == null ? VISIBLE : GONE);
            if (renderer != null) renderer.setMirror(participant.getMirror());
        }

        /**
         * Removes the renderer from its track before releasing it, then clears both fields so a
         * later bind with the same track attaches a fresh renderer; without a renderer it does
         * nothing.
         */
        void detach() {
            if (renderer == null) return;
            track.removeRenderer(renderer);
            removeView(renderer);
            renderer.release();
            renderer = null;
            track = null;
        }
    }
}
