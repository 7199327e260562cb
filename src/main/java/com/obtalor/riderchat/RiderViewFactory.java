/*
 * Builds and restyles the app's common views, using the host activity for dp sizes, fonts and
 * theme values. Factory methods return new text, buttons, columns, tabs and search fields. The
 * style methods change an existing tab or filter to show selection, and styleInboxTab depends on
 * the child order that compactTab creates. polishedButton also rewrites the fill color for two
 * theme color combinations before drawing its background.
 */
package com.obtalor.riderchat;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.obtalor.riderchat.RiderStyle.Theme;

final class RiderViewFactory {
    private final MainActivity host;

    RiderViewFactory(MainActivity host) {
        this.host = host;
    }

    private int dp(int value) {
        return host.dp(value);
    }

    /**
     * Diagonal two-color gradient from top-left to bottom-right, with corners rounded by cornerDp
     * converted to pixels.
     */
    GradientDrawable polishedBackground(int fill, int second, int cornerDp) {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{fill, second});
        bg.setCornerRadius(dp(cornerDp));
        return bg;
    }

    /**
     * Vertical layout with equal left and right padding and equal top and bottom padding.
     */
    LinearLayout column(int horizontalDp, int verticalDp) {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
        return layout;
    }

    TextView polishedText(String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(this.host);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(strong ? RiderStyle.fontSemiBold(host) : RiderStyle.fontRegular(host));
        // Letter spacing tightens only for text 16sp and larger.
        if (sizeSp >= 16) {
            view.setLetterSpacing(-0.015f);
        }
        return view;
    }

    /**
     * color takes part only in the muted test and is never painted.
     */
    Button polishedButton(String label, int fill, int color, int textColor,
            Runnable action, Theme theme, boolean sign) {
        Button button = new Button(host);
        button.setText(RiderLanguage.t(label));
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(RiderStyle.fontSemiBold(host));
        button.setLetterSpacing(-0.01f);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        // Both minimum heights are zeroed so the 48dp sign height or 40dp normal height set next
        // is not raised by default minimums.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setHeight(dp(sign ? 48 : 40));
        button.setPadding(dp(12), 0, dp(12), 0);
        // Tint is removed so the custom background colors are drawn as given.
        button.setBackgroundTintList(null);
        // Muted means fill and color are both among surface, accentSoft and control, with accent
        // text; such buttons get a fill blended from surface and accentSoft.
        boolean muted = (fill == theme.surface
                || fill == theme.accentSoft
                || fill == theme.control)
                && (color == theme.surface
                || color == theme.accentSoft
                || color == theme.control)
                && textColor == theme.accent;
        boolean primary = fill == theme.accent && textColor == theme.onAccent;
        if (muted) {
            fill = RiderUiValues.blend(theme.surface, theme.accentSoft, 0.85f);
        }
        if (primary) {
            // A primary accent button shifts its fill slightly toward the page color, but only
            // when the text keeps a contrast ratio of at least 4.5 against it; otherwise the plain
            // accent stays.
            int gradientEnd = RiderUiValues.blend(theme.accent, theme.page, 0.08f);
            if (ColorUtils.calculateContrast(textColor, gradientEnd) >= 4.5) {
                fill = gradientEnd;
            }
        }
        GradientDrawable surface = RiderStyle.signature(host, fill, textColor);
        // Themes whose name ends in _NEON get a one-dp accent outline.
        if (theme.name().endsWith("_NEON")) {
            surface.setStroke(dp(1), theme.accent);
        }
        button.setBackground(surface);
        button.setAlpha(1f);
        // Elevation and the state list animator are cleared, removing the default raised look and
        // press shadow.
        button.setElevation(0f);
        button.setStateListAnimator(null);
        RiderStyle.applyAppleTap(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Child 0 is the label and child 1 a hidden zero-size indicator; styleInboxTab casts child 0
     * to TextView, so this order must stay.
     */
    LinearLayout compactTab(String label, Runnable select, Theme theme) {
        LinearLayout tab = column(0, 0);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(dp(2), dp(2), dp(2), dp(2));
        TextView text = polishedText(RiderLanguage.t(label), 13, theme.ink, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        // Long labels shrink in 1sp steps from 13sp down to 9sp to stay on one line.
        text.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        tab.addView(text, new LinearLayout.LayoutParams(-1, dp(34)));
        View indicator = new View(host);
        indicator.setVisibility(View.GONE);
        tab.addView(indicator, new LinearLayout.LayoutParams(0, 0));
        tab.setFocusable(true);
        RiderStyle.applyAppleTap(tab);
        tab.setOnClickListener(view -> select.run());
        return tab;
    }

    /**
     * The selected tab gets a rounded surface with a hairline outline and an ink label; others
     * lose their background and use the muted color.
     */
    void styleInboxTab(LinearLayout tab, boolean selected, Theme theme) {
        TextView label = (TextView) tab.getChildAt(0);
        label.setTextColor(selected ? theme.ink : theme.muted);
        label.setTypeface(selected ? RiderStyle.fontSemiBold(host) : RiderStyle.fontMedium(host));
        if (selected) {
            GradientDrawable surface = RiderStyle.rounded(host, theme.surface, 10);
            surface.setStroke(RiderStyle.hairline(host), RiderThemeArtwork.mix(theme.line, theme.page, 0.4f));
            tab.setBackground(surface);
        } else {
            tab.setBackground(null);
        }
        tab.setSelected(selected);
    }

    /**
     * Filters swap between accent fill with onAccent text and control fill with ink text.
     */
    void styleFilter(Button filter, boolean selected, Theme theme) {
        filter.setBackground(RiderStyle.rounded(
                host, selected ? theme.accent : theme.control, 18));
        filter.setTextColor(selected ? theme.onAccent : theme.ink);
        filter.setSelected(selected);
    }

    EditText designSearch(String hint) {
        EditText search = new EditText(this.host);
        RiderStyle.field(search);
        search.setSingleLine();
        search.setTextSize(14);
        search.setHint(RiderLanguage.t(hint));
        search.setPadding(dp(10), dp(5), dp(10), dp(5));
        search.setMinHeight(dp(40));
        RiderNavIcon.label(search, 53,
                host.currentTheme().muted, Gravity.CENTER_VERTICAL);
        search.setGravity(Gravity.CENTER_VERTICAL);
        return search;
    }

    /**
     * render runs on every text change, including changes made in code with setText.
     */
    void watchDesignSearch(EditText search, Runnable render) {
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                render.run();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }
}
