/*
 * Tears down a signed-in session in two ways. logout closes every per-session controller,
 * listener, audio source and notification, then waits for the push-token unregistration and the
 * presence clear to finish before signOut wipes credentials, caches and user fields and shows the
 * login screen. showRestrictedAccount runs a smaller teardown that keeps the user signed in and
 * replaces the screen with a penalty panel plus recheck and logout buttons. clearProfileImages
 * resets the user's own avatar and cover state and is also called by signOut.
 */
package com.obtalor.riderchat;

/** Owns per-user shutdown and localized account restriction presentation. */
final class RiderSessionController {
    private final MainActivity host;

    RiderSessionController(MainActivity host) { this.host = host; }

    void logout() {
        host.notesController.closeSession();
        host.premiumController.closeSession();
        host.closeSocialSession();
        host.profileDetails.closeSession();
        host.clearPendingSessionNavigation();
        host.directMedia.leave();
        host.callController.stopIncomingCalls();
        host.riderMode = false;
        RiderModeSettings.exit(host);
        if (host.riderChatDialog != null) host.riderChatDialog.dismiss();
        RiderSocialTools.stopAudio();
        host.readController.closeSession();
        host.profileEditor.closeSession();
        host.riderStatuses.close();
        host.stopListeners();
        host.stopVoice();
        host.clearSocialNotifications();
        // Push token unregistration and presence clearing both run while the user is still signed
        // in: signing out waits for both deletes (each runs on a worker that checks the account).
        com.google.android.gms.tasks.Tasks.whenAllComplete(RiderNotifications.unregisterToken(),
                ((RiderChatApplication) host.getApplication()).clearPresence()).addOnCompleteListener(deleted -> signOut());
    }

    /**
     * This runs after both deletes finish, whether they succeeded or failed, because
     * whenAllComplete completes either way; auth.signOut therefore comes after the server calls
     * that needed the signed-in user.
     */
    private void signOut() {
        ((RiderChatApplication) host.getApplication()).clearPresence();
        RiderSecurity.clearProof();
        RiderPenalties.clear(host);
        host.auth.signOut();
        RiderPremiumApi.clearSession();
        RiderProAccess.clear();
        RiderGalleryThumbnails.clear();
        RiderSocialTools.clearSession();
        host.profileImages.clear();
        RiderAvatarThumbnails.clear();
        RiderInbox.clearCaches();
        // The cached identity fields are reset to empty strings rather than null.
        host.displayedOwnRiderId = "";
        host.username = "";
        clearProfileImages();
        host.tabScrollState.clear();
        // The login screen is shown last, after all per-user state has been cleared.
        host.showLogin();
    }

    /**
     * This does not sign out, so the user can recheck the restriction through
     * RiderPenalties.refresh or leave through the logout button; it closes fewer pieces than
     * logout does.
     */
    void showRestrictedAccount() {
        host.notesController.closeSession();
        host.premiumController.closeSession();
        host.closeSocialSession();
        host.profileDetails.closeSession();
        host.profileEditor.closeSession();
        host.readController.closeSession();
        host.riderMode = false;
        RiderModeSettings.exit(host);
        if (host.riderChatDialog != null) host.riderChatDialog.dismiss();
        host.stopListeners();
        host.stopVoice();
        host.clearSocialNotifications();
        host.callController.stopIncomingCalls();
        // setup replaces the screen; the penalty panel and then the two buttons are appended to
        // host.layout in that order.
        host.setup("Hesap Uzaklaştırma");
        RiderPenalties.addAccountPanel(host, host.layout);
        host.placeButton(host.layout, host.polishedButton(
                RiderLanguage.t("Tekrar Kontrol Et"), host.theme.accentSoft,
                host.theme.accentSoft, host.theme.accent,
                () -> RiderPenalties.refresh(host)), 12);
        host.placeButton(host.layout, host.polishedButton(
                RiderLanguage.t("Çıkış Yap"), host.theme.dangerSoft,
                host.theme.dangerSoft, host.theme.danger, host::logout), 12);
    }

    void clearProfileImages() {
        RiderAvatarThumbnails.clear();
        host.profilePhotoBase64 = "";
        host.profileDetails.clearDecodedAvatar();
        host.profileExtras.clearOwnCover();
    }
}
