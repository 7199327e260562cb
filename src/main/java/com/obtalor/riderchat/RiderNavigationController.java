/*
 * Builds the main bottom navigation bar, the segmented sub-tab control and the social screen
 * headers for MainActivity, and routes back presses and horizontal swipes between main tabs.
 * riderBottomNavigation writes host.screenState.mainNavigationIndex, the bar position of the
 * current screen or -1. Tab clicks, directChatReturn, onBackPressed and the swipe handling all
 * read that index. currentSocialTab and the "riderchat_nav" preferences remember which social or
 * chat sub-tab to reopen. Swipe detection needs beforeTouch to see ACTION_DOWN before afterTouch
 * sees ACTION_UP of the same gesture.
 */
package com.obtalor.riderchat;

import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class RiderNavigationController {
    private final MainActivity host;
    /**
     * Last social sub-tab id opened here, read by directChatReturn; the default 3 maps to the
     * RChat plaza there.
     */
    private int currentSocialTab = 3;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, kept so afterTouch can measure the swipe
     * distance.
     */
    private float navigationStartX, navigationStartY;
    /**
     * Armed on ACTION_DOWN only while a bar tab is current, and cleared on ACTION_UP or
     * ACTION_CANCEL so one gesture switches tabs at most once.
     */
    private boolean navigationGestureStarted;

    RiderNavigationController(MainActivity host) {
        this.host = host;
    }

    /**
     * Uses a default 9 dp gap above the bar.
     */
    void riderBottomNavigation(LinearLayout root, int selected) {
        riderBottomNavigation(root, selected, 9);
    }

    /**
     * Builds an equal-width row of tappable labels in which index `selected` gets a raised pill
     * and strong ink. Tapping the active segment, or a segment whose action is null, does nothing.
     * An out-of-range `selected` leaves every segment inactive.
     */
    static LinearLayout segmentedControl(MainActivity app, String[] labels, int selected, Runnable[] actions) {
        RiderStyle.Theme t = app.currentTheme();
        LinearLayout wrap = new LinearLayout(app);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        int pad = app.dp(3);
        wrap.setPadding(pad, pad, pad, pad);
        // The track uses the control tint; the active segment gets its own pill.
        wrap.setBackground(RiderStyle.rounded(app, t.control, 12));

        for (int i = 0; i < labels.length; i++) {
            // Effectively final copy of the loop index, needed for the click lambda.
            int idx = i;
            boolean active = i == selected;
            String seg = RiderLanguage.t(labels[i]);
            TextView tv = app.polishedText(seg, 13, active ? t.ink : t.muted, active);
            // The "Chat" part of the RChat label is tinted purple.
            int cut = seg.indexOf("Chat");
            // The tint is applied only when the translated label still starts with "RChat"; the
            // span covers the four letters of "Chat", e.g. "RChat" gives cut 1 and colours
            // characters 1 to 4.
            if (seg.startsWith("RChat") && cut >= 0) {
                SpannableString styled = new SpannableString(seg);
                int rider = t.dark ? 0xFFBF5AF2 : 0xFF7C3AED;
                styled.setSpan(new ForegroundColorSpan(rider), cut, cut + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(styled);
            }
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            // Shrinks the text from 13 sp down to 9 sp in 1 sp steps so long translations stay on
            // one line.
            tv.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            tv.setPadding(app.dp(6), app.dp(6), app.dp(6), app.dp(6));
            if (active) {
                GradientDrawable pill =
                        RiderStyle.rounded(app, t.surface, 9);
                pill.setStroke(RiderStyle.hairline(app), RiderThemeArtwork.mix(
                        t.line, t.page, 0.4f));
                tv.setBackground(pill);
            }
            tv.setClickable(true);
            tv.setFocusable(true);
            RiderStyle.applyAppleTap(tv);
            tv.setOnClickListener(v -> {
                // Compares against the `selected` captured at build time, so re-tapping the shown
                // segment never rebuilds the screen.
                if (idx != selected && actions[idx] != null) {
                    RiderStyle.haptic(v);
                    actions[idx].run();
                }
            });
            // Zero width with weight 1 gives each segment an equal share; only segments after the
            // first get a 2 dp start margin, leaving gaps between segments but not at the edges.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, app.dp(34), 1);
            if (i > 0) lp.setMarginStart(app.dp(2));
            wrap.addView(tv, lp);
        }
        return wrap;
    }

    /**
     * Appends a five-item bar plus a hairline top border to root, and records which bar position
     * matches `selected`. In rider mode no bar is built and the index becomes -1, which turns off
     * swipe switching and sends directChatReturn to the inbox.
     */
    void riderBottomNavigation(LinearLayout root, int selected, int topMarginDp) {
        if (host.riderMode) {
            host.screenState.mainNavigationIndex = -1;
            return;
        }

        LinearLayout shell = new LinearLayout(host);
        shell.setOrientation(LinearLayout.VERTICAL);
        View topBorder = new View(host);
        topBorder.setBackgroundColor(RiderThemeArtwork.mix(host.theme.line, host.theme.page, 0.35f));
        shell.addView(topBorder, new LinearLayout.LayoutParams(-1, RiderStyle.hairline(host)));

        LinearLayout nav = new LinearLayout(host);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setElevation(0);
        nav.setPadding(host.dp(4), host.dp(4), host.dp(4), host.dp(2));
        nav.setBackground(RiderStyle.rounded(host, host.theme.surface, 18));

        // labels, logicalIds, monoIcons and actions are parallel by bar position; logicalIds holds
        // the screen id a caller passes as `selected` for that position.
        String[] labels = {"Ana Sayfa", "Odalar", "Sohbet", "Sosyal", "Profil"};
        int[] logicalIds = {0, 2, 5, 4, 3};
        int logicalSelected = selected;
        // Screen ids 1 and 5 both highlight the chat position, since logicalIds[2] is 5; e.g.
        // selected 4 matches logicalIds[3] and highlights the social position.
        if (selected == 1 || selected == 5) logicalSelected = 5;
        int[] monoIcons = {0, 12, 2, 48, 4};
        // Reset first, so a `selected` that matches no logical id leaves the index at -1 and
        // highlights no item.
        host.screenState.mainNavigationIndex = -1;
        for (int i = 0; i < logicalIds.length; i++) {
            if (logicalIds[i] == logicalSelected) host.screenState.mainNavigationIndex = i;
        }

        Runnable[] actions = {
                host::showHome,
                host::showRooms,
                this::showLastChatTab,
                this::showSocialHub,
                host::showMyProfile
        };

        for (int i = 0; i < labels.length; i++) {
            int navIndex = i;
            LinearLayout item = new LinearLayout(host);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            boolean selectedItem = logicalIds[i] == logicalSelected;
            if (selectedItem) {
                item.setBackground(RiderStyle.rounded(host,
                        RiderThemeArtwork.mix(host.theme.surface, host.theme.accent,
                                host.theme.dark ? 0.24f : 0.14f), 14));
            }
            // Unselected items are dimmed to 62 % opacity on top of the muted colour.
            item.setAlpha(selectedItem ? 1.0f : 0.62f);

            int color = selectedItem ? host.theme.accent : host.theme.muted;
            android.view.View glyph = new RiderNavIcon(host, monoIcons[i], color);
            item.addView(glyph, new LinearLayout.LayoutParams(host.dp(22), host.dp(22)));

            TextView label = host.polishedText(RiderLanguage.t(labels[i]), 10, color,
                    selectedItem);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setPadding(0, host.dp(2), 0, 0);
            label.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
            item.addView(label);
            item.setContentDescription(RiderLanguage.t(labels[i]));
            item.setClickable(true);
            item.setFocusable(true);
            RiderStyle.applyAppleTap(item);
            item.setOnClickListener(v -> {
                // Reads the shared index at click time, so tapping the tab already shown does
                // nothing.
                if (host.screenState.mainNavigationIndex != navIndex) actions[navIndex].run();
            });
            // Every item gets an equal share of the width and a fixed 48 dp height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, host.dp(48), 1);
            lp.setMargins(host.dp(2), 0, host.dp(2), 0);
            nav.addView(item, lp);
        }

        shell.addView(nav, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = host.dp(topMarginDp);
        root.addView(shell, lp);
        // Refreshes the messages badge each time the bar is rebuilt.
        host.socialNoticeController.updateMessagesNavigationDot();
    }

    LinearLayout openSocialScreen(String title, Runnable back) {
        return openSocialScreen(title, back, false);
    }

    /**
     * Builds a full-screen column with a back button and title and returns it for the caller to
     * fill. The back action is stored with the current screenVersion so onBackPressed runs it only
     * while this same screen is still shown. `plain` picks an icon button instead of the chevron
     * text button.
     */
    LinearLayout openSocialScreen(String title, Runnable back, boolean plain) {
        LinearLayout root = host.fullScreen(20);
        host.screenState.socialBackVersion = host.screenVersion;
        host.screenState.socialBack = back;
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        android.view.View b = plain
                ? RiderPanels.iconButton(host, 26, "Geri", host.theme.control, host.theme.accent, back)
                : host.polishedButton("\u2039", host.theme.control, host.theme.control, host.theme.ink, back);
        b.setContentDescription(RiderLanguage.t("Geri"));
        header.addView(b, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        TextView heading = host.polishedText(title, 18, host.theme.ink, true);
        heading.setPadding(host.dp(12), 0, 0, 0);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header);
        return root;
    }

    /**
     * Opens a social sub-tab and saves its id in the field and the preferences so showSocialHub
     * and directChatReturn reopen it later. In rider mode it leaves direct media, stops listeners,
     * clears the viewed room and returns a rider header and tabs instead of the segmented control.
     */
    LinearLayout openSocialTab(int selected, android.view.View trailing) {
        currentSocialTab = selected;
        host.getSharedPreferences("riderchat_nav", host.MODE_PRIVATE)
                .edit().putInt("last_social_tab", selected).apply();
        if (host.riderMode) {
            host.directMedia.leave();
            host.stopListeners();
            host.voiceState.viewedRoomId = null; host.voiceState.viewedRoomName = null;
        }
        LinearLayout root = host.fullScreen(20);
        if (host.riderMode) {
            root.addView(host.brandHeader(RiderLanguage.t("Rider Modu"), null));
            // Tab id 3 highlights the second rider tab (index 2); every other id highlights index
            // 1.
            host.addRiderTabs(root, selected == 3 ? 2 : 1);
            // The quick return row appears only while a voice room is joined and not being left.
            if (host.voiceState.voiceRoomId != null && host.voiceState.voiceRoomName != null && !host.voiceState.leavingRoom) {
                host.placeCompactReturn(root, host.voiceState.voiceRoomName + " \u00b7 " + RiderLanguage.t("Odaya D\u00f6n"), host::openActiveHomeRoom);
            }
            return root;
        }
        LinearLayout header = host.column(0, 0);
        header.addView(host.pageHeader("Sosyal", trailing));
        String[] labels = {"RChat", "Herkes", "Grup", "Ke\u015ffet"};
        Runnable[] actions = {
                host::showRiderPlaza,
                this::showEveryone,
                this::showSocialDiscover,
                this::showExplore
        };
        // Maps tab ids to segments: 3 to RChat (0), 4 to Herkes (1), 5 to Keşfet (3), and anything
        // else, such as 1 or 2, to Grup (2); this matches the routing in showSocialHub.
        int selectedSegment = selected == 3 ? 0 : (selected == 4 ? 1 : (selected == 5 ? 3 : 2));
        LinearLayout tabs = segmentedControl(host, labels, selectedSegment, actions);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, -2);
        tabsParams.topMargin = host.dp(6); tabsParams.bottomMargin = host.dp(8);
        header.addView(tabs, tabsParams);
        root.addView(header);
        return root;
    }

    /**
     * Picks where a direct chat returns to from the current bar position; the social position
     * reuses the saved sub-tab with the same mapping as showSocialHub. The chat position (2) and
     * -1 both fall to the inbox.
     */
    Runnable directChatReturn() {
        switch (host.screenState.mainNavigationIndex) {
            case 0: return host::showHome;
            case 1: return host::showRooms;
            case 3: switch (currentSocialTab) {
                case 4: return this::showEveryone;
                case 1:
                case 2: return this::showSocialDiscover;
                case 5: return this::showExplore;
                default: return host::showRiderPlaza;
            }
            case 4: return host::showMyProfile;
            default: return host::showInbox;
        }
    }

    void showLastChatTab() {
        // A stored 1 opens the friends list; any other value, or a missing key (default 0), opens
        // the inbox.
        int tab = host.getSharedPreferences("riderchat_nav", host.MODE_PRIVATE).getInt("last_chat_tab", 0);
        if (tab == 1) {
            host.showFriends();
        } else {
            host.showInbox();
        }
    }

    void showSocialHub() {
        int tab = host.getSharedPreferences("riderchat_nav", host.MODE_PRIVATE)
                .getInt("last_social_tab", 3);
        if (tab == 4) {
            showEveryone();
        } else if (tab == 2 || tab == 1) {
            showSocialDiscover();
        } else if (tab == 5) {
            showExplore();
        } else {
            host.showRiderPlaza();
        }
    }

    /**
     * In rider mode this and the other two social sub-screens all fall back to the friends list.
     */
    void showEveryone() {
        if (host.riderMode) {
            host.showFriends();
            return;
        }
        // openSocialTab saves tab 4 before the screen content is rendered into its root.
        new RiderEveryoneScreen(host).render(openSocialTab(4, null));
    }


    void showSocialDiscover() {
        if (host.riderMode) {
            host.showFriends(); return;
        }
        host.socialGroups.showList();
    }


    void showExplore() {
        if (host.riderMode) {
            host.showFriends();
            return;
        }
        LinearLayout root = openSocialTab(5, null);
        RiderExploreScreen.render(host, root);
        // Screen id 4 makes the bar highlight the social position, because logicalIds[3] is 4.
        riderBottomNavigation(root, 4);
    }


    LinearLayout scrollContent(LinearLayout root) {
        return scrollContent(root, null);
    }

    /**
     * Adds a vertical scroller that fills the space left in root (height 0, weight 1) and returns
     * its inner column for content. A non-null stableKey restores the scroll position saved under
     * that key; null skips the restore.
     */
    LinearLayout scrollContent(LinearLayout root, String stableKey) {
        ScrollView scroll = new ScrollView(host);
        if (stableKey != null) {
            host.tabScrollState.restore(scroll, stableKey);
        }
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = host.column(0, 9);
        content.setPadding(host.dp(2), host.dp(2), host.dp(2), host.dp(5));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return content;
    }

    /**
     * Handles back in priority order, most specific first, and each branch returns or ends the
     * chain so only one action runs. Screen-specific callbacks run only when their saved version
     * equals host.screenVersion, so callbacks left behind by earlier screens are ignored.
     */
    void onBackPressed(Runnable systemBack) {
        if (host.registrationInFlight) return;
        if (RiderPenalties.accountBlocked()) { host.showRestrictedAccount(); return; }
        if (host.auth.getCurrentUser() == null) {
            // Signed out, only the login screen hands back to the system; any other screen returns
            // to login.
            if (host.screenVersion == host.loginScreen) systemBack.run();
            else host.showLogin();
            return;
        }
        // Signed in but not through the startup gate (verify, loading, retry, profile setup: the
        // profile sets username only on its way home): back leaves the app rather than skip it.
        if (host.username == null || host.username.trim().isEmpty()) { host.moveTaskToBack(true); return; }
        // Rider mode closes an open chat dialog first, then returns to the rooms tab, and only
        // from the rooms tab with no viewed room sends the app to the background.
        if (host.riderMode) {
            if (host.riderChatDialog != null) host.riderChatDialog.dismiss();
            else if (host.voiceState.viewedRoomId != null || !host.modeController.isRoomsTab()) host.showRooms();
            else host.moveTaskToBack(true);
            return;
        }
        if (host.notesController.isVoiceNotesVisible()) {
            host.leaveVoiceNotes();
            host.showRiderNotes();
            return;
        }
        // Each *Version field holds the screenVersion of the screen that set it, so equality means
        // that screen is still the one shown.
        if (host.screenState.privateThreadVersion == host.screenVersion) {
            if (host.screenState.privateThreadBack != null) host.screenState.privateThreadBack.run(); else host.showInbox();
        } else if (host.screenState.settingsVersion == host.screenVersion) {
            host.showMyProfile();
        } else if (host.screenState.privacyScreen == host.screenVersion && host.screenState.privacyBack != null) {
            host.screenState.privacyBack.run();
        } else if (host.socialGroups.goBack()) {
            // The group screens handled the back step themselves.
        } else if (host.screenState.socialBackVersion == host.screenVersion && host.screenState.socialBack != null) {
            host.screenState.socialBack.run();
        } else if (host.voiceState.viewedRoomId != null) {
            host.showRooms();
        } else if (host.screenState.mainNavigationIndex == 0) {
            host.moveTaskToBack(true);
        } else {
            // Any other screen drops a pending invite and its listeners before going Home.
            host.pendingInvite = null; host.stopListeners(); host.showHome();
        }
    }

    /**
     * Records where a touch starts; the gesture is armed only when a bar position is current
     * (index 0 or above), so screens without the bar never switch by swipe.
     */
    void beforeTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            navigationStartX = event.getRawX();
            navigationStartY = event.getRawY();
            navigationGestureStarted = host.screenState.mainNavigationIndex >= 0;
        }
    }

    /**
     * Returns true only when a swipe switched tabs; otherwise passes the caller's `handled`
     * through unchanged.
     */
    boolean afterTouch(MotionEvent event, boolean handled) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && navigationGestureStarted && host.screenState.mainNavigationIndex >= 0) {
            float dx = event.getRawX() - navigationStartX;
            float dy = event.getRawY() - navigationStartY;
            navigationGestureStarted = false;
            // Only a long, clearly horizontal swipe that starts above the
            // bottom bar switches to the neighbouring tab.
            if (Math.abs(dx) > host.dp(100) && Math.abs(dx) > Math.abs(dy) * 1.8f &&
                    navigationStartY < host.getResources().getDisplayMetrics().heightPixels - host.dp(85)) {
                // A rightward finger movement (dx > 0) moves to the next position, a leftward one
                // to the previous.
                int next = host.screenState.mainNavigationIndex + (dx > 0 ? 1 : -1);
                // At the first or last position the swipe does nothing and the event keeps its
                // original handled value.
                if (next >= 0 && next <= 4) {
                    // Swipes open the inbox and plaza directly, not the remembered chat or social
                    // sub-tab that bar taps reopen.
                    Runnable[] actions = {host::showHome, host::showRooms, host::showInbox, host::showRiderPlaza, host::showMyProfile};
                    actions[next].run();
                    return true;
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            navigationGestureStarted = false;
        }
        return handled;
    }
}
