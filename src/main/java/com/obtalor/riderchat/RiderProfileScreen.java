/*
 * Builds the signed-in rider's own profile page and the dialogs reached from it: the likes grid,
 * the shareable QR code and the noise-suppression picker. It also supplies helper rows and
 * switches that settings screens combine into tabbed panels. Each piece is drawn first from host
 * fields and the host's own-profile cache. It then starts database, premium and account requests
 * whose callbacks patch the views already built. Callbacks on the profile page check a generation
 * number captured at build time, the current uid, or both, before touching views, so late replies
 * after navigation or an account change are dropped.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only the activity, so each call rebuilds its views from scratch; any state that must
 * outlive a page lives on host.
 */
final class RiderProfileScreen {
    private final MainActivity host;

    RiderProfileScreen(MainActivity host) { this.host = host; }

    /**
     * Builds the page from top to bottom: header, scrolling hero and identity column, bio row,
     * stats bar, action list, admin or management block, then bottom navigation. Cached values
     * appear first and are replaced as fresh data arrives.
     */
    void showMyProfile() {
        // Rider mode has no own-profile page, so the call is ignored rather than redirected.
        if (host.riderMode) return;
        FirebaseUser user = host.auth.getCurrentUser();
        // Without a Firebase user there is no uid to load, so the login screen is shown instead.
        if (user == null) {
            host.showLogin();
            return;
        }

        LinearLayout page = host.fullScreen(16);
        // The settings button has an empty label: the icon is drawn as a foreground and the
        // content description supplies the accessible name.
        Button settings = host.designAction("", host::showSettings);
        settings.setPadding(0, 0, 0, 0);
        settings.setGravity(Gravity.CENTER);
        settings.setForeground(RiderNavIcon.drawable(host, 58, host.theme.accent, 20));
        settings.setForegroundGravity(Gravity.CENTER);
        settings.setContentDescription(RiderLanguage.t("Ayarlar"));
        page.addView(host.pageHeader("Profil", settings));

        LinearLayout hero = new LinearLayout(host);
        hero.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ScrollView scroll = new ScrollView(host);
        // The scroll position is restored under the "profile" key, so returning to this tab keeps
        // the previous offset.
        host.restoreTabScroll(scroll, "profile");
        scroll.setFillViewport(false);
        LinearLayout content = host.column(0, 4);
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll view take whatever height the header and bottom
        // navigation leave.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        ImageView avatar = host.profileAvatar(108);
        content.addView(host.profileExtras.hero(user.getUid(), host.riderStatuses.avatar(avatar, 108, user.getUid(), host.username, true, host::showProfilePhotoPreview),
                120, hero, true));

        LinearLayout identity = host.column(20, 0);
        content.addView(identity);
        TextView name = host.polishedText(host.username, 20, host.currentTheme().ink, true);
        name.setGravity(Gravity.START);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout nameRow = new LinearLayout(host);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        identity.addView(nameRow);
        RiderProUi.badge(host, nameRow, user.getUid(), name);
        // Until a rider id has been received once, a loading text is shown; after that the last
        // known id appears at once while the listener refreshes it.
        TextView riderIdLine = host.polishedText(host.displayedOwnRiderId.isEmpty()
                        ? RiderLanguage.t("Kullanıcı adı yükleniyor…") : RiderLanguage.t("Kullanıcı adı: ") + "@" + host.displayedOwnRiderId,
                13, host.currentTheme().muted, false);
        riderIdLine.setGravity(Gravity.START);
        identity.addView(riderIdLine);
        // Captured so every later callback can tell whether this build is still the one on screen;
        // callbacks whose generation host.onScreen rejects return early.
        int profileGeneration = host.screenVersion;
        host.observeScreen(host.database().collection("users").document(user.getUid())
                .addSnapshotListener((doc, err) -> {
                    // Also requires the uid to still match, so a reply for a previous account
                    // never writes into the fields of the current one.
                    if (!host.onScreen(profileGeneration) || !user.getUid().equals(host.myUid())) return;
                    if (err == null && doc != null) {
                        String nextPhoto = doc.getString("photoBase64");
                        // A missing field becomes an empty string so the equality test below works
                        // and the avatar is redrawn only when the stored photo actually changes.
                        if (nextPhoto == null) nextPhoto = "";
                        if (!nextPhoto.equals(host.profilePhotoBase64)) {
                            host.profilePhotoBase64 = nextPhoto;
                            host.displayOwnAvatar(avatar);
                        }
                        String riderId = doc.getString("riderId");
                        // Written back to the host so the next build of this page shows the id at
                        // once instead of the loading text.
                        host.displayedOwnRiderId = riderId == null ? "" : riderId;
                        riderIdLine.setText(riderId == null ? "" : RiderLanguage.t("Kullanıcı adı: ") + "@" + riderId);
                    } else {
                        // An error or a null snapshot replaces the line with a load-failure
                        // message; the avatar and the cached id are left as they were.
                        riderIdLine.setText(RiderLanguage.t("Kullanıcı adı yüklenemedi"));
                    }
                }));

        // Must run before the cache fields below are read, so the bio and stat counters come from
        // this uid's cache.
        host.ensureProfileCache(user.getUid());
        // An empty cached bio shows a tap-to-add hint in the muted color; the publicProfiles read
        // below makes the same choice again with fresh data.
        TextView bio = host.polishedText(host.ownProfileCache.cachedBioText.isEmpty() ? RiderLanguage.t("Biyografi eklemek için dokun…") : host.ownProfileCache.cachedBioText,
                14, host.ownProfileCache.cachedBioText.isEmpty() ? host.currentTheme().muted : host.currentTheme().ink, false);
        bio.setMaxLines(3); bio.setEllipsize(TextUtils.TruncateAt.END);
        bio.setPadding(host.dp(2), host.dp(6), host.dp(2), host.dp(4));
        bio.setOnClickListener(ignored -> host.showEditBiography());
        identity.addView(bio, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout bioActions = new LinearLayout(host);
        bioActions.setOrientation(LinearLayout.HORIZONTAL);
        bioActions.setGravity(Gravity.CENTER_VERTICAL);
        TextView voiceBio = host.polishedText("", 12, host.currentTheme().accent, true);
        voiceBio.setGravity(Gravity.CENTER);
        voiceBio.setPadding(host.dp(12), host.dp(6), host.dp(12), host.dp(6));
        // Hidden until the premium request below confirms an active profile with a recorded voice
        // bio.
        voiceBio.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(-2, host.dp(32));
        voiceParams.setMarginEnd(host.dp(8));
        bioActions.addView(voiceBio, voiceParams);
        android.view.View editBio = RiderPanels.iconButton(host, 14, "Biyografiyi düzenle", host.currentTheme().control, host.currentTheme().muted, host::showEditBiography);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(host.dp(32), host.dp(32));
        editParams.setMarginEnd(host.dp(8));
        bioActions.addView(editBio, editParams);
        // The joined label appears only when the Firebase metadata has a positive creation
        // timestamp; otherwise the row holds just the voice and edit buttons.
        if (user.getMetadata() != null && user.getMetadata().getCreationTimestamp() > 0L) {
            TextView joined = host.polishedText(RiderUiValues.joinedLabel(user.getMetadata().getCreationTimestamp()), 11, host.currentTheme().muted, false);
            joined.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); joined.setSingleLine(true); joined.setMaxLines(1);
            // Auto-sizing from 11 down to 8 sp keeps long localized dates on one line inside the
            // weighted slot.
            joined.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
            bioActions.addView(joined, new LinearLayout.LayoutParams(0, host.dp(32), 1));
        }
        LinearLayout.LayoutParams bioActionsParams = new LinearLayout.LayoutParams(-1, -2);
        bioActionsParams.topMargin = host.dp(4); bioActionsParams.bottomMargin = host.dp(4);
        identity.addView(bioActions, bioActionsParams);
        // A one-shot read of the public bio; the result also refreshes the cache so the next page
        // build starts with it.
        host.database().collection("publicProfiles").document(user.getUid()).getForDisplay().addOnSuccessListener(profile -> {
            if (!host.onScreen(profileGeneration) || !user.getUid().equals(host.myUid())) return;
            String nextBio = profile.getString("bio");
            host.ownProfileCache.cachedBioText = nextBio == null ? "" : nextBio;
            boolean emptyBio = host.ownProfileCache.cachedBioText.isEmpty();
            bio.setText(emptyBio ? RiderLanguage.t("Biyografi eklemek için dokun…") : host.ownProfileCache.cachedBioText);
            bio.setTextColor(emptyBio ? host.currentTheme().muted : host.currentTheme().ink);
        });
        RiderPremiumApi.profileRequest(RiderPremiumProfile.getUser(user.getUid()), (premium, premiumError) -> {
            // Any error, missing reply or inactive premium leaves the voice button hidden.
            if (!host.onScreen(profileGeneration) || premiumError != null || premium == null || !premium.optBoolean("active")) return;
            // org.json's optString turns a JSON null into the text "null", so isNull is checked
            // first to keep that from being treated as audio data.
            String voice = premium.isNull("voiceBase64") ? "" : premium.optString("voiceBase64", "");
            if (voice.isEmpty()) return;
            // voiceSeconds falls back to 15 when the response does not carry it.
            voiceBio.setText("▶  " + RiderLanguage.t("Sesli biyografi") + " · " + premium.optInt("voiceSeconds", 15) + " " + RiderLanguage.t("sn"));
            voiceBio.setBackground(RiderStyle.rounded(host, host.currentTheme().accentSoft, 16));
            voiceBio.setTextColor(host.currentTheme().accent);
            voiceBio.setVisibility(android.view.View.VISIBLE);
            voiceBio.setOnClickListener(ignored -> RiderPremiumProfile.playEncoded(host, voice, voiceBio));
        });

        LinearLayout stats = new LinearLayout(host);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        stats.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 16));
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, host.dp(72));
        statsParams.topMargin = host.dp(8); identity.addView(stats, statsParams);
        // Cache counters below zero mean "not yet known" and show as an ellipsis until fresh
        // values replace them.
        TextView friends = host.polishedText((host.ownProfileCache.cachedFriendCount >= 0 ? host.ownProfileCache.cachedFriendCount : "…") + "\n" + RiderLanguage.t("Arkadaş"), 14, host.currentTheme().ink, true);
        TextView online = host.polishedText((host.ownProfileCache.cachedOnlineCount >= 0 ? host.ownProfileCache.cachedOnlineCount : "…") + "\n" + RiderLanguage.t("Çevrimiçi"), 14, host.currentTheme().ink, true);
        TextView likes = host.polishedText((host.ownProfileCache.cachedLikeCount >= 0 ? host.ownProfileCache.cachedLikeCount : "…") + "\n" + RiderLanguage.t("Beğeni"), 14, host.currentTheme().ink, true);
        TextView monthlyLikes = host.polishedText((host.ownProfileCache.cachedStatusLikeCount >= 0 ? host.ownProfileCache.cachedStatusLikeCount : "…") + "\n" + RiderLanguage.t("Anlık"), 14, host.currentTheme().ink, true);
        TextView[] statsValues = {friends, online, likes, monthlyLikes};
        friends.setGravity(Gravity.CENTER); online.setGravity(Gravity.CENTER); likes.setGravity(Gravity.CENTER); monthlyLikes.setGravity(Gravity.CENTER);
        // Icon kinds and colors run parallel to statsValues; the fourth color is a fixed ARGB
        // literal instead of a theme color.
        int[] icons = {3, 12, 37, 45}, iconColors = {host.currentTheme().ink, host.currentTheme().green, host.currentTheme().danger, 0xffef4444};
        for (int i = 0; i < statsValues.length; i++) {
            // Dividers are added only before the second and later stats, so four stats get three
            // dividers.
            if (i > 0) {
                View divider = new View(host);
                divider.setBackgroundColor(RiderThemeArtwork.mix(host.currentTheme().line, host.currentTheme().page, 0.35f));
                LinearLayout.LayoutParams divider_layout = new LinearLayout.LayoutParams(RiderStyle.hairline(host), host.dp(38));
                divider_layout.gravity = Gravity.CENTER_VERTICAL; stats.addView(divider, divider_layout);
            }
            LinearLayout stat = host.column(0, 4); stat.setGravity(Gravity.CENTER);
            stat.addView(new RiderNavIcon(host, icons[i], iconColors[i]), new LinearLayout.LayoutParams(host.dp(16), host.dp(16)));
            stat.addView(statsValues[i], new LinearLayout.LayoutParams(-1, -2));
            // Zero width with weight 1 gives each of the four stats an equal share of the bar.
            stats.addView(stat, new LinearLayout.LayoutParams(0, -1, 1));
        }
        online.setOnClickListener(ignored -> host.showFriends());
        likes.setOnClickListener(ignored -> showProfileLikes(user.getUid()));
        // The likes text and the friend and online texts are handed to host observers, which take
        // over updating them from here.
        host.observeProfileLikes(user.getUid(), likes);
        host.observeProfileFriendCounts(user.getUid(), friends, online);
        monthlyLikes.setOnClickListener(ignored -> RiderStatuses.showLeaderboard(host));
        // Unlike the listeners above, this callback stores the count in the cache even after the
        // page has changed, and writes the text only while the generation is still current; optInt
        // yields 0 if the count is absent.
        RiderAccountApi.request("status-likes", SocialApi.data("action", "count", "targetUid", user.getUid()), (response, error) -> {
            if (error != null || response == null || !user.getUid().equals(host.myUid())) return;
            int count = response.optInt("count");
            host.ownProfileCache.cachedStatusLikeCount = count;
            if (host.onScreen(profileGeneration)) monthlyLikes.setText(count + "\n" + RiderLanguage.t("Anlık"));
        });
        RiderSocialTools.addProfile(host, identity, user.getUid(), true);
        LinearLayout profileActions = host.column(6, 2);
        profileActions.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 16));
        LinearLayout.LayoutParams profileActionParams = new LinearLayout.LayoutParams(-1, -2);
        profileActionParams.topMargin = host.dp(10);
        profileActions.addView(RiderPanels.row(host, 42, "Garajım", null, false, true, () -> host.premiumExtras.openGallery(user.getUid(), true)));
        RiderPanels.divider(host, profileActions);
        // Checks the caller's own RiderPro state on tap. An error is shown as a message, an active
        // subscription opens the hub, and otherwise the premium feature flow leads to the premium
        // profile screen.
        LinearLayout premiumRow = RiderPanels.row(host, 40, "RiderPro", null, false, true,
                () -> RiderProAccess.own(false, (ownPro, ownProError) -> {
                    if (ownProError != null) host.message(ownProError);
                    else if (RiderProAccess.ownActive()) RiderProUi.openHub(host);
                    else host.openPremiumFeature(() -> RiderPremiumProfile.open(host));
                }));
        profileActions.addView(premiumRow);
        RiderPanels.divider(host, profileActions);
        profileActions.addView(RiderPanels.row(host, 22, "Profili Paylaş", null, false, true, () -> showProfileShare(user.getUid())));
        RiderPanels.divider(host, profileActions);
        profileActions.addView(RiderPanels.row(host, 9, "Rider Notlar", null, false, true, host::showRiderNotes));
        RiderPanels.divider(host, profileActions);
        profileActions.addView(RiderPanels.row(host, 37, "Premium Hediye Et", null, false, true, host::showPremiumGiftInfo));
        RiderPanels.divider(host, profileActions);
        profileActions.addView(RiderPanels.row(host, 46, "Profil Önizleme", null, false, true, host::showOwnProfileAsVisitor));
        identity.addView(profileActions, profileActionParams);
        LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(-1, host.dp(40));
        presetParams.topMargin = host.dp(8);
        identity.addView(premiumCompactAction("Koleksiyonlarım", false, () -> host.premiumExtras.openPresets()), presetParams);
        // Super admins get a management section with the admin panel; everyone else gets the
        // management shortcut from RiderSocialTools.
        if (host.isSuperAdmin()) {
            LinearLayout admin = host.designSection(identity, "Yönetim Araçları");
            admin.addView(RiderPanels.row(host, 10, "Süper Admin Yetkileri", null, false, true, host::showAdminPanel));
        } else {
            RiderSocialTools.addManagementShortcut(host, identity);
        }

        host.riderBottomNavigation(page, 3);
    }

    /**
     * Regroups three panels already inside settings into one tabbed block. Each panel is expected
     * to be preceded by a single heading view, which is removed along with it.
     */
    void makeProfileSettingsTabs(LinearLayout settings, LinearLayout exact, LinearLayout defaults, LinearLayout future) {
        LinearLayout[] panels = {exact, defaults, future};
        // Computed before any removal, so the tab block goes where the heading of exact stood.
        // Example: children [A, H1, exact, H2, defaults, H3, future] give insertAt 1; after the
        // six removals only A remains, and the tabs land at index 1, right after A.
        int insertAt = settings.indexOfChild(exact) - 1;
        for (LinearLayout panel : panels) {
            // A panel at index 0 has no heading to remove; a panel that is not in settings gives
            // -1, and then neither removal does anything.
            int panelIndex = settings.indexOfChild(panel); if (panelIndex > 0) settings.removeViewAt(panelIndex - 1);
            settings.removeView(panel);
        }
        LinearLayout tabsHost = host.column(0, 8), tabBar = new LinearLayout(host);
        tabBar.setOrientation(LinearLayout.HORIZONTAL); tabBar.setPadding(0, host.dp(4), 0, host.dp(8));
        LinearLayout contentBody = host.column(0, 0); LinearLayout[] tabs = new LinearLayout[3];
        String[] labels = {"Profil", "Ses", "Tasarruf"};
        for (int i = 0; i < tabs.length; i++) {
            int selected = i;
            LinearLayout tab = host.compactTab(labels[i], () -> {
                host.screenState.profileSettingsTab = selected;
                // The ScrollView is found by walking up from settings on every click, so it is
                // whatever ScrollView holds the column at that moment.
                ScrollView scroll = null; ViewParent ancestor = settings.getParent();
                while (ancestor != null) {
                    if (ancestor instanceof ScrollView) { scroll = (ScrollView) ancestor; break; }
                    ancestor = ancestor.getParent();
                }
                int oldScroll = scroll == null ? 0 : scroll.getScrollY();
                ScrollView restoredScroll = scroll;
                for (int pageIndex = 0; pageIndex < panels.length; pageIndex++) {
                    // Exactly one panel is visible and its tab is styled as selected; the other
                    // panels are GONE so they take no space.
                    panels[pageIndex].setVisibility(pageIndex == selected ? View.VISIBLE : View.GONE);
                    host.styleInboxTab(tabs[pageIndex], pageIndex == selected);
                }
                // Swapping panels changes the content height and can shift the scroll, so the old
                // offset is restored via post, after the next layout pass.
                if (restoredScroll != null) restoredScroll.post(() -> restoredScroll.scrollTo(0, oldScroll));
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, host.dp(43), 1);
            // tabs is filled during this loop, before any click can run, so the click handler can
            // index every tab.
            tabBar.addView(tab, params); tabs[i] = tab; contentBody.addView(panels[i]);
        }
        tabsHost.addView(tabBar); tabsHost.addView(contentBody);
        settings.addView(tabsHost, Math.max(0, insertAt));
        // The stored tab index is clamped to 0..2, so a stale or out-of-range value still selects
        // a real panel.
        host.screenState.profileSettingsTab = Math.max(0, Math.min(2, host.screenState.profileSettingsTab));
        for (int i = 0; i < panels.length; i++) {
            boolean active = i == host.screenState.profileSettingsTab;
            panels[i].setVisibility(active ? View.VISIBLE : View.GONE);
            host.styleInboxTab(tabs[i], active);
        }
    }

    /**
     * Builds a small outlined button with an icon and a single-line title. filled only switches
     * the icon and text to the on-accent color; the background is always the soft accent outline.
     */
    LinearLayout premiumCompactAction(String label, boolean filled, Runnable action) {
        LinearLayout button = new LinearLayout(host);
        button.setGravity(Gravity.CENTER); button.setOrientation(LinearLayout.HORIZONTAL);
        int contentColor = filled ? host.currentTheme().onAccent : host.currentTheme().accent;
        button.setBackground(RiderStyle.outlined(host, host.currentTheme().accentSoft, 10));
        // The icon kind is picked by comparing the label with two fixed texts; any other label
        // gets the default kind.
        RiderNavIcon icon = new RiderNavIcon(host, label.equals("Garajım") ? 42 : label.equals("Koleksiyonlarım") ? 44 : 40, contentColor);
        button.addView(icon, new LinearLayout.LayoutParams(host.dp(17), host.dp(17)));
        TextView title = host.polishedText(label, 12, contentColor, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.leftMargin = host.dp(5); button.addView(title, textParams);
        button.setClickable(true); button.setFocusable(true);
        // The accessible name marks the action as premium, even though the visible text shows only
        // the label.
        button.setContentDescription(label + " · Premium");
        button.setOnClickListener(ignored -> action.run()); return button;
    }

    /**
     * Adds a divider and then the row, so callers get a separator before every action, including
     * the first.
     */
    void addProfileAction(LinearLayout body, int iconKind, String label, Runnable action) {
        RiderPanels.divider(host, body);
        // The row is created with a no-op action and its click listener is then replaced, so taps
        // go through host.profileAction with this row as the anchor.
        LinearLayout row = RiderPanels.row(host, iconKind, label, null, false, true, () -> {});
        row.setOnClickListener(clicked -> host.profileAction(row, "Değiştir", 14, action));
        body.addView(row);
    }

    /**
     * Persists through the supplied saver on every toggle, passing the host and the new value.
     */
    void addProfileBooleanSwitch(LinearLayout body, String label, boolean checked, MainActivity.ProfileBooleanSaver saver) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(14), host.dp(9), host.dp(14), host.dp(9));
        TextView text = host.polishedText(label, 14, host.currentTheme().ink, true);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The initial state is set before the listener is attached, so building the row never
        // triggers a save.
        Switch toggle = new Switch(RiderStyle.widgetContext(host)); toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((view, value) -> saver.save(host, value));
        row.addView(toggle); body.addView(row);
    }

    void addProfileModeSwitch(LinearLayout body, String label, String mode) {
        // Resolves the starting state per mode. Example: for power_saver, an AutomaticPowerSaver
        // selection of "balanced" gives false and any other value gives true; opus_dtx reads the
        // shared preference, defaulting to true; every other mode asks host.saving.
        boolean checked = "power_saver".equals(mode)
                ? !"balanced".equals(AutomaticPowerSaver.selected(host))
                : "opus_dtx".equals(mode)
                ? host.getSharedPreferences("riderchat_settings", MainActivity.MODE_PRIVATE).getBoolean("opus_dtx", true)
                : host.saving(mode);
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(14), host.dp(9), host.dp(14), host.dp(9));
        row.addView(host.polishedText(label, 14, host.currentTheme().ink, true), new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new Switch(RiderStyle.widgetContext(host)); toggle.setChecked(checked);
        // Every change goes to host.saveMode with the same mode key, including the power_saver and
        // opus_dtx cases read above.
        toggle.setOnCheckedChangeListener((view, value) -> host.saveMode(mode, value));
        row.addView(toggle); body.addView(row);
    }

    /**
     * The preview line under the row shows the current level's title and is the view the picker
     * updates after a choice.
     */
    void addProfileNoiseLevel(LinearLayout body) {
        String level = RiderIntelligentSettings.level(host);
        TextView preview = host.polishedText(noiseTitle(level), 14, host.currentTheme().ink, true);
        LinearLayout row = RiderPanels.row(host, 21, "Gürültü engelleme seviyesi", null, false, true, () -> {});
        row.setOnClickListener(clicked -> showNoiseLevelChoices(preview));
        body.addView(row); body.addView(preview);
    }

    /**
     * Maps a stored level key to a display title; any key not listed here, including "standard",
     * falls through to the standard title.
     */
    static String noiseTitle(String level) {
        return RiderLanguage.t("rider_rnnoise_advenced".equals(level) ? "RiderChat RNNoise Advenced"
                : "rider_intelligent_experimental".equals(level)
                ? "RiderChat Intelligent Audio · Deneysel"
                : "deepfilter".equals(level) ? "Ultra · DeepFilterNet3"
                : "balanced".equals(level) ? RiderLanguage.t("Dengeli · Rüzgâr filtresi") : "Standart");
    }

    /**
     * Variant for callers with nothing to run after a choice.
     */
    void showNoiseLevelChoices(TextView preview) {
        showNoiseLevelChoices(preview, () -> {});
    }

    /**
     * Offers the fixed list of levels in a dialog; the experimental engine is listed only for a
     * super admin while RiderIntelligentSettings reports it selectable. A choice switches between
     * the two engines or a basic filter level, refreshes preview if one is given, closes the
     * dialog and then calls changed.
     */
    void showNoiseLevelChoices(TextView preview, Runnable changed) {
        String[] levels = host.isSuperAdmin() && RiderIntelligentSettings.selectable()
                ? new String[]{"standard", "balanced", "rider_rnnoise_advenced", "rider_intelligent_experimental"}
                : new String[]{"standard", "balanced", "rider_rnnoise_advenced"};
        Dialog picker = new Dialog(host); picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Gürültü engelleme seviyesi", null);
        String current = RiderIntelligentSettings.level(host);
        for (int i = 0; i < levels.length; i++) {
            int choice = i;
            // The current level is marked by comparing keys, so it must match one of the strings
            // in levels exactly.
            LinearLayout row = RiderPanels.row(host, 21, noiseTitle(levels[i]), levels[i].equals(current) ? RiderLanguage.t("Seçili") : null,
                    false, false, () -> {
                // The advanced engine and the intelligent engine are mutually exclusive: selecting
                // one turns the other off.
                if ("rider_rnnoise_advenced".equals(levels[choice])) {
                    RiderIntelligentSettings.select(host, false); RiderAdvancedSettings.select(host, true);
                    host.message(RiderLanguage.t("Yeni motor için görüşmeye yeniden katıl."));
                } else if ("rider_intelligent_experimental".equals(levels[choice])) {
                    // Permission is checked again at tap time because it may change while the
                    // dialog is open; if it fails, the dialog just closes, nothing changes and
                    // changed is not called.
                    if (!host.isSuperAdmin() || !RiderIntelligentSettings.selectable()) { picker.dismiss(); return; }
                    RiderAdvancedSettings.select(host, false);
                    RiderIntelligentSettings.select(host, true);
                    host.message(RiderLanguage.t("Deneysel motor için görüşmeye yeniden katıl."));
                } else {
                    // Read before both engines are switched off, so the rejoin hint appears only
                    // when leaving one of them for a basic level.
                    boolean busySession = RiderIntelligentSettings.selected(host) || RiderAdvancedSettings.selected(host);
                    RiderAdvancedSettings.select(host, false); RiderIntelligentSettings.select(host, false);
                    MicrophoneNoiseFilter.saveNoiseLevel(host, levels[choice]);
                    if (busySession) host.message(RiderLanguage.t("Deneysel motor için görüşmeye yeniden katıl."));
                }
                // The preview is refreshed from the stored level rather than from the tapped key,
                // so it shows what the settings actually resolved to.
                if (preview != null) preview.setText(noiseTitle(RiderIntelligentSettings.level(host)));
                picker.dismiss(); changed.run();
            });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, host.dp(52));
            rowParams.bottomMargin = host.dp(9); panel.addView(row, rowParams);
        }
        // The audio lab entry uses the same admin and selectability condition as the experimental
        // level, and it closes the picker before opening the lab chooser.
        if (host.isSuperAdmin() && RiderIntelligentSettings.selectable()) panel.addView(RiderPanels.row(host, 21, "RiderChat Audio Lab", "WAV ile ses testi", false, true, () -> {
            picker.dismiss();
            RiderIntelligentLab.choose(host);
        }));
        RiderPanels.showPanel(host, picker, panel);
    }

    /**
     * Opens a dialog that shows the avatars of people who liked the profile in a five-column grid
     * with a live search box. Profiles arrive one by one, and the grid is rebuilt from the
     * collected list each time.
     */
    void showProfileLikes(String uid) {
        Dialog likeSheet = new Dialog(host);
        likeSheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = RiderPanels.panel(host, "Profili Beğenenler", null);
        EditText search = host.designSearch("Kullanıcı adı veya görünen ad ara");
        content.addView(search, new LinearLayout.LayoutParams(-1, host.dp(44)));
        GridLayout grid = new GridLayout(host);
        grid.setColumnCount(5);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(grid);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, host.dp(120)));

        // Each entry is {uid, display name, rider id, photo data}; a missing rider id or photo
        // becomes an empty string, so the filter never sees null.
        List<String[]> profiles = new ArrayList<>();
        Runnable render = () -> {
            grid.removeAllViews();
            // The needle is trimmed and lower-cased with Locale.ROOT, and the name and rider id
            // are lower-cased the same way, so matching ignores case regardless of device locale.
            String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (String[] profile : profiles) {
                // An empty needle is contained in every string, so with no search text every
                // profile passes this test.
                if (!profile[1].toLowerCase(Locale.ROOT).contains(needle)
                        && !profile[2].toLowerCase(Locale.ROOT).contains(needle)) continue;
                // Without a search term only the first 20 profiles are shown; typing removes the
                // cap, so any matching liker can be found.
                if (needle.isEmpty() && shown >= 20) break;
                shown++;
                String likedUid = profile[0];
                ImageView avatar = new ImageView(host);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setClipToOutline(true);
                avatar.setBackground(RiderStyle.rounded(host, host.currentTheme().accentSoft, 28));
                host.setFriendAvatarPlaceholder(avatar, profile[1]);
                RiderAvatarThumbnails.bind(avatar, profile[3]);
                avatar.setContentDescription(profile[1] + RiderLanguage.t(" profilini aç"));
                avatar.setOnClickListener(ignored -> {
                    likeSheet.dismiss();
                    host.showMemberProfile(likedUid);
                });
                GridLayout.LayoutParams avatarParams = new GridLayout.LayoutParams();
                avatarParams.width = host.dp(49);
                avatarParams.height = host.dp(49);
                avatarParams.setMargins(host.dp(6), host.dp(5), host.dp(6), host.dp(5));
                grid.addView(avatar, avatarParams);
            }
            // An empty grid gets a no-likes message when the search is empty and a no-match
            // message otherwise.
            if (shown == 0) grid.addView(host.polishedText(needle.isEmpty()
                    ? RiderLanguage.t("Henüz beğeni yok") : "Eşleşen kullanıcı yok", 13, host.currentTheme().muted, false));
        };
        host.watchDesignSearch(search, render);
        // Reads the liker ids from the profile's people subcollection, then issues one
        // publicProfiles read per liker.
        host.database().collection("profileLikes").document(uid).collection("people").get().addOnSuccessListener(liked -> {
            for (OracleDatabase.DocumentSnapshot like : liked.getDocuments()) {
                String likedUid = like.getId();
                host.database().collection("publicProfiles").document(likedUid).getForDisplay().addOnSuccessListener(profile -> {
                    String name = profile.getString("username");
                    String rider = profile.getString("riderId");
                    // Entries are appended in the order the reads complete, not the order of the
                    // likes, so the grid order can differ between openings.
                    profiles.add(new String[]{likedUid, name == null ? RiderLanguage.t("RiderChat üyesi") : name,
                            rider == null ? "" : rider, profile.getString("photoBase64") == null ? "" : profile.getString("photoBase64")});
                    // Skips re-rendering once the sheet has been closed.
                    if (likeSheet.isShowing()) render.run();
                });
            }
            // With no likes, no per-profile read will ever call render, so it runs once here to
            // show the empty message.
            if (liked.isEmpty()) render.run();
        });
        RiderPanels.showPanel(host, likeSheet, content);
    }

    /**
     * Loads the profile's public rider id and, if it is valid, opens a share dialog with a QR code
     * for the deep link, copy and share buttons, and premium or RiderPro styling applied once
     * those lookups return.
     */
    void showProfileShare(String uid) {
        host.database().collection("publicProfiles").document(uid).getForDisplay().addOnSuccessListener(profile -> {
            String riderId = profile.getString("riderId");
            // A missing or invalid rider id stops here with a message and no dialog.
            if (riderId == null || !RiderUiValues.validRiderId(riderId)) { host.message("Profil kullanıcı adı bulunamadı."); return; }
            // The rider id is URI-encoded so reserved characters cannot break the link path.
            String link = "riderchat://profile/" + Uri.encode(riderId);
            Dialog share = new Dialog(host); share.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = RiderPanels.panel(host, "Profili Paylaş", share::dismiss); panel.setGravity(Gravity.CENTER_HORIZONTAL);
            try {
                int size = 720; Map<EncodeHintType, Object> hints = new HashMap<>();
                // Error correction level H lets scanners recover the data with roughly 30 percent
                // of the code damaged, which leaves room for the logo drawn over the centre; the
                // margin hint sets the quiet zone.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); hints.put(EncodeHintType.MARGIN, 4);
                BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size, hints);
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK);
                int[] pixels = new int[size * size];
                // Copies the matrix into a pixel array and writes it in one setPixels call, which
                // overwrites the white fill drawn just before.
                for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
                Bitmap logo = BitmapFactory.decodeResource(host.getResources(), R.drawable.ic_launcher);
                if (logo != null) {
                    // The logo takes 14 percent of the side: with size 720 it is a 100.8 px square
                    // at left and top 309.6, and its white rounded backing extends 10 px further
                    // on every side.
                    float marker = size * 0.14f; float left = (size - marker) / 2, top = (size - marker) / 2;
                    paint.setColor(Color.WHITE); canvas.drawRoundRect(new RectF(left - 10, top - 10, left + marker + 10, top + marker + 10), 20, 20, paint);
                    paint.setColor(Color.WHITE); canvas.drawBitmap(logo, null, new RectF(left, top, left + marker, top + marker), paint);
                }
                ImageView qr = new ImageView(host); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qr.setContentDescription("@" + riderId + " profiline ait RiderChat logolu QR kod"); qr.setImageBitmap(bitmap);
                qr.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14)); qr.setBackground(RiderStyle.outlined(host, Color.WHITE, 20));
                LinearLayout qrOuter = host.column(0, 0); qrOuter.setPadding(host.dp(9), host.dp(9), host.dp(9), host.dp(9));
                qrOuter.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 21));
                // Converts the screen width to dp, leaves 116 dp for margins and clamps the result
                // to 120..244. Example: a 411 dp screen gives 295, capped to 244; a 200 dp screen
                // gives 84, raised to 120.
                int maxQrSize = Math.min(244, Math.max(120, (int) (host.getResources().getDisplayMetrics().widthPixels / host.getResources().getDisplayMetrics().density) - 116));
                qrOuter.addView(qr, new LinearLayout.LayoutParams(host.dp(maxQrSize), host.dp(maxQrSize)));
                LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(-2, -2); qrParams.gravity = Gravity.CENTER_HORIZONTAL; qrParams.topMargin = host.dp(5); qrParams.bottomMargin = host.dp(10);
                panel.addView(qrOuter, qrParams);
                TextView premiumMark = host.polishedText("", 14, host.currentTheme().ink, true);
                premiumMark.setGravity(Gravity.CENTER); premiumMark.setVisibility(View.GONE);
                LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(-2, -2); markParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Inserted at child index 1 rather than appended, so the badge sits near the top
                // of the panel instead of after the id and buttons.
                panel.addView(premiumMark, 1, markParams);
                // One-element arrays act as mutable holders that the lambdas can update, since
                // captured locals must be effectively final.
                final JSONObject[] premiumState = {null}; final boolean[] proActive = {false}; final JSONObject[] proDesign = {null};
                final Runnable[] renderPremium = new Runnable[1];
                LinearLayout panelView = panel; TextView markView = premiumMark; LinearLayout qrFrame = qrOuter;
                // Applies the highest active tier: RiderPro decoration first, else a premium gem
                // frame, else the plain outline. It returns while the dialog is not showing, so
                // replies that arrive after it closes do nothing.
                renderPremium[0] = () -> {
                    if (!share.isShowing()) return;
                    if (proActive[0]) {
                        String design = RiderProArt.resolve(proDesign[0], premiumState[0]); panelView.setBackground(RiderStyle.outlined(host, host.currentTheme().page, 24));
                        panelView.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
                        markView.setText("RiderPro"); markView.setTextColor(RiderProUi.matGold(host.theme)); markView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        markView.setTextSize(12f); markView.setPadding(host.dp(10), host.dp(4), host.dp(10), host.dp(4));
                        GradientDrawable pill = RiderStyle.rounded(host, RiderThemeArtwork.mix(host.theme.surface, host.theme.accent, .18f), 10);
                        pill.setStroke(host.dp(1), RiderThemeArtwork.mix(RiderProUi.matGold(host.theme), host.theme.accent, .25f));
                        markView.setBackground(pill); markView.setVisibility(View.VISIBLE);
                        qrFrame.setPadding(host.dp(5), host.dp(5), host.dp(5), host.dp(5));
                        qrFrame.setBackground(RiderProArt.decoration(host, design, 4));
                    } else if (premiumState[0] != null && premiumState[0].optBoolean("active")) {
                        panelView.setBackground(RiderStyle.outlined(host, host.currentTheme().page, 24));
                        panelView.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
                        String style = premiumState[0].optString("style", "rider");
                        String pattern = premiumState[0].optString("pattern", "facets");
                        String frame = premiumState[0].optString("frame", "royal");
                        markView.setText("RiderChat Premium");
                        markView.setTextSize(14f); markView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        markView.setTextColor(RiderGemArtwork.readableText(style));
                        markView.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
                        markView.setBackground(RiderPremiumProfile.coverGradient(style, host.dp(14)));
                        markView.setVisibility(View.VISIBLE);
                        qrFrame.setPadding(host.dp(9), host.dp(9), host.dp(9), host.dp(9));
                        qrFrame.setBackground(new RiderGemArtwork(style, pattern, frame, false));
                    } else {
                        panelView.setBackground(RiderStyle.outlined(host, host.currentTheme().page, 24));
                        panelView.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
                        markView.setVisibility(View.GONE);
                        qrFrame.setPadding(host.dp(9), host.dp(9), host.dp(9), host.dp(9));
                        qrFrame.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 21));
                    }
                };
                // On error nothing is stored or rendered; otherwise the render is posted to the
                // panel, so it runs on the UI thread.
                RiderPremiumApi.profileRequest(RiderPremiumProfile.getUser(uid), (premium, error) -> {
                    if (error != null) return;
                    premiumState[0] = premium; panelView.post(renderPremium[0]);
                });
                RiderProAccess.read(uid, false, (pro, error) -> {
                    // Only an active RiderPro record switches proActive on.
                    if (error != null || !RiderProAccess.active(pro)) return;
                    proDesign[0] = pro; proActive[0] = true; panelView.post(renderPremium[0]);
                    // If the RiderPro period ends while the dialog is open, the flag is cleared
                    // and the dialog re-renders in the premium or plain style.
                    RiderProAccess.atExpiry(markView, pro.optLong("expiresAt", 0L), () -> {
                        proActive[0] = false; renderPremium[0].run();
                    });
                });
            } catch (WriterException error) {
                Log.w("RiderChat", "Profil QR kodu oluşturulamadı", error);
                panel.addView(host.polishedText(RiderLanguage.t("QR kod oluşturulamadı."), 13, host.currentTheme().muted, false));
            }
            TextView id = host.polishedText("@" + riderId, 17, host.currentTheme().ink, true);
            id.setGravity(Gravity.CENTER); panel.addView(id);
            TextView note = host.polishedText(RiderLanguage.t("RiderChat yüklü Android cihazlarda açılır"), 12, host.currentTheme().muted, false);
            note.setGravity(Gravity.CENTER); note.setPadding(0, host.dp(5), 0, host.dp(17)); panel.addView(note);
            LinearLayout actions = new LinearLayout(host); actions.setGravity(Gravity.CENTER_VERTICAL);
            Button copy = host.polishedButton(RiderLanguage.t("Kopyala"), host.currentTheme().surface, host.currentTheme().surface, host.currentTheme().accent, () -> {
                ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                // A null clipboard service skips the copy, but the confirmation message is still
                // shown.
                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("RiderChat profili", link));
                host.message("Profil bağlantısı kopyalandı.");
            });
            Button paylas = host.polishedButton(RiderLanguage.t("Paylaş"), host.currentTheme().accent, host.currentTheme().accent, host.currentTheme().onAccent, () -> {
                // Sends the id and link as plain text through the system chooser, so the user
                // picks the target app.
                Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, "RiderChat profilim: @" + riderId + "\n" + link);
                host.startActivity(Intent.createChooser(send, "RiderChat profilini paylaş"));
            });
            copy.setTextSize(14); paylas.setTextSize(14);
            actions.addView(copy, new LinearLayout.LayoutParams(0, host.dp(46), 1));
            LinearLayout.LayoutParams paylasParams = new LinearLayout.LayoutParams(0, host.dp(46), 1); paylasParams.setMarginStart(host.dp(24));
            actions.addView(paylas, paylasParams); panel.addView(actions); RiderPanels.showPanel(host, share, panel);
        });
    }

}
