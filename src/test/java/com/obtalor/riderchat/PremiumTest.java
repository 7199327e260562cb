/*
 * Drives the Premium and RiderPro flows end to end through the Robolectric UI and the test
 * server's "premium" and "premium-gifts" actions. One super-admin account is chosen per test by
 * naming its uid in the "riderserver.superAdmins" system property before the server is asked. That
 * account makes codes, and other accounts then redeem them. The server's answers, status, error or
 * list items, are checked against the Turkish UI strings. The property is process-wide, so
 * tearDown clears it after each test along with closing the app.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import riderserver.ServerState;

/** Premium and RiderPro: codes a super admin makes, redeemed by new users; gifts; the server's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class PremiumTest {
    @After
    public void tearDown() {
        // The super-admin property is global to the JVM; leaving it set would make the next test's
        // first account an admin.
        System.clearProperty("riderserver.superAdmins");
        close();
    }

    /** The admin panel makes a Premium and a RiderPro code; new users redeem them from the "RiderPro" row. */
    @Test
    public void superAdminCodesRedeemedByNewUsers() {
        // registered returns the new account's uid, which is what the super-admin property
        // expects.
        String admin = registered("prem-admin@rider.test", "Kod Admin", "kodadmin");
        System.setProperty("riderserver.superAdmins", admin);
        MainActivity a = launch();
        // Waits for the home tab and for the app to have learned the admin flag, since the
        // super-admin menu only exists once both hold.
        until(() -> a.screenState.mainNavigationIndex == 0 && a.isSuperAdmin());
        tap("Profil");
        tap("Süper Admin Yetkileri");
        tap("Premium Kod Yönetimi");
        tap("Kod Oluştur");
        tap("30 gün");
        until(() -> seen("Yeni Premium Kodu"));
        // Takes the first visible text starting with "RIDER-" as the freshly made Premium code.
        String premium = shownCode("RIDER-");
        ShadowDialog.getLatestDialog().dismiss();
        tap("RiderPro Kod Yönetimi");
        // The "Hazır …" line appears once the RiderPro code list has loaded; only then is the
        // snapshot below complete.
        until(() -> all().stream().anyMatch(text -> text.startsWith("Hazır ")));
        // Snapshot of every visible text before creating, so the new RIDERPRO- code is the one
        // that was not in it.
        java.util.List<String> before = all();
        tap("RiderPro kodu oluştur");
        until(() -> all().stream().anyMatch(text -> text.startsWith("RIDERPRO-") && !before.contains(text)));
        String pro = all().stream().filter(text -> text.startsWith("RIDERPRO-") && !before.contains(text)).findFirst().get();
        close();

        MainActivity first = signedIn("prem-first@rider.test", "Ilk Rider", "ilkrider");
        tap("Profil");
        tap("RiderPro");
        // A new account starts without Premium; this line confirms the redeem field's screen
        // before typing.
        until(() -> seen("Premium Pasif · Tek kullanımlık aktivasyon kodu gerekli"));
        fill("RIDER-... veya RIDERPRO-...", premium);
        tap("Kodu Etkinleştir");
        until(() -> "Premium hesabına tanımlandı.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Boolean.TRUE, RiderPremiumApi.cachedActive());
        // A Premium code must not grant RiderPro.
        assertFalse(RiderProAccess.ownActive());
        close();

        MainActivity second = signedIn("prem-second@rider.test", "Iki Rider", "ikirider");
        tap("Profil");
        tap("RiderPro");
        until(() -> seen("Premium Pasif · Tek kullanımlık aktivasyon kodu gerekli"));
        fill("RIDER-... veya RIDERPRO-...", premium);
        tap("Kodu Etkinleştir");
        // The same Premium code on a second account is refused as already used.
        until(() -> seen("Bu kod daha önce kullanılmış."));
        // Lower-casing the RiderPro code checks that redeeming does not depend on letter case.
        fill("RIDER-... veya RIDERPRO-...", pro.toLowerCase());
        tap("Kodu Etkinleştir");
        until(() -> "RiderPro hesabına tanımlandı.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> seen("PRO"));
        tap("RiderPro");
        tap("Üyelik ve kod");
        until(() -> seen("RiderPro aktif"));
        ShadowDialog.getLatestDialog().dismiss();

        // Back as the admin: both codes listed as used, by whom.
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("prem-admin@rider.test", PASSWORD));
        // The admin made a single RiderPro code, so item 0 is it; it must now be used and tied to
        // the second user's riderId.
        JSONObject listed = ask("premium", "action", "riderpro-admin-list").optJSONArray("items").optJSONObject(0);
        assertEquals(pro, listed.optString("code"));
        assertEquals("used", listed.optString("status"));
        assertEquals("ikirider", listed.optString("riderId"));
    }

    /** Gifts: one 3-day code a month, for active Premium only; the code gives its redeemer Premium. */
    @Test
    public void premiumGiftOncePerMonth() {
        String admin = account("prem-gift-admin@rider.test");
        System.setProperty("riderserver.superAdmins", admin);
        // Made while the account is still super admin; the property is then cleared so the account
        // acts as a normal user.
        String code = ask("premium", "action", "admin-create", "durationDays", 30).optString("code");
        System.clearProperty("riderserver.superAdmins");
        registered("prem-gift@rider.test", "Hediye Rider", "hediyerider");
        // Asking for a gift before having Premium is refused.
        assertEquals("Hediye kodu için aktif Premium üyeliği gerekli.", ask("premium-gifts", "action", "create").optString("error"));
        assertTrue(ask("premium", "action", "redeem", "code", code).optBoolean("active"));
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Profil");
        tap("Premium Hediye Et");
        until(() -> seen("Bu ay kalan hediye hakkın: 1/1"));
        tap("3 Günlük Hediye Kodu Oluştur");
        until(() -> seen("Bu ayki hediye hakkın kullanıldı. Kod yalnızca bir hesapta geçerli."));
        String gift = shownCode("RIDER-");
        assertEquals("Bu ayki hediye hakkın kullanıldı.", ask("premium-gifts", "action", "create").optString("error"));
        assertEquals(0, ask("premium-gifts", "action", "status").optInt("remaining"));
        account("prem-gifted@rider.test");
        long expires = ask("premium", "action", "redeem", "code", gift).optLong("expiresAt");
        // The added minute absorbs time spent since the server set expiry before dividing by one
        // day in ms. Example: 259,200,000 − 50 + 60,000 = 259,259,950, and 259,259,950 /
        // 86,400,000 = 3. Without the minute it would truncate to 2.
        long days = (expires - System.currentTimeMillis() + 60_000) / 86_400_000L;
        assertEquals(3, days);
    }

    /** Nobody has Premium or RiderPro by default; codes are refused when unknown, used, revoked, expired or of the other tier. */
    @Test
    public void codeRules() {
        String admin = account("prem-rules-admin@rider.test");
        System.setProperty("riderserver.superAdmins", admin);
        // A new account starts with neither tier, and RiderPro-only styling is refused.
        assertFalse(ask("premium", "action", "status").optBoolean("active"));
        assertFalse(ask("premium", "action", "riderpro-status").optBoolean("active"));
        assertEquals("RiderPro üyeliği gerekli.", ask("premium", "action", "riderpro-frame", "frame", "classic").optString("error"));
        // durationDays 0 makes a code without an end, as the null expiresAt below confirms.
        String unlimited = ask("premium", "action", "admin-create", "durationDays", 0).optString("code");
        String revoked = ask("premium", "action", "admin-create", "durationDays", 30).optString("code");
        // count 2 makes two RiderPro codes. The reply names one of them, and the list's first item
        // must be the other.
        String expiring = ask("premium", "action", "riderpro-admin-create", "durationDays", 7, "count", 2).optString("code");
        String pro = ask("premium", "action", "riderpro-admin-list").optJSONArray("items").optJSONObject(0).optString("code");
        assertNotEquals(expiring, pro);

        String user = account("prem-rules@rider.test");
        assertEquals("Yetkin yok.", ask("premium", "action", "admin-list").optString("error"));
        assertEquals("Yetkin yok.", ask("premium", "action", "riderpro-admin-create", "durationDays", 0, "count", 1).optString("error"));
        // An unknown code, a RiderPro code on the Premium redeem, and a Premium code on the
        // RiderPro redeem are all refused the same way.
        assertEquals("Kod geçersiz.", ask("premium", "action", "redeem", "code", "RIDER-NOPE-NOPE-NOPE").optString("error"));
        assertEquals("Kod geçersiz.", ask("premium", "action", "redeem", "code", pro).optString("error"));
        assertEquals("Kod geçersiz.", ask("premium", "action", "riderpro-redeem", "code", unlimited).optString("error"));
        JSONObject status = ask("premium", "action", "redeem", "code", unlimited);
        assertTrue(status.optBoolean("active"));
        assertTrue(status.isNull("expiresAt"));
        assertEquals("Bu kod daha önce kullanılmış.", ask("premium", "action", "redeem", "code", unlimited).optString("error"));

        // RiderPro counts as Premium, and ends on the server clock.
        String other = account("prem-rules-pro@rider.test");
        assertTrue(ask("premium", "action", "riderpro-redeem", "code", expiring).optBoolean("active"));
        assertTrue(ask("premium", "action", "status").optBoolean("active"));
        // With matchFrame true, the server answers the frame "theme_auto" rather than the chosen
        // theme's own.
        assertEquals("theme_auto", ask("premium", "action", "riderpro-style", "theme", "obsidian", "matchFrame", true).optString("frame"));
        // Forces the redeemed code's expiry on the server, so both statuses turn inactive without
        // waiting.
        ServerState.expire(server(), expiring);
        assertFalse(ask("premium", "action", "status").optBoolean("active"));
        assertFalse(ask("premium", "action", "riderpro-status").optBoolean("active"));

        // The admin extends the expired RiderPro without end, and revokes the unlimited Premium and an unused code.
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("prem-rules-admin@rider.test", PASSWORD));
        assertFalse(ask("premium", "action", "status").optBoolean("active"));
        // Item 0 was shown above to be the unredeemed code, so item 1 is the redeemed "expiring"
        // one.
        String proId = ask("premium", "action", "riderpro-admin-list").optJSONArray("items").optJSONObject(1).optString("id");
        assertFalse(ask("premium", "action", "riderpro-admin-extend", "id", proId, "durationDays", 0).has("error"));
        org.json.JSONArray items = ask("premium", "action", "admin-list").optJSONArray("items");
        // Only "unlimited" was redeemed, so item 1 is it and item 0 is the unused "revoked" code.
        // Both are revoked next.
        assertEquals("used", items.optJSONObject(1).optString("status"));
        for (int i = 0; i < 2; i++) assertFalse(ask("premium", "action", "admin-revoke", "id", items.optJSONObject(i).optString("id")).has("error"));
        assertEquals("revoked", ask("premium", "action", "admin-list").optJSONArray("items").optJSONObject(1).optString("status"));

        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("prem-rules-pro@rider.test", PASSWORD));
        assertEquals(other, FirebaseAuth.getInstance().getUid());
        // Extending with durationDays 0 removed the end date, so the RiderPro status has no
        // expiresAt.
        assertTrue(ask("premium", "action", "riderpro-status").isNull("expiresAt"));
        assertEquals("Bu kod iptal edilmiş.", ask("premium", "action", "redeem", "code", revoked).optString("error"));
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword("prem-rules@rider.test", PASSWORD));
        assertEquals(user, FirebaseAuth.getInstance().getUid());
        // Revoking the used unlimited code also takes Premium away from the account that redeemed
        // it.
        assertFalse(ask("premium", "action", "status").optBoolean("active"));
    }

    /**
     * Returns the first visible text with the prefix, failing the test when none is shown.
     */
    private static String shownCode(String prefix) {
        return all().stream().filter(text -> text.startsWith(prefix)).findFirst().orElseThrow(AssertionError::new);
    }
}
