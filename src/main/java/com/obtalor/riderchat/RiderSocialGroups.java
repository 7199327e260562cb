/*
 * Builds the group screens on top of MainActivity's shared helpers. Accepting, declining,
 * inviting, removing, leaving, creating and deleting go through SocialApi.request, while titles,
 * message threads and read pointers go straight to the database. Each screen calls claim to record
 * host.screenVersion together with its back step and chat id. The list, thread and admin-list
 * callbacks compare a captured version with host.onScreen, so results that arrive after the screen
 * has been replaced are dropped. A photo change spans two calls: pickPhoto stores the group id and
 * starts the chooser, and onActivityResult consumes that id.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Social groups (Sosyal › Grup): the list of own groups and invitations, group chat threads shown
 * through host.showChatMessages, group details (members, invite, photo, leave, delete), group
 * calls and the super-admin list of all groups. Group documents live in socialGroups/{id} with
 * name, description, photoBase64, ownerId, admins[], members[], invited[] and activeCall; the
 * membership changes go through SocialApi so the server checks who may make them.
 */
final class RiderSocialGroups {
    /**
     * Request code passed by pickPhoto and matched in onActivityResult; any other code makes
     * onActivityResult return false.
     */
    private static final int PICK_GROUP_PHOTO = 9826;
    private final MainActivity host;
    /** Screen version of the last group screen and where back leads from it. */
    private int screen = -1;
    /**
     * Null on the group list, so goBack returns false there and the caller handles back itself.
     */
    private Runnable back;
    /**
     * chatGroupId is set only by openChat and is null on the list and admin screens.
     * pendingPhotoGroupId carries the group from pickPhoto to onActivityResult and is cleared as
     * soon as it is read.
     */
    private String chatGroupId, pendingPhotoGroupId;
    /**
     * Newest timestamp written to this user's readStates document for the open thread; openChat
     * resets it to null for each thread.
     */
    private Timestamp readThrough;

    RiderSocialGroups(MainActivity host) { this.host = host; }

    /** Id of the group's running call, or null. The call lives in the group's activeCall map. */
    static String activeCallId(OracleDatabase.DocumentSnapshot group) {
        Object id = activeCallField(group, "callId");
        // A missing, non-string or empty callId all count as no running call.
        return id instanceof String && !((String) id).isEmpty() ? (String) id : null;
    }

    /** One field of the running call (callId, mode "room"|"call", startedBy, startedAt), or null. */
    static Object activeCallField(OracleDatabase.DocumentSnapshot group, String field) {
        // A null group or an activeCall value that is not a map both yield null rather than
        // throwing.
        Object call = group == null ? null : group.get("activeCall");
        return call instanceof Map ? ((Map<?, ?>) call).get(field) : null;
    }

    private static List<?> list(OracleDatabase.DocumentSnapshot group, String field) {
        Object value = group.get(field);
        // A missing or non-list field becomes an empty list, so callers can use size and contains
        // without null checks.
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private boolean isAdmin(OracleDatabase.DocumentSnapshot group) {
        String me = host.myUid();
        // && binds tighter than ||, so a super admin counts as admin even when myUid is null;
        // otherwise the user must be the owner or appear in admins.
        return me != null && (me.equals(group.getString("ownerId")) || list(group, "admins").contains(me)) || host.isSuperAdmin();
    }

    /**
     * True only while the version claimed by openChat still equals host.screenVersion; the list
     * and admin screens claim a null chat id, so they make it false.
     */
    boolean isInChat() { return chatGroupId != null && screen == host.screenVersion; }

    /** Runs the back step of a group screen; false when no group screen is showing. */
    boolean goBack() {
        // Either a stale version or a null back step returns false, letting the caller fall
        // through to its own back handling.
        if (screen != host.screenVersion || back == null) return false;
        back.run();
        return true;
    }

    /**
     * Called after a screen's views are built, so it records that screen's version. A later screen
     * that changes host.screenVersion turns goBack and isInChat off without clearing these fields.
     */
    private void claim(Runnable backTo, String chat) {
        screen = host.screenVersion;
        back = backTo;
        chatGroupId = chat;
    }

    /** Own groups and pending invitations, live. */
    void showList() {
        String me = host.myUid();
        // Without a signed-in user, neither query can be built, so the login screen is shown
        // instead.
        if (me == null) { host.showLogin(); return; }
        View add = RiderPanels.iconButton(host, 49, "Yeni Grup Oluştur", host.theme.control, host.theme.accent, this::openCreateFromInbox);
        LinearLayout root = host.openSocialTab(2, add);
        LinearLayout content = host.scrollContent(root, "groups");
        LinearLayout invites = host.column(0, 4), groups = host.column(0, 4);
        content.addView(invites);
        content.addView(groups);
        groups.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, host.theme.muted, false));
        host.riderBottomNavigation(root, 4);
        // The list claims no back step and no chat, so goBack returns false and isInChat is false
        // here.
        claim(null, null);
        // Captured once; both listeners below compare it with host.onScreen and ignore snapshots
        // once another screen has replaced this one.
        int version = host.screenVersion;
        OracleDatabase.CollectionReference all = host.database().collection("socialGroups");
        // Invitations: an error or null snapshot is ignored and the old rows stay. Each snapshot
        // otherwise clears and rebuilds the rows from scratch.
        host.observeScreen(all.whereArrayContains("invited", me).addSnapshotListener((snapshot, error) -> {
            if (!host.onScreen(version) || snapshot == null) return;
            invites.removeAllViews();
            for (OracleDatabase.DocumentSnapshot group : snapshot.getDocuments()) {
                // The invitation row itself does nothing on tap; only the two buttons added after
                // it act.
                LinearLayout row = row(invites, group.getString("name"), RiderLanguage.t("Gruba Katıl"), group.getString("photoBase64"), () -> {});
                row.addView(host.polishedButton(RiderLanguage.t("Kabul Et"), host.theme.accent, host.theme.accent, host.theme.onAccent,
                        () -> respond(group.getId(), true)));
                row.addView(host.polishedButton("✕", host.theme.control, host.theme.control, host.theme.ink,
                        () -> respond(group.getId(), false)));
            }
        }));
        // Memberships: unlike the invitation listener, an error here replaces the rows with a
        // failure text.
        host.observeScreen(all.whereArrayContains("members", me).addSnapshotListener((snapshot, error) -> {
            if (!host.onScreen(version)) return;
            groups.removeAllViews();
            if (error != null || snapshot == null) {
                groups.addView(host.polishedText(RiderLanguage.t("Gruplar yüklenemedi."), 13, host.theme.danger, false));
                return;
            }
            if (snapshot.isEmpty()) groups.addView(host.polishedText(RiderLanguage.t("Henüz bir gruba üye değilsin."), 13, host.theme.muted, false));
            for (OracleDatabase.DocumentSnapshot group : snapshot.getDocuments()) {
                // Subtitle is the member count followed by one of two labels, chosen by whether
                // activeCallId finds a running call; a group with three members and a call shows
                // "3" and then the call label.
                String sub = list(group, "members").size() + RiderLanguage.t(" üye · ")
                        + RiderLanguage.t(activeCallId(group) != null ? "Görüşme sürüyor" : "Grubu Aç");
                // The name passed to openChat is the one in this snapshot; the thread's own
                // listener updates it later.
                row(groups, group.getString("name"), sub, group.getString("photoBase64"), () -> openChat(group.getId(), group.getString("name")));
            }
        }));
    }

    /**
     * Callers depend on the layout: child 0 is the avatar and child 1 is the text column, whose
     * child 0 is the name label. The row is returned so callers can append buttons or reach those
     * children.
     */
    private LinearLayout row(LinearLayout parent, String name, String sub, String photo, Runnable tap) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
        row.setBackground(RiderStyle.outlined(host, host.theme.surface, 16));
        ImageView image = new ImageView(host);
        host.setFriendAvatarPlaceholder(image, name);
        // The placeholder is set first so the row has an image even when photo is null or the
        // thumbnail does not bind.
        RiderAvatarThumbnails.bind(image, photo);
        row.addView(image, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
        LinearLayout texts = host.column(0, 0);
        texts.setPadding(host.dp(10), 0, host.dp(6), 0);
        // A null name falls back to the app name text.
        texts.addView(host.polishedText(name == null ? "RiderChat" : name, 15, host.theme.ink, true));
        if (sub != null) texts.addView(host.polishedText(sub, 12, host.theme.muted, false));
        // Zero width with weight 1 lets the texts take the remaining space while trailing buttons
        // keep their natural width; -2 is WRAP_CONTENT.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        row.setOnClickListener(v -> tap.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = host.dp(6);
        parent.addView(row, params);
        return row;
    }

    private void respond(String groupId, boolean accept) {
        // Only an accepted invitation shows a confirmation; a decline succeeds silently, and
        // either failure goes to host.message.
        SocialApi.request("groupRespond", SocialApi.data("groupId", groupId, "accept", accept),
                result -> { if (accept) host.message(RiderLanguage.t("Gruba katıldın.")); }, host::message);
    }

    /** The group's chat thread with its header: back, call and details. */
    void openChat(String groupId, String name) {
        String me = host.myUid();
        // Without a signed-in user, the thread is not opened and nothing is shown.
        if (me == null) return;
        LinearLayout root = host.fullScreen(12);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(RiderPanels.iconButton(host, 26, "Geri", host.theme.control, host.theme.accent, this::showList),
                new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        // A null name starts as an empty title, which the group listener fills once a name
        // arrives.
        TextView title = host.polishedText(name == null ? "" : name, 18, host.theme.ink, true);
        title.setPadding(host.dp(10), 0, 0, 0);
        title.setOnClickListener(v -> showDetails(groupId));
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(RiderPanels.iconButton(host, 6, "Grubu sesli ara", host.theme.accentSoft, host.theme.accent,
                () -> GroupVoiceActivity.open(host, groupId, null, false)), new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        View details = RiderPanels.iconButton(host, 3, "Grup ayrıntıları", host.theme.control, host.theme.ink, () -> showDetails(groupId));
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(host.dp(44), host.dp(44));
        detailsParams.setMarginStart(host.dp(6));
        header.addView(details, detailsParams);
        root.addView(header);
        LinearLayout box = host.column(0, 7);
        TextView status = host.polishedText("", 13, host.theme.danger, false);
        status.setVisibility(View.GONE);
        box.addView(status);
        root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Back from the thread leads to the list, and recording groupId makes isInChat true while
        // this screen stays current.
        claim(this::showList, groupId);
        // Cleared so the forward-only check below does not compare against a timestamp from
        // another thread.
        readThrough = null;
        int version = host.screenVersion;
        OracleDatabase.DocumentReference group = host.database().collection("socialGroups").document(groupId);
        // Removal from the group closes the thread.
        host.observeScreen(group.addSnapshotListener((snapshot, error) -> {
            // Errors and stale snapshots are ignored, so a failed read does not close the thread.
            if (!host.onScreen(version) || snapshot == null || error != null) return;
            // A deleted document also closes the thread; a super admin who is not a member stays
            // in it.
            if (!snapshot.exists() || (!list(snapshot, "members").contains(me) && !host.isSuperAdmin())) {
                host.message(RiderLanguage.t("Gruptan çıkarıldın"));
                showList();
                return;
            }
            // A renamed group updates the title live; a null name keeps the current text.
            if (snapshot.getString("name") != null) title.setText(snapshot.getString("name"));
        }));
        // The read pointer only moves forward.
        host.showChatMessages(box, group.collection("messages"), status, through -> {
            // Skips the write if the signed-in user changed since the thread opened. With
            // readThrough at T5, a callback for T3 or T5 is ignored and T7 is stored.
            if (!me.equals(host.myUid()) || (readThrough != null && through.compareTo(readThrough) <= 0)) return;
            readThrough = through;
            // Merge keeps any other fields in the readStates document, which is keyed by the
            // reader's uid.
            group.collection("readStates").document(me).set(Collections.singletonMap("through", through), OracleDatabase.SetOptions.merge());
        });
    }

    private void showDetails(String groupId) {
        // Reads from the server, so admin rights and the member list reflect the latest state; a
        // failure shows host.errorText.
        host.database().collection("socialGroups").document(groupId).get(OracleDatabase.Source.SERVER).addOnSuccessListener(group -> {
            if (!group.exists()) { host.message(RiderLanguage.t("Bu grup artık mevcut değil.")); return; }
            String me = host.myUid();
            // Admin rights are computed once per dialog; every admin-only control below is decided
            // from this value.
            boolean admin = isAdmin(group);
            Dialog dialog = new Dialog(host);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = RiderPanels.panel(host, RiderLanguage.t("Grup Hakkında"), dialog::dismiss);
            // The tap only acts for admins, and the dialog is dismissed before the photo chooser
            // opens.
            LinearLayout top = row(panel, group.getString("name"), list(group, "members").size() + RiderLanguage.t(" üye · ")
                    + RiderLanguage.t(admin ? "Fotoğrafı değiştir" : "Grup Fotoğrafı"), group.getString("photoBase64"),
                    () -> { if (admin) { dialog.dismiss(); pickPhoto(groupId); } });
            top.setBackground(null);
            String description = group.getString("description");
            // A null, empty or whitespace-only description shows the placeholder text instead.
            panel.addView(host.polishedText(description == null || description.trim().isEmpty()
                    ? RiderLanguage.t("Bu grup için henüz açıklama veya kural eklenmedi.") : description, 13, host.theme.muted, false));
            LinearLayout people = host.column(0, 4);
            android.widget.ScrollView scroll = RiderPanels.boundedScroll(host, 280);
            scroll.addView(people);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            // Each row starts with a generic label and no photo; the profile read below replaces
            // them when a username arrives.
            for (Object member : list(group, "members")) {
                String uid = String.valueOf(member);
                LinearLayout memberRow = row(people, RiderLanguage.t("Katılımcı"), uid.equals(me) ? RiderLanguage.t("Sen") : null, null, () -> {
                    dialog.dismiss();
                    host.showMemberProfile(uid);
                });
                // Depends on the child order that row builds; changing row's layout breaks these
                // casts.
                TextView label = (TextView) ((LinearLayout) memberRow.getChildAt(1)).getChildAt(0);
                ImageView image = (ImageView) memberRow.getChildAt(0);
                host.database().collection("publicProfiles").document(uid).getForDisplay().addOnSuccessListener(profile -> {
                    String username = profile.getString("username");
                    // A profile without a username keeps the generic label and placeholder avatar.
                    if (username == null) return;
                    label.setText(username);
                    host.setFriendAvatarPlaceholder(image, username);
                    RiderAvatarThumbnails.bind(image, profile.getString("photoBase64"));
                });
                // Removal is offered only to admins and never on the user's own row; the server
                // still decides whether it is allowed.
                if (admin && !uid.equals(me)) memberRow.setOnLongClickListener(v -> {
                    // The dialog closes only after the removal succeeds, so it is reopened to see
                    // the new member list.
                    host.showThemedChoices(label.getText().toString(), new String[]{"Gruptan çıkar"}, 0, true, which ->
                            SocialApi.request("groupRemove", SocialApi.data("groupId", groupId, "targetUid", uid), result -> {
                                dialog.dismiss();
                                host.message(RiderLanguage.t("Üye gruptan çıkarıldı."));
                            }, host::message));
                    return true;
                });
            }
            if (admin) panel.addView(RiderPanels.row(host, 3, "Üye davet et", null, false, true, () -> { dialog.dismiss(); invite(groupId); }));
            panel.addView(RiderPanels.row(host, 6, "Grubu sesli ara", null, false, true, () -> {
                dialog.dismiss();
                GroupVoiceActivity.open(host, groupId, null, false);
            }));
            // Mute state is read when the dialog opens, so the row label and its action match that
            // moment.
            boolean muted = RiderGroupMute.active(host, me, groupId);
            panel.addView(RiderPanels.row(host, RiderNavIcon.MUTE, muted ? "Sessize Almayı Kaldır" : "Sessize al", null, false, true, () -> {
                dialog.dismiss();
                // Unmuting passes 0 hours; muting uses the picked index into HOURS, which
                // parallels LABELS.
                if (muted) RiderGroupMute.set(host, me, groupId, 0);
                else host.showThemedChoices(RiderLanguage.t("Sessize alma süresi"), RiderGroupMute.LABELS, -1, true, which -> {
                    RiderGroupMute.set(host, me, groupId, RiderGroupMute.HOURS[which]);
                    host.message(RiderLanguage.t("Grup sessize alındı."));
                });
            }));
            // Leaving is offered to every viewer, admins included; on success the list is shown.
            panel.addView(RiderPanels.row(host, 26, "Gruptan ayrıl", null, true, false, () -> {
                dialog.dismiss();
                SocialApi.request("groupLeave", SocialApi.data("groupId", groupId), result -> showList(), host::message);
            }));
            // Deletion asks for confirmation inside delete and returns to the list once the server
            // accepts it.
            if (admin) panel.addView(RiderPanels.row(host, 10, "Grubu sil", null, true, false, () -> { dialog.dismiss(); delete(groupId, this::showList); }));
            RiderPanels.showPanel(host, dialog, panel);
        }).addOnFailureListener(error -> host.message(host.errorText(error)));
    }

    private void delete(String groupId, Runnable done) {
        // The request starts only after the single confirm choice is picked; done runs only on
        // success.
        host.showThemedChoices(RiderLanguage.t("Grubu sil"), new String[]{"Grubu sil"}, 0, true, which ->
                SocialApi.request("groupDelete", SocialApi.data("groupId", groupId), result -> done.run(), host::message));
    }

    /** Own friends as [uid, name] pairs, for the create and invite pickers. */
    private void friends(Consumer<List<String[]>> result) {
        String me = host.myUid();
        // Each friendship document whose members include this user contributes its other members.
        host.database().collection("friendships").whereArrayContains("members", me).get().addOnSuccessListener(snapshot -> {
            List<String[]> people = new ArrayList<>();
            List<com.google.android.gms.tasks.Task<OracleDatabase.DocumentSnapshot>> profiles = new ArrayList<>();
            for (OracleDatabase.DocumentSnapshot pair : snapshot.getDocuments()) for (Object member : list(pair, "members")) {
                // A friend listed in two friendship documents appears twice in the result.
                if (member.equals(me)) continue;
                // The uid doubles as the display name until its profile loads; people and profiles
                // share the same index.
                people.add(new String[]{String.valueOf(member), String.valueOf(member)});
                profiles.add(host.database().collection("publicProfiles").document(String.valueOf(member)).getForDisplay());
            }
            // whenAllComplete waits for every profile read, including failures, so one missing
            // profile does not block the list.
            com.google.android.gms.tasks.Tasks.whenAllComplete(profiles).addOnCompleteListener(done -> {
                // Only successful reads with a non-null username replace the uid placeholder.
                for (int i = 0; i < people.size(); i++) if (profiles.get(i).isSuccessful()) {
                    String name = profiles.get(i).getResult().getString("username");
                    if (name != null) people.get(i)[1] = name;
                }
                // A result that arrives after the signed-in user changed is dropped and the
                // callback never runs.
                if (me.equals(host.myUid())) result.accept(people);
            });
        }).addOnFailureListener(error -> host.message(RiderLanguage.t("Arkadaşlar yüklenemedi.")));
    }

    private void invite(String groupId) {
        friends(people -> {
            // With no friends, no picker opens and only a message is shown.
            if (people.isEmpty()) { host.message(RiderLanguage.t("Henüz arkadaşın yok")); return; }
            String[] names = new String[people.size()];
            for (int i = 0; i < names.length; i++) names[i] = people.get(i)[1];
            // which indexes people directly because names was filled in the same order.
            host.showThemedChoices(RiderLanguage.t("Üye davet et"), names, -1, true, which ->
                    SocialApi.request("groupInvite", SocialApi.data("groupId", groupId, "targetUid", people.get(which)[0]),
                            result -> host.message(RiderLanguage.t("Davet gönderildi.")), host::message));
        });
    }

    /** New group: a name and the friends to invite; the creator becomes its owner. */
    void openCreateFromInbox() {
        // Without a signed-in user, the create dialog is not opened.
        if (host.myUid() == null) return;
        friends(people -> {
            Dialog dialog = new Dialog(host);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout panel = RiderPanels.panel(host, "Yeni Grup Oluştur", dialog::dismiss);
            EditText name = new EditText(host);
            name.setHint(RiderLanguage.t("Grup adı"));
            name.setSingleLine(true);
            RiderStyle.field(name);
            panel.addView(name, new LinearLayout.LayoutParams(-1, host.dp(48)));
            LinearLayout checks = host.column(0, 2);
            android.widget.ScrollView scroll = RiderPanels.boundedScroll(host, 300);
            scroll.addView(checks);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            List<CheckBox> boxes = new ArrayList<>();
            // boxes is filled in the same order as people, so box i belongs to people.get(i).
            for (String[] person : people) {
                CheckBox box = new CheckBox(RiderStyle.widgetContext(host));
                box.setText(person[1]);
                box.setTextColor(host.theme.ink);
                boxes.add(box);
                checks.addView(box);
            }
            panel.addView(host.polishedButton(RiderLanguage.t("Grubu Oluştur"), host.theme.accent, host.theme.accent, host.theme.onAccent, () -> {
                String title = name.getText().toString().trim();
                // Length is checked after trimming: "ab" and a 41-character name are rejected,
                // "abc" passes.
                if (title.length() < 3 || title.length() > 40) { host.message(RiderLanguage.t("Grup adı 3-40 karakter olmalı")); return; }
                JSONArray members = new JSONArray();
                // Uids of checked friends only; the array may be empty, leaving the creator alone
                // in the group.
                for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) members.put(people.get(i)[0]);
                SocialApi.request("groupCreate", SocialApi.data("title", title, "members", members), result -> {
                    dialog.dismiss();
                    // optString returns an empty string if the response has no groupId.
                    openChat(result.optString("groupId"), title);
                }, host::message);
            }), new LinearLayout.LayoutParams(-1, host.dp(48)));
            RiderPanels.showPanel(host, dialog, panel);
        });
    }

    /** Super-admin list of every group: open its thread or delete it. */
    void openAdminGroups(Runnable backTo) {
        // Non-super-admins get no screen at all.
        if (!host.isSuperAdmin()) return;
        LinearLayout root = host.fullScreen(12);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(RiderPanels.iconButton(host, 26, "Geri", host.theme.control, host.theme.accent, backTo),
                new LinearLayout.LayoutParams(host.dp(44), host.dp(44)));
        TextView title = host.polishedText(RiderLanguage.t("Tüm Gruplar"), 18, host.theme.ink, true);
        title.setPadding(host.dp(10), 0, 0, 0);
        header.addView(title);
        root.addView(header);
        LinearLayout content = host.scrollContent(root, null);
        content.addView(host.polishedText(RiderLanguage.t("Yükleniyor…"), 13, host.theme.muted, false));
        // Back leads to the caller's screen, and no chat is claimed.
        claim(backTo, null);
        int version = host.screenVersion;
        // A one-time read, not a listener, so changes do not appear until openAdminGroups runs
        // again.
        host.database().collection("socialGroups").get().addOnSuccessListener(snapshot -> {
            if (!host.onScreen(version)) return;
            content.removeAllViews();
            for (OracleDatabase.DocumentSnapshot group : snapshot.getDocuments()) {
                // The subtitle shows the document id after the member count, so groups with the
                // same name can be told apart.
                row(content, group.getString("name"), list(group, "members").size() + RiderLanguage.t(" üye · ") + group.getId(),
                        group.getString("photoBase64"), () -> host.showThemedChoices(group.getString("name"),
                                new String[]{"Grubu Aç", "Grubu sil"}, 1, true, which -> {
                                    if (which == 0) openChat(group.getId(), group.getString("name"));
                                    else delete(group.getId(), () -> openAdminGroups(backTo));
                                }));
            }
        }).addOnFailureListener(error -> {
            if (!host.onScreen(version)) return;
            content.removeAllViews();
            content.addView(host.polishedText(RiderLanguage.t("Gruplar yüklenemedi."), 13, host.theme.danger, false));
        });
    }

    private void pickPhoto(String groupId) {
        // Set before launching so onActivityResult knows which group the picked image is for.
        pendingPhotoGroupId = groupId;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // If no app can handle the intent, the pending id is cleared and a message is shown.
        try { host.startActivityForResult(Intent.createChooser(pick, RiderLanguage.t("Grup Fotoğrafı")), PICK_GROUP_PHOTO); }
        catch (RuntimeException ignored) { pendingPhotoGroupId = null; host.message("Galeri açılamadı."); }
    }

    /** Takes the group photo pick: square crop, 160×160 WEBP into socialGroups/{id}.photoBase64. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the caller can route the result elsewhere.
        if (requestCode != PICK_GROUP_PHOTO) return false;
        String groupId = pendingPhotoGroupId, uid = host.myUid();
        // Cleared before any check, so a repeated or cancelled result cannot reuse the group id.
        pendingPhotoGroupId = null;
        // A cancelled pick, missing data or lost user still returns true: the result is consumed,
        // but nothing is saved.
        if (groupId == null || uid == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        RiderRoomListScreen.savePhoto(host, data.getData(), uid, RiderLanguage.t("Grup Fotoğrafı"),
                host.database().collection("socialGroups").document(groupId), "Grup fotoğrafı güncellendi.", "", null);
        return true;
    }
}
