/*
 * Builds the panels for message requests between non-friends and reads the messageRequests,
 * messagePrivacy and friendships collections. Sending, accepting and declining go through
 * RiderPremiumApi.messageRequest. Directly, the client only writes its own privacy choice and
 * deletes a request once a friendship exists. A request's document id is MainActivity.pairId of
 * the two uids, so compose, openChat and migrateToFriends fetch a pair's record directly, while
 * the inbox, the count and the accepted list query on to, status and members. Most callbacks first
 * check that the same uid is still signed in, or that the dialog or screen is still showing.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Message requests: a first message to someone who is not a friend, which opens an ordinary direct
 * chat once the receiver accepts it. A request is messageRequests/{pairId} {members, from,
 * fromName, to, status pending|accepted|declined, text, createdAt}; the premium message-request
 * service sends, accepts and declines them, so it can apply the receiver's choice in
 * messagePrivacy/{uid}.requests and the sender's request allowance.
 */
final class RiderMessageRequests {
    /**
     * Labels and values are paired by index: the tab loop reads both arrays with one index, and
     * the stored value is matched back to its tab by index, so both must keep the same length and
     * order.
     */
    private static final String[] PRIVACY_LABELS = {"Herkes", "Hiç kimse"};
    private static final String[] PRIVACY_VALUES = {"everyone", "nobody"};

    private RiderMessageRequests() {}

    private static OracleDatabase.DocumentReference request(MainActivity host, String me, String peerUid) {
        return host.database().collection("messageRequests").document(MainActivity.pairId(me, peerUid));
    }

    /** "Mesaj İsteği Gizliliği": who may send this account message requests. */
    static void privacy(MainActivity host) {
        String uid = host.myUid();
        if (uid == null) return;
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Mesaj İsteği Gizliliği", dialog::dismiss);
        panel.addView(host.polishedText(RiderLanguage.t("Kimler mesaj isteği gönderebilir?"), 15, t.ink, true));
        panel.addView(host.polishedText(RiderLanguage.t("Arkadaş olmayan sohbetlerde mesajlaşma kabul ile açılır. "), 13, t.muted, false));
        LinearLayout tabs = new LinearLayout(host);
        // The tabs stay invisible until the stored setting is read, so they are never shown
        // without a selection.
        tabs.setVisibility(android.view.View.INVISIBLE);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, -2);
        tabsParams.topMargin = host.dp(10);
        panel.addView(tabs, tabsParams);
        OracleDatabase.DocumentReference reference = host.database().collection("messagePrivacy").document(uid);
        List<LinearLayout> choices = new ArrayList<>();
        for (int i = 0; i < PRIVACY_LABELS.length; i++) {
            // Effectively final copy of the loop index for the tap lambda.
            int index = i;
            LinearLayout tab = host.compactTab(PRIVACY_LABELS[i], () -> {
                Map<String, Object> value = new HashMap<>();
                value.put("requests", PRIVACY_VALUES[index]);
                // Written with merge options so that only the requests field is given.
                reference.set(value, OracleDatabase.SetOptions.merge()).addOnSuccessListener(ignored -> {
                    // Highlighting changes only after the write succeeds; a failed write leaves
                    // the previous selection shown.
                    for (int j = 0; j < choices.size(); j++) host.styleInboxTab(choices.get(j), j == index);
                    host.message("Mesaj isteği gizliliğin güncellendi.");
                }).addOnFailureListener(e -> host.message("Gizlilik ayarı kaydedilemedi."));
            });
            choices.add(tab);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, host.dp(38), 1f));
        }
        reference.get().addOnCompleteListener(task -> {
            // If the panel was closed before the read returned, nothing is restyled.
            if (!dialog.isShowing()) return;
            // A failed read or a missing field counts as "everyone", the first tab. Example:
            // stored "nobody" highlights only the second tab.
            String stored = task.isSuccessful() ? task.getResult().getString("requests") : null;
            for (int j = 0; j < choices.size(); j++) {
                host.styleInboxTab(choices.get(j), PRIVACY_VALUES[j].equals(stored == null ? "everyone" : stored));
            }
            tabs.setVisibility(android.view.View.VISIBLE);
        });
        RiderPanels.showPanel(host, dialog, panel);
    }

    /** Writes a first message to a non-friend; an already accepted request opens the chat. */
    static void compose(MainActivity host, String peerUid, String displayName) {
        String me = host.myUid();
        // Skips sending a request to oneself.
        if (me == null || me.equals(peerUid)) return;
        request(host, me, peerUid).get().addOnCompleteListener(task -> {
            if (!me.equals(host.myUid())) return;
            // An accepted request opens the direct chat instead of the composer. A failed read
            // falls through to the composer.
            if (task.isSuccessful() && "accepted".equals(task.getResult().getString("status"))) {
                host.showDirectMessages(peerUid, host::showInbox);
                return;
            }
            RiderStyle.Theme t = host.currentTheme();
            Dialog dialog = new Dialog(host);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = RiderPanels.panel(host, "Mesaj İsteği Gönder", dialog::dismiss);
            panel.addView(host.polishedText(displayName + " · " + RiderLanguage.t("Arkadaş olmayan kullanıcı"), 15, t.ink, true));
            panel.addView(host.polishedText(RiderLanguage.t("Arkadaşlık kurmadan ilk mesajını gönderebilirsin. ")
                    + RiderLanguage.t("Arkadaş olmayan sohbetlerde mesajlaşma kabul ile açılır. "), 13, t.muted, false));
            EditText text = new EditText(host);
            text.setHint(RiderLanguage.t("Mesajını yaz…"));
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            text.setMaxLines(5);
            RiderStyle.field(text);
            panel.addView(text, new LinearLayout.LayoutParams(-1, -2));
            // Guards against double taps while a send is in flight. It is reset first in the
            // callback, before the uid check, so a later tap still works after an account change.
            boolean[] sending = {false};
            host.placeButton(panel, host.polishedButton("Gönder", t.accent, t.accent, t.onAccent, () -> {
                String body = text.getText().toString().trim();
                // Counts the trimmed text, so 1 to 1000 characters. Example: "  hi  " becomes
                // "hi", 2 characters, and is accepted; only spaces are rejected.
                if (body.isEmpty() || body.length() > 1000) { host.message("Mesaj 1-1000 karakter olmalı."); return; }
                // The length message comes first; a send already in flight or a penalty block
                // stops silently here.
                if (sending[0] || RiderPenalties.block(host, "message")) return;
                sending[0] = true;
                // Sends the sender's chat name and writing language with the text; the notice
                // shows "remaining" from the reply, which optInt reads as 0 when it is absent.
                RiderPremiumApi.messageRequest(SocialApi.data("action", "send", "userId", peerUid, "text", body,
                        "name", host.currentChatSenderName(), "senderLanguage", RiderLanguage.writing()), (data, error) -> {
                    sending[0] = false;
                    if (!me.equals(host.myUid())) return;
                    if (error != null) { host.message(error); return; }
                    dialog.dismiss();
                    host.themedNotice(RiderLanguage.t("Mesaj isteğin gönderildi."),
                            RiderLanguage.t("Karşı taraf kabul ederse sohbetiniz açılacak. İstek hakkı: ")
                                    + data.optInt("remaining"), true);
                });
            }), 10);
            RiderPanels.showPanel(host, dialog, panel);
        });
    }

    /** The pending requests sent to this account, from a premium-request push. */
    static void openInbox(MainActivity host) {
        String me = host.myUid();
        if (me == null) return;
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Mesaj İstekleri", dialog::dismiss);
        TextView status = host.polishedText(RiderLanguage.t("İstekler yükleniyor…"), 13, t.muted, false);
        panel.addView(status);
        LinearLayout list = host.column(0, 4);
        panel.addView(list);
        // The panel opens at once with a loading status; rows are added when the query answers.
        RiderPanels.showPanel(host, dialog, panel);
        host.database().collection("messageRequests").whereEqualTo("to", me).whereEqualTo("status", "pending").get()
                .addOnSuccessListener(requests -> {
                    if (!dialog.isShowing()) return;
                    // The same status view becomes the empty-state text and is shown only when no
                    // pending request came back.
                    status.setText(RiderLanguage.t("Henüz mesaj isteği yok."));
                    status.setVisibility(requests.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
                    for (OracleDatabase.DocumentSnapshot request : requests.getDocuments()) {
                        String from = request.getString("from");
                        String name = request.getString("fromName");
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.bottomMargin = host.dp(6);
                        // A missing fromName falls back to a generic member label. Tapping a row
                        // closes this list and calls openChat, which reads the request again
                        // before offering accept or decline.
                        list.addView(RiderInbox.chatRow(host, from, name == null ? RiderLanguage.t("RiderChat üyesi") : name,
                                request.getString("text"), null, true, () -> {
                            dialog.dismiss();
                            openChat(host, from, name);
                        }), params);
                    }
                })
                .addOnFailureListener(e -> { if (dialog.isShowing()) status.setText(RiderLanguage.t("İstekler yüklenemedi.")); });
    }

    /**
     * Opens what a message from a non-friend leads to: the chat once accepted, or the pending
     * request with its first message and the accept and decline buttons.
     */
    static void openChat(MainActivity host, String senderUid, String title) {
        String me = host.myUid();
        if (me == null) return;
        request(host, me, senderUid).get().addOnCompleteListener(task -> {
            if (!me.equals(host.myUid())) return;
            OracleDatabase.DocumentSnapshot request = task.isSuccessful() ? task.getResult() : null;
            // A failed read or missing document leaves state null, which ends in the "no longer
            // valid" message.
            String state = request == null ? null : request.getString("status");
            if ("accepted".equals(state)) { host.showDirectMessages(senderUid, host::showInbox); return; }
            if (!"pending".equals(state)) { host.message("İstek artık geçerli değil."); return; }
            // A pending request whose receiver is someone else was sent by this account, so only a
            // sent note is shown and no accept or decline buttons.
            if (!me.equals(request.getString("to"))) { host.message("Mesaj isteğin gönderildi."); return; }
            RiderStyle.Theme t = host.currentTheme();
            Dialog dialog = new Dialog(host);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = RiderPanels.panel(host, title == null ? "Mesajlaşma" : title, dialog::dismiss);
            String name = request.getString("fromName");
            panel.addView(host.polishedText((name == null ? RiderLanguage.t("RiderChat üyesi") : name) + " · "
                    + RiderLanguage.t("Size mesaj isteği gönderdi"), 14, t.muted, true));
            TextView text = host.polishedText(request.getString("text"), 16, t.ink, false);
            text.setPadding(host.dp(13), host.dp(9), host.dp(13), host.dp(9));
            text.setBackground(RiderStyle.rounded(host, t.surface, 18));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
            textParams.topMargin = host.dp(8);
            panel.addView(text, textParams);
            LinearLayout actions = new LinearLayout(host);
            // Decline and accept both go through answer, and their equal weights split the row
            // width.
            actions.addView(host.polishedButton("Reddet", t.dangerSoft, t.dangerSoft, t.danger, () ->
                    answer(host, dialog, senderUid, "decline", "İstek reddedildi.")), new LinearLayout.LayoutParams(0, host.dp(48), 1));
            LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(0, host.dp(48), 1);
            acceptParams.setMarginStart(host.dp(10));
            actions.addView(host.polishedButton("Kabul Et", t.accent, t.accent, t.onAccent, () ->
                    answer(host, dialog, senderUid, "accept", "İstek kabul edildi. Mesajlar'da görünecek.")), acceptParams);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.topMargin = host.dp(12);
            panel.addView(actions, actionParams);
            host.placeButton(panel, host.polishedButton("Profili Gör", t.control, t.control, t.ink, () -> {
                dialog.dismiss();
                host.showMemberProfile(senderUid);
            }), 8);
            RiderPanels.showPanel(host, dialog, panel);
        });
    }

    private static void answer(MainActivity host, Dialog dialog, String senderUid, String action, String done) {
        String me = host.myUid();
        // Only the action and peer are sent; the response is dropped if no one was signed in at
        // tap time or the account changed since.
        RiderPremiumApi.messageRequest(SocialApi.data("action", action, "userId", senderUid), (data, error) -> {
            if (me == null || !me.equals(host.myUid())) return;
            if (error != null) { host.message(error); return; }
            // The dialog closes only on success, so after a failure the buttons stay usable for
            // another try.
            dialog.dismiss();
            host.message(done);
        });
    }

    /** Once the two are friends, the request record of their chat is no longer needed. */
    static void migrateToFriends(MainActivity host, String peerUid) {
        String me = host.myUid();
        if (me == null) return;
        OracleDatabase.DocumentReference request = request(host, me, peerUid);
        // Deletes only when the request record exists and a friendship document under the same
        // pairId also exists; either read failing leaves the request in place.
        request.get().addOnSuccessListener(existing -> {
            if (!existing.exists()) return;
            host.database().collection("friendships").document(MainActivity.pairId(me, peerUid)).get()
                    .addOnSuccessListener(friendship -> { if (friendship.exists()) request.delete(); });
        });
    }

    /** Pending requests to the signed-in account, or -1 when they cannot be counted. */
    static void pendingCount(IntConsumer count) {
        // Reads the uid from FirebaseAuth instead of an activity. -1 for signed-out or a failed
        // query keeps it apart from a real count of 0.
        String me = FirebaseAuth.getInstance().getUid();
        if (me == null) { count.accept(-1); return; }
        OracleDatabase.getInstance().collection("messageRequests").whereEqualTo("to", me)
                .whereEqualTo("status", "pending").get()
                .addOnSuccessListener(requests -> count.accept(requests.size()))
                .addOnFailureListener(e -> count.accept(-1));
    }

    /** Accepted request chats with non-friends, listed in the inbox after the friend chats. */
    static final class AcceptedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final MainActivity host;
        private final IntConsumer countChanged;
        /**
         * peers holds every accepted peer from the latest snapshot; shown is the search-filtered
         * subset that adapter positions index into.
         */
        private final List<String> peers = new ArrayList<>();
        private final List<String> shown = new ArrayList<>();
        /**
         * Sender names from requests the peer sent; kept across snapshots and not cleared on
         * refresh.
         */
        private final Map<String, String> names = new HashMap<>();
        private OracleDatabase.ListenerRegistration registration;
        /**
         * Stored trimmed and lowercased; the empty string matches every name.
         */
        private String search = "";

        AcceptedAdapter(MainActivity host, IntConsumer countChanged) {
            this.host = host;
            this.countChanged = countChanged;
        }

        /** (Re)starts the live list for the screen on show. */
        void refresh() {
            String me = host.myUid();
            if (me == null) return;
            // Removes the previous listener so that repeated refreshes do not stack snapshot
            // listeners.
            if (registration != null) registration.remove();
            // Snapshots that arrive after the screen changed are ignored through this captured
            // screen version.
            int version = host.currentScreenVersion();
            registration = host.database().collection("messageRequests").whereArrayContains("members", me)
                    .whereEqualTo("status", "accepted").addSnapshotListener((requests, error) -> {
                        if (!host.onScreen(version) || requests == null) return;
                        peers.clear();
                        for (OracleDatabase.DocumentSnapshot request : requests.getDocuments()) {
                            boolean sent = me.equals(request.getString("from"));
                            // The peer is the other party: the receiver if this account sent the
                            // request, the sender otherwise.
                            String peer = sent ? request.getString("to") : request.getString("from");
                            if (peer == null) continue;
                            peers.add(peer);
                            // fromName describes the sender, so it is stored only for requests the
                            // peer sent; for requests this account sent, the name comes from
                            // RiderInbox.
                            if (!sent && request.getString("fromName") != null) names.put(peer, request.getString("fromName"));
                            // The profile lookup calls filter again when it answers, so a name
                            // that loads later can still match the search.
                            RiderInbox.profile(host, peer, this::filter);
                        }
                        filter();
                    });
            // Hands the registration to the host's screen tracking along with the version check
            // above.
            host.observeScreen(registration);
        }

        void setSearch(String text) {
            search = text.trim().toLowerCase(Locale.ROOT);
            filter();
        }

        private String name(String peer) {
            String known = names.get(peer);
            return known != null ? known : RiderInbox.name(peer);
        }

        private void filter() {
            shown.clear();
            // Example: search "ali" matches a peer named "Alice", because both sides are
            // lowercased with Locale.ROOT before contains.
            for (String peer : peers) if (name(peer).toLowerCase(Locale.ROOT).contains(search)) shown.add(peer);
            // The whole list is rebuilt here, so a full change notification is used and the
            // visible count is reported to the caller.
            notifyDataSetChanged();
            countChanged.accept(shown.size());
        }

        @Override public int getItemCount() {
            return shown.size();
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return RiderInbox.frameHolder(host);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // Holders are reused, so the previous row is removed before the current peer's row is
            // added.
            frame.removeAllViews();
            String peer = shown.get(position);
            frame.addView(RiderInbox.chatRow(host, peer, name(peer), RiderLanguage.t("Arkadaş olmayan kullanıcı"),
                    null, false, () -> host.showDirectMessages(peer, host::showInbox)));
        }
    }
}
