/*
 * Builds themed controls (icon buttons, list rows, dividers, a selection field) and shows them in
 * anchored popups, anchored dialogs and bottom-sheet dialogs. Most callers build a vertical panel,
 * often with panel(), and hand it to a showPanel variant. That variant moves the panel's
 * background onto a frame with a grabber bar and enlarges text fields. Except for chat panels, it
 * also caps nested lists and wraps the panel in a scroll view before sizing the window as a
 * bottom-centred sheet. The choice helpers build their rows with row() and close the dialog or
 * popup before passing the picked index to the caller's IntConsumer.
 */
package com.obtalor.riderchat;

import static android.view.Gravity.CENTER_VERTICAL;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.obtalor.riderchat.RiderStyle.applyAppleTap;
import static com.obtalor.riderchat.RiderStyle.dp;
import static com.obtalor.riderchat.RiderStyle.fontRegular;
import static com.obtalor.riderchat.RiderStyle.fontSemiBold;
import static com.obtalor.riderchat.RiderStyle.hairline;
import static com.obtalor.riderchat.RiderStyle.outlined;
import static com.obtalor.riderchat.RiderStyle.rounded;
import static com.obtalor.riderchat.RiderStyle.signature;
import static com.obtalor.riderchat.RiderThemeArtwork.mix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntConsumer;

/**
 * Holds only static helpers; the private constructor stops instances being made.
 */
final class RiderPanels {
    private RiderPanels() {
    }

    static RiderNavIcon iconButton(Context c, int glyph, String description, int fill,
            int ink, Runnable action) {
        // The ink colour given here colours the glyph, and the same fill/ink pair is passed to
        // signature() for the background.
        RiderNavIcon b = new RiderNavIcon(c, glyph, ink);
        int pad = dp(c, 8);
        b.setPadding(pad, pad, pad, pad);
        b.setBackground(signature(c, fill, ink));
        // The description is passed through RiderLanguage.t before it becomes the spoken label, so
        // callers pass the untranslated key.
        b.setContentDescription(RiderLanguage.t(description));
        b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        b.setFocusable(true);
        applyAppleTap(b);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Child order is fixed: index 0 is the marker icon, index 1 the text column, and index 2 the
     * optional chevron; choices() and managementRow() reach the marker with getChildAt(0), so
     * adding a view in front of it would break them.
     */
    static LinearLayout row(MainActivity host, int glyph, String title, String subtitle,
            boolean failed, boolean chevron, Runnable action) {
        RiderStyle.Theme t = host.currentTheme();
        LinearLayout r = new LinearLayout(host);
        r.setGravity(CENTER_VERTICAL);
        // A row with a subtitle holds two lines of text, so its minimum height is 48 dp instead of
        // 44.
        r.setMinimumHeight(host.dp(subtitle == null ? 44 : 48));
        r.setPadding(host.dp(7), host.dp(2), host.dp(7), host.dp(2));
        // A failed row draws both the title and the marker glyph in the theme's danger colour, and
        // the marker tile uses dangerSoft instead of accentSoft.
        int titleColor = failed ? t.danger : t.ink;
        RiderNavIcon marker = new RiderNavIcon(
            host, glyph, failed ? t.danger : t.accent);
        int iconPad = host.dp(7);
        marker.setPadding(iconPad, iconPad, iconPad, iconPad);
        marker.setBackground(rounded(host, failed ? t.dangerSoft : t.accentSoft, 10));
        r.addView(marker, new LayoutParams(host.dp(28), host.dp(28)));
        LinearLayout texts = host.column(0, 0);
        texts.addView(host.polishedText(RiderLanguage.t(title), 15, titleColor, true));
        if (subtitle != null) {
            texts.addView(host.polishedText(RiderLanguage.t(subtitle), 12, t.muted, false));
        }
        // Zero width with weight 1 lets the text column take all space left after the marker and
        // the optional chevron.
        LayoutParams textParams = new LayoutParams(0, WRAP_CONTENT, 1f);
        textParams.setMarginStart(host.dp(11));
        r.addView(texts, textParams);
        if (chevron) {
            r.addView(new RiderNavIcon(host, 13, t.muted),
                new LayoutParams(host.dp(17), host.dp(17)));
        }
        r.setBackground(rounded(host, Color.TRANSPARENT, 12));
        r.setFocusable(true);
        applyAppleTap(r);
        r.setOnClickListener(v -> action.run());
        return r;
    }

    static void divider(MainActivity host, LinearLayout section) {
        View separator = new View(host);
        // The separator colour is the theme's line colour mixed toward the page colour at 0.35.
        separator.setBackgroundColor(mix(host.currentTheme().line,
            host.currentTheme().page, .35f));
        LayoutParams params = new LayoutParams(MATCH_PARENT, hairline(host));
        // The start margin indents the separator past the marker column, while the end margin is
        // smaller, so it does not run under the icon.
        params.setMarginStart(host.dp(52));
        params.setMarginEnd(host.dp(12));
        section.addView(separator, params);
    }

    /**
     * Places content in a focusable PopupWindow at the anchor's top-left corner, shifted only as
     * far as needed to stay inside the anchor window's visible display frame; the caller keeps the
     * returned popup to dismiss it.
     */
    static PopupWindow anchored(MainActivity host, View anchor, View content,
            int preferredWidth, int preferredHeight) {
        Rect visibleRect = new Rect();
        anchor.getWindowVisibleDisplayFrame(visibleRect);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Width and height are first cut to the visible frame, so the clamps below always have
        // room; a preferred size larger than the frame simply fills it.
        int width = Math.min(preferredWidth, visibleRect.width());
        int height = Math.min(preferredHeight, visibleRect.height());
        // The position is clamped into the frame. For example, with a frame from 0 to 1080, a
        // width of 600 and the anchor at x 700, min(700, 480) gives 480, so the popup ends at the
        // right edge.
        int x = Math.max(visibleRect.left, Math.min(location[0],
            visibleRect.right - width));
        int y = Math.max(visibleRect.top, Math.min(location[1],
            visibleRect.bottom - height));

        // The last argument makes the popup focusable, so it takes key and touch focus while
        // shown.
        PopupWindow popup = new PopupWindow(content, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(host.dp(5));
        popup.setClippingEnabled(true);
        popup.setOverlapAnchor(true);
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
        // The content starts at 92 % scale and fully transparent and then grows and fades in over
        // 150 ms; withLayer draws it through a hardware layer during the animation.
        content.setScaleX(.92f);
        content.setScaleY(.92f);
        content.setAlpha(0f);
        content.animate().scaleX(1f).scaleY(1f).alpha(1f).withLayer()
            .setDuration(150).setInterpolator(new android.view.animation.DecelerateInterpolator(2f))
            .start();
        return popup;
    }

    /**
     * The icons array must have at least as many entries as labels. A dangerIndex outside
     * 0..labels.length-1 leaves every row in normal colours.
     */
    static void anchoredChoices(MainActivity host, View anchor, String title, String[] labels,
            int[] icons, int dangerIndex, IntConsumer choose) {
        LinearLayout panel = host.column(10, 8);
        panel.setBackground(outlined(host, host.theme.surface, 16));
        panel.setElevation(host.dp(10));
        // Unlike the row labels, which row() translates, the heading shows the title exactly as
        // passed.
        TextView heading = host.polishedText(title, 13, host.theme.muted, true);
        heading.setPadding(host.dp(6), host.dp(2), host.dp(6), host.dp(4));
        panel.addView(heading);

        ScrollView scroll = new ScrollView(host);
        LinearLayout options = host.column(0, 0);
        scroll.addView(options);
        panel.addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1f));

        // The rows are created before the popup exists, so their click handlers read the popup
        // through this one-slot array. It is filled once anchored() returns, and each row
        // dismisses the popup before reporting its index.
        PopupWindow[] holder = new PopupWindow[1];
        for (int i = 0; i < labels.length; i++) {
            final int selected = i;
            // A divider goes before every row except the first, so n options get n−1 separators.
            if (i > 0) divider(host, options);
            options.addView(row(host, icons[i], labels[i], null,
                i == dangerIndex, false, () -> {
                    if (holder[0] != null) holder[0].dismiss();
                    choose.accept(selected);
                }));
        }

        // The width is at most 280 dp and leaves 16 dp of the anchor's root view width free.
        int width = Math.min(host.dp(280), anchor.getRootView().getWidth() - host.dp(16));
        // The height budget is 46 per option plus 46 for the heading, capped at 420, and converted
        // to dp afterwards; for example, 3 labels give min(420, 184) = 184, so dp(184).
        int maxHeight = Math.min(420, labels.length * 46 + 46);
        holder[0] = anchored(host, anchor, panel, width, host.dp(maxHeight));
    }

    static void showAnchoredDialog(MainActivity host, Dialog dialog, LinearLayout content,
            View anchor) {
        // Without an attached anchor there is no screen position to use, so the content is shown
        // as an ordinary bottom sheet instead.
        if (anchor == null || !anchor.isAttachedToWindow()) {
            showPanel(host, dialog, content);
            return;
        }
        // The content is wrapped and installed here, so it must not already have a parent; the
        // scroll view's addView would reject it.
        replacePanelContent(host, dialog, content);

        Rect visible = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible);
        int[] screenLocation = new int[2];
        anchor.getLocationOnScreen(screenLocation);
        int width = Math.min(host.dp(320), visible.width() - host.dp(12));
        // The content is measured at the exact final width with unbounded height to learn its
        // natural height, which is then cut to the visible height minus 16 dp.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.min(content.getMeasuredHeight(), visible.height() - host.dp(16));
        dialog.setCanceledOnTouchOutside(true);
        // Window gravity, size and offset are set only after show(), and a dialog without a window
        // is left as shown.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.setDimAmount(.18f);
        window.setLayout(width, height);
        WindowManager.LayoutParams params = window.getAttributes();
        // The offsets are taken relative to the visible frame and clamped so the window fits. For
        // example, with a frame 1080 wide starting at 0, a width of 320 and the anchor at x 900, x
        // becomes min(900, 760) = 760.
        params.x = Math.max(0, Math.min(screenLocation[0] - visible.left,
            visible.width() - width));
        params.y = Math.max(0, Math.min(screenLocation[1] - visible.top,
            visible.height() - height));
        window.setAttributes(params);
    }

    static void dropdown(MainActivity host, View anchor, String[] labels,
            int[] icons, int dangerIndex, IntConsumer choose) {
        // The title comes from the anchor's content description; for a TextView without one, its
        // trimmed text is used instead.
        String description = anchor.getContentDescription() == null
            ? "" : anchor.getContentDescription().toString();
        if (description.isBlank() && anchor instanceof TextView) {
            description = ((TextView) anchor).getText().toString().strip();
        }
        // A blank description, or one equal to the single escaped glyph, falls back to the
        // translated fixed title.
        String title = description.isBlank() || "\u22ee".equals(description)
            ? RiderLanguage.t("Seçenekler") : description;
        choices(host, title, labels, icons, dangerIndex, true, choose);
    }

    static void choices(MainActivity host, String title, String[] labels,
            int[] icons, int dangerIndex, boolean closeButton, IntConsumer choose) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When closeButton is set, the panel's header gets dialog::dismiss as its close action.
        LinearLayout panel = panel(host, title, closeButton ? dialog::dismiss : null);
        // The option list grows with its content up to 400 dp and scrolls beyond that.
        ScrollView scroll = boundedScroll(host, 400);
        LinearLayout rows = host.column(0, 0);
        scroll.addView(rows);
        for (int i = 0; i < labels.length; i++) {
            final int selected = i;
            boolean danger = i == dangerIndex;
            LinearLayout item = row(host, icons[i], labels[i], null, danger, false,
                () -> {
                    dialog.dismiss();
                    choose.accept(selected);
                });
            // The marker is found at child 0 of row()'s layout; its tile background and padding
            // are removed and it is resized to 24 dp, so the bare glyph is shown.
            View marker = item.getChildAt(0);
            marker.setBackground(null);
            marker.setPadding(0, 0, 0, 0);
            marker.setLayoutParams(new LayoutParams(host.dp(24), host.dp(24)));
            item.setMinimumHeight(host.dp(46));
            RiderStyle.Theme t = host.currentTheme();
            // Each option becomes a separate rounded card: dangerSoft for the danger index,
            // surface otherwise, with 5 dp between cards.
            item.setBackground(rounded(host,
                danger ? t.dangerSoft : t.surface, 14));
            LayoutParams itemParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            itemParams.topMargin = host.dp(5);
            rows.addView(item, itemParams);
        }
        panel.addView(scroll, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        showPanel(host, dialog, panel);
    }

    /**
     * Unlike choices(), this needs only a plain Activity and reads the theme through
     * RiderStyle.theme. The row at index selected gets a highlight, a check mark and a semibold
     * label; a selected value outside the label range highlights nothing.
     */
    static void select(Activity host, String title, String[] labels, int[] icons,
            int selected, IntConsumer choose) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RiderStyle.Theme t = RiderStyle.theme(host);
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(host, 12);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(outlined(host, t.page, 24));
        TextView heading = new TextView(host);
        heading.setText(RiderLanguage.t(title));
        heading.setTextSize(20);
        heading.setTextColor(t.ink);
        heading.setTypeface(fontSemiBold(host));
        heading.setTextSize(18);
        heading.setPadding(pad, pad, pad, pad);
        // The heading is wrapped in its own LinearLayout so that the panel's first child is a
        // LinearLayout, which is what showPanel looks for when it attaches the drag-to-dismiss
        // listener.
        LinearLayout header = new LinearLayout(host);
        header.addView(heading,
            new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        panel.addView(header);
        // The list of options can grow to 560 dp before it scrolls, and is still limited by
        // boundedScroll's screen-height cap.
        ScrollView scroll = boundedScroll(host, 560);
        LinearLayout rows = new LinearLayout(host);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        for (int i = 0; i < labels.length; i++) {
            final int option = i;
            boolean active = i == selected;
            LinearLayout row = new LinearLayout(host);
            row.setGravity(CENTER_VERTICAL);
            row.setMinimumHeight(dp(host, 52));
            row.setPadding(pad, pad, pad, pad);
            row.setBackground(rounded(host, active ? t.accentSoft : t.surface, 14));
            RiderNavIcon icon = new RiderNavIcon(host, icons[i], t.accent);
            row.addView(icon, new LayoutParams(dp(host, 24), dp(host, 24)));
            TextView text = new TextView(host);
            text.setText(RiderLanguage.t(labels[i]));
            text.setTextColor(t.ink);
            text.setTextSize(15);
            text.setPadding(pad, 0, pad, 0);
            row.addView(text, new LayoutParams(0, WRAP_CONTENT, 1));
            if (active) {
                TextView check = new TextView(host);
                check.setText("✓");
                check.setTextSize(20);
                check.setTextColor(t.accent);
                row.addView(check);
            }
            text.setTypeface(active ? fontSemiBold(host) : fontRegular(host));
            // Marking the row selected also tells accessibility services which option is current,
            // beyond the visual highlight.
            row.setSelected(active);
            row.setFocusable(true);
            applyAppleTap(row);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                choose.accept(option);
            });
            LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.bottomMargin = dp(host, 8);
            rows.addView(row, params);
        }
        panel.addView(scroll, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        showPanel(host, dialog, panel);
    }

    /**
     * An inline field that shows one option. Tapping it opens select() with the stored index, and
     * the callback updates the index, icon, label and spoken description in place. initial must be
     * a valid index into both arrays.
     */
    static final class Selection extends LinearLayout {
        private int selected;

        Selection(MainActivity host, String title, String[] labels, int[] icons,
                int initial) {
            super(host);
            selected = initial;
            setGravity(CENTER_VERTICAL);
            setMinimumHeight(host.dp(52));
            setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
            RiderStyle.Theme t = host.currentTheme();
            setBackground(outlined(host, t.surface, 14));
            RiderNavIcon icon = new RiderNavIcon(host, icons[initial], t.accent);
            addView(icon, new LayoutParams(host.dp(24), host.dp(24)));
            TextView text = host.polishedText(RiderLanguage.t(labels[initial]), 15, t.ink, true);
            text.setPadding(host.dp(12), 0, host.dp(8), 0);
            addView(text, new LayoutParams(0, WRAP_CONTENT, 1f));
            addView(new RiderNavIcon(host, 13, t.muted),
                new LayoutParams(host.dp(18), host.dp(18)));
            // The spoken description joins the raw, untranslated title and label, while the
            // visible label is translated.
            setContentDescription(title + ": " + labels[initial]);
            setFocusable(true);
            // The selected field is read when the tap happens, not when the listener is created,
            // so the sheet always marks the latest choice.
            setOnClickListener(v -> select(host, title, labels, icons, selected, index -> {
                selected = index;
                icon.setIcon(icons[index]);
                text.setText(RiderLanguage.t(labels[index]));
                setContentDescription(title + ": " + labels[index]);
            }));
        }

        int getSelectedItemPosition() {
            return selected;
        }
    }

    /**
     * Builds a row() with the chevron shown and no subtitle colour change. It then strips the
     * marker's tile as choices() does, enlarges the glyph to 26 dp and raises the minimum height
     * to 56 dp.
     */
    static LinearLayout managementRow(MainActivity h, int glyph, String title,
                                      String detail, Runnable action) {
        LinearLayout r = row(h, glyph, title, detail, false, true, action);
        View marker = r.getChildAt(0);
        marker.setBackground(null);
        marker.setPadding(0, 0, 0, 0);
        marker.setLayoutParams(new LayoutParams(h.dp(26), h.dp(26)));
        r.setMinimumHeight(h.dp(56));
        return r;
    }

    /**
     * The returned column always has the header row as its first child; callers add their content
     * after it, and showPanel relies on that position.
     */
    static LinearLayout panel(MainActivity host, String title, Runnable close) {
        RiderStyle.Theme t = host.currentTheme();
        LinearLayout p = host.column(14, 10);
        p.setBackground(outlined(host, t.page, 24));
        // Pane titles and heading flags exist only from API level 28, so older devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            p.setAccessibilityPaneTitle(RiderLanguage.t(title));
        }
        LinearLayout header = new LinearLayout(host);
        header.setGravity(CENTER_VERTICAL);
        header.setPadding(host.dp(4), 0, 0, host.dp(6));
        TextView label = host.polishedText(RiderLanguage.t(title), 18, t.ink, true);
        if (android.os.Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        // Here -2 is the value of WRAP_CONTENT; with zero width and weight 1 the title fills the
        // header width.
        header.addView(label, new LayoutParams(0, -2, 1));
        if (close != null) {
            // Dragging the header down far enough closes the panel.
            final float[] gestureStart = {0f};
            // The start of the press is remembered on ACTION_DOWN, and close runs on ACTION_UP
            // only if the finger ended more than 56 dp lower. For example, where 56 dp is 154 px,
            // pressing at y 150 and lifting at 320 gives 170, which closes. Every event is
            // consumed, so the header itself never receives clicks.
            header.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    gestureStart[0] = event.getRawY();
                    return true;
                }
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                    if (event.getRawY() - gestureStart[0] > dp(host, 56)) {
                        close.run();
                    }
                    return true;
                }
                return true;
            });
        }
        p.addView(header);
        return p;
    }

    /**
     * The returned scroll view measures no taller than the smaller of maxDp and three quarters of
     * the screen height.
     */
    static ScrollView boundedScroll(Activity host, int maxDp) {
        return new ScrollView(host) {
            {
                setNestedScrollingEnabled(true);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // For example, if maxDp converts to 800 px on a 1600 px screen, the cap is
                // min(800, 1200) = 800; a parent limit of 700 px then lowers it to 700.
                int maximum = Math.min(dp(host, maxDp),
                        host.getResources().getDisplayMetrics().heightPixels * 3 / 4);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                if (mode != MeasureSpec.UNSPECIFIED) {
                    maximum = Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
                }
                // AT_MOST lets short content wrap to its own height instead of always taking the
                // cap.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Returns the screen height minus chromeDp plus 56 dp, but never less than 76 dp. For example,
     * if that sum is 468 px on a 2400 px screen, the result is 1932.
     */
    static int mediaHeight(Activity host, int chromeDp) {
        int screenHeight = host.getResources().getDisplayMetrics().heightPixels;
        return Math.max(dp(host, 76), screenHeight - dp(host, chromeDp + 56));
    }

    static void showFloating(Activity host, Dialog dialog, LinearLayout content) {
        showFloating(host, dialog, content,
                host.getResources().getDisplayMetrics().widthPixels);
    }

    static void showFloating(Activity host, Dialog dialog, LinearLayout content,
                             int preferredWidth) {
        // Floating panels use the ordinary dismissible bottom-sheet path, with the width limited
        // by preferredWidth.
        showPanel(host, dialog, content, preferredWidth, true);
    }

    static void showMedia(Activity host, Dialog dialog, LinearLayout content) {
        showMedia(host, dialog, content,
                host.getResources().getDisplayMetrics().widthPixels);
    }

    static void showMedia(Activity host, Dialog dialog, LinearLayout content,
                          int preferredWidth) {
        // After the sheet is shown, the window is re-centred and the 8 dp bottom offset that
        // showPanel sets is cleared.
        showPanel(host, dialog, content, preferredWidth, true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = 0;
            window.setAttributes(params);
        }
    }

    static void reportMenu(MainActivity host, LinearLayout header, String report,
                           Runnable action) {
        RiderStyle.Theme t = host.currentTheme();
        // Adds a 38 dp options button to the given header. It offers the single report entry, and
        // choosing it runs action; the index is ignored because there is only one entry.
        header.addView(iconButton(
                host, 36, "Seçenekler",
                t.control, t.ink, () -> host.showThemedChoices(
                        "Seçenekler", new String[]{report}, new int[]{43}, 0, true,
                        index -> action.run())),
                new LayoutParams(host.dp(38), host.dp(38)));
    }

    // Wraps scrolling lists of a vertical layout in slots that cap their height.
    static void adaptLists(Context host, LinearLayout root) {
        // Only vertical layouts are adapted; a nested horizontal LinearLayout returns here without
        // changing its children.
        if (root.getOrientation() != LinearLayout.VERTICAL) return;
        // No list may take more than two thirds of the screen height.
        int maximumHeight = host.getResources().getDisplayMetrics().heightPixels * 2 / 3;
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child instanceof LinearLayout) {
                adaptLists(host, (LinearLayout) child);
                continue;
            }
            if (!(child instanceof ScrollView) && !(child instanceof RecyclerView)) continue;
            // The cast relies on root being a LinearLayout, so each child holds
            // LinearLayout.LayoutParams.
            LayoutParams original = (LayoutParams) child.getLayoutParams();
            // A list with zero height and positive weight already shares the space left over, so
            // it is left untouched.
            if (original.height == 0 && original.weight > 0f) continue;
            // A fixed positive height is kept but limited to the cap; WRAP_CONTENT and
            // MATCH_PARENT are negative, so they get the cap itself. For example, on a 2400 px
            // screen a 2000 px list is cut to 1600.
            int preferredHeight = original.height > 0
                ? Math.min(maximumHeight, original.height) : maximumHeight;
            if (child instanceof ScrollView) {
                ScrollView scroll = (ScrollView) child;
                // Without fill-viewport, the scroll view does not stretch its child to the slot's
                // height.
                scroll.setFillViewport(false);
                scroll.setNestedScrollingEnabled(true);
            } else {
                ((RecyclerView) child).setNestedScrollingEnabled(true);
            }
            AdaptiveSlot slot = new AdaptiveSlot(host, preferredHeight);
            // Copying the original params keeps margins and gravity. The slot then wraps its
            // content with no weight, so its own onMeasure decides the height.
            LayoutParams adaptive = new LayoutParams(original);
            adaptive.height = WRAP_CONTENT;
            adaptive.weight = 0f;
            // The slot is inserted at the same index, so the child count stays the same and the
            // loop moves on to the next original child instead of visiting the slot.
            root.removeViewAt(index);
            slot.addView(child, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            root.addView(slot, index, adaptive);
        }
    }

    /**
     * A frame that never measures taller than its fixed maximum, nor taller than its parent
     * allows, but can be shorter when its content is short.
     */
    private static final class AdaptiveSlot extends FrameLayout {
        private final int maximumHeight;

        AdaptiveSlot(Context host, int maximumHeight) {
            super(host);
            this.maximumHeight = maximumHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An unbounded parent gets the maximum; otherwise the smaller of the maximum and the
            // offered size is used. Math.max below keeps a negative maximum from producing an
            // invalid spec.
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maximumHeight : Math.min(maximumHeight,
                MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.AT_MOST));
        }
    }

    /**
     * Walks the whole view tree and gives every EditText a minimum height of at least 52 dp and at
     * least 8 dp of top and bottom padding, keeping any larger values.
     */
    private static void ensurePopupFields(Activity host, View view) {
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            int minimum = dp(host, 52);
            field.setMinHeight(Math.max(minimum, field.getMinimumHeight()));
            ViewGroup.LayoutParams params = field.getLayoutParams();
            // Wrap-content heights and fixed heights below the minimum are replaced by a fixed
            // height; MATCH_PARENT is negative but not WRAP_CONTENT, so it is left as it was.
            if (params != null && (params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    || (params.height >= 0 && params.height < minimum))) {
                params.height = Math.max(minimum, field.getMinimumHeight());
            }
            int vertical = dp(host, 8);
            field.setPadding(field.getPaddingLeft(), Math.max(vertical, field.getPaddingTop()),
                field.getPaddingRight(), Math.max(vertical, field.getPaddingBottom()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ensurePopupFields(host, group.getChildAt(index));
            }
        }
    }

    /**
     * Makes releasing the back key close this dialog and then run parent, for example to reopen
     * the screen it came from.
     */
    static void backTo(Dialog child, Runnable parent) {
        child.setOnKeyListener((dialog, code, event) -> {
            // The key-down half of back and every other key return false, so the dialog's normal
            // handling sees them.
            if (code != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            dialog.dismiss();
            parent.run();
            return true;
        });
    }

    /**
     * Shows the panel exactly like showPanel(host, dialog, panel).
     */
    static void showFull(Activity host, Dialog dialog, LinearLayout panel) {
        showPanel(host, dialog, panel);
    }

    static void showPanel(Activity host, Dialog dialog, LinearLayout p) {
        // The full display width is passed as the maximum, so only showPanel's own 460 dp and
        // margin limits constrain the sheet.
        showPanel(host, dialog, p,
                host.getResources().getDisplayMetrics().widthPixels, true);
    }

    /**
     * Not dismissible: no drag-to-close on the header, and neither an outside tap nor the back key
     * cancels it, so the panel's own controls must dismiss the dialog.
     */
    static void showRequiredPanel(Activity host, Dialog dialog, LinearLayout p) {
        showPanel(host, dialog, p,
                host.getResources().getDisplayMetrics().widthPixels, false);
    }

    /**
     * Prepares a panel the same way as the non-chat sheet path (field sizing, list caps and a
     * scroll wrapper) but installs it without the frame, grabber or show, leaving placement to the
     * caller.
     */
    static void replacePanelContent(Activity host, Dialog dialog, LinearLayout p) {
        ensurePopupFields(host, p);
        adaptLists(host, p);
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setNestedScrollingEnabled(true);
        scroll.addView(p, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog.setContentView(scroll);
    }

    /**
     * Chat panels skip the outer scroll view and the list capping, so the panel is placed in the
     * frame as it is.
     */
    static void showChatPanel(Activity host, Dialog dialog, LinearLayout p) {
        showPanel(host, dialog, p,
                host.getResources().getDisplayMetrics().widthPixels, true, true);
    }

    private static void showPanel(Activity host, Dialog dialog, LinearLayout p,
                                  int maximumWidth, boolean dismissible) {
        showPanel(host, dialog, p, maximumWidth, dismissible, false);
    }

    private static void showPanel(Activity host, Dialog dialog, LinearLayout p,
                                  int maximumWidth, boolean dismissible, boolean chat) {
        // The drag-to-dismiss listener goes on the panel's first child only when that child is a
        // LinearLayout, which is the header built by panel() or select(). It replaces any touch
        // listener already set there.
        if (dismissible && p.getChildCount() > 0
                && p.getChildAt(0) instanceof LinearLayout) {
            LinearLayout header = (LinearLayout) p.getChildAt(0);
            final float[] gestureStart = {0f};
            header.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    gestureStart[0] = event.getRawY();
                    return true;
                }
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                    if (event.getRawY() - gestureStart[0] > dp(host, 56)) dialog.dismiss();
                    return true;
                }
                return true;
            });
        }
        RiderStyle.Theme sheetTheme = RiderStyle.theme(host);
        LinearLayout sheetFrame = new LinearLayout(host);
        sheetFrame.setOrientation(LinearLayout.VERTICAL);
        // The panel's background is moved onto the frame so that the grabber and the content share
        // one shape; a panel without a background gets the default outlined page shape.
        if (p.getBackground() != null) {
            sheetFrame.setBackground(p.getBackground());
            p.setBackground(null);
        } else {
            sheetFrame.setBackground(outlined(host, sheetTheme.page, 24));
        }
        View grabber = new View(host);
        grabber.setBackground(rounded(host, mix(sheetTheme.line,
                sheetTheme.muted, .45f), 3));
        LayoutParams grabberParams = new LayoutParams(dp(host, 36), dp(host, 5));
        grabberParams.gravity = Gravity.CENTER_HORIZONTAL;
        grabberParams.topMargin = dp(host, 8);
        grabberParams.bottomMargin = dp(host, 2);
        sheetFrame.addView(grabber, grabberParams);
        if (chat) {
            // Both branches enlarge text fields; only the non-chat branch caps nested lists and
            // adds a scroll wrapper.
            ensurePopupFields(host, p);
            sheetFrame.addView(p, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else {
            ensurePopupFields(host, p);
            adaptLists(host, p);
            ScrollView scroll = new ScrollView(host);
            scroll.setFillViewport(false);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setNestedScrollingEnabled(true);
            scroll.addView(p, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            sheetFrame.addView(scroll, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        dialog.setContentView(sheetFrame);
        // Dismissible sheets close on an outside tap; otherwise setCancelable(false) also blocks
        // the back key.
        dialog.setCanceledOnTouchOutside(dismissible);
        if (!dismissible) dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        // Sizing and placement need the dialog's window, so a dialog without one stays shown with
        // its defaults.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The keyboard starts hidden, and the window resizes when the keyboard appears, so
        // bottom-anchored content stays visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setDimAmount(.33f);
        // The width is the smallest of maximumWidth, 460 dp and the screen width minus 20 dp. For
        // example, if 460 dp is 1380 px and 20 dp is 60 px on a 1080 px screen, the width is 1020.
        int width = Math.min(maximumWidth, Math.min(
            dp(host, 460), host.getResources().getDisplayMetrics().widthPixels - dp(host, 20)));
        window.setLayout(width, WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // With bottom gravity, y lifts the sheet 8 dp above the bottom edge.
        params.y = dp(host, 8);
        window.setAttributes(params);
        // The sheet starts 24 dp lower and at 92 % opacity, then slides up and fades in over 210
        // ms.
        sheetFrame.setTranslationY(dp(host, 24));
        sheetFrame.setAlpha(.92f);
        sheetFrame.animate().translationY(0f).alpha(1f).setDuration(210)
            .setInterpolator(new android.view.animation.DecelerateInterpolator(2f))
            .start();
    }
}
