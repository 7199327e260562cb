/*
 * Robolectric tests, run in the Turkish locale, drive MainActivity through its visible texts and
 * check the outcome in the test server's stored documents and in toasts. Each test makes an
 * account with the shared helpers, then taps, fills and waits with until. ServerState serves two
 * purposes: reading documents, whose fields are stored as pairs such as ["v", value], and changing
 * the server behind the app by adding or revoking penalties and sessions. A test that makes an
 * account a super admin sets the riderserver.superAdmins system property and clears it in finally.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import riderserver.ServerState;

/** Sign-out, account deletion, the restricted account, the Security Center and presence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class AccountTest {
    @Test
    public void signOutReturnsToSignInAndClearsPresence() {
        MainActivity a = signedIn("acct-out@rider.test", "Cikis Rider", "cikisrider");
        String presence = presencePath(a);
        // Both the presence document and the device token document must exist before signing out.
        // Otherwise the checks of their removal below would pass trivially.
        until(() -> ServerState.document(server(), presence) != null);
        String token = deviceToken(a.myUid());
        until(() -> ServerState.document(server(), token) != null);
        openSettings();
        tap("Çıkış Yap");
        tap("Çıkış Yap");
        until(() -> a.auth.getCurrentUser() == null);
        // This is asserted as soon as the user is gone, with no wait, so the token document has to
        // be removed no later than the sign-out itself. The presence document is awaited
        // afterwards because it may go later.
        assertNull(ServerState.document(server(), token));
        assertTrue(all().toString(), seen("Kayıt Ol"));
        until(() -> ServerState.document(server(), presence) == null);
    }

    /**
     * The form keeps the account on a wrong password and while a voice room is connected; then the
     * deletion is scheduled, and signing in again cancels it.
     */
    @Test
    public void accountDeletionIsScheduledAndCancelledBySigningIn() {
        MainActivity a = signedIn("acct-del@rider.test", "Sil Rider", "silrider");
        openSettings();
        tap("⋮");
        tap("Hesabımı Sil");
        until(() -> seen("Silme İşlemini Başlat"));
        // A wrong password is tried first, and its only result is the toast.
        fill("Şifren", "yanlis-sifre");
        tap("Silme İşlemini Başlat");
        until(() -> "Şifre doğrulanamadı.".equals(ShadowToast.getTextOfLatestToast()));
        // The field is set directly so the app sees a connected voice room while the password is
        // correct. The refusal then comes from the call check, and it is asserted without waiting,
        // so the toast is shown at once.
        a.voiceState.voiceRoomId = "oda";
        fill("Şifren", PASSWORD);
        tap("Silme İşlemini Başlat");
        assertEquals("Önce aktif görüşmenden ayrıl.", ShadowToast.getTextOfLatestToast());
        a.voiceState.voiceRoomId = null;
        // Neither refused attempt scheduled anything, so the status still has no deleteAt.
        assertTrue(ask("account-deletion", "action", "status").isNull("deleteAt"));
        // The correct password filled above is still in the field.
        tap("Silme İşlemini Başlat");
        until(() -> seen("Kayıt Ol"));
        assertEquals("Hesap silme talebin alındı. 7 gün içinde giriş yaparak iptal edebilirsin.", ShadowToast.getTextOfLatestToast());
        fill("E-posta adresi", "acct-del@rider.test");
        fill("Şifre", PASSWORD);
        tap("Giriş Yap");
        until(() -> a.screenState.mainNavigationIndex == 0);
        assertEquals("Hesap silme talebin iptal edildi.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restrictedAccountTakesAnAppeal() {
        String uid = registered("acct-ban@rider.test", "Ban Rider", "banrider");
        // 3_600_000 ms is one hour from now, so the account penalty is in force at launch.
        ServerState.penalize(server(), uid, "account", "Spam", System.currentTimeMillis() + 3_600_000L);
        launch();
        until(() -> seen("Hesap Uzaklaştırma"));
        tap("İtiraz Et");
        fill("İtiraz gerekçesi (5–500 karakter)", "Yanlışlıkla verildi");
        tap("İtirazı Gönder");
        until(() -> seen("Ceza İtirazlarım") && seen("Hesap uzaklaştırma · Bekliyor"));
    }

    /** Counts, closing the other sessions, and this session closed from elsewhere. */
    @Test
    public void securityCenter() {
        String uid = registered("acct-sec@rider.test", "Sec Rider", "secrider");
        // Another device of the account registers its session with the token of then; this device
        // goes on with a newer one.
        String other = token();
        // The session is registered for other-phone with the token this device holds now.
        assertFalse(ask("account-security", "action", "register", "deviceId", "other-phone", "device", "Other").has("error"));
        // getIdToken(true) forces a refresh. The loop repeats until the token differs, so this
        // device's later requests carry a newer token than the one other-phone was registered
        // with.
        until(() -> !other.equals(complete(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)).getToken()));
        System.setProperty("riderserver.superAdmins", uid);
        try {
            MainActivity a = launch();
            until(() -> a.screenState.mainNavigationIndex == 0 && a.isSuperAdmin());
            tap("Profil");
            tap("Süper Admin Yetkileri");
            tap("Güvenlik Merkezi");
            until(() -> seen("Mevcut şifre"));
            fill("Mevcut şifre", PASSWORD);
            tap("Devam");
            until(() -> seen("Diğer yönetici oturumlarını kapat"));
            assertTrue(seen("Veritabanı: Hazır"));
            // Only the shape of this text is checked, a number after the prefix.
            assertTrue(all().stream().anyMatch(text -> text.matches("HTTP 401: \\d+")));
            tap("Diğer yönetici oturumlarını kapat");
            tap("Onayla");
            until(() -> "Diğer oturumlar kapatıldı.".equals(ShadowToast.getTextOfLatestToast()));
            // This is the device id this install stored, read to find its own session document.
            String mine = a.getSharedPreferences("riderchat_presence", 0).getString("deviceId", null);
            assertEquals(List.of("v", true), ServerState.document(server(), "accountSessions/" + uid + "/devices/other-phone").get("revoked"));
            assertEquals(List.of("v", false), ServerState.document(server(), "accountSessions/" + uid + "/devices/" + mine).get("revoked"));
            // The server revokes this device's session. The app must notice, sign out and show the
            // remote-close toast.
            ServerState.revokeSession(server(), uid, mine);
            until(() -> seen("Kayıt Ol"));
            assertNull(a.auth.getCurrentUser());
            assertEquals("Bu oturum uzaktan kapatıldı.", ShadowToast.getTextOfLatestToast());
        } finally {
            // The property is global to the JVM, so it is cleared even when an assertion fails.
            System.clearProperty("riderserver.superAdmins");
        }
    }

    /** friendPresence/{uid}/sessions/{device} is renewed while visible and goes 700 ms after the stop. */
    @Test
    public void presenceWhileVisible() {
        MainActivity a = signedIn("acct-seen@rider.test", "Seen Rider", "seenrider");
        String path = presencePath(a);
        until(() -> ServerState.document(server(), path) != null);
        Object first = ServerState.document(server(), path).get("seenAt");
        // Advancing the main looper by 60 s lets the periodic renewal run, so seenAt must change.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        until(() -> !first.equals(ServerState.document(server(), path).get("seenAt")));
        controller.pause().stop();
        // After the stop, 700 ms of looper time must be enough for the session document to be
        // removed.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        until(() -> ServerState.document(server(), path) == null);
        controller.start();
        until(() -> ServerState.document(server(), path) != null);
    }

    // ---- the rules these jobs rest on ----

    /**
     * A revoked or expired penalty does not count; a permanent one does until it is lifted. Back
     * home, the ended ones are claimed one after another.
     */
    @Test
    public void penaltyCountsOnlyWhileInForce() {
        String uid = registered("acct-rule-ban@rider.test", "Kural Rider", "kuralrider");
        // The id penalize returns is passed straight to revokePenalty, so this permanent penalty
        // is lifted before launch.
        ServerState.revokePenalty(server(), ServerState.penalize(server(), uid, "account", "Eski", 0));
        // This penalty's end passed 1000 ms ago.
        ServerState.penalize(server(), uid, "account", "Bitti", System.currentTimeMillis() - 1000);
        String permanent = ServerState.penalize(server(), uid, "account", "Kalıcı", 0);
        MainActivity a = launch();
        until(() -> seen("Hesap Uzaklaştırma"));
        assertTrue(seen("Kalıcı hesap yasağı"));
        // Only the permanent penalty from above is shown. The revoked and the expired ones do not
        // appear.
        assertTrue(seen("Gerekçe: Kalıcı"));
        // The penalty is lifted on the server while the ban screen is open, and Tekrar Kontrol Et
        // asks again.
        ServerState.revokePenalty(server(), permanent);
        tap("Tamam");
        tap("Tekrar Kontrol Et");
        until(() -> a.screenState.mainNavigationIndex == 0);
        // 1200 ms of looper time lets the ended penalties be claimed before the server is asked.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        until(() -> ask("own-penalties").optJSONArray("ended").length() == 0);
    }

    /** A user the server does not list is no super admin: the role and the security center say so. */
    @Test
    public void unlistedUserIsNoSuperAdmin() {
        registered("acct-rule-sec@rider.test", "Rol Rider", "rolrider");
        assertEquals("", role());
        assertEquals("Bu işleme erişim yetkin yok.", ask("security-center").optString("error"));
    }

    private static String role() {
        // A one-element array lets the callbacks set the result. The error path also sets a
        // non-null text, so until ends and the mismatch shows the error.
        String[] role = {null};
        SocialApi.request("role", SocialApi.data(), data -> role[0] = data.optString("role"), error -> role[0] = "error: " + error);
        until(() -> role[0] != null);
        return role[0];
    }

    private static String presencePath(MainActivity a) {
        // If the deviceId preference is not stored yet, the concatenation ends the path in "null".
        return "friendPresence/" + a.myUid() + "/sessions/" + a.getSharedPreferences("riderchat_presence", 0).getString("deviceId", null);
    }

    /** Profil, then the settings button of the profile page. */
    private static void openSettings() {
        tap("Profil");
        tapDescribed("Ayarlar");
    }
}
