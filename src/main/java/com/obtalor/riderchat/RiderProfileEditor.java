/*
 * Runs the signed-in user's profile and account editing flows for the host activity: biography
 * text and premium voice biography, display name, e-mail, password and profile photo. Each entry
 * point captures the current user id and a ticket from a RiderSessionScope. Every asynchronous
 * callback re-checks them through current(), so replies that arrive after sign-out, an account
 * switch, blocking or activity teardown are dropped. Dialogs opened here are tracked so
 * closeSession() can invalidate the ticket and dismiss them together. The e-mail and password
 * flows close their form and then run askCurrentPassword, which reauthenticates before the change
 * is sent. The photo flow runs selectProfilePhoto, then onPhotoResult from the activity's result
 * callback, then savePhoto.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One instance serves one host activity, and its fields are read on the UI thread; the worker
 * threads in onPhotoResult reach current() and savePhoto only through runOnUiThread.
 */
final class RiderProfileEditor {
    /**
     * Request code passed to startActivityForResult; onPhotoResult ignores any result with a
     * different code, so the activity can forward every result here.
     */
    private static final int PHOTO_REQUEST = 4207;

    private final MainActivity host;
    /**
     * Source of the ticket each flow captures; current() compares the captured ticket through
     * matches(), and closeSession calls invalidate() on it.
     */
    private final RiderSessionScope scope = new RiderSessionScope();
    /**
     * Weak-keyed set of open dialogs, so a dialog referenced nowhere else can drop out without an
     * explicit remove; accountPopup also removes its dialogs on dismiss.
     */
    private final Set<Dialog> dialogs =
            Collections.newSetFromMap(new WeakHashMap<Dialog, Boolean>());
    /**
     * Uid and ticket captured when the photo picker starts; a non-null owner means a picker is
     * outstanding, and onPhotoResult checks the result against these values rather than the ones
     * current when the result returns.
     */
    private String pickerOwner;
    private long pickerTicket;

    RiderProfileEditor(MainActivity host) {
        this.host = host;
    }

    // Still the same signed-in session, the activity is alive and the account is not blocked.
    private boolean current(String uid, long ticket) {
        return scope.matches(uid, host.myUid(), ticket)
                && !host.isFinishing() && !host.isDestroyed()
                && !RiderPenalties.accountBlocked();
    }

    /**
     * Invalidates the scope before dismissing, so any callback that runs during or after the
     * dismissals already fails current(). The loop iterates over a copy because dismissing an
     * accountPopup dialog runs its dismiss listener, which removes it from the set mid-loop.
     */
    void closeSession() {
        scope.invalidate();
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * Opens the biography dialog. The text field stays disabled until the stored bio is read from
     * publicProfiles, and an existing voice biography is listed if the premium profile reports
     * one. Save writes the text first and uploads a recorded voice draft only after that write
     * succeeds.
     */
    void showEditBiography() {
        String uid = host.myUid();
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        Dialog dialog = new Dialog(host);
        dialogs.add(dialog); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(
                host, "Biyografimi Düzenle", dialog::dismiss);
        TextView hint = host.polishedText(RiderLanguage.t("Kendini birkaç cümleyle anlat"),
                13, host.theme.muted, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1,-2);
        hintParams.bottomMargin = host.dp(10); panel.addView(hint, hintParams);
        EditText input = new EditText(host);
        input.setHint(RiderLanguage.t("RiderChat topluluğu seni nasıl tanısın?")); input.setTextSize(15);
        input.setTextColor(host.theme.ink); input.setHintTextColor(host.theme.muted);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMinLines(4); input.setMaxLines(6);
        input.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
        input.setBackground(RiderStyle.outlined(host, host.theme.surface, 15));
        // LengthFilter caps input at 250 characters, the limit the counter shows; onTextChanged
        // rewrites the counter from the full current length, so loading a 120-character bio shows
        // 120 / 250.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(250) });
        panel.addView(input, new LinearLayout.LayoutParams(-1, host.dp(142)));
        TextView counter = host.polishedText("0 / 250", 12, host.theme.muted, false);
        counter.setGravity(Gravity.END);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-1, -2);
        countParams.topMargin = host.dp(7); countParams.bottomMargin = host.dp(16);
        panel.addView(counter, countParams);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after){}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                counter.setText(value.length() + " / 250");
            }
            public void afterTextChanged(Editable value) {}
        });
        // Save returns early while the field is disabled, so a blank field cannot overwrite a bio
        // that has not been read yet. If the read fails the field stays disabled and only a
        // message appears, which is why that message asks the user to reopen the window.
        input.setEnabled(false);
        host.database().collection("publicProfiles").document(uid).get()
                .addOnSuccessListener(document -> {
                    // isShowing() is checked as well as the session because the dialog may have
                    // been closed while the read was in flight.
                    if (!dialog.isShowing() || !current(uid, ticket)) return;
                    String bio = document.getString("bio"); if (bio != null) input.setText(bio);
                    input.setEnabled(true);
                }).addOnFailureListener(error -> {
                    if (dialog.isShowing() && current(uid, ticket)) host.message(
                            "Biyografi yüklenemedi. Pencereyi kapatıp yeniden aç.");
                });
        // One-element array so the recording callback can replace the draft from inside a lambda;
        // null means nothing new was recorded, and Save then skips the voice upload.
        RiderPremiumProfile.VoiceDraft[] voice = new RiderPremiumProfile.VoiceDraft[] { null };
        TextView voiceStatus = host.polishedText("", 13, host.theme.accent, true);
        voiceStatus.setVisibility(View.GONE);
        voiceStatus.setGravity(Gravity.CENTER);
        voiceStatus.setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10));
        voiceStatus.setBackground(host.polishedBackground(host.theme.surface, host.theme.accentSoft, 16));
        LinearLayout.LayoutParams voiceParams = new LinearLayout.LayoutParams(-1,-2);
        voiceParams.topMargin = host.dp(10); panel.addView(voiceStatus, voiceParams);
        // The existing-voice row appears only when the profile is active and carries a non-empty
        // voiceBase64, and the label falls back to 15 seconds when voiceSeconds is missing. A tap
        // plays the stored voice; a long press opens the voice sheet, whose callback closes this
        // dialog and reopens the profile.
        RiderPremiumApi.profileRequest(RiderPremiumProfile.getUser(uid), (response, error) -> {
            if (!dialog.isShowing() || !current(uid, ticket)) return;
            if (error == null && response != null && response.optBoolean("active")
                    && !response.isNull("voiceBase64")
                    && !response.optString("voiceBase64", "").isEmpty()) {
                voiceStatus.setText("▶  Mevcut sesli biyografi · "
                        + response.optInt("voiceSeconds", 15) + " sn");
                voiceStatus.setVisibility(View.VISIBLE);
                String encoded = response.optString("voiceBase64", "");
                voiceStatus.setOnClickListener(view -> RiderPremiumProfile
                        .playEncoded(host, encoded, voiceStatus));
                voiceStatus.setOnLongClickListener(view -> {
                    RiderPremiumProfile.voiceSheet(host, () -> { dialog.dismiss(); host.showMyProfile(); });
                    return true;
                });
            }
        });
        LinearLayout actions = new LinearLayout(host);
        // Created with an empty action and then given its own click listener, which re-checks
        // premium status on every tap. A request error is shown as is, a null or inactive response
        // opens the premium-required screen, and only an active one starts recordDraft.
        LinearLayout record = host.premiumCrownAction("Ses Kaydet", () -> { }, true);
        record.setOnClickListener(view -> {
            if (!dialog.isShowing() || !current(uid, ticket)) return;
            RiderPremiumApi.profileRequest(RiderPremiumProfile.getUser(uid), (response, error) -> {
                if (!dialog.isShowing() || !current(uid, ticket)) return;
                if (error != null) { host.message(error); return; }
                if (response == null || !response.optBoolean("active")) {
                    host.premiumController.showPremiumRequired("Sesli biyografi kaydetme");
                    return;
                }
                // A finished draft replaces any earlier one in voice[0], and the status row's tap
                // is repointed to play the draft instead of the stored voice.
                RiderPremiumProfile.recordDraft(host, draft -> {
                    if (!dialog.isShowing() || !current(uid, ticket)) return;
                    voice[0] = draft;
                    voiceStatus.setVisibility(View.VISIBLE);
                    voiceStatus.setText(RiderLanguage.t("▶  Eklenecek ses kaydı · ") + draft.seconds + " sn");
                    voiceStatus.setOnClickListener(next -> RiderPremiumProfile
                            .playEncoded(host, draft.encoded, voiceStatus));
                });
            });
        });
        // Holder for the Save button, because the click action passed to polishedButton must
        // disable the very button being created. It is filled right after creation and before the
        // dialog is shown, so a click always finds it set.
        Button[] saveButton = new Button[1];
        Button save = host.polishedButton(RiderLanguage.t("Kaydet"), host.theme.accent, host.theme.accent,
                host.theme.onAccent, () -> {
            // Save does nothing while the bio is still loading or failed to load. The text is
            // trimmed before writing, so whitespace-only input stores an empty bio.
            if (!dialog.isShowing() || !current(uid, ticket) || !input.isEnabled()) return;
            String bio = input.getText().toString().trim();
            saveButton[0].setEnabled(false);
            host.database().collection("publicProfiles").document(uid).update("bio", bio)
                    .addOnSuccessListener(ignored -> {
                        if (!dialog.isShowing() || !current(uid, ticket)) return;
                        // Text-only save: once the bio write succeeds the dialog closes and the
                        // profile reopens, so the button is not re-enabled.
                        if (voice[0] == null) {
                            dialog.dismiss(); host.showMyProfile(); return;
                        }
                        // The voice upload is a second request after the text write, so the two
                        // can succeed separately. If it fails, the dialog stays open with the
                        // button re-enabled and the message says the text was already saved.
                        JSONObject body = RiderPremiumProfile.getUser(uid);
                        try {
                            body.put("action", "set-voice");
                            body.put("voiceBase64", voice[0].encoded);
                            body.put("voiceSeconds", voice[0].seconds);
                        } catch (Exception ignoredError) { }
                        saveButton[0].setEnabled(false);
                        RiderPremiumApi.profileRequest(body, (response, error) -> {
                            if (!dialog.isShowing() || !current(uid, ticket)) return;
                            saveButton[0].setEnabled(true);
                            if (error != null) {
                                host.message(RiderLanguage.t("Biyografi yazısı kaydedildi; ses yüklenemedi: ") + error);
                                return;
                            }
                            dialog.dismiss(); host.showMyProfile();
                        });
                    }).addOnFailureListener(error -> {
                        if (!current(uid, ticket) || !dialog.isShowing()) return;
                        saveButton[0].setEnabled(true);
                        host.message("Biyografi kaydedilemedi: " + host.errorText(error));
                    });
        });
        saveButton[0] = save;
        save.setTextSize(14);
        actions.addView(record, new LinearLayout.LayoutParams(0, host.dp(46), 1));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, host.dp(46), 1);
        saveParams.setMarginStart(host.dp(12)); actions.addView(save, saveParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1,-2);
        actionsParams.topMargin = host.dp(12); panel.addView(actions, actionsParams);
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Builds a panel dialog, lets fill add the fields and buttons, then shows it; fill receives
     * the dialog so its buttons can close it. The dismiss listener keeps the tracking set in step
     * with closed popups.
     */
    private Dialog accountPopup(String title, BiConsumer<Dialog, LinearLayout> fill) {
        Dialog dialog = new Dialog(host); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        LinearLayout panel = RiderPanels.panel(host, title,
                dialog::dismiss);
        fill.accept(dialog, panel); RiderPanels.showPanel(host, dialog, panel); return dialog;
    }

    /**
     * Appends a styled input with a translated hint and 10dp top spacing to the bottom of the
     * panel, so callers add fields in display order.
     */
    private EditText popupField(LinearLayout panel, String hint, int type) {
        EditText field = new EditText(host); RiderStyle.field(field); field.setHint(RiderLanguage.t(hint));
        field.setInputType(type); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2);
        p.topMargin = host.dp(10); panel.addView(field, p); return field;
    }

    /**
     * Full-width 46dp accent button appended below the fields. Its action runs on each tap without
     * closing the popup, so validation errors can be shown on the fields.
     */
    private void popupButton(LinearLayout panel, String text, Runnable action) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, host.dp(46));
        p.topMargin = host.dp(14); p.bottomMargin = host.dp(4);
        panel.addView(host.polishedButton(RiderLanguage.t(text), host.theme.accent, host.theme.accent, host.theme.onAccent, action), p);
    }

    /**
     * Prefills the current name and, on save, requires 3 to 30 characters after trimming: "ab" is
     * rejected, while "  Ali Veli  " is stored as "Ali Veli", 8 characters. The in-memory name is
     * updated and republished to the session and public profile only after users/{uid} accepts the
     * write, so a failed write leaves all of them untouched.
     */
    void showChangeDisplayName() {
        String uid = host.myUid();
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        accountPopup("Görünen Adı Değiştir", (dialog, panel) -> {
            EditText input = popupField(panel, "Yeni görünen ad", InputType.TYPE_CLASS_TEXT);
            input.setText(host.username);
            popupButton(panel, "Kaydet", () -> {
                if (!current(uid, ticket)) return;
                String value = input.getText().toString().trim();
                if (value.length() < 3 || value.length() > 30) { input.setError("3-30 karakter olmalı."); return; }
                host.database().collection("users").document(uid).update("username", value)
                        .addOnSuccessListener(ignored -> {
                            if (!current(uid, ticket)) return;
                            host.username = value; host.publishSession();
                            host.publishPublicProfile(); dialog.dismiss(); host.showSettings();
                        }).addOnFailureListener(error -> { if (current(uid, ticket)) host.message(host.errorText(error)); });
            });
        });
    }

    /**
     * Asks for the current password and reauthenticates the signed-in user with an e-mail
     * credential. action runs only after reauthentication succeeds and receives the typed
     * password, so the password flow can compare it with the new one.
     */
    private void askCurrentPassword(String title, Consumer<String> action) {
        String uid = host.myUid();
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        EditText input = new EditText(host); RiderStyle.field(input); input.setHint(RiderLanguage.t("Mevcut şifren"));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout box = host.column(20, 8); box.addView(input);
        AlertDialog dialog = RiderStyle.dialog(host).setTitle(title)
                .setMessage(RiderLanguage.t("Güvenlik için mevcut şifreni doğrula.")).setView(box)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null).setPositiveButton(RiderLanguage.t("Devam"), null).create();
        dialogs.add(dialog); RiderStyle.show(dialog);
        // The button is fetched only after RiderStyle.show, because AlertDialog creates its
        // buttons when shown. Replacing its click listener bypasses the default auto-dismiss, so
        // an empty password or a failed reauthentication leaves the dialog open for another try.
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(ignored -> {
            FirebaseUser user = host.auth.getCurrentUser();
            // A missing user or stale session closes the dialog instead of attempting
            // reauthentication.
            if (user == null || !current(uid, ticket)) { dialog.dismiss(); return; }
            String email = user.getEmail();
            if (email == null || email.trim().isEmpty()) {
                host.message("Hesapta e-posta adresi bulunamadı."); return;
            }
            String password = input.getText().toString();
            if (password.isEmpty()) { input.setError("Şifre boş olamaz."); return; }
            // Disabled while reauthentication is pending so repeated taps send no duplicate
            // requests, then re-enabled on completion whether it succeeded or not.
            confirm.setEnabled(false);
            user.reauthenticate(EmailAuthProvider.getCredential(email, password))
                    .addOnCompleteListener(task -> {
                if (!current(uid, ticket)) return;
                confirm.setEnabled(true);
                if (task.isSuccessful()) { dialog.dismiss(); action.accept(password); }
                else host.message(RiderLanguage.t("Şifre doğrulanamadı: ") + host.errorText(task.getException()));
            });
        });
    }

    void showChangeEmail() {
        String uid = host.myUid();
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        accountPopup("E-posta Değiştir", (dialog, panel) -> {
            FirebaseUser current = host.auth.getCurrentUser();
            if (current != null && current.getEmail() != null) {
                panel.addView(host.polishedText("Mevcut e-posta: " + current.getEmail(), 14, host.theme.muted, false));
            }
            panel.addView(host.polishedText(RiderLanguage.t("Yeni e-posta adresine doğrulama bağlantısı gönderilecek."), 14, host.theme.muted, false));
            EditText input = popupField(panel, "Yeni e-posta adresi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            popupButton(panel, "Doğrulama Gönder", () -> {
                if (!current(uid, ticket)) return;
                String email = input.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { input.setError("Geçerli adres gir."); return; }
                FirebaseUser user = host.auth.getCurrentUser();
                if (user == null || email.equalsIgnoreCase(user.getEmail())) {
                    input.setError("Yeni e-posta mevcut adresle aynı olamaz."); return;
                }
                dialog.dismiss();
                askCurrentPassword("E-posta Güvenliği", password -> {
                    FirebaseUser authenticated = host.auth.getCurrentUser();
                    if (authenticated == null || !current(uid, ticket)) return;
                    // verifyBeforeUpdateEmail sends a verification link to the new address, and
                    // the account's e-mail changes only once that link is opened. Success here
                    // therefore means the link was sent, not that the address changed.
                    authenticated.verifyBeforeUpdateEmail(email).addOnCompleteListener(task -> {
                        if (!current(uid, ticket)) return;
                        if (task.isSuccessful()) {
                            host.message("Yeni adrese doğrulama bağlantısı gönderildi. E-postandaki bağlantıyı onayla.");
                            host.showSettings();
                        } else host.message(RiderLanguage.t("E-posta güncellenemedi: ") + host.errorText(task.getException()));
                    });
                });
            });
        });
    }

    /**
     * Checks locally that the new password has at least 6 characters and that both entries match,
     * then closes the form and reauthenticates. A new value equal to the current password is
     * refused, which can only be checked after askCurrentPassword hands back the typed password.
     */
    void showChangePassword() {
        String uid = host.myUid();
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        accountPopup("Şifreni Değiştir", (dialog, panel) -> {
            EditText first = popupField(panel, "Yeni şifre (en az 6 karakter)",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            EditText second = popupField(panel, "Yeni şifre tekrar",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            popupButton(panel, "Şifreyi Değiştir", () -> {
                if (!current(uid, ticket)) return;
                String value = first.getText().toString();
                if (value.length() < 6) { first.setError("Şifre en az 6 karakter olmalı."); return; }
                if (!value.equals(second.getText().toString())) { second.setError("Yeni şifreler eşleşmiyor."); return; }
                dialog.dismiss();
                askCurrentPassword("Şifre Güvenliği", current -> {
                    FirebaseUser user = host.auth.getCurrentUser();
                    if (user == null || !current(uid, ticket)) return;
                    if (value.equals(current)) { host.message("Yeni şifre mevcut şifreyle aynı olamaz."); return; }
                    user.updatePassword(value).addOnCompleteListener(task -> {
                        if (!current(uid, ticket)) return;
                        if (task.isSuccessful()) {
                            // getIdToken(true) forces a fresh ID token after the change; its
                            // result is not awaited before the success message.
                            user.getIdToken(true); host.message("Şifren başarıyla değiştirildi."); host.showSettings();
                        } else host.message(RiderLanguage.t("Şifre değiştirilemedi: ") + host.errorText(task.getException()));
                    });
                });
            });
        });
    }

    /**
     * Starts a system chooser for any openable image and records the session in pickerOwner and
     * pickerTicket so onPhotoResult can check it later.
     */
    void selectProfilePhoto() {
        // Only one picker at a time.
        if (pickerOwner != null) return;
        String uid = host.myUid();
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        pickerOwner = uid;
        pickerTicket = ticket;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.setType("image/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            host.startActivityForResult(Intent.createChooser(
                    picker, "Profil fotoğrafı seç"), PHOTO_REQUEST);
        } catch (RuntimeException ignored) {
            pickerOwner = null;
            if (current(uid, ticket)) {
                host.message("Fotoğraf seçici açılamadı.");
            }
        }
    }

    /**
     * Decodes the image on a worker thread, then opens the cropper on the UI thread. The crop is
     * turned into a thumbnail and a preview on a second worker thread, and savePhoto runs back on
     * the UI thread. The captured session is re-checked each time work returns to the UI thread.
     */
    void onPhotoResult(int requestCode, int result, Intent data) {
        if (requestCode != PHOTO_REQUEST) return;
        String uid = pickerOwner;
        long ticket = pickerTicket;
        // The owner is cleared before any check, so a new picker can open even when this result is
        // cancelled or stale. A result other than -1 (Activity.RESULT_OK), as when the user backs
        // out of the chooser, ends here silently.
        pickerOwner = null;
        if (!current(uid, ticket) || result != -1
                || data == null || data.getData() == null) {
            return;
        }
        Uri source = data.getData();
        new Thread(() -> {
            try {
                Bitmap raw = ProfilePhoto.decodeRaw(
                        host.getContentResolver(), source);
                host.runOnUiThread(() -> {
                    if (!current(uid, ticket)) return;
                    PhotoCropper.open(host, "Profil Fotoğrafı Alanını Seç",
                            raw, 1f, true, cropped -> new Thread(() -> {
                                try {
                                    ProfilePhoto photo = ProfilePhoto
                                            .fromCropped(cropped);
                                    host.runOnUiThread(() -> {
                                        if (current(uid, ticket)) {
                                            savePhoto(uid, photo.thumbnail,
                                                    photo.preview);
                                        }
                                    });
                                } catch (Exception error) {
                                    host.runOnUiThread(() -> {
                                        if (current(uid, ticket)) {
                                            host.message(
                                                    "Fotoğraf hazırlanamadı.");
                                        }
                                    });
                                }
                            }, "RiderChat-profile-photo-crop").start());
                });
            } catch (Exception ignored) {
                host.runOnUiThread(() -> {
                    if (current(uid, ticket)) {
                        host.message("Fotoğraf açılamadı.");
                    }
                });
            }
        }, "RiderChat-profile-photo").start();
    }

    /**
     * Writes the new photo in one batch. The thumbnail goes to users/{uid}, and also to
     * publicProfiles/{uid} together with the current username and writing language.
     * profilePhotos/{uid} gets the preview plus a fingerprint of the thumbnail, or is deleted when
     * preview is null. Only a successful commit updates host.profilePhotoBase64; a failure just
     * shows the error.
     */
    void savePhoto(String uid, String thumbnail, String preview) {
        // Takes a fresh ticket rather than the picker's; the caller has already checked the
        // picker's ticket, and the uid comparison in current() still ties the write to the same
        // user.
        long ticket = scope.ticket();
        if (!current(uid, ticket)) return;
        OracleDatabase.WriteBatch batch = host.database().batch();
        batch.update(host.database().collection("users").document(uid),
                "photoBase64", thumbnail);
        Map<String, Object> publicData = new HashMap<>();
        publicData.put("username", host.username);
        publicData.put("photoBase64", thumbnail);
        publicData.put("writingLanguage", RiderLanguage.writing());
        // Set with the merge option rather than replaced outright, since the same document also
        // carries the bio written by the biography dialog.
        batch.set(host.database().collection("publicProfiles").document(uid),
                publicData, OracleDatabase.SetOptions.merge());
        OracleDatabase.DocumentReference doc = host.database()
                .collection("profilePhotos").document(uid);
        if (preview == null) batch.delete(doc);
        else {
            Map<String, Object> privateData = new HashMap<>();
            privateData.put("imageBase64", preview);
            privateData.put("thumbnailFingerprint",
                    ProfilePhoto.fingerprint(thumbnail));
            batch.set(doc, privateData);
        }
        String accepted = thumbnail;
        batch.commit().addOnSuccessListener(ignored -> {
            if (!current(uid, ticket)) return;
            host.profilePhotoBase64 = accepted;
            host.showMyProfile(); host.message("Profil fotoğrafı güncellendi.");
        }).addOnFailureListener(error -> { if (current(uid, ticket)) host.message(host.errorText(error)); });
    }

}
