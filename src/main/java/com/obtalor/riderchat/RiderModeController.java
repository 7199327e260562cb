/*
 * Switches the app into and out of rider mode, builds its confirmation dialog, two-tab strip and
 * sound switches, and opens a peer profile sheet on top of MainActivity. It writes the host's
 * riderMode flag and keeps the persisted state in RiderModeSettings. riderTab remembers the last
 * tab so that showRiderTab can redraw it. openRiderPeer chains a profile fetch with friendship and
 * block lookups, and rechecks after each async step that the screen and the signed-in user are
 * unchanged.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Tasks;

import java.util.Objects;

final class RiderModeController {
    private final MainActivity host;
    /**
     * 0 means Rooms and 1 means Friends. It is reset to 0 on entry and exit, and addRiderTabs
     * overwrites it each time the strip is built.
     */
    private int riderTab;

    RiderModeController(MainActivity host) {
        this.host = host;
    }

    boolean isRoomsTab() {
        return riderTab == 0;
    }

    void confirmRiderMode() {
        // Returns early when rider mode is already on or nobody is signed in, so repeated taps do
        // not stack dialogs.
        if (host.riderMode || host.myUid() == null) return;
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Rider Modu Aç", dialog::dismiss);
        panel.addView(host.polishedText(RiderLanguage.t("Rider Modu açılacaktır. Onaylıyor musunuz?"), 15, host.theme.ink, false));
        LinearLayout buttons = new LinearLayout(host);
        buttons.addView(host.polishedButton(RiderLanguage.t("Vazgeç"), host.theme.control, host.theme.control, host.theme.ink, dialog::dismiss),
                new LinearLayout.LayoutParams(0, host.dp(48), 1f));
        LinearLayout.LayoutParams accept = new LinearLayout.LayoutParams(0, host.dp(48), 1f);
        accept.setMarginStart(host.dp(8));
        buttons.addView(host.polishedButton(RiderLanguage.t("Onayla"), host.theme.accent, host.theme.accent, host.theme.onAccent, () -> {
            dialog.dismiss();
            // The uid is checked again because the user may sign out while the dialog is open. A
            // blocked account leaves rider mode off.
            if (host.myUid() == null || RiderPenalties.accountBlocked()) return;
            // Persists the owner and switch defaults before the in-memory flag is set. Then social
            // notifications, audio, direct media, notes, statuses, premium sessions and pending
            // friend-request popups are all shut down, so none of them keeps running inside rider
            // mode.
            RiderModeSettings.enter(host, host.myUid());
            host.riderMode = true;
            riderTab = 0;
            host.applyDisplayHz(false);
            host.clearSocialNotifications();
            RiderSocialTools.stopAudio();
            host.directMedia.leave();
            host.notesController.closeSession();
            host.riderStatuses.close();
            host.premiumController.closeSession();
            host.socialNoticeController.pendingFriendRequestPopups.clear();
            host.socialNoticeController.queuedFriendRequestIds.clear();
            host.showRooms();
            host.database().trimIdleScreenWatches();
        }), accept);
        panel.addView(buttons);
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Unlike entry, leaving has no confirmation and no uid check. It clears the flag and the
     * persisted settings, closes any rider chat and direct media, then restarts listeners and the
     * social inbox before going home.
     */
    void leaveRiderMode() {
        host.riderMode = false;
        RiderModeSettings.exit(host);
        riderTab = 0;
        host.pulseHighRefreshRate();
        if (host.riderChatDialog != null) host.riderChatDialog.dismiss();
        host.directMedia.leave();
        host.stopListeners();
        host.startSocialInbox();
        host.showHome();
    }

    void riderModeMenu() {
        // The callback ignores the index, so picking the only entry always leaves rider mode.
        host.showThemedChoices("Rider Modu", new String[]{"Rider Modu Kapat"}, new int[]{31}, -1, false, index -> leaveRiderMode());
    }

    void addRiderTabs(LinearLayout root, int selected) {
        riderTab = selected;
        LinearLayout tabs = new LinearLayout(host);
        tabs.setBackground(RiderStyle.rounded(host, host.theme.control, 12));
        int padding = host.dp(3);
        tabs.setPadding(padding, padding, padding, padding);
        String[] names = {"Odalar", "Arkadaşlar"};
        Runnable[] targets = {host::showRooms, host::showFriends};
        for (int i = 0; i < names.length; i++) {
            // A per-iteration copy, because the lambda needs an effectively final value rather
            // than the loop variable.
            int index = i;
            LinearLayout chip = host.compactTab(names[i], () -> {
                // A tap on the tab already selected is ignored, except Rooms while
                // voiceState.viewedRoomId is set. That case reruns showRooms even though Rooms is
                // current.
                if (riderTab != index || (host.voiceState.viewedRoomId != null && index == 0)) targets[index].run();
            });
            host.styleInboxTab(chip, i == selected);
            tabs.addView(chip, new LinearLayout.LayoutParams(0, host.dp(34), 1f));
        }
        root.addView(tabs);
    }

    /**
     * Any value other than 1 falls back to Rooms.
     */
    void showRiderTab() {
        if (riderTab == 1) host.showFriends();
        else host.showRooms();
    }

    void showRiderSoundOptions() {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Ses ayarları", dialog::dismiss);
        // Each switch shows the value from enabled, which defaults to true, and writes through
        // RiderModeSettings.set. That call drops the write unless rider mode is active for the
        // current user.
        host.addProfileBooleanSwitch(panel, RiderLanguage.t("Gürültü engelleme"), RiderModeSettings.enabled(host, RiderModeSettings.NOISE), (ctx, value) -> RiderModeSettings.set(ctx, RiderModeSettings.NOISE, value));
        host.addProfileBooleanSwitch(panel, RiderLanguage.t("Opus DTX"), RiderModeSettings.enabled(host, RiderModeSettings.DTX), (ctx, value) -> RiderModeSettings.set(ctx, RiderModeSettings.DTX, value));
        host.addProfileBooleanSwitch(panel, RiderLanguage.t("Ani yüksek sesleri yumuşat"), RiderModeSettings.enabled(host, RiderModeSettings.DYNAMICS), (ctx, value) -> RiderModeSettings.set(ctx, RiderModeSettings.DYNAMICS, value));
        host.addProfileBooleanSwitch(panel, RiderLanguage.t("RNNoise standart"), RiderModeSettings.enabled(host, RiderModeSettings.RNNOISE), (ctx, value) -> RiderModeSettings.set(ctx, RiderModeSettings.RNNOISE, value));
        panel.addView(host.polishedText(RiderLanguage.t("RNNoise, gürültü engelleme açıkken çalışır."), 12, host.theme.muted, false));
        panel.addView(host.polishedText(RiderLanguage.t("Opus DTX değişikliği bir sonraki mikrofon yayınında uygulanır."), 12, host.theme.muted, false));
        RiderPanels.showPanel(host, dialog, panel);
    }

    void openRiderPeer(String target) {
        String uid = host.myUid();
        if (uid == null || target == null || uid.equals(target)) return;
        // The screen generation is captured so that late callbacks can tell whether the screen was
        // replaced meanwhile.
        int generation = host.screenVersion;
        host.database().collection("publicProfiles").document(target).getForDisplay().addOnSuccessListener(profile -> {
            // The result is discarded if rider mode was left, the screen changed or the signed-in
            // user switched during the fetch. The same test repeats after the second fetch.
            if (!host.riderMode || !host.onScreen(generation) || !uid.equals(host.myUid())) return;
            // Both lookups run together and results come back in request order: index 0 is the
            // friendship document keyed by pairId, and index 1 is the block record. A failure in
            // either goes to the failure listener.
            Tasks.whenAllSuccess(host.database().collection("friendships").document(MainActivity.pairId(uid, target)).get(),
                    host.blockedPerson(uid, target).get()).addOnSuccessListener(states -> {
                if (!host.riderMode || !host.onScreen(generation) || !uid.equals(host.myUid())) return;
                String username = profile.getString("username");
                if (username == null || username.isBlank()) username = "RiderChat üyesi";
                Dialog dialog = new Dialog(host);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout panel = RiderPanels.panel(host, username, dialog::dismiss);
                ImageView picture = new ImageView(host);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setBackground(RiderStyle.rounded(host, host.theme.accentSoft, 30));
                picture.setClipToOutline(true);
                host.setFriendAvatarPlaceholder(picture, username);
                RiderAvatarThumbnails.bind(picture, profile.getString("photoBase64"));
                LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(host.dp(60), host.dp(60));
                pictureParams.gravity = Gravity.CENTER;
                panel.addView(picture, pictureParams);
                String publicId = profile.getString("riderId");
                if (publicId != null) {
                    panel.addView(host.polishedText("@" + publicId, 13, host.theme.muted, false));
                }
                // Only document existence decides the friend and block state; the fields are not
                // read.
                boolean alreadyFriends = ((OracleDatabase.DocumentSnapshot) states.get(0)).exists();
                boolean alreadyBlocked = ((OracleDatabase.DocumentSnapshot) states.get(1)).exists();
                // Blocked takes precedence, so only unblocking is offered. After a successful
                // unblock the sheet reopens through openRiderPeer(target).
                if (alreadyBlocked) {
                    // A copy is needed because username is reassigned above, so the lambda cannot
                    // capture it.
                    String finalUsername = username;
                    panel.addView(RiderPanels.row(host, 10, "Engeli kaldır", null, false, true, () -> {
                        dialog.dismiss();
                        host.confirmUnblock(uid, target, finalUsername, () -> openRiderPeer(target));
                    }));
                } else {
                    if (alreadyFriends) {
                        panel.addView(RiderPanels.row(host, 2, "Mesaj Gönder", null, false, true, () -> {
                            dialog.dismiss();
                            host.showDirectMessages(target);
                        }));
                    } else {
                        LinearLayout addFriend = RiderPanels.row(host, 3, "Arkadaş Ekle", null, false, true, () -> {
                            dialog.dismiss();
                            host.sendFriendRequest(target);
                        });
                        panel.addView(addFriend);
                        // For non-friends, looks up an incoming request from the target. If it is
                        // pending and the dialog is still showing, the add row is hidden and an
                        // accept row is appended at the end.
                        host.database().collection("friendRequests").document(uid).collection("incoming").document(target).get()
                                .addOnSuccessListener(request -> {
                                    if (!dialog.isShowing() || !"pending".equals(request.getString("status"))) return;
                                    addFriend.setVisibility(View.GONE);
                                    panel.addView(RiderPanels.row(host, 32, "Kabul Et", null, false, true, () -> {
                                        dialog.dismiss();
                                        host.acceptFriend(target);
                                    }));
                                });
                    }
                    // Attaches the report entry to the panel's first child rather than adding it
                    // as a row.
                    RiderPanels.reportMenu(host, (LinearLayout) panel.getChildAt(0), "Profili Şikâyet Et", () -> {
                        dialog.dismiss();
                        RiderSocialTools.report(host, target);
                    });
                    String finalUsername1 = username;
                    panel.addView(RiderPanels.row(host, 10, "Engelle", null, true, true, () -> {
                        dialog.dismiss();
                        host.confirmDisconnect(uid, target, finalUsername1, true);
                    }));
                }
                RiderPanels.showPanel(host, dialog, panel);
            }).addOnFailureListener(exception -> host.message(host.errorText(exception)));
        }).addOnFailureListener(exception -> host.message(host.errorText(exception)));
    }
}
