package com.obtalor.riderchat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the server replacement, then the app as Android starts it; leaves
 * target/start/screen.png and screen.txt. Run alone with -Dtest=RiderChatStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "tr")
public class RiderChatStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = RiderTestSupport.start();
        for (int i = 0; i < 50; i++) { RiderTestSupport.idle(); Thread.sleep(20); }
        RiderTestSupport.screenshot(activity, new File("target/start"));
    }
}
