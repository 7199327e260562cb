/*
 * Remembers a vertical scroll offset per tab key and puts it back on a ScrollView after that
 * view's next layout. restore() installs a scroll listener that records the offset for the tab. If
 * an offset was saved, it also adds a one-shot layout listener that scrolls back to it. clear()
 * drops all offsets and bumps a generation counter, so listeners captured before the clear stop
 * recording or restoring.
 */
package com.obtalor.riderchat;

import android.view.View;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

final class RiderTabScrollState {
    private final Map<String, Integer> mainTabScrollOffsets = new HashMap<>();
    private long generation;

    void restore(ScrollView scroll, String tab) {
        int saved = mainTabScrollOffsets.getOrDefault(tab, 0);
        long epoch = generation;
        // While true, scroll events are not recorded, so the y=0 events of the first layout cannot
        // overwrite a saved offset such as 400 before the layout listener restores it.
        boolean[] restoring = new boolean[]{saved > 0};
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (epoch == generation && !restoring[0] && view.isAttachedToWindow() && y >= 0) {
                mainTabScrollOffsets.put(tab, y);
            }
        });
        if (saved > 0) {
            scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing itself first makes the restore run once, on the first layout only.
                    scroll.removeOnLayoutChangeListener(this);
                    if (epoch == generation && scroll.isAttachedToWindow()) {
                        scroll.scrollTo(0, saved);
                    }
                    restoring[0] = false;
                }
            });
        }
    }

    void clear() {
        // Listeners compare this against the epoch they captured, so any installed before the
        // clear become inert.
        generation++;
        mainTabScrollOffsets.clear();
    }
}
