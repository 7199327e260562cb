// Stand-in for androidx.media3.ui.PlayerView (Media3): a FrameLayout that holds its player. The
// stand-in player renders no frames and the view has no controller, so it stays empty and the
// resize, buffering and controller settings have nothing to act on.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) { this.player = player; }

    public void setResizeMode(int resizeMode) {}

    public void setShowBuffering(int showBuffering) {}

    public void setControllerAutoShow(boolean controllerAutoShow) {}
}
