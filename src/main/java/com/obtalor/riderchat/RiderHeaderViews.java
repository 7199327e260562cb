/*
 * Builds header rows for app screens and for chat messages, and tints the names and bubbles of
 * senders who have an active premium style. brandHeader lays out the logo, the coloured app name,
 * and then either a rider-mode button or a notification bell whose badge is fed by two
 * pending-count sources, followed by an optional right-hand view. pageHeader builds on brandHeader
 * by stripping the logo and swapping the labels for one title. Sender headers share photo fetch
 * tasks through a cache the caller passes in. Premium style lookups are cached per uid, sent once
 * per uid through a pending set, and delivered to queued waiters. Every async callback compares
 * the session ticket and screen version captured at build time before it touches views.
 */
package com.obtalor.riderchat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class RiderHeaderViews {
    private final MainActivity host;

    // Access-ordered cache of premium styles per sender uid, capped at 256 entries.
    private final Map<String, String> messagePremiumStyles
            = new LinkedHashMap<String, String>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 256;
        }
    };
    /**
     * Holds the uids whose premium profile request is in flight, so several labels for one sender
     * share a single request.
     */
    private final Set<String> pendingMessagePremiumStyles = new HashSet<>();
    /**
     * Holds the callbacks queued per uid until that uid's response arrives; the response removes
     * the list and runs every callback in it.
     */
    private final Map<String, List<Consumer<String>>> premiumStyleWaiters = new HashMap<>();

    RiderHeaderViews(MainActivity host) {
        this.host = host;
    }

    void clearSession() {
        messagePremiumStyles.clear();
        pendingMessagePremiumStyles.clear();
        premiumStyleWaiters.clear();
    }

    /**
     * Drops only the queued callbacks. Cached styles and pending marks survive, so a new label for
     * a uid whose request is still in flight queues a fresh waiter without sending a second
     * request.
     */
    void clearScreen() {
        premiumStyleWaiters.clear();
    }

    /**
     * Works only because brandHeader adds the logo first and the labels column second. After index
     * 0 is removed, the labels sit at index 0, and the cast depends on that order.
     */
    LinearLayout pageHeader(String title, View right) {
        LinearLayout header = brandHeader(null, right);
        header.removeViewAt(0);
        LinearLayout labels = (LinearLayout) header.getChildAt(0);
        labels.removeAllViews();
        labels.setPadding(0, 0, host.dp(6), 0);
        labels.addView(host.polishedText(
                com.obtalor.riderchat.RiderLanguage.t(title), 19, host.theme.ink, true));
        return header;
    }

    LinearLayout brandHeader(String subtitle, View right) {
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(host.dp(2), 0, host.dp(2), host.dp(4));
        ImageView logo = new ImageView(host);
        logo.setImageResource(R.drawable.ic_launcher);
        host.roundBrandLogo(logo);
        header.addView(logo, new LinearLayout.LayoutParams(host.dp(36), host.dp(36)));
        LinearLayout labels = host.column(0, 1);
        labels.setPadding(host.dp(9), 0, host.dp(7), 0);
        TextView appName = host.polishedText("", 19, host.theme.ink, true);
        SpannableString name = new SpannableString("RiderChat");
        // "RiderChat" has nine characters, so span 5 to 9 colours only "Chat" with the accent and
        // leaves "Rider" in ink.
        name.setSpan(new ForegroundColorSpan(host.theme.accent), 5, 9, 0);
        appName.setText(name);
        labels.addView(appName);
        // Adds the subtitle only when it is non-null and differs from the app name already shown.
        if (subtitle != null && !"RiderChat".equals(subtitle)) labels.addView(host.polishedText(subtitle, 11, host.theme.muted, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Rider mode builds no bell, so the controller's badge reference is cleared and the method
        // returns early. The right view and the pending-count queries are then skipped.
        if (host.riderMode) {
            host.socialNoticeController.visibleNotificationBadge = null;
            View riderActions = RiderPanels.iconButton(host, 23, "Rider Modu", host.theme.green,
                    RiderRoomAppearance.contrast(host.theme.green), host::riderModeMenu);
            header.addView(riderActions, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
            return header;
        }
        RiderNavIcon bell = new RiderNavIcon(host, 5, host.theme.accent);
        RiderPenalties.bindBell(host, bell);
        bell.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
        bell.setBackground(RiderStyle.rounded(host, host.theme.surface, 14));
        bell.setContentDescription(com.obtalor.riderchat.RiderLanguage.t("Bildirimler"));
        bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        bell.setOnClickListener(bellView -> host.showNotificationChoices());
        LinearLayout.LayoutParams bellParams = new LinearLayout.LayoutParams(host.dp(39), host.dp(40));
        bellParams.setMarginEnd(host.dp(6));
        FrameLayout bellWrap = new FrameLayout(host);
        bellWrap.addView(bell, new FrameLayout.LayoutParams(host.dp(39), host.dp(40)));
        TextView badge = host.polishedText("", 10, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(host.dp(3), 0, host.dp(3), 0);
        badge.setMinWidth(host.dp(16));
        badge.setMinHeight(host.dp(16));
        badge.setBackground(RiderStyle.rounded(host, 0xffe53935, 10));
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        bellWrap.addView(badge, badgeParams);
        host.socialNoticeController.visibleNotificationBadge = badge;
        header.addView(bellWrap, bellParams);
        String selfUid = host.myUid();
        if (selfUid != null) {
            // The screen version and session ticket are captured now, so results that arrive after
            // a screen change or a new session are ignored.
            int attachedScreen = host.screenVersion;
            long attachedSession = host.socialTicket();
            // Each snapshot replaces the friend count with the number of pending incoming
            // requests; for example, three pending documents set it to 3. An error or a null
            // snapshot keeps the previous count.
            host.observeScreen(host.database().collection("friendRequests").document(selfUid).collection("incoming")
                    .whereEqualTo("status", "pending").addSnapshotListener((docs, error) -> {
                        if (!host.socialCurrent(selfUid, attachedSession) || !host.onScreen(attachedScreen)
                                || error != null || docs == null) return;
                        host.socialNoticeController.pendingFriendNoticeCount = docs.size();
                        host.updateHeaderNoticeBadge();
                    }));
            // A negative count marks a failed lookup and is ignored.
            RiderMessageRequests.pendingCount(count -> {
                if (!host.socialCurrent(selfUid, attachedSession) || !host.onScreen(attachedScreen) || count < 0) return;
                host.socialNoticeController.pendingMessageNoticeCount = count;
                host.updateHeaderNoticeBadge();
            });
        }
        if (right != null) {
            // Only a TextView gets the rounded surface background; any other view keeps its own.
            if (right instanceof TextView) right.setBackground(RiderStyle.rounded(host, host.theme.surface, 14));
            header.addView(right, new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        }
        return header;
    }

    View profileHeaderAction() {
        ImageView myAvatar = host.profileAvatar(42);
        myAvatar.setContentDescription(com.obtalor.riderchat.RiderLanguage.t("Profilim"));
        String selfUid = host.myUid();
        // With no signed-in uid the bare avatar is returned; otherwise it is wrapped with a status
        // indicator that opens the user's own profile.
        return selfUid == null ? myAvatar
                : host.statusAvatar(myAvatar, 34, selfUid, host.username, host::showMyProfile);
    }

    /**
     * senderPhotoRequests is keyed by sender uid and shared across headers, so every header for
     * one sender reuses a single fetch-and-decode task.
     */
    View globalSenderHeader(String uid, String title, int attachedScreen,
                            android.util.LruCache<String, Task<Bitmap>> senderPhotoRequests,
                            View decoratedBubble) {
        String attachedUid = host.myUid();
        long attachedSession = host.socialTicket();
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(host);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 12));
        avatar.setClipToOutline(true);
        host.setFriendAvatarPlaceholder(avatar, title);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(host.dp(31), host.dp(31));
        avatarParams.setMarginEnd(host.dp(7));
        FrameLayout avatarStack = new FrameLayout(host);
        avatarStack.setClipChildren(false);
        View avatarView = host.statusAvatar(avatar, 24, uid, title, () -> host.showMemberProfile(uid));
        avatarStack.addView(avatarView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(avatarStack, avatarParams);
        TextView senderName = host.polishedText(title, 17, host.theme.accent, true);
        row.addView(senderName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        premiumSenderDecoration(uid, title, senderName, decoratedBubble, attachedScreen);
        com.obtalor.riderchat.RiderProAccess.chatLabel(host, uid, senderName);
        row.setOnClickListener(clicked -> host.showMemberProfile(uid));
        row.setContentDescription(title + com.obtalor.riderchat.RiderLanguage.t(" profilini a\u00e7"));
        Task<Bitmap> thumbnail = senderPhotoRequests.get(uid);
        if (thumbnail == null) {
            // The cached task is the chained one that yields the decoded Bitmap, not the raw
            // profile fetch.
            thumbnail = host.database().collection("publicProfiles").document(uid).getForDisplay()
                    .onSuccessTask(profile -> Tasks.forResult(
                            RiderAvatarThumbnails.decodeProfileThumbnail(profile.getString("photoBase64"))));
            senderPhotoRequests.put(uid, thumbnail);
            Task<Bitmap> request = thumbnail;
            thumbnail.addOnFailureListener(failure -> {
                // A failed fetch is dropped from the cache so the next header requests it again.
                if (senderPhotoRequests.get(uid) == request) senderPhotoRequests.remove(uid);
            });
        }
        // The listener is attached for new and cached tasks alike, and a task that has already
        // completed delivers at once. A null bitmap keeps the placeholder.
        thumbnail.addOnSuccessListener(bitmap -> {
            if (bitmap != null && host.socialCurrent(attachedUid, attachedSession)
                    && host.onScreen(attachedScreen)) avatar.setImageBitmap(bitmap);
        });
        return row;
    }

    void premiumSenderDecoration(String uid, String name, TextView label,
                                 View messageBubble, int attachedScreen) {
        premiumSenderDecoration(uid, name, label, messageBubble, null, attachedScreen);
    }

    void premiumSenderDecoration(String uid, String name, TextView label,
                                 View messageBubble, View crown, int attachedScreen) {
        // Nothing is decorated in rider mode or for a missing uid.
        if (host.riderMode || uid == null || uid.isEmpty()) return;
        String attachedUid = host.myUid();
        long attachedSession = host.socialTicket();
        if (!host.socialCurrent(attachedUid, attachedSession)) return;
        // Posting to the label's queue can run much later, so session, screen, window attachment
        // and style are all checked again there. An empty style means the sender is not premium,
        // and nothing changes.
        Consumer<String> apply = style -> label.post(() -> {
            if (!host.socialCurrent(attachedUid, attachedSession)
                    || !host.onScreen(attachedScreen)
                    || !label.isAttachedToWindow()
                    || style == null
                    || style.isEmpty()) return;
            com.obtalor.riderchat.RiderProAccess.decorateChatLabel(host, label);
            label.setTextColor(host.theme.accent);
            if (crown != null) crown.setVisibility(View.GONE);
            if (messageBubble != null) {
                // In a dark theme palette[0] is blended into the surface at 22%; in a light theme
                // palette[1] is blended at 12%.
                int[] palette = RiderGemArtwork.palette(style);
                int bubble = host.theme.dark
                        ? com.obtalor.riderchat.RiderUiValues.blend(host.theme.surface, palette[0], 0.22f)
                        : com.obtalor.riderchat.RiderUiValues.blend(host.theme.surface, palette[1], 0.12f);
                messageBubble.setBackground(host.polishedBackground(bubble, bubble, 16));
            }
        });
        // Cached values include "" for non-premium senders, so known non-premium uids are also
        // answered without a request. The get also counts as an access for the LRU order.
        if (messagePremiumStyles.containsKey(uid)) {
            apply.accept(messagePremiumStyles.get(uid));
            return;
        }
        // The waiter is queued before the pending check, so callers who arrive while a request is
        // in flight are still served. Only the first caller for a uid sends the request.
        premiumStyleWaiters.computeIfAbsent(uid, key -> new ArrayList<>()).add(apply);
        if (!pendingMessagePremiumStyles.add(uid)) return;
        RiderPremiumApi.profileRequest(
                com.obtalor.riderchat.RiderPremiumProfile.getUser(uid),
                (data, error) -> {
                    // Responses that belong to an earlier session are discarded.
                    if (!host.socialCurrent(attachedUid, attachedSession)) return;
                    pendingMessagePremiumStyles.remove(uid);
                    // The style is "" unless the profile is active; an active profile without a
                    // style defaults to "rider".
                    String style = error == null && data != null && data.optBoolean("active")
                            ? data.optString("style", "rider") : "";
                    // Only successful responses are cached. On an error the waiters receive "" but
                    // the uid stays uncached, so a later label retries.
                    if (error == null && data != null) messagePremiumStyles.put(uid, style);
                    List<Consumer<String>> waiters = premiumStyleWaiters.remove(uid);
                    if (waiters != null) for (Consumer<String> waiter : waiters) waiter.accept(style);
                });
    }
}
