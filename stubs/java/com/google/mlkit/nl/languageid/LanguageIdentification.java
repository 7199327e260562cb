// Stand-in for ML Kit Language ID (not served; on-device models come from Google): guesses from letters and words; see README.
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {
    private LanguageIdentification() {}

    public static LanguageIdentifier getClient() { return new LanguageIdentifier(); }
}
