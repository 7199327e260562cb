package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The settings page (Profil → Ayarlar): themes, microphone, power, battery, notifications, language, rider mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class SettingsTest {
    /**
     * A premium theme without Premium opens its preview; a classic theme is stored and is the look
     * after a relaunch; re-choosing white saves over a gated premium id.
     */
    @Test
    public void classicThemeSurvivesRelaunchAndWhiteReplacesGatedPremium() {
        MainActivity a = signedIn("set-theme@rider.test", "Tema Rider", "temarider");
        openSettings();
        section("Temalar");
        tap("Gece sürüşü");
        until(() -> seen("Rider · Özel Tema"));
        assertSame(RiderStyle.Theme.WHITE, a.theme);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        tap("Siyah");
        assertSame(RiderStyle.Theme.BLACK, a.theme);
        close();
        MainActivity b = launch();
        until(() -> b.screenState.mainNavigationIndex == 0);
        assertSame(RiderStyle.Theme.BLACK, b.currentTheme());
        // A premium id stored without Premium reads as white; choosing white stores white.
        RiderStyle.saveTheme(b, RiderStyle.Theme.RIDER);
        b.theme = RiderStyle.theme(b);
        b.applySelectedTheme(RiderStyle.Theme.WHITE);
        assertEquals("white", b.getSharedPreferences("riderchat_settings", 0).getString("theme", null));
    }

    /** Ses dengeleme shows on for a new user, as the microphone filter reads it; the RNNoise switch follows the noise filter. */
    @Test
    public void microphoneSwitchesShowWhatTheFilterUses() {
        MainActivity a = signedIn("set-mic@rider.test", "Mikrofon Rider", "mikrofonrider");
        openSettings();
        section("Ses ve Mikrofon");
        assertTrue(MicrophoneNoiseFilter.groupLevelingEnabled(a));
        assertTrue(switchOf("Ses dengeleme").isChecked());
        Switch rnnoise = switchOf("RNNoise · Gelişmiş filtre");
        assertEquals(MicrophoneNoiseFilter.isEnabled(a), rnnoise.isEnabled());
    }

    /** With the automatic saver on, a 15 % battery gives ultra; charging with restore gives the chosen mode back. */
    @Test
    public void lowBatteryTurnsOnUltraSaverAndChargingRestores() throws Exception {
        signedIn("set-power@rider.test", "Pil Rider", "pilrider");
        close();
        freshProcess();
        MainActivity a = launch();
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(a.getSharedPreferences("riderchat_settings", 0).getAll().toString(), AutomaticPowerSaver.ULTRA, AutomaticPowerSaver.effective(a));
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(AutomaticPowerSaver.selected(a), AutomaticPowerSaver.effective(a));
        // Automatic saving off keeps the chosen mode at any level.
        openSettings();
        section("Tasarruf Modları");
        press(switchOf("Otomatik Ultra Tasarruf"));
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(AutomaticPowerSaver.selected(a), AutomaticPowerSaver.effective(a));
    }

    /** A battery test refused while charging, then run a minute unplugged, finished and kept in the history. */
    @Test
    public void batteryTestRunsAndIsSaved() {
        signedIn("set-meter@rider.test", "Olcum Rider", "olcumrider");
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        openSettings();
        section("Pil Ölçümü");
        tap("Boşta Testi Başlat");
        assertEquals("Şarj cihazını çıkarıp tekrar dene.", ShadowToast.getTextOfLatestToast());
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        tap("Boşta Testi Başlat");
        assertTrue(seen("Testi Bitir ve Kaydet"));
        tap("Testi Bitir ve Kaydet");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Geçerli sonuç yok."));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        battery(79, BatteryManager.BATTERY_STATUS_DISCHARGING);
        tap("Testi Bitir ve Kaydet");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Ölçüm kaydedildi: "));
        assertTrue(seen("Boşta Testi Başlat"));
    }

    @Test
    public void notificationRowOpensTheSystemSettings() {
        MainActivity a = signedIn("set-notify@rider.test", "Bildirim Rider", "bildirimrider");
        openSettings();
        tap("Bildirimler");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(a.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** A label the translation table holds changes with the app language. */
    @Test
    public void appLanguageChangesTheLabels() {
        signedIn("set-lang@rider.test", "Dil Rider", "dilrider");
        openSettings();
        tap("Dil ve Çeviri");
        tap("Uygulama dili");
        tap("English");
        until(() -> seen("Language & Translation"));
        assertFalse(seen("Dil ve Çeviri"));
    }

    /** Enter rider mode, change a sound switch, relaunch into the rider tab, leave; another account starts outside it. */
    @Test
    public void riderModeEntersKeepsAcrossRelaunchAndLeaves() {
        MainActivity a = signedIn("set-rider@rider.test", "Mod Rider", "modrider");
        tapDescribed("Rider Modu Aç");
        tap("Onayla");
        assertTrue(a.riderMode);
        assertTrue(seen("Odalar"));
        tap("Ses ayarları");
        Switch noise = switchOf("Gürültü engelleme");
        boolean before = noise.isChecked();
        press(noise);
        assertNotEquals(before, RiderModeSettings.enabled(a, RiderModeSettings.NOISE));
        close();
        MainActivity b = launch();
        // The relaunch opens the rider tab, not the social home.
        until(() -> texts(b.getWindow().getDecorView()).contains("Yeni Oda Oluştur"));
        assertTrue(b.riderMode);
        tapDescribed("Rider Modu");
        tap("Rider Modu Kapat");
        until(() -> !b.riderMode && b.screenState.mainNavigationIndex == 0);
    }

    /** Rider mode belongs to the account that entered it: another account signed in on the device starts outside it. */
    @Test
    public void riderModeStaysWithItsAccount() {
        MainActivity a = signedIn("set-rider-own@rider.test", "Sahip Rider", "sahiprider");
        tapDescribed("Rider Modu Aç");
        tap("Onayla");
        assertTrue(a.riderMode);
        close();
        registered("set-rider-other@rider.test", "Diger Rider", "digerrider");
        MainActivity b = launch();
        until(() -> b.screenState.mainNavigationIndex == 0);
        assertFalse(b.riderMode);
        assertFalse(RiderModeSettings.active(b));
    }

    /** The Audio Lab needs native engines the app lacks: no row for it in the noise-level picker. */
    @Test
    public void audioLabRowIsHiddenWithoutItsEngine() {
        String admin = registered("set-lab@rider.test", "Lab Rider", "labrider");
        System.setProperty("riderserver.superAdmins", admin);
        try {
            MainActivity a = launch();
            until(() -> a.screenState.mainNavigationIndex == 0 && a.isSuperAdmin());
            openSettings();
            section("Ses ve Mikrofon");
            // The level below the heading opens the picker.
            tap("Standart");
            until(() -> seen("Dengeli · Rüzgâr filtresi") && seen("RiderChat RNNoise Advenced"));
            assertFalse(all().toString().contains("Audio Lab"));
            assertFalse(all().toString().contains("Intelligent Audio"));
        } finally {
            System.clearProperty("riderserver.superAdmins");
        }
    }

    /** The status card under Teknik Detaylar shows the signed-in session; logout clears it. */
    @Test
    public void statusCardShowsTheSessionUntilLogout() {
        signedIn("set-card@rider.test", "Kart Rider", "kartrider");
        openSettings();
        section("Pil Ölçümü");
        tap("Teknik Detaylar  ▾");
        androidx.compose.ui.platform.ComposeView card = (androidx.compose.ui.platform.ComposeView)
                shownWhere(v -> v instanceof androidx.compose.ui.platform.ComposeView, "status card");
        java.util.List<String> texts = new java.util.ArrayList<>();
        until(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            texts.clear();
            composeTexts(((androidx.compose.ui.node.RootForTest) card.getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
            return texts.contains("Aktif Oturum: @Kart Rider");
        });
        tap("⋮");
        tap("Çıkış Yap");
        tap("Çıkış Yap");
        until(() -> seen("Kayıt Ol"));
        assertNull(com.obtalor.riderchat.shared.session.SharedSessionController.getActiveUid());
    }

    private static void composeTexts(androidx.compose.ui.semantics.SemanticsNode node, java.util.List<String> out) {
        java.util.List<androidx.compose.ui.text.AnnotatedString> text = node.getConfig().getOrElseNullable(
                androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText(), () -> null);
        if (text != null) for (androidx.compose.ui.text.AnnotatedString line : text) out.add(line.getText());
        for (androidx.compose.ui.semantics.SemanticsNode child : node.getChildren()) composeTexts(child, out);
    }

    private static void openSettings() {
        tap("Profil");
        tapDescribed("Ayarlar");
    }

    private static void section(String title) {
        tap(title);
    }

    /** The switch in the row that shows this title. */
    private static Switch switchOf(String title) {
        android.view.View view = shown(title);
        while (view.getParent() instanceof android.view.ViewGroup) {
            android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
            java.util.List<android.view.View> found = new java.util.ArrayList<>();
            search(parent, v -> v instanceof Switch, found);
            if (found.size() == 1) return (Switch) found.get(0);
            view = parent;
        }
        throw new AssertionError("no switch by " + title);
    }

    /** The device's sticky battery broadcast, as the system sends it on every change. */
    private static void battery(int percent, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        idle();
    }

    /** The saver is one per process: a new process starts without the one an earlier test's app made. */
    private static void freshProcess() throws Exception {
        java.lang.reflect.Field instance = AutomaticPowerSaver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
