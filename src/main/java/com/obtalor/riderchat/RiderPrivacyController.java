/*
 * Manages the rider's relationship and privacy dialogs: confirming an unfriend or block,
 * unblocking, the privacy settings panel and the blocked-people list. Each entry point captures
 * the rider's uid and the host's social ticket. Each asynchronous callback checks that pair again
 * with host.socialCurrent, so results that arrive after a session change are dropped. Open dialogs
 * are tracked in a weak set, and profile watches in a map keyed by dialog; closeSession dismisses
 * the dialogs and removes the watches. Block display names are cached in the rider_block_labels
 * preferences so the blocked list can label rows before profiles load.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps no session state of its own apart from the dialog bookkeeping; the MainActivity host
 * supplies the database, the uid and the session ticket.
 */
final class RiderPrivacyController {
    private final MainActivity host;
    /**
     * Weak keys mean tracking here does not keep a dialog reachable; entries are also removed
     * explicitly by dismiss listeners and by closeSession.
     */
    private final Set<Dialog> dialogs = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Strong map from a dialog to its live profile listener, holding at most one registration per
     * dialog until dismiss or closeSession removes it.
     */
    private final Map<Dialog, OracleDatabase.ListenerRegistration> accessWatches = new HashMap<>();

    RiderPrivacyController(MainActivity host) {
        this.host = host;
    }

    /**
     * Both loops iterate over copies because dismissing can run dismiss listeners that remove
     * entries from these same collections mid-iteration.
     */
    void closeSession() {
        for (Dialog dialog : new ArrayList<>(accessWatches.keySet())) {
            removeAccessWatch(dialog);
            dialog.dismiss();
        }
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        // Clears entries whose dialogs have no dismiss listener of their own, such as the
        // confirmation dialogs added by showTracked.
        dialogs.clear();
    }

    /**
     * Taking the entry out of the map first makes a second call for the same dialog a no-op; both
     * closeSession and the dismiss listener call this.
     */
    private void removeAccessWatch(Dialog dialog) {
        OracleDatabase.ListenerRegistration registration = accessWatches.remove(dialog);
        if (registration != null) registration.remove();
    }

    /**
     * Ties a dialog's lifetime to the session and to read access on the target's public profile. A
     * stale session dismisses the dialog at once; a null target or the rider's own uid gets no
     * watch.
     */
    void watchProfileAccess(Dialog dialog, String targetUid) {
        String expectedUid = host.myUid();
        long expectedGeneration = host.socialTicket();
        if (!host.socialCurrent(expectedUid, expectedGeneration)) {
            dialog.dismiss();
            return;
        }
        if (targetUid == null || targetUid.equals(expectedUid)) return;
        // Drops any earlier registration for this dialog, so repeated calls leave one listener.
        removeAccessWatch(dialog);
        OracleDatabase.DocumentReference profile =
                host.database().collection("publicProfiles").document(targetUid);
        // Closes the dialog once the session changes or the profile can no longer be read.
        OracleDatabase.ListenerRegistration registration = profile.addSnapshotListener((snapshot, error) -> {
            // Other read errors leave the dialog open; only a stale session or PERMISSION_DENIED
            // closes it.
            if (!host.socialCurrent(expectedUid, expectedGeneration)
                    || error != null && error.getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED) {
                dialog.dismiss();
            }
        });
        accessWatches.put(dialog, registration);
        // Any dismissal releases the listener, so the map entry goes away with the dialog.
        dialog.setOnDismissListener(ignored -> removeAccessWatch(dialog));
    }

    /**
     * Tracked so that closeSession can dismiss these confirmations; no dismiss listener is set
     * here, so they stay in the set until closeSession clears it or their weak entry is dropped.
     */
    private void showTracked(AlertDialog dialog) {
        dialogs.add(dialog);
        RiderStyle.show(dialog);
    }

    /**
     * When block is false the confirmed action only unfriends; when it is true it also writes a
     * block. Either way the writes run in one transaction.
     */
    void confirmDisconnect(String uid, String targetUid, String targetName, boolean block) {
        long expectedGeneration = host.socialTicket();
        if (!host.socialCurrent(uid, expectedGeneration)) return;
        String action = block ? "Engelle" : RiderLanguage.t("Arkada\u015fl\u0131ktan \u00e7\u0131kar");
        String message = block
                ? targetName + RiderLanguage.t(" profilini g\u00f6remeyecek ve sana \u00f6zel mesaj, arama veya arkada\u015fl\u0131k iste\u011fi g\u00f6nderemeyecek.")
                : targetName + RiderLanguage.t(" arkada\u015f listenden kald\u0131r\u0131lacak.");
        showTracked(RiderStyle.dialog(host).setTitle(action).setMessage(message)
                .setNegativeButton(RiderLanguage.t("Vazge\u00e7"), null)
                .setPositiveButton(action, (dialog, which) -> {
                    // Checked again on tap because the confirmation can stay open across a session
                    // change.
                    if (!host.socialCurrent(uid, expectedGeneration)) return;
                    OracleDatabase.DocumentReference friendshipReference =
                            host.database().collection("friendships")
                            .document(MainActivity.pairId(uid, targetUid));
                    OracleDatabase.DocumentReference blockReference =
                            blockedPerson(uid, targetUid);
                    OracleDatabase database = host.database();
                    database.runTransaction(transaction -> {
                        // The transaction body does all of its reads before any write. The block
                        // document is read only when blocking.
                        boolean hasFriendship = transaction.get(friendshipReference).exists();
                        boolean alreadyBlocked =
                                block && transaction.get(blockReference).exists();
                        if (hasFriendship) transaction.delete(friendshipReference);
                        // Pending requests are deleted in both directions whether or not they
                        // exist: the target's request in the rider's incoming list, and the
                        // rider's in the target's.
                        transaction.delete(host.database().collection("friendRequests")
                                .document(uid).collection("incoming").document(targetUid));
                        transaction.delete(host.database().collection("friendRequests")
                                .document(targetUid).collection("incoming").document(uid));
                        // Writing only when the block is absent keeps the createdAt of an existing
                        // block.
                        if (block && !alreadyBlocked) {
                            transaction.set(blockReference,
                                    Collections.singletonMap("createdAt",
                                            OracleDatabase.FieldValue.serverTimestamp()));
                        }
                        return null;
                    })
                            .addOnSuccessListener(ignored -> {
                                if (!host.socialCurrent(uid, expectedGeneration)) return;
                                if (block) {
                                    // Caches the name under uid:targetUid (for example a:b), which
                                    // showBlockedPeople reads as the row label.
                                    host.getSharedPreferences("rider_block_labels", MainActivity.MODE_PRIVATE).edit()
                                            .putString(uid + ":" + targetUid, targetName).apply();
                                }
                                host.message(block ? "Ki\u015fi engellendi." : "Arkada\u015fl\u0131ktan \u00e7\u0131kar\u0131ld\u0131.");
                            }).addOnFailureListener(error -> {
                                // Failures are reported only while the same session is current.
                                if (host.socialCurrent(uid, expectedGeneration)) {
                                    host.message(RiderLanguage.t("\u0130\u015flem tamamlanamad\u0131: ")
                                            + host.errorText(error));
                                }
                            });
                }).create());
    }

    /**
     * After confirmation, deletes the block document, clears its cached label and then runs
     * onUnblocked. onUnblocked runs only after a successful delete in the same session.
     */
    void confirmUnblock(String uid, String targetUid, String targetName, Runnable onUnblocked) {
        long expectedGeneration = host.socialTicket();
        if (!host.socialCurrent(uid, expectedGeneration)) return;
        showTracked(RiderStyle.dialog(host).setTitle(RiderLanguage.t("Engeli kald\u0131r"))
                .setMessage(targetName + RiderLanguage.t(" i\u00e7in engel kald\u0131r\u0131ls\u0131n m\u0131?"))
                .setNegativeButton(RiderLanguage.t("Vazge\u00e7"), null)
                .setPositiveButton(RiderLanguage.t("Engeli kald\u0131r"), (dialog, which) -> {
                    if (!host.socialCurrent(uid, expectedGeneration)) return;
                    blockedPerson(uid, targetUid).delete()
                            .addOnSuccessListener(ignored -> {
                                if (!host.socialCurrent(uid, expectedGeneration)) return;
                                host.getSharedPreferences("rider_block_labels", MainActivity.MODE_PRIVATE).edit()
                                        .remove(uid + ":" + targetUid).apply();
                                onUnblocked.run();
                            }).addOnFailureListener(error -> {
                                if (host.socialCurrent(uid, expectedGeneration)) {
                                    host.message(RiderLanguage.t("Engel kald\u0131r\u0131lamad\u0131: ") + host.errorText(error));
                                }
                            });
                }).create());
    }

    /**
     * Builds the privacy panel with two switches. Each switch stays disabled until its stored
     * value has loaded, so no toggle is sent before the current state is known.
     */
    void showPrivacy() {
        String uid = host.myUid();
        long expectedGeneration = host.socialTicket();
        if (!host.socialCurrent(uid, expectedGeneration)) return;
        Dialog dialog = new Dialog(host);
        dialogs.add(dialog);
        LinearLayout panel = RiderPanels.panel(host, "Gizlilik", dialog::dismiss);
        LinearLayout box = host.column(6, 4);
        box.setBackground(RiderStyle.outlined(host, host.theme.surface, 16));
        LinearLayout row = RiderPanels.row(host, 2, "G\u00f6r\u00fcld\u00fc bilgisi", "Okudu\u011fun mesajlar g\u00f6r\u00fcld\u00fc olarak i\u015faretlenir.", false, false, () -> {});
        // The rows themselves do not respond to taps; only their switches do.
        row.setClickable(false);
        Switch enabled = new Switch(RiderStyle.widgetContext(host));
        enabled.setContentDescription(RiderLanguage.t("G\u00f6r\u00fcld\u00fc bilgisini payla\u015f"));
        enabled.setEnabled(false);
        row.addView(enabled, new LinearLayout.LayoutParams(-2, host.dp(44)));
        box.addView(row);
        RiderPanels.divider(host, box);
        LinearLayout hidePeople = RiderPanels.row(host, 47, "Hesab\u0131m\u0131 Gizle", "Yeni \u0130nsanlar listesinde g\u00f6r\u00fcnme ve g\u00f6rme",
                false, false, () -> {});
        hidePeople.setClickable(false);
        Switch hiddenSwitch = new Switch(RiderStyle.widgetContext(host));
        hiddenSwitch.setContentDescription(RiderLanguage.t("Hesab\u0131m\u0131 Gizle"));
        hiddenSwitch.setEnabled(false);
        hidePeople.addView(hiddenSwitch, new LinearLayout.LayoutParams(-2, host.dp(44)));
        box.addView(hidePeople);
        RiderPanels.divider(host, box);
        box.addView(RiderPanels.row(host, 2, "Mesaj \u0130ste\u011fi Gizlili\u011fi",
                "Arkada\u015f olmayanlardan gelen istekleri y\u00f6net.",
                false, true, () -> {
                    dialog.dismiss(); RiderMessageRequests.privacy(host);
                }));
        RiderPanels.divider(host, box);
        box.addView(RiderPanels.row(host, 10, "Engellenen ki\u015filer", "Engelledi\u011fin hesaplar\u0131 g\u00f6r\u00fcnt\u00fcle",
                false, true, () -> {
                    dialog.dismiss(); showBlockedPeople(uid);
                }));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-1, -2);
        boxParams.topMargin = host.dp(4); boxParams.bottomMargin = host.dp(6);
        panel.addView(box, boxParams);
        // Loads the hidden flag through the account API. On a load error the switch stays
        // unchecked but is still enabled.
        RiderAccountApi.request("member-directory", SocialApi.data("action", "get-hidden"), (response, error) -> {
            if (!dialog.isShowing() || !host.socialCurrent(uid, expectedGeneration)) return;
            if (error == null && response != null) hiddenSwitch.setChecked(response.optBoolean("hidden", false));
            hiddenSwitch.setEnabled(true);
            // The one-element array lets the listener refer to itself, so it can be detached and
            // reattached around the revert below.
            CompoundButton.OnCheckedChangeListener[] hiddenListener = new CompoundButton.OnCheckedChangeListener[1];
            hiddenListener[0] = (button, hidden) -> {
                if (!host.socialCurrent(uid, expectedGeneration) || !dialog.isShowing()) return;
                // Disabled while the write is pending so the switch cannot fire overlapping
                // requests.
                hiddenSwitch.setEnabled(false);
                RiderAccountApi.request("member-directory",
                        SocialApi.data("action", "set-hidden", "hidden", hidden), (value, writeError) -> {
                    if (!dialog.isShowing() || !host.socialCurrent(uid, expectedGeneration)) return;
                    if (writeError != null) {
                        // Reverting with the listener detached keeps setChecked from sending a
                        // second write. For example, switching hidden on with a failed write
                        // silently sets the switch back to off.
                        button.setOnCheckedChangeListener(null); button.setChecked(!hidden);
                        button.setOnCheckedChangeListener(hiddenListener[0]);
                        host.message("Gizlilik ayar\u0131 kaydedilemedi.");
                    } else {
                        host.message(RiderLanguage.t(hidden
                                ? "Hesab\u0131n Yeni \u0130nsanlar listesinden gizlendi."
                                : "Hesab\u0131n Yeni \u0130nsanlar listesinde g\u00f6r\u00fcn\u00fcr."));
                    }
                    hiddenSwitch.setEnabled(true);
                });
            };
            hiddenSwitch.setOnCheckedChangeListener(hiddenListener[0]);
        });
        OracleDatabase.DocumentReference reference =
                host.database().collection("messagePrivacy").document(uid);
        // Reads from the server rather than the cache so the switch shows the stored value.
        reference.get(OracleDatabase.Source.SERVER)
                .addOnSuccessListener(snapshot -> {
                    if (!dialog.isShowing() || !host.socialCurrent(uid, expectedGeneration)) return;
                    // Only an explicit false leaves the switch off; a missing document or field
                    // counts as sharing on.
                    enabled.setChecked(!Boolean.FALSE.equals(snapshot.getBoolean("shareSeen")));
                    enabled.setEnabled(true);
                    CompoundButton.OnCheckedChangeListener[] seenListener = new CompoundButton.OnCheckedChangeListener[1];
                    seenListener[0] = (button, checked) -> {
                        if (!host.socialCurrent(uid, expectedGeneration) || !dialog.isShowing()) return;
                        enabled.setEnabled(false);
                        reference.set(Collections.singletonMap("shareSeen", checked))
                                .addOnCompleteListener(task -> {
                                    if (!dialog.isShowing() || !host.socialCurrent(uid, expectedGeneration)) return;
                                    if (!task.isSuccessful()) {
                                        // Same silent revert as the hidden switch: the switch
                                        // returns to its previous state without a new write.
                                        button.setOnCheckedChangeListener(null); button.setChecked(!checked);
                                        button.setOnCheckedChangeListener(seenListener[0]);
                                        host.message("G\u00f6r\u00fcld\u00fc ayar\u0131 kaydedilemedi.");
                                    }
                                    enabled.setEnabled(true);
                                });
                    };
                    enabled.setOnCheckedChangeListener(seenListener[0]);
                }).addOnFailureListener(error -> {
                    if (dialog.isShowing() && host.socialCurrent(uid, expectedGeneration))
                        host.message("G\u00f6r\u00fcld\u00fc ayar\u0131 y\u00fcklenemedi.");
                });
        // Removes the panel from tracking on any dismiss, including the row actions that dismiss
        // it before opening another panel.
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Shows a live list of the documents under blocks/{uid}/people. The snapshot listener redraws
     * the whole list on each update and is removed when the dialog is dismissed.
     */
    void showBlockedPeople(String uid) {
        long expectedGeneration = host.socialTicket();
        if (!host.socialCurrent(uid, expectedGeneration)) return;
        Dialog dialog = new Dialog(host);
        dialogs.add(dialog);
        LinearLayout panel = RiderPanels.panel(host, "Engellenen ki\u015filer", dialog::dismiss);
        ScrollView scroll = RiderPanels.boundedScroll(host, 420);
        LinearLayout container = host.column(0, 4);
        scroll.addView(container);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        OracleDatabase.CollectionReference reference =
                host.database().collection("blocks").document(uid).collection("people");
        OracleDatabase.ListenerRegistration registration =
                reference.addSnapshotListener((snapshot, error) -> {
                    if (!dialog.isShowing() || !host.socialCurrent(uid, expectedGeneration)) return;
                    // Clearing first makes each snapshot replace the previous rows instead of
                    // adding to them.
                    container.removeAllViews();
                    // An error shows the load-failure text; a null or empty snapshot without an
                    // error shows the empty-list text.
                    if (error != null || snapshot == null || snapshot.isEmpty()) {
                        container.addView(host.polishedText(RiderLanguage.t(error == null ? "Engellenen ki\u015fi yok." : "Liste y\u00fcklenemedi."), 14, host.theme.muted, false));
                        return;
                    }
                    LinearLayout box = host.column(6, 4);
                    box.setBackground(RiderStyle.outlined(host, host.theme.surface, 16));
                    container.addView(box, new LinearLayout.LayoutParams(-1, -2));
                    for (OracleDatabase.DocumentSnapshot person : snapshot) {
                        String blockedUid = person.getId();
                        // Without a cached name, the label ends in the last six characters of the
                        // uid: abcdefghij gives efghij. Because of Math.max, a uid shorter than
                        // six characters is used whole.
                        String label = host.getSharedPreferences("rider_block_labels", MainActivity.MODE_PRIVATE)
                                .getString(uid + ":" + blockedUid,
                                        "Engellenen kullan\u0131c\u0131 \u00b7 "
                                        + blockedUid.substring(Math.max(0, blockedUid.length() - 6)));
                        // Holder so that an unblock dialog opened later uses the fresh username if
                        // the profile read below has already replaced the label.
                        String[] nameHolder = new String[]{label};
                        // Dividers go only between rows, never before the first.
                        if (box.getChildCount() > 0) RiderPanels.divider(host, box);
                        LinearLayout personRow = RiderPanels.row(host, 4, nameHolder[0], "Engeli kald\u0131r",
                                false, true, () -> confirmUnblock(uid, blockedUid, nameHolder[0], () -> {}));
                        box.addView(personRow);
                        host.database().collection("publicProfiles").document(blockedUid).get(OracleDatabase.Source.SERVER)
                                .addOnSuccessListener(profile -> {
                                    if (!dialog.isShowing() || !host.socialCurrent(uid, expectedGeneration)) return;
                                    String freshName = profile.getString("username");
                                    if (freshName != null && !freshName.isBlank()) {
                                        nameHolder[0] = freshName;
                                        // Relies on the row built by RiderPanels.row having its
                                        // text column at child 1, with the title as that column's
                                        // first child.
                                        LinearLayout text = (LinearLayout) personRow.getChildAt(1);
                                        ((TextView) text.getChildAt(0)).setText(freshName);
                                    }
                                });
                    }
                });
        // Releasing the registration here stops redraws into a dismissed panel.
        dialog.setOnDismissListener(ignored -> { dialogs.remove(dialog); registration.remove(); });
        RiderPanels.backTo(dialog, this::showPrivacy);
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Builds the path of the document that records blockedUid as blocked by uid; showBlockedPeople
     * lists its parent collection.
     */
    OracleDatabase.DocumentReference blockedPerson(
            String uid,
            String blockedUid
    ) {
        return host.database().collection("blocks")
                .document(uid).collection("people").document(blockedUid);
    }
}
