package com.obtalor.riderchat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class RiderLanguage {
  private static Context app;
  private static final String[] CODES = {"auto", "tr", "en", "de"};

  static void updateSettingsLabels(View root, String oldLanguage) {
    Map<String, String> labels = new HashMap<>();
    for (String source : SETTINGS_SOURCES) {
      labels.put(source, t(source));
      // Also maps each label's text in the previous language, so views already showing the old
      // translation get the new one.
      labels.put(forLanguage(source, oldLanguage), t(source));
    }
    updateLabels(root, labels);
  }

  private static void updateLabels(View v, Map<String, String> labels) {
    // EditText is skipped so text the user typed is never overwritten, even when it matches a
    // label.
    if (v instanceof TextView && !(v instanceof EditText)) {
      String value = ((TextView) v).getText().toString();
      String replacement = labels.get(value);
      if (replacement != null && !value.equals(replacement)) ((TextView) v).setText(replacement);
    }
    if (v instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) v;
      for (int i = 0; i < group.getChildCount(); i++) updateLabels(group.getChildAt(i), labels);
    }
  }

  private static String writingKey() {
    String uid = FirebaseAuth.getInstance().getUid();
    // The preference is stored per signed-in user, with a shared "guest" key when there is no uid.
    return "writing:" + (uid == null ? "guest" : uid);
  }

  static String writingPreference() {
    return app != null ? app.getSharedPreferences("rider_language", Context.MODE_PRIVATE)
        .getString(writingKey(), "auto") : "auto";
  }

  static String writing() {
    String value = writingPreference();
    // Any other stored value, including "auto", falls back to the app language.
    return "tr".equals(value) || "en".equals(value) || "de".equals(value) ? value : current();
  }

  static void chooseWriting(String lang) {
    if (app != null) app.getSharedPreferences("rider_language", Context.MODE_PRIVATE)
        .edit().putString(writingKey(), lang).apply();
  }

  private static String[] writingNames() {
    // Entry order must match CODES, since indexes are shared.
    return new String[]{t("Uygulama dili"), "Türkçe", "English", "Deutsch"};
  }

  static String writingLabel() {
    // An unknown stored value gives indexOf -1, which is clamped to 0, the "auto" entry.
    return writingNames()[Math.max(0, Arrays.asList(CODES).indexOf(writingPreference()))];
  }

  static void writingPicker(MainActivity activity, Runnable refresh) {
    int selected = Math.max(0, Arrays.asList(CODES).indexOf(writingPreference()));
    int[] icons = {4, 2, 2, 2};
    RiderPanels.select(activity, t("Yazma dili"), writingNames(), icons, selected,
        i -> { chooseWriting(CODES[i]); refresh.run(); });
  }

  static String[] labels(String[] src) {
    String[] out = src.clone();
    for (int i = 0; i < out.length; i++) out[i] = t(out[i]);
    return out;
  }

  private static String[] names() {
    return new String[]{t("Telefonun sistem dili"), "Türkçe", "English", "Deutsch"};
  }

  static String preferenceLabel() {
    int i = java.util.Arrays.asList(CODES).indexOf(preference());
    // An unknown preference gives -1, which is clamped to the first entry.
    return names()[Math.max(0, i)];
  }

  static void picker(MainActivity activity, Runnable refresh) {
    int selected = Math.max(0, java.util.Arrays.asList(CODES).indexOf(preference()));
    int[] icons = {4, 2, 2, 2};
    RiderPanels.select(activity, t("Uygulama dili"), names(), icons, selected, i -> {
      choose(CODES[i]);
      refresh.run();
    });
  }
}
