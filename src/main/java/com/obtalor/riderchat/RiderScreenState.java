/*
 * Caches screen state for one session: the settings tab and sections, the open private thread
 * peer, back and refresh callbacks, and version counters. clearSession puts every field back to
 * its starting value, so nothing carries from one session into the next.
 */
package com.obtalor.riderchat;

import java.util.Arrays;

/** Session-bound screen cache. */
final class RiderScreenState {
    int profileSettingsTab = 0;
    /**
     * One flag per settings section. The array is final, so it is reset in place rather than
     * replaced.
     */
    final boolean[] settingsSectionsExpanded = {false, false, false, false};
    Runnable markVisibleDirectMessagesRead;
    String privateThreadPeer;
    Runnable privateThreadBack;
    Runnable markVisibleGroupMessagesRead;
    int privacyScreen = -1;
    int settingsVersion = -1;
    int privateThreadVersion = -1;
    int friendRequestsVersion = -1;
    int socialBackVersion = -1;
    int mainNavigationIndex = -1;
    Runnable privacyBack;
    Runnable friendRequestsAction;
    Runnable refreshCallShortcut;
    Runnable socialBack;

    void clearSession() {
        profileSettingsTab = 0;
        Arrays.fill(settingsSectionsExpanded, false);
        markVisibleDirectMessagesRead = null;
        privateThreadPeer = null;
        privateThreadBack = null;
        markVisibleGroupMessagesRead = null;
        privacyScreen = -1;
        settingsVersion = -1;
        privateThreadVersion = -1;
        friendRequestsVersion = -1;
        socialBackVersion = -1;
        mainNavigationIndex = -1;
        privacyBack = null;
        friendRequestsAction = null;
        refreshCallShortcut = null;
        socialBack = null;
    }

}
