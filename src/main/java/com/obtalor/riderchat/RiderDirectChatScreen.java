/*
 * Builds a one-to-one chat with peerUid and keeps it live. The chat is a dialog popup when
 * host.riderMode is set and a full-screen layout otherwise. showDirectMessages lays out a header,
 * a scrolling transcript with typing dots, a reply bar and a composer, then attaches snapshot
 * listeners for messages and for the peer's typing, delivery and seen documents. Each listener and
 * async callback first checks host.onScreen with the screenVersion captured at build time, and
 * returns without touching views if that check fails. Per-screen state, such as the undo target,
 * the reply target and the read watermarks, lives in one-element arrays shared by the lambdas.
 * addPrivateRejoin, useDirectPeerPhoto and directBubble are helpers called while the screen and
 * its rows are built.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Holds only the host activity; every view, listener and state array is created anew by each
 * showDirectMessages call and captured by that call's lambdas.
 */
final class RiderDirectChatScreen {

    /**
     * Supplies views, theme, database, screen state and navigation; the popup reference,
     * screenVersion and screenState fields read and written here belong to it.
     */
    private final MainActivity host;

    RiderDirectChatScreen(MainActivity host) {
        this.host = host;
    }

    /**
     * Opens the chat with no target message, so the two-argument form chooses the host's
     * directChatReturn as the back action.
     */
    void showDirectMessages(String peerUid) {
        showDirectMessages(peerUid, null);
    }

    // A chat opened for a specific message returns to the inbox.
    void showDirectMessages(String peerUid, String targetMessageId) {
        // The choice is made once, when the chat opens; the three-argument form stores it in
        // screenState and runs it from the back button and on permission loss in full-screen mode.
        Runnable back = targetMessageId == null
                ? this.host.directChatReturn() : this.host::showInbox;
        showDirectMessages(peerUid, targetMessageId, back);
    }

    void showDirectMessages(String peerUid, String targetMessageId, Runnable back) {
            // This check runs before any side effect, so a second request while a rider popup is
            // up clears no listeners or notifications; the popup branch repeats the check later.
            if (host.riderMode && host.riderChatDialog != null && host.riderChatDialog.isShowing()) return;
            host.clearProfileListeners();
            String uid = host.myUid();
            if (uid == null) return;
            RiderMessageNotifications.clear(host, uid, peerUid);
            RiderMessageRequests.migrateToFriends(host, peerUid);
            // The pair id is the single key for this conversation: the directMessages document,
            // the draft key, the pinned-message lookup, the translation scope and the poll and
            // mention paths all use it.
            String conversationId = MainActivity.pairId(uid, peerUid);
    
            // A private chat opened from inside a voice room comes back to that room.
            boolean roomPopup = this.host.riderMode;
            // The room id and name are copied before the popup branch nulls them on voiceState, so
            // the dismiss listener can still reopen that room.
            String sourceRoomId = roomPopup ? this.host.voiceState.viewedRoomId : null;
            String sourceRoomName = roomPopup ? this.host.voiceState.viewedRoomName : null;
            Dialog popup;
            LinearLayout ui;
            if (roomPopup) {
                if (this.host.riderChatDialog != null && this.host.riderChatDialog.isShowing()) {
                    return;
                }
                this.host.stopListeners();
                MainActivity.activeDirectPeerUid = peerUid;
                this.host.voiceState.viewedRoomId = null;
                this.host.voiceState.viewedRoomName = null;
                host.screenVersion++;
                popup = new Dialog(this.host);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Stored on the host so the guards above and the dismiss listener can tell whether
                // this dialog is still the current chat popup.
                this.host.riderChatDialog = popup;
                Dialog dialog = popup;
                ui = RiderPanels.panel(this.host, "Mesajlar", dialog::dismiss);
                ui.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
            } else {
                popup = null;
                ui = host.fullScreen(14);
            }
            // Captured after the popup branch increments the counter. Every callback below
            // compares this value through host.onScreen, so a newer screen's version turns the
            // older callbacks into no-ops.
            int screenVersion = host.screenVersion;
            // A one-slot array so the render callback can clear the target once it has been
            // scrolled to or fetched from the server; later snapshots then do not jump again.
            final String[] pendingTargetId = {targetMessageId};
    
            LinearLayout bar = new LinearLayout(this.host);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(host.dp(5), host.dp(6), host.dp(5), host.dp(6));
            bar.setBackground(RiderStyle.outlined(this.host, this.host.currentTheme().surface, 21));
            bar.addView(RiderPanels.iconButton(this.host, 26, "Geri", this.host.currentTheme().surface, this.host.currentTheme().accent, () -> {
                // In popup mode only the dialog is dismissed and its dismiss listener chooses
                // where to go; the back Runnable runs only in full-screen mode.
                if (popup != null) popup.dismiss(); else back.run();
            }), new LinearLayout.LayoutParams(host.dp(36), host.dp(40)));
            // Remember the open thread on the screen state.
            host.screenState.privateThreadVersion = host.screenVersion;
            host.screenState.privateThreadPeer = peerUid;
            host.screenState.privateThreadBack = back;
            // Header: avatar, name, undo, pinned messages and call.
            android.widget.ImageView smallPhoto = new android.widget.ImageView(this.host);
            smallPhoto.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            android.graphics.drawable.GradientDrawable cPlaceholder = new android.graphics.drawable.GradientDrawable();
            cPlaceholder.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            cPlaceholder.setColor(this.host.currentTheme().accentSoft);
            smallPhoto.setBackground(cPlaceholder);
            smallPhoto.setClipToOutline(true);
            // Tapping the header avatar opens the peer's profile; the name text below does the
            // same until a deleted account removes that listener.
            bar.addView(this.host.statusAvatar(smallPhoto, 37, peerUid, "Arkadaş", () -> this.host.showMemberProfile(peerUid)),
                    new LinearLayout.LayoutParams(host.dp(40), host.dp(40)));
            LinearLayout titleStack = this.host.column(0, 0);
            titleStack.setPadding(host.dp(5), host.dp(4), host.dp(2), host.dp(4));
            TextView friendName = this.host.polishedText(RiderLanguage.t("Arkadaş"), 17, this.host.currentTheme().ink, true);
            friendName.setSingleLine(true);
            friendName.setEllipsize(TextUtils.TruncateAt.END);
            friendName.setOnClickListener(v -> this.host.showMemberProfile(peerUid));
            titleStack.addView(friendName);
            bar.addView(titleStack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The rejoin-call button goes between the title and the action icons and stays hidden
            // until an open private call with this peer is found.
            addPrivateRejoin(bar, uid, peerUid, screenVersion);
            // Undo state for my last sent message: its reference, an elapsedRealtime deadline, its
            // server createdAt once a snapshot shows it, and the undo button. The button is
            // reached through an array because performUndo is built before the view exists.
            final OracleDatabase.DocumentReference[] undoMessageRef = {null};
            final long[] undoUntil = {0L};
            final com.google.firebase.Timestamp[] undoSentAt = {null};
            final View[] undoViewRef = {null};
            // Undo acts only while a target exists and the deadline is ahead. For a send at
            // elapsedRealtime 10000 the deadline is 14000, so a tap at 13500 undoes and a tap at
            // 14100 does nothing. Clearing the reference first makes a quick second tap a no-op.
            Runnable performUndo = () -> {
                OracleDatabase.DocumentReference target = undoMessageRef[0];
                if (target != null && SystemClock.elapsedRealtime() < undoUntil[0]) {
                    undoMessageRef[0] = null;
                    undoViewRef[0].setVisibility(View.GONE);
                    DirectMessageReceipts.undo(uid, peerUid, target.getId())
                            .addOnFailureListener(e -> host.message(RiderLanguage.t("Mesaj geri alınamadı: ") + host.errorText(e)));
                }
            };
            // Starts hidden; the send success handler shows it, and the render pass or the seen
            // listener hides it again.
            View undo = RiderPanels.iconButton(this.host, 34, "Son okunmamış mesajı geri al", this.host.currentTheme().dangerSoft, this.host.currentTheme().danger, performUndo);
            undoViewRef[0] = undo;
            undo.setVisibility(View.GONE);
            LinearLayout actions = new LinearLayout(this.host);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams undoParams = new LinearLayout.LayoutParams(host.dp(38), host.dp(40));
            undoParams.setMarginEnd(0); actions.addView(undo, undoParams);
            // Opens the pinned messages stored under this conversation's directMessages document.
            undoParams.setMarginEnd(host.dp(8)); actions.addView(RiderPanels.iconButton(this.host, 38, "Sabitlenen mesajlar", this.host.currentTheme().accentSoft, this.host.currentTheme().accent, () ->
                    this.host.showPinnedMessages(this.host.database().collection("directMessages").document(conversationId))),
                    new LinearLayout.LayoutParams(host.dp(38), host.dp(40)));
            android.view.View actionSpace = new android.view.View(this.host);
            actions.addView(actionSpace, new LinearLayout.LayoutParams(host.dp(8), host.dp(1)));
            actions.addView(RiderPanels.iconButton(this.host, 6, "Sesli ara", this.host.currentTheme().accentSoft, this.host.currentTheme().accent, () ->
                    this.host.startPrivateCall(peerUid, friendName.getText().toString())), new LinearLayout.LayoutParams(host.dp(38), host.dp(40)));
            bar.addView(actions);
            ui.addView(bar, new LinearLayout.LayoutParams(-1, -2));
            // The translation toggle is scoped to this conversation's path and peer, the same
            // scope later passed to RiderTranslate.bind for incoming text.
            ui.addView(RiderTranslate.peerSwitch(this.host, "directMessages/" + conversationId, peerUid));
            // The header photo shows an unnamed placeholder until the profile fetch below supplies
            // the name and photo.
            this.host.setFriendAvatarPlaceholder(smallPhoto, "");
            // My avatar for media rows is the decoded profile thumbnail or, failing that, the
            // placeholder generated for my username. The cast requires that placeholder to be a
            // BitmapDrawable.
            Bitmap rawMyAvatar = RiderAvatarThumbnails.decodeProfileThumbnail(this.host.profilePhotoBase64);
            if (rawMyAvatar == null) {
                ImageView fallback = new ImageView(this.host);
                this.host.setFriendAvatarPlaceholder(fallback, this.host.username);
                rawMyAvatar = ((BitmapDrawable) fallback.getDrawable()).getBitmap();
            }
            final Bitmap myAvatar = rawMyAvatar;
            // Peer avatars created by the current render pass. Each render clears the list, so the
            // profile callback refreshes only avatars that are still on screen.
            final List<ImageView> directPeerAvatars = new ArrayList<>();
            // Set when the deleted-peer request confirms deletion; it keeps a late profile result
            // from overwriting the deleted-account label.
            final boolean[] peerAccountDeleted = {false};
            // One profile read, applied only if this screen is current, the same user is signed in
            // and the peer is not marked deleted. A blank username keeps the default title, but
            // the placeholder is still redrawn with it.
            this.host.database().collection("publicProfiles").document(peerUid).getForDisplay().addOnSuccessListener(profile -> {
                    if (screenVersion != this.host.screenVersion || !uid.equals(this.host.myUid()) || peerAccountDeleted[0]) return;
                    String name = profile.getString("username");
                    if (name != null && !name.trim().isEmpty()) friendName.setText(name);
                    this.host.setFriendAvatarPlaceholder(smallPhoto, name);
                    RiderAvatarThumbnails.bind(smallPhoto, profile.getString("photoBase64"));
                    // Rows rendered before the profile arrived get the header photo now; rows
                    // rendered later copy it themselves in the render loop.
                    for (ImageView messageAvatar : directPeerAvatars) useDirectPeerPhoto(messageAvatar, smallPhoto);
            });
    
            RiderChatScroll scrollView = new RiderChatScroll(this.host);
            scrollView.setFillViewport(true);
            scrollView.setVerticalScrollBarEnabled(false);
            // messageList holds only the rows and is rebuilt on each snapshot. The indicator bar
            // is a sibling inside transcript, so it stays below the latest message and survives
            // removeAllViews.
            LinearLayout messageList = this.host.column(0, 0);
            messageList.setPadding(host.dp(3), host.dp(11), host.dp(3), host.dp(10));
            LinearLayout transcript = this.host.column(0, 0);
            transcript.addView(messageList, new LinearLayout.LayoutParams(-1, -2));
            // ── Typing indicators below the latest message ──
            LinearLayout indicatorBar = new LinearLayout(this.host);
            indicatorBar.setGravity(Gravity.CENTER_VERTICAL);
            indicatorBar.setPadding(host.dp(4), 0, host.dp(4), host.dp(5));
            final RiderTypingDots peerTyping = new RiderTypingDots(this.host, false);
            final RiderTypingDots myTyping = new RiderTypingDots(this.host, true);
            indicatorBar.addView(peerTyping, new LinearLayout.LayoutParams(host.dp(50), host.dp(26)));
            View indicatorSpace = new View(this.host);
            indicatorBar.addView(indicatorSpace, new LinearLayout.LayoutParams(0, 1, 1));
            indicatorBar.addView(myTyping, new LinearLayout.LayoutParams(host.dp(50), host.dp(26)));
            indicatorBar.setVisibility(View.GONE);
            transcript.addView(indicatorBar);
            scrollView.addView(transcript);
            final Runnable[] updateIndicators = new Runnable[1];
            // Shows the bar when either dot view is visible. The distance still to scroll is
            // transcript height minus viewport height minus scrollY: 2000 - 800 - 1150 = 50 px,
            // which counts as near the bottom whenever dp(65) exceeds 50.
            updateIndicators[0] = () -> {
                    // Autoscroll only while the reader is already near the bottom.
                    boolean nearBottom = transcript.getHeight() - scrollView.getHeight()
                            - scrollView.getScrollY() < host.dp(65);
                    boolean any = peerTyping.getVisibility() == View.VISIBLE
                            || myTyping.getVisibility() == View.VISIBLE;
                    indicatorBar.setVisibility(any ? View.VISIBLE : View.GONE);
                    if (any && nearBottom) {
                        // Posted so the scroll happens after layout, when the transcript height
                        // already includes the newly shown bar.
                        scrollView.post(() -> {
                                if (host.onScreen(screenVersion)) scrollView.fullScroll(View.FOCUS_DOWN);
                        });
                    }
            };
            ui.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
            // The message being replied to. Long-press, swipe and the reply actions set it;
            // tapping the reply bar clears it; send reads it.
            final OracleDatabase.DocumentSnapshot[] replyTarget = {null};
            final TextView replyBar = this.host.polishedText("", 14, this.host.currentTheme().accent, true);
            // The EditText is created near the end of this method, but the reply handlers run
            // later from rendered rows, so they read it through this slot.
            final android.widget.EditText[] entryRef = {null};
            replyBar.setVisibility(View.GONE);
            replyBar.setOnClickListener(v -> {
                    replyTarget[0] = null; replyBar.setVisibility(View.GONE);
            });
            replyBar.setBackground(RiderStyle.rounded(this.host, this.host.currentTheme().accentSoft, 12));
            replyBar.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
            ui.addView(replyBar);
            RiderMessageReactions reactions = new RiderMessageReactions(this.host);
            // Read-state slots. readableThrough is the createdAt of the newest server-confirmed
            // incoming message, and submittedReadThrough is the last value sent. visibleIncomingId
            // and reportedDeliveredId do the same job for the per-message delivery mark.
            final Timestamp[] readableThrough = {null};
            final Timestamp[] submittedReadThrough = {null};
            final String[] visibleIncomingId = {null};
            final String[] reportedDeliveredId = {null};
            // Receipts update the one visible mark in place when a peer snapshot
            // arrives, instead of rebuilding the list.
            final MessageReceiptMark[] liveOutgoingReceipt = {null};
            final Timestamp[] liveOutgoingAt = {null};
            final String[] liveOutgoingId = {null};
            // The peer's delivered and seen watermarks, taken from the deliveryStates and
            // seenStates documents named by peerUid; null means unknown.
            final Timestamp[] peerDeliveredThrough = {null};
            final Timestamp[] peerSeenThrough = {null};
            // Compares both watermarks with the latest outgoing createdAt. With sentAt 12:00:05,
            // delivered through 12:00:10 and seen through 11:59:00, the mark shows delivered but
            // not seen. It does nothing until a render has placed a mark and a timestamp.
            Runnable updateOutgoingReceipt = () -> {
                MessageReceiptMark receipt = liveOutgoingReceipt[0];
                Timestamp sentAt = liveOutgoingAt[0];
                if (receipt != null && sentAt != null) receipt.update(
                        peerDeliveredThrough[0] != null && peerDeliveredThrough[0].compareTo(sentAt) >= 0,
                        peerSeenThrough[0] != null && peerSeenThrough[0].compareTo(sentAt) >= 0);
            };
            OracleDatabase database = this.host.database();
            OracleDatabase.DocumentReference conversationRef = database.collection("directMessages").document(conversationId);
            // Maps message id to its row view for reply jumps and for the target scroll; it is
            // refilled on every render.
            Map<String, View> messageRows = new HashMap<>();
            // Thread photos and videos, oldest first, handed to the media bubbles.
            final List<OracleDatabase.DocumentSnapshot> threadMediaDocs = new ArrayList<>();
            // The typing timers run on the main looper, since they change view visibility.
            android.os.Handler typingHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable hidePeerTyping = () -> { peerTyping.show(false); updateIndicators[0].run(); };
            Runnable hideMyTyping = () -> { myTyping.show(false); updateIndicators[0].run(); };
            // The peer's typing document carries an until timestamp. The dots stay for the time
            // left, capped at 5000 ms, so an until 8 s ahead arms a 5 s timer. Each new snapshot
            // cancels the old timer first. Errors, missing documents or a past deadline hide the
            // dots at once.
            this.host.observeScreen(conversationRef.collection("typingStates").document(peerUid)
                    .addSnapshotListener((snapshot, e) -> {
                            if (!host.onScreen(screenVersion)) return;
                            typingHandler.removeCallbacks(hidePeerTyping);
                            com.google.firebase.Timestamp until = e == null && snapshot != null
                                    ? snapshot.getTimestamp("until") : null;
                            // The remaining time compares a server-written timestamp with the
                            // device clock, so clock skew lengthens or shortens how long the dots
                            // stay.
                            long remaining = until == null ? 0
                                    : until.toDate().getTime() - System.currentTimeMillis();
                            if (remaining <= 0) {
                                peerTyping.show(false);
                                updateIndicators[0].run();
                                return;
                            }
                            peerTyping.show(true);
                            updateIndicators[0].run();
                            typingHandler.postDelayed(hidePeerTyping, Math.min(remaining, 5000));
            }));
            // This Runnable, handed to observeScreen, drops every pending typing callback and
            // hides both dot views.
            this.host.observeScreen(() -> {
                    typingHandler.removeCallbacksAndMessages(null);
                    peerTyping.show(false); myTyping.show(false); updateIndicators[0].run();
            });
            // An error or a missing document resets the delivered watermark to null, so the
            // receipt mark falls back to not delivered.
            this.host.observeScreen(conversationRef.collection("deliveryStates").document(peerUid)
                    .addSnapshotListener((snapshot, e) -> {
                            if (!host.onScreen(screenVersion)) return;
                            peerDeliveredThrough[0] = e == null && snapshot != null ? snapshot.getTimestamp("through") : null;
                            updateOutgoingReceipt.run();
            }));
            // The seen watermark also ends the undo offer: once the peer has seen through the
            // undone message's createdAt, the button is hidden, because undo is meant for unread
            // messages.
            this.host.observeScreen(conversationRef.collection("seenStates").document(peerUid)
                    .addSnapshotListener((snapshot, e) -> {
                            if (!host.onScreen(screenVersion)) return;
                            peerSeenThrough[0] = e == null && snapshot != null ? snapshot.getTimestamp("through") : null;
                            if (undoMessageRef[0] != null && undoSentAt[0] != null &&
                                    peerSeenThrough[0] != null && peerSeenThrough[0].compareTo(undoSentAt[0]) >= 0) {
                                undoMessageRef[0] = null;
                                undo.setVisibility(View.GONE);
                            }
                            updateOutgoingReceipt.run();
            }));
    
            // Published on screenState; this file runs it from the render callback and from the
            // popup's focus hooks. It needs the host resumed, focus on the right window (the host
            // window in full-screen mode, the dialog's decor view in popup mode), this screen
            // current, the same user, and a watermark.
            this.host.screenState.markVisibleDirectMessagesRead = () -> {
                    Timestamp through = readableThrough[0];
                    boolean focused = popup == null ? host.hasWindowFocus()
                            : popup.isShowing() && popup.getWindow() != null
                                    && popup.getWindow().getDecorView().hasWindowFocus();
                    if (!host.resumed || !focused || !host.onScreen(screenVersion)
                            || !uid.equals(host.myUid()) || through == null) return;
                    // The read mark is sent only when the watermark moves forward, so repeated
                    // focus changes do not repeat the write.
                    if (submittedReadThrough[0] == null || through.compareTo(submittedReadThrough[0]) > 0) {
                        submittedReadThrough[0] = through;
                        host.markDirectMessagesRead(conversationId, uid, through);
                    }
                    String visibleId = visibleIncomingId[0];
                    // A delivery mark goes out once per visible incoming id. On failure the
                    // remembered id is cleared, so the next call retries, unless a newer id has
                    // already replaced it.
                    if (visibleId != null && !visibleId.equals(reportedDeliveredId[0])) {
                        reportedDeliveredId[0] = visibleId;
                        DirectMessageReceipts.mark(uid, peerUid, visibleId, true)
                                .addOnFailureListener(e -> {
                                        if (visibleId.equals(reportedDeliveredId[0])) reportedDeliveredId[0] = null;
                                });
                    }
            };
            // Listens to the newest 100 messages, newest first. Metadata changes are included, so
            // a local pending write and the later server confirmation each trigger a re-render.
            this.host.observeScreen(this.host.database().collection("directMessages").document(conversationId)
                    .collection("messages").orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING).limit(100L)
                    .addSnapshotListener(OracleDatabase.MetadataChanges.INCLUDE, (snapshot, e) -> {
                            // Signing out or switching accounts while the listener is alive must
                            // not render another user's conversation.
                            if (!host.onScreen(screenVersion) || !uid.equals(host.myUid())) return;
                            if (e != null) {
                                // Losing permission closes the chat the same way the back button
                                // does and explains why; any other error is only shown as a
                                // message.
                                if (e.getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED) {
                                    if (popup != null) popup.dismiss(); else back.run();
                                    host.message("Bu sohbet artık kullanılabilir değil.");
                                } else host.message(host.errorText(e));
                                return;
                            }
                            if (snapshot == null) return;
    
                            // The scroll state is read before the list is torn down and handed
                            // back to restoreAfterRender after layout, unless a target jump has
                            // already placed the view.
                            boolean nearBottom = scrollView.followBeforeRender();
                            int beforeY = scrollView.getScrollY();
                            // Keep each animated card's state across the full replacement.
                            reactions.startFrame();
                            // Every snapshot rebuilds the whole list. The row map, the media list
                            // and the peer avatar list are cleared with it, so they never hold
                            // views from a previous pass.
                            messageList.removeAllViews();
                            messageRows.clear();
                            threadMediaDocs.clear();
                            directPeerAvatars.clear();
                            // Holds the previous day label; the empty start value means the first
                            // dated message always gets a day header.
                            String last = "";
                            List<OracleDatabase.DocumentSnapshot> messages = snapshot.getDocuments();
                            Map<String, OracleDatabase.DocumentSnapshot> messagesById = this.host.messageIndex(messages);
                            String outgoingId = null;
                            liveOutgoingReceipt[0] = null;
                            liveOutgoingAt[0] = null;
                            liveOutgoingId[0] = null;
                            // The documents are newest first, so the first own message whose id
                            // passes DirectMessageReceipts.messageId is my latest sent message.
                            // Only that message gets the live receipt mark.
                            for (OracleDatabase.DocumentSnapshot candidate : messages) {
                                if (uid.equals(candidate.getString("senderUid"))
                                        && DirectMessageReceipts.messageId(candidate.getId())) {
                                    outgoingId = candidate.getId();
                                    liveOutgoingId[0] = outgoingId;
                                    liveOutgoingAt[0] = candidate.getTimestamp("createdAt");
                                    break;
                                }
                            }
                            // Re-checks the undo offer against fresh data. It survives only if the
                            // undo target is still my latest message, the 4-second window is open
                            // and the peer has not seen it. This is also where undoSentAt is
                            // filled once the server timestamp appears.
                            if (undoMessageRef[0] != null) {
                                boolean latest = outgoingId != null && undoMessageRef[0].getId().equals(outgoingId);
                                undoSentAt[0] = latest ? liveOutgoingAt[0] : null;
                                boolean seen = undoSentAt[0] != null && peerSeenThrough[0] != null
                                        && peerSeenThrough[0].compareTo(undoSentAt[0]) >= 0;
                                if (!latest || SystemClock.elapsedRealtime() >= undoUntil[0] || seen) undoMessageRef[0] = null;
                                undo.setVisibility(undoMessageRef[0] == null ? View.GONE : View.VISIBLE);
                            }
                            // Walks from the end of the newest-first list, so photos and videos
                            // are collected oldest first. View-once media is left out of this
                            // list.
                            for (int i = messages.size() - 1; i >= 0; i--) {
                                OracleDatabase.DocumentSnapshot messageDoc = messages.get(i);
                                String mediaType = messageDoc.getString("type");
                                if (Boolean.TRUE.equals(messageDoc.getBoolean("viewOnce"))
                                        || !("photo".equals(mediaType) || "video".equals(mediaType))) continue;
                                threadMediaDocs.add(messageDoc);
                            }
                            // Rendering also walks from the end, so rows are added top-down in
                            // chronological order and the newest message sits at the bottom.
                            for (int i = messages.size() - 1; i >= 0; i--) {
                                OracleDatabase.DocumentSnapshot message = messages.get(i);
                                String senderUid = message.getString("senderUid");
                                boolean mine = uid.equals(senderUid);
                                String messageText = message.getString("text");
                                Timestamp createdAt = message.getTimestamp("createdAt");
                                // A message whose server timestamp has not resolved yet gets no
                                // day header and no time label. Otherwise a header is added
                                // whenever the formatted date differs from the previous message's,
                                // so same-day messages share one header.
                                if (createdAt != null) {
                                    String day = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(createdAt.toDate());
                                    if (!day.equals(last)) {
                                        TextView dayText = this.host.polishedText(day, 12, this.host.currentTheme().muted, false);
                                        dayText.setGravity(Gravity.CENTER);
                                        dayText.setPadding(host.dp(10), host.dp(4), host.dp(10), host.dp(4));
                                        dayText.setBackground(RiderStyle.rounded(this.host, this.host.currentTheme().surface, 11));
                                        LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(-2, -2);
                                        dayParams.gravity = Gravity.CENTER_HORIZONTAL;
                                        dayParams.topMargin = host.dp(9); dayParams.bottomMargin = host.dp(9);
                                        messageList.addView(dayText, dayParams);
                                        last = day;
                                    }
                                }
                                LinearLayout row = new LinearLayout(this.host);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.setGravity(mine ? Gravity.END : Gravity.START);
                                LinearLayout.LayoutParams rd = new LinearLayout.LayoutParams(-1, -2); rd.bottomMargin = host.dp(6);
                                messageList.addView(row, rd);
                                // The row is registered before its content is built, so reply
                                // jumps and target scrolls can find any rendered kind of message.
                                messageRows.put(message.getId(), row);
                                String type = message.getString("type");
                                boolean hasImage = DirectChatMedia.isMedia(message);
                                // Before the first layout, ui reports width 0, so the display
                                // width is used instead.
                                int screenWidth = ui.getWidth() == 0
                                        ? this.host.getResources().getDisplayMetrics().widthPixels
                                        : ui.getWidth();
                                // On a 1080 px screen three quarters is 810 px; at density 3
                                // dp(318) is 954 px, so the bubble limit is 810.
                                int maxBubble = Math.min(screenWidth * 3 / 4, host.dp(318));
                                LinearLayout bubble = directBubble(maxBubble, hasImage, mine, peerUid);
                                int textColor = this.host.currentTheme().ink;
                                // Invite, call and poll cards get the full bubble width so their
                                // buttons and titles line up; other kinds wrap their content.
                                int usableWidth = "room_invite".equals(type)
                                        || "missed_call".equals(type) || "call_result".equals(type)
                                        || "poll".equals(type)
                                        ? maxBubble : LinearLayout.LayoutParams.WRAP_CONTENT;
                                View imageAvatar = null; LinearLayout.LayoutParams avatarParams = null;
                                // Media bubbles get a 32 dp avatar beside them. The peer's avatar
                                // goes on the start side, before the bubble, and mine on the end
                                // side, after it. Voice notes are narrower (at most 216 dp) than
                                // other media (at most 248 dp, or the screen width minus 72 dp).
                                if (hasImage) {
                                    android.widget.ImageView avatar = new android.widget.ImageView(this.host);
                                    avatar.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                                    avatar.setBackground(RiderStyle.rounded(this.host, this.host.currentTheme().accentSoft, 17));
                                    avatar.setClipToOutline(true);
                                    if (mine) avatar.setImageBitmap(myAvatar);
                                    else {
                                        useDirectPeerPhoto(avatar, smallPhoto);
                                        directPeerAvatars.add(avatar);
                                    }
                                    avatarParams = new LinearLayout.LayoutParams(host.dp(32), host.dp(32));
                                    if (mine) avatarParams.setMarginStart(host.dp(8)); else avatarParams.setMarginEnd(host.dp(8));
                                    avatarParams.gravity = Gravity.TOP;
                                    imageAvatar = this.host.statusAvatar(avatar, 26, mine ? uid : peerUid,
                                            mine ? this.host.username : friendName.getText().toString(),
                                            () -> { if (mine) this.host.showMyProfile(); else this.host.showMemberProfile(peerUid); });
                                    if (!mine) row.addView(imageAvatar, avatarParams);
                                    usableWidth = "voice".equals(type)
                                            ? Math.min(host.dp(216), screenWidth * 3 / 4)
                                            : Math.min(host.dp(248), screenWidth - host.dp(72));
                                }
                                row.addView(bubble, new LinearLayout.LayoutParams(usableWidth, -2));
                                if (mine && imageAvatar != null) row.addView(imageAvatar, avatarParams);
                                // The invite card shows the room name and any password. The join
                                // button appears only on received invites that carry a room id.
                                if ("room_invite".equals(message.getString("type"))) {
                                    String roomId = message.getString("roomId"), roomName = message.getString("roomName"), roomPassword = message.getString("roomPassword");
                                    String heading = mine ? RiderLanguage.t("Gönderdiğin oda daveti") : "Sesli oda daveti";
                                    bubble.addView(this.host.polishedText(heading, 15, textColor, true));
                                    bubble.addView(this.host.polishedText(roomName == null ? "Sesli oda" : roomName, 15, textColor, false));
                                    if (roomPassword != null) bubble.addView(this.host.polishedText(RiderLanguage.t("Oda şifresi: ") + roomPassword, 13, textColor, false));
                                    if (!mine && roomId != null) {
                                        this.host.placeButton(
                                                bubble,
                                                this.host.polishedButton(
                                                        RiderLanguage.t("Odaya Katıl"),
                                                        this.host.currentTheme().accentSoft,
                                                        this.host.currentTheme().accentSoft,
                                                        this.host.currentTheme().ink,
                                                        () -> this.host.acceptRoomMessage(peerUid, message.getId())),
                                                6);
                                    }
                                } else if ("missed_call".equals(type) || "call_result".equals(type)) {
                                    // A completed call counts as success. An answered call also
                                    // includes accepted_unverified, which still shows duration and
                                    // traffic but uses a different heading.
                                    String reason = message.getString("reason");
                                    boolean success = "completed".equals(reason);
                                    boolean answered = success || "accepted_unverified".equals(reason);
                                    boolean video = Boolean.TRUE.equals(message.getBoolean("video"));
                                    boolean outgoing = uid.equals(message.getString("callerUid"));
                                    final String heading;
                                    // Headings are tried in order: completed, declined, busy, then
                                    // accepted_unverified, failed, and finally missed, which also
                                    // covers an absent reason.
                                    if (success)
                                        heading = RiderLanguage.t(video ? "Görüntülü görüşme" : "Sesli görüşme");
                                    else if ("declined".equals(reason))
                                        heading = "Reddedilen arama";
                                    else if ("busy".equals(reason))
                                        heading = RiderLanguage.t("Meşgul");
                                    else heading = RiderLanguage.t("accepted_unverified".equals(reason)
                                            ? "Arama cevaplandı · bağlantı doğrulanamadı"
                                            : "failed".equals(reason)
                                                    ? "Bağlantı kurulamadı"
                                                    : video ? "Cevapsız görüntülü arama" : "Cevapsız arama");
                                    LinearLayout titleRow = new LinearLayout(this.host); titleRow.setGravity(Gravity.CENTER_VERTICAL);
                                    RiderNavIcon callIcon = new RiderNavIcon(this.host, success ? video ? 8 : 6 : 29, textColor);
                                    titleRow.addView(callIcon, new LinearLayout.LayoutParams(host.dp(24), host.dp(24)));
                                    TextView headingView = this.host.polishedText(heading, 15, textColor, true);
                                    headingView.setPadding(host.dp(8), 0, 0, 0); titleRow.addView(headingView,
                                            new LinearLayout.LayoutParams(0, -2, 1));
                                    bubble.addView(titleRow);
                                    bubble.addView(this.host.polishedText(
                                            outgoing ? "Giden arama" : "Gelen arama", 13, textColor, false));
                                    // The traffic label is read once now and again 1200 ms later,
                                    // but only if the view is still attached, since a re-render
                                    // may already have replaced it.
                                    if (answered) {
                                        Long duration = message.getLong("durationSeconds");
                                        if (duration != null) bubble.addView(this.host.polishedText(
                                                RiderLanguage.t(success ? "Görüşme süresi: " : "Cevaptan bitişe: ")
                                                        + RiderCallHistory.formatDuration(duration), 13, textColor, false));
                                        long traffic = RiderCallHistory.traffic(this.host, uid, message.getString("callId"));
                                        TextView trafficView = this.host.polishedText(RiderCallHistory.trafficLabel(traffic), 12, textColor, false);
                                        bubble.addView(trafficView);
                                        trafficView.postDelayed(() -> {
                                                if (trafficView.isAttachedToWindow()) trafficView.setText(RiderCallHistory.trafficLabel(
                                                        RiderCallHistory.traffic(this.host, uid, message.getString("callId"))));
                                        }, 1200);
                                    }
                                } else {
                                // A text-kind message with no text and no media is dropped and its
                                // row removed; continue also skips its time label.
                                if (messageText == null && !hasImage) { messageList.removeView(row); continue; }
                                // Media without text uses its type label as the reply preview
                                // text.
                                String replyText = messageText == null ? DirectChatMedia.label(type) : messageText;
                                // Counting children before addReplyPreview shows whether a preview
                                // was added; only views appended after that count get the jump
                                // handler.
                                int bubbleChildren = bubble.getChildCount();
                                this.host.addReplyPreview(bubble, message, messagesById, friendName.getText().toString());
                                String replyTargetId = message.getString("replyToId");
                                if (replyTargetId != null && !replyTargetId.isEmpty() && bubble.getChildCount() > bubbleChildren) {
                                    // Whole-quote tap jump: scroll to the original and flash it.
                                    View.OnClickListener jumpToReply = v -> {
                                        View targetRow = messageRows.get(replyTargetId);
                                        if (targetRow != null) {
                                            scrollView.smoothScrollTo(0, Math.max(0, targetRow.getTop() - this.host.dp(24)));
                                            targetRow.setAlpha(0.4f);
                                            targetRow.animate().alpha(1f).setDuration(550).start();
                                        } else this.host.message("Orijinal mesaj görünür alanda değil.");
                                    };
                                    for (int childIndex = bubbleChildren; childIndex < bubble.getChildCount(); childIndex++) {
                                        bubble.getChildAt(childIndex).setOnClickListener(jumpToReply);
                                    }
                                }
                                OracleDatabase.DocumentSnapshot indexedMessage = message;
                                String indexedReply = replyText;
                                // A long press opens message actions. Choosing reply sets the
                                // target and the reply bar, focuses the entry and shows the
                                // keyboard in a posted step, after focus has moved.
                                View.OnLongClickListener messageActions = v -> { this.host.showMessageActions(indexedMessage, () -> {
                                    replyTarget[0] = indexedMessage;
                                    replyBar.setText("↩ " + RiderUiValues.chatReplyPreview(indexedReply) + "   ✕");
                                    replyBar.setVisibility(View.VISIBLE);
                                    if (entryRef[0] != null) {
                                        entryRef[0].requestFocus();
                                        entryRef[0].post(() -> {
                                            InputMethodManager keyboard = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (keyboard != null) keyboard.showSoftInput(entryRef[0], InputMethodManager.SHOW_IMPLICIT);
                                        });
                                    }
                                }); return true; };
                                // Each card kind builds its own content and takes the long-press
                                // handler; photo and video also get the thread media list so a
                                // viewer can step through it.
                                if ("poll".equals(type)) RiderGroupPolls.addPollCard(bubble, this.host, null, conversationId,
                                        message, messageActions);
                                else if ("location".equals(type)) RiderLocationShare.addLocationCard(bubble, this.host, message, messageActions);
                                else if ("photo".equals(type)) this.host.directMedia.addPhoto(bubble, uid, peerUid, message, messageActions, threadMediaDocs);
                                else if ("video".equals(type)) this.host.directMedia.addVideo(bubble, uid, peerUid, message, messageActions, threadMediaDocs);
                                else if ("voice".equals(type)) this.host.directMedia.addVoice(bubble, uid, peerUid, message, messageActions);
                                else {
                                    // Plain text. Mentions are coloured onAccent in my bubbles and
                                    // accent in the peer's, to contrast with each bubble's
                                    // background.
                                    TextView text = this.host.polishedText(messageText, 16,
                                            textColor, false);
                                    text.setLineSpacing(host.dp(1), 1f);
                                    Object mentionData = message.get("mentions");
                                    RiderStyle.Theme theme = this.host.currentTheme();
                                    int mentionColor = mine ? theme.onAccent : theme.accent;
                                    RiderMentions.highlight(text, messageText, mentionData, mentionColor);
                                    bubble.addView(text, new LinearLayout.LayoutParams(-2, -2));
                                    // Only incoming text gets the translation binding, using the
                                    // sender language stored with the message.
                                    if (!mine && messageText != null) RiderTranslate.bind(this.host, bubble, text, messageText,
                                            message.getString("senderLanguage"), message.getReference().getPath(),
                                            "directMessages/" + conversationId, textColor);
                                    this.host.addEditedMessageLabel(bubble, message);
                                    // Same reply flow as messageActions, but the TextView is also
                                    // passed to showMessageActions.
                                    View.OnLongClickListener textActions = v -> { this.host.showMessageActions(indexedMessage, () -> {
                                        replyTarget[0] = indexedMessage;
                                        replyBar.setText("↩ " + RiderUiValues.chatReplyPreview(indexedReply) + "   ✕");
                                        replyBar.setVisibility(View.VISIBLE);
                                        if (entryRef[0] != null) {
                                            entryRef[0].requestFocus();
                                            entryRef[0].post(() -> {
                                                InputMethodManager keyboard = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                if (keyboard != null) keyboard.showSoftInput(entryRef[0], InputMethodManager.SHOW_IMPLICIT);
                                            });
                                        }
                                    }, text); return true; };
                                    text.setOnLongClickListener(textActions);
                                }
                                // Swipe on the bubble to reply.
                                final String swipeMessageText = indexedReply;
                                // The swipe gesture reuses the same reply flow with the same
                                // preview text.
                                Runnable swipeReply = () -> {
                                    replyTarget[0] = indexedMessage;
                                    replyBar.setText("↩ " + RiderUiValues.chatReplyPreview(swipeMessageText) + "   ✕");
                                    replyBar.setVisibility(View.VISIBLE);
                                    if (entryRef[0] != null) {
                                        entryRef[0].requestFocus();
                                        entryRef[0].post(() -> {
                                            InputMethodManager keyboard = (InputMethodManager) this.host.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (keyboard != null) keyboard.showSoftInput(entryRef[0], InputMethodManager.SHOW_IMPLICIT);
                                        });
                                    }
                                };
                                this.host.enableMessageSwipeReply(bubble, swipeReply);
                                // Text bubbles also arm their last child.
                                if (!hasImage && bubble.getChildCount() > 0) {
                                    this.host.enableMessageSwipeReply(
                                            bubble.getChildAt(bubble.getChildCount() - 1), swipeReply);
                                }
                                // Reactions are bound to the message reference; startFrame and
                                // finishFrame around the loop keep animated cards across the
                                // rebuild.
                                reactions.bind(message.getReference(), bubble, hasImage);
                                }
                                // Reached for invite and call cards that carry no text. A long
                                // press opens the actions with no reply callback, on both the
                                // bubble and its first child.
                                if (messageText == null && !hasImage) {
                                    View.OnLongClickListener imageActions = v -> {
                                        this.host.showMessageActions(message, null);
                                        return true;
                                    };
                                    bubble.setOnLongClickListener(imageActions);
                                    bubble.getChildAt(0).setOnLongClickListener(imageActions);
                                }
                                if (createdAt != null) {
                                    String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(createdAt.toDate());
                                    TextView timeText = this.host.polishedText(time, 10, this.host.currentTheme().muted, false);
                                    timeText.setIncludeFontPadding(false);
                                    timeText.setPadding(0, 0, host.dp(2), 0);
                                    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.gravity = Gravity.END;
                                    // Only my latest outgoing message gets a receipt mark. It is
                                    // kept in liveOutgoingReceipt so that delivery and seen
                                    // snapshots can update it without a re-render.
                                    if (message.getId().equals(outgoingId)) {
                                        LinearLayout currentTime = new LinearLayout(this.host);
                                        currentTime.setGravity(Gravity.CENTER_VERTICAL);
                                        currentTime.addView(timeText);
                                        MessageReceiptMark receipt = new MessageReceiptMark(this.host, this.host.currentTheme().accent);
                                        LinearLayout.LayoutParams receiptParams = new LinearLayout.LayoutParams(host.dp(13), host.dp(13));
                                        receiptParams.setMarginStart(host.dp(3)); currentTime.addView(receipt, receiptParams);
                                        bubble.addView(currentTime, tp);
                                        liveOutgoingReceipt[0] = receipt;
                                    } else bubble.addView(timeText, tp);
                                }
                            }
                            reactions.finishFrame();
                            // Applies the current peer watermarks to the mark just created, since
                            // no peer snapshot may arrive soon.
                            updateOutgoingReceipt.run();
                            // Runs after the new rows are laid out.
                            scrollView.post(() -> {
                            if (!host.onScreen(screenVersion)) return;
                            // A target found in the rows is scrolled to, flashed and cleared. If
                            // it is missing and this snapshot came from the server, it is cleared
                            // and fetched from the server for a dialog. If it is missing from a
                            // cache snapshot, it stays pending for the next snapshot.
                            String wantedId = pendingTargetId[0];
                            if (wantedId != null) {
                                View targetRow = messageRows.get(wantedId);
                                if (targetRow != null) {
                                    pendingTargetId[0] = null;
                                    scrollView.scrollTo(0, Math.max(0, targetRow.getTop() - host.dp(24)));
                                    targetRow.setAlpha(0.5f);
                                    targetRow.animate().alpha(1f).setDuration(350).start();
                                } else if (!snapshot.getMetadata().isFromCache()) {
                                    pendingTargetId[0] = null;
                                    conversationRef.collection("messages").document(wantedId)
                                            .get(OracleDatabase.Source.SERVER)
                                            .addOnSuccessListener(target -> {
                                                    if (host.onScreen(screenVersion) && target.exists()) {
                                                        RiderStyle.show(RiderStyle.dialog(host)
                                                            .setTitle(RiderLanguage.t("Bahsedilen mesaj"))
                                                            .setMessage(target.getString("text"))
                                                            .setPositiveButton(RiderLanguage.t("Tamam"), null).create());
                                                    }
                                            });
                                }
                            }
                            // Restores the earlier scroll position unless this pass just jumped to
                            // a target row.
                            if (wantedId == null || messageRows.get(wantedId) == null)
                                scrollView.restoreAfterRender(nearBottom, beforeY);
                            // Only server-confirmed state may touch read receipts.
                            if (snapshot.getMetadata().isFromCache()) return;
                            // Newest first: the first incoming, timestamped message without
                            // pending writes sets the read watermark, and the loop stops there.
                            // Its id becomes the delivery candidate only if it passes the
                            // messageId check.
                            for (OracleDatabase.DocumentSnapshot message : messages) {
                                Timestamp createdAt = message.getTimestamp("createdAt");
                                if (createdAt == null || message.getMetadata().hasPendingWrites()
                                        || !peerUid.equals(message.getString("senderUid"))) continue;
                                readableThrough[0] = createdAt;
                                visibleIncomingId[0] = DirectMessageReceipts.messageId(message.getId())
                                        ? message.getId() : null;
                                if (host.screenState.markVisibleDirectMessagesRead != null)
                                    host.screenState.markVisibleDirectMessagesRead.run();
                                break;
                            }
                            });
            }));
    
            // Handed to observeScreen together with directMedia.leave; the connect call in between
            // uses the same uid, peer and conversation.
            this.host.observeScreen(reactions::close);
            host.directMedia.connect(uid, peerUid, conversationId);
            this.host.observeScreen(host.directMedia::leave);
            LinearLayout composer = new LinearLayout(this.host); composer.setOrientation(LinearLayout.HORIZONTAL); composer.setGravity(Gravity.CENTER_VERTICAL);
            composer.setPadding(host.dp(9), host.dp(5), host.dp(5), host.dp(5));
            composer.setBackground(RiderStyle.outlined(this.host, this.host.currentTheme().surface, 22));
            android.widget.EditText entry = new android.widget.EditText(this.host); entryRef[0] = entry; entry.setHint(RiderLanguage.t("Mesaj yaz…"));
            entry.setTextColor(this.host.currentTheme().ink); entry.setPadding(host.dp(4), host.dp(7), host.dp(4), host.dp(7));
            entry.setHintTextColor(this.host.currentTheme().muted); entry.setTextSize(15); entry.setMaxLines(4); entry.setBackgroundColor(Color.TRANSPARENT);
            entry.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Drafts are kept per signed-in user and conversation; a restored draft places the
            // cursor at its end.
            String draftKey = uid + ":dm:" + conversationId;
            String restoredDraft = RiderDrafts.load(this.host, draftKey);
            if (!restoredDraft.isEmpty()) {
                entry.setText(restoredDraft);
                entry.setSelection(restoredDraft.length());
            }
            // Time of the last typing write; 0 means no typing document is in effect, so clearing
            // the text deletes the document only once.
            long[] lastTypingW = {0};
            entry.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // The local dots show while non-blank text is present and hide 3 s after the last
                // change. Writes to the peer are throttled to one per 2000 ms, each with until set
                // to now + 3000: keystrokes at 0, 1500 and 2100 ms write at 0 and 2100, with until
                // at 3000 and 5100.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!host.onScreen(screenVersion) || !uid.equals(host.myUid())) return;
                    String written = s == null ? "" : s.toString().trim();
                    typingHandler.removeCallbacks(hideMyTyping);
                    myTyping.show(!written.isEmpty());
                    updateIndicators[0].run();
                    if (!written.isEmpty()) typingHandler.postDelayed(hideMyTyping, 3000);
                    if (written.isEmpty()) {
                        if (lastTypingW[0] != 0) {
                            lastTypingW[0] = 0;
                            conversationRef.collection("typingStates").document(uid).delete();
                        }
                        return;
                    }
                    long nowMs = System.currentTimeMillis();
                    if (nowMs - lastTypingW[0] >= 2000) {
                        lastTypingW[0] = nowMs;
                        Map<String, Object> typingData = new HashMap<>();
                        typingData.put("until", new com.google.firebase.Timestamp(new java.util.Date(nowMs + 3000)));
                        conversationRef.collection("typingStates").document(uid).set(typingData);
                    }
                }
                @Override public void afterTextChanged(android.text.Editable s) {
                    // Saved after every change, including an empty text, so a cleared entry also
                    // clears the stored draft.
                    RiderDrafts.save(RiderDirectChatScreen.this.host, draftKey, s == null ? "" : s.toString());
                }
            });
            // Mention suggestions attach to the entry; addTo later copies the chosen mentions into
            // the outgoing message map.
            RiderMentions mentionInput = new RiderMentions(entry, ui, "directMessages/" + conversationId + "/messages");
            android.widget.FrameLayout entryFrame = new android.widget.FrameLayout(this.host);
            entryFrame.setMinimumHeight(host.dp(44));
            entryFrame.addView(entry, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL));
            composer.addView(entryFrame, new LinearLayout.LayoutParams(0, -2, 1));
            // Voice draft row, filled by the microphone binding.
            LinearLayout voiceReview = new LinearLayout(this.host);
            voiceReview.setGravity(Gravity.CENTER_VERTICAL);
            voiceReview.setVisibility(View.GONE);
            ui.addView(voiceReview, new LinearLayout.LayoutParams(-1, -2));
            // Attachment button opens a panel with poll and location actions.
            View attach = RiderPanels.iconButton(this.host, 49, "Ekle", this.host.currentTheme().control,
                    this.host.currentTheme().ink, () -> {
                    // The menu is built anew on each tap; each row dismisses it before starting
                    // its own flow.
                    Dialog menu = new Dialog(this.host); menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout menuUi = RiderPanels.panel(this.host, "Ekle", menu::dismiss);
                    LinearLayout items = this.host.column(4, 2); items.setBackground(RiderStyle.outlined(this.host, this.host.currentTheme().surface, 16));
                    items.addView(RiderPanels.row(this.host, 41, "Anket Oluştur", "Sohbete oylama sorusu gönder", false, true, () -> {
                        menu.dismiss(); RiderGroupPolls.openCreator(this.host, null, conversationId);
                    })); RiderPanels.divider(this.host, items);
                    items.addView(RiderPanels.row(this.host, 60, "Konum Gönder", "Haritadan konum paylaş", false, true, () -> {
                        menu.dismiss();
                        // The location message uses the same senderUid, type, text and server
                        // createdAt fields as other messages. The penalty check runs after a place
                        // is picked, and a notification goes out only once the write succeeds.
                        RiderLocationShare.start(this.host, (lat, lng) -> {
                            if (RiderPenalties.block(this.host, "message")) return;
                            Map<String, Object> locationMessage = new HashMap<>();
                            locationMessage.put("senderUid", uid); locationMessage.put("type", "location");
                            locationMessage.put("lat", lat); locationMessage.put("lng", lng);
                            locationMessage.put("text", "📍 Konum");
                            locationMessage.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
                            conversationRef.collection("messages").add(locationMessage)
                                    .addOnSuccessListener(ref -> RiderNotifications.dispatch("message", ref.getId(), conversationId, null))
                                    .addOnFailureListener(e -> this.host.message("Konum gönderilemedi: " + this.host.errorText(e)));
                        });
                    }));
                    menuUi.addView(items, new LinearLayout.LayoutParams(-1, -2));
                    RiderPanels.showPanel(this.host, menu, menuUi);
            });
            LinearLayout.LayoutParams attachParams = new LinearLayout.LayoutParams(host.dp(36), host.dp(36));
            // Inserted at index 0 so the attach button sits before the entry frame added earlier.
            attachParams.setMarginEnd(host.dp(6)); composer.addView(attach, 0, attachParams);
            android.widget.ImageButton camera = this.host.directComposerIcon(
                    R.drawable.ic_dm_camera, "Fotoğraf gönder");
            camera.setOnClickListener(v -> this.host.directMedia.showPhotoChoices(uid, peerUid, conversationId));
            composer.addView(camera, new LinearLayout.LayoutParams(host.dp(36), host.dp(40)));
            android.widget.ImageButton vMic = this.host.directComposerIcon(
                    R.drawable.ic_dm_microphone, "Sesli mesaj kaydet");
            // The microphone binding gets the entry, its frame and the hidden review row, which it
            // fills while a voice draft exists.
            host.directMedia.bindMicrophone(vMic, entry, entryFrame, voiceReview,
                    uid, peerUid, conversationId);
            composer.addView(vMic, new LinearLayout.LayoutParams(host.dp(36), host.dp(40)));
            // Blocks a second send until the current write completes, whether it succeeds or
            // fails.
            final boolean[] sending = {false};
            int blue = this.host.currentTheme().accent;
            int onBlue = this.host.currentTheme().onAccent;
            // Text is trimmed before the length check: whitespace only, or 1001 characters after
            // trimming, is refused with the same 1 to 1000 notice.
            Runnable send = () -> {
                    if (sending[0] || RiderPenalties.block(this.host, "message")) return;
                    String text = entry.getText().toString().trim();
                    if (text.isEmpty() || text.length() > 1000) { this.host.message("Mesaj 1-1000 karakter olmalı."); return; }
                    Map<String, Object> message = new HashMap<>(); message.put("senderUid", uid); message.put("text", text);
                    // Lets the peer translate our text.
                    message.put("senderLanguage", RiderLanguage.writing());
                    message.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
                    // The reply target is captured at send time, so success clears it only if the
                    // user has not picked a different one meanwhile.
                    OracleDatabase.DocumentSnapshot currentReplyTarget = replyTarget[0];
                    if (currentReplyTarget != null) {
                        message.put("replyToId", currentReplyTarget.getId());
                        message.put("replySenderUid", currentReplyTarget.getString("senderUid"));
                    }
                    mentionInput.addTo(message);
                    sending[0] = true;
                    this.host.database().collection("directMessages").document(conversationId).collection("messages").add(message)
                            .addOnSuccessListener(messageReference -> {
                                    // After a send the typing document is deleted and the throttle
                                    // reset, so the next keystroke writes a fresh typing state at
                                    // once.
                                    lastTypingW[0] = 0;
                                    conversationRef.collection("typingStates").document(uid).delete();
                                    // The entry is cleared only if it still holds the sent text;
                                    // anything typed during the write is kept.
                                    if (text.equals(entry.getText().toString().trim())) entry.setText("");
                                    if (replyTarget[0] == currentReplyTarget) { replyTarget[0] = null; replyBar.setVisibility(View.GONE); }
                                    RiderMentions.dispatch("directMessages/" + conversationId + "/messages",
                                            messageReference.getId(), message,
                                            () -> RiderNotifications.dispatch("message", messageReference.getId(), conversationId, null));
                                    // Arms undo for the new message; the render pass and the seen
                                    // listener may withdraw it before the timer does.
                                    undoMessageRef[0] = messageReference;
                                    // The server's snapshot of this message may have come first.
                                    undoSentAt[0] = messageReference.getId().equals(liveOutgoingId[0]) ? liveOutgoingAt[0] : null;
                                    undoUntil[0] = SystemClock.elapsedRealtime() + 4_000;
                                    undo.setVisibility(View.VISIBLE);
                                    // The timer hides undo only if the reference is still this
                                    // message, so an older timer cannot hide the undo of a newer
                                    // send.
                                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                        if (undoMessageRef[0] == messageReference) {
                                            undoMessageRef[0] = null;
                                            undo.setVisibility(View.GONE);
                                        }
                                    }, 4_000);
                            })
                            .addOnFailureListener(e -> this.host.message(this.host.errorText(e)))
                            .addOnCompleteListener(task -> sending[0] = false);
            };
            View sendButton = RiderPanels.iconButton(this.host, 22, "Mesaj gönder", blue, onBlue, send);
            composer.addView(sendButton, new LinearLayout.LayoutParams(host.dp(45), host.dp(44))); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = host.dp(8); ui.addView(composer, cp);
    
            // Asks the account API whether the peer was deleted. Any failure or a false answer
            // leaves the chat unchanged.
            JSONObject body = SocialApi.data("peer", peerUid);
            RiderAccountApi.request("deleted-peer", body, (response, failure) -> {
                    if (!host.onScreen(screenVersion) || !uid.equals(host.myUid())
                            || failure != null || response == null || !response.optBoolean("deleted")) return;
                    // A deleted peer turns the chat read-only: the title and avatar switch to the
                    // deleted label and the call actions, composer, voice review and reply bar are
                    // hidden. Direct media is left, and a notice is appended at the bottom.
                    peerAccountDeleted[0] = true;
                    friendName.setText(RiderLanguage.t("Silinmiş Kullanıcı"));
                    friendName.setOnClickListener(null);
                    smallPhoto.setImageDrawable(null);
                    this.host.setFriendAvatarPlaceholder(smallPhoto, "Silinmiş Kullanıcı");
                    actions.setVisibility(View.GONE);                    composer.setVisibility(View.GONE);
                    voiceReview.setVisibility(View.GONE);
                    replyBar.setVisibility(View.GONE);                    host.directMedia.leave();                    ui.addView(this.host.polishedText(RiderLanguage.t("Bu hesap silinmiş. Sohbet geçmişi yalnızca okunabilir."), 13, this.host.currentTheme().muted, false));
            });

            if (popup != null) {
                Dialog dialog = popup;
                // Ignored if another popup has already replaced this one. Otherwise it clears the
                // host reference, flushes read marks and leaves direct media before any
                // navigation.
                dialog.setOnDismissListener(ignored -> {
                    if (this.host.riderChatDialog != dialog) return;
                    this.host.riderChatDialog = null; host.flushReadMarks();
                    host.directMedia.leave();
                    // Return to the room the chat was opened from, unless the user
                    // navigated somewhere else first.
                    if (this.host.riderMode && host.onScreen(screenVersion) && uid.equals(host.myUid())) {
                        // No room to return to: show the rider tab.
                        if (sourceRoomId != null && sourceRoomName != null) {
                            this.host.displayRoom(sourceRoomId, sourceRoomName);
                        } else this.host.showRiderTab();
                    }
                });
                RiderPanels.showChatPanel(this.host, dialog, ui);
                // Regaining focus, for instance after another dialog closes, marks the visible
                // messages read; the posted run below covers the first showing.
                ui.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
                    if (hasFocus && dialog.isShowing() && host.onScreen(screenVersion)
                            && host.screenState.markVisibleDirectMessagesRead != null)
                        host.screenState.markVisibleDirectMessagesRead.run();
                });
                ui.post(() -> {
                    if (dialog.isShowing() && host.onScreen(screenVersion)
                            && host.screenState.markVisibleDirectMessagesRead != null)
                        host.screenState.markVisibleDirectMessagesRead.run();
                });
            }
    }

    /**
     * Shows a rejoin button when the user's recorded private call with this peer is accepted,
     * started under 4 hours ago and no private call is active. attach resolves the call id from
     * call history and keeps one listener on that call document.
     */
    void addPrivateRejoin(LinearLayout bar, String currentUid, String peerUid, int screenVersion) {
        // The no-op action is only a placeholder; the real click handler is set below.
        android.widget.Button button = host.rejoinButton(() -> {});
        button.setVisibility(View.GONE);
        bar.addView(button, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        String[] observedId = {null};
        OracleDatabase.ListenerRegistration[] callRegistration = {null};
        boolean[] callOpen = {false};
        // Visible only while the call is open and no private call is running in this process.
        Runnable updateVisibility = () -> button.setVisibility(!callOpen[0]
                || PrivateCallService.activeCallId() != null ? View.GONE : View.VISIBLE);
        Runnable attach = () -> {
            String callId = RiderCallHistory.joined(host, currentUid, "private", peerUid);
            // The same call id only refreshes visibility, which avoids re-subscribing on every
            // history update; a new id swaps the listener and resets state.
            if (Objects.equals(observedId[0], callId)) { updateVisibility.run(); return; }
            if (callRegistration[0] != null) callRegistration[0].remove();
            callRegistration[0] = null; observedId[0] = callId; callOpen[0] = false;
            button.setEnabled(true); updateVisibility.run(); if (callId == null) return;
            callRegistration[0] = host.database().collection("privateCalls").document(callId)
                .addSnapshotListener((document, error) -> {
                    if (!host.onScreen(screenVersion) || !callId.equals(observedId[0])) return;
                    // An open call needs status accepted and a createdAt within 14,400,000 ms (4
                    // hours): created 3 h 59 min ago it counts as open, created 4 h 1 min ago it
                    // does not. Errors count as closed.
                    callOpen[0] = error == null && document != null
                        && "accepted".equals(document.getString("status"))
                        && document.getDate("createdAt") != null
                        && System.currentTimeMillis() - document.getDate("createdAt").getTime()
                        < 4 * 60 * 60 * 1000L;
                    updateVisibility.run();
                });
        };
        // The click rechecks that a call is observed and open, and refuses while any call or voice
        // room is active. The button stays disabled while the server is asked whether the call can
        // resume.
        button.setOnClickListener(v -> {
            String callId = observedId[0];
            if (callId == null || !callOpen[0]) return;
            if (PrivateCallService.activeCallId() != null
                    || RiderChatApplication.hasActiveVoiceRoom()) {
                host.message("Önce devam eden görüşmenden ayrıl.");
                return;
            }
            button.setEnabled(false);
            // An inactive answer hides the button and reports the end of the call; an active one
            // starts CallActivity in rejoin mode for that call id.
            SocialApi.request("privateResume", SocialApi.data("callId", callId), response -> {
                if (!host.onScreen(screenVersion) || !callId.equals(observedId[0])) return;
                button.setEnabled(true);
                if (!response.optBoolean("active")) {
                    callOpen[0] = false;
                    updateVisibility.run();
                    host.message("Bu görüşme sona erdi.");
                    return;
                }
                host.startActivity(new android.content.Intent(host,
                    CallActivity.class)
                    .putExtra("callId", callId).putExtra("rejoin", true));
            }, error -> {
                if (!host.onScreen(screenVersion)) return;
                button.setEnabled(true); host.message(error);
            });
        });
        // Published so other code can refresh the shortcut. History changes also rerun attach, and
        // teardown removes the call listener; the initial run resolves the current state.
        host.screenState.refreshCallShortcut = attach;
        host.observeScreen(RiderCallHistory.observe(host, currentUid, "private", peerUid, attach));
        host.observeScreen(() -> { if (callRegistration[0] != null) callRegistration[0].remove(); });
        attach.run();
    }

    /**
     * Gives the message avatar its own drawable instance built from the header's constant state,
     * so both views do not share one drawable's bounds and state. Nothing changes when the
     * drawable has no constant state.
     */
    void useDirectPeerPhoto(ImageView messageAvatar, ImageView headerAvatar) {
        android.graphics.drawable.Drawable.ConstantState state =
                headerAvatar.getDrawable().getConstantState();
        if (state != null) messageAvatar.setImageDrawable(state.newDrawable(host.getResources()));
    }

    /**
     * Builds a vertical bubble. borderless leaves media without padding or background, outgoing
     * picks colour and corner shape, and friendUid selects a per-pair colour.
     */
    LinearLayout directBubble(int maximumWidth, boolean borderless, boolean outgoing, String friendUid) {
            // Clamp the bubble's width to maximumWidth unless the parent sets an exact width.
            LinearLayout bubble = new LinearLayout(this.host) {
                    @Override protected void onMeasure(int widthSpec, int heightSpec) {
                        // Exact widths pass through unchanged. Otherwise the width becomes AT_MOST
                        // the smaller of the limit and the parent's size, so a parent offering 900
                        // px with a limit of 810 is measured at most 810; an unspecified spec gets
                        // the limit alone.
                        if (android.view.View.MeasureSpec.getMode(widthSpec)
                                != android.view.View.MeasureSpec.EXACTLY) {
                            int limit = android.view.View.MeasureSpec.getMode(widthSpec)
                                    == android.view.View.MeasureSpec.UNSPECIFIED
                                    ? maximumWidth
                                    : Math.min(maximumWidth, android.view.View.MeasureSpec.getSize(widthSpec));
                            widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(limit,
                                    android.view.View.MeasureSpec.AT_MOST);
                        }
                        super.onMeasure(widthSpec, heightSpec);
                    }
            };
            bubble.setOrientation(LinearLayout.VERTICAL);
            if (!borderless) {
                    bubble.setPadding(host.dp(13), host.dp(8), host.dp(13), host.dp(8));
                    float round = host.dp(18), sharpCorner = host.dp(5);
                    android.content.SharedPreferences preferences = host.getSharedPreferences("riderchat_chat_colors", Activity.MODE_PRIVATE);
                    // The tone is read per signed-in user and friend, defaulting to the accent,
                    // then blended into the surface colour at 30% in dark themes and 20% in light
                    // ones.
                    int sentTone = preferences.getInt(host.myUid() + ":" + friendUid, host.currentTheme().accent);
                    int mine = RiderUiValues.blend(host.currentTheme().surface, sentTone,
                            host.currentTheme().dark ? 0.30f : 0.20f);
                    // Incoming bubbles use one fixed colour per theme darkness and ignore the
                    // per-pair tone.
                    int theirs = host.currentTheme().dark ? 0xFF2C2C2E : 0xFFE9E9EB;
                    android.graphics.drawable.GradientDrawable drawable = host.polishedBackground(outgoing ? mine : theirs, outgoing ? mine : theirs, 18);
                    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so outgoing
                    // bubbles get the sharp corner at bottom-right and incoming ones at
                    // bottom-left.
                    drawable.setCornerRadii(new float[]{round, round, round, round, outgoing ? sharpCorner : round, outgoing ? sharpCorner : round, outgoing ? round : sharpCorner, outgoing ? round : sharpCorner});
                    bubble.setBackground(drawable);
            }
            return bubble;
    }

}
