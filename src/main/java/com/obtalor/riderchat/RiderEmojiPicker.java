/*
 * Shows a dialog for picking one emoji reaction, with a six-column grid of quick buttons and a
 * text field for typing any other emoji. A grid button closes the dialog and passes its emoji to
 * the callback at once. The positive button checks the typed text with isEmoji and shows an error
 * on the field instead of closing when the text is not a single emoji. Layout helpers, theme
 * colours and styling come from the host activity and RiderStyle.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.icu.text.BreakIterator;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

final class RiderEmojiPicker {
    /**
     * Space-separated quick choices; some entries repeat, and show() removes the repeats before
     * building buttons.
     */
    private static final String[] QUICK = ("\uD83D\uDE00 \uD83D\uDE0D \uD83E\uDD70 \uD83E\uDD23 \uD83D\uDE09 " +
            "\uD83D\uDE05 \uD83D\uDE43 \uD83D\uDE0A \uD83D\uDE0E \uD83E\uDD29 " +
            "\uD83D\uDE2D \uD83D\uDE24 \uD83D\uDE21 \uD83E\uDD14 \uD83D\uDE2E " +
            "\uD83D\uDE34 \uD83E\uDD2F \uD83D\uDE07 \uD83D\uDC9C \uD83D\uDC99 " +
            "\uD83D\uDC9A \uD83D\uDC9B \uD83D\uDDA4 \uD83E\uDD0D \uD83D\uDC94 " +
            "\u2728 \u2B50 \uD83D\uDCAF \uD83D\uDCA5 \uD83C\uDF89 \uD83D\uDC4F " +
            "\uD83D\uDE4C \uD83E\uDEF6 \uD83E\uDD1D \u270C\uFE0F \uD83D\uDE4F " +
            "\uD83E\uDD1F \uD83D\uDCAA \uD83E\uDEE1 \uD83E\uDD37\u200D\u2642\uFE0F " +
            "\uD83D\uDC4B \uD83D\uDC80 \uD83D\uDC40 \uD83D\uDE0B \uD83E\uDEE0 " +
            "\uD83E\uDD23 \uD83E\uDD23 \uD83D\uDE80 \uD83C\uDFB5 \uD83C\uDFCD\uFE0F " +
            "\uD83D\uDC31 \uD83C\uDF08").split(" ");

    private RiderEmojiPicker() { }

    static void show(MainActivity host, Consumer<String> onSelected) {
        RiderStyle.Theme theme = host.currentTheme();
        LinearLayout content = host.column(12, 6);
        EditText search = new EditText(host);
        RiderStyle.field(search);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setHint(RiderLanguage.t("Klavyeden bir emoji seç"));
        content.addView(search);

        GridLayout grid = new GridLayout(host);
        grid.setColumnCount(6);
        ScrollView emojiScroll = new ScrollView(host);
        emojiScroll.addView(grid);
        content.addView(emojiScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, host.dp(180)));

        // One-element holder so the button lambdas, created before the dialog exists, can dismiss
        // it.
        final AlertDialog[] box = new AlertDialog[1];
        android.app.AlertDialog.Builder builder = RiderStyle.dialog(host)
                .setTitle(RiderLanguage.t("Emoji seç"))
                .setView(content)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setPositiveButton(RiderLanguage.t("Tepki bırak"), null);
        box[0] = builder.create();
        // LinkedHashSet drops repeated entries while keeping their first-seen order.
        Set<String> unique = new LinkedHashSet<>(Arrays.asList(QUICK));
        for (String item : unique) {
            Button button = host.polishedButton(item, theme.control, theme.control, theme.ink, () -> {
                box[0].dismiss(); onSelected.accept(item);
            });
            button.setTextSize(21);
            button.setPadding(0, 0, 0, 0);
            // Zero width with weight 1 gives each cell an equal share of the row, with a fixed
            // height.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            cell.width = 0; cell.height = host.dp(43); cell.setMargins(host.dp(2), host.dp(2), host.dp(2), host.dp(2));
            grid.addView(button, cell);
        }
        RiderStyle.show(box[0]);
        // Keeps the soft keyboard hidden when the dialog opens so the grid shows first, and
        // resizes the window once the user opens it.
        box[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Setting the listener after show() keeps the dialog open on invalid input, since a
        // builder listener always dismisses; getButton returns the button only after the dialog is
        // shown.
        box[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String chosen = search.getText().toString().trim();
            if (!isEmoji(chosen)) { search.setError("Bir emoji seç."); return; }
            box[0].dismiss(); onSelected.accept(chosen);
        });
    }

    /**
     * Accepts text that is exactly one grapheme cluster of at most 24 code points, built only from
     * emoji-property code points and allowed modifiers, with at least one visual part.
     */
    private static boolean isEmoji(String value) {
        if (value.isEmpty() || value.codePointCount(0, value.length()) > 24) return false;
        BreakIterator cluster = BreakIterator.getCharacterInstance(Locale.ROOT);
        cluster.setText(value);
        // next() returns the end of the first cluster, so any shorter result means more than one
        // character was entered.
        if (cluster.next() != value.length()) return false;
        boolean visual = false;
        for (int index = 0; index < value.length();) {
            int current = value.codePointAt(index);
            index += Character.charCount(current);
            if (current == 0x20E3) visual = true;
            // Variation selector, zero-width joiner, keycap and tag characters are allowed modifiers.
            if (current == 0xFE0F || current == 0x200D || current == 0x20E3 ||
                    current >= 0xE0020 && current <= 0xE007F) continue;
            if (!UCharacter.hasBinaryProperty(current, UProperty.EMOJI)) return false;
            // A lone ASCII character never sets visual and is rejected even if it has the emoji
            // property, while a keycap sets visual through the check above.
            visual |= current > 0x7F;
        }
        return visual;
    }
}
