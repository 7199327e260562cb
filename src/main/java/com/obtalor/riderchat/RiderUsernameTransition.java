/*
 * Asks a signed-in user, once, to either pick a new unique username or keep the current one, and
 * records that choice. checkUsernameTransition reads the per-user decision document from the
 * server and opens the dialog only when none exists. The dialog validates input and calls
 * finishUsernameTransition, which in one transaction claims the new name, retires the old claim,
 * updates the profile documents and writes the decision. The uid and a ticket from
 * host.socialTicket are captured at the start and re-checked with host.socialCurrent in each later
 * callback, which stops when the check fails. The two dialog fields are shared with closeSession,
 * which dismisses whatever is open.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

final class RiderUsernameTransition {
    private final MainActivity host;

    /**
     * Keep-current confirmation opened from the cancel button, held so closeSession can dismiss
     * it.
     */
    private AlertDialog confirmation;

    /**
     * The open choice dialog, or null; checkUsernameTransition uses it to avoid opening a second
     * copy, and its dismiss listener clears it.
     */
    private AlertDialog usernameTransitionDialog;

    /**
     * Dismisses both dialogs and drops the references; a null dialog is skipped, so this can run
     * when neither is open.
     */
    void closeSession() {
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
        if (usernameTransitionDialog != null) {
            usernameTransitionDialog.dismiss();
            usernameTransitionDialog = null;
        }
    }

    RiderUsernameTransition(MainActivity host) {
        this.host = host;
    }

    /**
     * Per-user document at users/{uid}/privateData/usernameTransition; its existence marks the
     * choice as made, so both the check and the transaction read it.
     */
    OracleDatabase.DocumentReference usernameTransition(String uid) {
        return host.database().collection("users").document(uid).collection("privateData")
                .document("usernameTransition");
    }

    /**
     * Body of the decision document: the username in force after the choice, the decision label
     * (callers pass changed or kept) and a server-set resolution time.
     */
    Map<String, Object> usernameDecision(String id, String decision) {
        Map<String, Object> data = new HashMap<>();
        data.put("riderId", id);
        data.put("decision", decision);
        data.put("resolvedAt", OracleDatabase.FieldValue.serverTimestamp());
        return data;
    }

    void checkUsernameTransition(String uid, String currentId) {
        // The ticket is taken before any async work so every later callback can compare against
        // it.
        long ticket = host.socialTicket();
        if (!RiderUiValues.validRiderId(currentId) || !host.socialCurrent(uid, ticket)) {
            return;
        }
        // Reads from the server source rather than any local cache; a read failure is only logged
        // and no dialog opens.
        usernameTransition(uid).get(OracleDatabase.Source.SERVER)
            .addOnSuccessListener(result -> {
                // Opens the dialog only if no decision is stored, the uid and ticket are still
                // current, and no choice dialog is already showing.
                if (!result.exists() && host.socialCurrent(uid, ticket)
                        && (usernameTransitionDialog == null || !usernameTransitionDialog.isShowing())) {
                    showUsernameTransition(uid, currentId, ticket);
                }
            })
            .addOnFailureListener(error -> Log.w("RiderChat",
                "Kullanıcı adı geçişi okunamadı", error));
    }

    /**
     * Builds the non-cancelable choice dialog; the buttons get null listeners at creation and
     * their own click handlers afterwards, so taps run validation and the save instead of simply
     * closing the dialog.
     */
    void showUsernameTransition(String uid, String currentId, long ticket) {
        EditText input = new EditText(host);
        RiderStyle.field(input);
        input.setHint(RiderLanguage.t("Yeni kullanıcı adı"));
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        LinearLayout panel = host.column(16, 8);
        panel.addView(host.polishedText(
            RiderLanguage.t("Mevcut kullanıcı adın: @") + currentId,
            14, host.theme.muted, false));
        panel.addView(input, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, host.dp(52)));
        panel.addView(host.polishedText(
            RiderLanguage.t("4–20 karakter. Küçük harf, rakam veya alt çizgi."),
            12, host.theme.muted, false));
        AlertDialog dialog = RiderStyle.dialog(host)
            .setTitle(RiderLanguage.t("Kullanıcı adını seç"))
            .setMessage(RiderLanguage.t("RiderChat ID artık kullanıcı adı oldu. Kullanıcı adı ile görünen ad farklıdır ve kullanıcı adı eşsiz olmalıdır. Bunu göz önünde bulundurarak kullanıcı adınızı değiştirebilirsiniz."))
            .setView(panel)
            .setCancelable(false)
            .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
            .setPositiveButton(RiderLanguage.t("Değiştir"), null)
            .create();
        usernameTransitionDialog = dialog;
        // The listener clears the field only while it still holds this dialog, so dismissing an
        // older dialog cannot wipe the reference to a newer one.
        dialog.setOnDismissListener(ignored -> {
            if (usernameTransitionDialog == dialog) {
                usernameTransitionDialog = null;
            }
        });
        RiderStyle.show(dialog);
        // Back presses and outside taps are both kept from closing the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Button change = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        AlertDialog sameDialog = dialog;
        // Shared save path: candidate is the new username, or null to keep the current one. It
        // disables all three controls while the transaction runs, then dismisses on success or
        // re-enables them on failure.
        java.util.function.Consumer<String> save = candidate -> {
            // If the session check fails the dialog just closes without saving.
            if (!host.socialCurrent(uid, ticket)) {
                sameDialog.dismiss();
                return;
            }
            change.setEnabled(false);
            cancel.setEnabled(false);
            input.setEnabled(false);
            finishUsernameTransition(uid, candidate)
                .addOnSuccessListener(outcome -> {
                    sameDialog.dismiss();
                    if (!host.socialCurrent(uid, ticket)) {
                        return;
                    }
                    // A null outcome means a decision was already stored or the stored username is
                    // invalid. A kept choice (candidate null) shows no message and publishes
                    // nothing. Example: currentId ali_1, stored riderId ali_2, candidate ali_2
                    // takes the kept branch, returns ali_2, and still shows the update message and
                    // publishes.
                    if (outcome == null) {
                        host.message("Bu hesap için kullanıcı adı seçimi zaten tamamlandı.");
                    } else if (candidate != null) {
                        host.message("Kullanıcı adın @" + outcome + " olarak güncellendi.");
                    }
                    if (outcome != null && candidate != null) {
                        host.publishPublicProfile();
                    }
                })
                .addOnFailureListener(error -> {
                    // Nothing is restored once the session check fails or the dialog has already
                    // gone.
                    if (!host.socialCurrent(uid, ticket) || !sameDialog.isShowing()) {
                        return;
                    }
                    change.setEnabled(true);
                    cancel.setEnabled(true);
                    input.setEnabled(true);
                    // A taken name (the ALREADY_EXISTS thrown inside the transaction) is shown on
                    // the field so the user can try another; any other error gets a generic
                    // message and a log entry.
                    if (error instanceof OracleDatabase.OracleException
                            && ((OracleDatabase.OracleException) error).getCode()
                                == OracleDatabase.OracleException.Code.ALREADY_EXISTS) {
                        input.setError("Bu kullanıcı adı zaten kullanılıyor.");
                    } else {
                        host.message("Seçim kaydedilemedi. Bağlantını kontrol edip yeniden dene.");
                        Log.w("RiderChat", "Kullanıcı adı seçimi kaydedilemedi", error);
                    }
                });
        };
        change.setOnClickListener(view -> {
            // Input is normalized before validation, so the check and the save both use the
            // normalized form.
            String candidate = RiderUiValues
                .normalizeRiderId(input.getText().toString());
            if (!RiderUiValues.validRiderId(candidate)) {
                input.setError("4–20 küçük harf, rakam veya alt çizgi kullan.");
                return;
            }
            // Compares with the id passed in at check time, not with the stored value the
            // transaction reads.
            if (currentId.equals(candidate)) {
                input.setError("Bu zaten mevcut kullanıcı adın.");
                return;
            }
            save.accept(candidate);
        });
        cancel.setOnClickListener(view -> {
            if (!host.socialCurrent(uid, ticket)) {
                return;
            }
            // Keeping the current name also goes through save, with null, so it is recorded as a
            // kept decision; the confirmation's back-out button just closes it.
            confirmation = RiderStyle.dialog(host)
                .setTitle(RiderLanguage.t("Mevcut kullanıcı adın kalsın mı?"))
                .setMessage(RiderLanguage.t("Bu değişiklik sadece 1 defa yapılacaktır. Vazgeçmek istediğine emin misin?"))
                .setNegativeButton(RiderLanguage.t("Geri dön"), null)
                .setPositiveButton(RiderLanguage.t("Evet, vazgeç"),
                    (confirm, which) -> save.accept(null))
                .create();
            RiderStyle.show(confirmation);
        });
    }

    /**
     * Runs the whole choice atomically and yields the resulting username, or null if a decision
     * already exists or the stored riderId fails validation. A requested name different from the
     * stored one claims riderIds/{requested} for this uid, sets active false on the old claim,
     * writes the new riderId to the user and, if present, the public profile, and records changed;
     * otherwise it records kept with the stored id.
     */
    Task<String> finishUsernameTransition(String uid, String requested) {
        OracleDatabase.DocumentReference profile = host.database().collection("users").document(uid);
        OracleDatabase.DocumentReference decision = usernameTransition(uid);
        return host.database().runTransaction(transaction -> {
            OracleDatabase.DocumentSnapshot completed = transaction.get(decision);
            if (completed.exists()) {
                return null;
            }
            String oldId = transaction.get(profile).getString("riderId");
            if (!RiderUiValues.validRiderId(oldId)) {
                return null;
            }
            if (requested != null && !oldId.equals(requested)) {
                OracleDatabase.DocumentReference newClaim = host.database().collection("riderIds").document(requested);
                // An existing claim document blocks the name whatever uid it holds, including one
                // left by this same user.
                if (transaction.get(newClaim).exists()) {
                    throw new OracleDatabase.OracleException("Kullanıcı adı kullanılıyor.",
                        OracleDatabase.OracleException.Code.ALREADY_EXISTS);
                }
                OracleDatabase.DocumentReference oldClaim = host.database().collection("riderIds").document(oldId);
                OracleDatabase.DocumentReference publicProfile =
                    host.database().collection("publicProfiles").document(uid);
                // Every read (decision, profile, new claim, public profile) happens before the
                // first write in this transaction.
                boolean hasPublicProfile = transaction.get(publicProfile).exists();
                transaction.set(newClaim, java.util.Collections.singletonMap("uid", uid));
                transaction.update(oldClaim, "active", false);
                transaction.update(profile, "riderId", requested);
                if (hasPublicProfile) {
                    transaction.update(publicProfile, "riderId", requested);
                }
                transaction.set(decision, usernameDecision(requested, "changed"));
                return requested;
            }
            transaction.set(decision, usernameDecision(oldId, "kept"));
            return oldId;
        });
    }
}
