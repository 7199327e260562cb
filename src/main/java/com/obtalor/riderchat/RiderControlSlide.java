/*
 * Shows or hides a view, animating the transition when possible. The latest target is stored in a
 * State object under a view tag, so a later request supersedes an earlier one and a stale end
 * action can detect that.
 */
package com.obtalor.riderchat;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

// Slides a control in from or out to below while fading it.
final class RiderControlSlide {
    private static final class State {
        boolean show;
        boolean moving;
    }

    static void visibility(View view, boolean show, boolean animate) {
        if (view == null) return;
        Object tag = view.getTag(R.id.signature_control_slide);
        // The same State object is reused across calls on a view, which lets an older end action
        // compare against the newest request.
        State state = tag instanceof State ? (State) tag : new State();
        view.setTag(R.id.signature_control_slide, state);

        // A repeated request for the running transition does not restart it.
        if (animate && state.moving && state.show == show) return;

        state.show = show;
        state.moving = false;
        view.animate().withEndAction(null).cancel();
        // Not animating, detached, or system animations turned off: the change is applied at once.
        if (!animate || !view.isAttachedToWindow()
                || !ValueAnimator.areAnimatorsEnabled()) {
            view.setTranslationY(0f);
            view.setAlpha(1f);
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        // Already fully shown, so there is nothing to animate.
        if (show && view.getVisibility() == View.VISIBLE
                && view.getTranslationY() == 0f && view.getAlpha() == 1f) return;
        // Hiding an already hidden view only normalizes it to GONE.
        if (!show && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            view.setTranslationY(0f);
            view.setAlpha(1f);
            return;
        }

        // Example: a 30dp-tall view still travels 48dp.
        float distance = Math.max(view.getHeight(), RiderStyle.dp(view.getContext(), 48));
        state.moving = true;
        // Only a hidden view starts from below and transparent; a half-hidden view animates back
        // from where it is.
        if (show && view.getVisibility() != View.VISIBLE) {
            view.setTranslationY(distance);
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        State expectedState = state;
        view.animate()
                .translationY(show ? 0f : distance)
                .alpha(show ? 1f : 0f)
                .setDuration(200)
                .withEndAction(() -> {
                    // A newer request has taken over this view.
                    if (expectedState.show != show) return;
                    // Clearing the moving flag lets the next identical request animate again.
                    expectedState.moving = false;
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                    view.setTranslationY(0f);
                    view.setAlpha(1f);
                })
                .start();
    }
}
