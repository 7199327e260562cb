/*
 * Runs the host activity's sign-in lifecycle: it builds the startup, login, registration,
 * email-verification, retry and profile-setup screens, plus the account-deletion and
 * password-reset dialogs. After sign-in, control passes through a chain of asynchronous gates by
 * callback: checkUser, then RiderSecurity.ensure, then RiderPenalties.login, then
 * RiderLegal.ensure, then loadAcceptedProfile, which finally shows home or profile setup. Each
 * gate gets a continuation, a retry screen and usually a logout. All shared state lives on the
 * host. Late callbacks compare a captured screenVersion, uid or social ticket with the current one
 * and return when the screen or user has changed.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuthMultiFactorException;
import com.google.firebase.auth.FirebaseUser;

/**
 * Keeps no state of its own besides the host activity; every screen, flag and counter it reads or
 * writes belongs to that host.
 */
final class RiderAuthController {
    private final MainActivity host;

    RiderAuthController(MainActivity host) { this.host = host; }

    /**
     * Replaces the whole content view with a centred brand splash in the current theme. Several
     * async paths show it while they wait for a result.
     */
    void showStartupLoading() {
        RiderStyle.Theme t = RiderStyle.theme(host);
        FrameLayout root = new FrameLayout(host);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(t.page);

        LinearLayout column = host.column(0, 12);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(host.dp(28), host.dp(24), host.dp(28), host.dp(24));
        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // Lifts the column 24dp above the exact centre.
        column.setTranslationY(-host.dp(24));
        ImageView logo = new ImageView(host);
        logo.setImageResource(R.drawable.rider_brand_rounded);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Caps the logo at 156dp and shrinks it on narrow displays to keep 48dp free on each side.
        // For example, 360dp of width gives min(156, 264) = 156dp, while 200dp of width gives
        // 104dp.
        int logoSize = Math.min(host.dp(156), host.getResources().getDisplayMetrics()
                .widthPixels - host.dp(96));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
        logoParams.bottomMargin = host.dp(6);
        column.addView(logo, logoParams);

        SpannableString brand = new SpannableString("RiderChat");
        // The span covers characters 5 to 8 (the end index 9 is exclusive), so only the second
        // word of the brand takes the accent colour.
        brand.setSpan(new ForegroundColorSpan(t.accent), 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView title = host.polishedText("", 30, t.ink, true);
        title.setText(brand);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        TextView subtitle = host.polishedText(RiderLanguage.t("Farklı hayatlar, ortak frekans."), 14, t.muted, false);
        subtitle.setGravity(Gravity.CENTER);
        column.addView(subtitle);
        // Starts fully transparent so the 220 ms fade-in below is visible.
        column.setAlpha(0);
        column.animate().alpha(1).setDuration(220).withLayer().start();

        host.setContentView(root);
        host.getWindow().setStatusBarColor(t.page);
        host.getWindow().setNavigationBarColor(t.page);
        // On a light theme the light-bar flags give dark system icons; a dark theme clears every
        // flag, leaving light icons.
        int visibility = t.dark ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        host.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Decides the first screen. With no signed-in user, rider mode is cleared and login is shown.
     * A user with an email that is not yet verified goes to the verify screen. A user whose email
     * is null skips the verification check and enters the gate chain behind the splash.
     */
    void checkUser() {
        if (host.auth.getCurrentUser() == null) {
            host.riderMode = false;
            RiderModeSettings.exit(host);
            showLogin();
        } else if (host.auth.getCurrentUser().getEmail() != null
                && !host.auth.getCurrentUser().isEmailVerified()) {
            showVerifyEmail();
        } else {
            showStartupLoading();
            // Passes the continuation, logout and retry callbacks in that order;
            // resumeAccountAfterLogin uses the same order with a different continuation.
            RiderSecurity.ensure(host, this::checkUserVerified, host::logout, this::showProfileRetry);
        }
    }

    /**
     * Second gate of the startup chain; a successful result continues to loadVerifiedProfile, and
     * any other result shows the retry screen.
     */
    void checkUserVerified() {
        RiderPenalties.login(host, this::loadVerifiedProfile, this::showProfileRetry);
    }

    /**
     * Rereads the current user because the earlier gates run asynchronously, and the user may have
     * signed out or stayed unverified meanwhile.
     */
    void loadVerifiedProfile() {
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null) {
            showLogin();
        } else if (!user.isEmailVerified() && user.getEmail() != null) {
            showVerifyEmail();
        } else {
            RiderLegal.ensure(host, this::loadAcceptedProfile, this::showProfileRetry,
                    host::logout);
        }
    }

    /**
     * Last step of the chain. It captures the uid and social ticket, registers the remote-logout
     * handler, starts the premium and pro-access preloads, and arms a 15-second fallback. It then
     * reads users/{uid}: a complete profile leads home, an incomplete one to setup, and a failure
     * to the retry screen.
     */
    void loadAcceptedProfile() {
        FirebaseUser initialUser = host.auth.getCurrentUser();
        if (initialUser == null) { showLogin(); return; }
        String signedInUid = initialUser.getUid();
        // The uid and ticket pair lets socialCurrent reject callbacks that belong to an earlier
        // sign-in.
        long signedInTicket = host.socialTicket();
        RiderSecurity.register(host, () -> {
            host.logout();
            host.message("Bu oturum uzaktan kapatıldı.");
        });
        RiderPremiumApi.preloadStatus((data, error) -> {
            if (!host.socialCurrent(signedInUid, signedInTicket)) return;
            RiderStyle.Theme updated = RiderStyle.theme(host);
            // Theme objects are compared by reference. The current main tab is redrawn only when a
            // tab is active (index ≥ 0) and no voice room is open. The index picks from the five
            // destinations, so index 2 reruns showInbox, and it must stay within 0–4.
            if (host.theme != updated && host.screenState.mainNavigationIndex >= 0
                    && host.voiceState.viewedRoomId == null) {
                host.theme = updated;
                Runnable[] destinations = {host::showHome, host::showRooms, host::showInbox,
                        host::showRiderPlaza, host::showMyProfile};
                destinations[host.screenState.mainNavigationIndex].run();
            } else {
                host.theme = updated;
            }
        });
        // Repeats the preload handler for the pro-access result, so whichever of the two answers
        // changes the theme triggers the redraw.
        RiderProAccess.own(true, (data, error) -> {
            if (!host.socialCurrent(signedInUid, signedInTicket)) return;
            RiderStyle.Theme updated = RiderStyle.theme(host);
            if (host.theme != updated && host.screenState.mainNavigationIndex >= 0
                    && host.voiceState.viewedRoomId == null) {
                host.theme = updated;
                Runnable[] destinations = {host::showHome, host::showRooms, host::showInbox,
                        host::showRiderPlaza, host::showMyProfile};
                destinations[host.screenState.mainNavigationIndex].run();
            } else {
                host.theme = updated;
            }
        });
        showStartupLoading();
        // Incrementing screenVersion outdates callbacks from any earlier load; the timeout and
        // both listeners below act only while the captured value is still current.
        int version = ++host.screenVersion;
        // After 15 s the retry screen appears, but only if the activity is alive and nothing has
        // changed screenVersion since this load began.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!host.isFinishing() && !host.isDestroyed() && version == host.screenVersion) showProfileRetry();
        }, 15000);
        host.database().collection("users").document(signedInUid).get().addOnSuccessListener(document -> {
            if (version != host.screenVersion) return;
            FirebaseUser currentUser = host.auth.getCurrentUser();
            // Drops the document if the user signed out or switched accounts while the read was
            // pending.
            if (currentUser == null || !signedInUid.equals(currentUser.getUid())) return;
            // Absent fields are stored as empty strings, so these host fields never hold null
            // after a load.
            host.profilePhotoBase64 = document.getString("photoBase64") == null
                    ? "" : document.getString("photoBase64");
            host.displayedOwnRiderId = document.getString("riderId") == null
                    ? "" : document.getString("riderId");
            String username = document.getString("username");
            // The profile counts as complete only with a non-blank username and a riderId present;
            // anything else sends the user to showProfileSetup.
            if (username != null && !username.trim().isEmpty()
                    && document.getString("riderId") != null) {
                host.username = username;
                host.publishSession();
                // A relaunch in rider mode returns to the rider tab, as entering it does.
                if (host.riderMode) host.showRiderTab(); else host.showHome();
                host.refreshRole();
                // Posting defers this work until after the tab has been shown. socialCurrent is
                // checked again because a sign-out can happen between the post and its run.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!host.socialCurrent(signedInUid, signedInTicket)) return;
                    // The cover preload is skipped in rider mode and while AutomaticPowerSaver
                    // reports saving.
                    if (!host.riderMode && !AutomaticPowerSaver.saving(host)) {
                        host.profileExtras.preloadOwnCover(signedInUid);
                    }
                    host.publishPublicProfile(document.getString("riderId"));
                    if (!host.riderMode) RiderSocialTools.checkIn(host);
                });
                // The pending rider id is cleared before findFriend runs, so it is handled once
                // and not again on a later profile load.
                if (host.pendingProfileRiderId != null) {
                    String requestedRiderId = host.pendingProfileRiderId;
                    host.pendingProfileRiderId = null;
                    host.findFriend(requestedRiderId);
                }
                host.openPendingDirectPush();
                RiderNotifications.registerToken();
                host.checkUsernameTransition(signedInUid, document.getString("riderId"));
            }
            else {
                showProfileSetup();
            }
        }).addOnFailureListener(error -> {
            // Uses the same version guard as success, so a failure from an outdated load does not
            // replace the current screen.
            if (version != host.screenVersion) return;
            host.message(host.errorText(error));
            showProfileRetry();
        });
    }

    /**
     * Follows checkUser's branches after a fresh sign-in, but does not touch rider mode. Its
     * continuation, resumeVerifiedAccount, adds an account-deletion "resume" request before the
     * normal chain runs.
     */
    void resumeAccountAfterLogin() {
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null) showLogin();
        else if (user.getEmail() != null && !user.isEmailVerified()) showVerifyEmail();
        else {
            showStartupLoading();
            RiderSecurity.ensure(host, this::resumeVerifiedAccount, host::logout,
                    this::showProfileRetry);
        }
    }

    void resumeVerifiedAccount() {
        // Runs the penalty gate; if allowed, it continues to the deletion-resume request.
        RiderPenalties.login(host, this::resumeVerifiedAccountAllowed, this::showProfileRetry);
    }

    /**
     * Sends the "resume" action so that signing in again cancels a scheduled deletion. An error
     * signs the user out and returns to login. Success reruns checkUser, which goes through the
     * security and penalty gates again before the profile loads.
     */
    void resumeVerifiedAccountAllowed() {
        String uid = host.myUid();
        RiderAccountApi.request("account-deletion", RiderPremiumApi.payload("resume"), (data, error) -> {
            // Objects.equals also matches when both uids are null; any change of user, or a
            // finishing activity, drops the response.
            if (!java.util.Objects.equals(uid, host.myUid()) || host.isFinishing()) return;
            if (error != null) { host.auth.signOut(); showLogin(); host.message(error); return; }
            checkUser();
            if (data != null && data.optBoolean("restored")) host.message("Hesap silme talebin iptal edildi.");
        });
    }

    /**
     * Fetches the deletion status before showing anything. There are three outcomes: a notice when
     * deletion is not enabled, a notice when the account is banned, and otherwise the form. With
     * no signed-in uid it does nothing.
     */
    void showAccountDeletion() {
        String uid = host.myUid();
        if (uid == null) return;
        RiderAccountApi.request("account-deletion", RiderPremiumApi.payload("status"), (data, error) -> {
            if (!java.util.Objects.equals(uid, host.myUid()) || host.isFinishing() || host.isDestroyed()) return;
            // A null response with no error is treated as a failure too; when an error exists, its
            // text is shown instead of the generic one.
            if (error != null || data == null) {
                host.message(error == null
                        ? RiderLanguage.t("Hesap silme durumu alınamadı.") : error);
                return;
            }
            if (!data.optBoolean("enabled"))
                host.themedNotice("Hesap silme", "Kalıcı silme henüz etkin değil. Kişisel verilerin güvenli temizliği doğrulanıyor.", false);
            else if (data.optBoolean("accountBanned"))
                host.themedNotice("Hesap kısıtlı", "Hesap silme için yönetim ile iletişime geç.", false);
            else showAccountDeletionForm();
        });
    }

    /**
     * Needs a user with an email because the password is checked through an email credential. A
     * click runs reauthentication, a forced token refresh, the security gate and the "schedule"
     * request, in that order. On success it optionally erases local notes, closes the dialog and
     * logs out.
     */
    void showAccountDeletionForm() {
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null || user.getEmail() == null) return;
        String owner = user.getUid();
        Dialog dialog = new Dialog(host);
        LinearLayout panel = RiderPanels.panel(host, "Hesabımı Sil", dialog::dismiss);
        panel.addView(host.polishedText(RiderLanguage.t("Hesabın 7 gün sonra kalıcı olarak silinecek. Bu süre içinde tekrar giriş yaparsan talebin iptal edilir. Özel mesajların, konuşma geçmişin, kişisel verilerin ve Premium hakların da silinir."), 14, host.theme.ink, false));
        EditText password = new EditText(host);
        password.setHint(RiderLanguage.t("Şifren")); password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RiderStyle.field(password);
        panel.addView(password, new LinearLayout.LayoutParams(-1, host.dp(48)));
        CheckBox eraseLocalNotes = new CheckBox(host);
        eraseLocalNotes.setText(RiderLanguage.t("Bu hesaba ait telefondaki yazılı ve sesli Rider Notları da şimdi sil. Bu işlem geri alınamaz; 7 günlük hesap kurtarma süresi sesli notları geri getirmez."));
        eraseLocalNotes.setTextColor(host.theme.ink);
        eraseLocalNotes.setChecked(false);
        panel.addView(eraseLocalNotes);
        Button delete = host.polishedButton(RiderLanguage.t("Silme İşlemini Başlat"),
                host.theme.dangerSoft, host.theme.dangerSoft, host.theme.danger, () -> {});
        panel.addView(delete, new LinearLayout.LayoutParams(-1, host.dp(48)));
        delete.setOnClickListener(v -> {
            // Each step in this chain first checks that the same owner is signed in and the dialog
            // is still open. A stale step returns without re-enabling the controls.
            if (!owner.equals(host.myUid()) || !dialog.isShowing()) return;
            boolean deleteTranscript = eraseLocalNotes.isChecked();
            String currentPassword = password.getText().toString();
            if (currentPassword.isEmpty()) { password.setError("Şifreni gir"); return; }
            // Scheduling is refused while a private call or a voice room is active.
            if (PrivateCallService.activeCallId() != null || host.voiceState.voiceRoomId != null) {
                host.message("Önce aktif görüşmenden ayrıl."); return;
            }
            // Both controls stay disabled while the chain runs; every failure branch below turns
            // both back on.
            delete.setEnabled(false); eraseLocalNotes.setEnabled(false);
            user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), currentPassword))
                    .addOnCompleteListener(reauth -> {
                // The password field is emptied as soon as reauthentication finishes, whether it
                // succeeded or not.
                password.setText("");
                if (!owner.equals(host.myUid()) || !dialog.isShowing()) return;
                if (!reauth.isSuccessful()) {
                    delete.setEnabled(true); eraseLocalNotes.setEnabled(true);
                    host.message("Şifre doğrulanamadı."); return;
                }
                // Forcing a token refresh after reauthentication ensures the schedule request is
                // sent with a newly issued token.
                user.getIdToken(true).addOnCompleteListener(token -> {
                    if (!owner.equals(host.myUid()) || !dialog.isShowing()) return;
                    if (!token.isSuccessful()) {
                        delete.setEnabled(true); eraseLocalNotes.setEnabled(true);
                        host.message("Oturum doğrulanamadı."); return;
                    }
                    // The security gate's two non-success callbacks only restore the controls,
                    // leaving the dialog open for another try.
                    RiderSecurity.ensure(host, () -> {
                        if (!owner.equals(host.myUid()) || !dialog.isShowing()) return;
                        RiderAccountApi.request("account-deletion",
                                RiderPremiumApi.payload("schedule"), (response, requestError) -> {
                            // Only the owner is checked here, so a successful schedule is
                            // completed even if the dialog was closed while the request ran.
                            if (!owner.equals(host.myUid())) return;
                            // Success requires a deleteAt field in the response; its absence is
                            // reported like an error.
                            if (requestError != null || response == null || !response.has("deleteAt")) {
                                delete.setEnabled(true); eraseLocalNotes.setEnabled(true);
                                host.message(requestError == null
                                        ? RiderLanguage.t("Silme talebi doğrulanamadı.")
                                        : requestError); return;
                            }
                            // The || short-circuits, so notes are erased only when the box was
                            // ticked. An unticked box counts as cleared, and a failed erase adds a
                            // warning to the message.
                            boolean localCleared = !deleteTranscript || host.notesController.eraseLocalNotes(owner);
                            dialog.dismiss();
                            host.logout();
                            host.message(RiderLanguage.t("Hesap silme talebin alındı. 7 gün içinde giriş yaparak iptal edebilirsin.")
                                    + (localCleared ? "" :
                                    RiderLanguage.t(" Yerel notların tamamı temizlenemedi.")));
                        });
                    }, () -> { delete.setEnabled(true); eraseLocalNotes.setEnabled(true); },
                            () -> { delete.setEnabled(true); eraseLocalNotes.setEnabled(true); });
                });
            });
        });
        panel.addView(host.polishedButton(RiderLanguage.t("Vazgeç"),
                host.theme.control, host.theme.control, host.theme.ink, dialog::dismiss),
                new LinearLayout.LayoutParams(-1, host.dp(48)));
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Chooses the retry text by connectivity. No active network or no INTERNET capability means
     * offline; any exception while checking leaves the default of reachable. The manual retry
     * reruns checkUser, and an automatic retry is scheduled only when the internet seems
     * reachable.
     */
    void showProfileRetry() {
        boolean internetReachable = true;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                Network network = connectivity.getActiveNetwork();
                android.net.NetworkCapabilities capabilities = network == null ? null
                        : connectivity.getNetworkCapabilities(network);
                internetReachable = capabilities != null && capabilities.hasCapability(
                        android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } catch (Throwable ignored) { }
        host.setup(RiderLanguage.t(internetReachable
                ? "Sunucu Yanıt Vermiyor" : "İnternet Bağlantısı Yok"));
        host.text(RiderLanguage.t(internetReachable
                ? "Sunucu şu an yanıt vermiyor, birkaç saniye sonra otomatik tekrar denenecek."
                : "İnternet bağlantını kontrol et ve tekrar dene."));
        host.button(RiderLanguage.t("Tekrar Dene"), host.theme.accent, this::checkUser);
        host.button(RiderLanguage.t("Çıkış Yap"), host.theme.muted, host::logout);
        if (internetReachable) {
            // The version is captured after the screen is built; the retry 5 s later runs only if
            // host.onScreen accepts that version and a user is still signed in.
            int version = host.screenVersion;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (host.onScreen(version) && host.auth.getCurrentUser() != null) checkUser();
            }, 5000);
        }
    }

    /**
     * Builds the frame that login and registration share, then sets host.layout to a new card
     * column. authField, authPassword, authButton and registrationCheck append to that card, so
     * they must run after this method. Incrementing screenVersion outdates callbacks from the
     * previous screen.
     */
    void authForm(String buttonText, boolean initialMode) {
        // Clears voice-note and voice-room shortcut state before the content view is replaced.
        host.leaveVoiceNotes();
        host.voiceRoomShortcut = null;
        ++host.screenVersion;
        FrameLayout page = new FrameLayout(host);
        page.setFitsSystemWindows(true);
        page.setBackgroundColor(0xFF160C20);
        ImageView logo = new ImageView(host);
        logo.setImageResource(R.drawable.rider_brand_rounded);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAlpha(0.18f);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        logoParams.setMargins(host.dp(24), host.dp(24), host.dp(24), host.dp(24));
        page.addView(logo, logoParams);

        ScrollView scrollView = new ScrollView(host);
        scrollView.setFillViewport(true);
        page.addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = host.column(22, 10);
        content.setPadding(host.dp(22), host.dp(12), host.dp(22), host.dp(22));
        scrollView.addView(content);
        if (!initialMode) {
            TextView back = host.polishedText("‹", 32, 0xFFFFF5FF, true);
            back.setContentDescription(RiderLanguage.t("Girişe dön"));
            back.setGravity(Gravity.CENTER);
            content.addView(back, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
            // The back arrow does nothing while a registration is in flight.
            back.setOnClickListener(v -> { if (!host.registrationInFlight) showLogin(); });
        } else {
            content.addView(new View(host), new LinearLayout.LayoutParams(1, host.dp(32)));
        }
        ImageView brand = new ImageView(host);
        brand.setImageResource(R.drawable.rider_brand_rounded);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
                host.dp(101), host.dp(101));
        brandParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(brand, brandParams);
        TextView appName = host.polishedText("", 37, 0xFFFFF5FF, true);
        appName.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        appName.setGravity(Gravity.CENTER);
        SpannableString allAppName = new SpannableString("RIDERCHAT");
        // Colours characters 5 to 8 of the nine-letter name; the flags value 0 leaves the span's
        // inclusive or exclusive behaviour at its default.
        allAppName.setSpan(new ForegroundColorSpan(0xFFE266FF), 5, 9, 0);
        appName.setText(allAppName);
        content.addView(appName);
        // On login the 90dp spacer has weight 1 in the fill-viewport scroll content and pushes the
        // card down; registration uses a fixed 14dp with no weight.
        content.addView(new View(host), new LinearLayout.LayoutParams(
                1, host.dp(initialMode ? 90 : 14),
                initialMode ? 1f : 0f));

        // Every field, button and checkbox added afterwards lands in this card.
        host.layout = host.column(16, 12);
        host.layout.setBackground(host.polishedBackground(0xE81D1027, 0xE81D1027, 22));
        content.addView(host.layout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView heading = host.polishedText(buttonText, 23, 0xFFFFF5FF, true);
        heading.setGravity(Gravity.CENTER);
        host.layout.addView(heading, host.params());
        host.setContentView(page);
        host.getWindow().setStatusBarColor(0xFF160C20);
        host.getWindow().setNavigationBarColor(0xFF160C20);
        // Clearing all flags gives light system icons on the dark auth background, whatever the
        // theme.
        host.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * Styles a field from host.field for the auth card. authPassword relies on host.field having
     * already attached the field to a LinearLayout. The icon follows the hint prefix: email hints
     * get the mail icon, username and display-name hints get the person icon, and other hints (the
     * passwords) get none.
     */
    EditText authField(String hint) {
        EditText field = host.field(hint);
        field.setTextColor(0xFFFFF5FF);
        field.setHintTextColor(0xFFDBBFDC);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF30203A);
        shape.setCornerRadius(host.dp(17));
        field.setBackground(shape);
        field.setMinHeight(host.dp(48));
        field.setPadding(host.dp(14), host.dp(8), host.dp(14), host.dp(8));
        if (hint.startsWith("E-posta") || hint.startsWith("Kullanıcı adı")
                || hint.startsWith("Görünen ad")) {
            int icon = hint.startsWith("E-posta") ? R.drawable.rider_auth_mail
                    : R.drawable.rider_auth_person;
            Drawable drawable = host.getDrawable(icon);
            if (drawable != null) {
                // mutate() stops the tint from leaking into other users of the same drawable.
                drawable = drawable.mutate();
                drawable.setTint(0xFFEDB8FF);
                drawable.setBounds(0, 0, host.dp(22), host.dp(22));
                field.setCompoundDrawablesRelative(drawable, null, null, null);
                field.setCompoundDrawablePadding(host.dp(10));
            }
        }
        return field;
    }

    /**
     * Swaps the styled field for host.passwordField's wrapper at the same index with the same
     * layout params, then returns the inner EditText. The field has to be removed first because a
     * view can have only one parent.
     */
    EditText authPassword(String hint) {
        EditText field = authField(hint);
        LinearLayout parent = (LinearLayout) field.getParent();
        int index = parent.indexOfChild(field);
        ViewGroup.LayoutParams size = field.getLayoutParams();
        parent.removeViewAt(index);
        parent.addView(host.passwordField(field, 0xFFEDB8FF), index, size);
        return field;
    }

    /**
     * Adds a 48dp button to the current card; primary buttons use the stronger fill. Clearing the
     * background tint keeps the theme tint from recolouring the drawable styled just above.
     */
    Button authButton(String text, boolean primary, Runnable action) {
        int fill = primary ? 0xFF7B1AB6 : 0xFF35213F;
        int labelColor = primary ? 0xFFFFF5FF : 0xFFEDB8FF;
        Button button = host.polishedButton(text, fill, fill, labelColor, action);
        RiderStyle.button(button, fill, labelColor);
        button.setBackgroundTintList(null);
        button.setElevation(0);
        LinearLayout.LayoutParams size = host.params();
        size.height = host.dp(48);
        host.layout.addView(button, size);
        return button;
    }

    /**
     * Builds a 16-radius rounded shape in the given colour with a 1dp outline.
     */
    GradientDrawable authButtonShape(int color, int outline) {
        GradientDrawable shape = RiderStyle.rounded(host, color, 16);
        shape.setStroke(host.dp(1), outline);
        return shape;
    }



    /**
     * authForm has just incremented screenVersion, so loginScreen records this login screen's
     * version. Both fields must be filled before sign-in starts. A multi-factor challenge is
     * resolved first and then leads into the same resume path as a direct success.
     */
    void showLogin() {
        authForm(RiderLanguage.t("Giriş Yap"), true);
        host.loginScreen = host.screenVersion;
        if (host.pendingInvite != null) host.layout.addView(host.polishedText(RiderLanguage.t("Davetli odaya katılmak için giriş yap."), 14, 0xFFEDB8FF, false), host.params());
        EditText email = authField("E-posta adresi");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = authPassword("Şifre");
        authButton(RiderLanguage.t("Giriş Yap"), true, () -> {
            String emailValue = email.getText().toString().trim(), passwordValue = password.getText().toString();
            if (emailValue.isEmpty() || passwordValue.isEmpty()) {
                host.themedNotice("Eksik bilgi", "E-posta adresini ve şifreni gir.", false);
                return;
            }
            // Passing the activity ties the listener to the activity's lifecycle, as the Tasks API
            // does for activity-scoped listeners.
            host.auth.signInWithEmailAndPassword(emailValue, passwordValue).addOnCompleteListener(host, task -> {
                if (task.isSuccessful()) resumeAccountAfterLogin();
                else if (task.getException() instanceof FirebaseAuthMultiFactorException)
                    RiderSecurity.resolveLogin(host,
                            (FirebaseAuthMultiFactorException) task.getException(),
                            this::resumeAccountAfterLogin);
                else host.themedNotice("Giriş başarısız", host.loginErrorMessage(task.getException()),
                        false);
            });
        });
        authButton(RiderLanguage.t("Şifremi Unuttum"), false, host::showForgotPassword);
        authButton(RiderLanguage.t("Kayıt Ol"), false, this::showRegister);
    }

    /**
     * Registration form. The four required checkboxes gate the submit button through updateGate.
     * On submit the form is validated, legal data is prepared, the account is created, a draft of
     * the chosen name is saved, and a verification email is sent. The rider id is reserved later
     * by reserveRiderId, not here.
     */
    void showRegister() {
        authForm(RiderLanguage.t("Kayıt Ol"), false);
        EditText id = authField("Kullanıcı adı (@kullanici, 4–20 karakter)");
        EditText username = authField("Görünen ad (3–30 karakter)");
        EditText email = authField("E-posta adresi");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = authPassword("Şifre (en az 6 karakter)");
        EditText repeatPassword = authPassword("Şifre Tekrar");
        authButton(RiderLanguage.t("Yasal Belgeleri Oku"), false,
                () -> RiderLegal.show(this.host));
        CheckBox terms = registrationCheck("Kullanım koşullarını ve topluluk kurallarını kabul ediyorum.");
        CheckBox privacy = registrationCheck("Gizlilik politikasını okudum.");
        CheckBox child = registrationCheck("Çocuk güvenliği politikasını okudum.");
        CheckBox age = registrationCheck("18 yaşını doldurduğumu onaylıyorum.");
        // One-element arrays let the lambdas below change the submitting flag and reach the
        // button, which is created after updateGate.
        boolean[] submitting = {false};
        Button[] submit = {null};
        // updateGate does nothing until the button exists; the call after the form is built sets
        // its first disabled state. It greys the button to 45% whenever a box is unticked or a
        // submit is running.
        Runnable updateGate = () -> {
            if (submit[0] == null) return;
            boolean allowed = !submitting[0] && terms.isChecked() && privacy.isChecked()
                && child.isChecked() && age.isChecked();
            submit[0].setEnabled(allowed);
            submit[0].setAlpha(allowed ? 1f : .45f);
        };
        for (CheckBox gate : new CheckBox[]{terms, privacy, child, age})
            gate.setOnCheckedChangeListener((box, checked) -> updateGate.run());
        // Captured so that callbacks arriving after the user leaves this screen can detect it.
        int registrationScreen = host.screenVersion;
        submit[0] = authButton(RiderLanguage.t("Kayıt Ol"), true, () -> {
            // The gates are checked again on click, in case the button fires while its state is
            // stale.
            if (submitting[0] || !terms.isChecked() || !privacy.isChecked() || !child.isChecked()
                    || !age.isChecked()) return;
            String emailValue = email.getText().toString().trim();
            String riderId = RiderUiValues.normalizeRiderId(id.getText().toString());
            String name = username.getText().toString().trim();
            String passwordValue = password.getText().toString();
            // A password mismatch is checked first and gets its own message.
            if (!passwordValue.equals(repeatPassword.getText().toString())) {
                host.message("Şifreler eşleşmiyor.");
                return;
            }
            // Rejects a malformed email, an invalid normalised rider id, a display name outside
            // 3–30 characters, or a password under 6; for example, a 2-character name fails.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()
                    || !RiderUiValues.validRiderId(riderId) || name.length() < 3
                    || name.length() > 30 || passwordValue.length() < 6) {
                host.message("E-posta, kullanıcı adı (4–20) ve görünen ad (3–30) bilgilerini kontrol et.");
                return;
            }
            // The host flag also disables the back arrow; the checkboxes are locked so updateGate
            // keeps the button disabled.
            submitting[0] = true; host.registrationInFlight = true;
            updateGate.run();
            for (CheckBox gate : new CheckBox[]{terms, privacy, child, age}) gate.setEnabled(false);
            // Undoes the lock on every failure so the user can correct the form and submit again.
            Runnable reopenForm = () -> {
                submitting[0] = false; host.registrationInFlight = false;
                for (CheckBox gate : new CheckBox[]{terms, privacy, child, age}) gate.setEnabled(true);
                updateGate.run();
            };
            RiderLegal.prepareRegistration(host, (policyVersion, digest, error) -> {
                // If the screen changed meanwhile, only the host flag is cleared, because this
                // form's controls are no longer shown.
                if (registrationScreen != host.screenVersion || host.isFinishing()
                        || host.isDestroyed()) {
                    host.registrationInFlight = false;
                    return;
                }
                if (error != null) {
                    reopenForm.run(); host.message(error); return;
                }
                host.auth.createUserWithEmailAndPassword(emailValue, passwordValue)
                        .addOnCompleteListener(host, accountTask -> {
                    if (!accountTask.isSuccessful()) {
                        reopenForm.run();
                        host.message(host.errorText(accountTask.getException()));
                        return;
                    }
                    FirebaseUser user = host.auth.getCurrentUser();
                    if (user == null) { reopenForm.run(); return; }
                    // The draft keeps the chosen rider id and name under the new uid, so
                    // showProfileSetup can fill them in after email verification.
                    RiderRegistrationDraft.save(host, user.getUid(), riderId, name);
                    // submitting[0] stays true on success, so the form stays locked until the
                    // verify screen replaces it.
                    host.registrationInFlight = false;
                    user.sendEmailVerification().addOnCompleteListener(verification -> {
                        if (!user.getUid().equals(host.auth.getUid())
                                || host.isFinishing() || host.isDestroyed()) return;
                        // A failed send adds a message, but the verify screen is still shown,
                        // where the email can be resent.
                        if (!verification.isSuccessful())
                            host.message(RiderLanguage.t("Doğrulama e-postası gönderilemedi: ")
                                    + host.errorText(verification.getException()));
                        showVerifyEmail();
                    });
                });
            });
        });
        updateGate.run();
        authButton(RiderLanguage.t("Zaten hesabın var mı? Giriş Yap"), false, () -> {
            // The login link is ignored while a submit is running.
            if (!submitting[0]) showLogin();
        });
    }

    /**
     * Appends a themed, unchecked checkbox to the current card; call order sets the order shown on
     * screen.
     */
    CheckBox registrationCheck(String label) {
        CheckBox box = new CheckBox(host);
        box.setText(RiderLanguage.t(label));
        box.setTextColor(0xFFEDB8FF);
        box.setTextSize(14);
        box.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFFEDB8FF));
        box.setChecked(false);
        host.layout.addView(box, host.params());
        return box;
    }

    /**
     * Claims riderIds/{riderId} for the uid in one transaction that also reads the user document
     * and the username-transition decision. It aborts when another uid owns the id or the account
     * already has a different one. The reservation and the decision are written only if absent,
     * and the profile is merged. A rerun with the same values by the same uid only merges the
     * profile again.
     */
    void reserveRiderId(String uid, String riderId, String username, Runnable success) {
        OracleDatabase.DocumentReference idRef = host.database().collection("riderIds").document(riderId),
                userRef = host.database().collection("users").document(uid),
                decisionRef = host.usernameTransition(uid);
        host.database().runTransaction(transaction -> {
            OracleDatabase.DocumentSnapshot reserved = transaction.get(idRef), current = transaction.get(userRef),
                    decision = transaction.get(decisionRef);
            // An exception thrown here aborts the transaction and reaches the failure listener,
            // which shows its message.
            if (reserved.exists() && !uid.equals(reserved.getString("uid"))) throw new IllegalStateException(RiderLanguage.t("Bu kullanıcı adı başka birine ait."));
            String oldRiderId = current.getString("riderId");
            if (oldRiderId != null && !oldRiderId.equals(riderId)) throw new IllegalStateException(RiderLanguage.t("Bu hesabın zaten bir kullanıcı adı var."));
            java.util.Map<String, Object> reservation = new java.util.HashMap<>(); reservation.put("uid", uid);
            java.util.Map<String, Object> profile = new java.util.HashMap<>(); profile.put("riderId", riderId); profile.put("username", username);
            if (!reserved.exists()) transaction.set(idRef, reservation);
            transaction.set(userRef, profile, OracleDatabase.SetOptions.merge());
            // The decision is "registered" when the account had no rider id, and "kept" when it
            // already had this same one.
            if (!decision.exists()) transaction.set(decisionRef, host.usernameDecision(riderId, oldRiderId == null ? "registered" : "kept"));
            return null;
        }).addOnSuccessListener(ignored -> success.run()).addOnFailureListener(error -> host.message(RiderLanguage.t("Kullanıcı adı kaydedilemedi: ") + host.errorText(error)
                + RiderLanguage.t(". Hesabın oluşturuldu; tekrar giriş yaparak tamamlayabilirsin.")));
    }

    /**
     * Asks for a rider id and display name, pre-filled from the registration draft of the
     * signed-in uid. Once the reservation succeeds, the draft is cleared, the session and public
     * profile are published, and home is shown.
     */
    void showProfileSetup() {
        host.setup("Profilini Tamamla");
        host.text("Benzersiz bir kullanıcı adı ve bir görünen ad seç.");
        EditText id = host.field("Kullanıcı adı (4–20, küçük harf/rakam/_)");
        EditText username = host.field(RiderLanguage.t("Görünen ad (3–30 karakter)"));
        String draftUid = host.myUid();
        if (draftUid != null) {
            id.setText(RiderRegistrationDraft.id(host, draftUid));
            username.setText(RiderRegistrationDraft.name(host, draftUid));
        }
        host.button(RiderLanguage.t("Profili Kaydet"), host.theme.accent, () -> {
            FirebaseUser user = host.auth.getCurrentUser();
            if (user == null) return;
            String riderId = RiderUiValues.normalizeRiderId(id.getText().toString());
            String displayName = username.getText().toString().trim();
            // Uses the same normalisation and bounds as registration, so a draft that passed there
            // also passes here.
            if (!RiderUiValues.validRiderId(riderId) || displayName.length() < 3
                    || displayName.length() > 30) {
                host.message("Kullanıcı adı veya görünen ad geçersiz.");
                return;
            }
            reserveRiderId(user.getUid(), riderId, displayName, () -> {
                RiderRegistrationDraft.clear(host, user.getUid());
                host.username = displayName; host.publishSession(); host.publishPublicProfile(); host.showHome();
            });
        });
        host.button(RiderLanguage.t("Çıkış Yap"), host.theme.muted, host::logout);
    }

    /**
     * Shown until the email is verified. The continue button reloads the user to refresh the
     * verified flag, then forces a token refresh so the new token reflects it, and only then
     * resumes the account chain.
     */
    void showVerifyEmail() {
        host.setup("E-posta Doğrulama");
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null) { showLogin(); return; }
        host.text(RiderLanguage.t("Hesabını kullanabilmek için ") + user.getEmail()
                + RiderLanguage.t(" adresine gönderilen bağlantıyı aç."));
        host.button(RiderLanguage.t("Doğruladım, Devam Et"), host.theme.accent, () -> {
            FirebaseUser current = host.auth.getCurrentUser();
            if (current == null) { showLogin(); return; }
            current.reload().addOnCompleteListener(reload -> {
                if (!reload.isSuccessful()) { host.message(host.errorText(reload.getException())); return; }
                if (current.isEmailVerified()) current.getIdToken(true)
                        .addOnCompleteListener(refresh -> {
                    // Drops the result if the user changed or the activity is closing.
                    if (!current.getUid().equals(host.auth.getUid())
                            || host.isFinishing() || host.isDestroyed()) return;
                    if (refresh.isSuccessful()) resumeAccountAfterLogin();
                    else host.message(host.errorText(refresh.getException()));
                });
                else host.message("E-posta henüz doğrulanmadı.");
            });
        });
        // The resend uses the user captured when the screen was built.
        host.button(RiderLanguage.t("Doğrulama E-postasını Tekrar Gönder"), host.theme.ink, () ->
                user.sendEmailVerification().addOnCompleteListener(task -> host.message(task.isSuccessful()
                        ? RiderLanguage.t("Doğrulama e-postası gönderildi.") : host.errorText(task.getException()))));
        host.button(RiderLanguage.t("Çıkış Yap"), host.theme.muted, host::logout);
    }

    /**
     * Dialog that sends a password-reset email after checking the address format. The button stays
     * disabled until the request finishes. The success message is worded the same whether or not
     * the address is registered.
     */
    void showForgotPassword() {
        int screenVersion = host.currentScreenVersion();
        Dialog dialog = new Dialog(host);
        LinearLayout panel = RiderPanels.panel(host, "Şifremi Unuttum", dialog::dismiss);
        panel.addView(host.polishedText(RiderLanguage.t("Şifre sıfırlama bağlantısını e-posta adresine göndereceğiz."), 14, host.theme.muted, false));
        EditText email = new EditText(host);
        email.setHint(RiderLanguage.t("E-posta adresi"));
        email.setSingleLine(true);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        RiderStyle.field(email);
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(-1, host.dp(48));
        emailParams.topMargin = host.dp(12);
        panel.addView(email, emailParams);
        Button send = host.polishedButton(RiderLanguage.t("Sıfırlama Bağlantısı Gönder"),
                host.theme.accent, host.theme.accent, host.theme.onAccent, () -> {});
        send.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError("Geçerli e-posta gir.");
                return;
            }
            send.setEnabled(false);
            host.auth.sendPasswordResetEmail(address).addOnCompleteListener(task -> {
                // A closed dialog ignores the result. If the screen has changed, the dialog is
                // dismissed without a message.
                if (!dialog.isShowing()) return;
                if (!host.onScreen(screenVersion)) { dialog.dismiss(); return; }
                send.setEnabled(true);
                if (task.isSuccessful()) {
                    dialog.dismiss();
                    host.message("Adres kayıtlıysa sıfırlama bağlantısı gönderildi.");
                } else host.message(host.errorText(task.getException()));
            });
        });
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-1, host.dp(48));
        sendParams.topMargin = host.dp(12);
        panel.addView(send, sendParams);
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Maps sign-in errors to user-facing text. Four codes for a bad email or password share one
     * message, so the text does not reveal which was wrong. Network exceptions get their own
     * message, and anything else, including null, gets the generic one.
     */
    String loginErrorMessage(Exception e) {
        if (e instanceof com.google.firebase.auth.FirebaseAuthException) {
            String code = ((com.google.firebase.auth.FirebaseAuthException) e).getErrorCode();
            if ("ERROR_INVALID_EMAIL".equals(code)) return RiderLanguage.t("Geçerli bir e-posta adresi gir.");
            if ("ERROR_USER_DISABLED".equals(code)) return RiderLanguage.t("Bu hesap devre dışı bırakılmış.");
            if ("ERROR_TOO_MANY_REQUESTS".equals(code)) return RiderLanguage.t("Çok fazla deneme yapıldı. Biraz bekleyip tekrar dene.");
            boolean invalidCredential = "ERROR_WRONG_PASSWORD".equals(code)
                    || "ERROR_USER_NOT_FOUND".equals(code)
                    || "ERROR_INVALID_CREDENTIAL".equals(code)
                    || "ERROR_INVALID_LOGIN_CREDENTIALS".equals(code);
            if (invalidCredential) {
                return RiderLanguage.t("E-posta adresin veya şifren hatalı. Lütfen tekrar dene.");
            }
        }
        if (e instanceof com.google.firebase.FirebaseNetworkException)
            return RiderLanguage.t("İnternet bağlantısı kurulamadı. Bağlantını kontrol edip tekrar dene.");
        return RiderLanguage.t("Giriş yapılamadı. Bilgilerini ve internet bağlantını kontrol edip tekrar dene.");
    }
}
