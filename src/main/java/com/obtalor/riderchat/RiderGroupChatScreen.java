/*
 * Builds a chat screen inside a given parent layout, either for the global chat (chosen when no
 * read callback is passed) or for a group chat whose message collection sits under a group
 * document. render wires up a composer that keeps drafts and sends text with optional reply and
 * mention data; group chats also get polls, location, photo and voice controls. A live listener on
 * the newest 60 messages feeds renderSnapshot, which rebuilds the whole message list on every
 * frame. The last live snapshot of each thread is kept in a static map, so a reopened chat draws
 * its previous page at once. jumpTo and pendingJump reach the running render through activeThread
 * and jumpAction; a jump either scrolls to a view already drawn or loads a page starting at the
 * message's time, and that page freezes live rendering until the latest button is pressed.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RiderGroupChatScreen {
    /**
     * Shared by every instance and kept after screens close, keyed by thread ("globalMessages" or
     * the group document path). render draws the stored entry immediately, and the live listener
     * replaces it on each successful snapshot.
     */
    private static final Map<String, OracleDatabase.QuerySnapshot> cachedSnapshotsByPath =
            new ConcurrentHashMap<>();

    private final MainActivity host;
    /**
     * Thread key of the render that currently owns jumps. The close handler clears it only if no
     * newer render has replaced it.
     */
    private String activeThread;
    /**
     * Set by render to the closure that performs a jump inside that render's views; null when no
     * screen is open.
     */
    private Consumer<String> jumpAction;
    /**
     * Together with pendingId, this holds a jump requested before its chat was rendered. render
     * consumes it once when its thread matches.
     */
    private String pendingThread;
    private String pendingId;

    /**
     * Only stores the request. Nothing happens until a later render of the same thread reads and
     * clears both fields.
     */
    void pendingJump(String thread, String id) { pendingThread = thread; pendingId = id; }
    /**
     * The jump is dropped silently unless thread names the open chat and a render has installed
     * jumpAction. thread must be non-null, because equals is called on it.
     */
    void jumpTo(String thread, String id) {
        if (thread.equals(activeThread) && jumpAction != null) jumpAction.accept(id);
    }

    RiderGroupChatScreen(MainActivity host) { this.host = host; }

    /**
     * A null markVisibleGroupMessagesRead selects global mode. Otherwise collection must have a
     * parent document, because its id and path are read throughout. status is only used to show
     * load errors, and in global mode it is hidden on each render.
     */
    void render(
            LinearLayout parent,
            OracleDatabase.CollectionReference collection,
            TextView status,
            Consumer<Timestamp> markVisibleGroupMessagesRead) {

        boolean isGlobalChat = markVisibleGroupMessagesRead == null;
        // The switch is keyed by the parent path, or by "global" when the collection has no
        // parent.
        parent.addView(RiderTranslate.chatSwitch(host,
                collection.getParent() == null ? "global" : collection.getParent().getPath()));

        RiderChatScroll scroll = new RiderChatScroll(host);
        LinearLayout messages = host.column(0, 3);
        scroll.addView(messages);
        parent.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The empty action is only a placeholder. The real listener is installed near the end,
        // after the jump logic it resets exists, and the button stays hidden except while a
        // historical page is shown.
        Button latestButton = host.polishedButton(RiderLanguage.t("Güncel mesajlara dön"),
                host.currentTheme().surface, host.currentTheme().surface,
                host.currentTheme().ink, () -> {});
        latestButton.setVisibility(View.GONE);
        parent.addView(latestButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, host.dp(44)));

        EditText input = new EditText(host);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setTextColor(host.currentTheme().ink);
        input.setHintTextColor(host.currentTheme().muted);
        input.setTextSize(15f);
        input.setPadding(host.dp(4), host.dp(7), host.dp(4), host.dp(7));
        input.setHint(RiderLanguage.t(isGlobalChat ? "Mesaj yaz…" : "Gruba mesaj yaz…"));
        input.setSingleLine(false);
        input.setMaxLines(4);

        // One-element arrays let the lambdas below change shared state. replyTarget holds the
        // message being answered, and sending blocks a second send until the first write
        // completes.
        OracleDatabase.DocumentSnapshot[] replyTarget = new OracleDatabase.DocumentSnapshot[1];
        boolean[] sending = {false};
        TextView replyIndicator = host.polishedText("", 12,
                host.currentTheme().accent, false);
        replyIndicator.setVisibility(View.GONE);
        // Tapping the indicator cancels the reply, so the next send carries no reply fields.
        replyIndicator.setOnClickListener(v -> {
            replyTarget[0] = null;
            replyIndicator.setVisibility(View.GONE);
        });
        parent.addView(replyIndicator);

        // The same scope is given to RiderMentions for suggestions and used again to dispatch
        // notifications after a send.
        String mentionScope = isGlobalChat ? "globalMessages" :
                collection.getParent().getPath() + "/messages";
        RiderMentions mentions = new RiderMentions(input, parent, mentionScope);
        LinearLayout inputRow = new LinearLayout(host);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout composer = new LinearLayout(host);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(host.dp(9), host.dp(5), host.dp(5), host.dp(5));
        composer.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 22));
        FrameLayout editorFrame = new FrameLayout(host);
        editorFrame.setMinimumHeight(host.dp(44));
        editorFrame.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        composer.addView(editorFrame, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Unsent text is stored per user and chat and restored when the chat reopens.
        String groupId = isGlobalChat ? null : collection.getParent().getId();
        // Signed-out users all share the "anon" owner, so their drafts share one slot per chat.
        String draftOwner = host.myUid() == null ? "anon" : host.myUid();
        // For example, uid "u1" in group "g7" gives "u1:group:g7", and the same user in the global
        // chat gives "u1:global".
        String draftScope = draftOwner + ":" + (isGlobalChat ? "global" : "group:" + groupId);
        String savedDraft = RiderDrafts.load(host, draftScope);
        // An empty saved draft leaves the input alone. Otherwise the cursor is placed after the
        // restored text.
        if (!savedDraft.isEmpty()) {
            input.setText(savedDraft);
            input.setSelection(savedDraft.length());
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start,
                                                    int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start,
                                                int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                // Every edit is saved, including the clear after a successful send, so a sent
                // message does not come back as a draft.
                RiderDrafts.save(host, draftScope, text == null ? "" : text.toString());
            }
        });

        // The media helpers address group traffic by a peer id derived from the group id. It stays
        // null in the global chat, where no media controls are built.
        String peerId = isGlobalChat ? null : DirectChatMedia.groupPeerId(groupId);
        if (!isGlobalChat) {
            String myUid = host.myUid();
            String mediaPeerId = peerId;
            // The row is added to the layout hidden and passed to bindMicrophone together with the
            // editor frame.
            LinearLayout recordingRow = new LinearLayout(host);
            recordingRow.setGravity(Gravity.CENTER_VERTICAL);
            recordingRow.setVisibility(View.GONE);
            parent.addView(recordingRow);

            // The plus button opens a dialog with two actions, create poll and send location. Each
            // action dismisses the dialog before starting its flow.
            View plus = RiderPanels.iconButton(host, 49, "Ekle",
                    host.currentTheme().control, host.currentTheme().ink, () -> {
                        Dialog dialog = new Dialog(host);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LinearLayout shell = RiderPanels.panel(host, "Ekle", dialog::dismiss);
                        LinearLayout options = host.column(4, 2);
                        options.setBackground(RiderStyle.outlined(host, host.currentTheme().surface, 16));
                        options.addView(RiderPanels.row(host, 41,
                                "Anket Oluştur", "Gruba oylama sorusu gönder", false, true,
                                () -> {
                                    dialog.dismiss();
                                    RiderGroupPolls.openCreator(host, groupId);
                                }));
                        RiderPanels.divider(host, options);
                        options.addView(RiderPanels.row(host, 60,
                                "Konum Gönder", "Haritadan konum paylaş", false, true,
                                () -> {
                                    dialog.dismiss();
                                    // The callback receives the picked coordinates and writes a
                                    // message of type "location" with a placeholder text. On
                                    // success, group mention dispatch is keyed by the new document
                                    // id, and on failure an error is shown.
                                    RiderLocationShare.start(host, (lat, lng) -> {
                                        // The penalty check runs when the location is picked, not
                                        // when the dialog opens.
                                        if (RiderPenalties.block(host, "message")) return;
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("senderUid", myUid);
                                        data.put("senderName", host.currentChatSenderName());
                                        data.put("type", "location");
                                        data.put("lat", lat);
                                        data.put("lng", lng);
                                        data.put("text", "📍 Konum");
                                        data.put("createdAt",
                                                OracleDatabase.FieldValue.serverTimestamp());
                                        collection.add(data)
                                                .addOnSuccessListener(ref -> RiderMentions
                                                        .dispatchGroup(mentionScope, ref.getId()))
                                                .addOnFailureListener(e -> host.message(
                                                        RiderLanguage.t(
                                                                "Konum gönderilemedi: ") +
                                                        host.errorText(e)));
                                    });
                                }));
                        shell.addView(options, new LinearLayout.LayoutParams(-1, -2));
                        RiderPanels.showPanel(host, dialog, shell);
                    });
            LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(
                    host.dp(40), host.dp(40));
            plusParams.setMarginEnd(host.dp(6));
            inputRow.addView(plus, plusParams);

            // The camera button hands the uid, peer id and group id to the photo chooser. The uid
            // is read once here, when the screen is built.
            ImageButton attach = host.directComposerIcon(R.drawable.ic_dm_camera, "Fotoğraf gönder");
            attach.setOnClickListener(v -> host.directMedia.showPhotoChoices(myUid, mediaPeerId, groupId));
            LinearLayout.LayoutParams attachParams = new LinearLayout.LayoutParams(
                    host.dp(36), host.dp(40));
            attachParams.leftMargin = host.dp(2);
            composer.addView(attach, attachParams);
            ImageButton mic = host.directComposerIcon(R.drawable.ic_dm_microphone, "Sesli mesaj kaydet");
            host.directMedia.bindMicrophone(mic, input, editorFrame, recordingRow, myUid,
                    mediaPeerId, groupId);
            LinearLayout.LayoutParams micParams = new LinearLayout.LayoutParams(
                    host.dp(36), host.dp(40));
            micParams.leftMargin = host.dp(2);
            composer.addView(mic, micParams);
            // The media session connects when the screen is built and is left through
            // observeScreen when the screen closes.
            host.directMedia.connect(myUid, mediaPeerId, groupId);
            host.observeScreen(host.directMedia::leave);
        }

        // The send action is registered for both chat modes. Text goes through the trim, penalty
        // and length checks below before any write.
        View send = RiderPanels.iconButton(host, 22, "Mesaj gönder",
                host.currentTheme().accent, host.currentTheme().onAccent, () -> {
            String myUid = host.myUid();
            String text = input.getText().toString().trim();
            // Returns silently when the user is signed out, when the trimmed text is empty, or
            // while an earlier send is in flight.
            if (myUid == null || text.isEmpty() || sending[0]) return;
            if (RiderPenalties.block(host, "message")) return;
            // The limit applies to the trimmed text. A 501-character message is refused with a
            // notice and stays in the input.
            if (text.length() > 500) {
                host.message("Mesaj en fazla 500 karakter olabilir.");
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("senderUid", myUid);
            data.put("senderName", host.currentChatSenderName());
            data.put("text", text);
            data.put("senderLanguage", RiderLanguage.writing());
            data.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
            // The local copy lets the success handler tell whether the user picked a different
            // reply target while the write was running.
            OracleDatabase.DocumentSnapshot answeredMessage = replyTarget[0];
            if (answeredMessage != null) {
                // The quoted message's id and sender are stored with the reply.
                data.put("replyToId", answeredMessage.getId());
                data.put("replySenderName", answeredMessage.getString("senderName"));
            }

            // Set before the write and cleared by the complete listener, so it resets after both
            // success and failure.
            sending[0] = true;
            // Mention data is merged into the map before the write, so it is stored with the
            // message.
            mentions.addTo(data);
            collection.add(data)
                    .addOnSuccessListener(reference -> {
                // Global dispatch receives the full message map, while group dispatch needs only
                // the new document id.
                if (isGlobalChat) RiderMentions.dispatch(mentionScope, reference.getId(),
                        data, null);
                else RiderMentions.dispatchGroup(mentionScope, reference.getId());
                        // Preserve text typed while the network request was in flight.
                        if (text.equals(input.getText().toString().trim())) {
                            input.setText("");
                        }
                        // Compared by identity, so the indicator is cleared only if the reply
                        // target is still the one this message was sent with.
                        if (replyTarget[0] == answeredMessage) {
                            replyTarget[0] = null;
                            replyIndicator.setVisibility(View.GONE);
                        }
                    })
                    .addOnFailureListener(error -> host.message(
                            RiderLanguage.t("Mesaj gönderilemedi: ") +
                            host.errorText(error)))
                    .addOnCompleteListener(task -> sending[0] = false);
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                host.dp(40), host.dp(40));
        sendParams.leftMargin = host.dp(6);
        // The row holds the plus button (groups only), then the composer taking the remaining
        // width, then the send button.
        inputRow.addView(composer, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sendParams.setMarginStart(host.dp(6));
        inputRow.addView(send, sendParams);
        LinearLayout.LayoutParams inputRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputRowParams.topMargin = host.dp(6);
        parent.addView(inputRow, inputRowParams);

        // Captured once. Every callback below checks onScreen(screenVersion), so late results from
        // a replaced screen are ignored.
        int screenVersion = host.currentScreenVersion();
        // Candidates for seen reports, keyed by document id. The map is filled only with other
        // senders' confirmed messages from server snapshots and is cleared on each render.
        Map<String, View> visibleMessageViews = new HashMap<>();
        // Ids already reported to the server during this screen. They are never sent again, even
        // after a re-render.
        Set<String> visibleSeenSent = new HashSet<>();
        // Keeps at most one groupSeen request running at a time.
        boolean[] visibleSeenBusy = new boolean[1];
        // The holder lets the runnable repost itself and lets other code cancel and reschedule the
        // same instance.
        Runnable[] reportVisibleGroupSeen = new Runnable[1];
        // Bails out for the global chat, for a paused or replaced screen, for a window without
        // focus, or while a request is running.
        reportVisibleGroupSeen[0] = () -> {
            if (isGlobalChat || !host.resumed || !host.onScreen(screenVersion) ||
                    !host.hasWindowFocus() || visibleSeenBusy[0]) return;
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, View> entry : visibleMessageViews.entrySet()) {
                if (visibleSeenSent.contains(entry.getKey())) continue;
                View view = entry.getValue();
                Rect rect = new Rect();
                // A view counts as seen when at least half its height is on screen. A 100 px
                // message needs a visible rect of 50 px or more, and views of zero height are
                // skipped.
                if (view.isShown() && view.getGlobalVisibleRect(rect) &&
                        rect.height() * 2 >= view.getHeight() &&
                        view.getHeight() > 0) {
                    ids.add(entry.getKey());
                    // At most 20 ids are sent per request. The rest are picked up by the repost
                    // that follows a successful reply.
                    if (ids.size() >= 20) break;
                }
            }
            // Nothing to report, so no request is made and no repost is scheduled.
            if (ids.isEmpty()) return;
            visibleSeenBusy[0] = true;
            // On success, the ids are recorded and another pass runs 300 ms later. On failure,
            // only the busy flag is cleared, so the next scroll or render retries.
            SocialApi.request("groupSeen", SocialApi.data(
                    "groupId", collection.getParent().getId(), "ids", new JSONArray(ids)),
                    ignored -> {
                        visibleSeenBusy[0] = false;
                        if (!host.onScreen(screenVersion)) return;
                        visibleSeenSent.addAll(ids);
                        scroll.postDelayed(reportVisibleGroupSeen[0], 300);
                    }, error -> visibleSeenBusy[0] = false);
        };
        // Each scroll cancels the pending pass and schedules a new one, so the report runs 350 ms
        // after scrolling stops.
        if (!isGlobalChat) scroll.setOnScrollChangeListener((view, x, y, ox, oy) -> {
            scroll.removeCallbacks(reportVisibleGroupSeen[0]);
            scroll.postDelayed(reportVisibleGroupSeen[0], 350);
        });

        // The reactions helper is framed by startFrame and finishFrame on each render and closed
        // when the screen closes.
        RiderMessageReactions reactions = new RiderMessageReactions(host);
        // Holds up to 60 sender photo loads and lives across re-renders of this screen.
        LruCache<String, Task<Bitmap>> senderPhotoCache = new LruCache<>(60);
        // Rendered message views by document id, used to scroll to a message.
        Map<String, View> renderedMessageViews = new HashMap<>();
        // While a jumped-to page is shown, live snapshots are stored but not rendered.
        boolean[] permanentHistory = new boolean[]{false};
        // Raised by each jump, by the latest button and by the close handler. Async jump results
        // compare their captured value with it and drop themselves when stale.
        int[] jumpRequestVersion = new int[]{0};
        // The newest live frame, kept even while a historical page is shown, so the latest button
        // can return to it.
        OracleDatabase.QuerySnapshot[] latestRealtimeSnapshot = new OracleDatabase.QuerySnapshot[1];
        // The message to scroll to after a historical page is rendered. It is null in live mode.
        String[] targetMessageId = new String[1];
        // Only views from the current render can be targeted. A missing id shows a notice instead
        // of scrolling.
        Consumer<String> scrollToMessage = messageId -> {
            View target = renderedMessageViews.get(messageId);
            if (target == null) {
                host.message(RiderLanguage.t("Mesaj artık görüntülenemiyor."));
                return;
            }
            // Posted, so the scroll runs after layout. The target's rect is converted into the
            // message column's coordinates because the view may sit inside a bubble or a message
            // line. The scroll stops 24 dp above it and the view fades from 0.5 to full opacity
            // over 350 ms.
            scroll.post(() -> {
                // A re-render may have detached the target before the post ran, so a view without
                // a parent is skipped.
                if (!host.onScreen(screenVersion) || target.getParent() == null) return;
                Rect bounds = new Rect();
                target.getDrawingRect(bounds);
                messages.offsetDescendantRectToMyCoords(target, bounds);
                scroll.smoothScrollTo(0, Math.max(0, bounds.top - host.dp(24)));
                target.animate().cancel();
                target.setAlpha(0.5f);
                target.animate().alpha(1f).setDuration(350).start();
            });
        };
        // Rebuilds the whole list from one snapshot. A null snapshot, for example from the latest
        // button before any live frame arrived, leaves the current view in place.
        Consumer<OracleDatabase.QuerySnapshot> renderSnapshot = snapshot -> {
            if (!host.onScreen(screenVersion) || snapshot == null) return;
            if (isGlobalChat) status.setVisibility(View.GONE);
            // Scroll state is read before the views are removed, so restoreAfterRender can keep
            // the bottom pinned or return to the old offset.
            boolean oldScrollWasAtBottom = scroll.followBeforeRender();
            int oldScrollY = scroll.getScrollY();

            reactions.startFrame();
            messages.removeAllViews();
            visibleMessageViews.clear();
            // Sorted oldest first, which reverses the descending live query. A missing createdAt
            // sorts first, and equal times fall back to the id so the order is stable.
            List<OracleDatabase.DocumentSnapshot> sortedMessages = new ArrayList<>(snapshot.getDocuments());
            sortedMessages.sort(Comparator
                    .<OracleDatabase.DocumentSnapshot, Date>comparing(
                            message -> message.getDate("createdAt"),
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(OracleDatabase.DocumentSnapshot::getId));
            // The index lets reply previews find quoted messages within this snapshot.
            Map<String, OracleDatabase.DocumentSnapshot> replyMessages =
                    host.messageIndex(sortedMessages);
            renderedMessageViews.clear();
            // Because the loop runs oldest first, the last message without pending writes leaves
            // the newest confirmed time here.
            Timestamp newestConfirmedMessageTime = null;
            // Consecutive messages from one uid share a bubble. Setting these to null or "" forces
            // the next message to open a new one.
            String currentBubbleSenderUid = null;
            LinearLayout currentBubble = null;

            // The global chat shows only the last 86,400,000 ms, which is 24 hours. Groups use a
            // cutoff of 0, which drops only messages without a date.
            long archiveCutoff = isGlobalChat ? System.currentTimeMillis() - 86_400_000L : 0;
            // Only group pages are archived. A null array turns off both the item building and the
            // save below.
            JSONArray archiveMessages = isGlobalChat ? null : new JSONArray();
            for (OracleDatabase.DocumentSnapshot document : sortedMessages) {
                String senderName = document.getString("senderName");
                String text = document.getString("text");
                String uid = document.getString("senderUid");
                String messageType = document.getString("type");
                // Group call records are handled before the field checks, so they draw even when
                // they have no sender fields.
                if ("group_call".equals(messageType) && !isGlobalChat) {
                    // Group calls are shown as an event card, not as a user bubble.
                    currentBubbleSenderUid = "";
                    currentBubble = null;
                    String callId = document.getString("callId");
                    RiderStyle.Theme callTheme = host.currentTheme();
                    LinearLayout pill = new LinearLayout(host);
                    pill.setOrientation(LinearLayout.HORIZONTAL);
                    pill.setGravity(Gravity.CENTER_VERTICAL);
                    pill.setPadding(host.dp(14), host.dp(10), host.dp(12), host.dp(10));
                    pill.setBackground(RiderStyle.outlined(host, callTheme.surface, 16));
                    com.obtalor.riderchat.RiderNavIcon phoneIcon =
                            new com.obtalor.riderchat.RiderNavIcon(host,
                            6, callTheme.green);
                    int iconPadding = host.dp(8);
                    phoneIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    phoneIcon.setBackground(RiderStyle.rounded(host,
                            RiderUiValues.blend(callTheme.surface, callTheme.green, 0.16f), 18));
                    pill.addView(phoneIcon, new LinearLayout.LayoutParams(
                            host.dp(36), host.dp(36)));
                    LinearLayout labels = host.column(0, 2);
                    labels.addView(host.polishedText(text == null || text.isEmpty()
                            ? RiderLanguage.t("Grup görüşmesi") : text,
                            13, callTheme.ink, true));
                    Date time = document.getDate("createdAt");
                    // A call without createdAt shows the current time instead.
                    if (time == null) time = new Date();
                    labels.addView(host.polishedText(new SimpleDateFormat("HH:mm",
                            Locale.getDefault()).format(time), 11, callTheme.muted, false));
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                            0, -2, 1);
                    labelParams.setMarginStart(host.dp(10));
                    pill.addView(labels, labelParams);
                    // The join button appears only when the record carries a call id. The group id
                    // is always present here because this branch runs only in group mode.
                    if (callId != null && groupId != null) {
                        Button join = host.polishedButton("Katıl", callTheme.green,
                                callTheme.green, Color.WHITE,
                                () -> GroupVoiceActivity.open(host, groupId, callId, true));
                        join.setTextSize(12);
                        join.setPadding(host.dp(12), 0, host.dp(12), 0);
                        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(
                                -2, host.dp(34));
                        joinParams.setMarginStart(host.dp(8));
                        pill.addView(join, joinParams);
                    }
                    LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                            -1, -2);
                    pillParams.topMargin = host.dp(4);
                    pillParams.bottomMargin = host.dp(8);
                    messages.addView(pill, pillParams);
                    continue;
                }
                if ("system".equals(messageType) && text != null) {
                    // System events are shown as a centered pill outside bubbles.
                    TextView marker = host.polishedText(text, 12,
                            host.currentTheme().muted, true);
                    marker.setGravity(Gravity.CENTER);
                    marker.setPadding(host.dp(12), host.dp(5), host.dp(12), host.dp(5));
                    marker.setBackground(RiderStyle.rounded(host,
                            host.currentTheme().control, 12));
                    LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(
                            -2, -2);
                    markerParams.gravity = Gravity.CENTER_HORIZONTAL;
                    markerParams.topMargin = host.dp(6);
                    markerParams.bottomMargin = host.dp(6);
                    messages.addView(marker, markerParams);
                    currentBubbleSenderUid = null;
                    currentBubble = null;
                    continue;
                }
                // Ordinary messages need a sender name, a text and a uid, and are skipped silently
                // otherwise.
                if (senderName == null || text == null || uid == null) continue;

                Date createdAt = document.getDate("createdAt");
                // Messages without createdAt or older than the cutoff are not drawn, archived or
                // counted toward the read time.
                if (createdAt == null || createdAt.getTime() < archiveCutoff) continue;

                // A local pending timestamp cannot yet identify a stable confirmed message.
                if (!document.getMetadata().hasPendingWrites()) {
                    newestConfirmedMessageTime = document.getTimestamp("createdAt");
                }
                // One sender and text item per drawn message. A JSON failure drops that item only.
                if (archiveMessages != null) try {
                    JSONObject item = new JSONObject();
                    item.put("sender", senderName);
                    item.put("text", text);
                    archiveMessages.put(item);
                } catch (Exception ignored) { }

                // Same sender as the open bubble: the message is appended to it without a new
                // header.
                if (uid.equals(currentBubbleSenderUid) && currentBubble != null) {
                    // Continue stacking until the sender changes.
                } else {
                    currentBubble = host.column(5, 3);
                    currentBubble.setPadding(host.dp(9), host.dp(5), host.dp(9), host.dp(5));
                    // The bubble color lightens the surface toward white in dark themes and shades
                    // it toward the ink color in light themes.
                    int backgroundColor = host.currentTheme().dark
                            ? RiderUiValues.blend(host.currentTheme().surface, Color.WHITE, .075f)
                            : RiderUiValues.blend(host.currentTheme().surface,
                                    host.currentTheme().ink, .055f);
                    currentBubble.setBackground(host.polishedBackground(backgroundColor,
                            backgroundColor, 16));
                    View senderHeader = host.globalSenderHeader(uid, senderName, screenVersion,
                            senderPhotoCache, currentBubble);
                    // In group chats, the first child of the header row is moved to the end. This
                    // expects a LinearLayout header whose first child is the avatar and whose next
                    // child is a TextView.
                    if (!isGlobalChat && uid.equals(host.myUid()) &&
                            senderHeader instanceof LinearLayout) {
                        // Own messages show the avatar on the trailing edge.
                        LinearLayout senderRow = (LinearLayout) senderHeader;
                        View avatar = senderRow.getChildAt(0);
                        senderRow.removeView(avatar);
                        LinearLayout.LayoutParams avatarParams =
                                (LinearLayout.LayoutParams) avatar.getLayoutParams();
                        avatarParams.setMarginEnd(0);
                        avatarParams.setMarginStart(host.dp(7));
                        ((TextView) senderRow.getChildAt(0))
                                .setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        senderRow.addView(avatar, avatarParams);
                    }
                    currentBubble.addView(senderHeader);
                    LinearLayout.LayoutParams bubbleParams =
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    bubbleParams.bottomMargin = host.dp(5);
                    messages.addView(currentBubble, bubbleParams);
                    currentBubbleSenderUid = uid;
                }

                // The child count before the preview marks where the preview views start. If
                // addReplyPreview adds nothing, the count is unchanged and no jump listener is
                // bound.
                int replyRowIndex = currentBubble.getChildCount();
                host.addReplyPreview(currentBubble, document, replyMessages, null);
                String replyToId = document.getString("replyToId");
                if (replyToId != null && !replyToId.isEmpty() &&
                        currentBubble.getChildCount() > replyRowIndex) {
                    // Tapping the quoted preview scrolls only when the quoted message is drawn in
                    // the current page, and does nothing otherwise.
                    View.OnClickListener jump = clicked -> {
                        View target = renderedMessageViews.get(replyToId);
                        if (target != null) scrollToMessage.accept(replyToId);
                    };
                    for (int i = replyRowIndex; i < currentBubble.getChildCount(); i++) {
                        currentBubble.getChildAt(i).setOnClickListener(jump);
                    }
                }

                TextView messageView = host.polishedText(text, 14,
                        host.currentTheme().ink, false);
                messageView.setIncludeFontPadding(false);
                // This is the view registered for scrolling and seen tracking. It stays the text
                // view unless a media message hides its caption.
                View shownView = messageView;
                LinearLayout messageLine = new LinearLayout(host);
                messageLine.setGravity(Gravity.BOTTOM);
                // Stored mentions are highlighted in every chat, and the everyone mention only in
                // groups.
                RiderMentions.highlight(messageView, text, document.get("mentions"),
                        host.currentTheme().accent);
                if (!isGlobalChat) RiderMentions.highlightEveryone(messageView, text,
                        host.currentTheme().accent);
                String renderedType = document.getString("type");
                // The poll card gets its own area. A long press opens message actions whose reply
                // choice labels the indicator with the poll marker.
                if (!isGlobalChat && "poll".equals(renderedType)) {
                    LinearLayout pollArea = host.column(0, 2);
                    LinearLayout.LayoutParams areaParams = new LinearLayout.LayoutParams(-1, -2);
                    // 7 dp when the bubble already holds more than its header, and 4 dp for the
                    // first message under a header. The same rule is used for the other message
                    // kinds.
                    areaParams.topMargin = host.dp(currentBubble.getChildCount() > 1 ? 7 : 4);
                    currentBubble.addView(pollArea, areaParams);
                    RiderGroupPolls.addPollCard(pollArea, host, groupId, document,
                            ignored -> {
                                host.showMessageActions(document, () -> {
                                    replyTarget[0] = document;
                                    replyIndicator.setText("↩ " + senderName +
                                            " · Anket   ✕");
                                    replyIndicator.setVisibility(View.VISIBLE);
                                    input.requestFocus();
                                });
                                return true;
                            });
                } else if (!isGlobalChat && "location".equals(renderedType)) {
                    // Location messages get a card area, and the reply choice also opens the
                    // keyboard after focusing the input.
                    LinearLayout locationArea = host.column(0, 2);
                    LinearLayout.LayoutParams areaParams = new LinearLayout.LayoutParams(-1, -2);
                    areaParams.topMargin = host.dp(currentBubble.getChildCount() > 1 ? 7 : 4);
                    currentBubble.addView(locationArea, areaParams);
                    RiderLocationShare.addLocationCard(locationArea, host, document,
                            ignored -> {
                                host.showMessageActions(document, () -> {
                                    replyTarget[0] = document;
                                    replyIndicator.setText("↩ " + senderName + " · Konum" +
                                            "   ✕");
                                    replyIndicator.setVisibility(View.VISIBLE);
                                    input.requestFocus();
                                    input.post(() -> {
                                        InputMethodManager imm = (InputMethodManager)
                                                host.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        if (imm != null) imm.showSoftInput(input,
                                                InputMethodManager.SHOW_IMPLICIT);
                                    });
                                });
                                return true;
                            });
                } else if (!isGlobalChat && ("photo".equals(renderedType) ||
                        "video".equals(renderedType) || "voice".equals(renderedType))) {
                    LinearLayout mediaArea = host.column(0, 2);
                    LinearLayout.LayoutParams areaParams =
                            new LinearLayout.LayoutParams(-1, -2);
                    areaParams.topMargin = host.dp(currentBubble.getChildCount() > 1 ? 7 : 4);
                    currentBubble.addView(mediaArea, areaParams);
                    // Shared by photo, video and voice views. The reply label uses the message
                    // text as the preview.
                    View.OnLongClickListener mediaActions = ignored -> {
                        host.showMessageActions(document, () -> {
                            replyTarget[0] = document;
                            replyIndicator.setText("↩ " + senderName + " · " + text +
                                    "   ✕");
                            replyIndicator.setVisibility(View.VISIBLE);
                            input.requestFocus();
                            input.post(() -> {
                                InputMethodManager imm = (InputMethodManager)
                                        host.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                if (imm != null) imm.showSoftInput(input,
                                        InputMethodManager.SHOW_IMPLICIT);
                            });
                        });
                        return true;
                    };
                    // Exactly one of the three media views is drawn, chosen by the stored type.
                    if ("photo".equals(renderedType))
                        host.directMedia.addPhoto(mediaArea, host.myUid(), peerId, document,
                                mediaActions);
                    else if ("video".equals(renderedType))
                        host.directMedia.addVideo(mediaArea, host.myUid(), peerId, document,
                                mediaActions);
                    else
                        host.directMedia.addVoice(mediaArea, host.myUid(), peerId, document,
                                mediaActions);
                    // A caption equal to one of the listed default photo or video texts is hidden.
                    // In that case the media area stands in for the message.
                    String normalizedText = text == null ? "" : text.trim();
                    if (!normalizedText.isEmpty() &&
                            !normalizedText.equals("📷 Fotoğraf") &&
                            !normalizedText.equals("Fotoğraf") &&
                            !normalizedText.equals("🎥 Video") &&
                            !normalizedText.equals("Video")) {
                        currentBubble.addView(messageView);
                    } else {
                        shownView = mediaArea;
                    }
                } else {
                    // In group chats, the user's own text is aligned to the trailing edge,
                    // matching the moved avatar.
                    if (!isGlobalChat && uid.equals(host.myUid())) {
                        messageView.setGravity(Gravity.END);
                    }
                    messageLine.addView(messageView, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Plain text goes into a horizontal line so the time can sit beside it at the
                    // bottom.
                    lineParams.topMargin = host.dp(currentBubble.getChildCount() > 1 ? 7 : 4);
                    currentBubble.addView(messageLine, lineParams);
                }
                // For media whose caption is hidden, the media area stands in for the message.
                renderedMessageViews.put(document.getId(), shownView);
                // Seen tracking covers group messages from others that have reached the server and
                // arrived in a snapshot not served from cache.
                if (!isGlobalChat && !uid.equals(host.myUid()) &&
                        !document.getMetadata().hasPendingWrites() &&
                        !snapshot.getMetadata().isFromCache()) {
                    visibleMessageViews.put(document.getId(), shownView);
                }
                // Only messages from other senders get translation controls.
                if (!uid.equals(host.myUid())) RiderTranslate.bind(host, currentBubble,
                        messageView, text, document.getString("senderLanguage"),
                        document.getReference().getPath(),
                        collection.getParent() == null ? "global" :
                        collection.getParent().getPath(), host.currentTheme().muted);
                // The edited label is added after the text and translation views.
                host.addEditedMessageLabel(currentBubble, document);
                // Used by both long press and swipe. It sets the reply target with a shortened
                // preview, and it shows the keyboard in a post so the focus request has taken
                // effect.
                Runnable quickReply = () -> {
                    replyTarget[0] = document;
                    replyIndicator.setText("↩ " + senderName + " · " +
                            RiderUiValues.chatReplyPreview(text) + "   ✕");
                    replyIndicator.setVisibility(View.VISIBLE);
                    input.requestFocus();
                    input.post(() -> {
                        InputMethodManager imm =
                                (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    });
                };
                // The long press returns true, so the gesture stops here.
                messageView.setOnLongClickListener(ignored -> {
                    host.showMessageActions(document, quickReply, messageView);
                    return true;
                });
                host.enableMessageSwipeReply(messageView, quickReply);
                // Reactions are bound to the message reference and drawn into the current bubble.
                reactions.bind(document.getReference(), currentBubble);

                // The time is formatted in the device locale as hours and minutes.
                TextView timeView = host.polishedText(
                        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(createdAt),
                        11, host.currentTheme().muted, false);
                timeView.setGravity(Gravity.END);
                timeView.setIncludeFontPadding(false);
                // Only plain text messages attach their line to the bubble, so the time sits
                // beside their text. Poll, location and media messages get the time on its own
                // row.
                if (messageLine.getParent() != null) {
                    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tp.setMarginStart(host.dp(6));
                    messageLine.addView(timeView, tp);
                } else currentBubble.addView(timeView);
            }

            // Closes the frame opened by startFrame, after every message has been bound.
            reactions.finishFrame();

            // A confirmed live page advances the read pointer; a historical page does not.
            if (!permanentHistory[0] && newestConfirmedMessageTime != null &&
                    markVisibleGroupMessagesRead != null &&
                    !snapshot.getMetadata().isFromCache()) {
                // The callback re-checks history mode when it runs, because a jump may start
                // between render and callback.
                Timestamp seenThrough = newestConfirmedMessageTime;
                // After the read mark, the seen reporter is rescheduled so visible messages are
                // reported too.
                host.setVisibleGroupRead(screenVersion, () -> {
                    if (!permanentHistory[0]) markVisibleGroupMessagesRead.accept(seenThrough);
                    scroll.removeCallbacks(reportVisibleGroupSeen[0]);
                    scroll.postDelayed(reportVisibleGroupSeen[0], 350);
                });
            }

            // Store the rendered group page locally per user and group.
            if (archiveMessages != null && groupId != null && host.myUid() != null) {
                // The private file keeps one entry per user and group, replaced on each render
                // with the sender and text pairs of the page just drawn.
                host.getSharedPreferences("riderchat_group_archive", Context.MODE_PRIVATE).edit()
                        .putString(host.myUid() + ":" + groupId, archiveMessages.toString()).apply();
            }

            // In history mode, the view scrolls to the jumped-to message on every render of that
            // page.
            if (permanentHistory[0] && targetMessageId[0] != null) {
                // A page replacement must not drag the thread back to the bottom.
                scrollToMessage.accept(targetMessageId[0]);
            } else {
                // Posted, so restoration runs after layout. It is skipped if a jump switched to
                // history mode in the meantime.
                scroll.post(() -> {
                    if (host.onScreen(screenVersion) && !permanentHistory[0]) {
                        scroll.restoreAfterRender(oldScrollWasAtBottom, oldScrollY);
                        // Report visible messages after layout, not only on scroll.
                        if (!isGlobalChat) {
                            scroll.removeCallbacks(reportVisibleGroupSeen[0]);
                            scroll.postDelayed(reportVisibleGroupSeen[0], 350);
                        }
                    }
                });
            }
        };

        // Render the cached page right away; the live listener replaces it.
        String thread = isGlobalChat ? "globalMessages" : collection.getParent().getPath();
        // Uses the same thread key as activeThread. Only an earlier successful live frame for this
        // thread is drawn here.
        OracleDatabase.QuerySnapshot lastSnapshot = cachedSnapshotsByPath.get(thread);
        if (lastSnapshot != null) renderSnapshot.accept(lastSnapshot);

        // Asks for the newest 60 messages, newest first, including metadata changes. This lets
        // changes to pending-write and cache flags trigger a re-render.
        OracleDatabase.ListenerRegistration reg = collection
                .orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING)
                .limit(60L).addSnapshotListener(
                OracleDatabase.MetadataChanges.INCLUDE, (snapshot, error) -> {
                    // The cache is updated before the screen check, so a frame that arrives after
                    // the screen has changed still refreshes it. Frames that carry an error never
                    // replace it.
                    if (snapshot != null && error == null)
                        cachedSnapshotsByPath.put(thread, snapshot);
                    if (!host.onScreen(screenVersion)) return;
                    // On error, the status line shows the message and the messages already drawn
                    // stay.
                    if (error != null) {
                        status.setText(RiderLanguage.t("Sohbet yüklenemedi: ") + host.errorText(error));
                        status.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (snapshot == null) return;
                    // Keep the latest live frame even while a historical page is shown.
                    latestRealtimeSnapshot[0] = snapshot;
                    // In history mode, the frame is only stored and is drawn later by the latest
                    // button.
                    if (!permanentHistory[0]) renderSnapshot.accept(snapshot);
                });

        // Published only after the listener is attached, so jumpTo cannot reach this render before
        // its views and state exist.
        activeThread = isGlobalChat ? "globalMessages" :
                collection.getParent().getPath();
        // Ids must be exactly 20 ASCII letters or digits. Anything else, such as a 19-character
        // id, is ignored without a message.
        jumpAction = id -> {
            if (!host.onScreen(screenVersion)) return;
            // Reject malformed IDs before using them as document paths.
            if (!id.matches("[A-Za-z0-9]{20}")) return;
            // A message already drawn needs no fetch. The current page is frozen as history, and
            // the latest button appears.
            if (renderedMessageViews.containsKey(id)) {
                jumpRequestVersion[0]++;
                permanentHistory[0] = true;
                targetMessageId[0] = id;
                latestButton.setVisibility(View.VISIBLE);
                scrollToMessage.accept(id);
                return;
            }
            int request = jumpRequestVersion[0] + 1;
            jumpRequestVersion[0] = request;
            // Load the page starting at the target message's timestamp.
            collection.document(id).get().addOnSuccessListener(messageDocument -> {
                // A newer jump, the latest button or a screen close raises the version and turns
                // this response into a no-op.
                if (!host.onScreen(screenVersion) || request != jumpRequestVersion[0]) return;
                // A deleted message, or one without a time, cannot anchor a page, so only a notice
                // is shown.
                Timestamp createdAt = messageDocument.getTimestamp("createdAt");
                if (!messageDocument.exists() || createdAt == null) {
                    host.message(RiderLanguage.t("Mesaj artık görüntülenemiyor."));
                    return;
                }
                // Loads up to 60 messages at or after the target's time, oldest first, so the
                // target should lead the page.
                collection.whereGreaterThanOrEqualTo("createdAt", createdAt)
                        .orderBy("createdAt", OracleDatabase.Query.Direction.ASCENDING)
                        .limit(60L).get()
                        .addOnSuccessListener(frame -> {
                            if (!host.onScreen(screenVersion) ||
                                    request != jumpRequestVersion[0]) return;
                            // The page counts only if it really contains the target. Otherwise the
                            // mode stays as it was and only a notice is shown.
                            boolean hasTarget = false;
                            for (OracleDatabase.DocumentSnapshot candidate : frame) {
                                if (id.equals(candidate.getId())) { hasTarget = true; break; }
                            }
                            if (!hasTarget) {
                                host.message(RiderLanguage.t(
                                        "Mesaj bu sayfada bulunamadı."));
                                return;
                            }
                            // History mode is set before rendering, so renderSnapshot scrolls to
                            // the target instead of restoring the old scroll position.
                            permanentHistory[0] = true;
                            targetMessageId[0] = id;
                            latestButton.setVisibility(View.VISIBLE);
                            renderSnapshot.accept(frame);
                        }).addOnFailureListener(error -> {
                            if (host.onScreen(screenVersion) &&
                                    request == jumpRequestVersion[0])
                                host.message(host.errorText(error));
                        });
            }).addOnFailureListener(error -> {
                if (host.onScreen(screenVersion) && request == jumpRequestVersion[0])
                    host.message(host.errorText(error));
            });
        };
        // Returns to live mode and redraws from the newest stored live frame.
        latestButton.setOnClickListener(v -> {
            // Retire any in-flight jump request before showing live data.
            jumpRequestVersion[0]++;
            // Clearing history mode lets the next live frame render again and lets read marking
            // resume.
            permanentHistory[0] = false;
            targetMessageId[0] = null;
            latestButton.setVisibility(View.GONE);
            // If no live frame has arrived yet, renderSnapshot ignores the null and the historical
            // page stays visible.
            renderSnapshot.accept(latestRealtimeSnapshot[0]);
        });
        // A pending jump for this thread is consumed once. A null pendingThread never matches.
        if (activeThread.equals(pendingThread)) {
            String id = pendingId;
            pendingId = pendingThread = null;
            if (id != null) jumpAction.accept(id);
        }

        // On close, the version is raised to drop in-flight jump responses, seen reports are
        // cancelled, and the listener and reactions are released.
        host.observeScreen(() -> {
            jumpRequestVersion[0]++;
            scroll.removeCallbacks(reportVisibleGroupSeen[0]);
            String closedThread = isGlobalChat ? "globalMessages" :
                    collection.getParent().getPath();
            // A newer screen may already own the jump target; do not clear it.
            if (closedThread.equals(activeThread)) {
                // Cleared together, so jumpTo does nothing until another render installs its own
                // closure.
                activeThread = null;
                jumpAction = null;
            }
            // Removing the registration stops live frames and the updates they make to the shared
            // snapshot cache.
            reg.remove();
            reactions.close();
        });
    }
}
