/*
 * Robolectric tests, run in the Turkish locale, for the Premium and RiderPro looks features,
 * checked both on screen and through the server with ask. Each UI test starts from member(), which
 * registers an account, redeems a tier code, launches MainActivity, waits for the home tab and
 * opens Profil; the test then taps through the screens and waits on toasts, visible text or server
 * state. extrasRules makes server calls only, checking the error text for tier, ownership and
 * store limits. The support's close() runs after each test.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import riderserver.ServerState;

/** Premium and RiderPro looks: style picker, presets, gallery, music; RiderPro frame, theme and collections. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class LooksTest {
    @After
    public void tearDown() {
        // JUnit runs @After methods after failing tests too, so close() still runs when an
        // assertion throws.
        close();
    }

    /** A Premium member saves a style in "Koleksiyonlarım", keeps it as a preset and applies it again. */
    @Test
    public void premiumStyleAndPresets() {
        MainActivity a = member("look-style@rider.test", "Stil Rider", "stilrider", "premium");
        tap("RiderPro");
        until(() -> seen("Rozetler"));
        tap("Zümrüt");
        tap("Kaydet");
        until(() -> "Premium tasarım kaydedildi".equals(ShadowToast.getTextOfLatestToast()));
        // The server's stored style confirms that tapping "Zümrüt" then Kaydet saved "emerald".
        assertEquals("emerald", ask("premium-profile", "action", "get").optString("style"));
        tapDescribed("Koleksiyonlarım · Premium");
        until(() -> seen("Kişisel Koleksiyonlarım") && seen("Henüz kayıtlı koleksiyon yok."));
        tap("＋ Mevcut Profil Tasarımını Kaydet");
        until(() -> seen("Koleksiyonu Kaydet"));
        fill("Örn. Zümrüt Rider", "Yeşil Gece");
        tap("Koleksiyonu Kaydet");
        // The saved preset's row shows its style and frame, taken from the profile as it was when
        // saved.
        until(() -> seen("Yeşil Gece") && seen("emerald · royal"));
        // The live style is switched to ruby on the server first, so the "emerald" check after
        // Uygula proves the preset put back its own style instead of leaving the current one.
        assertFalse(ask("premium-profile", "action", "set-style", "style", "ruby", "badge", "premium", "pattern", "facets", "frame", "royal").has("error"));
        tap("Uygula");
        until(() -> "Koleksiyon uygulandı.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("emerald", ask("premium-profile", "action", "get").optString("style"));
        assertNotNull(a);
    }

    /** "Garajım": a picked photo joins the Premium gallery; profile music from the catalogue. */
    @Test
    public void galleryPhotoAndMusic() {
        MainActivity a = member("look-gallery@rider.test", "Galeri Rider", "galeririder", "premium");
        tap("Garajım");
        until(() -> seen("Vitrin · 0 / 10"));
        tap("＋ Fotoğraf Ekle");
        // The picker is started for a result; keeping its intent lets receiveResult answer that
        // exact request.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/1");
        byte[] png = png();
        // The supplier returns a new stream over the PNG bytes each time it is called, so the app
        // reads a real image from the picked content Uri.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        until(() -> seen("Vitrin · 1 / 10"));
        assertTrue(ask("premium-extras", "action", "gallery-summary", "userId", a.myUid()).optBoolean("hasPhotos"));
        // The latest dialog is dismissed before the music picker is opened.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        tap("Premium · Müzik seç");
        until(() -> seen("Şarkı veya sanatçı"));
        fill("Şarkı veya sanatçı", "Dağ");
        tap("Ara");
        until(() -> seen("Dağ Virajı"));
        tap("Profile Ekle");
        until(() -> seen("Dağ Virajı") && seen("Müziği değiştir"));
        // The artist is read back from the server for this user, tying the picked track to its
        // catalogue entry.
        JSONObject song = ask("rider-social-tools", "operation", "music", "action", "get", "targetUid", a.myUid());
        assertEquals("Motor Sesleri", song.optJSONObject("track").optString("artist"));
    }

    /** A RiderPro member picks the theme's frame set, applies a RiderPro theme and makes a collection. */
    @Test
    public void riderProFrameThemeAndCollection() {
        MainActivity a = member("look-pro@rider.test", "Pro Rider", "prorider", "riderpro");
        until(() -> seen("PRO"));
        tap("RiderPro");
        tap("Özel çerçeveler");
        until(() -> seen("Temaya uyumlu otomatik set"));
        tap("Temaya uyumlu otomatik set");
        // The frame choice is checked through the server's riderpro-status, not the screen.
        until(() -> "theme_auto".equals(ask("premium", "action", "riderpro-status").optString("frame")));
        tapDescribed("Ayarlar");
        tap("Temalar");
        until(() -> seen("RiderPro · Özel Temalar"));
        tap("Obsidian");
        tap("Temayı ve uyumlu seti uygula");
        // Both the activity's theme and the server's stored theme must reflect the choice.
        until(() -> a.currentTheme() == RiderStyle.Theme.OBSIDIAN);
        assertEquals("obsidian", ask("premium", "action", "riderpro-status").optString("theme"));
        // The settings screens are left by going back to the user's own profile, where Garajım is.
        a.showMyProfile();
        tap("Garajım");
        // The "0/3" counter shows the RiderPro limit of three collections that extrasRules also
        // checks.
        until(() -> seen("Koleksiyon · 0/3"));
        tap("+ Koleksiyon");
        fill("Koleksiyon adı", "Yol Anıları");
        tap("Kaydet");
        until(() -> seen("Koleksiyon · 1/3") && seen("Yol Anıları"));
    }

    /** Owners only, Premium or RiderPro only (a super admin too needs a code), and the limits of each store. */
    @Test
    public void extrasRules() {
        String owner = registered("look-rules-owner@rider.test", "Sahip Rider", "sahiprider");
        String room = room("Kural Odası", "public", 10, 0);
        // No code has been redeemed yet, so the owner's room edit fails on the Premium check.
        assertEquals("Premium üyelik gerekli.", ask("premium-extras", "action", "room-set", "roomId", room, "style", "gold", "cover", "none", "entrySound", "chime", "welcome", "").optString("error"));
        ask("premium", "action", "redeem", "code", ServerState.code(server(), "premium", 30));
        // 181 characters is one over the 180 limit named in the error.
        assertEquals("Karşılama mesajı en fazla 180 karakter olabilir.", ask("premium-extras", "action", "room-set", "roomId", room,
                "style", "gold", "cover", "none", "entrySound", "chime", "welcome", "x".repeat(181)).optString("error"));
        // Five presets are accepted and the sixth is refused, so the limit is exactly five.
        for (int i = 0; i < 5; i++) assertFalse(ask("premium-extras", "action", "preset-save", "name", "Set " + i, "style", "gold", "badge", "premium", "pattern", "facets", "frame", "royal").has("error"));
        assertEquals("En fazla 5 koleksiyon kaydedebilirsin.", ask("premium-extras", "action", "preset-save", "name", "Set 5", "style", "gold", "badge", "premium", "pattern", "facets", "frame", "royal").optString("error"));
        // 2000 bytes, Base64-encoded without line breaks, serve as both gallery image and
        // collection video; these checks count items and do not depend on the content.
        String image = android.util.Base64.encodeToString(new byte[2000], android.util.Base64.NO_WRAP);
        // Ten photos fill the gallery; the eleventh is refused.
        for (int i = 0; i < 10; i++) assertFalse(ask("premium-extras", "action", "gallery-add", "image", image).has("error"));
        assertEquals("Vitrinde en fazla 10 fotoğraf olabilir.", ask("premium-extras", "action", "gallery-add", "image", image).optString("error"));
        // Premium alone does not unlock RiderPro collections.
        assertEquals("RiderPro üyeliği gerekli.", ask("premium", "action", "riderpro-collection-create", "name", "Yol").optString("error"));

        String admin = account("look-rules-admin@rider.test");
        // The second account is listed as a super admin through a system property; finally clears
        // it so later tests do not inherit it.
        System.setProperty("riderserver.superAdmins", admin);
        try {
            // Even a super admin cannot clear the identity of a room it does not own.
            assertEquals("Oda kimliğini yalnızca oda sahibi düzenleyebilir.", ask("premium-extras", "action", "room-clear", "roomId", room).optString("error"));
            assertEquals("RiderPro üyeliği gerekli.", ask("premium", "action", "riderpro-collection-create", "name", "Yol").optString("error"));
            // Profile music still needs Premium for a super admin.
            assertEquals("Premium üyelik gerekli.", ask("rider-social-tools", "operation", "music", "action", "set", "trackId", "audius-Dg4Vrj").optString("error"));
            ask("premium", "action", "riderpro-redeem", "code", ServerState.code(server(), "riderpro", 30));
            // After a RiderPro code, three collections are accepted and the fourth is refused.
            for (int i = 0; i < 3; i++) assertFalse(ask("premium", "action", "riderpro-collection-create", "name", "Yol " + i).has("error"));
            assertEquals("En fazla 3 koleksiyon oluşturabilirsin.", ask("premium", "action", "riderpro-collection-create", "name", "Yol 3").optString("error"));
            // The first listed collection takes one video; a second video in it is refused.
            String collection = ask("premium", "action", "riderpro-collection-list").optJSONArray("items").optJSONObject(0).optString("id");
            assertFalse(ask("premium", "action", "riderpro-collection-add", "collectionId", collection, "kind", "video", "data", image).has("error"));
            assertEquals("Bir koleksiyonda en fazla 1 video olabilir.", ask("premium", "action", "riderpro-collection-add", "collectionId", collection, "kind", "video", "data", image).optString("error"));
        } finally {
            System.clearProperty("riderserver.superAdmins");
        }
        // The owner and the admin are different accounts, so the refusals above come from a
        // non-owner.
        assertNotEquals(owner, admin);
    }

    /** A new account with a code of the tier redeemed, on its Profil page. */
    private static MainActivity member(String email, String name, String riderId, String tier) {
        registered(email, name, riderId);
        String code = ServerState.code(server(), tier, 30);
        // The redeem action depends on the tier: "premium" uses redeem and any other tier uses
        // riderpro-redeem; the reply must report the membership as active.
        assertTrue(ask("premium", "action", tier.equals("premium") ? "redeem" : "riderpro-redeem", "code", code).optBoolean("active"));
        MainActivity a = launch();
        // Index 0 is the home tab, as the navigation tests also assume; waiting for it makes sure
        // startup has finished before Profil is tapped.
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Profil");
        return a;
    }

    private static byte[] png() {
        // A 320×240 image filled with one colour gives the gallery a small but real PNG; PNG is
        // lossless, so the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
