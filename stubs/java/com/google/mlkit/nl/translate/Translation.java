// Stand-in for ML Kit Translation (not served; on-device models come from Google): a small word list; see README.
package com.google.mlkit.nl.translate;

public class Translation {
    private Translation() {}

    public static Translator getClient(TranslatorOptions options) { return new Translator(options); }
}
