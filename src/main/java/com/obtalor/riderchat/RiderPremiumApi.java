/*
 * Calls a premium backend over HTTP with Firebase ID tokens and keeps a per-account cache of the
 * signed-in user's premium status and own profile. Status reads go through the main-thread
 * handler, so concurrent callers share one in-flight fetch in statusPending. Profile reads are
 * merged per key in profileReads and time out after 22 seconds. A generation counter, bumped by
 * clearSession, lets late callbacks from an earlier account or session drop their results.
 * Blocking HTTP calls run on a two-thread pool, and their replies are posted back to the main
 * looper; a successful status capture also updates the shared session's premium flag.
 */
package com.obtalor.riderchat;

import com.obtalor.riderchat.shared.session.SharedSessionController;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RiderPremiumApi {
    private final static String ENDPOINT = "https://premium.example/api/oracle/status/data/premium";
    private final static String PROFILE_ENDPOINT = "https://premium.example/api/oracle/status/data/premium-profile";
    private final static OkHttpClient HTTP = RiderHttpClient.builder()
            .callTimeout(Duration.ofSeconds(18))
            .build();
    /**
     * Two threads carry the blocking execute() calls, so at most two HTTP requests from this class
     * run at once and others queue.
     */
    private final static ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private final static Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Keys are "viewerUid:targetUid"; each list holds every caller waiting on the one profile read
     * started for that key.
     */
    private final static Map<String, ArrayList<Result>> profileReads = new HashMap<>();
    /**
     * Captured before a request and compared on reply; clearSession increments it so replies
     * started under an earlier session are ignored.
     */
    private static int generation;
    /**
     * These three are volatile so cachedActive sees the latest writes when called off the main
     * thread.
     */
    private static volatile String statusUserId;
    private static volatile JSONObject statusSnapshot;
    private static volatile long statusExpiresAt;
    /**
     * The signed-in user's own profile, kept only while their status is active.
     */
    private static JSONObject ownProfile;
    /**
     * Non-null exactly while a status fetch is in flight; later status callers are appended
     * instead of starting another fetch.
     */
    private static ArrayList<Result> statusPending;
    /**
     * elapsedRealtime of the last failed status fetch, or 0 when there is no failure to back off
     * from.
     */
    private static long lastStatusFailure;

    /**
     * A non-null error means failure, though data may still hold the server's parsed body when the
     * HTTP status was unsuccessful.
     */
    interface Result { void accept(JSONObject data, String error); }

    private RiderPremiumApi() {}

    /**
     * Returns TRUE when RiderProAccess reports access, null when status is unknown (no user,
     * another user's snapshot, or no snapshot), otherwise the snapshot's active flag limited by
     * expiry. An expiresAt of 0 or less means no expiry; an active snapshot whose expiresAt passed
     * one second ago yields FALSE.
     */
    final static Boolean cachedActive() {
        if (RiderProAccess.ownActive()) return Boolean.TRUE;
        String uid = FirebaseAuth.getInstance().getUid();
        JSONObject data = statusSnapshot;
        if (uid == null || !uid.equals(statusUserId) || data == null) return null;
        return data.optBoolean("active")
                && (statusExpiresAt <= 0 || System.currentTimeMillis() < statusExpiresAt);
    }

    /**
     * Hides an expired snapshot: if it still says active but cachedActive is now FALSE, callers
     * get {"active":false} instead of stale data.
     */
    private static JSONObject snapshot() {
        JSONObject result = statusSnapshot;
        if (result == null || cachedActive() == null) return null;
        if (Boolean.FALSE.equals(cachedActive()) && result.optBoolean("active")) {
            return inactive();
        }
        return result;
    }

    private static JSONObject inactive() {
        // Falls back to an empty object, which optBoolean("active") also reads as false.
        try { return new JSONObject("{\"active\":false}"); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Callers already waiting in statusPending or profileReads are dropped without being answered,
     * since their replies fail the generation or identity checks.
     */
    final static void clearSession() {
        generation++;
        statusUserId = null;
        statusSnapshot = null;
        statusExpiresAt = 0L;
        ownProfile = null;
        statusPending = null;
        lastStatusFailure = 0L;
        profileReads.clear();
    }

    private static void bindAccount(String uid) {
        // A different uid wipes every cache before it is recorded; the same uid leaves caches
        // untouched.
        if (!uid.equals(statusUserId)) {
            clearSession();
            statusUserId = uid;
        }
    }

    final static void preloadStatus() {
        // Fire-and-forget variant with a no-op callback.
        preloadStatus((data, error) -> {});
    }

    final static void preloadStatus(Result done) {
        request(payload("status"), (data, error) -> {
            // A successful active status also warms the own-profile cache; done receives the
            // status result either way.
            if (error == null && Boolean.TRUE.equals(cachedActive())) {
                profileRequest(payload("get"), (profile, ignored) -> {});
            }
            done.accept(data, error);
        });
    }

    final static void awaitInitialStatus(Result done) {
        // Never starts a fetch: answers from the snapshot, joins a pending fetch, or fails at
        // once.
        UI.post(() -> {
            JSONObject cached = snapshot();
            if (cached != null) done.accept(cached, null);
            else if (statusPending != null) statusPending.add(done);
            else done.accept(null, "Premium durumu henüz alınamadı.");
        });
    }

    final static void refreshStatus(Result done) {
        UI.post(() -> {
            String uid = FirebaseAuth.getInstance().getUid();
            if (uid == null) { done.accept(null, "Oturum açılmamış."); return; }
            bindAccount(uid);
            // Clearing the snapshot, profile and backoff forces status() to the network, unless a
            // fetch is already pending, which it then joins.
            statusSnapshot = null;
            ownProfile = null;
            lastStatusFailure = 0L;
            status(payload("status"), done);
        });
    }

    final static void onMembershipChanged(String uid) {
        UI.post(() -> {
            // Acts only when the uid is both signed in and the account this cache is bound to.
            if (Objects.equals(uid, FirebaseAuth.getInstance().getUid()) && Objects.equals(uid, statusUserId)) {
                Runnable refresh = () -> refreshStatus((data, error) -> {
                    if (error == null && Boolean.TRUE.equals(cachedActive())) {
                        profileRequest(payload("get"), (profile, ignored) -> {});
                    }
                });
                // While a fetch is pending, refreshStatus would only join it and get the
                // pre-change answer, so the refresh waits until that fetch completes.
                if (statusPending != null) statusPending.add((data, error) -> refresh.run());
                else refresh.run();
            }
        });
    }

    private static void captureStatus(String uid, JSONObject data) {
        // Data for an account other than the bound one is ignored.
        if (uid == null || data == null || !uid.equals(statusUserId)) return;
        // Expiry is written before the snapshot, so a reader that sees the new snapshot through
        // the volatile field also sees its expiry.
        statusExpiresAt = data.optLong("expiresAt", 0L);
        statusSnapshot = data;
        // The shared session (the status card) follows the captured Premium status.
        com.obtalor.riderchat.shared.model.RiderSession session = SharedSessionController.INSTANCE.getCurrentSession().getValue();
        if (session != null && uid.equals(session.getUid())) SharedSessionController.updateSession(uid,
                session.getUsername(), session.getIdToken(), Boolean.TRUE.equals(cachedActive()));
        // Dropping the profile here keeps profileRequest from serving it to a user who is no
        // longer active.
        if (!Boolean.TRUE.equals(cachedActive())) ownProfile = null;
    }

    /**
     * Must run on the main thread; checks in order: signed out, fresh snapshot, pending fetch,
     * failure backoff, then a new fetch.
     */
    private static void status(JSONObject payload, Result result) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) { result.accept(null, "Oturum açılmamış."); return; }
        bindAccount(uid);
        JSONObject cached = snapshot();
        if (cached != null) { result.accept(cached, null); return; }
        if (statusPending != null) { statusPending.add(result); return; }
        // Back off for 15 seconds after a failed status fetch
        if (lastStatusFailure > 0
                && SystemClock.elapsedRealtime() - lastStatusFailure < 15_000L) {
            // Example: a failure at 100000 ms rejects a call at 110000 (10000 < 15000) without a
            // request, while a call at 116000 fetches again.
            result.accept(null, "Premium durumu geçici olarak alınamadı.");
            return;
        }
        int gen = generation;
        ArrayList<Result> callbacks = new ArrayList<>();
        callbacks.add(result);
        statusPending = callbacks;
        networkRequest(payload, (data, error) -> {
            // If the session was cleared, the account changed, or another fetch replaced
            // statusPending, the whole list of callers receives no answer.
            if (gen != generation || !uid.equals(FirebaseAuth.getInstance().getUid())
                    || statusPending != callbacks) return;
            statusPending = null;
            // An HTTP error with a parsed body still counts as a failure and starts the backoff.
            if (error == null && data != null) captureStatus(uid, data);
            else lastStatusFailure = SystemClock.elapsedRealtime();
            // Every joined caller receives the same data and error.
            for (Result cb : callbacks) cb.accept(data, error);
        });
    }

    final static void request(JSONObject payload, Result result) {
        // Status reads are routed through the main-thread, de-duplicated path instead of a direct
        // request.
        if ("status".equals(payload.optString("action"))) {
            UI.post(() -> status(payload, result));
            return;
        }
        String uid = FirebaseAuth.getInstance().getUid();
        int gen = generation;
        networkRequest(payload, (data, error) -> {
            // Other actions go straight to the network; replies are dropped if the account or
            // generation changed meanwhile.
            if (!Objects.equals(uid, FirebaseAuth.getInstance().getUid()) || gen != generation) return;
            String action = payload.optString("action");
            if (error == null && ("redeem".equals(action) || "admin-revoke".equals(action))) {
                if ("redeem".equals(action)) {
                    // The redeem response is captured as the new status, and the own-profile
                    // readers in flight are taken out of profileReads so that read's reply and
                    // timeout ignore them; each is re-issued as a fresh read, where the first
                    // starts one request and the rest join it.
                    ownProfile = null;
                    ArrayList<Result> waiting = profileReads.remove(uid + ":" + uid);
                    captureStatus(uid, data);
                    if (waiting != null) {
                        for (Result cb : waiting) profileRequest(payload("get"), cb);
                    }
                } else {
                    // A revoke triggers a full status refresh instead of capturing the response.
                    refreshStatus((fresh, ignored) -> {});
                }
            }
            result.accept(data, error);
        });
    }

    final static void riderProRequest(JSONObject payload, Result result) {
        String uid = FirebaseAuth.getInstance().getUid();
        // Only the account is checked here, not the generation, so replies survive clearSession if
        // the same user is still signed in.
        networkRequest(payload, (data, error) -> {
            if (Objects.equals(uid, FirebaseAuth.getInstance().getUid())) {
                result.accept(data, error);
            }
        });
    }

    private static void networkRequest(JSONObject payload, Result result) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UI.post(() -> result.accept(null, "Oturum açılmamış."));
            return;
        }
        // false reuses the cached ID token unless Firebase must renew it.
        user.getIdToken(false).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                result.accept(null, "Kimlik doğrulaması yapılamadı.");
                return;
            }
            String jwt = task.getResult().getToken();
            EXECUTOR.execute(() -> {
                JSONObject data = null;
                String error = null;
                try {
                    RequestBody body = RequestBody.create(
                            payload.toString(), MediaType.get("application/json; charset=utf-8"));
                    Request req = new Request.Builder()
                            .url(ENDPOINT).post(body).header("Authorization", RiderSecurity.bearer(jwt)).build();
                    try (Response response = HTTP.newCall(req).execute()) {
                        // An empty body becomes {}; a non-JSON body throws and is reported as a
                        // connection failure.
                        String text = response.body() == null ? "" : response.body().string();
                        data = new JSONObject(text.isEmpty() ? "{}" : text);
                        if (!response.isSuccessful()) {
                            // The server's "error" field wins; otherwise a localized prefix plus
                            // the HTTP code, such as 503, is used.
                            error = data.optString("error", RiderLanguage.t("Sunucu hatası: ") + response.code());
                        }
                    }
                } catch (Exception e) {
                    error = "Premium sunucusuna bağlanılamadı.";
                }
                // Effectively final copies are needed for capture by the posted lambda.
                JSONObject answer = data;
                String failure = error;
                UI.post(() -> result.accept(answer, failure));
            });
        });
    }

    final static void profileRequest(JSONObject payload, Result result) {
        // Non-get actions are profile writes: on success the own profile cache is dropped, waiting
        // own-profile readers are taken over and answered by a fresh read, while the writer gets
        // the write response at once.
        if (!"get".equals(payload.optString("action"))) {
            String uid = FirebaseAuth.getInstance().getUid();
            int gen = generation;
            requestAt(PROFILE_ENDPOINT, payload, (data, error) -> {
                if (gen != generation || !Objects.equals(uid, FirebaseAuth.getInstance().getUid()))
                    return;
                if (error == null) {
                    ownProfile = null;
                    ArrayList<Result> waiting = profileReads.remove(uid + ":" + uid);
                    profileRequest(payload("get"), (fresh, failure) -> {
                        if (waiting != null) for (Result cb : waiting) cb.accept(fresh, failure);
                    });
                }
                result.accept(data, error);
            });
            return;
        }
        UI.post(() -> {
            String uid = FirebaseAuth.getInstance().getUid();
            if (uid == null) { result.accept(null, "Oturum açılmamış."); return; }
            bindAccount(uid);
            // A missing userId means the caller's own profile.
            boolean own = uid.equals(payload.optString("userId", uid));
            // With status unknown, the read waits for the initial status and then retries,
            // re-evaluating these checks.
            if (own && cachedActive() == null) {
                awaitInitialStatus((state, error) -> {
                    if (error != null) result.accept(null, error);
                    else profileRequest(payload, result);
                });
                return;
            }
            if (own && Boolean.FALSE.equals(cachedActive())) {
                // An inactive user is answered {"active":false} without any request.
                result.accept(inactive(), null);
                return;
            }
            if (own && Boolean.TRUE.equals(cachedActive()) && ownProfile != null) {
                result.accept(ownProfile, null);
                return;
            }
            // Example: viewer "a" reading "b" uses "a:b", and an own read uses "a:a".
            String key = uid + ":" + payload.optString("userId", uid);
            ArrayList<Result> pending = profileReads.get(key);
            if (pending != null) { pending.add(result); return; }
            ArrayList<Result> callbacks = new ArrayList<>();
            callbacks.add(result);
            profileReads.put(key, callbacks);
            RiderAccountApi.request("premium-profile", payload, (data, error) -> {
                // Identity check: if a timeout or a profile write already removed or replaced this
                // entry, the late reply is dropped.
                if (profileReads.get(key) != callbacks) return;
                profileReads.remove(key);
                if (!uid.equals(FirebaseAuth.getInstance().getUid())) return;
                // Only the user's own successful read is cached, and only while active; a profile
                // reporting inactive downgrades the cached status to {"active":false} with no
                // expiry.
                if (own && error == null && data != null && Boolean.TRUE.equals(cachedActive())) {
                    ownProfile = data;
                    if (!data.optBoolean("active")) captureStatus(uid, inactive());
                }
                for (Result cb : callbacks) cb.accept(data, error);
            });
            // Fail waiting callers if the profile read has not answered in time
            UI.postDelayed(() -> {
                // The same identity check keeps a read that already answered from being answered
                // twice.
                if (profileReads.get(key) != callbacks) return;
                profileReads.remove(key);
                if (!uid.equals(FirebaseAuth.getInstance().getUid())) return;
                for (Result cb : callbacks)
                    cb.accept(null, "Profil isteği zaman aşımına uğradı.");
            }, 22_000L);
        });
    }

    final static void giftRequest(JSONObject payload, Result result) {
        // Fixed endpoint for gift actions, using the shared token and HTTP path.
        requestAt("https://premium.example/api/oracle/status/data/premium-gifts", payload, result);
    }

    final static void messageRequest(JSONObject payload, Result result) {
        requestAt("https://premium.example/api/oracle/status/data/premium-message-requests", payload, result);
    }

    /**
     * Exposes requestAt for callers that choose their own endpoint.
     */
    final static void requestAtEndpoint(String endpoint, JSONObject payload, Result result) {
        requestAt(endpoint, payload, result);
    }

    /**
     * Same flow as networkRequest but with a caller-chosen endpoint and its own connection-failure
     * message.
     */
    private static void requestAt(String endpoint, JSONObject payload, Result result) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UI.post(() -> result.accept(null, "Oturum açılmamış."));
            return;
        }
        user.getIdToken(false).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                result.accept(null, "Kimlik doğrulaması yapılamadı.");
                return;
            }
            String jwt = task.getResult().getToken();
            EXECUTOR.execute(() -> {
                JSONObject data = null;
                String error = null;
                try {
                    RequestBody body = RequestBody.create(
                            payload.toString(), MediaType.get("application/json; charset=utf-8"));
                    Request req = new Request.Builder().url(endpoint).post(body)
                            .header("Authorization", RiderSecurity.bearer(jwt)).build();
                    try (Response response = HTTP.newCall(req).execute()) {
                        String text = response.body() == null ? "" : response.body().string();
                        data = new JSONObject(text.isEmpty() ? "{}" : text);
                        if (!response.isSuccessful()) {
                            error = data.optString("error",
                                    RiderLanguage.t("Sunucu hatası: ")
                                            + response.code());
                        }
                    }
                } catch (Exception e) {
                    error = "Profil servisine ulaşılamadı.";
                }
                JSONObject answer = data;
                String failure = error;
                UI.post(() -> result.accept(answer, failure));
            });
        });
    }

    final static JSONObject payload(String action) {
        JSONObject json = new JSONObject();
        // The exception is ignored, so the result is at worst an object without an action.
        try { json.put("action", action); } catch (Exception ignored) {}
        return json;
    }
}
