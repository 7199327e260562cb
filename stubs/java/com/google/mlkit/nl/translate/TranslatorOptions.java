// Stand-in for ML Kit Translation (not served; on-device models come from Google): a small word list; see README.
package com.google.mlkit.nl.translate;

/** The language pair of a Translator, as BCP-47 codes ("tr", "en", "de"). */
public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) { source = language; return this; }

        public Builder setTargetLanguage(String language) { target = language; return this; }

        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
