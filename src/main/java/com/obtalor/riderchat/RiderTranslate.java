/*
 * Translates chat messages among Turkish, English and German on the device with ML Kit, and
 * provides switches that store automatic-translation choices in private preferences under keys
 * scoped to the signed-in account. translate runs each request on the main looper and guarantees
 * one callback, either the result or a failure after 60 seconds; unknown source languages are
 * first identified and then passed to translateKnown. translateKnown shares static maps of
 * translator clients, model downloads, running translations and an LRU result cache, so identical
 * requests reuse work. bind, show and notificationText are the callers that turn results into
 * bubble text, a dialog or notification text.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class RiderTranslate {
  // Model indirme/çeviri süreci başarısız bir Google çağrısında takılı kalmasın.
  private static final long TRANSLATION_TIMEOUT_MS = 60_000;
  private static final String PREF = "rider_translation";
  /**
   * Keyed by language pair such as "tr:en"; each client is created on first use and then reused.
   */
  private static final Map<String, Translator> clients = new HashMap<>();
  /**
   * One model download per language pair; a pending or successful task is reused, and only a
   * completed failed one is replaced.
   */
  private static final Map<String, Task<Void>> downloads = new HashMap<>();
  /**
   * Keyed like the cache, so concurrent requests for the same account, pair and text share one ML
   * Kit task.
   */
  private static final Map<String, Task<String>> inFlight = new HashMap<>();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  // Hesap, dil çifti ve metne göre son 256 çeviriyi tutar.
  private static final Map<String, String> cache = new LinkedHashMap<String, String>(128, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
      // The map is built in access order, so once a put makes the size 257, the entry read or
      // written longest ago is dropped.
      return size() > 256;
    }
  };

  /**
   * text is the translation, or the raw message when nothing was translated; failed tells the
   * caller whether to show an error.
   */
  private interface Result { void done(String text, boolean failed); }

  private RiderTranslate() {}
  private static boolean supported(String language) {
    return "tr".equals(language) || "en".equals(language) || "de".equals(language);
  }
  private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
  /**
   * Signed-out users share the "guest" prefix, so their settings and cached translations stay
   * apart from any account's.
   */
  private static String account() { String uid = FirebaseAuth.getInstance().getUid(); return uid == null ? "guest" : uid; }
  private static String globalKey() { return account() + ":auto"; }
  private static String chatKey(String key) { return account() + ":chat:" + key; }
  /**
   * A stored per-chat value wins; without one, the global value applies, defaulting to false.
   * Example: global on and chat never toggled gives true, while chat switched off gives false.
   */
  private static boolean automatic(Context c, String key) {
    return prefs(c).getBoolean(chatKey(key), prefs(c).getBoolean(globalKey(), false));
  }

  static View globalSwitch(Context c) {
    return makeSwitch(c, RiderLanguage.t("Otomatik mesaj çevirisi"), globalKey(), null);
  }

  static View chatSwitch(Context c, String chatKey) {
    LinearLayout row = new LinearLayout(c);
    row.setGravity(Gravity.CENTER_VERTICAL);
    RiderStyle.Theme theme = RiderStyle.theme(c);
    row.setBackground(RiderStyle.outlined(c, theme.accentSoft, 14));
    int pad = RiderStyle.dp(c, 8);
    row.setPadding(pad, 0, pad, 0);
    RiderNavIcon icon = new RiderNavIcon(c, 2, theme.accent);
    row.addView(icon, new LinearLayout.LayoutParams(RiderStyle.dp(c, 24), RiderStyle.dp(c, 24)));
    // The layout weight of 1 lets the switch take the row's remaining width beside the fixed 24dp
    // icon.
    row.addView(makeSwitch(c, RiderLanguage.t("Bu sohbeti otomatik çevir"), chatKey(chatKey), chatKey),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = pad; lp.bottomMargin = pad; row.setLayoutParams(lp);
    return row;
  }

  // Karşı tarafın yazma dili bizimkiyle aynıysa anahtar gizlenir.
  static View peerSwitch(MainActivity host, String chatKey, String peerId) {
    View switchView = chatSwitch(host, chatKey);
    // The profile listener lives only while the row is attached, so a removed row stops receiving
    // snapshots.
    switchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      OracleDatabase.ListenerRegistration watch;
      @Override public void onViewAttachedToWindow(View view) {
        watch = OracleDatabase.getInstance().collection("publicProfiles").document(peerId)
            .addSnapshotListener((snapshot, error) -> {
              // On an error or a missing snapshot the language is null, which never equals the
              // writing language, so the switch stays visible.
              String peerLanguage = error == null && snapshot != null ? snapshot.getString("writingLanguage") : null;
              switchView.setVisibility(RiderLanguage.writing().equals(peerLanguage) ? View.GONE : View.VISIBLE);
            });
      }
      @Override public void onViewDetachedFromWindow(View view) {
        if (watch != null) { watch.remove(); watch = null; }
      }
    });
    return switchView;
  }

  /**
   * chatKey is null for the global switch. A chat switch starts from the inherited value given by
   * automatic, but any toggle writes the explicit chat key, which overrides the global setting
   * from then on.
   */
  private static View makeSwitch(Context c, String text, String key, String chatKey) {
    Switch toggle = new Switch(c);
    toggle.setText(text);
    RiderStyle.Theme theme = RiderStyle.theme(c);
    toggle.setTextColor(theme.ink);
    toggle.setTextSize(15);
    int pad = RiderStyle.dp(c, 10);
    toggle.setPadding(pad, pad, pad, pad);
    toggle.setMinHeight(RiderStyle.dp(c, 52));
    android.content.res.ColorStateList thumbColors = new android.content.res.ColorStateList(
        new int[][]{{android.R.attr.state_checked}, {}}, new int[]{theme.green, theme.muted});
    android.content.res.ColorStateList trackColors = new android.content.res.ColorStateList(
        new int[][]{{android.R.attr.state_checked}, {}}, new int[]{theme.greenSoft, theme.line});
    toggle.setThumbTintList(thumbColors);
    toggle.setTrackTintList(trackColors);
    toggle.setChecked(chatKey == null ? prefs(c).getBoolean(key, false) : automatic(c, chatKey));
    toggle.setOnCheckedChangeListener((button, checked) ->
        prefs(c).edit().putBoolean(key, checked).apply());
    return toggle;
  }

  /**
   * Blank text returns raw without failure; an unsupported target returns raw as failed.
   * Everything after the post runs on the main thread.
   */
  private static void translate(String raw, String source, String target, Runnable downloading, Result result) {
    MAIN.post(() -> {
      AtomicBoolean finished = new AtomicBoolean();
      Runnable timeout = () -> { if (finished.compareAndSet(false, true)) result.done(raw, true); };
      MAIN.postDelayed(timeout, TRANSLATION_TIMEOUT_MS);
      // Whichever comes first, the real result or the timeout, flips finished; later calls are
      // ignored, so result.done runs once.
      Result one = (value, failed) -> {
        if (finished.compareAndSet(false, true)) {
          MAIN.removeCallbacks(timeout);
          result.done(value, failed);
        }
      };
      try {
        if (raw == null || raw.trim().isEmpty()) { one.done(raw, false); return; }
        if (!supported(target)) { one.done(raw, true); return; }
        // Kaynak dil bilinmiyorsa yerel dil tanıma kullanılır.
        if (supported(source)) { translateKnown(raw, source, target, downloading, one); return; }
        // Identification can yield a code outside tr, en and de, such as an undetermined result;
        // translateKnown then reports failure.
        Identifier.INSTANCE.identifyLanguage(raw)
            .addOnSuccessListener(detected -> translateKnown(raw, detected, target, downloading, one))
            .addOnFailureListener(e -> one.done(raw, true));
      } catch (RuntimeException e) {
        Log.w("RiderTranslate", "Translation initialization failed", e);
        one.done(raw, true);
      }
    });
  }

  private static void translateKnown(String raw, String source, String target, Runnable downloading, Result result) {
    // Same-language text is returned as a success, not a failure.
    if (target.equals(source)) { result.done(raw, false); return; }
    if (!supported(source) || !supported(target)) { result.done(raw, true); return; }
    String key = source + ":" + target;
    // Example key: "<uid>:tr:en:Merhaba"; the account prefix keeps one user's cached translations
    // from serving another.
    String cacheKey = account() + ":" + key + ":" + raw;
    String cached = cache.get(cacheKey);
    if (cached != null) { result.done(cached, false); return; }
    try {
      Translator translator = clients.get(key);
      if (translator == null) {
        TranslatorOptions options = new TranslatorOptions.Builder()
            .setSourceLanguage(source).setTargetLanguage(target).build();
        translator = Translation.getClient(options);
        clients.put(key, translator);
      }
      Translator ready = translator;
      Task<Void> download = downloads.get(key);
      if (download == null || (download.isComplete() && !download.isSuccessful())) {
        download = ready.downloadModelIfNeeded(new DownloadConditions.Builder().build());
        downloads.put(key, download);
      }
      // Only a download still pending triggers the callback, so callers show the model-download
      // message just when a wait is likely.
      if (!download.isComplete()) downloading.run();
      download.addOnSuccessListener(unused -> {
        try {
          // The cache is checked again because another request may have finished while this one
          // waited for the model.
          String fresh = cache.get(cacheKey);
          if (fresh != null) { result.done(fresh, false); return; }
          Task<String> work = inFlight.get(cacheKey);
          if (work == null) {
            // Aynı anda en fazla 64 çeviri beklenir.
            if (inFlight.size() >= 64) { result.done(raw, true); return; }
            final Task<String> created = ready.translate(raw);
            work = created;
            inFlight.put(cacheKey, created);
            // Başarılı çeviri önbelleğe alınır.
            final Task<String> tracked = created;
            created.addOnCompleteListener(done -> {
              // remove(key, value) removes only if this exact task is still registered, so a newer
              // task for the same text is not dropped; only successful results are cached.
              if (inFlight.remove(cacheKey, tracked) && done.isSuccessful()) cache.put(cacheKey, done.getResult());
            });
            // Başarısız bir ML Kit çağrısı devamsız kalırsa bekleyen istekleri de boşaltır.
            MAIN.postDelayed(() -> inFlight.remove(cacheKey, tracked), TRANSLATION_TIMEOUT_MS);
          }
          // Both the creator and any request that joined an existing task get its result; a
          // failure returns raw with failed set.
          work.addOnSuccessListener(translated -> result.done(translated, false))
              .addOnFailureListener(e -> { Log.w("RiderTranslate", "Translation failed", e); result.done(raw, true); });
        } catch (RuntimeException e) {
          result.done(raw, true);
        }
      }).addOnFailureListener(e -> { Log.w("RiderTranslate", "Model download failed", e); result.done(raw, true); });
    } catch (RuntimeException e) {
      Log.w("RiderTranslate", "Model setup failed", e);
      result.done(raw, true);
    }
  }

  /**
   * Returns raw at once when automatic translation is off, the source already matches, or the
   * caller is on the main thread, because Tasks.await cannot block there and the work itself is
   * posted to the main looper.
   */
  static String notificationText(Context c, String raw, String sourceLanguage, String chatKey) {
    String target = RiderLanguage.writing();
    // Ana iş parçacığı dışında ve otomatik çeviri açıkken en fazla 2 saniye beklenir.
    if (!automatic(c, chatKey) || target.equals(sourceLanguage) || Looper.myLooper() == Looper.getMainLooper()) return raw;
    TaskCompletionSource<String> result = new TaskCompletionSource<>();
    // Failures are mapped back to raw here, and a timeout or interruption in await is caught
    // below, so a string is always returned.
    translate(raw, sourceLanguage, target, () -> { }, (value, failed) -> result.trySetResult(failed ? raw : value));
    try { return Tasks.await(result.getTask(), 2, TimeUnit.SECONDS); }
    catch (Exception e) { return raw; }
  }

  static void show(Activity a, String raw, String source) {
    if (!(a instanceof MainActivity)) return;
    MainActivity activity = (MainActivity) a;
    String target = RiderLanguage.writing();
    String[] names = {"Türkçe", "English", "Deutsch"};
    String[] values = {"tr", "en", "de"};
    int[] icons = {2, 2, 2};
    // indexOf gives -1 when the source is null or not one of the three codes, leaving no entry
    // preselected.
    int selected = java.util.Arrays.asList(values).indexOf(source);
    RiderPanels.select(activity, RiderLanguage.t("Çeviri dili seç"), names, icons, selected, index -> {
      Dialog panel = new Dialog(activity); panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LinearLayout view = RiderPanels.panel(activity, RiderLanguage.t("Çeviri"), panel::dismiss);
      TextView text = activity.polishedText(RiderLanguage.t("Çevriliyor…"), 15, activity.currentTheme().ink, false);
      ScrollView scroll = RiderPanels.boundedScroll(activity, 380); scroll.addView(text); view.addView(scroll);
      RiderStyle.Theme theme = activity.currentTheme();
      view.addView(activity.polishedButton(RiderLanguage.t("Kapat"), theme.accentSoft, theme.accentSoft, theme.accent, panel::dismiss));
      RiderPanels.showPanel(activity, panel, view);
      // The chosen list entry, not the detected source, is used as the source language.
      translate(raw, values[index], target, () -> {
        if (panel.isShowing()) text.setText(RiderLanguage.t("Dil modeli indiriliyor…"));
      }, (result, failed) -> {
        // A result arriving after the dialog closed or the activity began finishing is dropped.
        if (!panel.isShowing() || a.isFinishing() || a.isDestroyed()) return;
        text.setText(
            RiderLanguage.t("Orijinal") + ":\n" + raw + "\n\n" +
            RiderLanguage.t("Çeviri") + ":\n" + (failed ? RiderLanguage.t("Çeviri başarısız. Tekrar dene") : result));
      });
    });
  }

  /**
   * Adds a small action label under the message bubble, unless the text is blank or already in the
   * writing language. Tapping switches between original and translation; a long press offers to
   * copy the original or the text shown.
   */
  static void bind(Activity a, LinearLayout parent, TextView bubble, String raw, String source, String id, String chatKey, int color) {
    if (raw == null || raw.trim().isEmpty() || RiderLanguage.writing().equals(source)) return;
    TextView couple = new TextView(a);
    couple.setTextSize(12); couple.setTextColor(color); couple.setPadding(6, 5, 6, 6);
    couple.setText(RiderLanguage.t("Çevir"));
    couple.setOnLongClickListener(v -> {
      if (a instanceof MainActivity) {
        MainActivity act = (MainActivity) a;
        act.showThemedChoices("Kopyala", new String[]{"Orijinali kopyala", "Görünen metni kopyala"}, -1, true,
            choice -> act.copyChatText(choice == 0 ? raw : bubble.getText().toString()));
      }
      return true;
    });
    couple.setClickable(true); couple.setFocusable(true);
    parent.addView(couple, new LinearLayout.LayoutParams(-2, -2));
    // Account and writing language are captured here; if either changes later, automatic requests
    // stop and late results are not stored.
    final String owner = account(), target = RiderLanguage.writing();
    final class Binding implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnAttachStateChangeListener {
      /**
       * Each request takes a token from this counter; detaching or switching automatic translation
       * off increments it so callbacks from older requests are ignored.
       */
      int generation;
      String translated;
      boolean working, showing;
      ViewTreeObserver observed;
      final Rect visibleBounds = new Rect();
      // Balon ekranda göründüğünde otomatik çeviri bir kez istenir.
      final ViewTreeObserver.OnPreDrawListener visible = () -> {
        if (!automatic(a, chatKey) || !owner.equals(account()) || !target.equals(RiderLanguage.writing())) {
          stopAuto(); return true;
        }
        // getGlobalVisibleRect is true only when part of the bubble is on screen; returning true
        // lets the frame draw as usual.
        if (RiderChatApplication.isAppVisible() && bubble.isShown() && bubble.getGlobalVisibleRect(visibleBounds)) {
          stopAuto();
          request(false);
        }
        return true;
      };

      void render() {
        bubble.setText(showing && translated != null ? translated : raw);
        // Label states: "Çevir" before any translation, "Orijinali göster" while the translation
        // is shown, "Çeviriyi göster" when a stored translation is hidden.
        couple.setText(RiderLanguage.t(RiderLanguage.t(showing ? "Orijinali göster" : translated != null ? "Çeviriyi göster" : "Çevir")));
      }

      void request(boolean userInitiated) {
        if (working) return;
        // A translation fetched earlier is shown again without a new request.
        if (translated != null) {
          showing = true;
          render();
          return;
        }
        working = true; int token = ++generation;
        couple.setText(RiderLanguage.t("Çevriliyor…"));
        translate(raw, source, target, () -> {
          if (token == generation && couple.isAttachedToWindow()) couple.setText(RiderLanguage.t("Dil modeli indiriliyor…"));
        }, (result, failed) -> {
          if (token != generation || !couple.isAttachedToWindow()) return;
          working = false;
          // If the account or writing language changed mid-request, the result is discarded and
          // the current state redrawn.
          if (!owner.equals(account()) || !target.equals(RiderLanguage.writing())) { render(); return; }
          if (failed) {
            showing = false; render();
            couple.setText(RiderLanguage.t("Çeviri başarısız. Tekrar dene"));
          } else if (result != null && !raw.equals(result)) {
            translated = result; showing = true; render();
          } else {
            showing = false; render();
            couple.setText(RiderLanguage.t("Mesaj zaten yazma dilinde."));
          }
        });
      }

      void toggle() {
        if (showing) { showing = false; render(); }
        else if (supported(source) || working || translated != null) request(true);
        else RiderTranslate.show(a, raw, source);
      }

      void stopAuto() {
        if (observed != null && observed.isAlive()) observed.removeOnPreDrawListener(visible);
        observed = null;
      }

      /**
       * The pre-draw listener goes on the label's current observer; invalidate forces a draw so
       * the visibility check runs even when nothing else redraws.
       */
      void scheduleAuto() {
        stopAuto();
        if (!couple.isAttachedToWindow() || !automatic(a, chatKey) || !owner.equals(account())) return;
        observed = couple.getViewTreeObserver();
        if (observed.isAlive()) observed.addOnPreDrawListener(visible);
        couple.invalidate();
      }

      @Override public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        if (!key.equals(globalKey()) && !key.equals(chatKey(chatKey))) return;
        // Genel veya sohbete özel çeviri ayarı değiştiğinde görünür mesajlar yeniden değerlendirilir.
        if (automatic(a, chatKey)) scheduleAuto(); else { stopAuto(); generation++; working = false; showing = false; render(); }
      }
      @Override public void onViewAttachedToWindow(View v) { settings.registerOnSharedPreferenceChangeListener(this); scheduleAuto(); }
      /**
       * Detaching also invalidates the pending request, so a reattached label starts a fresh one.
       */
      @Override public void onViewDetachedFromWindow(View v) { stopAuto(); settings.unregisterOnSharedPreferenceChangeListener(this); generation++; working = false; }
      final SharedPreferences settings;
      /**
       * One preferences instance is kept so register and unregister pair on the same object.
       */
      Binding() { settings = prefs(a); }
    }
    Binding binding = new Binding();
    couple.setOnClickListener(v -> binding.toggle());
    couple.addOnAttachStateChangeListener(binding);
    // Görünüm zaten bağlıysa dinleyiciler hemen kurulur.
    if (couple.isAttachedToWindow()) binding.onViewAttachedToWindow(couple);
  }

  /**
   * Holder class: the identifier is created only when INSTANCE is first used, under Java's class
   * initialization rules.
   */
  private static final class Identifier {
    static final LanguageIdentifier INSTANCE = LanguageIdentification.getClient();
  }
}
