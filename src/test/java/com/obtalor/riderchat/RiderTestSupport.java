package com.obtalor.riderchat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import riderserver.RiderServer;

/** Drives the app as a user would: the server replacement on loopback, then MainActivity. */
final class RiderTestSupport {
    private static RiderServer server;
    /** The lifecycle of the activity launch() started last (pause, stop, …). */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    private RiderTestSupport() {
    }

    /** Starts the server replacement once per run and points the app at it. */
    static synchronized RiderServer server() {
        if (server == null) {
            try { server = RiderServer.start(0); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
            System.setProperty("riderchat.server", server.baseUrl());
        }
        return server;
    }

    /** Starts the app on a device where nobody is signed in (a test before may have left a user). */
    static MainActivity start() {
        server();
        FirebaseAuth.getInstance().signOut();
        return launch();
    }

    /** Starts the app as the device is, e.g. with the user a test signed in. */
    static MainActivity launch() {
        return launch(null);
    }

    /** As launch(), opened by this intent (e.g. a link the system hands the app). */
    static MainActivity launch(android.content.Intent intent) {
        server();
        // The host's part: Android creates a bound service and hands its binder to the client.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        VoiceRoomService service = Robolectric.buildService(VoiceRoomService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, VoiceRoomService.class),
                service.onBind(new android.content.Intent(app, VoiceRoomService.class)));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Finishes the activity launch() started last: an answer still on its way (a room page's
     * premium look) then finds it finishing and is dropped, instead of arriving in the next test
     * before its application exists.
     */
    static void close() {
        if (controller != null) controller.get().finish();
        controller = null;
    }

    /** The activity whose voice chat a test joined (the app's voice state is static). */
    private static MainActivity voiced;

    /** The user declines the phone-state question, if the join asked it (it is asked once). */
    static void answerPhoneQuestion(MainActivity a) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null && asked.requestCode == 1003) a.onRequestPermissionsResult(1003, asked.requestedPermissions, new int[]{-1});
    }

    /**
     * Joins the voice chat of the room on screen ("Sohbete Katıl", the phone-state question
     * declined), doing the host's part of starting the voice service; returns the start it got.
     */
    static android.content.Intent joinVoice(MainActivity a) {
        tap("Sohbete Katıl");
        answerPhoneQuestion(a);
        until(() -> a.voiceState.voiceStartRequested);
        android.content.Intent start;
        do start = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService(); while (!"CONNECT".equals(start.getAction()));
        voiced = a;
        a.voiceState.voiceService.onStartCommand(start, 0, 1);
        until(() -> a.voiceState.voiceSession != null && a.voiceState.voiceSession.getConnected());
        return start;
    }

    /** Ends the session of the voice chat a test joined, for the next test. */
    static void leaveVoice() {
        if (voiced != null && voiced.voiceState.voiceService != null) voiced.voiceState.voiceService.endSession();
        voiced = null;
    }

    /** The password signedIn gives every account. */
    static final String PASSWORD = "rider-pass1";

    /**
     * A new account (a fresh e-mail each time) verified by its mailed code and signed in, with what
     * the app's registration writes (riderIds claim, users/{uid}, the username decision, the legal
     * acceptance of the published version); then the app started and run up to the home screen and
     * its published public profile.
     */
    static MainActivity signedIn(String email, String name, String riderId) {
        String uid = registered(email, name, riderId);
        MainActivity activity = launch();
        until(() -> activity.screenState.mainNavigationIndex == 0);
        // Home publishes the public profile that other users find this one by.
        OracleDatabase.DocumentReference profile = OracleDatabase.getInstance().collection("publicProfiles").document(uid);
        until(() -> complete(profile.get(OracleDatabase.Source.SERVER)).exists());
        return activity;
    }

    /** signedIn's account and data, left signed in without starting the app; returns the uid. */
    static String registered(String email, String name, String riderId) {
        String uid = account(email);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        complete(auth.getCurrentUser().sendEmailVerification());
        complete(auth.applyActionCode(mail(uid, "VERIFY_EMAIL")));
        complete(auth.getCurrentUser().reload());
        org.json.JSONObject legal;
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(new okhttp3.Request.Builder()
                .url("https://status.example/api/oracle/status/data/legal")
                .post(okhttp3.RequestBody.create("{}", okhttp3.MediaType.get("application/json"))).build()).execute()) {
            legal = new org.json.JSONObject(reply.body().string());
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
        OracleDatabase db = OracleDatabase.getInstance();
        OracleDatabase.DocumentReference user = db.collection("users").document(uid);
        complete(db.batch().set(db.collection("riderIds").document(riderId), Map.of("uid", uid))
                .set(user, Map.of("riderId", riderId, "username", name))
                .set(user.collection("privateData").document("usernameTransition"), Map.of("riderId", riderId,
                        "decision", "registered", "resolvedAt", OracleDatabase.FieldValue.serverTimestamp()))
                .set(user.collection("privateData").document("legal"), Map.of("version", legal.optString("version"),
                        "digest", legal.optString("digest"), "acceptedAt", OracleDatabase.FieldValue.serverTimestamp()))
                .commit());
        return uid;
    }

    /** A new account, its e-mail not verified and without a profile, left signed in; returns the uid. */
    static String account(String email) {
        server();
        complete(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD));
        return FirebaseAuth.getInstance().getUid();
    }

    /** A POST of the JSON body; the answer's JSON with its HTTP status added as "status". */
    static org.json.JSONObject post(String url, String authorization, org.json.JSONObject body) throws Exception {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json")));
        if (authorization != null) request.header("Authorization", authorization);
        try (okhttp3.Response reply = RiderHttpClient.shared().newCall(request.build()).execute()) {
            String text = reply.body().string();
            return new org.json.JSONObject(text.isEmpty() ? "{}" : text).put("status", reply.code());
        }
    }

    /** The signed-in user's ID token, as the app sends it. */
    static String token() {
        return complete(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
    }

    /** The code of the last mail of this kind (VERIFY_EMAIL, PASSWORD_RESET) sent to the user, or null. */
    static String mail(String uid, String kind) {
        String code = null;
        for (FirebaseAuth.OutOfBandCode mail : FirebaseAuth.outbox()) if (mail.uid().equals(uid) && mail.kind().equals(kind)) code = mail.code();
        return code;
    }

    /** The signed-in user's answer from an account route: its data, or {"error": text}. */
    static org.json.JSONObject ask(String route, Object... body) {
        org.json.JSONObject[] answer = {null};
        RiderAccountApi.request(route, SocialApi.data(body), (data, error) -> answer[0] = error != null ? SocialApi.data("error", error) : data);
        until(() -> answer[0] != null);
        return answer[0];
    }

    /** Writes a document as the signed-in user: path, then field names and values. */
    static void seed(String path, Object... fields) {
        String[] parts = path.split("/");
        OracleDatabase.DocumentReference doc = OracleDatabase.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) doc = doc.collection(parts[i]).document(parts[i + 1]);
        Map<String, Object> data = new java.util.HashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        complete(doc.set(data));
    }

    /** A room as the create form writes it, by the signed-in user, with that many members; returns its id. */
    static String room(String name, String visibility, int capacity, int members) {
        String id = java.util.UUID.randomUUID().toString();
        OracleDatabase.DocumentReference room = OracleDatabase.getInstance().collection("rooms").document(id);
        OracleDatabase.WriteBatch batch = OracleDatabase.getInstance().batch().set(room, Map.of("name", name,
                "ownerId", FirebaseAuth.getInstance().getUid(), "visibility", visibility, "maxParticipants", capacity,
                "createdAt", OracleDatabase.FieldValue.serverTimestamp()));
        for (int i = 0; i < members; i++) batch.set(room.collection("members").document("member" + i), Map.of("username", "Üye " + i));
        complete(batch.commit());
        return id;
    }

    /** The friendship an accepted friend request leaves (written by the server: no request is needed). */
    static void befriend(String one, String other) {
        riderserver.ServerState.befriend(server(), one, other, MainActivity.pairId(one, other));
    }

    /** The path of this device's token document under the user (users/{uid}/fcmTokens/{hex SHA-256}). */
    static String deviceToken(String uid) {
        String token = complete(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken());
        try {
            return "users/" + uid + "/fcmTokens/" + java.util.HexFormat.of().formatHex(
                    java.security.MessageDigest.getInstance("SHA-256").digest(token.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a task of the app or the sign-in stand-in and fails the test if it failed. */
    static <T> T complete(Task<T> task) {
        until(task::isComplete);
        if (!task.isSuccessful()) throw new AssertionError(task.getException());
        return task.getResult();
    }

    /**
     * Runs the main looper until the condition holds, letting network answers arrive; a view the
     * condition looks up that is not shown yet counts as not holding.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            AssertionError absent = null;
            try {
                if (condition.getAsBoolean()) return;
            } catch (AssertionError e) {
                if (!String.valueOf(e.getMessage()).startsWith(NOT_SHOWN)) throw e;
                absent = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out", absent);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- what a user sees and does: every window (the activity, dialogs, popups), topmost first ----

    /** The windows on screen, topmost first. */
    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> out = new ArrayList<>((List<View>) views.get(global));
            Collections.reverse(out);
            return out;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds the shown views under view that match, in layout order. */
    static void search(View view, Predicate<View> match, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (match.test(view)) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            search(((ViewGroup) view).getChildAt(i), match, out);
        }
    }

    /** A TextView (or Button) with this text, or a field with this hint. */
    static Predicate<View> showing(String text) {
        return v -> v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || v instanceof EditText && ((TextView) v).getHint() != null && text.contentEquals(((TextView) v).getHint()));
    }

    private static final String NOT_SHOWN = "not shown: ";

    /** The topmost window's match, a clickable one (a button) before a heading of the same text. */
    static View shownWhere(Predicate<View> match, String what) {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            search(root, match, found);
            for (View view : found) if (view.isClickable()) return view;
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError(NOT_SHOWN + what + " in " + all());
    }

    static TextView shown(String text) {
        return (TextView) shownWhere(showing(text), text);
    }

    static boolean seen(String text) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) search(root, showing(text), found);
        return !found.isEmpty();
    }

    /** Clicks the shown text, or its nearest ancestor that takes clicks (rows, tabs), as a finger on it would. */
    static void tap(String text) {
        press(shown(text));
    }

    /** Clicks the view with this content description (an icon button). */
    static void tapDescribed(String description) {
        press(shownWhere(v -> description.equals(String.valueOf(v.getContentDescription())), description));
    }

    static void press(View view) {
        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        if (!view.isEnabled()) throw new AssertionError("disabled: " + view);
        view.performClick();
        idle();
    }

    /** Types into the field with this hint (whatever it holds). */
    static void fill(String hint, String value) {
        shown(hint).setText(value);
    }

    /** The texts under root (a window's decor view), an empty field's hint in its place. */
    static List<String> texts(View root) {
        List<View> found = new ArrayList<>();
        search(root, v -> v instanceof TextView, found);
        List<String> out = new ArrayList<>();
        for (View view : found) {
            TextView text = (TextView) view;
            CharSequence value = text.getText().length() == 0 && text instanceof EditText && text.getHint() != null ? text.getHint() : text.getText();
            if (value.length() > 0) out.add(value.toString());
        }
        return out;
    }

    /** The texts of every window, topmost first. */
    static List<String> all() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) out.addAll(texts(root));
        return out;
    }

    /** Writes what the window shows: a PNG and its visible text. */
    static void screenshot(MainActivity activity, File dir) throws IOException {
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        java.nio.file.Files.write(new File(dir, "screen.txt").toPath(), String.join("\n", texts(root)).getBytes("UTF-8"));
    }
}
