/*
 * Adds the given number of full-width rounded placeholder blocks, colored halfway between the
 * theme's control and surface colors, to stand in for content while it loads.
 */
package com.obtalor.riderchat;

import android.view.View;
import android.widget.LinearLayout;

/** Presents themed loading placeholders. */
final class RiderSkeletons {
    private RiderSkeletons() {}

    static void addCards(MainActivity host, LinearLayout parent, int count, int height) {
        if (host == null || parent == null) return;
        int color = RiderThemeArtwork.mix(host.currentTheme().control, host.currentTheme().surface, 0.50f);
        for (int index = 0; index < count; index++) {
            View card = new View(host);
            card.setBackground(RiderStyle.rounded(host, color, 17));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, host.dp(height));
            // Only the gaps between cards get a 9dp margin: with count 3 there are two margins and
            // no trailing space, and a count of 0 or less adds nothing.
            if (index < count - 1) params.bottomMargin = host.dp(9);
            parent.addView(card, params);
        }
    }
}
