// Stand-in for ML Kit Translation (not served; on-device models come from Google): a small word list; see README.
package com.google.mlkit.nl.translate;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates between tr, en and de word by word from a small list of chat words and phrases (the
 * longest phrase of up to three words wins); words not in the list are kept as they are.
 */
public class Translator {
    private static final String[] LANGUAGES = {"tr", "en", "de"};
    private static final String[][] WORDS = {
            {"merhaba", "hello", "hallo"}, {"selam", "hi", "hallo"}, {"evet", "yes", "ja"},
            {"hayır", "no", "nein"}, {"teşekkürler", "thanks", "danke"},
            {"teşekkür ederim", "thank you", "danke schön"}, {"lütfen", "please", "bitte"},
            {"nasılsın", "how are you", "wie geht's"}, {"iyiyim", "i am fine", "mir geht's gut"},
            {"günaydın", "good morning", "guten morgen"}, {"iyi akşamlar", "good evening", "guten abend"},
            {"iyi geceler", "good night", "gute nacht"}, {"hoşça kal", "goodbye", "tschüss"},
            {"görüşürüz", "see you", "bis bald"}, {"özür dilerim", "sorry", "entschuldigung"},
            {"tamam", "okay", "okay"}, {"ben", "i", "ich"}, {"sen", "you", "du"}, {"biz", "we", "wir"},
            {"ve", "and", "und"}, {"ama", "but", "aber"}, {"bugün", "today", "heute"},
            {"yarın", "tomorrow", "morgen"}, {"şimdi", "now", "jetzt"}, {"burada", "here", "hier"},
            {"nerede", "where", "wo"}, {"ne", "what", "was"}, {"neden", "why", "warum"},
            {"ne zaman", "when", "wann"}, {"geliyorum", "i am coming", "ich komme"},
            {"bekle", "wait", "warte"}, {"dur", "stop", "stopp"}, {"dikkat", "careful", "vorsicht"},
            {"iyi", "good", "gut"}, {"kötü", "bad", "schlecht"}, {"güzel", "beautiful", "schön"},
            {"çok", "very", "sehr"}, {"hızlı", "fast", "schnell"}, {"yavaş", "slow", "langsam"},
            {"sağ", "right", "rechts"}, {"sol", "left", "links"}, {"yol", "road", "straße"},
            {"motosiklet", "motorcycle", "motorrad"}, {"sürüş", "ride", "fahrt"},
            {"mola", "break", "pause"}, {"benzin", "fuel", "benzin"}, {"hava", "weather", "wetter"},
            {"arkadaş", "friend", "freund"}, {"arkadaşlar", "friends", "freunde"},
            {"su", "water", "wasser"}, {"yemek", "food", "essen"}, {"kahve", "coffee", "kaffee"},
            {"mesaj", "message", "nachricht"}, {"grup", "group", "gruppe"}, {"oda", "room", "raum"},
            {"sohbet", "chat", "chat"},
    };
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}']+|[^\\p{L}']+");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final TranslatorOptions options;
    private final Map<String, String> words = new HashMap<>();

    Translator(TranslatorOptions options) {
        this.options = options;
        int from = List.of(LANGUAGES).indexOf(options.source), to = List.of(LANGUAGES).indexOf(options.target);
        // The first entry wins where a word has two meanings ("hallo").
        if (from >= 0 && to >= 0) for (String[] entry : WORDS) words.putIfAbsent(entry[from], entry[to]);
    }

    /** The word list is built in, so the model is always ready. */
    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) { return Tasks.forResult(null); }

    /** Answers later on the main thread, as the real translator does. */
    public Task<String> translate(String text) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        MAIN.post(() -> source.setResult(wordByWord(text)));
        return source.getTask();
    }

    private String wordByWord(String text) {
        Locale from = Locale.forLanguageTag(options.source), to = Locale.forLanguageTag(options.target);
        List<String> parts = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) parts.add(matcher.group());
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < parts.size()) {
            String part = parts.get(i);
            if (!Character.isLetter(part.codePointAt(0)) && part.charAt(0) != '\'') { out.append(part); i++; continue; }
            // Words and the runs between them alternate, so a phrase spans every second part,
            // joined only across plain spaces.
            String phrase = part.toLowerCase(from), hit = words.get(phrase);
            int end = i;
            for (int j = i + 2; j < parts.size() && j <= i + 4 && parts.get(j - 1).isBlank(); j += 2) {
                phrase += " " + parts.get(j).toLowerCase(from);
                if (words.containsKey(phrase)) { hit = words.get(phrase); end = j; }
            }
            if (hit == null) { out.append(part); i++; continue; }
            if (Character.isUpperCase(part.codePointAt(0))) hit = hit.substring(0, 1).toUpperCase(to) + hit.substring(1);
            out.append(hit);
            i = end + 1;
        }
        return out.toString();
    }
}
