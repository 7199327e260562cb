/*
 * A chat ScrollView that stays pinned to the end while the user is within 48dp of it. Callers take
 * followBeforeRender before changing content and pass it with the old scroll offset to
 * restoreAfterRender. onSizeChanged applies the same rule to resizes.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.widget.ScrollView;

// Keeps following the end of the chat while the user is within 48dp of it.
final class RiderChatScroll extends ScrollView {
    private boolean firstFrame = true;

    RiderChatScroll(Context context) { super(context); }

    private int bottom(int height) {
        // Maximum scroll offset. Example: child 2000, viewport 800, no padding gives 1200. It is 0
        // with no child or with short content.
        return getChildCount() == 0 ? 0
                : Math.max(0, getChildAt(0).getHeight() - height
                + getPaddingTop() + getPaddingBottom());
    }

    boolean nearEnd() {
        return bottom(getHeight()) - getScrollY()
                <= Math.round(48f * getResources().getDisplayMetrics().density);
    }

    boolean followBeforeRender() {
        // The first call always follows, so the chat opens at its end.
        boolean follow = firstFrame || nearEnd();
        firstFrame = false;
        return follow;
    }

    void restoreAfterRender(boolean follow, int previousY) {
        scrollTo(0, follow ? bottom(getHeight()) : previousY);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        int oldY = getScrollY();
        // Measured against the old height, because the current scroll offset belongs to the old
        // layout.
        boolean follow = oldHeight > 0
                && bottom(oldHeight) - oldY
                <= Math.round(48f * getResources().getDisplayMetrics().density);
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (oldHeight > 0 && height != oldHeight) {
            // Posted so the restore runs after layout has applied the new size.
            post(() -> { if (isAttachedToWindow()) restoreAfterRender(follow, oldY); });
        }
    }
}
