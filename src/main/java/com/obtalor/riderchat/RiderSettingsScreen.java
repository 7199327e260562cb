/*
 * Builds the settings page into the host activity and connects each control to stored preferences
 * or to host actions. showSettings first adds every view to one scroll column. It then detaches
 * them and sorts them into collapsible sections, using the three title views as markers. Helper
 * methods add the battery panel, the work-mode radio group, the automatic-saving box and the plain
 * saving switches. Some state outlives a rebuild: host.screenState holds which sections are open
 * and the settingsVersion tag, and the "riderchat_settings" preferences hold values that several
 * controls read and write. applySelectedTheme saves a theme and calls showSettings again, which
 * rebuilds the whole page.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps no widget references between builds. Each call to showSettings creates fresh views, so
 * anything that must survive has to live in host.screenState or in preferences.
 */
final class RiderSettingsScreen {
    /**
     * Provides the Context, the current theme, dp conversion, the view factories and every
     * navigation callback that the builders below use.
     */
    private final MainActivity host;

    RiderSettingsScreen(MainActivity host) { this.host = host; }

/**
 * Builds the page top to bottom: header, theme pickers, audio, saving modes. It then regroups
 * those views into sections and adds the language, account and legal blocks. It is called again
 * after a theme or app-language change to redraw everything.
 */
void showSettings() {
        // In rider mode only the rider sound options open, and none of the settings page below is
        // built.
        if (host.riderMode) { host.showRiderSoundOptions(); return; }
        LinearLayout page = host.fullScreen(20);
        // Tags this build with the host's current screenVersion before any view is created.
        host.screenState.settingsVersion = host.screenVersion;
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, host.dp(2), 0, host.dp(5));
        LinearLayout.LayoutParams headerSize = new LinearLayout.LayoutParams(host.dp(44), host.dp(44));
        // The 44dp back button in the header returns to the user's own profile.
        header.addView(RiderPanels.iconButton(host, 26, "Profile dön", host.currentTheme().surface, host.currentTheme().accent, host::showMyProfile), headerSize);
        TextView title = host.polishedText(RiderLanguage.t("Ayarlar"), 19, host.currentTheme().ink, true);
        title.setPadding(host.dp(12), 0, 0, 0);
        // setAccessibilityHeading exists only from API 28, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        Button overflow = host.overflowButton("Ayarlar seçenekleri");
        // The overflow menu lists five actions with matching icon ids. The selected index decides
        // the action: 0 exports profile data, 1 opens reports, 2 opens penalty appeals, 3 asks for
        // logout confirmation, and any other index opens account deletion.
        overflow.setOnClickListener(view -> host.showThemedChoices(RiderLanguage.t("Ayarlar"), new String[]{
                "Profil verilerimi indir", "Şikâyetlerim", "Ceza itirazlarım", "Çıkış Yap", "Hesabımı Sil"}, new int[]{33, 43, 9, 31, 15}, 4,
                true, selected -> {
                    // Logout goes through a second one-option confirmation sheet instead of
                    // logging out at once.
                    if (selected == 0) RiderSocialTools.exportProfile(host);
                    else if (selected == 1) RiderSocialTools.myReports(host);
                    else if (selected == 2) RiderPenalties.myAppeals(host);
                    else if (selected == 3) host.showThemedChoices(RiderLanguage.t("Hesaptan çıkış"), new String[]{"Çıkış Yap"},
                            0, true, value -> host.logout());
                    else host.showAccountDeletion();
                }));
        header.addView(overflow, new LinearLayout.LayoutParams(host.dp(43), host.dp(43)));
        page.addView(header);
        LinearLayout settings = host.scrollContent(page);
        TextView themeTitle = host.polishedText(RiderLanguage.t("Uygulama Teması"), 21, host.currentTheme().ink, true);
        RiderNavIcon.label(themeTitle, 24, host.currentTheme().accent, 18);
        LinearLayout.LayoutParams themeParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        themeParams.bottomMargin = host.dp(5);
        settings.addView(themeTitle, themeParams);
        TextView hint = host.polishedText(RiderLanguage.t("Klasik temaya dokun: uygula   •   Basılı tut: neon"), 12,
                host.currentTheme().muted, false);
        settings.addView(hint);
        // Each classic theme gets one cell. A tap applies the classic version and a long press
        // applies its neon version.
        RiderStyle.Theme[] classics = new RiderStyle.Theme[]{
                RiderStyle.Theme.WHITE, RiderStyle.Theme.BLACK, RiderStyle.Theme.PURPLE,
                RiderStyle.Theme.BLUE, RiderStyle.Theme.SAND};
        LinearLayout classicRow = new LinearLayout(host);
        classicRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams classicRowParams = new LinearLayout.LayoutParams(-1, host.dp(94));
        classicRowParams.topMargin = host.dp(10);
        settings.addView(classicRow, classicRowParams);
        for (RiderStyle.Theme theme : classics) {
            // The host gives the neon counterpart that the long press applies and that is used to
            // tell whether the neon version is the active theme.
            RiderStyle.Theme neon = host.themeForMode(theme, true);
            // The cell counts as selected when either the classic theme or its neon version is
            // current. For example, with BLACK_NEON active, the BLACK cell shows the check mark.
            boolean active = host.currentTheme() == theme;
            boolean activeNeon = host.currentTheme() == neon;
            LinearLayout cell = new LinearLayout(host);
            cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1);
            cellParams.leftMargin = host.dp(2); cellParams.rightMargin = host.dp(2);
            classicRow.addView(cell, cellParams);
            TextView swatch = host.polishedText(active || activeNeon ? "✓" : "", 18, theme.onAccent, true);
            swatch.setGravity(Gravity.CENTER);
            // Neon varyant seçiliyse kutu neon renkleriyle çizilir.
            GradientDrawable swatchBackground = host.polishedBackground(activeNeon ? neon.accent : theme.accent,
                    activeNeon ? neon.accentSoft : theme.accentSoft, 15);
            // Selected cells get a 2dp stroke in the ink colour. All others get a 1dp stroke in
            // the line colour.
            if (active || activeNeon) swatchBackground.setStroke(host.dp(2), host.currentTheme().ink);
            else swatchBackground.setStroke(host.dp(1), host.currentTheme().line);
            swatch.setBackground(swatchBackground);
            cell.addView(swatch, new LinearLayout.LayoutParams(-1, host.dp(52)));
            // The ✦ marker appears only when the neon version is the current theme.
            TextView label = host.polishedText(theme.label + (activeNeon ? " ✦" : ""), 11, host.currentTheme().ink, true);
            label.setGravity(Gravity.CENTER); cell.addView(label);
            // The lambda captures the loop variable, so each cell applies its own theme.
            cell.setOnClickListener(view -> host.applySelectedTheme(theme));
            cell.setOnLongClickListener(view -> {
                host.applySelectedTheme(neon); return true;
            });
            cell.setContentDescription(theme.label + RiderLanguage.t(" tema. Neon için basılı tut."));
        }

        TextView special = host.polishedText(RiderLanguage.t("Özel Temalar"), 20, host.currentTheme().ink, true);
        LinearLayout.LayoutParams specialParams = new LinearLayout.LayoutParams(-1, -2);
        specialParams.topMargin = host.dp(24); specialParams.bottomMargin = host.dp(8);
        settings.addView(special, specialParams);
        RiderStyle.Theme[] themes = new RiderStyle.Theme[]{RiderStyle.Theme.MINIMAL, RiderStyle.Theme.RIDER,
                RiderStyle.Theme.GAMER, RiderStyle.Theme.CAR_CULTURE, RiderStyle.Theme.CYBER,
                RiderStyle.Theme.BLACK_GOLD, RiderStyle.Theme.TOKYO_NIGHT,
                RiderStyle.Theme.EMERALD, RiderStyle.Theme.GALAXY, RiderStyle.Theme.RETRO_WAVE};
        // Lines up with themes by index (details[slot]), so both arrays must keep the same length
        // and order. There are ten of each.
        String[] details = new String[]{"Sade", "Gece sürüşü", "RGB", "Karbon", "Neon",
                "Altın", "Japon gece", "Zümrüt", "Kozmik", "Retro"};
        // Beşli satırlar; son satırdaki boş hücreler hizayı korur.
        for (int index = 0; index < themes.length; index += 5) {
            // One row is built for every five themes. Ten themes give two full rows. If the count
            // is not a multiple of five, the last row gets empty filler cells.
            LinearLayout line = new LinearLayout(host);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, -2);
            lineParams.bottomMargin = host.dp(12); settings.addView(line, lineParams);
            for (int slot = index; slot < index + 5; slot++) {
                // The preview column is added before the bounds check, so filler slots still take
                // a weight-1 column and the real cells keep the same width in every row.
                LinearLayout preview = host.column(2, 0);
                preview.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, -2, 1);
                previewParams.setMarginStart(host.dp(2)); previewParams.setMarginEnd(host.dp(2));
                line.addView(preview, previewParams);
                // Slots past the end of the theme list stay as empty filler columns with no
                // swatch, text or listeners.
                if (slot >= themes.length) continue;
                RiderStyle.Theme theme = themes[slot];
                LinearLayout swatch = host.column(2, 2);
                swatch.setGravity(Gravity.CENTER);
                GradientDrawable frame = host.polishedBackground(theme.accent, theme.accentSoft, 13);
                // Only an exact match with the current theme counts. This sets both the thicker
                // stroke and the " · Aktif" accessibility suffix below.
                boolean selected = host.currentTheme() == theme;
                frame.setStroke(host.dp(selected ? 2 : 1), selected ? host.currentTheme().ink :
                        host.currentTheme().line);
                swatch.setBackground(frame);
                swatch.addView(new RiderThemeArtwork(host, theme),
                        new LinearLayout.LayoutParams(-1, host.dp(46)));
                preview.addView(swatch, new LinearLayout.LayoutParams(-1, host.dp(52)));
                TextView previewLabel = host.polishedText(theme.label, 10, host.currentTheme().ink, true);
                previewLabel.setGravity(Gravity.CENTER); previewLabel.setMinLines(2);
                previewLabel.setMaxLines(2);
                preview.addView(previewLabel);
                TextView detail = host.polishedText(details[slot], 9, host.currentTheme().muted, false);
                detail.setGravity(Gravity.CENTER); preview.addView(detail);
                preview.setContentDescription(theme.label +
                        (host.currentTheme() == theme ? " · Aktif" : "") +
                        RiderLanguage.t(" · Ayrıntılar için basılı tut"));
                // MINIMAL is applied at once with no network call. Every other theme first asks
                // the premium API for its status.
                preview.setOnClickListener(view -> {
                    if (theme == RiderStyle.Theme.MINIMAL) {
                        host.applySelectedTheme(theme);
                        return;
                    }
                    // An error is only shown as a message. If there is no data, or "active" is
                    // false, the theme opens as a preview instead of being applied.
                    // applySelectedTheme still checks pro gating on its own.
                    RiderPremiumApi.request(RiderPremiumApi.payload("status"), (data, error) -> {
                        if (error != null) {
                            host.message(error);
                            return;
                        }
                        if (data != null && data.optBoolean("active")) host.applySelectedTheme(theme);
                        else host.previewPremiumTheme(theme);
                    });
                });
                // A long press scales the cell to 1.08 for 120 ms, resets the scale and then opens
                // the preview. Returning true consumes the long press, so the click handler does
                // not also run.
                preview.setOnLongClickListener(view -> {
                    preview.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120)
                            .withEndAction(() -> { preview.setScaleX(1f); preview.setScaleY(1f); host.previewPremiumTheme(theme); }).start();
                    return true;
                });
            }
        }
        // These views come after themeTitle and before audioTitle, so the regrouping loop puts
        // them in the Temalar section.
        RiderProUi.themes(host, settings);

        // This title only marks where the audio section starts. The regrouping loop drops it and
        // switches to section 1 there.
        TextView audioTitle = host.polishedText("Ses ve Mikrofon", 21, host.currentTheme().ink, true);
        RiderNavIcon.label(audioTitle, 21, host.currentTheme().accent, 18);
        LinearLayout.LayoutParams audioParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        audioParams.topMargin = host.dp(9);
        audioParams.bottomMargin = host.dp(6); settings.addView(audioTitle, audioParams);

        LinearLayout noiseRow = new LinearLayout(host); noiseRow.setOrientation(LinearLayout.HORIZONTAL);
        noiseRow.setGravity(Gravity.CENTER_VERTICAL); noiseRow.setPadding(host.dp(8), host.dp(4),
                host.dp(8), host.dp(4)); noiseRow.setBackground(host.polishedBackground(host.currentTheme().surface,
                RiderUiValues.blend(host.currentTheme().surface, host.currentTheme().accentSoft, 0.18f), 20));
        TextView noiseLabel = host.polishedText(RiderLanguage.t("Gürültü engelleme"), 16, host.currentTheme().ink, true);
        RiderNavIcon.label(noiseLabel, 21, host.currentTheme().accent, 18);
        noiseRow.addView(noiseLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        // This first listener only saves. It is replaced twice below, and only the listener set
        // last stays attached to the switch.
        Switch noise = new Switch(RiderStyle.widgetContext(host)); noise.setChecked(MicrophoneNoiseFilter.isEnabled(host));
        noise.setOnCheckedChangeListener((button, enabled) ->
                MicrophoneNoiseFilter.saveEnabled(host, enabled)); noiseRow.addView(noise);
        settings.addView(noiseRow, new LinearLayout.LayoutParams(-1, host.dp(50)));
        // Seviye seçimi yalnız gürültü engelleme açıkken kullanılabilir.
        TextView levelTitle = host.polishedText(RiderLanguage.t("Gürültü engelleme seviyesi"), 15, host.currentTheme().ink, true);
        RiderNavIcon.label(levelTitle, 54, host.currentTheme().accent, 18);
        LinearLayout.LayoutParams levelTitleParams = new LinearLayout.LayoutParams(-1, -2);
        levelTitleParams.topMargin = host.dp(8);
        settings.addView(levelTitle, levelTitleParams);
        // The stored noise level is read once per build. The picker text shows it through
        // noiseTitle until the level dialog changes it.
        String activeNoise = RiderIntelligentSettings.level(host);
        TextView noisePicker = host.polishedText(RiderProfileScreen.noiseTitle(activeNoise), 15,
                host.currentTheme().ink, true);
        noisePicker.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
        noisePicker.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 14));
        settings.addView(noisePicker, new LinearLayout.LayoutParams(-1, host.dp(50)));
        // The advanced audio rows share one column, so syncAudio can hide or show them with a
        // single visibility change.
        LinearLayout advancedAudio = host.column(0, 4); settings.addView(advancedAudio);
        // The key "group_voice_leveling_pilot" is not special-cased in addSavingSwitch, so its
        // initial state comes from host.saving(key).
        addSavingSwitch(advancedAudio, "Ses dengeleme", "Temizlenmiş mikrofon sesini oda ve birebir görüşmelerde yalnızca gerektiğinde dengeler.", "group_voice_leveling_pilot");
        addSavingSwitch(advancedAudio, "Opus DTX · Akıllı Ses Tasarrufu",
                "Sessizlikte gönderilen ses paketlerini azaltır. Pil Tasarrufu açıkken etkin kalır. Ayar yeni mikrofon yayınında uygulanır.",
                "opus_dtx");
        LinearLayout dynamicsRow = new LinearLayout(host); dynamicsRow.setOrientation(LinearLayout.HORIZONTAL);
        dynamicsRow.setGravity(Gravity.CENTER_VERTICAL); dynamicsRow.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        dynamicsRow.setBackground(host.polishedBackground(host.currentTheme().surface, RiderUiValues.blend(host.currentTheme().surface, host.currentTheme().accentSoft, 0.18f), 20));
        TextView dynamicsLabel = host.polishedText(RiderLanguage.t("Ani yüksek sesleri yumuşat"), 15, host.currentTheme().ink, true);
        RiderNavIcon.label(dynamicsLabel, 17, host.currentTheme().accent, 18);
        dynamicsRow.addView(dynamicsLabel, new LinearLayout.LayoutParams(0, -2, 1));
        // This switch is independent of the main noise switch. It stays enabled and saves through
        // saveDynamicsEnabled.
        Switch dynamicsSwitch = new Switch(RiderStyle.widgetContext(host));
        dynamicsSwitch.setChecked(MicrophoneNoiseFilter.isDynamicsEnabled(host));
        dynamicsSwitch.setOnCheckedChangeListener((button, enabled) -> MicrophoneNoiseFilter.saveDynamicsEnabled(host, enabled));
        dynamicsRow.addView(dynamicsSwitch);
        LinearLayout.LayoutParams dynamicsParams = new LinearLayout.LayoutParams(-1, host.dp(50));
        dynamicsParams.topMargin = host.dp(5);
        advancedAudio.addView(dynamicsRow, dynamicsParams);
        // RNNoise anahtarı yalnız ana gürültü engelleme açıkken etkindir.
        LinearLayout recommendedNoise = new LinearLayout(host); recommendedNoise.setGravity(Gravity.CENTER_VERTICAL); recommendedNoise.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4)); recommendedNoise.setBackground(host.polishedBackground(host.currentTheme().surface, host.currentTheme().accentSoft, 20));
        TextView recommendedLabel = host.polishedText(RiderLanguage.t("RNNoise · Gelişmiş filtre"), 15, host.currentTheme().ink, true); RiderNavIcon.label(recommendedLabel, 55, host.currentTheme().accent, 18); recommendedNoise.addView(recommendedLabel, new LinearLayout.LayoutParams(0, -2, 1));
        // The RNNoise switch starts enabled only if noise suppression is on at build time. The
        // noise listener set in this line is replaced again on the next lines.
        Switch recommendedSwitch = new Switch(RiderStyle.widgetContext(host)); recommendedSwitch.setChecked(MicrophoneNoiseFilter.isRnnoiseEnabled(host)); recommendedSwitch.setEnabled(MicrophoneNoiseFilter.isEnabled(host)); recommendedSwitch.setOnCheckedChangeListener((button, enabled) -> MicrophoneNoiseFilter.saveRnnoiseEnabled(host, enabled)); noise.setOnCheckedChangeListener((button, enabled) -> { MicrophoneNoiseFilter.saveEnabled(host, enabled); recommendedSwitch.setEnabled(enabled); }); recommendedNoise.addView(recommendedSwitch); LinearLayout.LayoutParams recommendedParams = new LinearLayout.LayoutParams(-1, host.dp(50)); recommendedParams.topMargin = host.dp(5); advancedAudio.addView(recommendedNoise, recommendedParams);
        advancedAudio.addView(host.polishedText(RiderLanguage.t("RNNoise açıkken 48 kHz mono ses doğrudan işlenir. Diğer örnekleme hızlarında standart filtre kullanılır."), 12, host.currentTheme().muted, false));
        // Hides the advanced audio block whenever RiderAdvancedSettings.selected is true. It
        // disables the level picker and dims it to 55% opacity while noise suppression is off.
        Runnable syncAudio = () -> { advancedAudio.setVisibility(RiderAdvancedSettings.selected(host) ? View.GONE : View.VISIBLE); noisePicker.setEnabled(noise.isChecked()); noisePicker.setAlpha(noise.isChecked() ? 1f : 0.55f); };
        // The listener that stays attached: it saves the choice, enables or disables the RNNoise
        // switch to match, and re-syncs the picker and the advanced block.
        noise.setOnCheckedChangeListener((button, enabled) -> { MicrophoneNoiseFilter.saveEnabled(host, enabled); recommendedSwitch.setEnabled(enabled); syncAudio.run(); });
        // The level dialog gets syncAudio to run after a choice. Running it once here makes the
        // first frame match the stored state.
        noisePicker.setOnClickListener(view -> host.showNoiseLevelChoices(noisePicker, syncAudio)); syncAudio.run();
        // The third title marker. Every view added after it, down to the connection switch, goes
        // into section 2.
        TextView savingsTitle = host.polishedText(RiderLanguage.t("Tasarruf Modları"), 21, host.currentTheme().ink, true);
        RiderNavIcon.label(savingsTitle, 23, host.currentTheme().accent, 18);
        LinearLayout.LayoutParams savingsTitleParams = new LinearLayout.LayoutParams(-1, -2);
        savingsTitleParams.topMargin = host.dp(22); savingsTitleParams.bottomMargin = host.dp(10);
        settings.addView(savingsTitle, savingsTitleParams);
        // The work-mode radio group is added before the automatic-saving box, so the regrouped
        // section shows them in that order.
        addPowerModeControls(settings);
        addAutomaticSavingControls(settings);
        addSavingSwitch(settings, "İnternet Tasarrufu", "Gereksiz arka plan veri isteklerini azaltır. Ses ve müzik kalitesini zorla düşürmez.", "data_saver");
        // The description gives the reconnect timing to the user. This row only stores the flag
        // under "high_connection_performance".
        addSavingSwitch(settings, "Yüksek Bağlantı Performansı",
                "Kapalı: normal bağlantıda 10 sn, güç tasarrufunda 7 sn kesinti sonrası ayrılır. Açık: 45 sn bağlantı kurtarmayı dener; daha fazla pil tüketebilir.",
                "high_connection_performance");

        // Yukarıda kurulan görünümler açılır kapanır bölümlere taşınır.
        ArrayList<View> allSettings = new ArrayList<>();
        // Children are copied into a list first because a View can have only one parent. Each one
        // must be detached from settings before addView puts it into a section body.
        for (int i = 0; i < settings.getChildCount(); i++) allSettings.add(settings.getChildAt(i));
        settings.removeAllViews();
        // Built under the now-empty settings column, so the sections take the place of the flat
        // list.
        LinearLayout preferences = host.designSection(settings, "Uygulama ve Tercihler");
        String[] prefKeys = new String[]{"Temalar", "Ses ve Mikrofon", "Tasarruf Modları",
                "Pil Ölçümü"};
        String[] prefSubs = new String[]{"Renk ve tema", "Mikrofon ve ses kalitesi",
                "Veri ve güç tercihleri", "Pil durumu ve karşılaştırma testleri"};
        // Icon ids line up by index with prefKeys and prefSubs. All three arrays, and prefBodies,
        // need four entries.
        int[] prefIcons = new int[]{24, 21, 25, 41};
        LinearLayout[] prefBodies = new LinearLayout[prefKeys.length];
        for (int p = 0; p < prefKeys.length; p++) {
            final int index = p;
            if (p > 0) RiderPanels.divider(host, preferences);
            // The audio body (index 1) gets tighter padding than the other three bodies.
            LinearLayout body = host.column(p == 1 ? 5 : 9, p == 1 ? 4 : 7);
            prefBodies[p] = body;
            // Open or closed state comes from screenState.settingsSectionsExpanded, so open
            // sections stay open when a theme or language change rebuilds the page. The array
            // needs at least four entries.
            body.setVisibility(host.screenState.settingsSectionsExpanded[p] ? View.VISIBLE : View.GONE);
            // The row's own action does nothing; the click listener set below replaces it.
            LinearLayout head = RiderPanels.row(host, prefIcons[p], prefKeys[p], prefSubs[p], false, true, () -> {});
            // The chevron is taken to be the last child that RiderPanels.row adds. It is rotated
            // 90 degrees when the section is open.
            View chev = head.getChildAt(head.getChildCount() - 1);
            chev.setRotation(host.screenState.settingsSectionsExpanded[p] ? 90f : 0f);
            head.setSelected(host.screenState.settingsSectionsExpanded[p]);
            LinearLayout sectionHead = head;
            // Flips the stored flag, shows or hides the body, and marks the head as selected when
            // open.
            sectionHead.setOnClickListener(view -> {
                boolean open = !host.screenState.settingsSectionsExpanded[index];
                host.screenState.settingsSectionsExpanded[index] = open;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                // While the automatic power saver is saving, the chevron jumps to its angle.
                // Otherwise it turns over 160 ms.
                if (AutomaticPowerSaver.saving(host)) chev.setRotation(open ? 90f : 0f);
                else chev.animate().rotation(open ? 90f : 0f).setDuration(160).start();
                sectionHead.setSelected(open);
            });
            preferences.addView(sectionHead); preferences.addView(body);
        }
        // Başlıklar atlanır; her başlıktan sonraki görünümler ilgili bölüme eklenir.
        int currentPrefSection = 0;
        // Title markers pick the target body. For example, hint, classicRow, the theme rows and
        // the pro views go to section 0; noiseRow through advancedAudio go to 1; the power box,
        // the auto box and both saving switches go to 2. Section 3 gets nothing here.
        for (View old : allSettings) {
            if (old == themeTitle) continue;
            if (old == audioTitle) { currentPrefSection = 1; continue; }
            if (old == savingsTitle) { currentPrefSection = 2; continue; }
            prefBodies[currentPrefSection].addView(old);
        }
        // The battery section gets its controls only after regrouping, so none of its views pass
        // through the marker loop.
        addBatteryUsageControls(prefBodies[3]);
        RiderPanels.divider(host, preferences);
        // Opens the system notification settings for this app's own package.
        preferences.addView(RiderPanels.row(host, 5, "Bildirimler", "Mesaj ve arama bildirimleri", false, true,
                () -> host.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName()))));
        RiderPanels.divider(host, preferences);
        // The language block always starts closed, because its open state is not stored in
        // screenState like the four sections above.
        LinearLayout languageBody = host.column(8, 4);
        languageBody.setVisibility(View.GONE);
        LinearLayout dilHead = RiderPanels.row(host, 2, "Dil ve Çeviri",
                RiderLanguage.preferenceLabel() + " · " + RiderLanguage.writingLabel(), false, true,
                () -> {
                });
        View dilC = dilHead.getChildAt(dilHead.getChildCount() - 1);
        dilHead.setOnClickListener(v -> {
            // State is read from the body's visibility, and the chevron jumps to its angle without
            // animating.
            boolean o = !(languageBody.getVisibility() == View.VISIBLE);
            languageBody.setVisibility(o ? View.VISIBLE : View.GONE);
            dilC.setRotation(o ? 90f : 0f);
        });
        preferences.addView(dilHead);
        preferences.addView(languageBody);
        LinearLayout appLanguage = RiderPanels.row(host, 2, "Uygulama dili", RiderLanguage.preferenceLabel(),
                false, true, () -> {
                });
        languageBody.addView(appLanguage); RiderPanels.divider(host, languageBody);
        LinearLayout messageLanguage = RiderPanels.row(host, 14, "Yazma dili", RiderLanguage.writingLabel(), false, true,
                () -> {
                });
        languageBody.addView(messageLanguage);
        // These casts rely on RiderPanels.row's layout: child 1 is a text column and its child 1
        // is the subtitle. A change to that layout breaks these lookups at runtime.
        TextView appLanguageDetail = (TextView) ((LinearLayout) appLanguage.getChildAt(1)).getChildAt(1);
        TextView messageLanguageDetail = (TextView) ((LinearLayout) messageLanguage.getChildAt(1)).getChildAt(1);
        TextView languageSummary = (TextView) ((LinearLayout) dilHead.getChildAt(1)).getChildAt(1);
        // After an app-language choice, the writing language is published and the whole page is
        // rebuilt, so every translated label is drawn again.
        appLanguage.setOnClickListener(view -> { RiderLanguage.current();
            RiderLanguage.picker(host, () -> { host.publishWritingLanguage(); host.showSettings(); }); });
        // A writing-language choice updates only the two subtitles in place and publishes the
        // change, with no rebuild.
        messageLanguage.setOnClickListener(view -> { RiderLanguage.writingPicker(host, () -> {
            messageLanguageDetail.setText(RiderLanguage.writingLabel());
            languageSummary.setText(RiderLanguage.preferenceLabel() + " · " + RiderLanguage.writingLabel());
            host.publishWritingLanguage();
        }); });
        RiderPanels.divider(host, languageBody);
        languageBody.addView(RiderTranslate.globalSwitch(host));

        LinearLayout account = host.designSection(settings, "Hesap ve Güvenlik");
        account.addView(RiderPanels.row(host, 4, "Görünen Ad", host.username, false, true,
                host::showChangeDisplayName));
        RiderPanels.divider(host, account);
        // With no auth object or no signed-in user, the email row shows a prompt instead of an
        // address.
        com.google.firebase.auth.FirebaseUser mailUser = host.auth == null ? null :
                host.auth.getCurrentUser();
        String mailTitle = mailUser != null && mailUser.getEmail() != null ? mailUser.getEmail() :
                RiderLanguage.t("E-posta adresini değiştir");
        account.addView(RiderPanels.row(host, 11, "E-posta", mailTitle, false, true,
                host::showChangeEmail));
        RiderPanels.divider(host, account);
        account.addView(RiderPanels.row(host, 10, "Şifre", "Hesap şifreni değiştir", false, true,
                host::showChangePassword));
        RiderPanels.divider(host, account);
        // Profil ve kapak fotoğrafı tek satırdan, seçim alt sayfasıyla açılır.
        LinearLayout mediaRow = RiderPanels.row(host, 7, "Profil ve Kapak Fotoğrafları",
                "Fotoğraf değiştir, aç veya kaldır", false, true, () -> {
                });
        // Choice 0 opens photo actions. Any other choice opens cover actions, but only when myUid
        // is not null; otherwise nothing happens. Both are anchored to mediaRow.
        mediaRow.setOnClickListener(view -> host.showThemedChoices("Profil ve Kapak",
                new String[]{"Profil Fotoğrafı", "Kapak Fotoğrafı"}, new int[]{7, 7}, 0, false,
                choice -> {
                    if (choice == 0) host.showPhotoActions(mediaRow);
                    else { String uid = host.myUid(); if (uid != null) host.profileExtras.coverActions(uid, mediaRow); }
                }));
        account.addView(mediaRow);
        RiderPanels.divider(host, account);
        // RiderSecurity adds its own rows straight into the account section at this position.
        RiderSecurity.addSettings(host, account);
        RiderPanels.divider(host, account);
        account.addView(RiderPanels.row(host, 10, "Gizlilik", "Hesap ve görünürlük", false, true, host::showPrivacy));

        LinearLayout legal = host.designSection(settings, "Yasal ve Destek");
        legal.addView(RiderPanels.row(host, 9, "Yasal Belgeler",
                "Gizlilik, koşullar ve çocuk güvenliği", false, true, () -> RiderLegal.show(host)));
        RiderPanels.divider(host, legal);
        legal.addView(RiderPanels.row(host, 43, "Çocuk Güvenliği Bildirimi",
                "Acil ve gizli bildirim", false, true,
                () -> RiderSocialTools.childSafetyTip(host)));
        // Logout asks for confirmation through a one-option sheet. Only choosing that option calls
        // host.logout().
        Button logout = host.polishedButton(RiderLanguage.t("Çıkış Yap"), host.currentTheme().dangerSoft,
                host.currentTheme().dangerSoft, host.currentTheme().danger, () -> host.showThemedChoices(RiderLanguage.t("Hesaptan çıkış"), new String[]{"Çıkış Yap"}, new int[]{27}, 0, true, selected -> host.logout()));
        // The logout button goes below the sections with a 12dp gap from placeButton.
        logout.setTextSize(14); host.placeButton(settings, logout, 12);
    }

    /** Pil, sıcaklık ve veri durum kutuları, özet, teknik detaylar ve pil testi kontrolleri. */
    void addBatteryUsageControls(LinearLayout section) {
        // A new tracker is made for each build of this panel, and every button below reads or
        // changes state through it.
        BatteryUsageTracker tracker = new BatteryUsageTracker(host);
        RiderStyle.Theme t0 = host.currentTheme();
        LinearLayout tiles = new LinearLayout(host);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        // Kept in an array so the refresh lambda can write the battery, temperature and data tiles
        // after the loop ends.
        final TextView[] tileValues = new TextView[3];
        String[] tileLabels = {"Pil", "Sıcaklık", "Veri"};
        for (int tileIndex = 0; tileIndex < 3; tileIndex++) {
            LinearLayout tile = host.column(6, 2);
            tile.setGravity(Gravity.CENTER);
            tile.setBackground(RiderStyle.rounded(host, t0.control, 12));
            TextView value = host.polishedText("—", 13, t0.ink, true);
            value.setGravity(Gravity.CENTER); value.setSingleLine(true);
            TextView name = host.polishedText(tileLabels[tileIndex], 11, t0.muted, false);
            name.setGravity(Gravity.CENTER);
            tile.addView(value); tile.addView(name);
            tileValues[tileIndex] = value;
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (tileIndex > 0) tileParams.setMarginStart(host.dp(6));
            tiles.addView(tile, tileParams);
        }
        section.addView(tiles);
        TextView summary = host.polishedText("", 13, t0.ink, false);
        summary.setPadding(host.dp(2), host.dp(6), host.dp(2), host.dp(4));
        section.addView(summary);
        // The controls box is emptied and filled again on each refresh, so its buttons always
        // match whether a test is running.
        LinearLayout controls = host.column(4, 2);
        controls.setBackground(RiderStyle.outlined(host, t0.surface, 16));
        section.addView(controls);
        TextView details = host.polishedText("", 12, t0.muted, false);
        details.setVisibility(View.GONE);
        details.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(4));
        final TextView drawerToggle = host.polishedText("Teknik Detaylar  ▾", 12, t0.accent, true);
        drawerToggle.setPadding(host.dp(2), host.dp(6), host.dp(2), host.dp(2));
        // The architecture status card (Compose) shows with the technical details.
        View statusCard = com.obtalor.riderchat.ui.compose.RiderComposeHostKt.architectureStatusCardView(host);
        // Starts hidden together with the details text, and the drawer toggle shows both at once.
        statusCard.setVisibility(View.GONE);
        // One tap opens or closes both details and the status card, and switches the arrow in the
        // label.
        drawerToggle.setOnClickListener(view -> {
            boolean open = details.getVisibility() != View.VISIBLE;
            details.setVisibility(open ? View.VISIBLE : View.GONE);
            statusCard.setVisibility(open ? View.VISIBLE : View.GONE);
            drawerToggle.setText(open ? "Teknik Detaylar  ▴" : "Teknik Detaylar  ▾");
        });
        section.addView(drawerToggle);
        section.addView(details);
        section.addView(statusCard);
        section.addView(host.polishedText(RiderLanguage.t("Şarjda değilken en az 15 dk Boşta ve RiderChat testi yapıp karşılaştırabilirsin."),
                11, t0.muted, false));
        // Dizi, yenileme işinin kendi içindeki düğmelerden yeniden çağrılabilmesi içindir.
        Runnable[] refreshRef = new Runnable[1];
        // Reads the power snapshot, this app's traffic, memory and the last battery broadcast,
        // then redraws the tiles, summary, details and controls. It is stored in an array so the
        // buttons it creates can call it again.
        refreshRef[0] = () -> {
            int[] snap = OracleDatabase.getInstance().powerWatchSnapshot();
            long rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            long txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            // TrafficStats returns a negative value when per-UID counts are not available, so both
            // values must be zero or more before any MB figure is shown.
            boolean trafficKnown = rxBytes >= 0L && txBytes >= 0L;
            // Bytes are divided by 1048576. For example, 3145728 received plus sent bytes shows as
            // "3.0 MB".
            String network = trafficKnown
                    ? String.format(Locale.getDefault(), "%.1f MB", (rxBytes + txBytes) / 1048576.0) : "—";
            String networkDetail = trafficKnown
                    ? String.format(Locale.getDefault(), "↓ %.1f MB · ↑ %.1f MB",
                            rxBytes / 1048576.0, txBytes / 1048576.0) : "—";
            Debug.MemoryInfo memory = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memory);
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything. The result can be null, so every extra falls back to -1.
            Intent battery = host.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra("level", -1);
            int scale = battery == null ? -1 : battery.getIntExtra("scale", -1);
            int status = battery == null ? -1 : battery.getIntExtra("status", -1);
            // 2 = şarj oluyor, 5 = dolu
            boolean charging = status == 2 || status == 5;
            // The level is scaled to a percentage, for example level 45 with scale 50 gives 90. It
            // stays -1 when either value is missing or the scale is 0.
            int pct = level >= 0 && scale > 0 ? Math.round(level * 100.0f / scale) : -1;
            // The battery temperature comes in tenths of a degree, so 315 shows as "31.5 °C".
            // Integer.MIN_VALUE marks a missing reading.
            int rawTemperature = battery == null ? Integer.MIN_VALUE
                    : battery.getIntExtra("temperature", Integer.MIN_VALUE);
            String temperature = rawTemperature == Integer.MIN_VALUE ? "—"
                    : String.format(Locale.getDefault(), "%.1f °C", rawTemperature / 10.0);
            // The percent sign comes before the number, for example "%90 ⚡" while charging or
            // full.
            tileValues[0].setText(pct >= 0 ? "%" + pct + (charging ? " ⚡" : "") : "—");
            tileValues[1].setText(temperature);
            tileValues[2].setText(network);
            String review = tracker.describe();
            summary.setText(review);
            // Fills the power snapshot text with seven values: the first three snapshot entries
            // (so snap needs at least three), total PSS divided by 1024, process CPU milliseconds
            // divided by 1000, the down/up traffic line and the temperature.
            details.setText(RiderLanguage.str(R.string.rc_power_snapshot, new Object[]{
                    snap[0], snap[1], snap[2], memory.getTotalPss() / 1024,
                    android.os.Process.getElapsedCpuTime() / 1000L, networkDetail, temperature}));
            controls.removeAllViews();
            boolean running = tracker.active();
            if (!running) {
                controls.addView(RiderPanels.row(host, 25, "Boşta Testi Başlat", "Ekran kapalı/boşta referans", false, true, () -> {
                    // start returns an error text or null. The panel refreshes either way, so the
                    // controls switch to the running layout only if the tracker reports it is
                    // active.
                    String error; if ((error = tracker.start("idle")) != null) Toast.makeText(host, error, Toast.LENGTH_LONG).show(); refreshRef[0].run();
                }));
                RiderPanels.divider(host, controls);
                controls.addView(RiderPanels.row(host, 18, "RiderChat Testi Başlat", "Aktif kullanım tüketimi", false, true, () -> {
                    String error; if ((error = tracker.start("rider")) != null) Toast.makeText(host, error, Toast.LENGTH_LONG).show(); refreshRef[0].run();
                }));
                RiderPanels.divider(host, controls);
                // History is cleared only after the confirmation sheet, and then the panel
                // refreshes.
                controls.addView(RiderPanels.row(host, 27, "Geçmişi Temizle", null, false, true, () -> host.showThemedChoices("Pil ölçümlerini temizle", new String[]{"Geçmişi temizle"}, new int[]{27}, 0, true, selected -> { tracker.clearHistory(); refreshRef[0].run(); })));
            } else {
                // Finishing shows any returned error and then refreshes, which brings back the
                // start buttons once the tracker is no longer active.
                controls.addView(RiderPanels.row(host, 9, "Testi Bitir ve Kaydet", null, false, true, () -> { String error; if ((error = tracker.finish()) != null) Toast.makeText(host, error, Toast.LENGTH_LONG).show(); refreshRef[0].run(); }));
                RiderPanels.divider(host, controls);
                controls.addView(RiderPanels.row(host, 41, "Ölçümü Yenile", null, false, true, () -> refreshRef[0].run()));
            }
        };
        // Fills the panel once at build. After that it updates only through the buttons above or a
        // rebuild of the page; there is no timer.
        refreshRef[0].run();
    }

    /**
     * Adds one title, description and switch row to parent. The key decides where the initial
     * value is read from, and every change is written through host.saveMode with the same key.
     */
    void addSavingSwitch(LinearLayout parent, String title, String description, String key) {
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(14), host.dp(10), host.dp(14), host.dp(10));
        row.setBackground(host.polishedBackground(host.currentTheme().surface, host.currentTheme().surface, 18));
        LinearLayout text = new LinearLayout(host); text.setOrientation(LinearLayout.VERTICAL);
        text.addView(host.polishedText(title, 16, host.currentTheme().ink, true));
        text.addView(host.polishedText(description, 12, host.currentTheme().muted, false));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        Switch toggle = new Switch(RiderStyle.widgetContext(host));
        // "power_saver": dengeli dışındaki her mod açık sayılır; Opus DTX varsayılan olarak açıktır.
        boolean mainSwitch = "power_saver".equals(key)
                ? !"balanced".equals(AutomaticPowerSaver.selected(host))
                : "opus_dtx".equals(key)
                ? host.getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE).getBoolean("opus_dtx", true) : host.saving(key);
        // The initial value is set before the listener is attached, so building the row does not
        // call saveMode.
        toggle.setChecked(mainSwitch);
        toggle.setOnCheckedChangeListener((button, enabled) -> host.saveMode(key, enabled));
        row.addView(toggle);
        // Three exact title strings get the compact layout: 48dp minimum height and a 3dp bottom
        // margin instead of 54dp and 5dp. Renaming a title changes its spacing.
        row.setMinimumHeight(host.dp("Yüksek ses kalitesi".equals(title) || "Ses dengeleme".equals(title) || "Opus DTX · Akıllı Ses Tasarrufu".equals(title) ? 48 : 54));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = host.dp("Yüksek ses kalitesi".equals(title) || "Ses dengeleme".equals(title) || "Opus DTX · Akıllı Ses Tasarrufu".equals(title) ? 3 : 5); parent.addView(row, rowParams);
    }

    /**
     * Adds a radio group with three work modes. The "balanced", "power" and "ultra" ids line up by
     * index with names and descriptions.
     */
    void addPowerModeControls(LinearLayout parent) {
        LinearLayout box = host.column(8, 8);
        box.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        box.setBackground(host.polishedBackground(host.currentTheme().surface,
                host.currentTheme().surface, 18));
        box.addView(host.polishedText(RiderLanguage.t("Çalışma Modu"), 16, host.currentTheme().ink, true));
        String[] modes = new String[]{"balanced", "power", "ultra"};
        String[] names = new String[]{"Dengeli", "Güç Tasarrufu · Varsayılan", "Ultra Tasarruf"};
        String[] descriptions = new String[]{"Standart görsel deneyim",
                "Az arka plan işlemi, sesli görüşme önceliği", "Minimum sosyal yenileme ve animasyon"};
        RadioGroup group = new RadioGroup(host); group.setOrientation(RadioGroup.VERTICAL);
        RadioButton[] buttons = new RadioButton[modes.length];
        // If the stored mode matches none of the three ids, no button starts checked.
        String active = AutomaticPowerSaver.selected(host);
        for (int index = 0; index < modes.length; index++) {
            final String mode = modes[index];
            RadioButton button = new RadioButton(RiderStyle.widgetContext(host));
            // Generated ids give each button a unique id, which RadioGroup.check and the id lookup
            // in the listener need.
            button.setId(View.generateViewId()); button.setText(names[index] + "\n" + descriptions[index]);
            button.setTextSize(14); button.setTextColor(host.currentTheme().ink);
            button.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
            group.addView(button, new RadioGroup.LayoutParams(-1, host.dp(65)));
            buttons[index] = button;
            // Checked before the listener is attached at the next step, so restoring the stored
            // mode does not call select again.
            if (mode.equals(active)) group.check(button.getId());
        }
        group.setOnCheckedChangeListener((radioGroup, id) -> {
            // The checked id is mapped back to its index to find the mode string, for example the
            // second button selects "power".
            for (int index = 0; index < buttons.length; index++) if (buttons[index].getId() == id) {
                AutomaticPowerSaver.select(host, modes[index]);
                break;
            }
        });
        box.addView(group);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.bottomMargin = host.dp(10);
        parent.addView(box, boxParams);
    }

    /**
     * Adds the automatic Ultra saving box: an on/off switch, a battery threshold slider and a
     * switch for returning to the chosen mode on charge. Each change is saved to
     * "riderchat_settings" and then AutomaticPowerSaver.refresh is called.
     */
    void addAutomaticSavingControls(LinearLayout parent) {
        SharedPreferences prefs = host.getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE);
        LinearLayout box = new LinearLayout(host); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(host.dp(16), host.dp(12), host.dp(16), host.dp(16));
        box.setBackground(host.polishedBackground(host.currentTheme().surface,
                host.currentTheme().surface, 18));
        LinearLayout top = new LinearLayout(host); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = host.polishedText("Otomatik Ultra Tasarruf", 16, host.currentTheme().ink, true);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        Switch auto = new Switch(RiderStyle.widgetContext(host));
        // When never set, automatic saving counts as on.
        auto.setChecked(prefs.getBoolean("power_saver_auto", true)); top.addView(auto);
        box.addView(top);
        TextView threshold = host.polishedText(RiderLanguage.t("Pil eşiği: %20"), 14, host.currentTheme().muted, false);
        box.addView(threshold); SeekBar bar = new SeekBar(host); bar.setMax(4);
        // The stored threshold is clamped to 20–40 and mapped to a 0–4 slider position in steps of
        // 5. For example, 35 gives position 3, and a stored 50 is clamped to 40, which gives
        // position 4.
        int current = Math.max(20, Math.min(40, prefs.getInt("power_saver_threshold", 20)));
        bar.setProgress((current - 20) / 5); threshold.setText(RiderLanguage.t("Pil eşiği: %") + current);
        box.addView(bar);
        Switch autoRestore = new Switch(RiderStyle.widgetContext(host));
        autoRestore.setText(RiderLanguage.t("Şarja bağlanınca seçili moda dön"));
        autoRestore.setTextColor(host.currentTheme().ink); autoRestore.setChecked(prefs.getBoolean("power_saver_restore_charging", true)); box.addView(autoRestore);
        // The slider and the restore switch work only while automatic saving is on, and the auto
        // switch's listener keeps them in step.
        bar.setEnabled(auto.isChecked()); autoRestore.setEnabled(auto.isChecked());
        auto.setOnCheckedChangeListener((button, enabled) -> {
            prefs.edit().putBoolean("power_saver_auto", enabled).apply();
            bar.setEnabled(enabled); autoRestore.setEnabled(enabled);
            AutomaticPowerSaver.refresh(host);
        });
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each slider position shows 20 + 5×progress, for example position 2 shows "%30". The
            // value is saved and the saver refreshed only when the user drags the slider.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                int value = 20 + progress * 5; threshold.setText(RiderLanguage.t("Pil eşiği: %") + value);
                if (user) { prefs.edit().putInt("power_saver_threshold", value).apply();
                    AutomaticPowerSaver.refresh(host); }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // When never set, the restore-on-charging flag counts as on, as the read above shows.
        autoRestore.setOnCheckedChangeListener((button, enabled) -> {
            prefs.edit().putBoolean("power_saver_restore_charging", enabled).apply();
            AutomaticPowerSaver.refresh(host);
        });
        box.addView(host.polishedText(RiderLanguage.t("Pil seçtiğin eşik değere inince Ultra etkinleşir. Şarja bağlanınca veya ")
                + "pil eşik üzerine çıktığında seçili mod geri gelir. Görüşmeler kesilmez.", 12,
                host.currentTheme().muted, false));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.bottomMargin = host.dp(10);
        parent.addView(box, boxParams);
    }
    /**
     * Maps the five classic themes to their neon versions. Any other theme, or neon false, returns
     * the input unchanged.
     */
    RiderStyle.Theme themeForMode(RiderStyle.Theme theme, boolean neon) {
        if (!neon) return theme;
        switch (theme) {
            case WHITE: return RiderStyle.Theme.WHITE_NEON;
            case BLACK: return RiderStyle.Theme.BLACK_NEON;
            case PURPLE: return RiderStyle.Theme.PURPLE_NEON;
            case BLUE: return RiderStyle.Theme.BLUE_NEON;
            case SAND: return RiderStyle.Theme.SAND_NEON;
            default: return theme;
        }
    }

    void applySelectedTheme(RiderStyle.Theme selected) {
        // Pro temalar etkin üyelik olmadan üyelik ekranına yönlendirir.
        if (RiderStyle.isProTheme(selected) && !RiderProAccess.ownActive()) { RiderProUi.membership(host); return; }
        // Choosing the stored theme returns early, so the page is not rebuilt. The stored id is
        // compared, not the resolved theme: a gated premium id resolves to white.
        if (selected.id.equals(host.getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE).getString("theme", RiderStyle.Theme.WHITE.id))) return;
        // The new theme is saved first, because the next line reads the theme back from storage
        // instead of using selected directly.
        RiderStyle.saveTheme(host, selected);
        // host.theme takes whatever RiderStyle.theme resolves from storage, which can differ from
        // selected.
        host.theme = RiderStyle.theme(host);
        // Rebuilds the page, so swatches, strokes and section colours show the new theme. Open
        // sections stay open through screenState.
        showSettings();
    }
}
