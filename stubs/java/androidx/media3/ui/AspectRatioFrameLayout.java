// Stand-in for androidx.media3.ui.AspectRatioFrameLayout (Media3): the resize mode RiderChat uses.
package androidx.media3.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private AspectRatioFrameLayout() {
    }
}
