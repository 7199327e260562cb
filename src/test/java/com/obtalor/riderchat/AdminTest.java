/*
 * Robolectric tests of the admin side register accounts and make one a super admin through the
 * riderserver.superAdmins system property. They drive the panel and the console by their Turkish
 * texts, checking stored documents, toasts and the answers of server endpoints asked through ask.
 * Several tests switch accounts with signIn, so one test can act first as judge and then as target
 * or as a lower role. tool wraps the console's report operation and reduces its answer to an error
 * text or null. tearDown clears the property and calls close after every test.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import riderserver.ServerState;

/** The super-admin panel and the management console: role, upkeep, reports, penalties, appeals, staff. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class AdminTest {
    @After
    public void tearDown() {
        // The property is global to the JVM. Clearing it here also covers a test that failed
        // before its own cleanup.
        System.clearProperty("riderserver.superAdmins");
        close();
    }

    /** An account the server names super-admin signs in from the form and gets the panel without a restart. */
    @Test
    public void superAdminSignsInFromTheFormAndReachesThePanel() {
        String admin = registered("adm-form@rider.test", "Form Admin", "formadmin");
        // The property is set before start, which shows the sign-in form. The server therefore
        // already names the account when it signs in from that form.
        System.setProperty("riderserver.superAdmins", admin);
        MainActivity a = start();
        fill("E-posta adresi", "adm-form@rider.test");
        fill("Şifre", PASSWORD);
        tap("Giriş Yap");
        until(() -> a.screenState.mainNavigationIndex == 0 && a.isSuperAdmin());
        tap("Profil");
        tap("Süper Admin Yetkileri");
        assertTrue(seen("Şikâyet Yönetimi"));
    }

    /** "Odayı Sil" and "Tüm Genel Sohbeti Sil" empty the store; a path with no message says so. */
    @Test
    public void upkeepDeletesRoomsAndPublicChat() {
        String admin = registered("adm-upkeep@rider.test", "Bakim Admin", "bakimadmin");
        String room = room("Silinecek Oda", "public", 8, 0);
        // One message is the admin's and one is another sender's. This shows that deleting all
        // public chat also removes other people's messages.
        seed("globalMessages/m1", "senderUid", admin, "text", "bir", "createdAt", OracleDatabase.FieldValue.serverTimestamp());
        seed("globalMessages/m2", "senderUid", "someone", "text", "iki", "createdAt", OracleDatabase.FieldValue.serverTimestamp());
        System.setProperty("riderserver.superAdmins", admin);
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0 && a.isSuperAdmin());
        tap("Profil");
        tap("Süper Admin Yetkileri");
        tap("Oda Yönetimi");
        until(() -> seen("Silinecek Oda  ·  Herkese Açık"));
        // The store may hold other rooms: the delete button in this room's card.
        android.view.View title = shown("Silinecek Oda  ·  Herkese Açık");
        android.view.ViewGroup list = (android.view.ViewGroup) title.getParent();
        // This works by layout: the sibling right after the title is taken, and its second child
        // is pressed. Any change to the order of the card's views breaks this.
        press(((android.view.ViewGroup) list.getChildAt(list.indexOfChild(title) + 1)).getChildAt(1));
        tap("Odayı Sil");
        until(() -> ServerState.document(server(), "rooms/" + room) == null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        tap("Sohbet Yönetimi");
        tap("Tüm Genel Sohbeti Sil");
        tap("Mesajları Sil");
        // Only the start of the toast is checked, since the text after that sentence is not fixed.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Temizleme tamamlandı."));
        assertNull(ServerState.document(server(), "globalMessages/m1"));
        assertNull(ServerState.document(server(), "globalMessages/m2"));
        tap("Sohbet Yönetimi");
        tap("Referansla Mesaj Sil");
        // m1 was deleted above, so the reference finds no message.
        fill("rooms/<oda>/messages/<mesaj>", "globalMessages/m1");
        tap("Sil");
        until(() -> "Mesaj bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A reported message is accepted and answered with a one-hour message penalty from the console;
     * the target's sends are refused until its appeal is accepted.
     */
    @Test
    public void reportPenaltyAndAppeal() throws Exception {
        String target = registered("adm-target@rider.test", "Hedef Rider", "hedefrider");
        seed("globalMessages/bad", "senderUid", target, "text", "kaba söz", "createdAt", OracleDatabase.FieldValue.serverTimestamp());
        registered("adm-reporter@rider.test", "Bildiren Rider", "bildirenrider");
        // The report is sent as the account registered last, the reporter.
        ask("rider-social-tools", "operation", "report", "action", "submit", "kind", "message", "category", "insult",
                "reason", "Hakaret içeriyor", "targetUid", target, "path", "globalMessages/bad", "contentId", "bad", "includeContext", true);
        String admin = registered("adm-judge@rider.test", "Hakem Admin", "hakemadmin");
        System.setProperty("riderserver.superAdmins", admin);
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0 && a.isSuperAdmin());
        tap("Profil");
        tap("Süper Admin Yetkileri");
        tap("Şikâyet Yönetimi");
        until(() -> seen("(Hedef Rider) @hedefrider"));
        tap("(Hedef Rider) @hedefrider");
        until(() -> seen("kaba söz"));
        fill("Değerlendirme notu (zorunlu)", "Kural ihlali");
        tap("Şikâyeti Kabul Et");
        until(() -> seen("Resmî uyarı"));
        // Each pair taps the shown choice and then the wanted one. The kind goes from Resmî uyarı
        // to Mesajlaşma yasağı, and the length from 15 dakika to 1 saat.
        tap("Resmî uyarı");
        tap("Mesajlaşma yasağı");
        tap("15 dakika");
        tap("1 saat");
        fill("Ceza gerekçesi (zorunlu)", "Hakaret");
        tap("Cezayı Uygula");
        tap("Cezayı Uygula");
        until(() -> "İşlem tamamlandı.".equals(ShadowToast.getTextOfLatestToast()));
        // The admin's activity is closed before the test switches to the target's account.
        close();

        signIn("adm-target@rider.test");
        JSONObject own = ask("own-penalties");
        JSONObject penalty = own.getJSONArray("active").getJSONObject(0);
        assertEquals("message", penalty.getString("kind"));
        long hour = penalty.getLong("until") - penalty.getLong("at");
        // until − at must be one hour, 3,600,000 ms, allowing up to 10 s less. For example,
        // 3,599,200 passes and 3,600,001 fails.
        assertTrue(hour > 3_590_000L && hour <= 3_600_000L);
        // While the message penalty is in force, a public send fails with the penalty code as its
        // message.
        assertEquals("RIDER_PENALTY:message", failure(send(target)));
        ask("own-appeals", "action", "submit", "penaltyId", penalty.getString("id"), "reason", "Yanlış anlaşıldı");

        signIn("adm-judge@rider.test");
        MainActivity b = launch();
        until(() -> b.screenState.mainNavigationIndex == 0 && b.isSuperAdmin());
        tap("Profil");
        tap("Süper Admin Yetkileri");
        tap("Ceza İtirazları");
        until(() -> seen("(Hedef Rider) @hedefrider"));
        tap("(Hedef Rider) @hedefrider");
        fill("Karar gerekçesi", "Kabul edildi");
        // The same toast text was already shown when the penalty was applied. Counting toasts
        // first makes the wait accept only a toast shown after this tap.
        int toasts = ShadowToast.shownToastCount();
        tap("İtirazı Kabul Et · Cezayı Kaldır");
        until(() -> ShadowToast.shownToastCount() > toasts && "İşlem tamamlandı.".equals(ShadowToast.getTextOfLatestToast()));

        signIn("adm-target@rider.test");
        assertEquals(0, ask("own-penalties").getJSONArray("active").length());
        // Once the appeal is accepted, the same send succeeds.
        complete(send(target));
        assertEquals("Kabul edildi", ask("own-appeals", "action", "list").getJSONArray("items").getJSONObject(0).getString("note"));
    }

    /** A moderator named by a super-admin gets "Yönetim" on the profile page. */
    @Test
    public void moderatorSeesManagement() {
        String moderator = registered("adm-mod@rider.test", "Mod Rider", "modrider");
        String admin = account("adm-boss@rider.test");
        System.setProperty("riderserver.superAdmins", admin);
        // The server answers ok true when the moderator role is assigned.
        assertTrue(ask("rider-social-tools", "operation", "report", "action", "assign", "targetUid", moderator, "role", "moderator").optBoolean("ok"));
        signIn("adm-mod@rider.test");
        MainActivity a = launch();
        until(() -> a.screenState.mainNavigationIndex == 0);
        tap("Profil");
        until(() -> seen("Yönetim"));
        tap("Yönetim");
        assertTrue(seen("Şikâyet Yönetimi"));
        // A moderator gets the reports section but not the staff section.
        assertFalse(seen("Yönetim Kadrosu"));
    }

    /** Who may do what in the console, penalty limits by role, staff caps, and deletes of others' rooms and messages. */
    @Test
    public void consoleRules() throws Exception {
        String user = registered("adm-rule-user@rider.test", "Kural Rider", "kuralrider");
        String owned = room("Kendi Odam", "public", 8, 0);
        seed("globalMessages/mine", "senderUid", user, "text", "benim", "createdAt", OracleDatabase.FieldValue.serverTimestamp());
        String mod = registered("adm-rule-mod@rider.test", "Kural Mod", "kuralmod");
        // The account registered last is the moderator, so deleting the user's room or message is
        // refused.
        assertEquals("Bu işleme erişim yetkin yok.", failure(OracleDatabase.getInstance().collection("rooms").document(owned).delete()));
        assertEquals("Bu işleme erişim yetkin yok.", failure(OracleDatabase.getInstance().collection("globalMessages").document("mine").delete()));
        assertEquals("Bu işleme erişim yetkin yok.", tool("penalties", "activeOnly", true));
        String boss = registered("adm-rule-boss@rider.test", "Kural Boss", "kuralboss");
        System.setProperty("riderserver.superAdmins", boss);
        String[] admins = new String[4];
        for (int i = 0; i < 4; i++) admins[i] = registered("adm-rule-a" + i + "@rider.test", "Admin " + i, "kuraladmin" + i);
        signIn("adm-rule-boss@rider.test");
        // Three admin assignments succeed and the fourth is refused, so the admin role holds three
        // places.
        for (int i = 0; i < 3; i++) assertNull(tool("assign", "targetUid", admins[i], "role", "admin"));
        assertEquals("Bu rol için yer kalmadı.", tool("assign", "targetUid", admins[3], "role", "admin"));
        assertNull(tool("assign", "targetUid", mod, "role", "moderator"));
        // Minutes 0 is the permanent room penalty, given by the super admin.
        assertNull(tool("penalize", "targetUid", user, "kind", "room", "minutes", 0, "reason", "Kalıcı"));

        signIn("adm-rule-mod@rider.test");
        // For a moderator, 4320 minutes (three days) and a permanent penalty are refused, while 15
        // minutes is allowed below.
        assertEquals("Bu süre için yetkin yok.", tool("penalize", "targetUid", user, "kind", "message", "minutes", 4320, "reason", "Uzun"));
        assertEquals("Bu süre için yetkin yok.", tool("penalize", "targetUid", user, "kind", "message", "minutes", 0, "reason", "Kalıcı"));
        assertNull(tool("penalize", "targetUid", user, "kind", "call", "minutes", 15, "reason", "Kısa"));
        assertEquals("Bu işleme erişim yetkin yok.", tool("roster"));
        String permanent = null;
        // Among the active penalties, this takes the id of the one whose kind is room: the
        // permanent penalty from above.
        for (Object item : iterate(ask("rider-social-tools", "operation", "report", "action", "penalties", "activeOnly", true).getJSONArray("items"))) {
            if ("room".equals(((JSONObject) item).getString("kind"))) permanent = ((JSONObject) item).getString("id");
        }
        assertEquals("Bu işleme erişim yetkin yok.", tool("revoke", "id", permanent, "reason", "Yetkisiz"));

        signIn("adm-rule-a0@rider.test");
        assertEquals("Bu süre için yetkin yok.", tool("penalize", "targetUid", user, "kind", "message", "minutes", 0, "reason", "Kalıcı"));
        // An admin may give 43200 minutes (thirty days) but not a permanent penalty.
        assertNull(tool("penalize", "targetUid", user, "kind", "message", "minutes", 43200, "reason", "Otuz gün"));

        signIn("adm-rule-boss@rider.test");
        // The suspend role leaves the moderator with an empty role and no right to penalize.
        assertNull(tool("assign", "targetUid", mod, "role", "suspend"));
        assertNull(tool("revoke", "id", permanent, "reason", "Affedildi"));
        signIn("adm-rule-mod@rider.test");
        assertEquals("", ask("rider-social-tools", "operation", "role", "action", "get").getString("role"));
        assertEquals("Bu işleme erişim yetkin yok.", tool("penalize", "targetUid", user, "kind", "message", "minutes", 15, "reason", "Askıda"));

        // The room penalty was revoked: the user's own room can be deleted by its owner and the voice token is not refused for it.
        signIn("adm-rule-user@rider.test");
        complete(OracleDatabase.getInstance().collection("rooms").document(owned).delete());
        // The moderator's 15-minute call penalty is still in force, so writing a call is refused.
        assertEquals("RIDER_PENALTY:call", failure(OracleDatabase.getInstance().collection("privateCalls").document("c1").set(Map.of("callerUid", user))));
    }

    private static String tool(String action, Object... body) {
        // Four slots are added in front of the body. For example, tool("roster") asks with
        // operation, report, action, roster.
        Object[] all = new Object[body.length + 4];
        all[0] = "operation"; all[1] = "report"; all[2] = "action"; all[3] = action;
        System.arraycopy(body, 0, all, 4, body.length);
        JSONObject answer = ask("rider-social-tools", all);
        // The result is null on success and the server's error text otherwise.
        return answer.has("error") ? answer.optString("error") : null;
    }

    private static Iterable<Object> iterate(org.json.JSONArray array) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        // opt reads each element without throwing.
        for (int i = 0; i < array.length(); i++) out.add(array.opt(i));
        return out;
    }

    private static Task<Void> send(String uid) {
        // document() with no id makes a new message document each call.
        return OracleDatabase.getInstance().collection("globalMessages").document().set(Map.of("senderUid", uid,
                "text", "merhaba", "createdAt", OracleDatabase.FieldValue.serverTimestamp()));
    }

    /** The refusal text of a task that must fail. */
    private static String failure(Task<?> task) {
        until(task::isComplete);
        assertFalse(task.isSuccessful());
        // The task's exception text is the server's refusal, such as a penalty code or a
        // permission message.
        return task.getException().getMessage();
    }

    private static void signIn(String email) {
        // Every account in these tests shares PASSWORD, and complete waits for the sign-in to
        // finish.
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD));
    }
}
