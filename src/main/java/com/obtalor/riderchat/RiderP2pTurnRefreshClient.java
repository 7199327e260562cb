/*
 * Drives a repeating renewal of peer-to-peer TURN credentials for one call on the main thread:
 * `start` records the signed-in user and registers an auth listener, then `advance` asks
 * `RiderP2pTurnRenewal` when to fetch, obtains an ID token and POSTs the call id to the staging
 * endpoint. `receive` validates the returned plan, hands it to the listener and schedules the next
 * tick. Shared state (`request`, `owner`, `closed`) is only touched on the main thread. Any lost
 * session, user change, timeout or bad reply ends in `fail`, which closes everything and reports
 * invalidation once.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class RiderP2pTurnRefreshClient implements AutoCloseable {
    interface Listener { void onCredentials(JSONObject payload); void onInvalidated(); }
    /**
     * Redirects are not followed, so the request carrying the bearer header only ever goes to the
     * built endpoint; 12 s bounds the whole call.
     */
    private static final OkHttpClient HTTP = RiderHttpClient.builder().callTimeout(12, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One shared `tick` instance lets `schedule` remove any earlier post, so at most one `advance`
     * is queued at a time.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private final Runnable tick = this::advance;
    private final String endpoint, callId; private final BooleanSupplier currentSession; private final Listener listener;
    private final RiderP2pTurnRenewal renewal; private FirebaseAuth.AuthStateListener authListener; private FirebaseUser owner;
    private Call request; private boolean started, closed;
    RiderP2pTurnRefreshClient(String callId, String stagingBase, BooleanSupplier currentSession, Listener listener) {
        // The call id must be exactly 36 characters of lowercase hex digits or dashes.
        if (callId == null || !callId.matches("[a-f0-9-]{36}") || stagingBase == null) throw new IllegalArgumentException();
        // The staging base must be a separate HTTPS host from production, without credentials, query or fragment.
        HttpUrl base = HttpUrl.parse(stagingBase), prod = HttpUrl.parse("https://media.example/api/oracle/status/data");
        if (base == null || !base.isHttps() || prod == null || base.host().equals(prod.host()) || !base.username().isEmpty() || !base.password().isEmpty() || base.query() != null || base.fragment() != null) throw new IllegalArgumentException("isolated staging HTTPS required");
        endpoint = base.newBuilder().addPathSegment("p2p-call-plan").build().toString(); this.callId = callId;
        this.currentSession = currentSession; this.listener = listener; renewal = new RiderP2pTurnRenewal(callId);
    }
    /**
     * The owner is compared by reference, so any current-user result other than the instance
     * captured in `start` counts as a change and invalidates the client.
     */
    private boolean current() { return !closed && owner != null && owner == FirebaseAuth.getInstance().getCurrentUser() && currentSession.getAsBoolean(); }
    void start() {
        // `start` has effect only once; later calls, or calls after close, do nothing.
        if (started || closed) return; started = true; owner = FirebaseAuth.getInstance().getCurrentUser();
        if (!current()) { fail(); return; }
        authListener = auth -> { if (!current()) fail(); };
        FirebaseAuth.getInstance().addAuthStateListener(authListener); advance();
    }
    private void advance() {
        if (!current()) { fail(); return; }
        // A negative delay means the renewal is closed, the credential window has lapsed or a
        // reply is overdue.
        long now = SystemClock.elapsedRealtime(); long delay = renewal.nextDelay(now); if (delay < 0) { fail(); return; }
        long ticket = renewal.begin(now);
        // A negative ticket means a fetch is not yet due (or one is already pending), so the
        // client just waits out the delay.
        if (ticket < 0) { schedule(delay); return; }
        // With the request now pending, this delay is the reply deadline (at most 15 s, or less if
        // the current window ends sooner); if it fires first, `advance` sees the deadline passed
        // and fails.
        schedule(renewal.nextDelay(now));
        owner.getIdToken(false).addOnCompleteListener(task -> main.post(() -> {
            // The token arrives asynchronously, so the session and the renewal deadline are
            // checked again before sending.
            if (!current() || renewal.nextDelay(SystemClock.elapsedRealtime()) < 0 || !task.isSuccessful() || task.getResult() == null || task.getResult().getToken() == null) { fail(); return; }
            try {
                Request req = new Request.Builder().url(endpoint).header("Authorization", RiderSecurity.bearer(task.getResult().getToken())).
                    post(RequestBody.create(new JSONObject().put("callId", callId).toString(), JSON)).build();
                request = HTTP.newCall(req); request.enqueue(new Callback() {
                    // Comparing with `request` discards callbacks from calls that were cancelled
                    // or superseded, since `close` and `receive` null it.
                    @Override public void onFailure(Call call, IOException e) { main.post(() -> { if (call == request) fail(); }); }
                    @Override public void onResponse(Call call, Response response) {
                        // At most 64 KiB of the body is read; a non-2xx status, missing body or
                        // parse error leaves `plan` null, which `receive` rejects.
                        JSONObject plan = null; try (Response r = response) { if (r.isSuccessful() && r.body() != null) plan = new JSONObject(r.peekBody(64 * 1024).string()); } catch (Exception ignored) {}
                        JSONObject result = plan; main.post(() -> { if (call == request) receive(ticket, result); });
                    }
                });
            } catch (Exception e) { fail(); }
        }));
    }
    private void receive(long ticket, JSONObject plan) {
        request = null;
        // The plan is used only if it names protocol 1, transport "sfu", candidate "p2p", has an
        // `iceServers` array and passes the renewal's ticket, timing and window checks.
        JSONArray servers = plan == null ? null : plan.optJSONArray("iceServers");
        if (!current() || plan == null || plan.optInt("protocol") != 1 || !"sfu".equals(plan.optString("transport")) ||
            !"p2p".equals(plan.optString("candidate")) || servers == null ||
            !renewal.accept(ticket, plan.optString("callId"), plan.optLong("issuedAt", -1), plan.optLong("expiresAt", -1), SystemClock.elapsedRealtime())) { fail(); return; }
        // A listener that throws invalidates the client rather than continuing with credentials it
        // could not apply.
        try { listener.onCredentials(plan); } catch (RuntimeException ignored) { fail(); return; }
        // The listener may have closed the client, in which case no further tick is posted.
        if (!closed) schedule(renewal.nextDelay(SystemClock.elapsedRealtime()));
    }
    /**
     * A zero delay (first fetch, or renewal already due) is posted as 1 ms.
     */
    private void schedule(long delay) { main.removeCallbacks(tick); if (delay < 0) fail(); else main.postDelayed(tick, Math.max(1, delay)); }
    /**
     * Closing before notifying makes `onInvalidated` fire at most once and makes every later
     * callback see the client as closed.
     */
    private void fail() { if (closed) return; close(); listener.onInvalidated(); }
    @Override public void close() {
        if (closed) return; closed = true; renewal.close(); main.removeCallbacks(tick);
        if (authListener != null) { FirebaseAuth.getInstance().removeAuthStateListener(authListener); authListener = null; }
        if (request != null) { request.cancel(); request = null; } owner = null;
    }
}
