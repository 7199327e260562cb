// Stand-in for ML Kit Language ID (not served; on-device models come from Google): guesses from letters and words; see README.
package com.google.mlkit.nl.languageid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Locale;
import java.util.Set;

/**
 * Tells Turkish, German and English apart by their own letters and common words; "und" when no
 * language leads.
 */
public class LanguageIdentifier {
    private static final String UNDETERMINED = "und";
    private static final String[] LANGUAGES = {"tr", "de", "en"};
    private static final Set<?>[] COMMON = {
            Set.of("ve", "bir", "bu", "ne", "ben", "sen", "biz", "mi", "değil", "var", "yok", "için",
                    "merhaba", "selam", "evet", "hayır", "nasılsın", "teşekkürler", "tamam", "iyi",
                    "çok", "günaydın", "lütfen", "şimdi", "bugün", "yarın", "nerede", "neden"),
            Set.of("der", "die", "das", "und", "ist", "ich", "du", "nicht", "ein", "eine", "ja", "nein",
                    "hallo", "danke", "bitte", "wie", "geht", "gut", "guten", "morgen", "heute", "jetzt",
                    "mit", "sehr", "was", "wir", "auch", "schön"),
            Set.of("the", "and", "is", "are", "you", "i", "a", "to", "of", "it", "hello", "hi", "yes",
                    "no", "thanks", "thank", "please", "how", "good", "morning", "what", "today", "now",
                    "we", "with", "very", "not", "this"),
    };
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    LanguageIdentifier() {}

    /** Answers later on the main thread with a language code or "und". */
    public Task<String> identifyLanguage(String text) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        MAIN.post(() -> source.setResult(guess(text)));
        return source.getTask();
    }

    /**
     * Scores only tr, de and en from letters and common words, unlike ML Kit's model, which covers
     * over a hundred languages; a tie at the top, such as "ö" alone (tr 1, de 1), gives "und".
     */
    private static String guess(String text) {
        String lower = text.replace('İ', 'i').toLowerCase(Locale.ROOT);
        int[] score = new int[LANGUAGES.length];
        for (char c : lower.toCharArray()) {
            if ("ğış".indexOf(c) >= 0) score[0] += 2;
            if (c == 'ç') score[0]++;
            if (c == 'ö' || c == 'ü') { score[0]++; score[1]++; }
            if (c == 'ä' || c == 'ß') score[1] += 2;
        }
        for (String word : lower.split("[^\\p{L}']+")) {
            for (int i = 0; i < LANGUAGES.length; i++) if (COMMON[i].contains(word)) score[i] += 2;
        }
        int best = 0;
        for (int i = 1; i < LANGUAGES.length; i++) if (score[i] > score[best]) best = i;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (i != best && score[i] == score[best]) return UNDETERMINED;
        }
        return score[best] > 0 ? LANGUAGES[best] : UNDETERMINED;
    }
}
