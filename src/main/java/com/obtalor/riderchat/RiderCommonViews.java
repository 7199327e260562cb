/*
 * Builds reusable, theme-styled views for MainActivity screens. Colors, sizes and base widgets
 * come from the host's theme, dp conversion and polished helpers. Each method either returns a new
 * view or, as nightBanner does, adds the view to a given parent.
 */
package com.obtalor.riderchat;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RiderCommonViews {
    private final MainActivity host;

    RiderCommonViews(MainActivity host) { this.host = host; }

    /**
     * Fixed at 44dp tall with a single ellipsized line, so long labels do not grow the button.
     */
    Button returnButton(String label, Runnable action) {
        Button back = host.polishedButton(label, host.theme.accentSoft,
                host.theme.accentSoft, host.theme.accent, action);
        back.setHeight(host.dp(44));
        back.setTextSize(13);
        back.setSingleLine(true);
        back.setEllipsize(TextUtils.TruncateAt.END);
        back.setPadding(host.dp(12), 0, host.dp(12), 0);
        return back;
    }

    void roundBrandLogo(ImageView image) {
        // Clipping to the outline of the rounded background makes the cropped image follow its
        // corners.
        image.setBackground(RiderStyle.rounded(host, host.theme.surface, 15));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setClipToOutline(true);
    }

    /**
     * Small text and 4dp side padding fit the label into narrow buttons.
     */
    Button designAction(String label, Runnable action) {
        Button button = host.polishedButton(label, host.theme.surface,
                host.theme.accentSoft, host.theme.accent, action);
        button.setTextSize(12);
        button.setPadding(host.dp(4), 0, host.dp(4), 0);
        return button;
    }

    /**
     * Title and link text pass through RiderLanguage.t, while the click listener sits only on the
     * link.
     */
    LinearLayout sectionLink(String title, String link, Runnable open) {
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(host.polishedText(RiderLanguage.t(title), 19,
                host.theme.ink, true), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView more = host.polishedText(RiderLanguage.t(link) + "  ›", 13,
                host.theme.accent, true);
        // The padding enlarges the link's tap area without moving it away from the end.
        more.setPadding(host.dp(8), host.dp(8), 0, host.dp(8));
        more.setOnClickListener(view -> open.run());
        header.addView(more);
        return header;
    }

    /**
     * Stacks the night image, a shade and a text column in a card that is height dp tall. It
     * returns the text column so callers can add more views, and the title and subtitle are shown
     * untranslated.
     */
    LinearLayout nightBanner(LinearLayout root, String title, String subtitle, int height) {
        FrameLayout card = new FrameLayout(host);
        card.setBackground(host.polishedBackground(
                0xFF351269, 0xFF150C3F, 19));
        card.setClipToOutline(true);
        ImageView night = new ImageView(host);
        night.setScaleType(ImageView.ScaleType.CENTER_CROP);
        night.setImageResource(R.drawable.rider_night_ride);
        card.addView(night, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(host);
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE4240B4D, 0x91240B4D, 0x10240B4D}));
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout text = host.column(13, 4);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // Banners taller than 100dp get the larger heading size.
        TextView heading = host.polishedText(title, height > 100 ? 24 : 19,
                0xFFFFFFFF, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(heading);
        if (subtitle != null) text.addView(host.polishedText(subtitle, 12,
                0xFFEADCFF, false));
        card.addView(text, new FrameLayout.LayoutParams(-1, -1));
        root.addView(card, new LinearLayout.LayoutParams(-1, host.dp(height)));
        return text;
    }
}
