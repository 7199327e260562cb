package com.obtalor.riderchat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import riderserver.RiderServer;

/** Drives the app as a user would: the server replacement on loopback, then MainActivity. */
final class RiderTestSupport {
    private static RiderServer server;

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

    static MainActivity start() {
        server();
        // The host's part: Android creates a bound service and hands its binder to the client.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        VoiceRoomService service = Robolectric.buildService(VoiceRoomService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, VoiceRoomService.class),
                service.onBind(new android.content.Intent(app, VoiceRoomService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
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
