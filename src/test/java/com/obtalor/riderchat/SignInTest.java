package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new user's way in: registration, e-mail verification, sign-in, forgotten password, the startup gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class SignInTest {
    @Test
    public void registerAfterReadingAndAcceptingTheLegalDocuments() {
        MainActivity activity = start();
        button(activity, "Kayıt Ol").performClick();
        click(activity, "Yasal Belgeleri Oku");
        until(() -> dialogShows("Gizlilik Politikası"));
        ShadowDialog.getLatestDialog().dismiss();
        type(activity, "Kullanıcı adı (@kullanici, 4–20 karakter)", "yenirider");
        type(activity, "Görünen ad (3–30 karakter)", "Yeni Rider");
        type(activity, "E-posta adresi", "register1@rider.test");
        type(activity, "Şifre (en az 6 karakter)", "rider-pass1");
        type(activity, "Şifre Tekrar", "rider-pass2");
        Button submit = button(activity, "Kayıt Ol");
        assertFalse(submit.isEnabled());
        for (String check : new String[] {"Kullanım koşullarını ve topluluk kurallarını kabul ediyorum.",
                "Gizlilik politikasını okudum.", "Çocuk güvenliği politikasını okudum.", "18 yaşını doldurduğumu onaylıyorum."}) {
            click(activity, check);
        }
        submit.performClick();
        assertEquals("Şifreler eşleşmiyor.", ShadowToast.getTextOfLatestToast());
        type(activity, "Şifre Tekrar", "rider-pass1");
        type(activity, "E-posta adresi", "");
        submit.performClick();
        assertEquals("E-posta, kullanıcı adı (4–20) ve görünen ad (3–30) bilgilerini kontrol et.", ShadowToast.getTextOfLatestToast());
        type(activity, "E-posta adresi", "register1@rider.test");
        submit.performClick();
        until(() -> shows(activity, "E-posta Doğrulama"));
        String uid = activity.myUid();
        assertNotNull(mail(uid, "VERIFY_EMAIL"));
        assertEquals("yenirider", RiderRegistrationDraft.id(activity, uid));
        // The acceptance is recorded once the account exists, alongside the mail.
        OracleDatabase.DocumentReference legal = OracleDatabase.getInstance().collection("users").document(uid)
                .collection("privateData").document("legal");
        until(() -> complete(legal.get()).exists());
        assertEquals(64, complete(legal.get()).getString("digest").length());
    }

    @Test
    public void verifyEmailResendAndContinue() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        complete(auth.createUserWithEmailAndPassword("verify1@rider.test", PASSWORD));
        MainActivity activity = launch();
        assertTrue(shows(activity, "E-posta Doğrulama"));
        click(activity, "Doğrulama E-postasını Tekrar Gönder");
        until(() -> "Doğrulama e-postası gönderildi.".equals(ShadowToast.getTextOfLatestToast()));
        click(activity, "Doğruladım, Devam Et");
        until(() -> "E-posta henüz doğrulanmadı.".equals(ShadowToast.getTextOfLatestToast()));
        complete(auth.applyActionCode(mail(auth.getUid(), "VERIFY_EMAIL")));
        click(activity, "Doğruladım, Devam Et");
        // Past verification the gate runs: this account has not accepted the legal documents yet,
        // and has no profile.
        until(() -> dialogShows("Okudum, kabul ediyorum ve 18 yaşındayım veya daha büyüğüm"));
        dialogButton("Okudum, kabul ediyorum ve 18 yaşındayım veya daha büyüğüm").performClick();
        until(() -> shows(activity, "Profilini Tamamla"));
    }

    @Test
    public void signInAfterAWrongPassword() {
        registered("signin1@rider.test", "Giriş Rider", "girisrider");
        MainActivity activity = start();
        type(activity, "E-posta adresi", "signin1@rider.test");
        type(activity, "Şifre", "wrong-pass");
        button(activity, "Giriş Yap").performClick();
        until(() -> dialogShows("E-posta adresin veya şifren hatalı. Lütfen tekrar dene."));
        ShadowDialog.getLatestDialog().dismiss();
        type(activity, "Şifre", PASSWORD);
        button(activity, "Giriş Yap").performClick();
        until(() -> activity.screenState.mainNavigationIndex == 0);
        assertTrue(shows(activity, "Merhaba, Giriş Rider"));
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        String uid = registered("forgot1@rider.test", "Unutkan Rider", "unutkan");
        MainActivity activity = start();
        button(activity, "Şifremi Unuttum").performClick();
        idle();
        ((EditText) dialogView("E-posta adresi")).setText("forgot1@rider.test");
        dialogButton("Sıfırlama Bağlantısı Gönder").performClick();
        until(() -> "Adres kayıtlıysa sıfırlama bağlantısı gönderildi.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(mail(uid, "PASSWORD_RESET"));
    }

    @Test
    public void profileSetupClaimsTheRiderId() {
        registered("taken1@rider.test", "Dolu Rider", "doluid");
        String uid = registered("setup1@rider.test", "Kurulum Rider", "kurulum");
        OracleDatabase db = OracleDatabase.getInstance();
        complete(db.batch().delete(db.collection("users").document(uid)).delete(db.collection("riderIds").document("kurulum"))
                .delete(db.collection("users").document(uid).collection("privateData").document("usernameTransition")).commit());
        MainActivity activity = launch();
        until(() -> shows(activity, "Profilini Tamamla"));
        type(activity, "Kullanıcı adı (4–20, küçük harf/rakam/_)", "doluid");
        type(activity, "Görünen ad (3–30 karakter)", "Kurulum Rider");
        click(activity, "Profili Kaydet");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Kullanıcı adı kaydedilemedi: Bu kullanıcı adı başka birine ait."));
        type(activity, "Kullanıcı adı (4–20, küçük harf/rakam/_)", "kurulum");
        click(activity, "Profili Kaydet");
        until(() -> activity.screenState.mainNavigationIndex == 0);
        assertEquals(uid, complete(db.collection("riderIds").document("kurulum").get()).getString("uid"));
        assertEquals("Kurulum Rider", complete(db.collection("users").document(uid).get()).getString("username"));
        assertEquals("registered", complete(db.collection("users").document(uid).collection("privateData")
                .document("usernameTransition").get()).getString("decision"));
    }

    /** The gate asks an account with an authenticator for its code once; the proof spares a restart. */
    @Test
    public void authenticatorCodeAtTheGate() throws Exception {
        signedIn("totp1@rider.test", "Kodlu Rider", "kodlurider");
        String secret = account("setup", null).getString("secret");
        long step = System.currentTimeMillis() / 30_000;
        assertTrue(account("enable", totp(secret, step)).getString("proof").matches("[0-9a-f]{64}"));
        MainActivity activity = launch();
        until(() -> dialogShows("6 haneli doğrulama kodu"));
        ((EditText) dialogView("6 haneli doğrulama kodu")).setText(totp(secret, step + 5));
        dialogButton("Girişi Doğrula").performClick();
        until(() -> "Doğrulama kodu hatalı.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) dialogView("6 haneli doğrulama kodu")).setText(totp(secret, step + 1));
        dialogButton("Girişi Doğrula").performClick();
        until(() -> activity.screenState.mainNavigationIndex == 0);
        MainActivity restarted = launch();
        until(() -> restarted.screenState.mainNavigationIndex == 0);
        assertFalse(dialogShows("6 haneli doğrulama kodu"));
    }

    /** The document server as OracleDatabase uses it: ordered, limited, paged queries; a stale transaction is retried. */
    @Test
    public void serverOrdersQueriesAndRetriesStaleTransactions() throws Exception {
        String uid = registered("rules1@rider.test", "Kural Rider", "kuralrider");
        OracleDatabase db = OracleDatabase.getInstance();
        OracleDatabase.CollectionReference notes = db.collection("users").document(uid).collection("notes");
        complete(db.batch().set(notes.document("a"), java.util.Map.of("at", 2L)).set(notes.document("b"), java.util.Map.of("at", 3L))
                .set(notes.document("c"), java.util.Map.of("at", 1L)).set(notes.document("d"), java.util.Map.of("text", "no at")).commit());
        OracleDatabase.Query newest = notes.orderBy("at", OracleDatabase.Query.Direction.DESCENDING).limit(2);
        java.util.List<OracleDatabase.DocumentSnapshot> first = complete(newest.get()).getDocuments();
        assertEquals("b,a", first.get(0).getId() + "," + first.get(1).getId());
        java.util.List<OracleDatabase.DocumentSnapshot> next = complete(newest.startAfter(first.get(1)).get()).getDocuments();
        assertEquals(1, next.size());
        assertEquals("c", next.get(0).getId());
        OracleDatabase.DocumentReference counter = notes.document("a");
        java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();
        long result = complete(db.runTransaction(transaction -> {
            long at = transaction.get(counter).getLong("at");
            // Another writer changes the document between this read and the commit, once.
            if (attempts.incrementAndGet() == 1) com.google.android.gms.tasks.Tasks.await(counter.set(java.util.Map.of("at", 10L)));
            transaction.update(counter, java.util.Map.of("at", at + 1));
            return at + 1;
        }));
        assertEquals(11L, result);
        assertEquals(2, attempts.get());
    }

    /** POSTs account-security {action, code} as the app does and returns the answer. */
    private static org.json.JSONObject account(String action, String code) {
        Object[] answer = new Object[2];
        RiderAccountApi.request("account-security", SocialApi.data("action", action, "code", code), (data, error) -> {
            answer[0] = data;
            answer[1] = error == null ? "" : error;
        });
        until(() -> answer[1] != null);
        assertEquals("", answer[1]);
        return (org.json.JSONObject) answer[0];
    }

    /** RFC 6238 (HMAC-SHA1, 30 s, 6 digits) from a base32 secret, written out here to check the server's. */
    private static String totp(String secret, long step) throws Exception {
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key.write(buffer >> (bits -= 8) & 0xff);
        }
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[19] & 0xf;
        return String.format("%06d", (java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000);
    }

    private static String mail(String uid, String kind) {
        String code = null;
        for (FirebaseAuth.OutOfBandCode mail : FirebaseAuth.outbox()) if (mail.uid().equals(uid) && mail.kind().equals(kind)) code = mail.code();
        return code;
    }

    private static Button button(MainActivity activity, String text) {
        return (Button) find(activity.getWindow().getDecorView(), text, Button.class);
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text, TextView.class) != null;
    }

    private static TextView dialogButton(String text) {
        return dialogView(text, Button.class);
    }

    private static TextView dialogView(String text) {
        return dialogView(text, TextView.class);
    }

    private static TextView dialogView(String text, Class<? extends TextView> type) {
        TextView view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, type);
        if (view == null) throw new AssertionError("not in the dialog: " + text);
        return view;
    }

    /** The shown view of the type whose text (or, for a field, hint) is this. */
    private static TextView find(View view, String text, Class<? extends TextView> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
