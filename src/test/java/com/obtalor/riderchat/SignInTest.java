/*
 * Robolectric tests, run under the Turkish locale, that drive MainActivity through the shared
 * RiderTestSupport helpers. Each test starts or launches the activity, acts on it by visible
 * labels, and checks the outcome through toasts, screen state, mails and OracleDatabase documents.
 * The flows covered are registration, e-mail verification, sign-in, password reset, profile setup
 * and the authenticator gate. One test exercises the database directly: query ordering, paging and
 * transaction retry. A local TOTP generator produces the six-digit codes the authenticator test
 * types in.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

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
        tap("Kayıt Ol");
        tap("Yasal Belgeleri Oku");
        until(() -> seen("Gizlilik Politikası"));
        ShadowDialog.getLatestDialog().dismiss();
        fill("Kullanıcı adı (@kullanici, 4–20 karakter)", "yenirider");
        fill("Görünen ad (3–30 karakter)", "Yeni Rider");
        fill("E-posta adresi", "register1@rider.test");
        fill("Şifre (en az 6 karakter)", "rider-pass1");
        fill("Şifre Tekrar", "rider-pass2");
        TextView submit = shown("Kayıt Ol");
        // Before the four acceptance boxes are ticked the submit button is disabled; the loop
        // below ticks them so that later presses reach the form's own checks.
        assertFalse(submit.isEnabled());
        for (String check : new String[] {"Kullanım koşullarını ve topluluk kurallarını kabul ediyorum.",
                "Gizlilik politikasını okudum.", "Çocuk güvenliği politikasını okudum.", "18 yaşını doldurduğumu onaylıyorum."}) {
            tap(check);
        }
        press(submit);
        // With every other field valid, the differing repeat password is what the press reports.
        assertEquals("Şifreler eşleşmiyor.", ShadowToast.getTextOfLatestToast());
        fill("Şifre Tekrar", "rider-pass1");
        fill("E-posta adresi", "");
        press(submit);
        // Once the passwords match, an empty e-mail gives the combined field message instead, so
        // each failure here comes from one field.
        assertEquals("E-posta, kullanıcı adı (4–20) ve görünen ad (3–30) bilgilerini kontrol et.", ShadowToast.getTextOfLatestToast());
        fill("E-posta adresi", "register1@rider.test");
        press(submit);
        until(() -> seen("E-posta Doğrulama"));
        // A successful press opens verification for the new uid. That uid must already have a
        // VERIFY_EMAIL mail and a draft holding the chosen rider id.
        String uid = activity.myUid();
        assertNotNull(mail(uid, "VERIFY_EMAIL"));
        assertEquals("yenirider", RiderRegistrationDraft.id(activity, uid));
        // The acceptance is recorded once the account exists, alongside the mail.
        OracleDatabase.DocumentReference legal = OracleDatabase.getInstance().collection("users").document(uid)
                .collection("privateData").document("legal");
        until(() -> complete(legal.get()).exists());
        // Only the digest's length of 64 characters is checked, not its value.
        assertEquals(64, complete(legal.get()).getString("digest").length());
    }

    @Test
    public void verifyEmailResendAndContinue() {
        account("verify1@rider.test");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        launch();
        assertTrue(seen("E-posta Doğrulama"));
        tap("Doğrulama E-postasını Tekrar Gönder");
        until(() -> "Doğrulama e-postası gönderildi.".equals(ShadowToast.getTextOfLatestToast()));
        // Continuing before the code is applied must give the not-yet-verified toast.
        tap("Doğruladım, Devam Et");
        until(() -> "E-posta henüz doğrulanmadı.".equals(ShadowToast.getTextOfLatestToast()));
        // Applying the code taken from the VERIFY_EMAIL mail marks the account verified, so the
        // second continue gets past verification.
        complete(auth.applyActionCode(mail(auth.getUid(), "VERIFY_EMAIL")));
        tap("Doğruladım, Devam Et");
        // Past verification the gate runs: this account has not accepted the legal documents yet,
        // and has no profile.
        until(() -> seen("Okudum, kabul ediyorum ve 18 yaşındayım veya daha büyüğüm"));
        tap("Okudum, kabul ediyorum ve 18 yaşındayım veya daha büyüğüm");
        until(() -> seen("Profilini Tamamla"));
    }

    @Test
    public void signInAfterAWrongPassword() {
        registered("signin1@rider.test", "Giriş Rider", "girisrider");
        MainActivity activity = start();
        fill("E-posta adresi", "signin1@rider.test");
        fill("Şifre", "wrong-pass");
        tap("Giriş Yap");
        until(() -> seen("E-posta adresin veya şifren hatalı. Lütfen tekrar dene."));
        // The wrong-password message comes in a dialog, which is dismissed before the form is
        // filled again.
        ShadowDialog.getLatestDialog().dismiss();
        fill("Şifre", PASSWORD);
        tap("Giriş Yap");
        until(() -> activity.screenState.mainNavigationIndex == 0);
        assertTrue(seen("Merhaba, Giriş Rider"));
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        String uid = registered("forgot1@rider.test", "Unutkan Rider", "unutkan");
        start();
        tap("Şifremi Unuttum");
        fill("E-posta adresi", "forgot1@rider.test");
        tap("Sıfırlama Bağlantısı Gönder");
        // The toast has the same wording whether or not the address exists, so the mail lookup
        // below is what proves a reset was sent.
        until(() -> "Adres kayıtlıysa sıfırlama bağlantısı gönderildi.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(mail(uid, "PASSWORD_RESET"));
    }

    @Test
    public void profileSetupClaimsTheRiderId() {
        // A second account already owns "doluid", so the first claim during setup must collide.
        registered("taken1@rider.test", "Dolu Rider", "doluid");
        String uid = registered("setup1@rider.test", "Kurulum Rider", "kurulum");
        OracleDatabase db = OracleDatabase.getInstance();
        // Deleting the profile, the rider id claim and the username transition record sends this
        // account to profile setup on the next launch.
        complete(db.batch().delete(db.collection("users").document(uid)).delete(db.collection("riderIds").document("kurulum"))
                .delete(db.collection("users").document(uid).collection("privateData").document("usernameTransition")).commit());
        MainActivity activity = launch();
        until(() -> seen("Profilini Tamamla"));
        fill("Kullanıcı adı (4–20, küçük harf/rakam/_)", "doluid");
        fill("Görünen ad (3–30 karakter)", "Kurulum Rider");
        tap("Profili Kaydet");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Kullanıcı adı kaydedilemedi: Bu kullanıcı adı başka birine ait."));
        fill("Kullanıcı adı (4–20, küçük harf/rakam/_)", "kurulum");
        tap("Profili Kaydet");
        until(() -> activity.screenState.mainNavigationIndex == 0);
        // After a successful save the claim document points at the uid, the profile's username
        // field holds the display name, and the transition decision reads "registered".
        assertEquals(uid, complete(db.collection("riderIds").document("kurulum").get()).getString("uid"));
        assertEquals("Kurulum Rider", complete(db.collection("users").document(uid).get()).getString("username"));
        assertEquals("registered", complete(db.collection("users").document(uid).collection("privateData")
                .document("usernameTransition").get()).getString("decision"));
    }

    /** The gate asks an account with an authenticator for its code once; the proof spares a restart. */
    @Test
    public void authenticatorCodeAtTheGate() throws Exception {
        signedIn("totp1@rider.test", "Kodlu Rider", "kodlurider");
        String secret = ask("account-security", "action", "setup").getString("secret");
        // The index of the current 30-second window, as TOTP counts time.
        long step = System.currentTimeMillis() / 30_000;
        assertTrue(ask("account-security", "action", "enable", "code", totp(secret, step)).getString("proof").matches("[0-9a-f]{64}"));
        MainActivity activity = launch();
        until(() -> seen("6 haneli doğrulama kodu"));
        // Five windows ahead is 150 seconds of drift, which the gate rejects.
        fill("6 haneli doğrulama kodu", totp(secret, step + 5));
        tap("Girişi Doğrula");
        until(() -> "Doğrulama kodu hatalı.".equals(ShadowToast.getTextOfLatestToast()));
        // One window ahead is accepted, so the gate tolerates at least that much drift.
        fill("6 haneli doğrulama kodu", totp(secret, step + 1));
        tap("Girişi Doğrula");
        until(() -> activity.screenState.mainNavigationIndex == 0);
        MainActivity restarted = launch();
        until(() -> restarted.screenState.mainNavigationIndex == 0);
        // The second launch does not ask for the code again.
        assertFalse(seen("6 haneli doğrulama kodu"));
    }

    /** The document server as OracleDatabase uses it: ordered, limited, paged queries; a stale transaction is retried. */
    @Test
    public void serverOrdersQueriesAndRetriesStaleTransactions() throws Exception {
        String uid = registered("rules1@rider.test", "Kural Rider", "kuralrider");
        OracleDatabase db = OracleDatabase.getInstance();
        OracleDatabase.CollectionReference notes = db.collection("users").document(uid).collection("notes");
        // Document d has no "at" field, so it should not appear in a query ordered by "at".
        complete(db.batch().set(notes.document("a"), java.util.Map.of("at", 2L)).set(notes.document("b"), java.util.Map.of("at", 3L))
                .set(notes.document("c"), java.util.Map.of("at", 1L)).set(notes.document("d"), java.util.Map.of("text", "no at")).commit());
        OracleDatabase.Query newest = notes.orderBy("at", OracleDatabase.Query.Direction.DESCENDING).limit(2);
        java.util.List<OracleDatabase.DocumentSnapshot> first = complete(newest.get()).getDocuments();
        // Descending by at with a limit of 2: b (3) then a (2).
        assertEquals("b,a", first.get(0).getId() + "," + first.get(1).getId());
        // Paging after a leaves only c (1); d is not returned.
        java.util.List<OracleDatabase.DocumentSnapshot> next = complete(newest.startAfter(first.get(1)).get()).getDocuments();
        assertEquals(1, next.size());
        assertEquals("c", next.get(0).getId());
        OracleDatabase.DocumentReference counter = notes.document("a");
        java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();
        // On the first attempt the function reads 2 and then writes 10 outside the transaction.
        // That makes the read stale, so the commit is retried. The second attempt reads 10 and
        // returns 11, and attempts ends at 2.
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

    /** RFC 6238 (HMAC-SHA1, 30 s, 6 digits) from a base32 secret, written out here to check the server's. */
    private static String totp(String secret, long step) throws Exception {
        java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toCharArray()) {
            // Each base32 character adds 5 bits at the low end of the buffer.
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            // Whenever 8 or more bits are pending, the top 8 are written out and the count drops
            // by 8. For example, after two characters bits is 10, so buffer >> 2 is written and 2
            // bits remain. Eight characters give 40 bits, which is 5 key bytes. Higher bits
            // shifted out of the int are never read.
            if ((bits += 5) >= 8) key.write(buffer >> (bits -= 8) & 0xff);
        }
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The message is the step as an 8-byte big-endian counter, and HMAC-SHA1 returns 20 bytes.
        byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        // Dynamic truncation: the low 4 bits of the last byte pick an offset from 0 to 15, so the
        // 4 bytes read always fit in the hash.
        int offset = hash[19] & 0xf;
        // The sign bit is masked off before reducing modulo 1,000,000. The result is zero-padded,
        // so 1234 becomes "001234".
        return String.format("%06d", (java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000);
    }
}
