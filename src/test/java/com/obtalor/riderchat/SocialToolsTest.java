/*
 * Drives the app under Robolectric with Turkish resources to check three things: the rider level
 * and mutual-friends views, the XP rules returned by the rider-social-tools operation, and the
 * profile data export. Accounts and friendships are set up through RiderTestSupport helpers. Tests
 * then either tap through the UI and wait with until(), or call the server operation directly with
 * ask(). The super-admin system property and the open activity are shared across tests, so
 * tearDown clears the property and closes the activity after each run.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The profile's social block (level, mutual friends) and the data export. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class SocialToolsTest {
    @After
    public void tearDown() {
        // Cleared after every test, even one that failed early, so the super-admin list set in
        // achievementRules doesn't reach later tests.
        System.clearProperty("riderserver.superAdmins");
        close();
    }

    /** Opening Profil checks in (+10 XP); a visited profile shows the friends both have. */
    @Test
    public void levelAndMutualFriends() {
        // Both extra accounts are friends of the common one, and only the common one also becomes
        // the signed-in user's friend, so exactly one mutual friend is expected.
        String common = registered("soc-common@rider.test", "Ortak Rider", "ortakrider");
        String other = registered("soc-other@rider.test", "Bora Rider", "borarider");
        befriend(other, common);
        MainActivity a = signedIn("soc-me@rider.test", "Ada Rider", "adarider");
        befriend(a.myUid(), common);
        tap("Profil");
        // Opening Profil is the day's check-in: 10 XP at level 1 with 90 left, so the next level
        // starts at 100.
        until(() -> seen("Yeni Üye · Seviye 1"));
        assertTrue(seen("10 XP · Kalan: 90 XP"));
        // The level line opens a details dialog; it is dismissed so it doesn't cover the member
        // profile opened next.
        tap("Yeni Üye · Seviye 1");
        until(() -> seen("Sonraki seviye: 90 XP · Aktif gün: 1"));
        ShadowDialog.getLatestDialog().dismiss();
        a.showMemberProfile(other);
        // The count and its label are matched as one text with a newline between them.
        until(() -> seen("1\nOrtak arkadaş"));
        tap("1\nOrtak arkadaş");
        until(() -> seen("Ortak Arkadaşlar") && seen("Ortak Rider"));
    }

    /** XP: a day counts once, a full profile +50, 30 days of membership +100; "Kurucu" for super admins. */
    @Test
    public void achievementRules() {
        String uid = registered("soc-xp@rider.test", "Xp Rider", "xprider");
        // Username, id, bio and photo make the profile count as complete; joinedAt is 40 days back
        // (86_400_000 ms a day), past the 30-day mark.
        seed("publicProfiles/" + uid, "username", "Xp Rider", "riderId", "xprider", "bio", "Yolcu", "photoBase64", "AAAA",
                "joinedAt", new com.google.firebase.Timestamp(new java.util.Date(System.currentTimeMillis() - 40L * 86_400_000L)));
        // A second check-in on the same day follows, which must add no XP and no extra day.
        ask("rider-social-tools", "operation", "achievements", "action", "check-in", "targetUid", uid);
        JSONObject rank = ask("rider-social-tools", "operation", "achievements", "action", "check-in", "targetUid", uid);
        // 160 = 10 for the one active day + 50 for the full profile + 100 for 30 days of
        // membership; with 40 left, the next level starts at 200.
        assertEquals(160, rank.optInt("xp"));
        assertEquals(2, rank.optInt("level"));
        assertEquals(40, rank.optInt("next"));
        assertEquals(1, rank.optInt("days"));
        assertEquals("[\"Profil tamamlandı\",\"30 günlük üye\"]", rank.optJSONArray("badges").toString());
        // With this uid in the super-admin property, a plain get returns the same badges with
        // Kurucu as the last one.
        System.setProperty("riderserver.superAdmins", uid);
        JSONArray badges = ask("rider-social-tools", "operation", "achievements", "action", "get", "targetUid", uid).optJSONArray("badges");
        assertEquals("Kurucu", badges.optString(badges.length() - 1));
    }

    /** Ayarlar ⋮ "Profil verilerimi indir": a zip with the account's stored data where the user chose. */
    @Test
    public void exportProfileZip() throws Exception {
        MainActivity a = signedIn("soc-export@rider.test", "Veri Rider", "veririder");
        tap("Profil");
        tapDescribed("Ayarlar");
        tap("⋮");
        tap("Profil verilerimi indir");
        // The menu item starts a create-document picker; the test plays the user's choice instead
        // of the system UI.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://documents/RiderChat-profil-verilerim.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the app writes to the chosen URI lands in this buffer, which is unzipped below.
        shadowOf(a.getContentResolver()).registerOutputStream(target, written);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        // The toast marks the end of the write, so the buffer is complete before it is read.
        until(() -> "Profil verileri kaydedildi.".equals(ShadowToast.getTextOfLatestToast()));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            // The JSON must be the archive's first entry; it is read whole as UTF-8.
            ZipEntry entry = zip.getNextEntry();
            assertEquals("profil-verileri.json", entry.getName());
            JSONObject data = new JSONObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(a.myUid(), data.optString("uid"));
            // Documents are keyed by their store path, so the user's own record sits under
            // users/<uid>.
            assertEquals("veririder", data.optJSONObject("documents").optJSONObject("users/" + a.myUid()).optString("riderId"));
            // A freshly signed-in account reports premium as inactive.
            assertFalse(data.optJSONObject("premium").optBoolean("active"));
        }
    }
}
