/*
 * Runs manual battery drain tests with no background timer. start takes a snapshot of the charge
 * percent, the charge counter, the elapsed-time clock, the boot count and the current power and
 * rider modes. finish takes a second reading, turns the drop into per-hour rates and appends them
 * to a JSON history capped at twelve entries. A test counts only while the phone stays unplugged
 * and has not rebooted. After a reboot, describe or finish clears the leftover test. describe puts
 * the live battery state, the active test, the stored history and an idle-versus-rider comparison
 * into one text report.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BatteryUsageTracker {
    /**
     * One private preferences file holds both the active test and the history. A non-empty "mode"
     * is the marker of an active test.
     */
    private static final String STORE = "rider_battery_meter_v2";
    private final Context context;
    private final SharedPreferences prefs;
    private final BatteryManager manager;

    public BatteryUsageTracker(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        manager = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
    }

    private Intent state() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // Anything other than a clear "discharging"/"not charging" status counts as charging.
    private boolean charging(Intent intent) {
        // A null intent counts as charging, so start refuses and result yields nothing when the
        // battery state cannot be read.
        if (intent == null) return true;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status != BatteryManager.BATTERY_STATUS_DISCHARGING
                && status != BatteryManager.BATTERY_STATUS_NOT_CHARGING;
    }

    private int percent(Intent intent) {
        if (intent == null) return -1;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Rounded share of scale: level 37 with scale 50 gives 74. Missing or invalid extras give
        // -1.
        return level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
    }

    /**
     * The charge counter is read in microampere-hours. Zero, negative and Long.MAX_VALUE readings
     * are treated as unavailable (-1).
     */
    private long microAh() {
        if (manager == null) return -1;
        long value = manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        return value > 0 && value != Long.MAX_VALUE ? value : -1;
    }

    private String mode() { return prefs.getString("mode", ""); }

    /** A test is running: started and not broken by a reboot. */
    boolean active() { return !mode().isEmpty() && validSession(); }

    private String label(String value) {
        return "idle".equals(value) ? RiderLanguage.t("Boşta") : "RiderChat";
    }

    /**
     * Returns -1 when the setting cannot be read. It is stored at start and compared again in
     * validSession.
     */
    private int bootCount() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private boolean validSession() {
        long start = prefs.getLong("startedElapsed", -1);
        // A stored boot count of -1 disables the boot comparison, leaving only the elapsed-time
        // check.
        int boot = prefs.getInt("startedBoot", -1);
        // elapsedRealtime restarts from zero at boot, so a current value below the stored start
        // means a reboot happened, as does a boot count that differs from the one stored at start.
        // A missing start (-1) is also invalid.
        return start >= 0 && SystemClock.elapsedRealtime() >= start
                && (boot < 0 || boot == bootCount());
    }

    /**
     * Checks run in order: a valid test type, no stored test, not charging, and at least one
     * usable reading. A test left over from before a reboot still blocks until describe or finish
     * clears it.
     */
    public String start(String selectedMode) {
        if (!"idle".equals(selectedMode) && !"rider".equals(selectedMode))
            return RiderLanguage.t("Geçersiz ölçüm türü.");
        if (!mode().isEmpty()) return RiderLanguage.t("Önce aktif testi bitir.");
        Intent intent = state();
        if (charging(intent)) return RiderLanguage.t("Şarj cihazını çıkarıp tekrar dene.");
        int percent = percent(intent);
        long microAh = microAh();
        if (percent < 0 && microAh < 0) return RiderLanguage.t("Telefonun pil ölçümü okunamadı.");
        // The power and rider modes are kept with the start readings so that finish can flag a run
        // whose modes changed partway through.
        prefs.edit().putString("mode", selectedMode)
                .putString("power", AutomaticPowerSaver.effective(context))
                .putBoolean("startedRiderMode", RiderModeSettings.active(context))
                .putLong("startedElapsed", SystemClock.elapsedRealtime())
                .putInt("startedBoot", bootCount())
                .putLong("startedWall", System.currentTimeMillis())
                .putLong("startedMicroAh", microAh)
                .putInt("startedPercent", percent).apply();
        return label(selectedMode) + RiderLanguage.t(
                RiderLanguage.t(" testi başladı. Ölçüm arka planda pil tüketen bir zamanlayıcı çalıştırmaz."));
    }

    /**
     * A rate of -1 marks a measure that could not be computed.
     */
    private static final class Result { double minutes, percentDrop, mahDrop, percentHour, mahHour; }

    private Result result() {
        // Yields null unless a valid, unplugged test has run for at least one minute.
        if (mode().isEmpty() || !validSession()) return null;
        Intent intent = state();
        if (charging(intent)) return null;
        long elapsed = SystemClock.elapsedRealtime() - prefs.getLong("startedElapsed", 0);
        if (elapsed < 60_000) return null;
        int firstPercent = prefs.getInt("startedPercent", -1);
        int secondPercent = percent(intent);
        long firstMicro = prefs.getLong("startedMicroAh", -1);
        long secondMicro = microAh();
        Result result = new Result();
        result.minutes = elapsed / 60000.0;
        // A percent rate needs both readings and no rise. Going from 80 to 74 over 90 minutes
        // gives a drop of 6 and a rate of 6 * 60 / 90 = 4.00 %/h.
        if (firstPercent >= 0 && secondPercent >= 0 && firstPercent >= secondPercent) {
            result.percentDrop = firstPercent - secondPercent;
            result.percentHour = result.percentDrop * 60.0 / result.minutes;
        } else result.percentHour = -1;
        // Going from 3,200,000 to 3,050,000 µAh over 30 minutes gives a drop of 150 mAh and a rate
        // of 300 mAh/h.
        if (firstMicro > 0 && secondMicro > 0 && firstMicro >= secondMicro) {
            result.mahDrop = (firstMicro - secondMicro) / 1000.0;
            result.mahHour = result.mahDrop * 60.0 / result.minutes;
        } else result.mahHour = -1;
        return result.percentHour >= 0 || result.mahHour >= 0 ? result : null;
    }

    public String finish() {
        String current = mode();
        if (current.isEmpty()) return RiderLanguage.t("Aktif test bulunamadı.");
        Result result = result();
        if (result == null) {
            // When the session is still valid (too short, or currently plugged in), the test stays
            // active so it can be finished later. Only a rebooted session is cleared.
            if (!validSession()) prefs.edit().remove("mode").apply();
            return RiderLanguage.t("Geçerli sonuç yok. Şarjsız, aynı oturumda ve en az 1 dakika ölçüm yap.");
        }
        JSONArray array = history();
        JSONObject item = new JSONObject();
        try {
            item.put("mode", current);
            item.put("power", prefs.getString("power", AutomaticPowerSaver.POWER));
            item.put("riderMode", prefs.getBoolean("startedRiderMode", false));
            // Compares the modes stored at start with the current effective power mode and rider
            // mode.
            item.put("modeChanged", !prefs.getString("power", AutomaticPowerSaver.POWER)
                    .equals(AutomaticPowerSaver.effective(context))
                    || prefs.getBoolean("startedRiderMode", false) != RiderModeSettings.active(context));
            item.put("when", System.currentTimeMillis());
            item.put("minutes", result.minutes);
            item.put("percentHour", result.percentHour);
            item.put("mahHour", result.mahHour);
            array.put(item);
            JSONArray trimmed = new JSONArray();
            // Keeps only the newest 12 entries. With 13 entries, indices 1..12 are copied and the
            // oldest is dropped.
            for (int i = Math.max(0, array.length() - 12); i < array.length(); i++) trimmed.put(array.getJSONObject(i));
            // The history write and the end of the test go in one edit, so a test ends only
            // together with its saved result.
            prefs.edit().putString("history", trimmed.toString()).remove("mode").apply();
        } catch (Exception e) {
            // On a JSON error, nothing is written, so the test stays active and the history is
            // unchanged.
            return RiderLanguage.t("Ölçüm geçmişi kaydedilemedi.");
        }
        return RiderLanguage.t("Ölçüm kaydedildi: ") + formatResult(result);
    }

    private String formatResult(Result result) {
        StringBuilder out = new StringBuilder();
        // Rates of -1 are left out, and the separator appears only when both rates are present.
        if (result.percentHour >= 0)
            out.append(String.format(Locale.getDefault(), "%.2f %%/saat", result.percentHour));
        if (result.mahHour >= 0) {
            if (out.length() > 0) out.append(" · ");
            out.append(String.format(Locale.getDefault(), "%.1f mAh/saat", result.mahHour));
        }
        return out.toString();
    }

    private JSONArray history() {
        // A missing or unparsable history reads as empty, so the next finish replaces it.
        try { return new JSONArray(prefs.getString("history", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public void clearHistory() { prefs.edit().remove("history").apply(); }

    public String describe() {
        StringBuilder out = new StringBuilder();
        Intent intent = state();
        int percent = percent(intent);
        if (percent >= 0) out.append(RiderLanguage.t("Telefon pili: %")).append(percent)
                .append(RiderLanguage.t(RiderLanguage.t(charging(intent) ? " · Şarjda" : " · Şarjda değil"))).append("\n");
        String current = mode();
        if (!current.isEmpty()) {
            // Reading the report has a side effect: a test broken by a reboot is removed here.
            if (!validSession()) {
                prefs.edit().remove("mode").apply();
                out.append(RiderLanguage.t("Önceki ölçüm telefon yeniden başladığı için iptal edildi.\n"));
            } else {
                out.append("Aktif test: ").append(label(current))
                        .append(" · ").append(String.format(Locale.getDefault(), "%.1f dakika",
                                (SystemClock.elapsedRealtime() - prefs.getLong("startedElapsed", 0)) / 60000.0))
                        .append("\n");
                if (charging(intent)) out.append(RiderLanguage.t("Şarja takıldı: bu ölçüm kaydedilemez.\n"));
                else {
                    Result result = result();
                    out.append(result == null ? RiderLanguage.t("Henüz yeterli veri yok.\n")
                            : RiderLanguage.t("Telefon toplam tüketimi: ") + formatResult(result) + "\n");
                }
            }
        } else out.append(RiderLanguage.t("Aktif test yok.")).append("\n");
        JSONArray array = history();
        out.append("\n").append(RiderLanguage.t("Son ölçümler (maksimum 12)"));
        if (array.length() == 0) return out.append("\n").append(RiderLanguage.t("Henüz kayıt bulunmuyor.")).toString();
        JSONObject latestIdle = null, latestRider = null;
        // Walks from newest to oldest, so the first idle and rider entries met are the most recent
        // of each.
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            if ("idle".equals(item.optString("mode")) && latestIdle == null) latestIdle = item;
            if ("rider".equals(item.optString("mode")) && latestRider == null) latestRider = item;
            out.append("\n").append(label(item.optString("mode"))).append(" · ").append(powerLabel(item.optString("power")))
                    .append(item.optBoolean("riderMode") ? RiderLanguage.t(" · Rider Modu (başlangıç)") : "")
                    .append(item.optBoolean("modeChanged") ? RiderLanguage.t(" · Bitiş modu farklı") : "")
                    .append(" · ").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(new Date(item.optLong("when", 0))))
                    .append("\n  ").append(String.format(Locale.getDefault(), "%.0f dk",
                            item.optDouble("minutes", 0)));
            double pct = item.optDouble("percentHour", -1);
            double mah = item.optDouble("mahHour", -1);
            if (pct >= 0) out.append(String.format(Locale.getDefault(), " · %.2f %%/saat", pct));
            if (mah >= 0) out.append(String.format(Locale.getDefault(), " · %.1f mAh/saat", mah));
        }
        // Uses percent rates only, as rider minus idle. For example, 5.20 and 3.10 give +2.10.
        if (latestIdle != null && latestRider != null) {
            double boşta = latestIdle.optDouble("percentHour", -1);
            double rider = latestRider.optDouble("percentHour", -1);
            if (boşta >= 0 && rider >= 0)
                out.append(String.format(Locale.getDefault(),
                        "\n\nYaklaşık ek tüketim farkı: %+.2f puan/saat (RiderChat testi − boşta)", rider - boşta));
            out.append(RiderLanguage.t("\nKarşılaştırma yalnızca benzer koşullarda anlamlıdır."));
        }
        return out.toString();
    }

    /**
     * Any value other than ULTRA or BALANCED, including a missing one, gets the third label.
     */
    private String powerLabel(String value) {
        if (AutomaticPowerSaver.ULTRA.equals(value)) return "Ultra";
        if (AutomaticPowerSaver.BALANCED.equals(value)) return "Dengeli";
        return RiderLanguage.t("Güç Tasarrufu");
    }
}
