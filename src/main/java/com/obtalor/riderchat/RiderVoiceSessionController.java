/*
 * Runs the voice side of a room screen for MainActivity. It admits the user, joins, connects,
 * updates the controls and tears the session down, keeping all state in the host's voiceState and
 * related fields. Group rooms are joined through SocialApi, which returns the server URL and token
 * directly. Other rooms are checked against the database, get a membership document written in a
 * transaction, and then fetch a voice token in startVoice before VoiceRoomService is started.
 * Asynchronous callbacks recheck that the viewed room, signed-in user and activity are unchanged,
 * and voiceGeneration (bumped by startVoice and stopVoice) makes stale token and connect callbacks
 * drop out. updateVoiceSession takes session updates from the service, refreshVoiceControls
 * derives every button, the music panel and the chat from the shared state, and stopVoice is the
 * teardown path.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no state besides the host reference; every flag it reads or writes lives on MainActivity
 * or its voiceState.
 */
final class RiderVoiceSessionController {
    private final MainActivity host;

    RiderVoiceSessionController(MainActivity host) {
        this.host = host;
    }

    void joinRoom(String roomId, String title) {
        // Only opens the room screen; voice is joined separately through joinWithCallPermission or
        // joinVoiceChat.
        if (RiderPenalties.block(host, "room")) return;
        if (host.auth.getCurrentUser() == null) { host.showLogin(); return; }
        host.displayRoom(roomId, title);
    }

    void joinWithCallPermission(String roomId, String title) {
        if (RiderPenalties.block(host, "room")) return;
        // A non-null phonePermissionRoomId means a phone-state request is still open;
        // onPermissions with code 1003 clears it and resumes the join for that room.
        if (host.voiceState.joiningRoom || host.voiceState.leavingRoom
                || host.voiceState.phonePermissionRoomId != null) return;
        if (host.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            joinVoiceChat(roomId, title);
            return;
        }
        // The phone state permission is requested only once; afterwards join without it.
        if (callPermissionWasRequested()) {
            joinVoiceChat(roomId, title);
            return;
        }
        // Stored so onPermissions can resume this room's join whatever the user answers.
        host.voiceState.phonePermissionRoomId = roomId;
        requestCallPermission();
    }

    boolean callPermissionWasRequested() {
        // The flag sits in the activity's private preferences (mode 0 is MODE_PRIVATE) and is only
        // ever set by requestCallPermission.
        return host.getPreferences(0).getBoolean("phone_state_permission_requested", false);
    }

    void requestCallPermission() {
        // Written before the system dialog appears, so a denial or a dismissed dialog never leads
        // to a second prompt.
        host.getPreferences(0).edit().putBoolean("phone_state_permission_requested", true).apply();
        host.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1003);
    }

    void joinVoiceChat(String roomId, String title) {
        if (RiderPenalties.block(host, "room")) return;
        // Only the room currently on screen can be joined, and never while a join or leave is in
        // progress.
        if (host.voiceState.joiningRoom || host.voiceState.leavingRoom || !roomId.equals(host.voiceState.viewedRoomId))
            return;
        // No voice room is recorded here, but the application-wide check reports one, so joining
        // is refused rather than starting a second session.
        if (host.voiceState.voiceRoomId == null && RiderChatApplication.hasActiveVoiceRoom()) {
            host.message("Önce devam eden grup görüşmenden ayrıl.");
            return;
        }
        if (host.voiceState.voiceRoomId != null) {
            if (!roomId.equals(host.voiceState.voiceRoomId)) {
                // Already in a voice room: the same room is a no-op, and a different room needs
                // confirmation to switch.
                RiderStyle.show(RiderStyle.dialog(host)
                    .setTitle(RiderLanguage.t("Sesli sohbet değiştirilsin mi?"))
                    .setMessage(RiderLanguage.t("Önceki sesli sohbet kapanacak."))
                    .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                    .setPositiveButton(RiderLanguage.t("Geç"), (d, w) -> {
                        // Ignore the confirmation if the user left this room
                        // while the AlertDialog was open.
                        if (roomId.equals(host.voiceState.viewedRoomId)
                                && !host.voiceState.leavingRoom) {
                            // stopVoice clears voiceRoomId, so the recursive call takes the
                            // fresh-join path instead of showing this dialog again.
                            stopVoice();
                            joinVoiceChat(roomId, title);
                        }
                    }).create());
            }
            return;
        }
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null) return;
        String uid = user.getUid();
        // Set before any async work; refreshVoiceControls disables the join button while it is
        // true, and every callback below clears it.
        host.voiceState.joiningRoom = true;
        refreshVoiceControls();
        voiceStatus("Katılımcılar kontrol ediliyor…");
        // Temporary group rooms are joined through the social API, which returns the voice token.
        if (roomId.matches("group-[A-Za-z0-9]{20}-[a-f0-9-]{36}")) {
            // "group-" is 6 characters, so the group id is indices 6 to 25 and index 26 is the
            // separator dash.
            String groupId = roomId.substring(6, 26);
            // The call id runs from index 27 to the end, which is the 36 characters matched by the
            // pattern.
            String callId = roomId.substring(27);
            SocialApi.request("groupJoin", SocialApi.data(
                    "groupId", groupId, "callId", callId, "mode", "room"), result -> {
                // Cleared first so every exit from this callback leaves joining unblocked.
                host.voiceState.joiningRoom = false;
                // The response must echo this room id and the "room" mode, and the activity must
                // be resumed; otherwise nothing is connected.
                if (!canFinishJoining(roomId, uid)
                        || !host.resumed
                        || !roomId.equals(result.optString("roomId"))
                        || !"room".equals(result.optString("mode"))) {
                    refreshVoiceControls();
                    return;
                }
                host.voiceState.voiceRoomId = roomId;
                host.voiceState.voiceRoomName = title;
                host.voiceState.voiceMemberUid = uid;
                // This path skips startVoice, so these flags are set here directly:
                // voiceStartRequested lets updateVoiceSession treat a dropped session as a
                // failure, and openMicOnConnect lets maybeOpenMicrophone enable the mic once.
                host.voiceState.voiceStartRequested = true;
                host.voiceState.connectingVoice = true;
                host.voiceState.openMicOnConnect = true;
                try {
                    VoiceRoomService.connectGroup(host, groupId, callId, roomId, title, uid,
                            result.optString("serverUrl"), result.optString("token"), "room");
                    requestVoiceNotificationPermission();
                } catch (RuntimeException error) {
                    // finishVoiceFailure runs stopVoice, which resets the fields just set above.
                    finishVoiceFailure(roomId, "Ses servisi başlatılamadı.");
                }
                refreshVoiceControls();
            }, error -> {
                host.voiceState.joiningRoom = false;
                refreshVoiceControls();
                if (canFinishJoining(roomId, uid)) host.message(error);
            });
            return;
        }
        // Regular rooms: the room and its members are read from the server, not the cache, so the
        // capacity check sees current data.
        OracleDatabase.DocumentReference reference = host.database().collection("rooms").document(roomId);
        reference.get(OracleDatabase.Source.SERVER).continueWithTask(roomTask -> {
            OracleDatabase.DocumentSnapshot room = roomTask.getResult();
            if (!room.exists()) {
                throw new OracleDatabase.OracleException("Bu oda artık mevcut değil.",
                        OracleDatabase.OracleException.Code.NOT_FOUND);
            }
            Long configuredLimit = room.getLong("maxParticipants");
            // A room without maxParticipants allows 20 members.
            int limit = configuredLimit == null ? 20 : configuredLimit.intValue();
            return reference.collection("members").get(OracleDatabase.Source.SERVER).continueWith(membersTask -> {
                OracleDatabase.QuerySnapshot members = membersTask.getResult();
                boolean isMember = false;
                for (OracleDatabase.DocumentSnapshot member : members.getDocuments()) {
                    if (uid.equals(member.getId())) {
                        isMember = true;
                        break;
                    }
                }
                // An existing member may rejoin a full room. With a limit of 20 and 20 member
                // documents, a listed uid passes, while an unlisted one throws "Bu oda dolu.",
                // whose message failVoiceJoin shows when it arrives as the error's cause.
                if (members.size() >= limit && !isMember)
                    throw new IllegalStateException("Bu oda dolu.");
                // The null result only signals that the admission checks passed.
                return null;
            });
        }).addOnSuccessListener(ignored -> {
            // Rechecked because the user may have left the room or signed out during the two
            // server reads.
            if (!canFinishJoining(roomId, uid)) {
                host.voiceState.joiningRoom = false;
                refreshVoiceControls();
                return;
            }
            Map<String, Object> member = new HashMap<>();
            member.put("username", host.username);
            // joinedAt is filled in by the server clock, not the device clock.
            member.put("joinedAt", OracleDatabase.FieldValue.serverTimestamp());
            // Keep an existing invite code, or use a known one for a new membership.
            host.database().runTransaction(transaction -> {
                // The room is re-read inside the transaction, so a deletion between the capacity
                // check and this write aborts the join.
                OracleDatabase.DocumentSnapshot freshRoom = transaction.get(reference);
                if (!freshRoom.exists()) {
                    throw new OracleDatabase.OracleException("Bu oda artık mevcut değil.",
                            OracleDatabase.OracleException.Code.NOT_FOUND);
                }
                OracleDatabase.DocumentSnapshot existing = transaction.get(reference.collection("members").document(uid));
                if (existing.exists()) {
                    // Only a String invite code is carried over; any other type is dropped.
                    Object code = existing.get("inviteCode");
                    if (code instanceof String) {
                        member.put("inviteCode", code);
                    }
                } else if (host.knownRoomCodes.containsKey(roomId)) {
                    member.put("inviteCode", host.knownRoomCodes.get(roomId));
                }
                // set replaces the whole document, which is why an existing inviteCode has to be
                // copied into the new data first.
                transaction.set(reference.collection("members").document(uid), member);
                return null;
            }).addOnSuccessListener(result -> {
                host.voiceState.joiningRoom = false;
                // The user moved on while the transaction ran: the membership just written is
                // deleted unless this room is already the active voice room, whose cleanup
                // stopVoice owns.
                if (!canFinishJoining(roomId, uid)) {
                    if (host.voiceState.voiceRoomId == null
                            || !roomId.equals(host.voiceState.voiceRoomId)) {
                        removeVoiceMember(roomId, uid);
                    }
                    refreshVoiceControls();
                    return;
                }
                host.voiceState.voiceRoomId = roomId;
                host.voiceState.voiceRoomName = title;
                host.voiceState.voiceMemberUid = uid;
                // startVoice fetches a voice token and starts the service; the entry sound and
                // notification request follow right away.
                startVoice(roomId);
                host.premiumExtras.playRoomEntrySound(roomId);
                requestVoiceNotificationPermission();
            }).addOnFailureListener(error -> failVoiceJoin(roomId, error));
        }).addOnFailureListener(error -> failVoiceJoin(roomId, error));
    }

    /**
     * Called after each async step. It is true only while the same room is on screen, the same uid
     * is signed in and the activity is neither finishing nor destroyed.
     */
    boolean canFinishJoining(String roomId, String uid) {
        FirebaseUser current = host.auth.getCurrentUser();
        return roomId.equals(host.voiceState.viewedRoomId) && current != null
                && uid.equals(current.getUid()) && !host.isFinishing() && !host.isDestroyed();
    }

    void failVoiceJoin(String roomId, Exception error) {
        host.voiceState.joiningRoom = false;
        refreshVoiceControls();
        if (roomId.equals(host.voiceState.viewedRoomId) && !host.isDestroyed()) {
            // An IllegalStateException cause, such as the full-room check, carries a ready user
            // message; other errors go through errorText.
            String message = error.getCause() instanceof IllegalStateException
                    ? error.getCause().getMessage() : host.errorText(error);
            voiceStatus("Sesli sohbete katılınamadı.");
            host.message(message);
        }
    }

    void requestVoiceNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission from API 33. It is asked at most once,
        // tracked in the "voice_room" preferences, and onPermissions ignores the result code 1002.
        if (Build.VERSION.SDK_INT >= 33 && host.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences preferences = host.getSharedPreferences("voice_room", Context.MODE_PRIVATE);
            if (preferences.getBoolean("notification_permission_requested", false)) return;
            preferences.edit().putBoolean("notification_permission_requested", true).apply();
            host.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1002);
        }
    }

    void confirmRoomDeletion(String roomId) {
        // No second dialog while a delete or leave is running or when the room is no longer on
        // screen.
        if (host.deletingRoom || host.voiceState.leavingRoom || !roomId.equals(host.voiceState.viewedRoomId)) return;
        RiderStyle.show(RiderStyle.dialog(host)
            .setTitle(RiderLanguage.t("Odayı sil?"))
            .setMessage(RiderLanguage.t("Oda listeden kaldırılacak ve katılımcıların ses oturumu kapanacak."))
            .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
            .setPositiveButton(RiderLanguage.t("Odayı Sil"), (d, w) -> deleteRoom(roomId))
            .create());
    }

    void deleteRoom(String roomId) {
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null || host.deletingRoom || host.voiceState.leavingRoom
                || !roomId.equals(host.voiceState.viewedRoomId)) return;
        // deletingRoom blocks repeat deletes and disables the chat button; it is reset on failure
        // only while the room is still shown, and otherwise in onRoomDeleted.
        host.deletingRoom = true;
        host.database().collection("rooms").document(roomId).delete()
                .addOnSuccessListener(ignored -> onRoomDeleted(roomId))
                .addOnFailureListener(error -> {
                    if (!host.isDestroyed() && roomId.equals(host.voiceState.viewedRoomId)) {
                        host.deletingRoom = false;
                        host.message("Oda silinemedi: " + host.errorText(error));
                    }
                });
    }

    void onRoomDeleted(String roomId) {
        // Ignored once the user has navigated away, so a late success does not yank them off
        // another screen.
        if (host.isFinishing() || host.isDestroyed() || !roomId.equals(host.voiceState.viewedRoomId)) return;
        // If voice was in this room, stopVoice deletes the membership; otherwise the membership
        // document is deleted directly.
        if (roomId.equals(host.voiceState.voiceRoomId)) stopVoice();
        else {
            FirebaseUser user = host.auth.getCurrentUser();
            if (user != null) removeVoiceMember(roomId, user.getUid());
        }
        host.voiceState.viewedRoomId = null;
        host.voiceState.viewedRoomName = null;
        host.deletingRoom = false;
        // Listeners stop before the rooms or login screen is shown, so nothing from the deleted
        // room updates the new screen.
        host.stopListeners();
        if (host.auth.getCurrentUser() == null) host.showLogin(); else host.showRooms();
        host.message("Oda silindi.");
    }


    /**
     * Works as a stale-callback filter. startVoice captures the generation, for example 5, and
     * stopVoice raises it to 6, so callbacks holding 5 return early. It is also called from the
     * token thread.
     */
    boolean isCurrentVoice(int generation, String roomId) {
        return generation == host.voiceState.voiceGeneration && roomId.equals(host.voiceState.voiceRoomId)
                && !host.isFinishing() && !host.isDestroyed();
    }

    void voiceStatus(String text) {
        if (host.voiceState.viewedRoomId == null || host.microphoneStatus == null) return;
        host.microphoneStatus.setText(text);
        // An empty text hides the status line instead of leaving a blank view.
        host.microphoneStatus.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void updateVoiceSession(VoiceRoomService.Session session) {
        // Session updates during a leave are ignored because stopVoice is already resetting the
        // state.
        if (host.isFinishing() || host.isDestroyed() || host.voiceState.leavingRoom) return;
        if (session == null) {
            // A null session counts as a failure only if a voice room is recorded and either no
            // service is bound or a session had arrived before; a bound service that has not yet
            // reported is still starting.
            if (host.voiceState.voiceRoomId != null && (host.voiceState.voiceService == null || host.voiceState.voiceSession != null)) {
                finishVoiceFailure(host.voiceState.voiceRoomId, "Ses servisi bağlantısı kesildi.");
            }
            return;
        }
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null || !user.getUid().equals(session.getUid())) {
            // The session belongs to a signed-out or different user; end it.
            if (host.voiceState.voiceService != null) host.voiceState.voiceService.endSession();
            return;
        }
        // Group sessions in any mode other than "room" are ignored here.
        if (session.getGroupId() != null && !"room".equals(session.getGroupMode())) return;
        String sessionRoomId = session.getRoomId();
        boolean sessionConnecting = host.voiceState.voiceService != null
                && host.voiceState.voiceService.isConnecting();
        // A session that is neither connected nor connecting is a failure only for the recorded
        // room after a start was requested; anything else is ignored.
        if (!session.getConnected() && !sessionConnecting) {
            if (sessionRoomId.equals(host.voiceState.voiceRoomId)
                    && host.voiceState.voiceStartRequested) {
                finishVoiceFailure(sessionRoomId, session.getStatus());
            }
            return;
        }
        // When a different room is recorded the update is dropped; when none is recorded, the
        // service's session is adopted as the current voice room.
        if (host.voiceState.voiceRoomId != null
                && !sessionRoomId.equals(host.voiceState.voiceRoomId)) return;
        host.voiceState.voiceRoomId = sessionRoomId;
        host.voiceState.voiceRoomName = session.getRoomName();
        host.voiceState.voiceMemberUid = session.getUid();
        host.voiceState.voiceSession = session;
        host.voiceState.voiceStartRequested = true;
        // connectingVoice mirrors the service, so toggleMicrophone stays blocked until the
        // connection finishes.
        host.voiceState.connectingVoice = sessionConnecting;
        refreshVoiceControls();
        host.refreshSpeakingRings();
        maybeOpenMicrophone();
    }

    void refreshVoiceControls() {
        // Nothing is updated while paused; onPermissions, updateVoiceSession and similar callers
        // rely on a later call after resume.
        if (!host.resumed) return;
        host.refreshVoiceShortcut();
        if (host.voiceState.viewedRoomId == null || host.joinVoiceButton == null
                || host.isFinishing() || host.isDestroyed()) return;
        // joined means the room on screen is the voice room; connected and callActive narrow it to
        // a live session and a phone call in progress.
        boolean joined = host.voiceState.viewedRoomId.equals(host.voiceState.voiceRoomId);
        boolean connected = joined && host.voiceState.voiceSession != null
                && host.voiceState.voiceSession.getConnected();
        boolean callActive = connected && host.voiceState.voiceSession.getCallActive();
        // The flag is re-derived from the session's effective mute state on every refresh,
        // overriding any local value.
        host.voiceState.microphoneEnabled = connected && !host.voiceState.voiceSession.getEffectiveMicrophoneMuted();
        updateMicrophoneUI();
        host.microphoneButton.setEnabled(connected && !callActive
                && !host.voiceState.voiceSession.getChangingMicrophone());
        boolean soundMuted = connected && host.voiceState.voiceSession.getEffectiveOutputMuted();
        host.outputMuteButton.setEnabled(connected && !callActive && !host.voiceState.leavingRoom);
        host.outputMuteButton.setText(soundMuted ? RiderLanguage.t("Sesi Aç") : "Sesi Kapat");
        host.outputMuteButton.setContentDescription(RiderLanguage.t(soundMuted ? "Konuşma ve müzik sesini aç" : "Konuşma ve müzik sesini kapat"));
        host.setControlIcon(host.outputMuteButton, soundMuted ? 6 : 5);
        // While joined but not yet connected the button stays visible, disabled, with the
        // connecting label.
        host.joinVoiceButton.setVisibility(joined && connected ? View.GONE : View.VISIBLE);
        host.joinVoiceButton.setEnabled(!host.voiceState.joiningRoom && !host.voiceState.leavingRoom && !joined);
        host.joinVoiceButton.setText(RiderLanguage.t(joined || host.voiceState.joiningRoom ? "Bağlanılıyor…" : "Sohbete Katıl"));
        host.leaveVoiceButton.setEnabled(joined && !host.voiceState.leavingRoom);
        voiceStatus(callActive ? RiderLanguage.t("Telefon çağrısı · Mikrofon ve ses kapalı")
                : joined && host.voiceState.voiceSession != null ? host.voiceState.voiceSession.getStatus()
                : joined ? RiderLanguage.t("Ses odasına bağlanılıyor…")
                : host.voiceState.voiceRoomId != null ? "Sesli sohbet · " + host.voiceState.voiceRoomName : "");
        FirebaseUser user = host.auth.getCurrentUser();
        boolean active = connected && user != null && !host.voiceState.leavingRoom;
        // The music panel is built once per active session and torn down as soon as voice is
        // inactive; musicRoomId is captured so its callbacks keep targeting this room.
        if (active && host.roomMusic == null) {
            String musicRoomId = host.voiceState.viewedRoomId;
            host.roomMusic = new RoomMusic(host, host.database(), musicRoomId, user,
                    host.voiceNetwork.automaticClient(),
                    () -> host.showMusicVolume(musicRoomId),
                    () -> { if (host.voiceState.voiceService != null) host.voiceState.voiceService.toggleLocalMusic(musicRoomId); },
                    () -> host.voiceState.voiceService == null || host.voiceState.voiceService.isLocalMusicEnabled());
            host.musicContainer.addView(host.roomMusic.view(), new LinearLayout.LayoutParams(-1, -2));
            host.premiumExtras.applyMusicIdentity(musicRoomId);
        } else if (!active) closeRoomMusic();
        if (host.roomMusic != null) host.roomMusic.showPlaybackError(host.voiceState.voiceService == null
                ? null : host.voiceState.voiceService.getMusicPlaybackError(host.voiceState.viewedRoomId));
        host.musicContainer.setVisibility(host.roomMusic != null ? View.VISIBLE : View.GONE);
        boolean chatEnabled = user != null
                && !host.voiceState.leavingRoom && !host.deletingRoom;
        host.chatButton.setEnabled(chatEnabled);
        // Temporary group rooms cannot be shared through invites.
        boolean isVisibleServerRoom = host.voiceState.viewedRoomId.startsWith("group-");
        host.inviteButton.setEnabled(active && !isVisibleServerRoom);
        host.chatButton.setAlpha(chatEnabled ? 1f : .65f);
        host.inviteButton.setAlpha(active && !isVisibleServerRoom ? 1f : .65f);
        // The room chat is created once, when joined and not in rider mode. A pending mention
        // holds a room id and a target, and is consumed only when its room matches.
        if (chatEnabled && joined && host.roomChat == null && !host.riderMode) {
            host.roomChat = new RoomChat(host, host.database().collection("rooms").document(host.voiceState.viewedRoomId).collection("messages"),
                    user.getUid(), host.username, host.chatButton);
            String[] mention = host.pendingRoomMention;
            if (mention != null && mention[0].equals(host.voiceState.viewedRoomId)) {
                host.pendingRoomMention = null;
                host.roomChat.openAt(mention[1]);
            }
        } else if (!chatEnabled) closeRoomChat();
    }

    // Closes the room chat and resets the chat button label.
    void closeRoomChat() {
        // Nothing to do when no chat is open, so this is safe to call repeatedly.
        if (host.roomChat == null) return;
        host.roomChat.close();
        host.roomChat = null;
        if (host.chatButton != null) host.chatButton.setText(RiderLanguage.t("Sohbet"));
    }

    void finishVoiceFailure(String roomId, String status) {
        // stopVoice runs first, so the failure status lands on a reset screen.
        stopVoice();
        // The status line is used when the failed room is on screen; otherwise the text appears as
        // a message.
        if (roomId.equals(host.voiceState.viewedRoomId)) voiceStatus(status);
        else host.message(status);
    }

    void startVoice(String roomId) {
        host.voiceState.openMicOnConnect = true;
        // The new generation is captured here; any later stopVoice or startVoice makes every
        // callback below return early.
        int generation = ++host.voiceState.voiceGeneration;
        host.voiceState.connectingVoice = true;
        host.voiceState.microphoneEnabled = false;
        refreshVoiceControls();
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null) { finishVoiceFailure(roomId, "Oturum bulunamadı."); return; }
        // getIdToken(true) forces a fresh token from the server rather than a cached one.
        user.getIdToken(true).addOnCompleteListener(tokenTask -> {
            if (!isCurrentVoice(generation, roomId)) return;
            if (!tokenTask.isSuccessful() || tokenTask.getResult() == null || tokenTask.getResult().getToken() == null) {
                finishVoiceFailure(roomId, "Oturum doğrulanamadı. Tekrar dene.");
                return;
            }
            String firebaseToken = tokenTask.getResult().getToken();
            FirebaseUser voiceUser = user;
            // The token requests are blocking network calls, so they run off the UI thread and
            // return through runOnUiThread.
            new Thread(() -> {
                RiderVoiceNetwork.TokenResult result = null;
                RiderVoiceNetwork.TokenRequestException lastError = null;
                for (RiderVoiceNetwork.NetworkMode mode : host.voiceNetwork.networkModes()) {
                    if (!isCurrentVoice(generation, roomId)) return;
                    try {
                        result = host.voiceNetwork.requestVoiceToken(mode.client, roomId, firebaseToken);
                        break;
                    } catch (RiderVoiceNetwork.TokenRequestException error) {
                        lastError = error;
                        // Try the next network mode only for retryable errors without an HTTP response.
                        if (!error.retryable || error.httpStatus > 0) break;
                    }
                }
                if (result == null) {
                    RiderVoiceNetwork.TokenRequestException error = lastError;
                    host.runOnUiThread(() -> {
                        if (!isCurrentVoice(generation, roomId)) return;
                        if (error != null) Log.w("RiderChat", error.stage + " HTTP " + error.httpStatus + " " + host.errorText(error));
                        finishVoiceFailure(roomId, "Ses bağlantısı kurulamadı. Tekrar dene.");
                    });
                    return;
                }
                RiderVoiceNetwork.TokenResult tokenResult = result;
                host.runOnUiThread(() -> {
                    if (!isCurrentVoice(generation, roomId)) return;
                    Runnable start = () -> {
                        if (!isCurrentVoice(generation, roomId)) return;
                        try {
                            VoiceRoomService.connect(host, roomId, host.voiceState.voiceRoomName,
                                    voiceUser.getUid(), host.username, tokenResult.serverUrl, tokenResult.token);
                            host.voiceState.voiceStartRequested = true;
                        } catch (RuntimeException startError) {
                            finishVoiceFailure(roomId, "Ses servisi başlatılamadı. Tekrar dene.");
                        }
                    };
                    // When paused, connecting is deferred to pendingVoiceStart; the runnable
                    // rechecks the generation, and stopVoice clears it.
                    if (host.resumed) start.run();
                    else {
                        host.voiceState.pendingVoiceStart = start;
                        voiceStatus("Bağlantıyı tamamlamak için Rider Chat’e dön.");
                    }
                });
            }).start();
        });
    }

    // Opens the microphone once after connecting, while the activity is in the foreground.
    void maybeOpenMicrophone() {
        // Opens the mic only in the foreground with window focus, on a connected session with no
        // phone call, and only while openMicOnConnect is set.
        if (!host.voiceState.openMicOnConnect || !host.resumed || !host.hasWindowFocus()
                || host.voiceState.voiceRoomId == null || host.voiceState.leavingRoom
                || host.voiceState.voiceService == null || host.voiceState.voiceSession == null
                || !host.voiceState.voiceSession.getConnected()
                || host.voiceState.voiceSession.getCallActive()) return;
        // Cleared before toggling, so the automatic open happens at most once per connect.
        host.voiceState.openMicOnConnect = false;
        if (!host.voiceState.voiceSession.getMicrophoneEnabled()) toggleMicrophone();
    }

    // Holds a proximity wake lock while room audio is routed to the earpiece.
    void setRoomEarpieceProximity(boolean enabled) {
        if (!enabled) {
            // Releases only a held lock and always drops the reference, so the lock is recreated
            // on the next enable.
            if (host.voiceState.roomEarpieceProximity != null) {
                if (host.voiceState.roomEarpieceProximity.isHeld())
                    host.voiceState.roomEarpieceProximity.release();
                host.voiceState.roomEarpieceProximity = null;
            }
            return;
        }
        // An already-held lock is kept rather than acquiring a second one.
        if (host.voiceState.roomEarpieceProximity != null
                && host.voiceState.roomEarpieceProximity.isHeld()) return;
        PowerManager powerManager = (PowerManager) host.getSystemService(Context.POWER_SERVICE);
        // On devices without proximity wake locks nothing is held.
        if (powerManager == null || !powerManager.isWakeLockLevelSupported(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        try {
            host.voiceState.roomEarpieceProximity = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "RiderChat:RoomEarpiece");
            host.voiceState.roomEarpieceProximity.acquire();
        } catch (RuntimeException error) {
            // A failed acquire leaves no reference, so release later sees nothing to do.
            host.voiceState.roomEarpieceProximity = null;
        }
    }

    void showAudioRouteMenu() {
        if (host.microphoneButton == null || host.voiceState.voiceSession == null
                || !host.voiceState.voiceSession.getConnected()
                || host.voiceState.voiceSession.getCallActive()) return;
        // Choosing the earpiece turns the proximity lock on; any other output releases it.
        RiderAudioOutputPanel.showSystem(host, output ->
                setRoomEarpieceProximity(output == CallAudioRoute.Output.EARPIECE));
    }

    void toggleMicrophone() {
        if (host.voiceState.voiceRoomId == null || host.voiceState.leavingRoom
                || host.voiceState.connectingVoice || host.voiceState.voiceService == null
                || host.voiceState.voiceSession == null
                || !host.voiceState.voiceSession.getConnected()
                || host.voiceState.voiceSession.getCallActive()) return;
        // A manual toggle cancels the pending automatic mic open.
        host.voiceState.openMicOnConnect = false;
        if (host.voiceState.voiceSession.getMicrophoneEnabled()) {
            host.voiceState.voiceService.setMicrophoneEnabled(false);
            return;
        }
        if (host.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // A negative value means no microphone request is outstanding. Storing the current
            // generation lets onPermissions drop the answer if voice was restarted or stopped
            // meanwhile.
            if (host.voiceState.micPermissionGeneration < 0) {
                host.voiceState.micPermissionGeneration = host.voiceState.voiceGeneration;
                host.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1001);
            }
            return;
        }
        host.voiceState.voiceService.setMicrophoneEnabled(true);
    }

    void updateMicrophoneUI() {
        if (host.microphoneButton == null) return;
        host.microphoneButton.setText(host.voiceState.microphoneEnabled ? "Mikrofon\nKapat"
                : RiderLanguage.t("Mikrofon\nAç"));
        host.setControlIcon(host.microphoneButton, host.voiceState.microphoneEnabled ? 0 : 3);
    }

    void onPermissions(int requestCode, int[] grantResults) {
        // Code 1003 resumes the stored join whether or not phone state was granted; the call
        // monitor is refreshed first so it reflects the new grant.
        if (requestCode == 1003) {
            if (host.voiceState.voiceService != null) host.voiceState.voiceService.refreshPhoneCallMonitor();
            String roomId = host.voiceState.phonePermissionRoomId;
            host.voiceState.phonePermissionRoomId = null;
            if (roomId != null && roomId.equals(host.voiceState.viewedRoomId) && !host.isDestroyed())
                joinVoiceChat(roomId, host.voiceState.viewedRoomName);
            return;
        }
        if (requestCode != 1001) return;
        // Reset to -1 so toggleMicrophone can ask again. A request made at generation 7 is ignored
        // if a stop has since raised it to 8.
        int requestedGeneration = host.voiceState.micPermissionGeneration;
        host.voiceState.micPermissionGeneration = -1;
        if (requestedGeneration != host.voiceState.voiceGeneration
                || host.voiceState.voiceRoomId == null || host.voiceState.leavingRoom) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The flag is set again so maybeOpenMicrophone, which keeps its foreground and
            // connection checks, actually opens the mic.
            host.voiceState.openMicOnConnect = true;
            maybeOpenMicrophone();
        }
        else host.message("Mikrofon izni verilmedi");
    }


    void closeRoomMusic() {
        if (host.roomMusic == null) return;
        host.roomMusic.close();
        host.roomMusic = null;
        // The panel views are removed so a later session adds a fresh one.
        if (host.musicContainer != null) host.musicContainer.removeAllViews();
    }

    void stopVoice() {
        // Captured before the fields are cleared, for the membership delete at the end.
        String roomId = host.voiceState.voiceRoomId;
        String uid = host.voiceState.voiceMemberUid;
        // leavingRoom blocks other voice actions until the cleanup below is done.
        host.voiceState.leavingRoom = true;
        closeRoomMusic();
        setRoomEarpieceProximity(false);
        host.voiceState.openMicOnConnect = false;
        // Bumping the generation invalidates any pending token request or deferred connect from
        // startVoice.
        host.voiceState.voiceGeneration++;
        host.voiceState.connectingVoice = false;
        host.voiceState.microphoneEnabled = false;
        host.voiceState.pendingVoiceStart = null;
        host.voiceState.voiceStartRequested = false;
        host.voiceState.voiceRoomId = null;
        host.voiceState.voiceRoomName = null;
        host.voiceState.voiceMemberUid = null;
        host.voiceState.voiceSession = null;
        // With no bound service there is no session to end, so the service itself is stopped.
        if (host.voiceState.voiceService != null) host.voiceState.voiceService.endSession();
        else host.stopService(new Intent(host, VoiceRoomService.class));
        // The delete is skipped when either value was null, such as a stop with no recorded
        // session.
        removeVoiceMember(roomId, uid);
        // Cleared before the refresh so the join and leave buttons are enabled again.
        host.voiceState.leavingRoom = false;
        refreshVoiceControls();
    }

    void removeVoiceMember(String roomId, String uid) {
        if (roomId == null || uid == null) return;
        host.database().collection("rooms").document(roomId)
            .collection("members").document(uid).delete()
            .addOnFailureListener(error -> Log.w("RiderChat", "Sesli oda üyeliği kaldırılamadı", error));
    }

    void leaveVoiceChat() {
        // The proximity lock is released even when there is no voice session in this room to
        // leave.
        setRoomEarpieceProximity(false);
        // Leaves only when the viewed room is the voice room and no leave is already running.
        if (host.voiceState.viewedRoomId == null || !host.voiceState.viewedRoomId.equals(host.voiceState.voiceRoomId) || host.voiceState.leavingRoom) return;
        stopVoice();
    }


}
