/*
 * Checks the signed-in user's own profile through the UI and the test server. It covers the bio
 * editor with its voice recording, the settings for name, e-mail and password, and the likes,
 * preview and share-QR parts of the profile screen. It also covers the server's "premium-profile"
 * rules. Tests that need Premium first redeem a 30-day code made directly in ServerState. Results
 * are checked in both places: the shown texts and the stored documents or server answers.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import riderserver.ServerState;

/** The own profile: bio and voice bio, and the premium-profile rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class ProfileTest {
    /** An AAC (ADTS) frame header and silence: what the recorder would have written. */
    private static final byte[] CLIP = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC, 0, 0, 0, 0, 0};

    @After
    public void tearDown() {
        close();
    }

    /** The bio editor saves the text and a recorded voice bio; the profile plays it; the voice sheet deletes it. */
    @Test
    public void bioAndVoiceBio() throws Exception {
        registered("prof-voice@rider.test", "Ses Rider", "sesrider");
        // Voice bios need Premium, so a 30-day code is made in server state and redeemed first.
        assertTrue(ask("premium", "action", "redeem", "code", ServerState.code(server(), "premium", 30)).optBoolean("active"));
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        // Granting RECORD_AUDIO lets "Kayda Başla" start recording without a permission prompt.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Profil");
        tapDescribed("Biyografiyi düzenle");
        // The bio field is enabled only after the current profile has loaded; typing earlier could
        // be overwritten.
        until(() -> shown("RiderChat topluluğu seni nasıl tanısın?").isEnabled());
        fill("RiderChat topluluğu seni nasıl tanısın?", "Hafta sonu sürücüsü");
        tap("Ses Kaydet");
        until(() -> seen("Kayda Başla"));
        tap("Kayda Başla");
        // Starting a recording creates exactly one "rider-bio-draft-" file in the cache directory.
        File[] takes = a.getCacheDir().listFiles((dir, name) -> name.startsWith("rider-bio-draft-"));
        assertEquals(1, takes.length);
        // Writes CLIP into the draft, so the stored voice bio can be compared byte for byte at the
        // end.
        Files.write(takes[0].toPath(), CLIP);
        // Advancing the main looper three seconds makes the take last 3 s, which is why the rows
        // read "3 sn".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap("Kaydı Bitir");
        tap("Ekle");
        assertTrue(seen("▶  Eklenecek ses kaydı · 3 sn"));
        tap("Kaydet");
        until(() -> seen("Hafta sonu sürücüsü") && seen("▶  Sesli biyografi · 3 sn"));
        JSONObject stored = ask("premium-profile", "action", "get");
        // The server keeps the clip as base64; decoding it must give back CLIP unchanged.
        assertArrayEquals(CLIP, android.util.Base64.decode(stored.optString("voiceBase64"), 0));

        tapDescribed("Biyografiyi düzenle");
        until(() -> seen("▶  Mevcut sesli biyografi · 3 sn"));
        // A long click on the existing voice bio row opens the sheet holding the delete action.
        shown("▶  Mevcut sesli biyografi · 3 sn").performLongClick();
        tap("Sesli Biyografiyi Sil");
        until(() -> seen("Sesli biyografi silindi."));
        assertTrue(ask("premium-profile", "action", "get").isNull("voiceBase64"));
        until(() -> !seen("▶  Sesli biyografi · 3 sn"));
    }

    /** Ayarlar: a new display name (3–30), a new e-mail once its mailed code is applied, a new password. */
    @Test
    public void renameEmailAndPassword() {
        MainActivity a = signedIn("prof-acct@rider.test", "Hesap Rider", "hesaprider");
        String uid = a.myUid();
        tap("Profil");
        tapDescribed("Ayarlar");
        tap("Görünen Ad");
        // "Ye" has two characters, below the 3–30 range, so the field shows the error and nothing
        // is saved.
        fill("Yeni görünen ad", "Ye");
        tap("Kaydet");
        assertEquals("3-30 karakter olmalı.", String.valueOf(shown("Yeni görünen ad").getError()));
        fill("Yeni görünen ad", "Yeni Rider");
        tap("Kaydet");
        // Stored fields are ["v", value] pairs; the new name must reach both the private user
        // document and the public profile.
        until(() -> java.util.List.of("v", "Yeni Rider").equals(ServerState.document(server(), "users/" + uid).get("username"))
                && java.util.List.of("v", "Yeni Rider").equals(ServerState.document(server(), "publicProfiles/" + uid).get("username")));

        tap("E-posta");
        fill("Yeni e-posta adresi", "prof-acct-new@rider.test");
        tap("Doğrulama Gönder");
        // Changing the e-mail asks for the current password first.
        fill("Mevcut şifren", PASSWORD);
        tap("Devam");
        until(() -> "Yeni adrese doğrulama bağlantısı gönderildi. E-postandaki bağlantıyı onayla.".equals(ShadowToast.getTextOfLatestToast()));
        // Applies the mailed VERIFY_AND_CHANGE_EMAIL code, then reloads the user so getEmail
        // reflects the change.
        complete(a.auth.applyActionCode(mail(uid, "VERIFY_AND_CHANGE_EMAIL")));
        complete(a.auth.getCurrentUser().reload());
        assertEquals("prof-acct-new@rider.test", a.auth.getCurrentUser().getEmail());

        tap("Şifre");
        fill("Yeni şifre (en az 6 karakter)", "yeni-sifre9");
        fill("Yeni şifre tekrar", "yeni-sifre9");
        tap("Şifreyi Değiştir");
        fill("Mevcut şifren", PASSWORD);
        tap("Devam");
        until(() -> "Şifren başarıyla değiştirildi.".equals(ShadowToast.getTextOfLatestToast()));
        a.auth.signOut();
        // Signing in with the new address and new password proves both changes took effect.
        complete(a.auth.signInWithEmailAndPassword("prof-acct-new@rider.test", "yeni-sifre9"));
    }

    /** Profil: the likes count, who liked ("Beğeni"), the visitor preview; "Profili Paylaş" shows a QR of the profile link. */
    @Test
    public void countsLikersPreviewAndShare() throws Exception {
        registered("prof-count@rider.test", "Sayac Rider", "sayacrider");
        String me = com.google.firebase.auth.FirebaseAuth.getInstance().getUid();
        String liker = registered("prof-liker@rider.test", "Begenen Rider", "begenenrider");
        // Publishing the liker's profile lets the likers list show a row for that name.
        seed("publicProfiles/" + liker, "username", "Begenen Rider", "riderId", "begenenrider", "photoBase64", "");
        // Signed in as the liker, who likes "me", bringing the count to 1 before switching back.
        assertEquals(1, ask("profile-likes", "action", "set", "targetUid", me, "liked", true).optInt("count"));
        complete(com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword("prof-count@rider.test", PASSWORD));
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Profil");
        until(() -> seen("1\nBeğeni"));
        tap("1\nBeğeni");
        until(() -> described("Begenen Rider profilini aç"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        tap("Profil Önizleme");
        // More than one window root means the preview dialog is open over the profile.
        until(() -> seen("1\nBeğeni") && roots().size() > 1);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        tap("Profili Paylaş");
        String description = "@sayacrider profiline ait RiderChat logolu QR kod";
        until(() -> described(description));
        // Finds the QR ImageView by its content description, then reads its bitmap's pixels for
        // ZXing.
        android.widget.ImageView qr = (android.widget.ImageView) shownWhere(v -> description.equals(String.valueOf(v.getContentDescription())), description);
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decodes the bitmap as a QR code: pixels become luminance, then a binarized image for
        // QRCodeReader.
        com.google.zxing.Result read = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals("riderchat://profile/sayacrider", read.getText());
    }

    /**
     * True when any view in any open window carries exactly this content description.
     */
    private static boolean described(String description) {
        java.util.List<android.view.View> found = new java.util.ArrayList<>();
        for (android.view.View root : roots()) search(root, v -> description.equals(String.valueOf(v.getContentDescription())), found);
        return !found.isEmpty();
    }

    /** Without Premium nothing is shown or saved; the voice bio's length and size, and the founder badge. */
    @Test
    public void premiumProfileRules() {
        registered("prof-rules@rider.test", "Kural Rider", "kuralrider");
        JSONObject none = ask("premium-profile", "action", "get");
        assertFalse(none.optBoolean("active"));
        // Without Premium, setting a voice bio is refused before its contents are checked.
        assertEquals("Premium üyelik gerekli.", ask("premium-profile", "action", "set-voice", "voiceBase64", "AAAA", "voiceSeconds", 3).optString("error"));
        ask("premium", "action", "redeem", "code", ServerState.code(server(), "premium", 30));
        // 16 seconds falls outside the 1–15 range.
        assertEquals("Sesli biyografi 1–15 saniye olmalı.", ask("premium-profile", "action", "set-voice", "voiceBase64", "AAAA", "voiceSeconds", 16).optString("error"));
        String big = android.util.Base64.encodeToString(new byte[135_001], android.util.Base64.NO_WRAP);
        // 135,001 zero bytes, base64 without line breaks, are expected to exceed the 135 KB limit
        // at 15 seconds.
        assertEquals("Kayıt 135 KB sınırını aştı.", ask("premium-profile", "action", "set-voice", "voiceBase64", big, "voiceSeconds", 15).optString("error"));
        // The founder badge is refused for a non-admin even with Premium. The same style with the
        // premium badge is accepted and saved.
        assertEquals("Kurucu rozeti yalnızca yöneticilere özeldir.", ask("premium-profile", "action", "set-style",
                "style", "emerald", "badge", "founder", "pattern", "facets", "frame", "royal").optString("error"));
        assertFalse(ask("premium-profile", "action", "set-style", "style", "emerald", "badge", "premium", "pattern", "facets", "frame", "royal").has("error"));
        assertEquals("emerald", ask("premium-profile", "action", "get").optString("style"));
    }
}
