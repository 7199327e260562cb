/*
 * Stateless helpers for the chat screens: readable error text, mixing two colors, shortening a
 * reply preview, checking and normalizing rider ids, and a localized join-date label.
 */
package com.obtalor.riderchat;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class RiderUiValues {
  static String errorText(Exception error) {
    if (error == null) return "Bilinmeyen hata";
    String message = error.getMessage();
    return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
  }

  /**
   * amount is clamped to 0..1 and the result is always opaque. Example: black to white at 0.5
   * gives 127 per channel, since 127.5 is truncated.
   */
  static int blend(int from, int to, float amount) {
    float clamped = Math.max(0, Math.min(1, amount));
    return Color.rgb(
        (int) (Color.red(from) * (1 - clamped) + Color.red(to) * clamped),
        (int) (Color.green(from) * (1 - clamped) + Color.green(to) * clamped),
        (int) (Color.blue(from) * (1 - clamped) + Color.blue(to) * clamped));
  }

  static String chatReplyPreview(String text) {
    // Sohbet önizlemesi mesajı hem kırpar hem eksik bir Unicode karakteri bırakmaz.
    int count = Math.min(text.codePointCount(0, text.length()), 90);
    return text.substring(0, text.offsetByCodePoints(0, count));
  }

  /**
   * Accepts 4 to 20 characters, each a lowercase ASCII letter, digit or underscore.
   */
  static boolean validRiderId(String value) { return value != null && value.matches("[a-z0-9_]{4,20}"); }

  static String normalizeRiderId(String value) {
    // Example: " @Rider_1 " becomes "rider_1"; only one leading @ is removed.
    return value.trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
  }

  static String joinedLabel(long millis) {
    SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", RiderLanguage.locale());
    return RiderLanguage.t("Katılım: ") + formatter.format(new Date(millis));
  }

  private RiderUiValues() { }
}
