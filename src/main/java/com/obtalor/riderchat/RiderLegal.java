/*
 * Fetches the published legal set from the status endpoint with an empty JSON POST and routes
 * every public entry point through load, whose callback gets either a parsed object or an error
 * text on the main thread. show lays the documents out in a scrollable panel. ensure compares the
 * published version and digest with the user's stored acceptance record, then either proceeds or
 * opens the required panel built by ask. prepareRegistration hands the version to the sign-up form
 * and watches for the next new uid so it can record acceptance. record and acceptance share one
 * document path, so the record that ask or prepareRegistration writes is the one ensure reads back
 * at later sign-ins.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The legal documents (terms and community rules, privacy, child safety) that the server
 * publishes under a version and a digest. A user's acceptance is kept at
 * users/{uid}/privateData/legal, so a newly published version is asked for again.
 */
final class RiderLegal {
    /** Read without sign-in, since registration needs it before the account exists. */
    private static final String URL = "https://status.example/api/oracle/status/data/legal";
    /**
     * This text is both a message and a sentinel: ensure compares the error to this exact constant
     * to treat an unpublished set as accepted. If load produced the same wording without using the
     * constant, ensure would show the text and retry instead.
     */
    private static final String UNPUBLISHED = "Yasal belgeler henüz yayımlanmadı. Kayıt şu anda kapalı.";
    private static final String TITLE = "Gizlilik, koşullar ve çocuk güvenliği";
    /**
     * Main-thread handler: load posts each answer through it, and prepareRegistration uses it for
     * deferred listener removal and the two-minute timeout.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Called once, either with version and digest and a null error, or with null version and
     * digest and an error text.
     */
    interface Registration { void ready(String policyVersion, String digest, String error); }

    private interface Loaded { void accept(JSONObject legal, String error); }

    private RiderLegal() { }

    static void show(MainActivity host) {
        load((legal, error) -> {
            // The answer arrives after a network round trip, so the activity may already be
            // closing; no dialog is built for it then.
            if (host.isFinishing() || host.isDestroyed()) return;
            if (error != null) { host.message(error); return; }
            RiderStyle.Theme t = host.currentTheme();
            Dialog dialog = new Dialog(host);
            LinearLayout panel = RiderPanels.panel(host, TITLE, dialog::dismiss);
            ScrollView scroll = RiderPanels.boundedScroll(host, 520);
            LinearLayout content = host.column(0, 8);
            scroll.addView(content);
            JSONArray documents = legal.optJSONArray("documents");
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.optJSONObject(i);
                if (document == null) continue;
                content.addView(host.polishedText(document.optString("title"), 16, t.ink, true));
                content.addView(host.polishedText(document.optString("text"), 14, t.ink, false));
            }
            content.addView(host.polishedText(RiderLanguage.t("Sürüm") + ": " + legal.optString("version"),
                    12, t.muted, false));
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            RiderPanels.showPanel(host, dialog, panel);
        });
    }

    /**
     * Runs accepted when the user has accepted the published version (or nothing is published),
     * otherwise asks for acceptance; logout leaves the gate, retry follows a failed read.
     */
    static void ensure(MainActivity host, Runnable accepted, Runnable retry, Runnable logout) {
        String uid = host.myUid();
        if (uid == null) { logout.run(); return; }
        load((legal, error) -> {
            // Compares the uid captured before the request with the current one, so a sign-out or
            // account switch during the load drops the answer instead of gating another user.
            if (!uid.equals(host.myUid()) || host.isFinishing()) return;
            if (UNPUBLISHED.equals(error)) { accepted.run(); return; }
            if (error != null) { host.message(error); retry.run(); return; }
            String version = legal.optString("version"), digest = legal.optString("digest");
            acceptance(uid).get().addOnSuccessListener(record -> {
                if (!uid.equals(host.myUid()) || host.isFinishing()) return;
                // Both values must match, so a republished digest under the same version asks
                // again. A record without these fields gives a null stored value, and equals
                // against null is false, so a first-time user is asked.
                if (version.equals(record.getString("version")) && digest.equals(record.getString("digest"))) {
                    accepted.run();
                } else {
                    ask(host, uid, version, digest, accepted, logout);
                }
            }).addOnFailureListener(failure -> { if (uid.equals(host.myUid())) retry.run(); });
        });
    }

    /**
     * Hands the published version to the registration form. The form's checkboxes accept it, so
     * the account created next (the first new uid within two minutes) gets it recorded; if that
     * write fails, ensure asks again at the next sign-in.
     */
    static void prepareRegistration(MainActivity host, Registration registration) {
        load((legal, error) -> {
            if (error != null) { registration.ready(null, null, error); return; }
            String version = legal.optString("version"), digest = legal.optString("digest");
            FirebaseAuth auth = FirebaseAuth.getInstance();
            // The uid signed in when the version loads; an event for that same session does not
            // count as the new account.
            String before = auth.getUid();
            // Deadline is now plus 120000 ms on elapsedRealtime, which keeps counting through
            // sleep and ignores wall-clock changes.
            long until = SystemClock.elapsedRealtime() + 120_000L;
            // A one-element array lets the lambda refer to itself when it removes itself.
            FirebaseAuth.AuthStateListener[] created = {null};
            created[0] = state -> {
                String uid = state.getUid();
                boolean expired = SystemClock.elapsedRealtime() > until;
                // Sign-out events and repeats of the earlier uid keep it listening until the
                // deadline. Example: before is null and uid "u1" appears at 30 s, so acceptance is
                // recorded; an event at 130 s only removes the listener.
                if (!expired && (uid == null || uid.equals(before))) return;
                // Removed after this dispatch, so the listener list is not changed while it runs.
                UI.post(() -> auth.removeAuthStateListener(created[0]));
                if (!expired) record(uid, version, digest).addOnFailureListener(failure -> host.message(
                        "Yasal onay kaydedilemedi. Hesap tamamlanmadı; tekrar giriş yaparak onayla."));
            };
            auth.addAuthStateListener(created[0]);
            // Removal path for when no auth event arrives within the two minutes.
            UI.postDelayed(() -> auth.removeAuthStateListener(created[0]), 120_000L);
            // The form is told only after the listener is attached, so an account it creates next
            // is seen.
            registration.ready(version, digest, null);
        });
    }

    private static void ask(MainActivity host, String uid, String version, String digest,
            Runnable accepted, Runnable logout) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        // No close action is passed, which leaves accept or log out as the ways on.
        LinearLayout panel = RiderPanels.panel(host, TITLE, null);
        panel.addView(host.polishedText(RiderLanguage.t("Belgeleri incele. Kullanım koşullarını ve topluluk kurallarını kabul et; gizlilik ve çocuk güvenliği metinlerini okuduğunu ve 18 yaşını doldurduğunu doğrula."),
                14, t.ink, false));
        host.placeButton(panel, host.polishedButton(RiderLanguage.t("Belgeleri oku"), t.control,
                t.control, t.ink, () -> show(host)), 12);
        Button accept = host.polishedButton(RiderLanguage.t("Okudum, kabul ediyorum ve 18 yaşındayım veya daha büyüğüm"),
                t.accent, t.accent, t.onAccent, () -> { });
        accept.setOnClickListener(v -> {
            // Disabled while the write runs so repeated taps do not start parallel writes;
            // re-enabled on failure.
            accept.setEnabled(false);
            record(uid, version, digest).addOnSuccessListener(done -> {
                dialog.dismiss();
                // The panel closes on success either way, but accepted runs only for the user who
                // accepted.
                if (uid.equals(host.myUid())) accepted.run();
            }).addOnFailureListener(failure -> {
                accept.setEnabled(true);
                host.message("Onay kaydedilemedi.");
            });
        });
        host.placeButton(panel, accept, 8);
        host.placeButton(panel, host.polishedButton(RiderLanguage.t("Çıkış"), t.dangerSoft,
                t.dangerSoft, t.danger, () -> { dialog.dismiss(); logout.run(); }), 8);
        RiderPanels.showRequiredPanel(host, dialog, panel);
    }

    private static OracleDatabase.DocumentReference acceptance(String uid) {
        return OracleDatabase.getInstance().collection("users").document(uid)
                .collection("privateData").document("legal");
    }

    private static Task<Void> record(String uid, String version, String digest) {
        Map<String, Object> acceptance = new HashMap<>();
        acceptance.put("version", version);
        acceptance.put("digest", digest);
        // Server-side timestamp, so the acceptance time does not depend on the device clock.
        acceptance.put("acceptedAt", OracleDatabase.FieldValue.serverTimestamp());
        return acceptance(uid).set(acceptance);
    }

    /**
     * Answers on the main thread: the published {version, digest, documents[{title, text}]}, or an
     * error text. An answer missing any of the three means nothing is published.
     */
    private static void load(Loaded loaded) {
        Request request = new Request.Builder().url(URL)
                .post(RequestBody.create("{}", MediaType.get("application/json; charset=utf-8"))).build();
        RiderHttpClient.shared().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                UI.post(() -> loaded.accept(null, "Yasal belgeler doğrulanamadı."));
            }

            @Override public void onResponse(Call call, Response response) {
                JSONObject legal = null;
                // try-with-resources closes the response on every path, parse errors included.
                try (Response reply = response) {
                    if (reply.isSuccessful() && reply.body() != null) legal = new JSONObject(reply.body().string());
                } catch (Exception ignored) { }
                JSONObject answer = legal;
                JSONArray documents = answer == null ? null : answer.optJSONArray("documents");
                UI.post(() -> {
                    if (answer == null) loaded.accept(null, "Yasal belgeler doğrulanamadı.");
                    else if (answer.optString("version").isEmpty() || answer.optString("digest").isEmpty()
                            || documents == null || documents.length() == 0) loaded.accept(null, UNPUBLISHED);
                    else loaded.accept(answer, null);
                });
            }
        });
    }
}
