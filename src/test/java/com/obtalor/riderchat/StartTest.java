/*
 * Checks, with Turkish resources, that launching with no signed-in user shows the sign-in screen's
 * e-mail field, password field and sign-in button.
 */
package com.obtalor.riderchat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class StartTest {
    /** A new user, signed out, lands on the sign-in screen. */
    @Test
    public void newUserSeesSignIn() {
        RiderTestSupport.start();
        // If this fails, the message lists every visible text, which shows what came up instead.
        assertTrue(RiderTestSupport.all().toString(), RiderTestSupport.seen("E-posta adresi"));
        assertTrue(RiderTestSupport.seen("Şifre"));
        assertTrue(RiderTestSupport.seen("Giriş Yap"));
    }
}
