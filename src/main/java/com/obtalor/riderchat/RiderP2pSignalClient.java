/*
 * Runs the signaling handshake for one call. start records the signed-in Firebase user and a
 * 35-second deadline, fetches an ID token and POSTs the call id for a plan; open validates the
 * plan and opens a WebSocket whose messages receive passes to the Listener. Every network callback
 * is posted to the main looper and rechecked with current. Any failure goes through fail, which
 * closes once and then calls onFallback. close cancels the pending request and the socket and
 * unregisters the auth listener.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class RiderP2pSignalClient implements AutoCloseable {
    interface Listener {
        void onPair(boolean offer, JSONObject plan);

        void onSignal(String action, JSONObject payload);

        void onProbeReady();

        void onFallback();
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * With redirects not followed, a 3xx answer is not successful, so candidate stays null and
     * open fails.
     */
    private static final OkHttpClient HTTP = RiderHttpClient.builder().connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS).callTimeout(12, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).build();
    private final String callId;
    private final RiderP2pTurnWindow turnWindow;
    private final BooleanSupplier sessionCurrent;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RiderP2pProbeState state = new RiderP2pProbeState();
    /**
     * Posted in start with the same 35 s as deadline, so the session fails on expiry even when no
     * traffic arrives.
     */
    private final Runnable timeout = this::fail;
    private WebSocket socket;
    private Call preflight;
    private FirebaseAuth.AuthStateListener authListener;
    private JSONObject plan;
    private FirebaseUser owner;
    private boolean started;
    private long deadline;
    private long planRequestedAt;

    RiderP2pSignalClient(String callId, BooleanSupplier sessionCurrent, Listener listener) {
        this.callId = callId;
        turnWindow = new RiderP2pTurnWindow(callId);
        this.sessionCurrent = sessionCurrent;
        this.listener = listener;
    }

    /**
     * The owner is compared by reference with the current user, so a sign-out or a user switch
     * makes this false. The TURN window is checked only once a plan is held.
     */
    private boolean current() {
        return !state.closed() && SystemClock.elapsedRealtime() < deadline
                && (plan == null || turnWindow.valid(SystemClock.elapsedRealtime()))
                && owner != null && owner == FirebaseAuth.getInstance().getCurrentUser()
                && sessionCurrent.getAsBoolean();
    }

    void start() {
        if (started || state.closed()) return;
        started = true;
        owner = FirebaseAuth.getInstance().getCurrentUser();
        // owner and deadline are set before the first current() call because current depends on
        // both.
        deadline = SystemClock.elapsedRealtime() + 35000L;
        if (!current() || callId == null || !callId.matches("[a-f0-9-]{36}")) {
            fail();
            return;
        }
        // Any auth change that makes current false ends the session.
        authListener = auth -> {
            if (!current()) fail();
        };
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
        main.postDelayed(timeout, 35000L);
        // The token result is handled on the main thread; a failed task or a null token fails.
        owner.getIdToken(false).addOnCompleteListener(task -> main.post(() -> {
            if (!current() || !task.isSuccessful() || task.getResult() == null
                    || task.getResult().getToken() == null) {
                fail();
                return;
            }
            String bearer = RiderSecurity.bearer(task.getResult().getToken());
            try {
                Request req = new Request.Builder()
                        .url("https://relay.example/api/oracle/status/data/p2p-call-plan")
                        .header("Authorization", bearer).post(RequestBody.create(
                                new JSONObject().put("callId", callId).toString(), JSON)).build();
                // The request time is kept so that open can pass it to turnWindow.accept along
                // with the plan's issuedAt and expiresAt.
                planRequestedAt = SystemClock.elapsedRealtime();
                preflight = HTTP.newCall(req);
                preflight.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException error) {
                        main.post(RiderP2pSignalClient.this::fail);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Parsing runs on the OkHttp thread and reads at most 64 KiB of the body.
                        // A non-2xx status, a missing body or any parse error leaves candidate
                        // null, which open treats as failure.
                        JSONObject candidate = null;
                        try (Response resp = response) {
                            if (resp.isSuccessful()) {
                                ResponseBody body = resp.body();
                                if (body != null) candidate = new JSONObject(resp.peekBody(64 * 1024).string());
                            }
                        } catch (Exception ignored) {
                        }
                        JSONObject result = candidate;
                        main.post(() -> open(result, bearer));
                    }
                });
            } catch (Exception ignored) {
                fail();
            }
        }));
    }

    private void open(JSONObject result, String bearer) {
        // Cleared so that a later close does not cancel a call that has already finished.
        preflight = null;
        // The plan must say protocol 1, transport sfu and candidate p2p, echo this callId, pass
        // the TURN window check and include an iceServers array; missing times default to -1.
        if (!current() || result == null || result.optInt("protocol") != 1
                || !"sfu".equals(result.optString("transport"))
                || !"p2p".equals(result.optString("candidate"))
                || !callId.equals(result.optString("callId"))
                || !turnWindow.accept(callId, result.optLong("issuedAt", -1),
                result.optLong("expiresAt", -1), planRequestedAt, SystemClock.elapsedRealtime())
                || result.optJSONArray("iceServers") == null) {
            fail();
            return;
        }
        // From here on, current also requires turnWindow.valid, so an expired window ends the
        // session.
        plan = result;
        try {
            // The signal socket URL uses the wss scheme with callId as a query parameter and
            // reuses the same bearer header.
            Request request = new Request.Builder()
                    .url("https://relay.example/api/oracle/status/data/p2p-signal".replace("https:", "wss:")
                    + "?callId=" + callId).header("Authorization", bearer).build();
            socket = HTTP.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onMessage(WebSocket ws, String text) {
                    // Events from a socket that is no longer current are dropped; after close,
                    // socket is null, so every late event is ignored.
                    main.post(() -> { if (ws == socket) receive(text); });
                }

                @Override
                public void onFailure(WebSocket ws, Throwable error, Response response) {
                    // Any failure, closing or close of the live socket is treated as a failure of
                    // the session.
                    main.post(() -> { if (ws == socket) fail(); });
                }

                @Override
                public void onClosed(WebSocket ws, int code, String reason) {
                    main.post(() -> { if (ws == socket) fail(); });
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    main.post(() -> { if (ws == socket) fail(); });
                }
            });
        } catch (Exception ignored) {
            fail();
        }
    }

    private void receive(String text) {
        // Messages over 65536 UTF-8 bytes fail. A missing action, offer or payload throws, and the
        // catch then fails too.
        if (!current() || text.getBytes(StandardCharsets.UTF_8).length > 65536) {
            fail();
            return;
        }
        try {
            JSONObject m = new JSONObject(text);
            String action = m.getString("action");
            String id = m.optString("session");
            switch (action) {
                case "waiting":
                    // waiting is valid only before pairing, because session() is non-null after a
                    // successful pair.
                    if (!"sfu".equals(m.optString("transport"))
                            || state.session() != null) {
                        fail();
                    }
                    break;
                case "pair":
                    if (!state.pair(id, m.optString("transport"))) {
                        fail();
                    } else {
                        // The plan is handed over only once pair has accepted the session id.
                        listener.onPair(m.getBoolean("offer"), plan);
                    }
                    break;
                case "offer":
                case "answer":
                case "ice":
                    if (!state.matches(id)) {
                        fail();
                    } else {
                        listener.onSignal(action, m.getJSONObject("payload"));
                    }
                    break;
                case "probe-ready":
                    if (!state.confirm(id, m.optString("transport"))) {
                        fail();
                    } else {
                        listener.onProbeReady();
                    }
                    break;
                case "fallback":
                    // A server-sent fallback and an unknown action are handled the same way,
                    // through fail and onFallback.
                    fail();
                    break;
                default:
                    fail();
                    break;
            }
        } catch (Exception ignored) {
            fail();
        }
    }

    boolean send(String action, JSONObject payload) {
        // Sending before pairing fails the session; for example, calling send("offer", x) before a
        // pair message has arrived triggers onFallback.
        if (!current() || socket == null || state.session() == null) {
            fail();
            return false;
        }
        try {
            // Only these five actions may go out; any other throws, and the catch fails.
            if (!Set.of("offer", "answer", "ice", "ready", "fallback").contains(action)) {
                throw new IllegalArgumentException();
            }
            JSONObject m = new JSONObject().put("action", action).put("session", state.session());
            if (payload != null) m.put("payload", payload);
            String text = m.toString();
            // A false from socket.send, or an outgoing message over 65536 bytes, ends the session.
            if (text.getBytes(StandardCharsets.UTF_8).length > 65536
                    || !socket.send(text)) {
                fail();
                return false;
            }
            return true;
        } catch (Exception ignored) {
            fail();
            return false;
        }
    }

    void ready() {
        // markReady allows only one ready per session; later calls do nothing, even if the first
        // send failed.
        if (state.markReady()) send("ready", null);
    }

    private void fail() {
        if (state.closed()) return;
        // close runs before onFallback, so the listener sees this client already closed and
        // further calls here do nothing.
        close();
        listener.onFallback();
    }

    @Override
    public void close() {
        if (state.closed()) return;
        state.close();
        main.removeCallbacks(timeout);
        if (authListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(authListener);
            authListener = null;
        }
        if (preflight != null) {
            preflight.cancel();
            preflight = null;
        }
        // socket is set to null before cancel, so any events that cancel triggers fail the ws ==
        // socket check and are dropped.
        WebSocket old = socket;
        socket = null;
        if (old != null) old.cancel();
        plan = null;
        owner = null;
    }
}
