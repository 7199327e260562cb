/*
 * Builds the poll composer dialog, the live poll card inside a chat, each user's vote writes and a
 * results dialog. openCreator checks the question and options, adds a "poll" message to the
 * group's or the direct conversation's messages collection, then dispatches a mention or message
 * notification with the new message id. addPollCard listens to the message's votes subcollection
 * only while the card is attached to a window. Each snapshot recounts votes, marks the current
 * user's choices and redraws the rows. A row tap calls vote, which rewrites or deletes the user's
 * own vote document keyed by uid. showResults reads the votes once and groups voter names by
 * option index.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Polls in group and direct chats. A poll is a chat message of type "poll" with its question,
 * options, choice mode and optional end; each voter keeps one document in its "votes" collection,
 * keyed by uid, with the chosen option indexes.
 */
final class RiderGroupPolls {
    /**
     * Upper bound on option fields; the add link hides itself once this many exist.
     */
    private static final int MAX_OPTIONS = 16;
    private static final String[] DURATIONS = {"Kalıcı", "1 saat", "1 gün", "7 gün"};
    /**
     * Parallel to DURATIONS by index, e.g. index 2 ("1 gün") gives 24 hours; 0 means no endsAt is
     * stored and the poll never closes.
     */
    private static final int[] DURATION_HOURS = {0, 1, 24, 168};

    private RiderGroupPolls() {}

    static void openCreator(MainActivity host, String groupId) {
        // Group overload: no conversation id, so the poll goes to socialGroups/groupId.
        openCreator(host, groupId, null);
    }

    /** The poll composer; the poll goes to the group when groupId is set, else to the direct chat. */
    static void openCreator(MainActivity host, String groupId, String conversationId) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Anket Oluştur", dialog::dismiss);
        EditText question = host.designSearch(RiderLanguage.t("Soru"));
        panel.addView(question, new LinearLayout.LayoutParams(-1, host.dp(48)));
        panel.addView(host.polishedText(RiderLanguage.t("Seçenekler (en fazla 16)"), 13, t.muted, true));
        LinearLayout options = host.column(0, 2);
        panel.addView(options);
        List<EditText> fields = new ArrayList<>();
        // Numbers each new field by the current count, e.g. the third field shows "3. seçenek";
        // fields keeps the on-screen order, which becomes the option order.
        Runnable addField = () -> {
            EditText option = host.designSearch((fields.size() + 1) + RiderLanguage.t(". seçenek"));
            fields.add(option);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, host.dp(44));
            params.topMargin = host.dp(4);
            options.addView(option, params);
        };
        // Two fields from the start, the minimum a poll accepts.
        addField.run();
        addField.run();
        TextView more = host.polishedText(RiderLanguage.t("+ Seçenek Ekle"), 14, t.accent, true);
        more.setPadding(0, host.dp(8), 0, host.dp(8));
        more.setOnClickListener(v -> {
            addField.run();
            // The check runs after adding, so the click that creates the 16th field hides the link
            // and the count cannot pass MAX_OPTIONS.
            if (fields.size() >= MAX_OPTIONS) more.setVisibility(View.GONE);
        });
        panel.addView(more);
        CheckBox multiple = new CheckBox(host);
        multiple.setText(RiderLanguage.t("Birden fazla seçime izin ver"));
        multiple.setTextColor(t.ink);
        panel.addView(multiple);
        panel.addView(host.polishedText(RiderLanguage.t("Anket Süresi"), 13, t.muted, true));
        // One-element array so the tab lambdas can write the chosen index into DURATIONS; it
        // starts at 0, the permanent choice.
        int[] duration = {0};
        LinearLayout durations = new LinearLayout(host);
        List<LinearLayout> tabs = new ArrayList<>();
        for (int i = 0; i < DURATIONS.length; i++) {
            int index = i;
            LinearLayout tab = host.compactTab(DURATIONS[i], () -> {
                duration[0] = index;
                // Every tab is restyled on each tap so only the tapped one looks selected.
                for (int j = 0; j < tabs.size(); j++) host.styleInboxTab(tabs.get(j), j == index);
            });
            host.styleInboxTab(tab, i == 0);
            tabs.add(tab);
            durations.addView(tab, new LinearLayout.LayoutParams(0, host.dp(34), 1f));
        }
        panel.addView(durations, new LinearLayout.LayoutParams(-1, -2));
        host.placeButton(panel, host.polishedButton("Anketi Gönder", t.accent, t.accent, t.onAccent, () -> {
            String text = question.getText().toString().trim();
            // Length is counted after trimming and must lie in 2–180.
            if (text.length() < 2 || text.length() > 180) { host.message("Soru 2–180 karakter olmalı."); return; }
            List<String> choices = new ArrayList<>();
            // Blank fields are skipped, so options close up without gaps: fields "A", "", "B"
            // store options 0 "A" and 1 "B".
            for (EditText field : fields) {
                String option = field.getText().toString().trim();
                if (!option.isEmpty()) choices.add(option);
            }
            if (choices.size() < 2) { host.message("En az 2 seçenek yazmalısın."); return; }
            String uid = host.myUid();
            // Sending stops when no user is signed in or RiderPenalties.block returns true for
            // "message".
            if (uid == null || RiderPenalties.block(host, "message")) return;
            // groupId takes precedence when both are given; otherwise the conversation id picks
            // the direct chat document.
            OracleDatabase.DocumentReference chat = groupId != null
                    ? host.database().collection("socialGroups").document(groupId)
                    : host.database().collection("directMessages").document(conversationId);
            Map<String, Object> poll = new HashMap<>();
            poll.put("senderUid", uid);
            poll.put("type", "poll");
            poll.put("question", text);
            poll.put("options", choices);
            poll.put("multiple", multiple.isChecked());
            poll.put("text", "📊 " + text);
            poll.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
            int hours = DURATION_HOURS[duration[0]];
            // The end comes from the device clock, e.g. "7 gün" adds 168 × 3,600,000 = 604,800,000
            // ms; the long literal keeps the product in long arithmetic.
            if (hours > 0) poll.put("endsAt", new Timestamp(new Date(System.currentTimeMillis() + hours * 3_600_000L)));
            // Only group polls carry a sender name.
            if (groupId != null) poll.put("senderName", host.currentChatSenderName());
            // The dialog closes before the write finishes; a failure is reported afterwards
            // through host.message.
            dialog.dismiss();
            chat.collection("messages").add(poll).addOnSuccessListener(ref -> {
                // Group polls dispatch mentions with the messages path and the new id; direct
                // polls dispatch a message notification for the conversation.
                if (groupId != null) RiderMentions.dispatchGroup(chat.getPath() + "/messages", ref.getId());
                else RiderNotifications.dispatch("message", ref.getId(), conversationId, null);
            }).addOnFailureListener(e -> host.message(RiderLanguage.t("Mesaj gönderilemedi: ") + host.errorText(e)));
        }), 10);
        RiderPanels.showPanel(host, dialog, panel);
    }

    static void addPollCard(LinearLayout area, MainActivity host, String groupId,
                            OracleDatabase.DocumentSnapshot message, View.OnLongClickListener actions) {
        addPollCard(area, host, groupId, null, message, actions);
    }

    /**
     * The poll card: question, mode and time left, one bar per option and the vote count. Its
     * votes are listened to only while the card is on screen.
     */
    static void addPollCard(LinearLayout area, MainActivity host, String groupId, String conversationId,
                            OracleDatabase.DocumentSnapshot message, View.OnLongClickListener actions) {
        RiderStyle.Theme t = host.currentTheme();
        // Each stored option is turned into a string; a missing or non-list value gives no options
        // and so no rows.
        Object stored = message.get("options");
        List<String> options = new ArrayList<>();
        if (stored instanceof List) for (Object option : (List<?>) stored) options.add(String.valueOf(option));
        // A missing multiple flag means single choice.
        boolean multiple = Boolean.TRUE.equals(message.getBoolean("multiple"));
        Timestamp endsAt = message.getTimestamp("endsAt");
        LinearLayout card = host.column(0, 2);
        card.setOnLongClickListener(actions);
        TextView question = host.polishedText(message.getString("question"), 15, t.ink, true);
        question.setOnLongClickListener(actions);
        card.addView(question);
        TextView mode = host.polishedText("", 12, t.muted, false);
        card.addView(mode);
        LinearLayout rows = host.column(0, 2);
        card.addView(rows);
        TextView footer = host.polishedText(RiderLanguage.t("Henüz oy yok"), 12, t.accent, true);
        footer.setPadding(0, host.dp(4), 0, 0);
        // The results dialog gets the options as read when the card was built.
        footer.setOnClickListener(v -> showResults(host, message, options));
        card.addView(footer);
        OracleDatabase.CollectionReference votes = message.getReference().collection("votes");
        OracleDatabase.EventListener<OracleDatabase.QuerySnapshot> draw = (snapshot, error) -> {
            // A snapshot error arrives with a null snapshot and leaves the card as last drawn.
            if (snapshot == null) return;
            // Time left is recomputed only when a snapshot arrives; with no endsAt it is
            // Long.MAX_VALUE, so the poll never counts as closed.
            long left = endsAt == null ? Long.MAX_VALUE : endsAt.toDate().getTime() - System.currentTimeMillis();
            boolean closed = left <= 0;
            mode.setText(RiderLanguage.t(multiple ? "Çoklu seçim" : "Tek seçim") + (endsAt == null
                    ? " · " + RiderLanguage.t("Kalıcı") : closed ? RiderLanguage.t(" · Süre doldu")
                    : " · " + remaining(left)));
            int[] counts = new int[options.size()];
            Set<Integer> mine = new TreeSet<>();
            for (OracleDatabase.DocumentSnapshot vote : snapshot.getDocuments()) {
                for (int choice : choices(vote)) {
                    // Indexes outside the options are ignored, e.g. choice 5 on a three-option
                    // poll.
                    if (choice < 0 || choice >= counts.length) continue;
                    counts[choice]++;
                    // The user's own choices are those in the vote document whose id equals the
                    // signed-in uid, matching the uid key vote writes.
                    if (vote.getId().equals(host.myUid())) mine.add(choice);
                }
            }
            // voters counts vote documents, not choices, so in multiple mode the percentages can
            // add up to more than 100.
            int voters = snapshot.size();
            footer.setText(voters == 0 ? RiderLanguage.t("Henüz oy yok") : voters + RiderLanguage.t(" oy · Sonuçları gör"));
            rows.removeAllViews();
            for (int i = 0; i < options.size(); i++) {
                int index = i;
                LinearLayout row = host.column(8, 5);
                row.setBackground(RiderStyle.rounded(host, mine.contains(i) ? t.accentSoft : t.control, 12));
                LinearLayout line = new LinearLayout(host);
                line.addView(host.polishedText((mine.contains(i) ? "✓ " : "") + options.get(i), 14, t.ink, mine.contains(i)),
                        new LinearLayout.LayoutParams(0, -2, 1));
                // Integer division truncates: 1 of 3 voters shows "1 · %33", and 3 of 4 shows "3 ·
                // %75".
                line.addView(host.polishedText(voters == 0 ? "" : counts[i] + " · %" + counts[i] * 100 / voters, 12, t.muted, false));
                row.addView(line);
                LinearLayout bar = new LinearLayout(host);
                View filled = new View(host);
                filled.setBackground(RiderStyle.rounded(host, t.accent, 2));
                bar.addView(filled, new LinearLayout.LayoutParams(0, host.dp(3), counts[i]));
                // The filled and empty weights make the bar share counts[i]/voters, e.g. 3:1 for 3
                // of 4; with no voters the weights are 0 and 1, so the bar stays empty.
                bar.addView(new View(host), new LinearLayout.LayoutParams(0, host.dp(3), Math.max(voters, 1) - counts[i]));
                row.addView(bar, new LinearLayout.LayoutParams(-1, host.dp(3)));
                row.setOnLongClickListener(actions);
                row.setOnClickListener(v -> {
                    // A tap at or after endsAt does nothing; the check uses the time of the tap,
                    // not of the last snapshot.
                    if (System.currentTimeMillis() >= (endsAt == null ? Long.MAX_VALUE : endsAt.toDate().getTime())) return;
                    // mine is the set built by the latest snapshot, so vote toggles against what
                    // is currently drawn.
                    vote(host, votes, index, multiple, mine);
                });
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = host.dp(4);
                rows.addView(row, rowParams);
            }
        };
        // Held in an array so the anonymous listener can keep and clear the registration.
        OracleDatabase.ListenerRegistration[] registration = {null};
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Listening starts on attach and is removed on detach, so detached cards stop
                // receiving updates and a reattached card registers again.
                if (registration[0] == null) registration[0] = votes.addSnapshotListener(draw);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                if (registration[0] != null) registration[0].remove();
                registration[0] = null;
            }
        });
        area.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A single-choice tap moves or withdraws the vote; a multiple-choice tap toggles the option. */
    private static void vote(MainActivity host, OracleDatabase.CollectionReference votes, int index,
                             boolean multiple, Set<Integer> mine) {
        String uid = host.myUid();
        if (uid == null) return;
        // Multiple mode starts from the current choices, single mode from none; then the tapped
        // index is toggled. Single: mine {1}, tap 2 gives {2}, tap 1 gives {} and the vote is
        // deleted.
        Set<Integer> chosen = new TreeSet<>(multiple ? mine : new TreeSet<>());
        if (mine.contains(index)) chosen.remove(index); else chosen.add(index);
        // One document per voter, its id the uid, so a new vote replaces the earlier one.
        OracleDatabase.DocumentReference own = votes.document(uid);
        if (chosen.isEmpty()) {
            own.delete().addOnFailureListener(e -> host.message(host.errorText(e)));
            return;
        }
        Map<String, Object> vote = new HashMap<>();
        vote.put("choices", new ArrayList<>(chosen));
        // The name is stored at voting time; showResults shows this name, not the voter's current
        // one.
        vote.put("name", host.currentChatSenderName());
        vote.put("updatedAt", OracleDatabase.FieldValue.serverTimestamp());
        own.set(vote).addOnFailureListener(e -> host.message(host.errorText(e)));
    }

    /**
     * Only numeric entries are kept, as ints; any other value yields an empty list.
     */
    private static List<Integer> choices(OracleDatabase.DocumentSnapshot vote) {
        List<Integer> result = new ArrayList<>();
        Object value = vote.get("choices");
        if (value instanceof List) for (Object choice : (List<?>) value) {
            if (choice instanceof Number) result.add(((Number) choice).intValue());
        }
        return result;
    }

    private static String remaining(long millis) {
        // At least one minute is shown; 90 minutes gives "1 sa kaldı", 1800 minutes gives "1 gün
        // kaldı".
        long minutes = Math.max(1, millis / 60_000L);
        if (minutes < 60) return minutes + RiderLanguage.t(" dk kaldı");
        if (minutes < 24 * 60) return minutes / 60 + RiderLanguage.t(" sa kaldı");
        return minutes / (24 * 60) + RiderLanguage.t(" gün kaldı");
    }

    /** Who voted for what, by the names the voters had when voting. */
    private static void showResults(MainActivity host, OracleDatabase.DocumentSnapshot message, List<String> options) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Anket Sonuçları", dialog::dismiss);
        panel.addView(host.polishedText(message.getString("question"), 15, t.ink, true));
        TextView status = host.polishedText(RiderLanguage.t("Oy verenler yükleniyor…"), 13, t.muted, false);
        panel.addView(status);
        LinearLayout list = host.column(0, 4);
        panel.addView(list);
        RiderPanels.showPanel(host, dialog, panel);
        // The votes are read once, without live updates, and the reply is ignored if the dialog is
        // already closed.
        message.getReference().collection("votes").get().addOnSuccessListener(votes -> {
            if (!dialog.isShowing()) return;
            // The status line stays visible only when there are no votes.
            status.setVisibility(votes.isEmpty() ? View.VISIBLE : View.GONE);
            status.setText(RiderLanguage.t("Henüz oy yok"));
            for (int i = 0; i < options.size(); i++) {
                List<String> names = new ArrayList<>();
                for (OracleDatabase.DocumentSnapshot vote : votes.getDocuments()) {
                    if (!choices(vote).contains(i)) continue;
                    String name = vote.getString("name");
                    // A missing or empty name falls back to a generic member label.
                    names.add(name == null || name.isEmpty() ? RiderLanguage.t("RiderChat üyesi") : name);
                }
                // In multiple mode a voter is listed under every option they chose.
                TextView option = host.polishedText(options.get(i) + " — " + names.size(), 14, t.ink, true);
                option.setPadding(0, host.dp(8), 0, host.dp(2));
                list.addView(option);
                if (!names.isEmpty()) list.addView(host.polishedText(String.join(", ", names), 13, t.muted, false));
            }
        }).addOnFailureListener(e -> {
            if (dialog.isShowing()) status.setText(host.errorText(e));
        });
    }
}
