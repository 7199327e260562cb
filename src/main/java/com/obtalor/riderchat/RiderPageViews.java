/*
 * Builds page roots, form controls, dialogs and small touch behaviours for one MainActivity,
 * reading its theme and writing into its shared layout and screen state. There are two kinds of
 * page root: fullScreen keeps one FrameLayout across calls and puts a fresh column in it, while
 * setup builds a scrolling page and stores its inner LinearLayout in host.layout. text, button and
 * field append to host.layout, so setup has to run before them. Both roots raise
 * host.screenVersion and clear profile listeners before they swap content. The other helpers
 * either return views for the caller to place or pass choice lists on to RiderPanels.
 */
package com.obtalor.riderchat;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

/** Reusable page widgets and small rider-specific interactions. */
final class RiderPageViews {
    /**
     * Supplies the theme, host.layout, screen state and dp conversion that nearly every method
     * here reads or changes.
     */
    private final MainActivity host;
    /**
     * Frame reused by fullScreen so the next page can swap its children without another
     * setContentView; setup sets it to null, which makes the next fullScreen build a new one.
     */
    private FrameLayout navigationContentHost;

    RiderPageViews(MainActivity host) {
        this.host = host;
    }

    LinearLayout fullScreen(int pagePadding) {
        return fullScreen(pagePadding, false);
    }

    /**
     * Resets the host's per-screen state, clears the shared frame and returns an empty themed
     * column that the caller fills. When keepVoiceNotes is false the voice notes are left first.
     */
    LinearLayout fullScreen(int pagePadding, boolean keepVoiceNotes) {
        if (!keepVoiceNotes) host.leaveVoiceNotes();
        host.theme = RiderStyle.theme(host);
        // Read before index is set to -1 a few steps later, so it records whether the outgoing
        // screen was a main navigation page.
        final boolean mainNavigation = host.screenState.mainNavigationIndex >= 0;
        host.screenVersion++;
        host.clearProfileListeners();
        host.voiceRoomShortcut = null;
        host.screenState.mainNavigationIndex = -1;
        FrameLayout contentHost = this.navigationContentHost;
        // The frame is reused only while it is still attached to a window; once setup has replaced
        // the content view it is detached, and a new frame is built here.
        final boolean navigationHosted = contentHost != null && contentHost.isAttachedToWindow();
        if (!navigationHosted) {
            contentHost = new FrameLayout(host);
            contentHost.setFitsSystemWindows(true);
            navigationContentHost = contentHost;
        } else for (int i = 0; i < contentHost.getChildCount(); i++) {
            // Cancels in-flight animations on the outgoing children before removeAllViews so that
            // they stop changing detached views.
            contentHost.getChildAt(i).animate().cancel();
        }
        contentHost.removeAllViews();
        contentHost.setBackgroundColor(host.theme.page);

        LinearLayout pageLayout = host.column(13, 0);
        pageLayout.setPadding(host.dp(13),
                host.dp(2),
                host.dp(13),
                host.dp(8));
        // Rider mode and the ultra power saver get a flat page colour instead of the themed
        // artwork.
        if (host.riderMode || AutomaticPowerSaver.ultra(host))
            pageLayout.setBackgroundColor(host.theme.page);
        else pageLayout.setBackground(RiderThemeArtwork.pageBackground(host, host.theme));
        contentHost.addView(pageLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A reused frame is already the content view, so only a newly built frame is installed.
        if (!navigationHosted) host.setContentView(contentHost);
        // True only when the navigation duration is above zero, which means not rider mode, no
        // severe thermal state, animators enabled and an effective power level other than "ultra".
        boolean power = RiderPowerPolicy.navigationDuration(
                AutomaticPowerSaver.effective(host), host.riderMode, RiderThermal.severe(),
                ValueAnimator.areAnimatorsEnabled()) > 0L;
        // Resets translationY only when a resumed screen moves between main navigation pages on
        // the reused frame with animation allowed.
        if (navigationHosted && mainNavigation && power
                && host.isScreenResumed()) pageLayout.setTranslationY(0f);
        RiderStyle.systemBars(host.getWindow(), host.theme, host.theme.page);
        return pageLayout;
    }

    /**
     * Starts a plain scrolling page whose title is added first to a new host.layout; later calls
     * to text, button and field stack under it.
     */
    void setup(String pageTitle) {
        host.screenState.mainNavigationIndex = -1;
        host.leaveVoiceNotes();
        host.voiceRoomShortcut = null;
        host.screenVersion++;
        host.clearProfileListeners();
        // setContentView below detaches the old frame, so dropping the reference makes the next
        // fullScreen build a fresh one.
        navigationContentHost = null;

        ScrollView scrollView = new ScrollView(host);
        // Stretches the child to the viewport so the background artwork fills the screen even when
        // the content is short.
        scrollView.setFillViewport(true);
        scrollView.setFitsSystemWindows(true);
        scrollView.setBackground(RiderThemeArtwork.pageBackground(host, host.theme));
        // Replaces host.layout, so anything still holding the previous layout no longer adds to
        // the visible page.
        host.layout = new LinearLayout(host);
        host.layout.setOrientation(LinearLayout.VERTICAL);
        host.layout.setPadding(host.dp(20), host.dp(28), host.dp(20), host.dp(24));
        scrollView.addView(host.layout);
        host.setContentView(scrollView);
        RiderStyle.systemBars(host.getWindow(), host.theme, host.theme.page);

        TextView pageTitleView = new TextView(host);
        pageTitleView.setText(RiderLanguage.t(pageTitle));
        pageTitleView.setTextColor(host.theme.ink);
        pageTitleView.setTextSize(22);
        pageTitleView.setTypeface(null, Typeface.BOLD);
        pageTitleView.setPadding(0, 0, 0, host.dp(14));
        host.layout.addView(pageTitleView);
    }

    /**
     * Appends muted body text to host.layout. Unlike labels and prompts, body is not passed
     * through RiderLanguage.t.
     */
    TextView text(String body) {
        TextView bodyView = new TextView(host);
        bodyView.setText(body);
        bodyView.setTextColor(host.theme.muted);
        bodyView.setTextSize(16);
        bodyView.setPadding(0, host.dp(4), 0, host.dp(12));
        host.layout.addView(bodyView);
        return bodyView;
    }

    /**
     * Chooses a soft variant by comparing fill with theme colours. muted gives a control
     * background with ink text, danger gives dangerSoft with danger text, accent gives accent with
     * onAccent, and any other colour is used as is with surface text. The checks are plain int
     * comparisons, so if muted and danger share a value, the muted branch wins.
     */
    Button button(String label, int fill, Runnable click) {
        Button actionButton = new Button(host);
        actionButton.setText(RiderLanguage.t(label));
        actionButton.setTextSize(15);
        int backgroundColor = fill == host.theme.muted
                ? host.theme.control
                : fill == host.theme.danger
                ? host.theme.dangerSoft : fill;
        int textColor = fill == host.theme.muted
                ? host.theme.ink
                : fill == host.theme.danger
                ? host.theme.danger
                : fill == host.theme.accent ? host.theme.onAccent : host.theme.surface;
        RiderStyle.button(actionButton, backgroundColor, textColor);
        actionButton.setMinHeight(host.dp(54));
        actionButton.setOnClickListener(v -> click.run());
        host.layout.addView(actionButton, params());
        return actionButton;
    }

    EditText field(String prompt) {
        EditText entry = new EditText(host);
        entry.setHint(RiderLanguage.t(prompt));
        entry.setSingleLine(true);
        RiderStyle.field(entry);
        host.layout.addView(entry, params());
        return entry;
    }

    /**
     * Returns a new match_parent-width, wrap_content-height params object (-1, -2) with a 12dp
     * bottom gap on each call, so views never share one.
     */
    LinearLayout.LayoutParams params() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = host.dp(12);
        return layoutParams;
    }

    GradientDrawable background(int color, int radius) {
        return RiderStyle.rounded(host, color, radius);
    }

    /**
     * Wraps entry in a row with a visibility toggle. The entry's current background moves to the
     * row and the entry becomes transparent, so the row draws the field frame. The entry must not
     * already have a parent, because addView on a view that has one throws.
     */
    LinearLayout passwordField(EditText entry, int color) {
        LinearLayout passwordRow = new LinearLayout(host);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        passwordRow.setBackground(entry.getBackground());
        entry.setBackgroundColor(Color.TRANSPARENT);
        entry.setSingleLine(true);
        entry.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Sets the default typeface after the password input type so masked and revealed text use
        // the same font.
        entry.setTypeface(Typeface.DEFAULT);
        entry.setAutofillHints("password");
        passwordRow.addView(entry, new LinearLayout.LayoutParams(
                0, -2, 1f));
        RiderNavIcon toggle =
                new RiderNavIcon(host, 46, color);
        toggle.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        toggle.setFocusable(true);
        toggle.setContentDescription(RiderLanguage.t("Şifreyi göster"));
        passwordRow.addView(toggle, new LinearLayout.LayoutParams(
                host.dp(48), host.dp(48)));
        toggle.setOnClickListener(button -> {
            // A non-null transformation method means the text is masked right now. The click
            // removes it to reveal the text, or puts PasswordTransformationMethod back to mask it.
            boolean hidden = entry.getTransformationMethod()
                    != null;
            // Changing the transformation method resets the cursor, so the selection is saved here
            // and restored only when both ends are valid (at least 0).
            int selectionStart = entry.getSelectionStart();
            int selectionEnd = entry.getSelectionEnd();
            entry.setTransformationMethod(hidden
                    ? null : PasswordTransformationMethod.getInstance());
            if (selectionStart >= 0 && selectionEnd >= 0) {
                entry.setSelection(selectionStart, selectionEnd);
            }
            // The icon and description follow the new state. If the text was hidden it is now
            // shown, so the row offers to hide it again.
            toggle.setIcon(hidden ? 47 : 46);
            toggle.setContentDescription(
                    RiderLanguage.t(hidden ? "Şifreyi gizle" : "Şifreyi göster"));
        });
        return passwordRow;
    }

    /**
     * Adds content at full width with a top margin taken from host.sectionGap.
     */
    void addSectionContent(LinearLayout context, View content) {
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
        contentParams.topMargin = host.sectionGap();
        context.addView(content, contentParams);
    }

    /**
     * The click action given here does nothing, so the button only acts once a caller sets its own
     * listener.
     */
    Button overflowButton(String description) {
        Button button = host.polishedButton("⋮",
                host.theme.control, host.theme.control, host.theme.ink, () -> {
                });
        button.setTextSize(24);
        button.setContentDescription(description);
        return button;
    }

    /**
     * Every row gets symbol 14 and the destructive row gets 15. A negative destructiveIndex marks
     * no row, and an index at or past labels.length throws ArrayIndexOutOfBoundsException.
     */
    void showOverflow(View anchor, String[] labels, int destructiveIndex,
            IntConsumer callback) {
        int[] symbols = new int[labels.length];
        Arrays.fill(symbols, 14);
        if (destructiveIndex >= 0) symbols[destructiveIndex] = 15;
        RiderPanels.dropdown(host, anchor, labels, symbols,
                destructiveIndex, callback);
    }

    /**
     * Uses the same default symbols as showOverflow, then delegates to the overload that takes
     * explicit symbols.
     */
    void showThemedChoices(String title, String[] labels,
            int destructiveIndex, boolean cancel,
            IntConsumer callback) {
        int[] symbols = new int[labels.length];
        Arrays.fill(symbols, 14);
        if (destructiveIndex >= 0) symbols[destructiveIndex] = 15;
        showThemedChoices(title, labels, symbols, destructiveIndex,
                cancel, callback);
    }

    void showThemedChoices(String title, String[] labels, int[] symbols,
            int destructiveIndex, boolean cancel,
            IntConsumer callback) {
        RiderPanels.choices(host, title, labels, symbols,
                destructiveIndex, cancel, callback);
    }

    /**
     * Adds a full-width button 56dp high, with spacing converted from dp used as its top margin.
     */
    void placeButton(LinearLayout panel, Button actionButton, int spacing) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, host.dp(56));
        buttonParams.topMargin = host.dp(spacing);
        panel.addView(actionButton, buttonParams);
    }

    /**
     * Appends a heading and then an outlined panel to parent, and returns the panel for
     * addDesignSetting rows.
     */
    LinearLayout designSection(LinearLayout parent, String title) {
        TextView heading = host.polishedText(RiderLanguage.t(title), 18, host.theme.ink, true);
        heading.setPadding(0, host.dp(12), 0, host.dp(6));
        parent.addView(heading);
        LinearLayout panel = host.column(7, 1);
        panel.setBackground(RiderStyle.outlined(host, host.theme.surface, 18));
        parent.addView(panel);
        return panel;
    }

    /**
     * Builds a multi-line label. For icon "A" and title "B" with no description the text is "A   B
     * ›" and the row is 46dp high; with a description a second indented line is added and the row
     * grows to 59dp.
     */
    Button addDesignSetting(LinearLayout panel, String icon, String title,
            String description, Runnable click) {
        Button button = host.polishedButton(
                icon + "   " + title + (description == null ? "" : "\n       " + description) + "  ›",
                host.theme.surface, host.theme.surface, host.theme.ink, click);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextSize(14);
        button.setPadding(host.dp(14), host.dp(3), host.dp(9), host.dp(3));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, host.dp(description == null ? 46 : 59));
        buttonParams.topMargin = host.dp(3);
        panel.addView(button, buttonParams);
        return button;
    }

    /**
     * Does nothing while the activity is finishing or destroyed, since a dialog cannot be shown on
     * a window that is going away. It reads the theme again through RiderStyle.theme instead of
     * using host.theme.
     */
    void themedNotice(String title, String message, boolean success) {
        if (host.isFinishing() || host.isDestroyed()) return;
        RiderStyle.Theme theme = RiderStyle.theme(host);
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(host.dp(24), host.dp(22), host.dp(24), host.dp(12));
        TextView heading = new TextView(host);
        heading.setText(RiderLanguage.t(title));
        heading.setTextSize(21);
        heading.setTypeface(RiderStyle.MEDIUM);
        // The heading is green only for success notices; all others use ink.
        heading.setTextColor(success ? theme.green : theme.ink);
        body.addView(heading);
        TextView description = new TextView(host);
        description.setText(RiderLanguage.t(message));
        description.setTextSize(16);
        description.setTextColor(theme.muted);
        description.setPadding(0, host.dp(12), 0, host.dp(8));
        body.addView(description);
        AlertDialog dialog = RiderStyle.dialog(host)
                .setView(body).setPositiveButton(RiderLanguage.t("Tamam"),
                        (done, ignored) -> done.dismiss()).create();
        RiderStyle.show(dialog);
    }

    /**
     * Builds an icon button but does not add it to a layout; the caller places it.
     */
    ImageButton directComposerIcon(int icon, String description) {
        ImageButton button = new ImageButton(host);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        // The selected state tints the icon with danger and every other state uses ink. The empty
        // state set matches everything, so it has to stay last, because the first matching entry
        // wins.
        ColorStateList tint = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{host.theme.danger, host.theme.ink});
        button.setImageTintList(tint);
        // There is no content layer, so the button draws nothing at rest and the rounded mask only
        // limits the accent ripple.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(host.theme.accentSoft),
                null, RiderStyle.rounded(host, Color.WHITE, 18)));
        button.setPadding(host.dp(8), host.dp(10), host.dp(8), host.dp(10));
        return button;
    }

    /**
     * Left-to-right swipe on a message view → reply. A hint pill fades in while
     * dragging; releasing past the threshold fires the reply, and the view
     * springs back.
     */
    void enableMessageSwipeReply(View bubble, Runnable reply) {
        // Single-element arrays hold mutable gesture state that the lambda captures; they live as
        // long as the listener and reset on each ACTION_DOWN.
        final float[] down = {0, 0};
        final boolean[] swiping = {false};
        final boolean[] crossed = {false};
        final TextView[] hint = {null};
        // The reply threshold is 64dp and the bubble can move at most 82dp.
        final int trigger = host.dp(64);
        final int maxTravel = host.dp(82);
        final Runnable replyAction = reply;
        bubble.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = ev.getRawX(); down[1] = ev.getRawY();
                    swiping[0] = false; crossed[0] = false;
                    // Returning false lets the view's own click and long-press handling run until
                    // a swipe is recognised.
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getRawX() - down[0];
                    float dy = ev.getRawY() - down[1];
                    // A swipe starts only after more than 12dp of rightward motion that is at
                    // least 1.5 times the vertical motion. For example, dx 20dp with dy 10dp
                    // starts it (20 > 15), but dy 15dp does not (20 < 22.5).
                    if (!swiping[0] && dx > host.dp(12)
                            && dx > Math.abs(dy) * 1.5f) {
                        swiping[0] = true;
                        // Cancels the pending long press, clears the pressed look and stops the
                        // parent from intercepting, so a scrolling list cannot take the gesture
                        // partway through.
                        v.cancelLongPress();
                        v.setPressed(false);
                        if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                        // Hint pill on the decor view, level with the dragged view.
                        if (hint[0] == null && host.getWindow() != null) {
                            View decor = host.getWindow().getDecorView();
                            if (decor instanceof ViewGroup) {
                                ViewGroup dv = (ViewGroup) decor;
                                TextView pill = host.polishedText(
                                        RiderLanguage.t("↩ Yanıtla"), 12,
                                        host.currentTheme().accent, true);
                                pill.setPadding(host.dp(10), host.dp(5),
                                        host.dp(10), host.dp(5));
                                pill.setBackground(RiderStyle.rounded(host,
                                        host.currentTheme().accentSoft, 14));
                                pill.setAlpha(0f); pill.setScaleX(0.85f); pill.setScaleY(0.85f);
                                int[] loc = new int[2];
                                v.getLocationInWindow(loc);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                        Gravity.END | Gravity.TOP);
                                // Centres a pill about 28dp tall on the bubble using its window y;
                                // a negative centring offset becomes 0, and the final top margin
                                // is kept at least 60dp from the top of the window.
                                int bubbleTop = loc[1] + Math.max(0, (v.getHeight() - host.dp(28)) / 2);
                                lp.topMargin = Math.max(host.dp(60), bubbleTop);
                                lp.rightMargin = host.dp(16);
                                dv.addView(pill, lp);
                                hint[0] = pill;
                            }
                        }
                    }
                    if (swiping[0]) {
                        // Travel is dx × 0.72, clamped to between 0 and maxTravel. At density 1,
                        // dx 100 gives 72, which passes the 64 threshold, and dx 120 gives 86.4,
                        // which is clamped to 82.
                        float travel = Math.max(0, Math.min(maxTravel, dx * 0.72f));
                        v.setTranslationX(travel);
                        // The hint fades from alpha 0 and scale 0.85 up to alpha 1 and scale 1 as
                        // travel reaches the threshold.
                        float t = Math.min(1f, travel / trigger);
                        if (hint[0] != null) {
                            hint[0].setAlpha(t);
                            hint[0].setScaleX(0.85f + 0.15f * t);
                            hint[0].setScaleY(0.85f + 0.15f * t);
                        }
                        // Gives one haptic tick when the threshold is crossed. It re-arms only
                        // after travel drops below 80% of the threshold (51.2dp), so hovering near
                        // the line does not repeat the tick.
                        if (travel >= trigger && !crossed[0]) {
                            crossed[0] = true;
                            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        } else if (travel < trigger * 0.8f) {
                            crossed[0] = false;
                        }
                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A reply fires only on ACTION_UP with crossed still set, which can include
                    // release between 80% and 100% of the threshold after crossing it;
                    // ACTION_CANCEL only springs back.
                    boolean fired = swiping[0] && ev.getActionMasked() == MotionEvent.ACTION_UP && crossed[0];
                    if (swiping[0]) {
                        v.animate().translationX(0).setDuration(180).withLayer().start();
                        if (hint[0] != null) {
                            TextView h = hint[0]; hint[0] = null;
                            // The pill is taken out of the decor view after it fades, and the
                            // reference is cleared first so that the next swipe makes a new one.
                            h.animate().alpha(0f).setDuration(140).withEndAction(() -> {
                                if (h.getParent() instanceof ViewGroup)
                                    ((ViewGroup) h.getParent()).removeView(h);
                            }).start();
                        }
                        swiping[0] = false; crossed[0] = false;
                        // The reply runs after the state reset and after the spring-back animation
                        // starts.
                        if (fired) replyAction.run();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        });
    }

    /** Circular initial placeholder for a friend avatar. */
    void setFriendAvatarPlaceholder(ImageView image, String name) {
        // Draws on a fixed 96-pixel bitmap that does not scale with screen density.
        final int px = 96;
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(host.theme.accentSoft);
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
        paint.setColor(host.theme.ink);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(44);
        // A null or blank name draws "?".
        String clean = name == null ? "" : name.trim();
        String letter = clean.isEmpty() ? "?"
                : clean.substring(0, clean.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so subtracting (ascent + descent) / 2 from the centre moves the
        // baseline down and centres the glyph vertically.
        canvas.drawText(letter, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, paint);
        image.setImageBitmap(bitmap);
    }

    /**
     * Adds message, voice-call and video-call actions, and each one runs beforeAction first.
     * Emphasized rows show a wide message button next to two icons; otherwise all three are icons.
     */
    void addSocialContactActions(LinearLayout parent, String uid, String name,
            Runnable beforeAction, boolean emphasized) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(emphasized ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        String[] labels = {"Mesaj", "Sesli ara", "Görüntülü ara"};
        int[] symbols = {2, 6, 8};
        // Captured once when the row is built, so the message screen returns through the
        // chat-return action that was current at that moment and then shows this member's profile.
        Runnable returnAction = host.directChatReturn();
        Runnable[] actions = {
                () -> host.showDirectMessages(uid, () -> {
                    returnAction.run(); host.showMemberProfile(uid); }),
                () -> host.startPrivateCall(uid, name, false),
                () -> host.startPrivateCall(uid, name, true)
        };
        if (emphasized) {
            Button message = host.polishedButton(RiderLanguage.t("Mesaj Gönder"),
                    host.theme.accent, host.theme.accent, host.theme.onAccent,
                    () -> { beforeAction.run(); actions[0].run(); });
            message.setHeight(host.dp(44));
            row.addView(message, new LinearLayout.LayoutParams(
                    0, host.dp(44), 1.4f));
            // Starts at 1 because the message action is already the wide button.
            for (int i = 1; i < actions.length; i++) {
                final Runnable action = actions[i];
                RiderNavIcon icon = RiderPanels.iconButton(host, symbols[i], labels[i],
                        host.theme.accentSoft, host.theme.accent,
                        () -> { beforeAction.run(); action.run(); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        host.dp(44), host.dp(44));
                params.setMarginStart(host.dp(8));
                row.addView(icon, params);
            }
        } else {
            for (int i = 0; i < actions.length; i++) {
                final Runnable action = actions[i];
                RiderNavIcon icon = RiderPanels.iconButton(host, symbols[i], labels[i],
                        host.theme.control, host.theme.ink,
                        () -> { beforeAction.run(); action.run(); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        host.dp(44), host.dp(44));
                // Only icons after the first get a start margin, so the 8dp gaps fall between
                // icons and not before the first.
                if (i > 0) params.setMarginStart(host.dp(8));
                row.addView(icon, params);
            }
        }
        // Emphasized rows span the parent's width with 12dp vertical margins; plain rows wrap
        // their icons.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                emphasized ? -1 : -2, -2);
        if (emphasized) {
            rowParams.topMargin = host.dp(12);
            rowParams.bottomMargin = host.dp(12);
        }
        parent.addView(row, rowParams);
    }

    /**
     * Restyles host.returnButton as a large bold glyph with no padding so the glyph fills the
     * button.
     */
    Button rejoinButton(Runnable click) {
        Button rejoin = host.returnButton("↩", click);
        rejoin.setTypeface(null, Typeface.BOLD);
        rejoin.setTextSize(26);
        rejoin.setPadding(0, 0, 0, 0);
        rejoin.setContentDescription(RiderLanguage.t("Görüşmeye tekrar katıl"));
        return rejoin;
    }
}
