// Stand-in for androidx.media3.transformer.Composition (Media3): the edited items of one export.
package androidx.media3.transformer;

import java.util.List;

public final class Composition {
    public final List<EditedMediaItem> items;

    Composition(List<EditedMediaItem> items) {
        this.items = items;
    }
}
