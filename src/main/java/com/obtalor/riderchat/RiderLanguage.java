/*
 * Stores the user's app language and a per-account writing language in shared preferences, and
 * narrows both to Turkish, English or German. Turkish source text is translated through t(), while
 * resource ids go through str(), which builds and caches a context configured for the current
 * language. init must run first: until then reads report "auto", writes are dropped and str
 * returns an empty string. After a language switch, updateSettingsLabels walks a view tree and
 * rewrites known settings labels shown in either language. The two pickers offer the four CODES
 * entries, store the chosen code and then run the caller's refresh.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** App language preference and localized string lookup. */
final class RiderLanguage {
    /**
     * Preferences file holding both the "lang" entry for the app language and the "writing:<uid>"
     * entries; the writing methods name the same file by literal, and mode 0 equals MODE_PRIVATE.
     */
    private static final String PREF = "rider_language";
    /**
     * Application context, so no activity is retained; it stays null until init runs, and every
     * preference read or write checks it first.
     */
    private static Context app;
    /**
     * Turkish source labels that updateSettingsLabels can retranslate in place; a settings label
     * not listed here keeps its old text after a language switch until the screen is rebuilt.
     */
    private static final String[] SETTINGS_SOURCES = {"Uygulama Temas\u0131", "RNNoise \u00b7 Geli\u015fmi\u015f filtre", "G\u00fcr\u00fclt\u00fc engelleme seviyesi", "G\u00fcr\u00fclt\u00fc engelleme", "Ani y\u00fcksek sesleri yumu\u015fat", "Standart", "Dengeli \u00b7 R\u00fczg\u00e2r filtresi", "Hard \u00b7 G\u00fc\u00e7l\u00fc r\u00fczg\u00e2r filtresi", "Hard, RNNoise ve daha g\u00fc\u00e7l\u00fc r\u00fczg\u00e2r filtresi kullan\u0131r; konu\u015fma incelmesi olabilir. Rider Modu standart filtreyi korur.",
            "Genel", "Gizlilik ve G\u00fcvenlik", "Grup Bildirimleri", "Kopyaland\u0131", "Orijinali kopyala", "G\u00f6r\u00fcnen metni kopyala", "Profil Foto\u011fraf\u0131", "Foto\u011fraf\u0131 A\u00e7", "G\u00f6r\u00fcnt\u00fclendi", "\u2460 Bir kez g\u00f6r\u00fcnt\u00fcle", "Favorilerden \u00e7\u0131kar", "Favorilere ekle",
            "Uygulama dili", "Telefonun sistem dili", "Otomatik mesaj \u00e7evirisi", "Bu sohbeti otomatik \u00e7evir", "\u00c7evir", "Orijinali g\u00f6ster", "\u00c7eviriyi g\u00f6ster", "\u00c7evriliyor\u2026", "\u00c7eviri kullan\u0131lam\u0131yor",
            "\u00c7eviri", "Orijinal", "Vazge\u00e7", "Kapat", "Sil", "Kaydet", "G\u00f6nder", "\u00c7\u0131k\u0131\u015f Yap", "Payla\u015f", "Bitir", "Arkada\u015f", "Arkada\u015flar", "Kald\u0131r", "Tekrar Dene", "Tekrar dene", "E-posta adresi", "Ayarlar", "Kopyala", "Profilime D\u00f6n", "Kabul Et", "Reddet", "Odaya Kat\u0131l", "Ekle", "Y\u00fckleniyor\u2026", "Kay\u0131t Ol", "G\u00f6r\u00fcnen ad (3\u201330 karakter)", "Devam", "Bildirimler", "Engeli kald\u0131r", "Tamam", "Hesaptan \u00e7\u0131k\u0131\u015f", "Oday\u0131 Sil", "Odalar y\u00fckleniyor\u2026", "Durum", "Gruplar", "Grup", "Grup davetleri", "Hen\u00fcz mesaj yok.", "Grup ad\u0131", "Yeni grup", "Olu\u015ftur", "Grup \u00fcyeleri ve ayarlar\u0131", "Grubu sesli ara", "Sesli g\u00f6r\u00fc\u015fmeye kat\u0131l", "Grup y\u00fckleniyor\u2026", "Grup \u00fcyeleri", "\u00dcye davet et", "\u00c7\u0131kar", "Gruptan ayr\u0131l", "Grubu sil", "Davet et", "M\u00fczik", "M\u00fczik Kuyru\u011fu", "Ara", "\u015eark\u0131 veya sanat\u00e7\u0131 ad\u0131",
            "Giri\u015f Yap", "\u015eifre", "\u015eifremi Unuttum", "\u015eifre Tekrar", "\u015eifre (en az 6 karakter)", "Kullan\u0131c\u0131 ad\u0131 (@kullanici, 4\u201320 karakter)", "Zaten hesab\u0131n var m\u0131? Giri\u015f Yap", "Gizlilik ve Kullan\u0131m Ko\u015fullar\u0131 (Taslak)", "Eksik bilgi", "Giri\u015f ba\u015far\u0131s\u0131z", "\u015eifreler e\u015fle\u015fmiyor.", "\u015eifreyi g\u00f6ster", "\u015eifreyi gizle",
            "Ana Sayfa", "Ana sayfa", "Odalar", "Sohbet", "Sohbetler", "Mesajlar", "Profil", "Sesli Odalar", "Odalar\u0131 Ke\u015ffet", "Odaya D\u00f6n", "Aramaya D\u00f6n", "Oda Davetleri", "Arama Ge\u00e7mi\u015fi", "Son Sohbetler", "T\u00fcm\u00fcn\u00fc G\u00f6r", "RiderChat Sohbet", "Topluluk sohbetine kat\u0131l", "\u00c7evrimi\u00e7i Arkada\u015flar", "Aktif g\u00f6r\u00fc\u015fmen", "S\u00fcr\u00fc\u015f arkada\u015flar\u0131nla bulu\u015f",
            "Ayarlar se\u00e7enekleri", "Profile d\u00f6n", "Profil verilerimi indir", "\u015eik\u00e2yetlerim", "Ceza itirazlar\u0131m", "Hesab\u0131m\u0131 Sil", "\u25c9  Uygulama Temas\u0131", "Klasik temaya dokun: uygula   \u2022   Bas\u0131l\u0131 tut: neon",
            "Mesaj \u0130\u015flemleri", "Yan\u0131tla", "Mesaj\u0131 Sabitle", "D\u00fczenle", "\u015eik\u00e2yet Et", "Oda sohbeti", "Sabitlenen mesajlar\u0131 g\u00f6ster", "\ud83d\udccc Sabitlenen mesajlar",
            "Meydana yaz\u2026", "Gruba mesaj yaz\u2026", "Mesaj yaz\u2026", "Mesajlara d\u00f6n", "G\u00f6nderiliyor\u2026", "G\u00f6nderiliyor", "Ba\u011flan\u0131yor\u2026", "G\u00f6r\u00fc\u015fme s\u00fcresi", "G\u00f6r\u00fc\u015fmeyi bitir", "Medya G\u00f6nder", "Foto\u011fraf\u0131 b\u00fcy\u00fct", "\u25b6 Sesli mesaj", "\u25b6 Dinle", "Kamera kapal\u0131", "Kameray\u0131 \u00e7evir", "G\u00f6r\u00fcnt\u00fcl\u00fc", "Sesli", "Giden", "Gelen", "Arkada\u015f ekle", "Arkada\u015f Ekle", "\uff0b Arkada\u015f ekle", "Arkada\u015f \u0130stekleri", "Rider Notlar", "Hen\u00fcz not yok", "Se\u00e7enekler", "Silme \u0130\u015flemini Ba\u015flat", "Hesab\u0131n 7 g\u00fcn sonra kal\u0131c\u0131 olarak silinecek. Bu s\u00fcre i\u00e7inde tekrar giri\u015f yaparsan talebin iptal edilir. \u00d6zel mesajlar\u0131n, konu\u015fma ge\u00e7mi\u015fin, ki\u015fisel verilerin ve Premium haklar\u0131n da silinir.", "Daha Fazla", "Tekrar Kontrol Et", "Kapak Foto\u011fraf\u0131", "Kapak foto\u011fraf\u0131", "K\u0131sa bir durum yaz\u2026", "Yaz\u0131l\u0131 durum", "Bir \u015fey yaz\u2026", "Duruma yan\u0131tlar", "Hen\u00fcz yan\u0131t yok.",
            "Durdur", "E-posta adresini ve \u015fifreni gir.", "Davetli odaya kat\u0131lmak i\u00e7in giri\u015f yap.", "Mesaj en fazla 500 karakter olabilir.", "Sesli mesaj oynat\u0131lamad\u0131.", "Foto\u011fraf a\u00e7\u0131lamad\u0131.", "Video oynat\u0131lamad\u0131.", "Mesaj yok.",
            "Daha fazla g\u00f6ster", "Senkronize M\u00fczik", "Kuyru\u011fa m\u00fczik ekle", "\u015eark\u0131 veya sanat\u00e7\u0131", "Oda \u015fifresi (6\u201364 karakter)", "Oda silindi.", "Grup silindi.", "Gruptan \u00e7\u0131kar", "Gruba davet et", "G\u00f6r\u00fc\u015fmeden ayr\u0131ld\u0131n.", "G\u00f6r\u00fc\u015fme kontrol ediliyor\u2026", "Grup g\u00f6r\u00fc\u015fmesi", "Sesli g\u00f6r\u00fc\u015fme s\u00fcr\u00fcyor", "G\u00f6r\u00fc\u015fmeye arkada\u015f ekle", "20 saniyede cevap al\u0131namad\u0131",
            "Cevaps\u0131z arama", "Gelen arama", "Cevapla", "Arama", "Yeni mesaj", "Sesli mesaj", "Foto\u011fraf", "Video", "Sosyal", "Ke\u015ffet", "Arkada\u015flar\u0131n\u0131 ve gruplar\u0131n\u0131 bul", "T\u00fcm\u00fc", "Okunmam\u0131\u015f", "Sabitlenenler", "Davetler", "Okunmam\u0131\u015f Mesajlar", "Mesaj \u0130stekleri", "Ses", "Tasarruf", "A\u00e7\u0131k",
            "Kapal\u0131", "Gizli", "Favoriler", "Herkese A\u00e7\u0131k", "Profilim", "Profil foto\u011fraf\u0131 ekle", "Profil foto\u011fraf\u0131n\u0131 a\u00e7", "Giri\u015fe d\u00f6n", "Do\u011frulad\u0131m, Devam Et", "E-posta hen\u00fcz do\u011frulanmad\u0131.", "Do\u011frulama E-postas\u0131n\u0131 Tekrar G\u00f6nder", "\u015eifre s\u0131f\u0131rlama ba\u011flant\u0131s\u0131n\u0131 e-posta adresine g\u00f6nderece\u011fiz.", "S\u0131f\u0131rlama Ba\u011flant\u0131s\u0131 G\u00f6nder", "Adres kay\u0131tl\u0131ysa s\u0131f\u0131rlama ba\u011flant\u0131s\u0131 g\u00f6nderildi.",
            "Profili Payla\u015f", "\u265b  Premium Ol", "Biyografi  \u25be", "Rider Notlar  \u203a", "Ba\u015fkas\u0131 Gibi G\u00f6r", "Premium Ol \u00b7 Kodunu Etkinle\u015ftir", "3 G\u00fcnl\u00fck Premium Hediye", "3 G\u00fcnl\u00fck Hediye Kodu Olu\u015ftur", "Hediye kodu kopyaland\u0131.", "Yeni g\u00f6r\u00fcnen ad", "Mevcut \u015fifren", "Yeni e-posta adresi",
            "Do\u011frulama G\u00f6nder", "Yeni \u015fifre (en az 6 karakter)", "\u015eifreyi De\u011fi\u015ftir", "\u015eifren de\u011fi\u015ftirildi.", "Profil foto\u011fraf\u0131 g\u00fcncellendi.", "\u00d6zel mesaj", "Gizlilik", "Yasal Belgeler", "Yasal belgeler", "Gizlilik, ko\u015fullar ve \u00e7ocuk g\u00fcvenli\u011fi (taslak)", "\u00c7ocuk G\u00fcvenli\u011fi Bildirimi", "Acil ve gizli bildirim", "Hesap ve g\u00f6r\u00fcn\u00fcrl\u00fck", "Mesaj ve arama bildirimleri",
            "Temalar", "Ses ve Mikrofon", "Tasarruf Modlar\u0131", "Pil \u00d6l\u00e7\u00fcm\u00fc", "Renk ve tema", "Mikrofon ve ses kalitesi", "Veri ve g\u00fc\u00e7 tercihleri", "Ger\u00e7ek \u00f6l\u00e7\u00fcm ve ge\u00e7mi\u015f kar\u015f\u0131la\u015ft\u0131rmalar\u0131 \u00b7 \u00dccretsiz", "\ud83c\udf99  G\u00fcr\u00fclt\u00fc engelleme", "\ud83d\udd0a  Ani y\u00fcksek sesleri yumu\u015fat", "\ud83e\udde0  RNNoise \u00b7 Geli\u015fmi\u015f filtre",
            "\ud83c\udf2c  G\u00fcr\u00fclt\u00fc engelleme seviyesi", "\ud83d\udd0b  Tasarruf Modlar\u0131", "Standart veya Dengeli r\u00fczg\u00e2r filtresini se\u00e7ebilirsin.", "Hesap silme talebin iptal edildi.", "Hesap silme talebin al\u0131nd\u0131. 7 g\u00fcn i\u00e7inde giri\u015f yaparak iptal edebilirsin.", "\u015eifren",
            "\u015eifre do\u011frulanamad\u0131.", "Oturum do\u011frulanamad\u0131.", "Geri", "Geri d\u00f6n", "De\u011fi\u015ftir", "Profili Kaydet", "Sabitlenen mesajlar", "Hen\u00fcz sabitlenmi\u015f mesaj yok.", "Mesaj\u0131 d\u00fczenle", "Mesaj sohbetten herkes i\u00e7in silinsin mi?", "Mesaj silindi.", "D\u00fczenlendi", "Al\u0131nt\u0131lanan mesaj",
            "E-posta adresin veya \u015fifren hatal\u0131. L\u00fctfen tekrar dene.", "\u0130nternet ba\u011flant\u0131s\u0131 kurulamad\u0131. Ba\u011flant\u0131n\u0131 kontrol edip tekrar dene.", "Giri\u015f yap\u0131lamad\u0131. Bilgilerini ve internet ba\u011flant\u0131n\u0131 kontrol edip tekrar dene.", "Yeni bildirim", "Yan\u0131t yaz", "Ayr\u0131l", "Grup sesli aramas\u0131", "Rider Chat mesaj ve davetleri", "Rider Chat gelen aramalar", "Sesli oda davetleri", "Devam eden \u00f6zel aramalar", "G\u00f6r\u00fc\u015fmedeyken bir arkada\u015f\u0131n seni arad\u0131.",
            "G\u00fcvenlik", "Dil ve \u00c7eviri", "Yasal Belgeleri Oku", "Kullan\u0131m ko\u015fullar\u0131n\u0131 ve topluluk kurallar\u0131n\u0131 kabul ediyorum.", "Gizlilik politikas\u0131n\u0131 okudum.", "\u00c7ocuk g\u00fcvenli\u011fi politikas\u0131n\u0131 okudum.", "Yasal belgeler hen\u00fcz yay\u0131mlanmad\u0131. Kay\u0131t \u015fu anda kapal\u0131.", "Yasal belgeler do\u011frulanamad\u0131.", "Yasal onay kaydedilemedi. Kay\u0131t iptal edildi.", "Yasal onay kaydedilemedi. Hesap tamamlanmad\u0131; tekrar giri\u015f yaparak onayla.", "Mesaj zaten uygulama dilinde.",
            "G\u00f6r\u00fcn\u00fcm ve Ses", "Veri ve Pil", "Hesap ve Bildirimler",
            "\u0130ki A\u015famal\u0131 Do\u011frulama", "Authenticator kodu", "Ba\u011fl\u0131 Cihazlar", "Oturumlar\u0131 g\u00f6r\u00fcnt\u00fcle ve sonland\u0131r",
            "S\u00fcper Admin Yetkileri", "Y\u00f6netim Ara\u00e7lar\u0131", "Y\u00f6netim Paneli",
            "Yazma dili", "18 ya\u015f\u0131n\u0131 doldurdu\u011fumu onayl\u0131yorum.",
            "Gizlilik, ko\u015fullar ve \u00e7ocuk g\u00fcvenli\u011fi",
            "Belgeleri incele. Kullan\u0131m ko\u015fullar\u0131n\u0131 ve topluluk kurallar\u0131n\u0131 kabul et; gizlilik ve \u00e7ocuk g\u00fcvenli\u011fi metinlerini okudu\u011funu ve 18 ya\u015f\u0131n\u0131 doldurdu\u011funu do\u011frula.",
            "Kullan\u0131m ko\u015fullar\u0131 ve topluluk kurallar\u0131",
            "Belgeleri oku", "\u00c7\u0131k\u0131\u015f", "Okudum, kabul ediyorum ve 18 ya\u015f\u0131nday\u0131m veya daha b\u00fcy\u00fc\u011f\u00fcm",
            "S\u00fcr\u00fcm",
            "Dil modeli indiriliyor\u2026",
            "\u00c7eviri ba\u015far\u0131s\u0131z. Tekrar dene",
            "Mesaj zaten yazma dilinde.",
            "Devam Et",
            "Oda Kimli\u011fini Sil",
            "\u015eimdilik yok say",
            "Oda Kimli\u011fini G\u00f6ster",
            "Oda kimli\u011fi silinsin mi?",
            "Oda kimli\u011fi silindi.",
            "Oda kimli\u011fi kaydedildi.",
            "Premium Oda Kimli\u011fi",
            "Odan\u0131n kapak temas\u0131 ve kar\u015f\u0131lama mesaj\u0131",
            "Kar\u015f\u0131lama mesaj\u0131 (en fazla 180 karakter)",
            "Profil temas\u0131 se\u00e7",
            "Kapak tasar\u0131m\u0131",
            "Giri\u015f sesi",
            "Foto\u011fraf Se\u00e7",
            "Oda Kimli\u011fini Kaydet",
            "Oda temas\u0131",
            "Kapak deseni",
            "Oda Kimli\u011fi",
            "Onay kaydedilemedi.",
            "\u00c7eviri modeli hen\u00fcz haz\u0131r de\u011fil.",
            "Yazma dili se\u00e7",
            "Uygulama dili se\u00e7",
            "Oda kimli\u011fini y\u00fcklemeden devam et",
            "\u00c7eviri dili se\u00e7",
            "\u265b Oda Kimli\u011fi"
    };
    /**
     * Index order must match names(), writingNames() and the icon arrays in both pickers, because
     * a picked index is mapped straight back through this array; index 0 means "follow the system"
     * for the app language and "follow the app language" for writing.
     */
    private static final String[] CODES = {"auto", "tr", "en", "de"};

    /**
     * Builds on current(), which only yields "tr", "de" or "en", so the final return covers
     * English; Turkish alone carries a country.
     */
    static Locale locale() {
        String lang = current();
        if ("tr".equals(lang)) return new Locale("tr", "TR");
        if ("de".equals(lang)) return Locale.GERMAN;
        return Locale.ENGLISH;
    }

    /**
     * Keeping the application context rather than the caller's lets the static field outlive any
     * activity.
     */
    static void init(Context context) { app = context.getApplicationContext(); }
    /**
     * Returns the raw stored choice, which may still be "auto"; an unset entry or a missing
     * context also gives "auto".
     */
    static String preference() { return app != null ? app.getSharedPreferences(PREF, 0).getString("lang", "auto") : "auto"; }
    /** Resolves "auto" to the system language; anything other than Turkish or German falls back to English. */
    static String current() {
        // Resources.getSystem reads the device configuration, not the app's possibly overridden
        // one, and only the first system locale counts; for example, a French phone gives "fr",
        // which the next line turns into "en".
        String value = preference(); if ("auto".equals(value)) value = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        return "tr".equals(value) || "de".equals(value) ? value : "en";
    }
    /**
     * The code is stored as given, without validation; an unknown code reads back as English
     * through current() but shows as entry 0 in the label and picker because indexOf misses.
     */
    static void choose(String code) { if (app != null) app.getSharedPreferences(PREF, 0).edit().putString("lang", code).apply(); }
    /**
     * The language is resolved on every call, so a new choice affects the next lookup with no
     * cache to clear.
     */
    static String t(String source) { String lang = current(); return forLanguage(source, lang); }

    /**
     * One-entry cache for str(): the localized context and the language it was built for; only the
     * most recent language is kept.
     */
    private static Context cachedContext; private static String cachedLang;
    static String str(int id, Object... args) {
        if (app == null) return "";
        // The cached context is reused only while its language still equals current().
        String lang = current(); Context localized = cachedContext;
        // A switch from "en" to "de" rebuilds the context, and switching back to "en" rebuilds it
        // again, since only one entry is kept.
        if (localized == null || !lang.equals(cachedLang)) {
            // Copying the app configuration keeps density, orientation and the other settings, so
            // only the locale differs.
            Configuration config = new Configuration(app.getResources().getConfiguration());
            config.setLocales(new LocaleList(Locale.forLanguageTag(lang)));
            localized = app.createConfigurationContext(config); cachedLang = lang; cachedContext = localized;
        }
        // With no arguments getString(id) returns the resource unformatted, so a literal percent
        // sign in it is not parsed as a format specifier.
        return args == null || args.length == 0 ? localized.getString(id) : localized.getString(id, args);
    }

    /**
     * The text in the given language from the project's translation table, or the Turkish source
     * itself for "tr" and for text the table does not hold.
     */
    private static String forLanguage(String source, String language) {
        return RiderLanguageExtra.translate(source, language);
    }

    /**
     * oldLanguage should be a resolved code like those from current(), and choose() must already
     * have stored the new language so that t() yields the new text; labels are then matched
     * against both forms.
     */
    static void updateSettingsLabels(View root, String oldLanguage) {
        // Each label maps both its Turkish source and its old-language text to the new text; for
        // example, going from "en" to "de", the English and the Turkish form of a label both map
        // to German, covering screens built either way.
        Map<String, String> labels = new HashMap<>();
        for (String source : SETTINGS_SOURCES) {
            labels.put(source, t(source));
            // For "tr" the old form equals the source, so this put just repeats the previous key;
            // if two sources share an old-language text, the later source in the array wins.
            labels.put(forLanguage(source, oldLanguage), t(source));
        }
        updateLabels(root, labels);
    }

    private static void updateLabels(View v, Map<String, String> labels) {
        // EditText is excluded so that typed user input is never rewritten, even when it happens
        // to equal a label.
        if (v instanceof TextView && !(v instanceof EditText)) {
            String value = ((TextView) v).getText().toString();
            String replacement = labels.get(value);
            // Text is only reset when the replacement differs, avoiding needless setText calls on
            // labels already in the new language.
            if (replacement != null && !value.equals(replacement)) ((TextView) v).setText(replacement);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Recurses depth first into every child, so labels nested at any depth in the tree are
            // reached.
            for (int i = 0; i < group.getChildCount(); i++) updateLabels(group.getChildAt(i), labels);
        }
    }

    /**
     * The key includes the signed-in user id, so each account on the device keeps its own writing
     * language and a signed-out session shares the "guest" entry; signing in to another account
     * changes which entry is read.
     */
    private static String writingKey() {
        String uid = FirebaseAuth.getInstance().getUid();
        return "writing:" + (uid == null ? "guest" : uid);
    }

    /**
     * Raw stored writing choice, "auto" when unset or before init; the key depends on who is
     * signed in at call time.
     */
    static String writingPreference() {
        return app != null ? app.getSharedPreferences("rider_language", Context.MODE_PRIVATE)
                .getString(writingKey(), "auto") : "auto";
    }

    static String writing() {
        String value = writingPreference();
        // "auto" or any unrecognized value falls back to the resolved app language; for example,
        // "auto" with the app set to German returns "de".
        return "tr".equals(value) || "en".equals(value) || "de".equals(value) ? value : current();
    }

    /**
     * Like choose(), stores the code unvalidated under the current account's key.
     */
    static void chooseWriting(String lang) {
        if (app != null) app.getSharedPreferences("rider_language", Context.MODE_PRIVATE)
                .edit().putString(writingKey(), lang).apply();
    }

    /**
     * Only entry 0 is translated, because it names the app-language option; the other entries are
     * native language names shown the same in every language.
     */
    private static String[] writingNames() {
        return new String[]{t("Uygulama dili"), "Türkçe", "English", "Deutsch"};
    }

    static String writingLabel() {
        // indexOf returns -1 for an unrecognized stored value, and Math.max clamps that to entry
        // 0.
        return writingNames()[Math.max(0, Arrays.asList(CODES).indexOf(writingPreference()))];
    }

    static void writingPicker(MainActivity activity, Runnable refresh) {
        // Preselects the stored choice, falling back to entry 0 the same way as writingLabel.
        int selected = Math.max(0, Arrays.asList(CODES).indexOf(writingPreference()));
        // One icon per option, matching the length of CODES and of the names array.
        int[] icons = {4, 2, 2, 2};
        // The callback receives the picked row index, which maps through CODES before storing;
        // refresh runs only after the new value is saved.
        RiderPanels.select(activity, t("Yazma dili"), writingNames(), icons, selected,
                i -> { chooseWriting(CODES[i]); refresh.run(); });
    }

    /**
     * Works on a clone, so the caller's Turkish source array is left untouched and can be
     * translated again later.
     */
    static String[] labels(String[] src) {
        String[] out = src.clone();
        for (int i = 0; i < out.length; i++) out[i] = t(out[i]);
        return out;
    }

    private static String[] names() {
        // Entry 0 is the translated "follow the phone's system language" option; the rest are
        // native names.
        return new String[]{t("Telefonun sistem dili"), "Türkçe", "English", "Deutsch"};
    }

    static String preferenceLabel() {
        // A missing or unknown preference gives -1, which the next line clamps to entry 0, the
        // system-language option.
        int i = java.util.Arrays.asList(CODES).indexOf(preference());
        return names()[Math.max(0, i)];
    }

    static void picker(MainActivity activity, Runnable refresh) {
        // Preselects the raw stored preference, so "auto" highlights the system option even when
        // it resolves to, say, German.
        int selected = Math.max(0, java.util.Arrays.asList(CODES).indexOf(preference()));
        int[] icons = {4, 2, 2, 2};
        RiderPanels.select(activity, t("Uygulama dili"), names(), icons, selected, i -> {
            // Stores the code before refresh runs, so a refresh that calls t() or str() already
            // sees the new language.
            choose(CODES[i]);
            refresh.run();
        });
    }
}
