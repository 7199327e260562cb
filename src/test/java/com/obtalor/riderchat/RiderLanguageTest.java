package com.obtalor.riderchat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiderLanguageTest {
    /** The chosen language changes what t() gives; a source the tables lack comes back as itself. */
    @Test
    public void chosenLanguageTranslates() {
        // The application starts as Android starts it (lazily here): it hands RiderLanguage its context.
        org.robolectric.RuntimeEnvironment.getApplication();
        RiderLanguage.choose("de");
        assertEquals("Raum erstellt.", RiderLanguage.t("Oda oluşturuldu."));
        RiderLanguage.choose("en");
        assertEquals("Room created.", RiderLanguage.t("Oda oluşturuldu."));
        assertEquals("Bu cümle tabloda yok", RiderLanguage.t("Bu cümle tabloda yok"));
        RiderLanguage.choose("tr");
        assertEquals("Oda oluşturuldu.", RiderLanguage.t("Oda oluşturuldu."));
    }
}
