// Stand-in for androidx.media3.effect.Presentation (Media3): resizing a video to a frame size. The
// stand-in transform copies its input, so the effect is not applied.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT = 0;

    private Presentation() {
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation();
    }
}
