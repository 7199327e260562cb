/*
 * Drives @-mention autocompletion for an EditText and styles mentions in displayed messages. Each
 * text change posts a refresh, which finds an "@query" before the cursor, shows rows in a choices
 * panel added to the parent, and after a 300 ms delay runs a search through either the account API
 * or the premium message API. Tapping a result replaces the query with "@value " and records uid →
 * value in the selected map. A generation counter invalidates delayed searches and stale clicks,
 * and the inserting flag keeps the code's own edits from re-triggering refresh. The static helpers
 * attach surviving mentions to outgoing messages, request notifications with a fallback, and
 * colour mention tokens.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RiderMentions {
    private final EditText input;
    /**
     * A null premiumPeer sends searches to the account "mention-search" request; a non-null one
     * routes them through the premium message request as userId.
     */
    private final String scope, premiumPeer;
    private final LinearLayout choices;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Maps uid to the inserted label in insertion order. It is pruned on each refresh, held to 5
     * distinct uids by the click handler, and cleared on detach.
     */
    private final LinkedHashMap<String, String> selected = new LinkedHashMap<>();
    /**
     * True only while the code itself edits the text, so the watcher does not schedule a refresh
     * for that replacement.
     */
    private boolean inserting;
    // Bumped on every cancel so that delayed searches and stale choice clicks can detect they are outdated.
    private long generation;
    /**
     * The delayed search runnable, kept so that cancel can remove it before it runs.
     */
    private Runnable pending;
    RiderMentions(EditText input, LinearLayout parent, String scope) { this(input, parent, scope, null); }
    RiderMentions(EditText input, LinearLayout parent, String scope, String premiumPeer) {
        this.input = input; this.scope = scope; this.premiumPeer = premiumPeer;
        Context context = input.getContext();
        choices = new LinearLayout(context);
        choices.setOrientation(LinearLayout.VERTICAL);
        choices.setBackground(RiderStyle.outlined(context, RiderStyle.theme(context).surface, 14));
        choices.setVisibility(View.GONE);
        // The panel spans the full width, wraps its height, and stays hidden until label adds a
        // row.
        parent.addView(choices, new LinearLayout.LayoutParams(-1, -2));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable editable) {
                // Posting defers refresh until the current edit dispatch has finished, and it only
                // runs if the field is still attached and focused.
                if (!inserting) input.post(() -> {
                    if (input.isAttachedToWindow() && input.hasFocus()) refresh();
                });
            }
        });
        input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // On detach, any pending search is dropped, the panel is hidden and all selections
                // are forgotten.
                cancel(); selected.clear();
            }
        });
    }
    private void cancel() {
        // Incrementing the counter makes every ticket captured earlier mismatch, so older results
        // and row clicks are ignored.
        generation++;
        if (pending != null) ui.removeCallbacks(pending);
        pending = null; choices.removeAllViews(); choices.setVisibility(View.GONE);
    }
    private int dp(int value) { return Math.round(input.getResources().getDisplayMetrics().density * value); }
    private void refresh() {
        cancel();
        String text = input.getText().toString();
        // Drops selections whose "@label" no longer stands as a token, for example after the user
        // deletes it.
        selected.entrySet().removeIf(entry -> !present(text, entry.getValue()));
        int cursor = input.getSelectionStart();
        if (cursor < 0 || cursor > text.length()) return;
        // Searches backwards from the character before the cursor. For "hi @al" with the cursor at
        // 6, the '@' is at 3, preceded by a space, so the query is "al". For "a@b", the '@' is
        // glued to 'a' and refresh stops.
        int start = text.lastIndexOf('@', Math.max(0, cursor - 1));
        if (start < 0 || start >= cursor || (start > 0 && !Character.isWhitespace(text.charAt(start - 1)))) return;
        String query = text.substring(start + 1, cursor);
        if (query.length() > 40 || query.indexOf('\n') >= 0 || (query.endsWith(" ") && selected.containsValue(query.trim()))) return;
        if (selected.containsValue(query.trim())) return;
        // In the global scope a blank query only shows a hint row and starts no search.
        if (scope.equals("globalMessages") && query.trim().isEmpty()) { label(RiderLanguage.t("Rider ID veya ad yaz")); return; }
        // The ticket remembers this refresh's generation for the handlers below.
        long ticket = generation;
        // Group scopes offer "@Herkes" while the lowercased query is a prefix of "herkes",
        // including an empty query. "He" qualifies and "hx" does not.
        if (scope.startsWith("socialGroups/") && "herkes".startsWith(query.toLowerCase(Locale.ROOT))) {
            TextView everyone = label("@Herkes · Tüm grup üyeleri");
            everyone.setMinHeight(dp(44));
            everyone.setOnClickListener(view -> {
                if (ticket != generation) return;
                inserting = true;
                try {
                    input.getText().replace(start, cursor, "@Herkes ");
                    // Places the cursor after "@Herkes ", which is 8 characters long.
                    input.setSelection(start + 8);
                } finally { inserting = false; cancel(); }
            });
        }
        RiderPremiumApi.Result done = (data, error) -> {
            // Results arriving after a newer refresh, a detach or a focus loss are dropped, and
            // errors are dropped silently.
            if (ticket != generation || !input.isAttachedToWindow() || !input.hasFocus()) return;
            if (error != null || data == null) return;
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) { label(RiderLanguage.t(RiderLanguage.t("Kullanıcı bulunamadı."))); return; }
            // Shows at most the first 5 rows. The riderId is preferred over the name as the
            // inserted value, and rows with a malformed uid, an empty value, a value over 40
            // characters or one containing '@' are skipped.
            for (int item = 0; item < Math.min(5, items.length()); item++) {
                JSONObject row = items.optJSONObject(item);
                if (row == null) continue;
                String uid = row.optString("uid"), label = row.optString("name"), rider = row.optString("riderId");
                String value = rider.isEmpty() ? label : rider;
                if (!uid.matches("[A-Za-z0-9_-]{1,128}") || value.isEmpty() || value.length() > 40 || value.contains("@")) continue;
                TextView choice = label(label + (rider.isEmpty() ? "" : " · @" + rider));
                choice.setMinHeight(dp(44));
                choice.setOnClickListener(view -> {
                    // A pick is refused when stale, when the field is detached, or when 5 other
                    // uids are already selected; picking an already selected uid again is allowed.
                    if (ticket != generation || !input.isAttachedToWindow() || selected.size() >= 5 && !selected.containsKey(uid)) return;
                    inserting = true;
                    try {
                        selected.put(uid, value);
                        input.getText().replace(start, cursor, "@" + value + " ");
                        // The cursor goes after "@value ", which is start + length + 2 clamped to
                        // the text length. With start 3 and value "ali" it lands at 8.
                        input.setSelection(Math.min(input.length(), start + value.length() + 2));
                    } finally { inserting = false; cancel(); }
                });
            }
        };
        // The query is captured at refresh time, and the branch on premiumPeer picks the endpoint.
        pending = () -> { if (premiumPeer == null) RiderAccountApi.request("mention-search", SocialApi.data("scope", scope, "query", query), done); else RiderPremiumApi.messageRequest(SocialApi.data("action", "mentionSearch", "userId", premiumPeer, "query", query), done); };
        // Acts as a 300 ms debounce, because the next keystroke's refresh cancels this runnable
        // before posting its own.
        ui.postDelayed(pending, 300L);
    }
    /**
     * Appends a row to the panel, makes the panel visible, and returns the row so a click handler
     * can be attached.
     */
    private TextView label(String text) {
        TextView value = new TextView(input.getContext());
        value.setText(text); value.setTextSize(13); value.setTextColor(RiderStyle.theme(input.getContext()).ink); value.setGravity(Gravity.CENTER_VERTICAL);
        value.setPadding(dp(12), dp(6), dp(12), dp(6));
        choices.addView(value, new LinearLayout.LayoutParams(-1, -2)); choices.setVisibility(View.VISIBLE); return value;
    }
    // True when "@label" occurs as a standalone token, not glued to surrounding word characters.
    static boolean present(String text, String label) {
        if (text == null || label == null || label.isEmpty()) return false;
        String token = '@' + label;
        // After a rejected match, the search resumes past that token.
        for (int index = text.indexOf(token); index >= 0; index = text.indexOf(token, index + token.length())) {
            int end = index + token.length();
            // A token may begin the text or follow whitespace or one of "([{".
            boolean leading = index == 0 || Character.isWhitespace(text.charAt(index - 1)) || "([{ ".indexOf(text.charAt(index - 1)) >= 0;
            // A token may end the text or be followed by any character that is not a letter,
            // digit, '_' or '-'. For label "ali", "(@ali)" matches but "@alice" does not.
            boolean trailing = end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && "_-".indexOf(text.charAt(end)) < 0;
            if (leading && trailing) return true;
        }
        return false;
    }
    /**
     * Puts a "mentions" list of uid/label maps only for selections still present in the text and
     * returns whether it did. A null text becomes "null" through String.valueOf.
     */
    boolean addTo(Map<String, Object> message) {
        String text = String.valueOf(message.get("text"));
        List<Map<String, Object>> values = new ArrayList<>(); selected.forEach((uid, label) -> {
            if (present(text, label)) values.add(Map.of("uid", uid, "label", label));
        });
        if (values.isEmpty()) return false; message.put("mentions", values); return true;
    }
    void addTo(JSONObject message) {
        // Runs the Map version on a temporary map holding only the text, then copies its list into
        // the JSON message as an array.
        Map<String, Object> value = new HashMap<>(); value.put("text", message.optString("text")); if (!addTo(value)) return;
        try { message.put("mentions", new JSONArray((List<?>) value.get("mentions"))); } catch (JSONException ignored) {}
    }
    static void dispatchGroup(String scope, String id) {
        // Fire-and-forget request that only logs a warning on failure.
        RiderAccountApi.request("group-notify", SocialApi.data("scope", scope, "id", id), (data, error) -> { if (error != null) Log.w("RiderChat", "Group notification dispatch failed"); });
    }

    static void dispatch(String scope, String id, Map<String, Object> message, Runnable fallback) {
        // With no mentions the fallback runs at once; otherwise it runs after mention-notify if
        // there is an error, no data, or "sent" is missing or zero.
        if (!message.containsKey("mentions")) { if (fallback != null) fallback.run(); return; }
        RiderAccountApi.request("mention-notify", SocialApi.data("scope", scope, "id", id), (data, error) -> {
            if (fallback != null && (error != null || data == null || data.optInt("sent", 0) == 0)) fallback.run();
        });
    }
    static void highlightEveryone(TextView view, String text, int color) {
        // Runs only when the view's text has the same length as text, so match offsets found in
        // text fit the view's text.
        if (text == null || view.getText().length() != text.length()) return;
        // The lookbehind requires the start or whitespace, '(', '{' or '[' before the '@'. The
        // lookahead forbids a letter, digit, '_' or '-' after it, so "@HERKES" matches but
        // "@herkesin" does not.
        Matcher matcher = Pattern.compile("(?<![^\\s({\\[])@herkes(?![\\p{L}\\p{N}_-])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        // Builds on the view's current text, keeping the spans it already carries.
        SpannableString span = new SpannableString(view.getText());
        while (matcher.find()) {
            span.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
    }
    static void highlight(TextView view, String text, Object raw, int color) {
        // Server mentions in a JSONArray are turned into label maps so both forms share the loop;
        // a missing label becomes "", which present rejects.
        if (raw instanceof JSONArray values) { List<Map<String, Object>> mapped = new ArrayList<>(); for (int i = 0; i < values.length(); i++) { JSONObject value = values.optJSONObject(i); if (value != null) mapped.add(Map.of("label", value.optString("label"))); } raw = mapped; }
        if (text == null) return;
        // Any raw value that is not a List gives no highlights, but the plain text is still set.
        List<?> values = raw instanceof List<?> list ? list : Collections.emptyList();
        SpannableString span = new SpannableString(text);
        for (Object value : values) {
            if (!(value instanceof Map<?, ?> mention) || !(mention.get("label") instanceof String label) || !present(text, label)) continue;
            String token = '@' + label;
            // Once a label is present as a standalone token, every standalone "@label" occurrence
            // gets coloured; glued ones are skipped.
            for (int index = text.indexOf(token); index >= 0; index = text.indexOf(token, index + token.length())) {
                int end = index + token.length();
                // Checks this single occurrence by running present on a window one character wider
                // on each side. In "@ali @alice" with label "ali", the second window " @alic"
                // fails on 'c'.
                if (!present(text.substring(index == 0 ? 0 : index - 1, Math.min(text.length(), end + 1)), label)) continue;
                span.setSpan(new ForegroundColorSpan(color), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(span);
    }
}
