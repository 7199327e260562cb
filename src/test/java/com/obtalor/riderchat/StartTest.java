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
        MainActivity activity = RiderTestSupport.start();
        assertTrue(RiderTestSupport.texts(activity).toString(), RiderTestSupport.shows(activity, "E-posta adresi"));
        assertTrue(RiderTestSupport.shows(activity, "Şifre"));
        assertTrue(RiderTestSupport.shows(activity, "Giriş Yap"));
    }
}
