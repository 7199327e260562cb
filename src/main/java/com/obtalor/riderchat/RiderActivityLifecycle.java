/*
 * Carries out MainActivity's lifecycle work. The host forwards its create, resume, focus, pause,
 * stop, destroy, new-intent, save-state and result callbacks here. Almost all state lives on the
 * host. The two flags held here are set by afterStop so that the next afterResume knows whether to
 * rebuild the rider screen or reload home discovery. The voice room service is bound in
 * afterCreate through one ServiceConnection and unbound in beforeDestroy. Activity and permission
 * results pass down a chain of handlers until one claims them.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class RiderActivityLifecycle {
    private final MainActivity host;
    /**
     * Set when the activity stops in rider mode, because rider listeners are torn down then;
     * afterResume clears it and rebuilds the viewed room or the rider tab.
     */
    private boolean riderScreenSuspended;
    /**
     * True when the last stop happened outside rider mode on navigation index 0; afterResume
     * reloads home discovery only if that index is still showing, then resets the flag.
     */
    private boolean refreshHomeAfterStop;

    RiderActivityLifecycle(MainActivity host) {
        this.host = host;
    }

    /**
     * On connect the binder is cast to VoiceRoomService.LocalBinder, so this connection only works
     * for the in-process service bound in afterCreate.
     */
    private final ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            host.voiceState.voiceService = ((VoiceRoomService.LocalBinder) binder).getService();
            // The voice listener is attached as soon as the service arrives; afterResume adds it
            // again and beforeDestroy removes it.
            host.voiceState.voiceService.addListener(host.voiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulling the reference makes every voice-service null check in this class skip its
            // call until a reconnect.
            host.voiceState.voiceService = null;
            host.updateVoiceSession(null);
        }
    };

    /**
     * Runs before pause; resumed is set false here and set back to true as the first step of
     * afterResume.
     */
    void beforePause() {
        RiderSocialTools.stopAudio();
        if (host.voiceState.voiceService != null) {
            host.voiceState.voiceService.setSpeakerIndicatorsVisible(false);
        }
        host.directMedia.pause();
        host.videoEditor.close();
        host.resumed = false;
        RiderPenalties.pause(host);
    }

    void afterStop() {
        // Example: outside rider mode on index 0 the flag becomes true and home discovery is
        // suspended; on index 3, or in rider mode, it becomes false and nothing is suspended.
        refreshHomeAfterStop = !host.riderMode
                && host.screenState.mainNavigationIndex == 0;
        if (refreshHomeAfterStop) {
            host.suspendHomeDiscovery();
        }
        // In rider mode, stopping drops listeners and notifications and leaves direct media, which
        // is why afterResume must redraw the rider screen.
        if (host.riderMode) {
            riderScreenSuspended = true;
            host.stopListeners();
            host.clearSocialNotifications();
            host.directMedia.leave();
        }
        // Direct media is suspended in both modes, but afterResume resumes it only outside rider
        // mode.
        host.directMedia.suspend();
        // An open voice note is finished with true and its playback stopped before the activity
        // leaves view.
        if (host.notesController.isVoiceNotesVisible()) {
            host.notesController.finishVoiceNote(true);
            host.notesController.stopVoiceNotePlayback();
        }
    }

    void afterResume() {
        host.resumed = true;
        // Pro ownership is checked only with a Pro theme and a signed-in uid. The callback
        // captured uid and socialTicket, so socialCurrent drops an answer for another user or an
        // older ticket, and errors are ignored too.
        if (RiderStyle.isProTheme(host.theme)
                && host.auth != null && host.auth.getUid() != null) {
            String uid = host.auth.getUid();
            long ticket = host.socialTicket();
            RiderProAccess.own(false, (data, error) -> {
                if (!host.socialCurrent(uid, ticket) || error != null) {
                    return;
                }
                if (!RiderProAccess.ownActive()
                        && RiderStyle.isProTheme(host.theme)) {
                    // Without active Pro the theme falls back to WHITE and the current main tab is
                    // redrawn, but only when no room is viewed and rider mode is off.
                    host.theme = RiderStyle.Theme.WHITE;
                    int index = host.screenState.mainNavigationIndex;
                    // The bound 5 equals the number of routes: index 2 runs showInbox, index 4
                    // runs showMyProfile, and any other index redraws nothing.
                    if (index >= 0 && index < 5
                            && host.voiceState.viewedRoomId == null
                            && !host.riderMode) {
                        Runnable[] routes = {
                                host::showHome, host::showRooms,
                                host::showInbox, host::showRiderPlaza,
                                host::showMyProfile
                        };
                        routes[index].run();
                    }
                }
            });
        }
        RiderPenalties.resume(host);
        // A blocked account gets the restricted screen and a penalty refresh, then returns early,
        // skipping everything below including the refreshHomeAfterStop reset.
        if (RiderPenalties.accountBlocked()) {
            host.showRestrictedAccount();
            RiderPenalties.refresh(host);
            return;
        }
        // Registered on each resume that passes the block check; the callback logs out and shows a
        // message.
        RiderSecurity.register(host, () -> {
            host.logout();
            host.message("Bu oturum uzaktan kapatıldı.");
        });
        // Rebuilds after a rider-mode stop: the room is redisplayed only when both its saved id
        // and name exist, otherwise the rider tab is shown; if rider mode was turned off in
        // between, the flag is simply cleared.
        if (riderScreenSuspended) {
            riderScreenSuspended = false;
            if (host.riderMode) {
                String roomId = host.voiceState.viewedRoomId;
                String roomName = host.voiceState.viewedRoomName;
                if (roomId != null && roomName != null) {
                    host.displayRoom(roomId, roomName);
                } else {
                    host.showRiderTab();
                }
            }
        }
        if (!host.riderMode) {
            host.directMedia.resume();
            if (refreshHomeAfterStop
                    && host.screenState.mainNavigationIndex == 0) {
                host.refreshHomeDiscovery();
            }
        }
        refreshHomeAfterStop = false;
        // Speaker indicators are shown only when a room is viewed and at least one speaker avatar
        // exists.
        if (host.voiceState.voiceService != null) {
            host.voiceState.voiceService.addListener(host.voiceListener);
            host.voiceState.voiceService.setSpeakerIndicatorsVisible(
                    host.voiceState.viewedRoomId != null
                            && !host.speakerAvatars.isEmpty());
        }
        host.refreshVoiceControls();
        host.refreshSpeakingRings();

        // On every resume the current activity intent is passed again to the call and direct push
        // handlers, and any pending direct push is opened.
        RiderNotifications.registerToken();
        host.showNextFriendRequestPopup();
        host.startIncomingCallListener();
        host.openCallFromPush(host.getIntent());
        host.captureDirectPush(host.getIntent());
        host.openPendingDirectPush();
        // These screen hooks are optional Runnables on screen state, each run only when set.
        if (host.screenState.refreshCallShortcut != null) {
            host.screenState.refreshCallShortcut.run();
        }
        if (host.screenState.markVisibleDirectMessagesRead != null) {
            host.screenState.markVisibleDirectMessagesRead.run();
        }
        if (host.screenState.markVisibleGroupMessagesRead != null) {
            host.screenState.markVisibleGroupMessagesRead.run();
        }

        if (host.voiceState.voiceService != null) {
            host.voiceState.voiceService.refreshPhoneCallMonitor();
        }
        // The pending start is taken and cleared before it runs, so it runs at most once even if
        // it queues another start.
        Runnable pending = host.voiceState.pendingVoiceStart;
        host.voiceState.pendingVoiceStart = null;
        if (pending != null) {
            pending.run();
        }

        host.maybeOpenMicrophone();
    }

    void onFocus(boolean hasFocus) {
        // Losing focus does nothing.
        if (!hasFocus) {
            return;
        }
        // Mikrofon (bekliyorsa) açılır.
        host.maybeOpenMicrophone();
        // Görünen direkt mesajlar okundu işaretlenir.
        if (host.screenState.markVisibleDirectMessagesRead != null) {
            host.screenState.markVisibleDirectMessagesRead.run();
        }
    }

    void beforeDestroy() {
        // The dialog field is cleared before dismiss is called; direct media is left only when a
        // dialog was open.
        if (host.riderChatDialog != null) {
            android.app.Dialog old = host.riderChatDialog;
            host.riderChatDialog = null;
            old.dismiss();
            host.directMedia.leave();
        }
        RiderPenalties.pause(host);
        RiderSocialTools.stopAudio();
        host.setRoomEarpieceProximity(false);
        host.videoEditor.close();
        host.riderStatuses.destroy();
        // The static weak reference is cleared only if it still points at this host, so a newer
        // instance that set it in its own afterCreate keeps its entry.
        if (MainActivity.activeInstance.get() == host) {
            MainActivity.activeInstance.clear();
        }
        host.notesController.closeSession();
        host.premiumController.closeSession();
        host.closeSocialSession();
        host.profileDetails.closeSession();
        host.profileEditor.closeSession();
        host.readController.closeSession();
        // Voice stops only for a joined room with no start request pending; voiceGeneration is
        // bumped and the pending start dropped in every case.
        if (host.voiceState.voiceRoomId != null
                && !host.voiceState.voiceStartRequested) {
            host.stopVoice();
        }
        host.voiceState.voiceGeneration++;
        host.voiceState.pendingVoiceStart = null;
        host.stopListeners();
        host.clearSocialNotifications();
        host.callController.stopIncomingCalls();
        if (host.voiceState.voiceService != null) {
            host.voiceState.voiceService.removeListener(host.voiceListener);
        }
        // Unbinding happens only when bindService returned true in afterCreate.
        if (host.voiceState.voiceServiceBound) {
            host.unbindService(voiceConnection);
        }
        host.voiceNetwork.close();
    }

    void afterCreate(Bundle savedInstanceState) {
        // On API 33 and later, back gestures are routed to host.onBackPressed through the
        // back-invoked dispatcher at default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            host.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    host::onBackPressed
            );
        }
        host.directMedia = new DirectChatMedia(host);
        MainActivity.activeInstance = new WeakReference<>(host);
        AutomaticPowerSaver.start(host);
        host.theme = RiderStyle.theme(host);
        host.auth = FirebaseAuth.getInstance();
        // Rider mode is restored per uid, so auth must be assigned before this line.
        host.riderMode = RiderModeSettings
                .restore(host, host.auth.getUid());
        host.db = OracleDatabase.getInstance();
        host.profileExtras = new RiderProfileExtras(host, host.db);
        host.premiumExtras = new RiderPremiumExtras(host);
        host.pushNavigation.restore(savedInstanceState);
        host.captureDirectPush(host.getIntent());
        host.setupNotificationChannel();
        RiderNotifications.channels(host);

        java.util.ArrayList<String> startupPermissions =
                new java.util.ArrayList<>();
        // Only missing permissions that apply to the running SDK are collected: notifications from
        // API 33 and Bluetooth connect from API 31. All are asked for in one request, and only
        // when at least one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            startupPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && host.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            startupPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!startupPermissions.isEmpty()) {
            host.requestPermissions(
                    startupPermissions.toArray(new String[0]), 6201);
        }
        host.voiceNetwork.initialize();
        // The bindService result is kept so beforeDestroy unbinds only a successful binding.
        host.voiceState.voiceServiceBound = host.bindService(new Intent(host, VoiceRoomService.class),
                voiceConnection, android.content.Context.BIND_AUTO_CREATE);
        // These bundle keys match the ones written by saveState.
        if (savedInstanceState != null) {
            host.restoreRoomId = savedInstanceState.getString("viewed_room_id");
            host.restoreRoomName = savedInstanceState.getString("viewed_room_name");
        }

        // On a fresh start the invite comes from the intent's link data; on re-creation it comes
        // from the saved bundle.
        host.pendingInvite = savedInstanceState == null
                ? RiderLinkInvites.invitationRoom(host.getIntent().getData())
                : savedInstanceState.getString("pending_invite");
        // Unlike the invite, the profile id is always read from the intent data, even on
        // re-creation.
        host.pendingProfileRiderId =
                RiderLinkInvites.profileRiderId(host.getIntent().getData());
        host.checkUser();
        RiderNotifications.registerToken();
    }

    /**
     * Each listener is removed and its field nulled, so a repeated call skips the ones already
     * gone.
     */
    void stopListeners() {
        if (host.voiceState.voiceService != null) {
            host.voiceState.voiceService.setSpeakerIndicatorsVisible(false);
        }
        host.speakerAvatars.clear();
        host.clearProfileListeners();
        host.friendsScreen.clearFriendPresence();
        host.closeRoomMusic();
        host.closeRoomChat();
        if (host.activeRoomListener != null) {
            host.activeRoomListener.remove();
            host.activeRoomListener = null;
        }
        if (host.membersListener != null) {
            host.membersListener.remove();
            host.membersListener = null;
        }
    }

    void newIntent(Intent intent) {
        // A blocked account ignores new intents entirely.
        if (RiderPenalties.accountBlocked()) {
            return;
        }
        host.captureDirectPush(intent);
        host.openCallFromPush(intent);
        host.openPendingDirectPush();
        String invitedRoom = RiderLinkInvites.invitationRoom(intent.getData());
        if (invitedRoom != null) {
            host.linkInvites.acceptInvitation(invitedRoom);
        }
        String profileId = RiderLinkInvites.profileRiderId(intent.getData());
        if (profileId != null) {
            // A profile link opens the friend search right away when signed in; otherwise the id
            // is kept in pendingProfileRiderId.
            if (host.myUid() != null) {
                host.findFriend(profileId);
            } else {
                host.pendingProfileRiderId = profileId;
            }
        }
    }

    void saveState(Bundle outState) {
        outState.putString("pending_invite", host.pendingInvite);
        host.pushNavigation.save(outState);
        outState.putString("viewed_room_id", host.voiceState.viewedRoomId);
        outState.putString("viewed_room_name", host.voiceState.viewedRoomName);
    }

    void activityResult(int requestCode, int resultCode, Intent data) {
        // Results are offered in this order and the first handler returning true consumes them;
        // premiumExtras is null-checked, and the profile editor receives whatever is left.
        if (RiderIntelligentLab.onResult(host, requestCode, resultCode, data)) return;
        if (RiderSocialTools.onResult(host, requestCode, resultCode, data)) return;
        if (host.directMedia.onActivityResult(requestCode, resultCode, data)) return;
        if (host.profileExtras.onActivityResult(requestCode, resultCode, data)) return;
        if (host.roomListScreen.onActivityResult(requestCode, resultCode, data)) return;
        if (host.premiumExtras != null
                && host.premiumExtras.onActivityResult(
                requestCode, resultCode, data)) return;
        if (host.riderStatuses.handlePhotoResult(
                requestCode, resultCode, data)) return;
        if (host.socialGroups.onActivityResult(
                requestCode, resultCode, data)) return;
        if (RiderExploreScreen.onActivityResult(
                host, requestCode, resultCode, data)) {
            return;
        }
        host.profileEditor.onPhotoResult(requestCode, resultCode, data);
    }

    void permissionsResult(int requestCode, int[] grantResults) {
        // Permission results follow the same first-claim chain, with the voice session controller
        // as the final fallback.
        if (host.videoDownload.onPermissions(requestCode, grantResults)) return;
        if (RiderLocationShare.onPermissions(
                host, requestCode, grantResults)) return;
        if (host.directMedia.onPermissions(
                requestCode, grantResults)) return;
        if (host.riderStatuses.onPermissions(
                requestCode, grantResults)) return;
        if (host.notesController.onPermissions(requestCode, grantResults)) return;
        host.voiceSessionController.onPermissions(requestCode, grantResults);
    }

}
