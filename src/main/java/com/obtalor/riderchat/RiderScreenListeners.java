/*
 * Keeps two separate lists of database listener registrations, one for the current screen and one
 * for unread tracking, so each can be torn down alone. Clearing empties the list first, then
 * removes each registration, logging a failure instead of throwing so the rest are still removed.
 */
package com.obtalor.riderchat;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class RiderScreenListeners {
    private final List<OracleDatabase.ListenerRegistration> screen = new ArrayList<>();
    private final List<OracleDatabase.ListenerRegistration> unread = new ArrayList<>();

    void addScreen(OracleDatabase.ListenerRegistration item) { screen.add(item); }
    void addUnread(OracleDatabase.ListenerRegistration item) { unread.add(item); }
    void forgetUnread(OracleDatabase.ListenerRegistration item) { unread.remove(item); }
    void clearScreen() { clear(screen); }
    void clearUnread() { clear(unread); }

    private void clear(List<OracleDatabase.ListenerRegistration> list) {
        List<OracleDatabase.ListenerRegistration> snapshot = new ArrayList<>(list);
        list.clear();
        for (OracleDatabase.ListenerRegistration item : snapshot) {
            try { item.remove(); } catch (RuntimeException ex) { Log.w("RiderChat", "Listener cleanup", ex); }
        }
    }
}
