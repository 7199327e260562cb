/*
 * Shows emoji reaction counts under message bubbles and keeps one live snapshot listener per
 * message path across redraws. A redraw calls startFrame to unbind every row, then bind for each
 * shown message to attach a fresh row while reusing any existing listener, then finishFrame to
 * remove listeners whose message was not bound again. Each snapshot recounts the emojis and draws
 * into whatever row is currently bound. close releases every listener.
 */
package com.obtalor.riderchat;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class RiderMessageReactions {
    /**
     * Subscriptions are keyed by the message document path.
     */
    private final MainActivity host; private final Map<String, Reaction> subscriptions = new HashMap<>();
    private final class Reaction {
        /**
         * Counts keep the order in which emojis first appear in the snapshot, and a null row means
         * the message is unbound in the current frame.
         */
        final Map<String, Integer> counts = new LinkedHashMap<>(); LinearLayout row; OracleDatabase.ListenerRegistration listener;
    }
    RiderMessageReactions(MainActivity host) { this.host = host; }
    void startFrame() { for (Reaction reaction : subscriptions.values()) reaction.row = null; }
    void bind(OracleDatabase.DocumentReference message, LinearLayout bubble) { bind(message, bubble, false); }
    void bind(OracleDatabase.DocumentReference message, LinearLayout bubble, boolean horizontalPreview) {
        // In preview mode the row sits inside a horizontal scroll view with no scrollbar.
        LinearLayout row = new LinearLayout(host); if (horizontalPreview) { HorizontalScrollView preview = new HorizontalScrollView(host); preview.setHorizontalScrollBarEnabled(false); preview.addView(row, new FrameLayout.LayoutParams(-2, -2)); bubble.addView(preview); } else bubble.addView(row);
        String key = message.getPath(); Reaction reaction = subscriptions.get(key);
        if (reaction == null) {
            Reaction created = new Reaction(); reaction = created; subscriptions.put(key, created);
            created.listener = message.collection("reactions").addSnapshotListener((snapshot, error) -> {
                // A failed or missing snapshot leaves the previous counts in place.
                if (snapshot == null || error != null) return;
                // Recounts from scratch, with each document that has an emoji adding 1; two
                // documents with one emoji and one with another give counts of 2 and 1.
                created.counts.clear();
                for (OracleDatabase.DocumentSnapshot item : snapshot) {
                    String emoji = item.getString("emoji"); if (emoji != null) created.counts.merge(emoji, 1, Integer::sum);
                }
                draw(created);
            });
        }
        // Draws at once from the cached counts, so a rebound row shows them before the next
        // snapshot arrives.
        reaction.row = row; draw(reaction);
    }
    private void draw(Reaction reaction) {
        // Does nothing while unbound; empty counts hide the row.
        if (reaction.row == null) return; reaction.row.removeAllViews(); reaction.row.setVisibility(reaction.counts.isEmpty() ? View.GONE : View.VISIBLE);
        // The scroll wrapper is hidden or shown along with the row.
        if (reaction.row.getParent() instanceof HorizontalScrollView scroll) { scroll.setVisibility(reaction.row.getVisibility()); }
        for (Map.Entry<String, Integer> item : reaction.counts.entrySet()) {
            TextView chip = host.polishedText(item.getKey() + " " + item.getValue(), 16, host.currentTheme().ink, true); chip.setPadding(host.dp(4), host.dp(3), host.dp(4), host.dp(3)); chip.setBackground(RiderStyle.rounded(host, host.currentTheme().accentSoft, 10));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-2, -2); parameters.setMarginEnd(host.dp(3)); reaction.row.addView(chip, parameters);
        }
    }
    // Drops the listeners of messages that were not bound again since startFrame.
    void finishFrame() { Iterator<Reaction> iterator = subscriptions.values().iterator(); while (iterator.hasNext()) { Reaction reaction = iterator.next(); if (reaction.row == null) { reaction.listener.remove(); iterator.remove(); } } }
    /**
     * Unbinding every row first makes finishFrame remove all listeners.
     */
    void close() { startFrame(); finishFrame(); }
}
