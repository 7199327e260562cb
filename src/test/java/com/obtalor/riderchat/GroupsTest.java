/*
 * Robolectric tests for group chats under Sosyal › Grup, the super-admin list of all groups and
 * the shared RChat room. Accounts switch by leaving the app, signing another account in and
 * relaunching. The UI tests make groups through the creation screen and check the screen along
 * with the server documents in ServerState. The rule test at the end calls the group actions over
 * HTTP with act and actAs, and hits the database rules through OracleDatabase. Super-admins are
 * chosen through the riderserver.superAdmins system property, which end clears after each test.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import riderserver.ServerState;

/** Groups (Sosyal › Grup), their chat, members and settings, and RChat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class GroupsTest {
    @After
    public void end() {
        // The property is global to the JVM, so it is cleared here so that it does not carry into
        // later tests.
        System.clearProperty("riderserver.superAdmins");
        close();
    }

    /** Signs the account in again and starts the app up to home. */
    static MainActivity as(String email) {
        // Unlike a plain close, leave also removes the old app's windows, so searches over roots()
        // never hit stale screens.
        leave();
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD));
        MainActivity activity = launch();
        until(() -> activity.screenState.mainNavigationIndex == 0);
        return activity;
    }

    /** Finishes the app of the last launch and takes its windows (activity and dialogs) off the screen. */
    static void leave() {
        // The activity is taken before close so its windows can still be recognised afterwards.
        MainActivity old = controller == null ? null : controller.get();
        close();
        idle();
        // A window belongs to the old app if it is the activity's decor view, or if its context
        // unwraps through ContextWrapper base contexts to that activity; all other windows are
        // kept.
        if (old != null) for (View root : roots()) {
            android.content.Context context = root.getContext();
            while (context instanceof android.content.ContextWrapper && context != old) context = ((android.content.ContextWrapper) context).getBaseContext();
            if (root != old.getWindow().getDecorView() && context != old) continue;
            try {
                // WindowManagerGlobal is hidden API, so removeView is called by reflection with
                // true for immediate removal; a reflection failure fails the test as an
                // AssertionError.
                Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
                global.getClass().getMethod("removeView", View.class, boolean.class).invoke(global, root, true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The answer of a SocialApi action (/api/oracle/token) for the signed-in user: its data, or {"error": text}. */
    static JSONObject act(String action, Object... body) {
        return actAs(token(), action, body);
    }

    static JSONObject actAs(String token, String action, Object... body) {
        // Posts the body fields plus action and firebaseToken as JSON and parses the reply body
        // whatever the status code; an I/O error or a non-JSON body becomes an AssertionError.
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(new okhttp3.Request.Builder()
                .url("https://voice-server.example/api/oracle/token")
                .post(okhttp3.RequestBody.create(SocialApi.data(body).put("action", action).put("firebaseToken", token).toString(),
                        okhttp3.MediaType.get("application/json"))).build()).execute()) {
            return new JSONObject(reply.body().string());
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A registered account with the public profile home would publish; returns the uid. */
    static String person(String email, String name, String riderId) {
        String uid = registered(email, name, riderId);
        seed("publicProfiles/" + uid, "username", name, "riderId", riderId);
        return uid;
    }

    static void openGroups() {
        tap("Sosyal");
        tap("Grup");
    }

    /** A makes a group with two friends from "Yeni Grup Oluştur"; returns its id. */
    static String createGroup(MainActivity a, String title, String... friends) {
        // Waits for the first friend's name so the friend picker has loaded before names are
        // tapped.
        openGroups();
        tapDescribed("Yeni Grup Oluştur");
        until(() -> seen("Grup adı") && seen(friends[0]));
        fill("Grup adı", title);
        for (String friend : friends) tap(friend);
        tap("Grubu Oluştur");
        until(() -> a.socialGroups.isInChat() && seen("Gruba mesaj yaz…"));
        String uid = FirebaseAuth.getInstance().getUid();
        // The id is that of the first socialGroups document listing the signed-in uid as a member,
        // so the creator must be in no other group or get(0) may return the wrong one.
        return complete(OracleDatabase.getInstance().collection("socialGroups").whereArrayContains("members", uid).get())
                .getDocuments().get(0).getId();
    }

    /** Presses the last of the topmost window's views showing the text (a choice under a title of the same words). */
    static void tapLast(String text) {
        List<View> found = new ArrayList<>();
        // Only roots().get(0), the topmost window, is searched; the last match is pressed because
        // a dialog's title can repeat its button's words.
        search(roots().get(0), showing(text), found);
        press(found.get(found.size() - 1));
    }

    static void send(String text) {
        fill("Gruba mesaj yaz…", text);
        tapDescribed("Mesaj gönder");
        // Waits until the text shows in a view other than an EditText, meaning the sent message is
        // in the list rather than still in the input field.
        until(() -> seen(text) && !(shown(text) instanceof android.widget.EditText));
    }

    /**
     * A makes a group with B and C; B sees the invitation and accepts, both chat and vote on A's
     * poll, and B's message reaches A's push queue; C turns the invitation down.
     */
    @Test
    public void createJoinChatAndVote() {
        String b = person("group-b1@rider.test", "Bora", "bora1");
        String c = person("group-c1@rider.test", "Cem", "cem1");
        MainActivity a = signedIn("group-a1@rider.test", "Ayla", "ayla1");
        String uidA = FirebaseAuth.getInstance().getUid();
        // Both become A's friends, because only friends can be invited into a group.
        befriend(uidA, b);
        befriend(uidA, c);
        String group = createGroup(a, "Yol Arkadaşları", "Bora", "Cem");
        until(() -> seen("Ayla grubu oluşturdu: Yol Arkadaşları"));
        send("Merhaba grup");
        // The Ekle menu offers a poll; its question and two options are filled in before it is
        // sent.
        tapDescribed("Ekle");
        tap("Anket Oluştur");
        fill("Soru", "Nereye gidelim?");
        fill("1. seçenek", "Sahil");
        fill("2. seçenek", "Dağ");
        tap("Anketi Gönder");
        until(() -> seen("Nereye gidelim?"));

        MainActivity bActivity = as("group-b1@rider.test");
        openGroups();
        until(() -> seen("Gruba Katıl"));
        assertTrue(seen("Yol Arkadaşları"));
        tap("Kabul Et");
        // After accepting, the group shows 2 members, A and B, since C has not answered.
        until(() -> seen("2 üye · Grubu Aç"));
        tap("Yol Arkadaşları");
        until(() -> seen("Merhaba grup") && seen("Sahil"));
        tap("Sahil");
        // B's tap on an option counts as one vote on the poll.
        until(() -> seen("1 oy · Sonuçları gör"));
        send("Selam Ayla");
        // A group_message push event targeted at A shows that B's message reached A's push queue.
        until(() -> ServerState.events(server()).stream().anyMatch(e -> "group_message".equals(e.get("kind")) && uidA.equals(e.get("targetUid"))));
        assertTrue(bActivity.socialGroups.isInChat());

        as("group-c1@rider.test");
        openGroups();
        until(() -> seen("Gruba Katıl"));
        // C dismisses the invitation with ✕; the server then drops C from invited while B stays in
        // members.
        tap("✕");
        until(() -> !seen("Gruba Katıl"));
        Map<?, ?> doc = ServerState.document(server(), "socialGroups/" + group);
        assertFalse(doc.get("invited").toString().contains(c));
        assertTrue(doc.get("members").toString().contains(b));
    }

    /** A long-pressed own message is edited ("Düzenle") and shows "Düzenlendi"; a mention push opens the group's thread. */
    @Test
    public void editOwnMessageAndOpenMention() {
        String b = person("group-b2@rider.test", "Bade", "bade2");
        MainActivity a = signedIn("group-a2@rider.test", "Arda", "arda2");
        befriend(FirebaseAuth.getInstance().getUid(), b);
        String group = createGroup(a, "Düzenleme", "Bade");
        send("Yanlış yazdım");
        // The long press opens the message menu, and idle lets it appear before Düzenle is tapped.
        shown("Yanlış yazdım").performLongClick();
        idle();
        tap("Düzenle");
        until(() -> seen("Mesajı Düzenle"));
        // The edit dialog's field is found by its prefilled text, the message as first sent.
        android.widget.EditText field = (android.widget.EditText) shownWhere(v -> v instanceof android.widget.EditText
                && "Yanlış yazdım".contentEquals(((android.widget.EditText) v).getText()), "edit field");
        field.setText("Doğru yazdım");
        tap("Kaydet");
        until(() -> seen("Doğru yazdım") && seen("Düzenlendi"));
        // showHome leaves the thread, so being in the chat again afterwards shows that the mention
        // opened it.
        a.showHome();
        a.openMention("socialGroups/" + group + "/messages", "abcdefghij0123456789", null);
        until(() -> a.socialGroups.isInChat() && seen("Doğru yazdım"));
    }

    /**
     * An admin removes C from "Grup Hakkında" (C's open thread says "Gruptan çıkarıldın"); B mutes
     * the group and leaves; A, the owner, deletes it.
     */
    @Test
    public void membersMuteLeaveDelete() {
        String b = person("group-b3@rider.test", "Berk", "berk3");
        String c = person("group-c3@rider.test", "Can", "can3");
        MainActivity a = signedIn("group-a3@rider.test", "Aslı", "asli3");
        String uidA = FirebaseAuth.getInstance().getUid();
        befriend(uidA, b);
        befriend(uidA, c);
        String group = createGroup(a, "Hafta Sonu", "Berk", "Can");
        // A's token is kept so A can act over HTTP later while another account is signed in.
        String tokenA = token();
        // B and C accept over the API, skipping the invitation UI.
        for (String email : new String[]{"group-b3@rider.test", "group-c3@rider.test"}) {
            close();
            complete(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD));
            assertFalse(act("groupRespond", "groupId", group, "accept", true).has("error"));
        }
        // C has the thread open when A takes C out.
        MainActivity cActivity = as("group-c3@rider.test");
        cActivity.socialGroups.openChat(group, "Hafta Sonu");
        until(() -> seen("Aslı grubu oluşturdu: Hafta Sonu"));
        // The remove runs with A's saved token while the app runs as C, so C's open thread must
        // react to the server change by itself.
        assertFalse(actAs(tokenA, "groupRemove", "groupId", group, "targetUid", c).has("error"));
        until(() -> "Gruptan çıkarıldın".equals(ShadowToast.getTextOfLatestToast()) && !cActivity.socialGroups.isInChat());

        MainActivity bActivity = as("group-b3@rider.test");
        bActivity.socialGroups.openChat(group, "Hafta Sonu");
        tapDescribed("Grup ayrıntıları");
        until(() -> seen("Grup Hakkında") && seen("Aslı"));
        // B is a plain member, so the invite entry is not offered.
        assertFalse(seen("Üye davet et"));
        tap("Sessize al");
        until(() -> seen("Sessize alma süresi"));
        // Choosing one week mutes at once: the toast is read without waiting, and RiderGroupMute
        // reports the mute on B's device.
        tap("1 hafta");
        assertEquals("Grup sessize alındı.", ShadowToast.getTextOfLatestToast());
        assertTrue(RiderGroupMute.active(bActivity, b, group));
        tapDescribed("Grup ayrıntıları");
        until(() -> seen("Sessize Almayı Kaldır"));
        tap("Gruptan ayrıl");
        // Leaving drops B from members on the server and closes B's thread.
        until(() -> !ServerState.document(server(), "socialGroups/" + group).get("members").toString().contains(b) && !bActivity.socialGroups.isInChat());

        MainActivity aActivity = as("group-a3@rider.test");
        aActivity.socialGroups.openChat(group, "Hafta Sonu");
        tapDescribed("Grup ayrıntıları");
        until(() -> seen("Üye davet et"));
        tap("Grubu sil");
        // The first tap opens the confirmation; tapLast presses its button rather than its title.
        tapLast("Grubu sil");
        // On timeout, the error message carries the latest toast and all(), so the cause shows in
        // the failure.
        try { until(() -> ServerState.document(server(), "socialGroups/" + group) == null && !aActivity.socialGroups.isInChat()); }
        catch (AssertionError e) { throw new AssertionError(ShadowToast.getTextOfLatestToast() + " " + all()); }
        // Nothing is left under the group's path, messages included.
        assertTrue(ServerState.under(server(), "socialGroups/" + group).isEmpty());
    }

    /** A super-admin deletes another's group from Admin › "Tüm Gruplar". */
    @Test
    public void superAdminDeletesFromAllGroups() {
        String b = person("group-b4@rider.test", "Bilge", "bilge4");
        MainActivity owner = signedIn("group-a4@rider.test", "Alp", "alp4");
        befriend(FirebaseAuth.getInstance().getUid(), b);
        String group = createGroup(owner, "Silinecek Grup", "Bilge");
        allGroupsAsSuperAdmin("group-admin4@rider.test", "Yönetici", "yonetici4", group);
        tap("Silinecek Grup");
        tap("Grubu sil");
        tapLast("Grubu sil");
        until(() -> ServerState.document(server(), "socialGroups/" + group) == null);
    }

    /** A super-admin opens the thread of a group they are not in from "Tüm Gruplar"; it stays open with its messages. */
    @Test
    public void superAdminOpensAnotherGroupFromAllGroups() throws InterruptedException {
        String b = person("group-b5@rider.test", "Bora", "bora5");
        MainActivity owner = signedIn("group-a5@rider.test", "Aras", "aras5");
        befriend(FirebaseAuth.getInstance().getUid(), b);
        String group = createGroup(owner, "Bakılacak Grup", "Bora");
        send("Kurallar burada");
        MainActivity activity = allGroupsAsSuperAdmin("group-admin5@rider.test", "Denetçi", "denetci5", group);
        tap("Bakılacak Grup");
        tap("Grubu Aç");
        until(() -> seen("Kurallar burada"));
        // The group's own snapshot, which closed the thread for a non-member, arrives meanwhile.
        for (int i = 0; i < 50; i++) { idle(); Thread.sleep(20); }
        assertTrue(activity.socialGroups.isInChat());
        assertTrue(seen("Kurallar burada"));
    }

    /** Leaves the owner's app; a new super-admin opens Admin › "Tüm Gruplar" until the one-member group is listed. */
    private static MainActivity allGroupsAsSuperAdmin(String email, String name, String riderId, String group) {
        leave();
        // The new account is registered and named super-admin through the property before the app
        // is launched.
        System.setProperty("riderserver.superAdmins", registered(email, name, riderId));
        MainActivity activity = launch();
        // Waits for both the home tab and isSuperAdmin, so the admin entry exists before it is
        // tapped.
        until(() -> activity.screenState.mainNavigationIndex == 0 && activity.isSuperAdmin());
        tap("Profil");
        tap("Süper Admin Yetkileri");
        tap("Tüm Gruplar");
        // The row reads "1 üye" followed by the group id, because the invited friend has not
        // accepted.
        until(() -> seen("1 üye · " + group));
        return activity;
    }

    /** B reads what A wrote in RChat (globalMessages). */
    @Test
    public void rchatIsShared() {
        signedIn("rchat-a@rider.test", "Ahu", "ahu5");
        tap("Sosyal");
        tap("RChat");
        fill("Mesaj yaz…", "Herkese selam");
        tapDescribed("Mesaj gönder");
        // The message must have left the input field before A leaves; another account then reads
        // it in the same room.
        until(() -> seen("Herkese selam") && !(shown("Herkese selam") instanceof android.widget.EditText));
        leave();
        signedIn("rchat-b@rider.test", "Barış", "baris5");
        tap("Sosyal");
        tap("RChat");
        until(() -> seen("Herkese selam"));
    }

    // ---- the rules the jobs rest on ----

    /**
     * Members only read and write a group's messages, as themselves; the group document is the
     * server's but for an admin's photo; invite and remove are admins' (friends only, not the
     * owner); delete is the owner's.
     */
    @Test
    public void groupRules() {
        String b = registered("rules-b@rider.test", "Bekir", "bekir6");
        String d = registered("rules-d@rider.test", "Deniz", "deniz6");
        String stranger = registered("rules-x@rider.test", "Yabancı", "yabanci6");
        String a = registered("rules-a@rider.test", "Ali", "ali6");
        befriend(a, b);
        befriend(a, d);
        // Names must be 3 to 40 characters, so "ab" is refused, and inviting a non-friend is
        // refused too.
        assertEquals("Grup adı 3-40 karakter olmalı", act("groupCreate", "title", "ab", "members", new JSONArray()).optString("error"));
        assertEquals("Yalnızca arkadaşlarını gruba davet edebilirsin.",
                act("groupCreate", "title", "Kurallar", "members", new JSONArray().put(stranger)).optString("error"));
        // The group is created as A with B invited. As owner, A may change the photo but not the
        // name.
        String group = act("groupCreate", "title", "Kurallar", "members", new JSONArray().put(b)).optString("groupId");
        OracleDatabase db = OracleDatabase.getInstance();
        OracleDatabase.DocumentReference doc = db.collection("socialGroups").document(group);
        complete(doc.update("photoBase64", "cGhvdG8="));
        assertDenied(doc.update("name", "Başka"));

        signIn("rules-b@rider.test");
        // Invited is not yet a member.
        assertDenied(doc.collection("messages").get());
        // After accepting, B may post as itself but not as A, and cannot change the photo or
        // invite, remove or delete.
        act("groupRespond", "groupId", group, "accept", true);
        complete(doc.collection("messages").add(Map.of("senderUid", b, "text", "kendim", "senderName", "Bekir")));
        assertDenied(doc.collection("messages").add(Map.of("senderUid", a, "text", "sahte", "senderName", "Ali")));
        assertDenied(doc.update("photoBase64", "YmFzaw=="));
        assertEquals("Bunu yalnızca grup yöneticileri yapabilir.", act("groupInvite", "groupId", group, "targetUid", d).optString("error"));
        assertEquals("Bunu yalnızca grup yöneticileri yapabilir.", act("groupRemove", "groupId", group, "targetUid", a).optString("error"));
        assertEquals("Grubu yalnızca grup sahibi silebilir.", act("groupDelete", "groupId", group).optString("error"));

        // A stranger can neither read the messages nor mark any as seen.
        signIn("rules-x@rider.test");
        assertDenied(doc.collection("messages").get());
        assertEquals("Bu gruba üye değilsin.", act("groupSeen", "groupId", group, "ids", new JSONArray()).optString("error"));

        signIn("rules-a@rider.test");
        assertEquals("Yalnızca arkadaşlarını gruba davet edebilirsin.", act("groupInvite", "groupId", group, "targetUid", stranger).optString("error"));
        // A blocks D, so D can no longer be invited even though D is still A's friend.
        seed("blocks/" + a + "/people/" + d, "createdAt", OracleDatabase.FieldValue.serverTimestamp());
        assertEquals("Bu kişiyi gruba davet edemezsin.", act("groupInvite", "groupId", group, "targetUid", d).optString("error"));
        assertEquals("Grup sahibi gruptan çıkarılamaz.", act("groupRemove", "groupId", group, "targetUid", a).optString("error"));
        // The owner leaving hands the group to the one left.
        assertFalse(act("groupLeave", "groupId", group).has("error"));
        // ownerId comes as a two-item list whose second item, B, is the new owner.
        assertEquals(b, ((java.util.List<?>) ServerState.document(server(), "socialGroups/" + group).get("ownerId")).get(1));
        signIn("rules-b@rider.test");
        // When the last member leaves, the group document is deleted.
        assertFalse(act("groupLeave", "groupId", group).has("error"));
        assertNull(ServerState.document(server(), "socialGroups/" + group));
    }

    /**
     * Signs in without signing the current user out first, and waits for the task.
     */
    static void signIn(String email) {
        complete(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD));
    }

    static void assertDenied(com.google.android.gms.tasks.Task<?> task) {
        // Waits for the task, then requires that it failed with PERMISSION_DENIED.
        until(task::isComplete);
        assertFalse("allowed", task.isSuccessful());
        assertEquals(OracleDatabase.OracleException.Code.PERMISSION_DENIED,
                ((OracleDatabase.OracleException) task.getException()).getCode());
    }
}
