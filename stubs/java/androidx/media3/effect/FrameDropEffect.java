// Stand-in for androidx.media3.effect.FrameDropEffect (Media3): dropping frames down to a frame
// rate. The stand-in transform copies its input, so the effect is not applied.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class FrameDropEffect implements Effect {
    private FrameDropEffect() {
    }

    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) {
        return new FrameDropEffect();
    }
}
