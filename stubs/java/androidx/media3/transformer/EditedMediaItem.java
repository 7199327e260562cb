// Stand-in for androidx.media3.transformer.EditedMediaItem (Media3): a media item with its effects.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.List;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, Effects effects) {
        this.mediaItem = mediaItem;
        this.effects = effects;
    }

    /**
     * Sets only effects; Media3's builder also offers audio or video removal, duration and more.
     */
    public static final class Builder {
        private final MediaItem mediaItem;
        private Effects effects = new Effects(List.of(), List.of());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setEffects(Effects effects) { this.effects = effects; return this; }

        public EditedMediaItem build() { return new EditedMediaItem(mediaItem, effects); }
    }
}
