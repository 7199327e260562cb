package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthMultiFactorException;
import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtalor.riderchat.shared.security.SharedSecurityValidator;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's authenticator (TOTP) step and its device sessions. The server keeps the secret
 * and checks every code; a passed check returns a proof of 64 hex characters that token requests
 * carry as "mfaProof". A device that passed the gate registers its session, which the server keeps
 * at accountSessions/{uid}/devices/{deviceId}; once revoked from elsewhere, this device signs out.
 */
final class RiderSecurity {
    private static final String ROUTE = "account-security";
    private static Context app;
    private static SharedPreferences prefs;
    /** {uid, proof} of the last passed check; token requests read it off the main thread. */
    private static volatile String[] stored;
    /** The uid that passed ensure in this process; register waits for it. */
    private static String passedUid;
    private static String sessionUid;
    private static OracleDatabase.ListenerRegistration sessionWatch;
    private static Runnable onRevoke;

    private RiderSecurity() { }

    /** Loads the proof kept from an earlier run, so a restart does not ask for a new code. */
    static void init(RiderChatApplication application) {
        app = application;
        prefs = application.getSharedPreferences("riderchat_security", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null), proof = prefs.getString("proof", null);
        if (uid != null && proof != null) stored = new String[]{uid, proof};
    }

    static String bearer(String idToken) { return SharedSecurityValidator.formatBearer(idToken); }

    /** The proof of the signed-in account, or null when it has none. */
    static String proof() { return proofOf(FirebaseAuth.getInstance().getUid()); }

    /** Forgets the proof and stops the session watch; runs at sign-out. */
    static void clearProof() {
        keep(null, null);
        passedUid = null;
        stopWatch();
    }

    /**
     * Asks the server whether the account uses, or must use, an authenticator. With none, or with
     * a proof the server still accepts, ok runs at once; otherwise the code is asked for (an
     * account that must have one sets it up first). Leaving the prompt runs reject; a failed
     * request runs failed.
     */
    static void ensure(MainActivity host, Runnable ok, Runnable reject, Runnable failed) {
        String uid = host.myUid();
        if (uid == null) { reject.run(); return; }
        RiderAccountApi.request(ROUTE, SocialApi.data("action", "status", "proof", proofOf(uid)), (data, error) -> {
            if (!uid.equals(host.myUid()) || host.isFinishing()) return;
            if (error != null) { host.message(error); failed.run(); return; }
            Runnable passed = () -> { passedUid = uid; ok.run(); };
            if (data.optBoolean("verified")) passed.run();
            else if (data.optBoolean("enabled")) askCode(host, uid, passed, reject);
            else if (data.optBoolean("required")) setup(host, uid, passed, reject, failed);
            else { keep(uid, null); passed.run(); }
        });
    }

    /**
     * Registers this device's session once per signed-in account and process, after the gate, and
     * watches it; a revoke runs onRemoteRevoke. A failed registration is tried at the next resume.
     */
    static void register(MainActivity host, Runnable onRemoteRevoke) {
        onRevoke = onRemoteRevoke;
        String uid = host.myUid();
        if (uid == null || !uid.equals(passedUid) || uid.equals(sessionUid)) return;
        stopWatch();
        sessionUid = uid;
        String device = deviceId();
        RiderAccountApi.request(ROUTE, SocialApi.data("action", "register", "deviceId", device,
                "device", Build.MANUFACTURER + " " + Build.MODEL), (data, error) -> {
            if (!uid.equals(sessionUid)) return;
            if (error != null) { sessionUid = null; return; }
            sessionWatch = host.database().collection("accountSessions").document(uid)
                    .collection("devices").document(device).addSnapshotListener((session, failure) -> {
                if (session == null || !Boolean.TRUE.equals(session.getBoolean("revoked"))
                        || !uid.equals(FirebaseAuth.getInstance().getUid())) return;
                stopWatch();
                if (onRevoke != null) onRevoke.run();
            });
        });
    }

    /**
     * A second factor enrolled with the sign-in service itself has no prompt in this app: its
     * authenticator is checked by the server after sign-in (ensure). The sign-in stops with a
     * notice and done does not run.
     */
    static void resolveLogin(MainActivity host, FirebaseAuthMultiFactorException error, Runnable done) {
        host.themedNotice("Giriş başarısız", "Desteklenen Authenticator doğrulaması bulunamadı.", false);
    }

    /** A fresh authenticator code, or the current password when the account has none, before open. */
    static void confirmSecurityCenter(MainActivity host, Runnable open) {
        String uid = host.myUid();
        if (uid == null) return;
        RiderAccountApi.request(ROUTE, SocialApi.data("action", "status"), (data, error) -> {
            if (!uid.equals(host.myUid()) || host.isFinishing()) return;
            if (error != null) host.message("Güvenlik bilgisi alınamadı.");
            else if (data.optBoolean("enabled")) askCode(host, uid, open, null);
            else confirmPassword(host, uid, open);
        });
    }

    static void addSettings(MainActivity host, LinearLayout account) {
        account.addView(RiderPanels.row(host, RiderNavIcon.SHIELD, "İki Aşamalı Doğrulama",
                "Authenticator kodu", false, true, () -> {
            String uid = host.myUid();
            if (uid == null) return;
            RiderAccountApi.request(ROUTE, SocialApi.data("action", "status"), (data, error) -> {
                if (!uid.equals(host.myUid()) || host.isFinishing()) return;
                if (error != null) host.message(error);
                else if (data.optBoolean("enabled")) disable(host, uid);
                else setup(host, uid, () -> { }, null, null);
            });
        }));
        RiderPanels.divider(host, account);
        account.addView(RiderPanels.row(host, RiderNavIcon.PHONE, "Bağlı Cihazlar",
                "Oturumları görüntüle ve sonlandır", false, true, () -> devices(host)));
    }

    private static String proofOf(String uid) {
        String[] value = stored;
        return value != null && value[0].equals(uid) ? value[1] : null;
    }

    private static void keep(String uid, String proof) {
        stored = uid == null || proof == null ? null : new String[]{uid, proof};
        if (prefs != null) prefs.edit().putString("uid", uid).putString("proof", proof).apply();
    }

    /** The id RiderChatApplication keeps for this installation's presence. */
    private static String deviceId() {
        return app.getSharedPreferences("riderchat_presence", Context.MODE_PRIVATE).getString("deviceId", null);
    }

    private static void stopWatch() {
        sessionUid = null;
        if (sessionWatch != null) sessionWatch.remove();
        sessionWatch = null;
    }

    /** Keeps the proof of a passed check; a refused code or an answer without a valid proof says why. */
    private static boolean passed(MainActivity host, String uid, JSONObject data, String error) {
        String proof = data == null ? null : data.optString("proof");
        if (error != null || !SharedSecurityValidator.isValidMfaProof(proof)) {
            host.message(error == null ? "Doğrulama başarısız." : error);
            return false;
        }
        keep(uid, proof);
        return true;
    }

    /** Without reject the prompt can be closed; with it, only the code or "Vazgeç" (reject) leave it. */
    private static void askCode(MainActivity host, String uid, Runnable done, Runnable reject) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        LinearLayout panel = RiderPanels.panel(host, "Girişi Doğrula", reject == null ? dialog::dismiss : null);
        panel.addView(host.polishedText(RiderLanguage.t("Authenticator uygulamandaki 6 haneli kodu veya tek kullanımlık kurtarma kodunu gir."),
                14, t.muted, false));
        EditText code = field(host, panel, "6 haneli doğrulama kodu");
        Button verify = host.polishedButton(RiderLanguage.t("Girişi Doğrula"), t.accent, t.accent, t.onAccent, () -> { });
        verify.setOnClickListener(v -> {
            verify.setEnabled(false);
            RiderAccountApi.request(ROUTE, SocialApi.data("action", "verify", "code",
                    code.getText().toString().trim()), (data, error) -> {
                verify.setEnabled(true);
                if (!uid.equals(host.myUid()) || !dialog.isShowing() || !passed(host, uid, data, error)) return;
                dialog.dismiss();
                if (data.has("recoveryLeft")) {
                    host.message(data.optInt("recoveryLeft") + RiderLanguage.t(" kurtarma kodu kaldı"));
                }
                done.run();
            });
        });
        host.placeButton(panel, verify, 12);
        if (reject == null) { RiderPanels.showPanel(host, dialog, panel); return; }
        host.placeButton(panel, host.polishedButton(RiderLanguage.t("Vazgeç"), t.control, t.control, t.ink,
                () -> { dialog.dismiss(); reject.run(); }), 8);
        RiderPanels.showRequiredPanel(host, dialog, panel);
    }

    /**
     * Sets up the authenticator: the server's new secret as QR code and key, then a first code
     * turns it on and the one-time recovery codes are shown. From the gate (reject set) the panel
     * can't be closed and a failed start runs failed.
     */
    private static void setup(MainActivity host, String uid, Runnable done, Runnable reject, Runnable failed) {
        RiderAccountApi.request(ROUTE, SocialApi.data("action", "setup"), (data, error) -> {
            if (!uid.equals(host.myUid()) || host.isFinishing()) return;
            String secret = data == null ? "" : data.optString("secret");
            if (error != null || secret.isEmpty()) {
                host.message(error == null ? "Kurulum başlatılamadı." : error);
                if (failed != null) failed.run();
                return;
            }
            RiderStyle.Theme t = host.currentTheme();
            Dialog dialog = new Dialog(host);
            LinearLayout panel = RiderPanels.panel(host, "İki Aşamalı Doğrulama", reject == null ? dialog::dismiss : null);
            panel.addView(host.polishedText(RiderLanguage.t("QR kodu tara veya anahtarı elle gir. Kurulum 10 dakika geçerli."),
                    14, t.muted, false));
            try {
                BitMatrix matrix = new QRCodeWriter().encode(data.optString("uri"), BarcodeFormat.QR_CODE, 400, 400);
                int[] pixels = new int[400 * 400];
                for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) pixels[y * 400 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                ImageView qr = new ImageView(host);
                qr.setImageBitmap(Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888));
                panel.addView(qr, new LinearLayout.LayoutParams(-1, host.dp(200)));
            } catch (Exception noCode) { }
            TextView key = host.polishedText(secret, 15, t.ink, true);
            key.setTextIsSelectable(true);
            panel.addView(key);
            panel.addView(host.polishedText(RiderLanguage.t("Doğrulama Oracle sunucusunda yapılır. Kodlarını kimseyle paylaşma."),
                    12, t.muted, false));
            EditText code = field(host, panel, "6 haneli doğrulama kodu");
            Button enable = host.polishedButton(RiderLanguage.t("Doğrula ve Etkinleştir"), t.accent, t.accent, t.onAccent, () -> { });
            enable.setOnClickListener(v -> {
                enable.setEnabled(false);
                RiderAccountApi.request(ROUTE, SocialApi.data("action", "enable", "code",
                        code.getText().toString().trim()), (result, failure) -> {
                    enable.setEnabled(true);
                    if (!uid.equals(host.myUid()) || !dialog.isShowing() || !passed(host, uid, result, failure)) return;
                    dialog.dismiss();
                    recoveryCodes(host, result.optJSONArray("recoveryCodes"), done);
                });
            });
            host.placeButton(panel, enable, 12);
            if (reject != null) host.placeButton(panel, host.polishedButton(RiderLanguage.t("Vazgeç"), t.control,
                    t.control, t.ink, () -> { dialog.dismiss(); reject.run(); }), 8);
            if (reject == null) RiderPanels.showPanel(host, dialog, panel);
            else RiderPanels.showRequiredPanel(host, dialog, panel);
            secure(dialog);
        });
    }

    private static void recoveryCodes(MainActivity host, JSONArray codes, Runnable done) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        LinearLayout panel = RiderPanels.panel(host, "Kurtarma Kodları", null);
        panel.addView(host.polishedText(RiderLanguage.t("Bu kodları güvenli bir yerde sakla. Her biri bir kez kullanılabilir. Tekrar gösterilmez; yeni liste eskisini geçersiz kılar."),
                14, t.muted, false));
        StringBuilder list = new StringBuilder();
        for (int i = 0; codes != null && i < codes.length(); i++) list.append(codes.optString(i)).append('\n');
        TextView text = host.polishedText(list.toString().trim(), 16, t.ink, true);
        text.setTextIsSelectable(true);
        panel.addView(text);
        host.placeButton(panel, host.polishedButton(RiderLanguage.t("Kodları Sakladım"), t.accent, t.accent,
                t.onAccent, () -> { dialog.dismiss(); done.run(); }), 12);
        RiderPanels.showRequiredPanel(host, dialog, panel);
        secure(dialog);
    }

    private static void disable(MainActivity host, String uid) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        LinearLayout panel = RiderPanels.panel(host, "İki Aşamalı Doğrulamayı Kapat", dialog::dismiss);
        panel.addView(host.polishedText(RiderLanguage.t("Bu işlem hesabındaki ikinci güvenlik aşamasını kaldırır."),
                14, t.muted, false));
        EditText code = field(host, panel, "6 haneli doğrulama kodu");
        Button off = host.polishedButton(RiderLanguage.t("Doğrulamayı Kapat"), t.dangerSoft, t.dangerSoft, t.danger, () -> { });
        off.setOnClickListener(v -> {
            off.setEnabled(false);
            RiderAccountApi.request(ROUTE, SocialApi.data("action", "disable", "code",
                    code.getText().toString().trim()), (data, error) -> {
                off.setEnabled(true);
                if (!uid.equals(host.myUid()) || !dialog.isShowing()) return;
                if (error != null) { host.message(error); return; }
                keep(uid, null);
                dialog.dismiss();
                host.message("İki aşamalı doğrulama kapatıldı.");
            });
        });
        host.placeButton(panel, off, 12);
        RiderPanels.showPanel(host, dialog, panel);
    }

    /** The account's device sessions; closing one signs that device out. This device is marked ✓. */
    private static void devices(MainActivity host) {
        String uid = host.myUid();
        if (uid == null) return;
        RiderAccountApi.request(ROUTE, SocialApi.data("action", "sessions"), (data, error) -> {
            if (!uid.equals(host.myUid()) || host.isFinishing()) return;
            JSONArray sessions = data == null ? null : data.optJSONArray("sessions");
            if (error != null || sessions == null) { host.message(error == null ? "Oturumlar yüklenemedi." : error); return; }
            RiderStyle.Theme t = host.currentTheme();
            Dialog dialog = new Dialog(host);
            LinearLayout panel = RiderPanels.panel(host, "Bağlı Cihazlar", dialog::dismiss);
            panel.addView(host.polishedText(RiderLanguage.t("Bu sürümle kaydedilen giriş oturumları. Yeni cihaz girişinde bildirim gönderilir."),
                    13, t.muted, false));
            String mine = deviceId();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, RiderLanguage.locale());
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                if (session == null) continue;
                String device = session.optString("deviceId");
                boolean revoked = session.optBoolean("revoked");
                String name = (device.equals(mine) ? "✓ " : "") + session.optString("device");
                String when = revoked ? RiderLanguage.t("Oturum kapatılmış.")
                        : RiderLanguage.t("Giriş: ") + format.format(new Date(session.optLong("createdAt")));
                panel.addView(RiderPanels.row(host, RiderNavIcon.PHONE, name, when, revoked, false, () -> {
                    if (revoked || device.equals(mine)) return;
                    host.showThemedChoices("Bu oturum kapatılsın mı?", new String[]{"Oturumları Kapat"},
                            new int[]{RiderNavIcon.EXIT}, 0, true, choice -> revoke(host, uid, dialog, "revoke", device));
                }));
            }
            host.placeButton(panel, host.polishedButton(RiderLanguage.t("Diğer Tüm Oturumları Kapat"), t.dangerSoft,
                    t.dangerSoft, t.danger, () -> revoke(host, uid, dialog, "revokeOthers", mine)), 12);
            RiderPanels.showPanel(host, dialog, panel);
        });
    }

    /** "revoke" closes the given device's session, "revokeOthers" every one but the given device's. */
    private static void revoke(MainActivity host, String uid, Dialog list, String action, String deviceId) {
        RiderAccountApi.request(ROUTE, SocialApi.data("action", action, "deviceId", deviceId), (data, error) -> {
            if (!uid.equals(host.myUid())) return;
            if (error != null) { host.message(error); return; }
            list.dismiss();
            devices(host);
        });
    }

    private static void confirmPassword(MainActivity host, String uid, Runnable open) {
        FirebaseUser user = host.auth.getCurrentUser();
        if (user == null || user.getEmail() == null) { host.message("Şifre doğrulanamadı."); return; }
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        LinearLayout panel = RiderPanels.panel(host, "Şifreni Doğrula", dialog::dismiss);
        EditText password = field(host, panel, "Mevcut şifre");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button confirm = host.polishedButton(RiderLanguage.t("Devam"), t.accent, t.accent, t.onAccent, () -> { });
        confirm.setOnClickListener(v -> {
            confirm.setEnabled(false);
            user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), password.getText().toString()))
                    .addOnCompleteListener(task -> {
                password.setText("");
                confirm.setEnabled(true);
                if (!uid.equals(host.myUid()) || !dialog.isShowing()) return;
                if (!task.isSuccessful()) { host.message("Şifre doğrulanamadı."); return; }
                dialog.dismiss();
                open.run();
            });
        });
        host.placeButton(panel, confirm, 12);
        RiderPanels.showPanel(host, dialog, panel);
    }

    private static EditText field(MainActivity host, LinearLayout panel, String hint) {
        EditText input = new EditText(host);
        input.setHint(RiderLanguage.t(hint));
        input.setSingleLine(true);
        RiderStyle.field(input);
        panel.addView(input, new LinearLayout.LayoutParams(-1, host.dp(48)));
        return input;
    }

    /** Keeps the secret and the recovery codes out of screenshots, as the security center does. */
    private static void secure(Dialog dialog) {
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
