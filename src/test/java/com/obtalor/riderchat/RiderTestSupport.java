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
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
        server();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        complete(auth.createUserWithEmailAndPassword(email, PASSWORD));
        String uid = auth.getUid();
        complete(auth.getCurrentUser().sendEmailVerification());
        for (FirebaseAuth.OutOfBandCode mail : FirebaseAuth.outbox()) {
            if (mail.uid().equals(uid) && mail.kind().equals("VERIFY_EMAIL")) complete(auth.applyActionCode(mail.code()));
        }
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

    /** Waits for a task of the app or the sign-in stand-in and fails the test if it failed. */
    static <T> T complete(Task<T> task) {
        until(task::isComplete);
        if (!task.isSuccessful()) throw new AssertionError(task.getException());
        return task.getResult();
    }

    /** Runs the main looper until the condition holds, letting network answers arrive. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts and hints of every shown TextView under the window. */
    static List<String> texts(MainActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.add(text.getText().toString());
            else if (text.getHint() != null) out.add(text.getHint().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static boolean shows(MainActivity activity, String text) {
        return texts(activity).contains(text);
    }

    /** The shown TextView (or Button) with this text, or the EditText with this hint. */
    static TextView view(MainActivity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("not shown: " + text + " in " + texts(activity));
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text.equals(t.getText().toString())
                    || t instanceof EditText && t.getHint() != null && text.equals(t.getHint().toString())) return t;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(MainActivity activity, String hint, String value) {
        view(activity, hint).setText(value);
    }

    static void click(MainActivity activity, String text) {
        view(activity, text).performClick();
        idle();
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
        java.nio.file.Files.write(new File(dir, "screen.txt").toPath(), String.join("\n", texts(activity)).getBytes("UTF-8"));
    }
}
