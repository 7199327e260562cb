/*
 * Handles joining and inviting to chat rooms for a host activity. It covers accepting a room
 * message, redeeming an invite code, opening closed rooms by ownership, membership or password,
 * and sending or sharing invitations. Each flow starts from a host call and runs asynchronous
 * database reads or RoomPasswordApi requests. It ends in host.joinRoom, a dialog, a share chooser
 * or host.message. Several callbacks capture the uid at call time and return early if host.myUid()
 * has changed, so a late reply is not applied to another account. Codes learned along the way are
 * cached in host.knownRoomCodes, keyed by room id.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state besides the host; pendingInvite, knownRoomCodes and voiceState all live on
 * MainActivity and are shared with its other screens.
 */
final class RiderRoomInviteController {
    private final MainActivity host;

    RiderRoomInviteController(MainActivity host) { this.host = host; }

    /**
     * Accepts the invitation in peer's message id through the room password service. On success it
     * enters the room's chat and, when possible, its voice channel.
     */
    void acceptRoomMessage(String peer, String id) {
        // Returns before any request when the room penalty check blocks the user.
        if (RiderPenalties.block(host, "room")) return;
        String owner = host.myUid();
        if (owner == null) return;
        RoomPasswordApi.request(SocialApi.data("action", "accept", "peer", peer, "id", id), result -> {
            // Drops the reply if the signed-in uid differs from the one captured before the
            // request, e.g. after a sign-out while waiting.
            if (!owner.equals(host.myUid())) return;
            String roomId = result.optString("roomId");
            String roomName = result.optString("name");
            // An invalid room id, a blank name or a finishing or destroyed activity ends the flow
            // silently, before any state is touched.
            if (!RiderLinkInvites.validInvitationId(roomId) || roomName.isBlank()
                    || host.isFinishing() || host.isDestroyed()) {
                return;
            }
            String oldCode = result.optString("legacyInviteCode");
            // Only a non-empty legacy code is cached; optString gives an empty string when the
            // field is absent.
            if (!oldCode.isEmpty()) host.knownRoomCodes.put(roomId, oldCode);
            // Clears any invite kept from an earlier login detour, since a room is being entered
            // now.
            host.pendingInvite = null;
            host.joinRoom(roomId, roomName);
            // Voice is skipped during a private call, with a prompt to end it first. It is also
            // skipped when voiceState already names this room, so an existing voice session is not
            // restarted.
            if (PrivateCallService.activeCallId() != null) {
                host.message("Sesli odaya katılmak için devam eden aramayı bitir.");
            } else if (!roomId.equals(host.voiceState.voiceRoomId)) {
                host.joinWithCallPermission(roomId, roomName);
            }
        }, host::message);
    }

    /**
     * Sends the trimmed field text as a password change. next runs only after the server accepts
     * it, and callers use it to confirm or to resume the flow that needed a password.
     */
    void editRoomPassword(String roomId, Runnable next) {
        EditText field = new EditText(host);
        RiderStyle.field(field);
        field.setSingleLine(true);
        field.setHint(RiderLanguage.t("Oda şifresi (6–64 karakter)"));
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The positive button is created with a null listener and rewired after showing, so a tap
        // does not close the dialog before the server answers.
        AlertDialog dialog = RiderStyle.dialog(host)
                .setTitle(RiderLanguage.t("Oda şifresini belirle"))
                .setView(field)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setPositiveButton(RiderLanguage.t("Kaydet"), null)
                .create();
        RiderStyle.show(dialog);
        // AlertDialog buttons exist only once the dialog is shown, which is why this must follow
        // RiderStyle.show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Disabling the button blocks duplicate submits while the request runs; the error path
            // re-enables it so the user can retry.
            view.setEnabled(false);
            RoomPasswordApi.request(SocialApi.data(
                    "action", "change", "roomId", roomId,
                    "password", field.getText().toString().trim()), result -> {
                // If the user cancelled while waiting, the success is ignored and next never runs.
                if (!dialog.isShowing()) return;
                dialog.dismiss();
                next.run();
            }, error -> {
                view.setEnabled(true);
                host.message(error);
            });
        });
    }

    /**
     * Redeems a code by reading roomInvites/{code} and then writing the user's member document. A
     * non-null expectedRoomId pins the code to that one room.
     */
    void redeemInvite(String code, String expectedRoomId) {
        // Codes must be 20 to 60 letters, digits, underscores or hyphens; a 19-character code is
        // rejected before any network call.
        if (!code.matches("[A-Za-z0-9_-]{20,60}")) { host.message("Geçerli davet kodu gir."); return; }
        FirebaseUser user = host.auth.getCurrentUser();
        // With nobody signed in, the code is kept in pendingInvite and the login screen is shown
        // instead.
        if (user == null) { host.pendingInvite = code; host.showLogin(); return; }
        host.database().collection("roomInvites").document(code).get(OracleDatabase.Source.SERVER)
                .addOnSuccessListener(invite -> {
                    if (!user.getUid().equals(host.myUid())) return;
                    if (!invite.exists()) { host.message("Davet kodu bulunamadı."); return; }
                    String roomId = invite.getString("roomId");
                    String name = invite.getString("name");
                    // A missing room id or name and a room other than expectedRoomId give the same
                    // message. With expectedRoomId null, any room the code names is accepted.
                    if (roomId == null || name == null || expectedRoomId != null && !expectedRoomId.equals(roomId)) {
                        host.message("Kod bu odaya ait değil.");
                        return;
                    }
                    // The member record stores the username, a server timestamp and the code that
                    // admitted the user.
                    Map<String, Object> member = new HashMap<>();
                    member.put("username", host.username);
                    member.put("joinedAt", OracleDatabase.FieldValue.serverTimestamp());
                    member.put("inviteCode", code);
                    host.database().collection("rooms").document(roomId).collection("members")
                            .document(user.getUid()).set(member)
                            .addOnSuccessListener(unused -> {
                                if (!user.getUid().equals(host.myUid())) return;
                                // Runs only after the membership write succeeds. The joinedRooms
                                // entry written next is what openProtectedRoom later reads to let
                                // the user back in. Its result is not awaited before joining.
                                host.knownRoomCodes.put(roomId, code);
                                Map<String, Object> index = new HashMap<>();
                                index.put("joinedAt", OracleDatabase.FieldValue.serverTimestamp());
                                index.put("inviteCode", code);
                                host.database().collection("users").document(user.getUid())
                                        .collection("joinedRooms").document(roomId).set(index);
                                host.pendingInvite = null;
                                host.joinRoom(roomId, name);
                            })
                            .addOnFailureListener(e -> host.message(RiderLanguage.t("Katılım reddedildi: ") + host.errorText(e)));
                }).addOnFailureListener(e -> host.message("Davet kontrol edilemedi: " + host.errorText(e)));
    }

    /**
     * A closed or hidden room opened from a card: its owner and those who joined it before go in;
     * anyone else unlocks it with the room password, which makes them a member.
     */
    void openProtectedRoom(String roomId, String name) {
        String uid = host.myUid();
        if (uid == null) { host.showLogin(); return; }
        // One failure handler serves both the room read and the joinedRooms read.
        com.google.android.gms.tasks.OnFailureListener failed = e -> host.message(RiderLanguage.t("Oda üyeliği kontrol edilemedi: ") + host.errorText(e));
        host.database().collection("rooms").document(roomId).get().addOnSuccessListener(room -> {
            if (!uid.equals(host.myUid())) return;
            // The owner needs only the room document; anyone else needs a second read of their own
            // joinedRooms entry.
            if (uid.equals(room.getString("ownerId"))) { host.joinRoom(roomId, name); return; }
            host.database().collection("users").document(uid).collection("joinedRooms").document(roomId).get().addOnSuccessListener(joined -> {
                if (!uid.equals(host.myUid())) return;
                // No joinedRooms entry means the user is not a member, so the password dialog
                // takes over.
                if (!joined.exists()) { askRoomPassword(roomId, name); return; }
                String code = joined.getString("inviteCode");
                // A stored code, as written by redeemInvite, is cached before joining; a null or
                // empty one is skipped.
                if (code != null && !code.isEmpty()) host.knownRoomCodes.put(roomId, code);
                host.joinRoom(roomId, name);
            }).addOnFailureListener(failed);
        }).addOnFailureListener(failed);
    }

    /** The password is trimmed as when it was set; a wrong one keeps the dialog open. */
    void askRoomPassword(String roomId, String name) {
        EditText field = new EditText(host);
        RiderStyle.field(field);
        field.setSingleLine(true);
        field.setHint(RiderLanguage.t("Oda şifresi"));
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = RiderStyle.dialog(host).setTitle(name).setView(field)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setPositiveButton(RiderLanguage.t("Katıl"), null).create();
        RiderStyle.show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String password = field.getText().toString().trim();
            // An empty password is refused locally, with no request sent.
            if (password.isEmpty()) { host.message("Oda şifresi gerekli"); return; }
            // The button is disabled during the unlock request and re-enabled by the error path so
            // another password can be tried.
            view.setEnabled(false);
            RoomPasswordApi.request(SocialApi.data("action", "unlock", "roomId", roomId, "password", password), result -> {
                // A reply that arrives after the user cancelled is dropped, so the room is not
                // joined.
                if (!dialog.isShowing()) return;
                dialog.dismiss();
                // The unlock reply may carry a legacy code, cached the same way as in
                // acceptRoomMessage.
                String code = result.optString("legacyInviteCode");
                if (!code.isEmpty()) host.knownRoomCodes.put(roomId, code);
                host.message("Oda kilidi açıldı.");
                host.joinRoom(roomId, name);
            }, error -> {
                view.setEnabled(true);
                host.message(error);
            });
        });
    }

    /**
     * Choice 0 picks a friend to message and choice 2 changes the password, then confirms. Any
     * other index, including 1, goes to showInviteCode, which shares a link or the password.
     */
    void showRoomInviteChoices(String roomId, String name) {
        host.showThemedChoices("Odaya arkadaş davet et",
                new String[]{"RiderChat üzerinden arkadaşa gönder", "Oda şifresini paylaş", "Oda şifresini değiştir"},
                new int[]{22, 10, 14}, -1, true, which -> {
            if (which == 0) chooseInviteFriend(roomId, name);
            else if (which == 2) editRoomPassword(roomId, () -> host.message(
                    "Oda şifresi kaydedildi."));
            else showInviteCode(roomId, name);
        });
    }

    /**
     * Gathers the other members of every friendship document that lists the user, without
     * duplicates, in first-seen order. For example, friendships [me, A], [B, me] and [A, me] give
     * [A, B].
     */
    void chooseInviteFriend(String roomId, String roomName) {
        String uid = host.myUid();
        if (uid == null) return;
        host.database().collection("friendships").whereArrayContains("members", uid).get()
                .addOnSuccessListener(snapshot -> {
                    // Results for a uid that is no longer signed in are discarded.
                    if (!uid.equals(host.myUid())) return;
                    ArrayList<String> ids = new ArrayList<>();
                    for (OracleDatabase.DocumentSnapshot document : snapshot.getDocuments()) {
                        List<String> members = (List<String>) document.get("members");
                        if (members == null) continue;
                        for (String other : members) {
                            if (other != null && !uid.equals(other) && !ids.contains(other)) ids.add(other);
                        }
                    }
                    // With no friends, a notice dialog is shown instead of an empty picker.
                    if (ids.isEmpty()) {
                        RiderStyle.show(RiderStyle.dialog(host)
                                .setTitle(RiderLanguage.t("Henüz arkadaşın yok"))
                                .setMessage(RiderLanguage.t("Odaya davet göndermek için önce arkadaş eklemelisin."))
                                .setPositiveButton(RiderLanguage.t("Tamam"), null)
                                .create());
                        return;
                    }
                    showInviteFriendPicker(ids, roomId, roomName);
                })
                .addOnFailureListener(e -> host.message(host.errorText(e)));
    }

    /**
     * Builds one tappable row per friend id with a placeholder avatar and loading text, shows the
     * dialog, then fills each row as its public profile arrives. Tapping a row closes the dialog
     * and sends the invitation.
     */
    void showInviteFriendPicker(List<String> ids, String roomId, String roomName) {
        RiderStyle.Theme colors = RiderStyle.theme(host);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(8));
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(false);
        scroll.addView(content);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        // The dialog is created before the rows so each row's click handler and profile callback
        // can refer to it.
        AlertDialog dialog = RiderStyle.dialog(host)
                .setTitle(RiderLanguage.t("Arkadaşını davet et"))
                .setView(scroll)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .create();
        for (String other : ids) {
            LinearLayout item = new LinearLayout(host);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
            item.setBackground(RiderStyle.outlined(host, colors.control, 16));
            ImageView avatar = new ImageView(host);
            GradientDrawable placeholder = RiderStyle.rounded(host, colors.accentSoft, 100);
            avatar.setBackground(placeholder);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setClipToOutline(true);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(host.dp(48), host.dp(48));
            avatarParams.rightMargin = host.dp(12);
            item.addView(avatar, avatarParams);
            LinearLayout names = new LinearLayout(host);
            names.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(host);
            name.setText(RiderLanguage.t("Arkadaş yükleniyor..."));
            name.setTextColor(colors.ink);
            name.setTextSize(16);
            name.setTypeface(RiderStyle.MEDIUM);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(name);
            TextView detail = new TextView(host);
            detail.setText(RiderLanguage.t("Arkadaşın"));
            detail.setTextSize(13);
            detail.setTextColor(colors.muted);
            names.addView(detail);
            item.addView(names, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView arrow = new TextView(host);
            arrow.setText("›");
            arrow.setTextSize(28);
            arrow.setTextColor(colors.accent);
            arrow.setPadding(host.dp(8), 0, host.dp(2), 0);
            item.addView(arrow);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = host.dp(10);
            content.addView(item, rowParams);
            // Closing first keeps a second tap on another row from sending a second invite from
            // the same picker.
            item.setOnClickListener(v -> {
                dialog.dismiss();
                sendRoomInvitation(other, roomId, roomName);
            });
            // Profiles load in parallel, one per row; callbacks that land after the dialog closed
            // change nothing.
            host.database().collection("publicProfiles").document(other).getForDisplay()
                    .addOnSuccessListener(profile -> {
                        if (!dialog.isShowing()) return;
                        String displayName = profile.getString("username");
                        // A missing or blank username falls back to a placeholder label; other
                        // names are shown trimmed.
                        name.setText(displayName == null || displayName.trim().isEmpty()
                                ? RiderLanguage.t("İsimsiz arkadaş") : displayName.trim());
                        String photo = profile.getString("photoBase64");
                        if (photo == null || photo.isEmpty()) return;
                        // A photo that cannot be bound is only logged, and the placeholder avatar
                        // stays.
                        try {
                            RiderAvatarThumbnails.bind(avatar, photo);
                        } catch (Exception ex) {
                            Log.w("RiderChat", "Davet profil fotoğrafı okunamadı", ex);
                        }
                    })
                    .addOnFailureListener(e -> {
                        if (dialog.isShowing()) name.setText(RiderLanguage.t("Profil yüklenemedi"));
                        Log.w("RiderChat", "Davet profili alınamadı", e);
                    });
        }
        RiderStyle.show(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Height is host.dp(76) per friend, capped at 55% of the display height. For example,
            // if host.dp(76) is 152 px, three friends on a 2000 px display give min(456, 1100) =
            // 456 px.
            int maxHeight = (int) (host.getResources().getDisplayMetrics().heightPixels * 0.55f);
            scroll.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(host.dp(76) * ids.size(), maxHeight)));
        }
    }

    /**
     * Public rooms, including those with no visibility field, get a direct-message invite with an
     * empty code. For closed or hidden rooms, only the owner may invite, and the room password
     * service sends it.
     */
    void sendRoomInvitation(String other, String roomId, String roomName) {
        if (RiderPenalties.block(host, "message")) return;
        String uid = host.myUid();
        if (uid == null) return;
        host.database().collection("rooms").document(roomId).get()
                .addOnSuccessListener(room -> {
                    // A room that no longer exists stops the send with a message.
                    if (!room.exists()) { host.message("Oda artık mevcut değil."); return; }
                    String visibility = room.getString("visibility");
                    if (visibility == null) visibility = "public";
                    if ("public".equals(visibility)) {
                        postRoomInvitation(other, roomId, roomName, visibility, "");
                    } else {
                        if (!uid.equals(room.getString("ownerId"))) {
                            host.message("Kapalı ve gizli odalara yalnızca oda sahibi davet gönderebilir."); return;
                        }
                        String roomIdCopy = roomId;
                        String peerCopy = other;
                        String roomNameForRetry = roomName;
                        RoomPasswordApi.request(SocialApi.data(
                                "action", "send", "roomId", roomId, "peer", other),
                                result -> host.message("Oda daveti arkadaşına gönderildi."),
                                error -> {
                                    // An error beginning with this prefix sends the owner to
                                    // editRoomPassword. Its success re-runs this method with the
                                    // same peer, room and name; any other error is just shown.
                                    if (error.startsWith("Önce bu oda")) {
                                        editRoomPassword(roomIdCopy, () -> sendRoomInvitation(
                                                peerCopy, roomIdCopy, roomNameForRetry));
                                    } else {
                                        host.message(error);
                                    }
                                });
                    }
                })
                .addOnFailureListener(e -> host.message(host.errorText(e)));
    }

    /**
     * Adds a room_invite message to the thread whose id is MainActivity.pairId of both uids. After
     * the write, it dispatches an invite notification with the new message id and that thread id.
     */
    void postRoomInvitation(String other, String roomId, String roomName, String visibility, String code) {
        String uid = host.myUid();
        if (uid == null) return;
        Map<String, Object> data = new HashMap<>();
        data.put("senderUid", uid);
        data.put("type", "room_invite");
        data.put("roomId", roomId);
        data.put("roomName", roomName);
        data.put("visibility", visibility);
        data.put("inviteCode", code);
        data.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
        host.database().collection("directMessages").document(MainActivity.pairId(uid, other))
                .collection("messages").add(data)
                .addOnSuccessListener(v -> {
                    host.message("Oda daveti arkadaşına gönderildi.");
                    RiderNotifications.dispatch("invite", v.getId(), MainActivity.pairId(uid, other), null);
                })
                .addOnFailureListener(e -> host.message(host.errorText(e)));
    }

    /**
     * Public rooms get a link. For others, only the owner may fetch the current password from the
     * service and share it as text. A missing room or no signed-in user does nothing.
     */
    void showInviteCode(String roomId, String name) {
        host.database().collection("rooms").document(roomId).get().addOnSuccessListener(room -> {
            if (!room.exists()) return;
            if ("public".equals(room.getString("visibility"))) { shareInvitation(roomId, name); return; }
            FirebaseUser user = host.auth.getCurrentUser();
            if (user == null) return;
            if (!user.getUid().equals(room.getString("ownerId"))) { host.message("Oda şifresini oda sahibinden iste."); return; }
            RoomPasswordApi.request(SocialApi.data("action", "share", "roomId", roomId), result -> {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "RiderChat: " + name
                                + RiderLanguage.t("\nOda şifresi: ") + result.optString("password"));
                host.startActivity(Intent.createChooser(share, "Oda şifresini paylaş"));
            }, error -> {
                // The same prefix as in sendRoomInvitation sends the owner to set a password
                // first, then re-runs this method for the same room.
                if (error.startsWith("Önce bu oda")) editRoomPassword(roomId, () ->
                        showInviteCode(roomId, name));
                else host.message(error);
            });
        }).addOnFailureListener(e -> host.message(host.errorText(e)));
    }

    /**
     * Puts the room id into the room query parameter of an https link and hands the text to the
     * system share chooser. An invalid id stops with a message and builds no link.
     */
    void shareInvitation(String roomId, String roomName) {
        if (!RiderLinkInvites.validInvitationId(roomId)) {
            host.message("Bu oda için davet oluşturulamadı.");
            return;
        }
        String link = new Uri.Builder()
                .scheme("https")
                .authority("invites.example")
                .path("/invite/")
                .appendQueryParameter("room", roomId)
                .build()
                .toString();
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                        "RiderChat’te " + roomName + RiderLanguage.t(" odasına katıl:\n") + link);
        host.startActivity(Intent.createChooser(share, "Oda davetini paylaş"));
    }
}
