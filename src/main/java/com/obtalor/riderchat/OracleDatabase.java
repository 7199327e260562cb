/*
 * Provides a document-database client with references, queries, batches, transactions and
 * snapshots, backed by one HTTP service: reads, queries and writes are posted as JSON from a
 * worker pool, and live listeners share a single WebSocket. Field values travel as tagged
 * two-element arrays built by encode and read back by decode. Watch, socket and cache state is
 * changed from main-thread code; network, auth and timer callbacks post onto the main Handler and
 * compare a generation counter so that events from an old socket are dropped. Listeners with
 * identical requests share one Watch, which can stay cached briefly after its last listener leaves
 * so that a returning screen gets its last frame at once. A change of signed-in account, loss of
 * network or an inactive UI tears down or trims this state.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance. Mutable state below is changed from main-thread code: socket and
 * watch bookkeeping runs inside main.post or Handler callbacks, and the profile caches are used
 * from Task continuations, which run on the main thread by default.
 */
public final class OracleDatabase {
    /**
     * Root for every HTTP operation; with the scheme swapped to wss and /ws appended, it is also
     * the socket endpoint.
     */
    static final String BASE = "https://chat-server.example/api/oracle/status/data";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Source of the 20-character random document ids made by CollectionReference.document().
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Shared by id generation, reconnect jitter and transaction backoff.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Upper bound on listener-less shared watches kept for replay; going past it evicts the oldest
     * one.
     */
    private static final int MAX_IDLE_WATCHES = 40;
    /**
     * Freshness window for profile previews, and also the expiry delay for idle cached watches
     * when no power context is set.
     */
    private static final long PROFILE_PREVIEW_MS = 60_000L;

    /**
     * Blocking HTTP calls run here so the main thread never waits on the network; at most 8 run at
     * once.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(8);
    /**
     * Per-phase limits; execute adds a 35-second limit for the whole call on top of these.
     */
    private final OkHttpClient client = RiderHttpClient.builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Every socket, watch and listener state change is posted here, which keeps those changes in
     * order on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every live or idle cached watch by its numeric key, in creation order.
     */
    private final Map<String, Watch> watches = new LinkedHashMap<>();
    /**
     * The shareable subset of watches, keyed by screenWatchKey, so a repeated request finds its
     * existing watch.
     */
    private final Map<String, Watch> screenWatches = new LinkedHashMap<>();
    /**
     * Reads still in flight, keyed by path, so concurrent display requests for one profile share a
     * single Task.
     */
    private final Map<String, Task<DocumentSnapshot>> profileReads = new LinkedHashMap<>();
    /**
     * Up to 96 recent public-profile snapshots, each stamped with the time it was stored.
     */
    private final LruCache<String, ProfilePreview> profilePreviews = new LruCache<>(96);
    /**
     * Uid that all caches and watches belong to; changed only through useAccount.
     */
    private String accountUid;
    private WebSocket socket;
    /**
     * connected is set in onOpen; connecting runs from startSocket until open or reconnect; both
     * are false while stopped.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * Backoff base in milliseconds; reconnect doubles it up to 30000, and a successful open or a
     * network change resets it to 500.
     */
    private int reconnectDelay = 500;
    /**
     * Counter for Watch keys; never reset, so keys stay unique across account switches too.
     */
    private long nextKey;
    /**
     * Bumped by every startSocket and stopSocket; socket, token and timer callbacks capture the
     * value and ignore themselves once it has moved on.
     */
    private int generation;
    /**
     * Starts true, so a socket can open before observeConnectivity has reported anything.
     */
    private boolean networkAvailable = true;
    /**
     * While false, only service listeners count as needing data.
     */
    private boolean uiActive;
    /**
     * Pending connect-timeout and backoff-retry runnables, kept so they can be cancelled.
     */
    private Runnable connectTimeoutTask;
    private Runnable retryTask;
    /**
     * True while a backoff retry is pending; startSocket refuses to open meanwhile, so only the
     * retry opens the next socket.
     */
    private boolean retryScheduled;
    private boolean observingConnectivity;
    private Network activeNetwork;
    /**
     * Application context for power-policy lookups; while null, grace and expiry delays fall back
     * to fixed defaults.
     */
    private Context powerContext;
    private final Runnable idleSocketClose = () -> {
        // Checks again because a listener may have arrived during the grace period.
        if (!hasNeededWatches()) stopSocket();
    };

    private OracleDatabase() {
        // Firebase also calls this listener when it is registered; every uid change, including
        // sign-out with a null uid, resets the per-account state.
        FirebaseAuth.getInstance()
                .addAuthStateListener(auth -> useAccount(auth.getUid()));
    }

    /**
     * Closes the socket now or after a grace period. Without a power context the grace is 750 ms
     * while the UI is active and 0 otherwise; with one, the power policy decides. A socket that
     * has not yet opened has no stream worth keeping, so it is stopped at once. Any earlier
     * pending close is removed first, so only one is ever queued.
     */
    private void closeIdleSocket() {
        main.removeCallbacks(idleSocketClose);
        long grace = powerContext == null
                ? (uiActive ? 750L : 0L)
                : RiderPowerPolicy.socketIdleGrace(
                        AutomaticPowerSaver.effective(powerContext), uiActive,
                        RiderModeSettings.active(powerContext));
        if (!connected || grace <= 0L) stopSocket(); else {
            main.postDelayed(idleSocketClose, grace);
        }
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutTask != null) main.removeCallbacks(connectTimeoutTask);
        connectTimeoutTask = null;
    }

    private void cancelRetry() {
        if (retryTask != null) main.removeCallbacks(retryTask);
        retryTask = null;
    }

    /**
     * How long a shared watch stays cached after its last listener leaves: 60 s without a power
     * context, otherwise a value the power policy picks from the saver state and thermal severity.
     */
    private long idleSnapshotDelay() {
        return powerContext == null ? PROFILE_PREVIEW_MS
                : RiderPowerPolicy.idleSnapshotDelay(
                        AutomaticPowerSaver.effective(powerContext), RiderThermal.severe());
    }

    /**
     * Stores the application context on every call, but registers the network callback only once.
     * Registration errors, such as a SecurityException when the network-state permission is
     * missing, are swallowed and leave networkAvailable at true.
     */
    void observeConnectivity(Context context) {
        powerContext = context.getApplicationContext();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null || observingConnectivity) return;
        try {
            manager.registerDefaultNetworkCallback(
                    new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network network) {
                            updateConnectivity(manager);
                        }

                        @Override public void onLost(Network network) {
                            updateConnectivity(manager);
                        }
                    });
            observingConnectivity = true;
            // Applies the current state at once instead of waiting for the first callback.
            updateConnectivity(manager);
        } catch (SecurityException | IllegalStateException ignored) {
        }
    }

    /**
     * Network callbacks arrive off the main thread, so the work is posted to main. Both gain and
     * loss are judged from getActiveNetwork, not from the callback's own Network. Example: Wi-Fi A
     * replaced by mobile B gives switched true, so the old socket is stopped, the backoff base
     * resets to 500 ms and a new socket starts; losing all networks only stops the socket.
     */
    private void updateConnectivity(ConnectivityManager manager) {
        main.post(() -> {
            Network current = manager.getActiveNetwork();
            boolean available = current != null;
            // An unchanged availability and network identity means there is nothing to do, so
            // repeated callbacks for one network cost nothing.
            if (available == networkAvailable
                    && Objects.equals(activeNetwork, current)) return;
            boolean switched = activeNetwork != null && available
                    && !activeNetwork.equals(current);
            activeNetwork = current;
            networkAvailable = available;
            if (available) {
                // A socket opened over the previous network is dropped instead of being left to
                // fail on its own.
                if (switched) stopSocket();
                reconnectDelay = 500;
                startSocket();
            } else {
                stopSocket();
            }
        });
    }

    /**
     * Called by the auth listener and by main-thread code. When the uid differs from the one the
     * caches belong to, everything tied to the old account is discarded: the socket, queued expiry
     * timers, every watch, the profile caches and the other app caches. The same uid is a no-op,
     * so listen and displayProfile can call it on every use.
     */
    private void useAccount(String uid) {
        if (Objects.equals(accountUid, uid)) return;
        accountUid = uid;
        stopSocket();
        // Expiry timers are cancelled before the maps are cleared, so none stays queued for a
        // watch that is gone.
        for (Watch watch : watches.values()) main.removeCallbacks(watch.expire);
        watches.clear();
        screenWatches.clear();
        profilePreviews.evictAll();
        profileReads.clear();
        RiderInbox.clearCaches();
        RiderAvatarThumbnails.clear();
    }

    /**
     * Holder idiom: the instance is built lazily on the first call, and class initialisation makes
     * that happen exactly once.
     */
    public static OracleDatabase getInstance() {
        return Instance.DATABASE;
    }

    private static final class Instance {
        static final OracleDatabase DATABASE = new OracleDatabase();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Builds a JSONObject from alternating key and value arguments; keys must be Strings. A Java
     * null is turned into JSONObject.NULL so the key is still sent. Example: object("path", "a/b",
     * "limit", null) gives {"path":"a/b","limit":null}. A JSON failure becomes an unchecked
     * IllegalArgumentException.
     */
    private static JSONObject object(Object... values) {
        JSONObject output = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                output.put((String) values[i], values[i + 1] == null
                        ? JSONObject.NULL : values[i + 1]);
            }
            return output;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Keeps argument order and turns null into JSONObject.NULL, so every position is kept.
     */
    private static JSONArray tuple(Object... values) {
        JSONArray output = new JSONArray();
        for (Object value : values) output.put(value == null ? JSONObject.NULL : value);
        return output;
    }

    /**
     * Turns a value into a two-element tagged array: ["v", x] for null, strings, booleans and
     * numbers, ["t", epoch millis] for Timestamp and Date, ["b", base64] for Blob, ["m", {...}]
     * for maps and ["a", [...]] for lists, recursing into values and items. A FieldValue becomes
     * [operation, null]. Example: {"n": 1, "tags": ["x"]} encodes as ["m", {"n": ["v", 1], "tags":
     * ["a", [["v", "x"]]]}]. Any other type throws IllegalArgumentException.
     */
    private static Object encode(Object value) {
        if (value instanceof FieldValue) {
            return tuple(((FieldValue) value).operation, null);
        }
        // Only millisecond precision is kept, and decode always returns a Timestamp, so a Date
        // written here reads back as a Timestamp.
        if (value instanceof Timestamp) {
            return tuple("t", ((Timestamp) value).toDate().getTime());
        }
        if (value instanceof Date) {
            return tuple("t", ((Date) value).getTime());
        }
        if (value instanceof Blob) {
            return tuple("b", Base64.encodeToString(
                    ((Blob) value).bytes, Base64.NO_WRAP));
        }
        if (value instanceof Map) {
            JSONObject output = new JSONObject();
            try {
                for (Map.Entry<?, ?> entry :
                        ((Map<?, ?>) value).entrySet()) {
                    // Keys are cast to String; a map with non-String keys fails with
                    // ClassCastException.
                    output.put((String) entry.getKey(), encode(entry.getValue()));
                }
                return tuple("m", output);
            } catch (JSONException error) {
                throw new IllegalArgumentException(error);
            }
        }
        if (value instanceof List) {
            JSONArray output = new JSONArray();
            for (Object item : (List<?>) value) output.put(encode(item));
            return tuple("a", output);
        }
        if (value == null || value instanceof String
                || value instanceof Boolean || value instanceof Number) {
            return tuple("v", value);
        }
        throw new IllegalArgumentException("Unsupported Oracle field");
    }

    /**
     * A document body must decode to a map; any other tag is rejected as an invalid body.
     */
    private static Map<String, Object> decodeMap(JSONArray value)
            throws JSONException {
        Object decoded = decode(value);
        if (!(decoded instanceof Map)) {
            throw new JSONException("Invalid document body");
        }
        return (Map<String, Object>) decoded;
    }

    /**
     * The inverse of encode, chosen by the tag in slot 0. Maps keep the server's key order in a
     * LinkedHashMap. A "v" holding JSON null becomes Java null; other "v" values come back as
     * org.json types, so a number may arrive as Integer, Long or Double depending on its text. Any
     * tag outside m, a, t, b and v, including FieldValue operations, throws.
     */
    private static Object decode(JSONArray tuple) throws JSONException {
        switch (tuple.getString(0)) {
            case "m": {
                JSONObject value = tuple.getJSONObject(1);
                Map<String, Object> output = new LinkedHashMap<>();
                Iterator<String> names = value.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    output.put(name, decode(value.getJSONArray(name)));
                }
                return output;
            }
            case "a": {
                JSONArray value = tuple.getJSONArray(1);
                List<Object> output = new ArrayList<>();
                for (int i = 0; i < value.length(); i++) {
                    output.add(decode(value.getJSONArray(i)));
                }
                return output;
            }
            case "t":
                return new Timestamp(new Date(tuple.getLong(1)));
            case "b":
                // Base64.DEFAULT decoding also reads the NO_WRAP text that encode produces.
                return Blob.fromBytes(Base64.decode(
                        tuple.getString(1), Base64.DEFAULT));
            case "v":
                return tuple.isNull(1) ? null : tuple.get(1);
            default:
                throw new JSONException("Unknown field type");
        }
    }

    /**
     * Performs one blocking POST to BASE/operation and returns the parsed reply, so it must run
     * off the main thread. The given uid must be the signed-in user before the request, after
     * fetching the token and before the reply is parsed; otherwise a 401 PERMISSION_DENIED is
     * thrown, so a reply is not returned when the account changed during the call. The first
     * attempt uses the cached ID token, and a 401 reply triggers exactly one retry with a freshly
     * fetched token.
     */
    private JSONObject execute(String operation, JSONObject body, String uid)
            throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || !user.getUid().equals(uid)) {
            throw OracleException.forStatus(401);
        }
        for (int attempt = 0; attempt < 2; attempt++) {
            // getIdToken(true) on the second attempt forces a new token; the wait is capped at 15
            // seconds, after which Tasks.await throws TimeoutException.
            String token = Tasks.await(user.getIdToken(attempt > 0),
                    15, TimeUnit.SECONDS).getToken();
            if (token == null || !user.getUid().equals(FirebaseAuth.getInstance().getUid())) {
                throw OracleException.forStatus(401);
            }
            Request request = new Request.Builder()
                    .url(BASE + "/" + operation)
                    .header("Authorization", RiderSecurity.bearer(token))
                    .post(RequestBody.create(body.toString(), JSON)).build();
            Call call = client.newCall(request);
            // Limits the whole call, including reading the body, to 35 seconds.
            call.timeout().timeout(35, TimeUnit.SECONDS);
            try (Response response = call.execute()) {
                if (response.code() == 401 && attempt == 0) continue;
                if (!response.isSuccessful()) {
                    // A 403 whose JSON error is one of the four RIDER_PENALTY codes is thrown with
                    // that code as its message, so callers can tell a penalty from a plain denial.
                    // A body that is not JSON falls through to the generic 403 mapping.
                    if (response.code() == 403 && response.body() != null) {
                        try {
                            String error = new JSONObject(response.body().string())
                                    .optString("error");
                            if (error.matches("RIDER_PENALTY:(account|message|room|call)")) {
                                throw new OracleException(error,
                                        OracleException.Code.PERMISSION_DENIED);
                            }
                        } catch (JSONException ignored) {}
                    }
                    throw OracleException.forStatus(response.code());
                }
                if (response.body() == null) {
                    throw new IOException(RiderLanguage.t("Oracle yanıtı boş."));
                }
                if (!user.getUid().equals(FirebaseAuth.getInstance().getUid())) {
                    throw OracleException.forStatus(401);
                }
                return new JSONObject(response.body().string());
            }
        }
        throw OracleException.forStatus(401);
    }

    /**
     * A null record means the document is absent: the snapshot then uses the requested path and
     * has no data, so exists() is false. A present record supplies its own path, body and version
     * string.
     */
    private DocumentSnapshot snapshot(String path, JSONObject record)
            throws JSONException {
        if (record == null) return new DocumentSnapshot(document(path), null, null);
        return new DocumentSnapshot(document(record.getString("path")),
                decodeMap(record.getJSONArray("body")), record.getString("version"));
    }

    private List<DocumentSnapshot> snapshots(JSONArray records) throws JSONException {
        List<DocumentSnapshot> output = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            // getJSONObject never returns null here, so the empty path argument is never used.
            output.add(snapshot("", records.getJSONObject(i)));
        }
        return output;
    }

    /**
     * Commits the encoded writes in one request on a worker thread. The uid is captured at call
     * time and checked again on the worker, so writes queued before an account switch are refused
     * instead of being sent as the new user. After success, and only if that uid still owns the
     * caches, the cached preview and pending read of every written publicProfiles path are
     * dropped, so the next getForDisplay fetches fresh data. The continuation runs on the main
     * thread, where those caches are kept.
     */
    private Task<Void> sendWrites(JSONArray writes) {
        final String uid = FirebaseAuth.getInstance().getUid();
        return Tasks.call(workers, () -> {
            if (uid == null || !uid.equals(FirebaseAuth.getInstance().getUid())) {
                throw OracleException.forStatus(401);
            }
            execute("commit", object("writes", writes), uid);
            return null;
        }).onSuccessTask(ignored -> {
            if (uid.equals(accountUid)) {
                for (int i = 0; i < writes.length(); i++) {
                    String path = writes.getJSONObject(i).getString("path");
                    if (path.startsWith("publicProfiles/")) {
                        profilePreviews.remove(path);
                        profileReads.remove(path);
                    }
                }
            }
            return Tasks.forResult(null);
        });
    }

    /**
     * Runs the callback on a worker thread, then commits its buffered writes together with the
     * version of each document it read; a callback with no writes sends nothing. Only ABORTED
     * (HTTP 409) causes a rerun with a new Transaction, after (attempt+1)*50 ms plus 0 to 99 ms of
     * jitter, so about 50 to 149, 100 to 199 and 150 to 249 ms. The fourth ABORTED and every other
     * error are thrown, so the callback may run up to four times and must tolerate that.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> callback) {
        final String uid = FirebaseAuth.getInstance().getUid();
        return Tasks.call(workers, () -> {
            for (int attempt = 0; attempt < 4; attempt++) {
                if (uid == null || !uid.equals(FirebaseAuth.getInstance().getUid())) {
                    throw OracleException.forStatus(401);
                }
                Transaction transaction = new Transaction(this, uid);
                T result;
                try {
                    result = callback.apply(transaction);
                } catch (IllegalStateException refused) {
                    // A refusal thrown by the callback arrives as the cause of the failure.
                    throw new RuntimeException(refused.getMessage(), refused);
                }
                try {
                    if (transaction.writes.length() > 0) {
                        execute("commit", object("writes", transaction.writes,
                                "versions", transaction.versions), uid);
                    }
                    return result;
                } catch (OracleException error) {
                    if (error.getCode() != OracleException.Code.ABORTED
                            || attempt == 3) throw error;
                    Thread.sleep((attempt + 1) * 50L + RANDOM.nextInt(100));
                }
            }
            throw OracleException.forStatus(409);
        });
    }

    /**
     * Parses one socket message for the watch named by "key". A "status" field marks a failure; a
     * "records" array is a query result; otherwise "record" is a single document, and an absent or
     * null record means the document does not exist.
     */
    private Frame decodeFrame(String value) throws JSONException {
        JSONObject frame = new JSONObject(value);
        String key = frame.getString("key");
        if (frame.has("status")) {
            return new Frame(key, frame.getInt("status"), null, null);
        }
        if (frame.has("records")) {
            return new Frame(key, 0, null,
                    snapshots(frame.getJSONArray("records")));
        }
        JSONObject record = frame.optJSONObject("record");
        return new Frame(key, 0, record == null ? null : snapshot("", record), null);
    }

    /**
     * Returns the sharing key for a subscription, or null when it needs a private watch. Document
     * reads are shared only for users/<uid>, profileCovers/<uid>, publicProfiles, riderStatuses
     * and direct-message read states, keyed "get <path>". Queries are shared for unfiltered
     * message lists with a limit of at least 1, and for a fixed set of list paths whatever their
     * filters, keyed by the whole request JSON. Example: two listeners on rooms/r1/messages, limit
     * 50, no filters, produce the same key and share one watch.
     */
    private static String screenWatchKey(String uid, Subscription listener) {
        JSONObject body = listener.body;
        String path = body.optString("path");
        if ("get".equals(listener.type)) {
            boolean reusable = path.equals("users/" + uid)
                    || path.equals("profileCovers/" + uid)
                    || path.matches("(?:publicProfiles|riderStatuses)/[^/]+")
                    || path.matches("directMessages/[^/]+/readStates/[^/]+");
            return reusable ? "get " + path : null;
        }
        JSONArray filters = body.optJSONArray("filters");
        boolean recentMessages = body.optInt("limit") >= 1
                && (filters == null || filters.length() == 0)
                && (path.equals("globalMessages")
                || path.matches("(directMessages|rooms|socialGroups)/[^/]+/messages"));
        boolean listQuery = recentMessages || path.equals("friendships")
                || path.equals("socialGroups") || path.equals("rooms")
                || path.equals("users/" + uid + "/joinedRooms")
                || path.matches("friendPresence/[^/]+/sessions")
                || path.matches("(globalMessages/[^/]+|(?:directMessages|socialGroups)/[^/]+/messages/[^/]+)/reactions");
        return listQuery ? "query " + body : null;
    }

    /**
     * Returns a handle at once; the bookkeeping is posted to the main thread and is skipped if the
     * handle was already removed or the signed-in user changed in between. A shareable
     * subscription joins any existing watch and, if eligible, receives that watch's last
     * successful frame before any new server update. A new or revived watch is sent to the server
     * when the socket is up; otherwise a socket is started when some listener needs one.
     */
    private ListenerRegistration listen(Subscription subscription) {
        final String uid = FirebaseAuth.getInstance().getUid();
        main.post(() -> {
            if (subscription.cancelled || uid == null
                    || !uid.equals(FirebaseAuth.getInstance().getUid())) {
                return;
            }
            useAccount(uid);
            String screenKey = subscription.service ? null
                    : screenWatchKey(uid, subscription);
            Watch watch = screenKey == null ? null : screenWatches.get(screenKey);
            boolean created = watch == null;
            if (created) {
                watch = new Watch(screenKey, subscription);
                watches.put(watch.key, watch);
                if (screenKey != null) screenWatches.put(screenKey, watch);
            }
            // A cached idle watch that gains a listener must no longer expire.
            main.removeCallbacks(watch.expire);
            subscription.watch = watch;
            watch.listeners.add(subscription);
            if (eligible(subscription) && watch.latest != null) {
                watch.latest.deliver(subscription);
            }
            // This watch now needs the socket, so a pending idle close is cancelled.
            if (needed(watch)) main.removeCallbacks(idleSocketClose);
            if (connected) syncWatch(watch);
            else if (needed(watch)) startSocket();
        });
        // Removal marks the subscription cancelled at once, from any thread, so no further frames
        // reach it, then detaches it on the main thread. The map check skips watches already
        // dropped by an account switch or a trim.
        return () -> {
            subscription.cancelled = true;
            main.post(() -> {
                Watch watch = subscription.watch;
                subscription.watch = null;
                if (watch == null || watches.get(watch.key) != watch) return;
                watch.listeners.remove(subscription);
                if (!watch.listeners.isEmpty()) return;
                // Private watches, every watch while the UI is inactive, and every watch in ultra
                // power saving are dropped as soon as their last listener leaves. Otherwise the
                // watch is kept with its latest frame: syncWatch ends its server subscription, the
                // socket may close after a grace period, and the watch expires after
                // idleSnapshotDelay unless a listener returns.
                if (watch.reuseKey == null || !uiActive
                        || (powerContext != null
                        && AutomaticPowerSaver.ultra(powerContext))) {
                    removeWatch(watch);
                    return;
                }
                if (connected) syncWatch(watch);
                if (!hasNeededWatches()) closeIdleSocket();
                main.postDelayed(watch.expire, idleSnapshotDelay());
                // Counts listener-less shared watches; screenWatches iterates in insertion order,
                // so the first one found is the oldest created. With the cap of 40, a 41st idle
                // watch evicts that oldest one.
                Watch oldest = null;
                int idle = 0;
                for (Watch candidate : screenWatches.values()) {
                    if (!candidate.listeners.isEmpty()) continue;
                    if (oldest == null) oldest = candidate;
                    idle++;
                }
                if (idle > MAX_IDLE_WATCHES) removeWatch(oldest);
            });
        };
    }

    /**
     * A second removal of the same watch does nothing. The server is told only when the watch is
     * subscribed on the current socket, and the socket closes once nothing else needs it.
     */
    private void removeWatch(Watch watch) {
        if (watches.remove(watch.key) == null) return;
        if (watch.reuseKey != null) screenWatches.remove(watch.reuseKey);
        main.removeCallbacks(watch.expire);
        if (connected && watch.subscribed) {
            socket.send(object("action", "remove", "key", watch.key).toString());
        }
        if (!hasNeededWatches()) closeIdleSocket();
    }

    /**
     * Drops every watch without listeners, including cached idle ones; watches that still have
     * listeners stay, even if none of them is eligible now.
     */
    void trimIdleScreenWatches() {
        main.post(() -> {
            for (Watch watch : new ArrayList<>(watches.values())) {
                if (watch.listeners.isEmpty()) removeWatch(watch);
            }
            if (!hasNeededWatches()) closeIdleSocket();
        });
    }

    /**
     * Going inactive drops idle cached watches and lets syncWatch unsubscribe watches that have
     * only non-service listeners; going active subscribes them again. The socket then starts or
     * stops to match whether any watch is still needed. Setting the current state again does
     * nothing.
     */
    void setUiActive(boolean active) {
        main.post(() -> {
            if (uiActive == active) return;
            uiActive = active;
            for (Watch watch : new ArrayList<>(watches.values())) {
                if (!active && watch.listeners.isEmpty()) removeWatch(watch);
                else if (connected) syncWatch(watch);
            }
            if (hasNeededWatches()) startSocket(); else stopSocket();
        });
    }

    /**
     * Returns {needed watches, unneeded watches, total listeners}. The maps are changed on the
     * main thread, so any other caller gets {-1, -1, -1} instead of reading them.
     */
    int[] powerWatchSnapshot() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return new int[]{-1, -1, -1};
        }
        int live = 0;
        int idle = 0;
        int listeners = 0;
        for (Watch watch : watches.values()) {
            if (needed(watch)) live++;
            else idle++;
            listeners += watch.listeners.size();
        }
        return new int[]{live, idle, listeners};
    }

    /**
     * A non-service listener counts only while the UI is active; a service listener counts
     * whenever it is not cancelled.
     */
    private boolean eligible(Subscription listener) {
        return !listener.cancelled && (uiActive || listener.service);
    }

    private boolean needed(Watch watch) {
        for (Subscription listener : watch.listeners) if (eligible(listener)) return true;
        return false;
    }

    private boolean hasNeededWatches() {
        for (Watch watch : watches.values()) if (needed(watch)) return true;
        return false;
    }

    /**
     * Brings the server subscription in line with need and sends listen or remove only when that
     * flips, so repeated calls cost nothing. Callers check connected first, because socket is null
     * while disconnected.
     */
    private void syncWatch(Watch watch) {
        boolean wanted = needed(watch);
        if (watch.subscribed == wanted) return;
        watch.subscribed = wanted;
        if (wanted) {
            socket.send(object("action", "listen", "key", watch.key,
                    "type", watch.type, "body", watch.body).toString());
        } else {
            socket.send(object("action", "remove", "key", watch.key).toString());
        }
    }

    /**
     * Serves public-profile reads for display from a 60-second cache keyed by path, timed on the
     * elapsed-realtime clock so wall-clock changes do not affect it. On a miss, a read already in
     * flight is returned as the same Task; otherwise one server read is started and registered.
     * Runs on the main thread as a continuation from getForDisplay.
     */
    private Task<DocumentSnapshot> displayProfile(DocumentReference reference, String uid) {
        if (uid == null || !uid.equals(FirebaseAuth.getInstance().getUid())) {
            return Tasks.forException(OracleException.forStatus(401));
        }
        useAccount(uid);
        String path = reference.path;
        ProfilePreview preview = profilePreviews.get(path);
        if (preview != null
                && SystemClock.elapsedRealtime() - preview.recordedAt
                < PROFILE_PREVIEW_MS) {
            return Tasks.forResult(preview.document);
        }
        Task<DocumentSnapshot> pending = profileReads.get(path);
        if (pending != null) return pending;
        Task<DocumentSnapshot> load = reference.get(Source.SERVER);
        profileReads.put(path, load);
        // The result is stored only if the account is unchanged and this load is still the
        // registered one; remove(path, load) returns false after a write or account switch cleared
        // it, so stale data is not stored. A failure or missing document is not cached and removes
        // any older preview.
        load.addOnCompleteListener(finished -> {
            if (!uid.equals(accountUid)
                    || !uid.equals(FirebaseAuth.getInstance().getUid())
                    || !profileReads.remove(path, load)) {
                return;
            }
            if (finished.isSuccessful() && finished.getResult().exists()) {
                profilePreviews.put(path,
                        new ProfilePreview(finished.getResult()));
            } else {
                profilePreviews.remove(path);
            }
        });
        return load;
    }

    /**
     * Bumping generation makes every callback of the current connection ignore itself. Watches
     * lose their subscribed flag but stay registered, so the next onOpen sends them again. Any
     * pending grace close, connect timeout and retry are cancelled.
     */
    private void stopSocket() {
        main.removeCallbacks(idleSocketClose);
        cancelConnectTimeout();
        cancelRetry();
        generation++;
        retryScheduled = false;
        connected = false;
        connecting = false;
        for (Watch watch : watches.values()) watch.subscribed = false;
        if (socket != null) socket.cancel();
        socket = null;
    }

    /**
     * Handles a failed, timed-out or closed connection numbered sequence; an old sequence or an
     * already scheduled retry makes it a no-op. Listener-less cached watches are dropped, since
     * their server subscriptions are gone.
     */
    private void reconnect(int sequence) {
        if (sequence != generation || retryScheduled) return;
        cancelConnectTimeout();
        main.removeCallbacks(idleSocketClose);
        connecting = false;
        connected = false;
        if (socket != null) socket.cancel();
        socket = null;
        for (Watch watch : new ArrayList<>(watches.values())) {
            watch.subscribed = false;
            if (watch.listeners.isEmpty()) removeWatch(watch);
        }
        // Checked again because removeWatch can reach stopSocket, which bumps generation; a retry
        // is scheduled only if the network is up and a watch is still needed.
        if (sequence != generation || !networkAvailable || !hasNeededWatches()) return;
        retryScheduled = true;
        // Half the base plus a random part of up to half again, but at least 250 ms. Example: base
        // 500 waits 250 to 500 ms and the base becomes 1000; base 1000 waits 500 to 1000 ms; once
        // the base reaches 30000, waits are 15 to 30 s.
        int delay = Math.max(250, reconnectDelay / 2
                + RANDOM.nextInt(reconnectDelay / 2 + 1));
        reconnectDelay = Math.min(30000, reconnectDelay * 2);
        // The retry clears retryScheduled before calling startSocket, which would refuse
        // otherwise; a stop in between bumps generation and leaves the retry inert.
        retryTask = () -> { retryTask = null; if (sequence == generation) { retryScheduled = false; startSocket(); } };
        main.postDelayed(retryTask, delay);
    }

    /**
     * Opens a socket only when the network is up, nothing is open, opening or waiting to retry,
     * some watch is needed and a user is signed in. The 20-second timeout covers the token fetch
     * only; it is cancelled once the request is built, after which the client's connect timeout
     * and onFailure handle a stuck connection.
     */
    private void startSocket() {
        if (!networkAvailable || connected || connecting || retryScheduled || !hasNeededWatches()) return;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;
        int sequence = ++generation;
        connecting = true;
        connectTimeoutTask = () -> {
            connectTimeoutTask = null;
            if (sequence == generation && connecting && socket == null) {
                reconnect(sequence);
            }
        };
        main.postDelayed(connectTimeoutTask, 20_000L);
        user.getIdToken(false).addOnCompleteListener(task -> {
            // Ignores a token that arrives after a stop, a restart or an account switch.
            if (sequence != generation || !connecting
                    || !user.getUid().equals(FirebaseAuth.getInstance().getUid())) return;
            if (!task.isSuccessful() || task.getResult().getToken() == null) {
                reconnect(sequence);
                return;
            }
            Request request = new Request.Builder()
                    .url((BASE + "/ws").replace("https:", "wss:"))
                    .header("Authorization", RiderSecurity.bearer(task.getResult().getToken())).build();
            cancelConnectTimeout();
            socket = client.newWebSocket(request, new WebSocketListener() {
                @Override public void onOpen(WebSocket ws, Response response) {
                    main.post(() -> {
                        // A socket from an old generation that opens anyway is cancelled, so two
                        // sockets never stay open together. On a current open the backoff resets
                        // and each watch is synced, which sends listen for every needed one.
                        if (sequence != generation || socket != ws) { ws.cancel(); return; }
                        connected = true; connecting = false; reconnectDelay = 500;
                        watches.values().forEach(OracleDatabase.this::syncWatch);
                    });
                }

                // Parsing happens on the socket's reader thread; only delivery is posted. Frames
                // for a watch that is gone or no longer subscribed are dropped, which covers
                // frames already in flight when a remove was sent.
                @Override public void onMessage(WebSocket ws, String text) {
                    try {
                        Frame frame = decodeFrame(text);
                        main.post(() -> {
                            if (sequence != generation || socket != ws) return;
                            Watch watch = watches.get(frame.key);
                            if (watch == null || !watch.subscribed) return;
                            if (watch.reuseKey != null) {
                                // Only shared watches keep the latest frame, for replay to
                                // listeners that join later; a failure frame clears it so that an
                                // outdated success is not replayed.
                                watch.latest = frame.status == 0 ? frame : null;
                            }
                            for (Subscription listener :
                                    new ArrayList<>(watch.listeners)) {
                                if (eligible(listener)) frame.deliver(listener);
                            }
                        });
                    } catch (JSONException error) {
                        Log.w("RiderOracle", "Invalid realtime response", error);
                    }
                }

                // Failures and closes, including those caused by cancel in stopSocket, all go to
                // reconnect, which ignores them once the generation has moved on.
                @Override public void onFailure(WebSocket ws, Throwable error, Response response) {
                    main.post(() -> reconnect(sequence));
                }

                @Override public void onClosing(WebSocket ws, int code, String reason) {
                    // Replies to the server's close with the same code and reason, completing the
                    // close handshake so that onClosed follows.
                    ws.close(code, reason);
                }

                @Override public void onClosed(WebSocket ws, int code, String reason) {
                    main.post(() -> reconnect(sequence));
                }
            });
        });
    }

    /**
     * Immutable bytes: construction and toBytes both copy the array, so callers cannot change the
     * stored contents.
     */
    public static final class Blob {
        private final byte[] bytes;
        private Blob(byte[] bytes) { this.bytes = bytes.clone(); }
        public static Blob fromBytes(byte[] value) { return new Blob(value); }
        public byte[] toBytes() { return bytes.clone(); }
    }

    /**
     * encode sends it as [operation, null]; serverTimestamp uses the operation "now".
     */
    public static final class FieldValue {
        private final String operation;
        private FieldValue(String operation) { this.operation = operation; }
        public static FieldValue serverTimestamp() { return new FieldValue("now"); }
    }

    /**
     * Carries no settings; passing any instance makes set send a "merge" write.
     */
    public static final class SetOptions {
        private SetOptions() {}
        public static SetOptions merge() { return new SetOptions(); }
    }

    public enum Source { SERVER, DEFAULT }
    public enum MetadataChanges { INCLUDE, EXCLUDE }

    public interface ListenerRegistration { void remove(); }
    public interface EventListener<T> { void onEvent(T value, OracleException error); }

    public static final class FieldPath { private FieldPath() {} public static String documentId() { return "__name__"; } }

    /**
     * forStatus maps HTTP statuses to codes: 401 and 403 to PERMISSION_DENIED, 404 to NOT_FOUND,
     * 409 to ABORTED and any other to UNAVAILABLE; runTransaction reruns only on ABORTED.
     */
    public static final class OracleException extends Exception {
        public enum Code { PERMISSION_DENIED, NOT_FOUND, ALREADY_EXISTS, ABORTED, UNAVAILABLE }
        private final Code code;
        public OracleException(String message, Code code) { super(message); this.code = code; }
        public Code getCode() { return code; }
        static OracleException forStatus(int status) {
            if (status == 401 || status == 403) return new OracleException("Bu işleme erişim yetkin yok.", Code.PERMISSION_DENIED);
            if (status == 404) return new OracleException("Kayıt bulunamadı.", Code.NOT_FOUND);
            if (status == 409) return new OracleException("Veri değişti, tekrar dene.", Code.ABORTED);
            return new OracleException("RiderChat sunucusuna erişilemedi.", Code.UNAVAILABLE);
        }
    }

    public static final class CollectionReference extends Query {
        CollectionReference(OracleDatabase database, String path) { super(database, path); }
        public DocumentReference getParent() {
            // A top-level collection such as "rooms" has no slash and so no parent document, and
            // null is returned; "rooms/r1/messages" gives rooms/r1.
            int index = path.lastIndexOf('/');
            return index < 0 ? null : database.document(path.substring(0, index));
        }
        public DocumentReference document(String id) { return database.document(path + "/" + id); }
        /**
         * The id is 20 characters drawn with SecureRandom from 62 letters and digits, about 119
         * bits, so collisions are negligible.
         */
        public DocumentReference document() {
            StringBuilder id = new StringBuilder(20);
            for (int i = 0; i < 20; i++) id.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            return document(id.toString());
        }
        /**
         * Writes with a plain set and yields the reference only after the commit succeeds.
         */
        public Task<DocumentReference> add(Map<String, ?> data) {
            DocumentReference reference = document();
            return reference.set(data).onSuccessTask(ignored -> Tasks.forResult(reference));
        }
    }

    /**
     * Immutable query description: each builder call copies the filter or ordering list and
     * returns a new Query, so one base query can be extended in several ways without interference.
     */
    public static class Query {
        final OracleDatabase database;
        final String path;
        private final List<JSONArray> filters;
        private final List<JSONArray> ordering;
        private final Integer limit;
        private final DocumentSnapshot after;

        Query(OracleDatabase database, String path) {
            this(database, path, Collections.emptyList(), Collections.<JSONArray>emptyList(), null, null);
        }

        private Query(OracleDatabase database, String path, List<JSONArray> filters,
                List<JSONArray> ordering, Integer limit, DocumentSnapshot after) {
            this.database = database; this.path = path; this.filters = filters; this.ordering = ordering; this.limit = limit; this.after = after;
        }

        public Query whereEqualTo(String field, Object value) { return filter(field, "==", value); }
        public Query whereGreaterThan(String field, Object value) { return filter(field, ">", value); }
        public Query whereGreaterThanOrEqualTo(String field, Object value) { return filter(field, ">=", value); }
        public Query whereArrayContains(String field, Object value) { return filter(field, "array-contains", value); }
        public Query whereIn(String field, List<?> values) { return filter(field, "in", values); }

        private Query filter(String field, String operator, Object value) {
            List<JSONArray> next = new ArrayList<>(filters);
            // The value is encoded when the filter is added, so later changes to a passed map or
            // list are not seen.
            next.add(tuple(field, operator, encode(value)));
            return new Query(database, path, next, ordering, limit, after);
        }

        public Query orderBy(String field) { return orderBy(field, Direction.ASCENDING); }
        public Query orderBy(String field, Direction direction) {
            List<JSONArray> next = new ArrayList<>(ordering);
            next.add(tuple(field, direction == Direction.ASCENDING ? "asc" : "desc"));
            return new Query(database, path, filters, next, limit, after);
        }

        public Query limit(long count) {
            return new Query(database, path, filters, ordering, (int) count, after);
        }

        public Query startAfter(DocumentSnapshot snapshot) {
            return new Query(database, path, filters, ordering, limit, snapshot);
        }

        /**
         * Serializes path, filters and ordering, then limit and after when set, in that order.
         * This JSON text is also the sharing key in screenWatchKey, so queries built the same way
         * share a watch. The cursor sends the snapshot's path and its full encoded data.
         */
        private JSONObject body() {
            JSONObject body = object("path", path, "filters", new JSONArray(filters),
                    "ordering", new JSONArray(ordering));
            try {
                if (limit != null) body.put("limit", limit);
                if (after != null) body.put("after", object("path", after.reference.path,
                        "body", encode(after.data)));
                return body;
            } catch (JSONException error) { throw new IllegalArgumentException(error); }
        }

        public Task<QuerySnapshot> get() { return get(Source.SERVER); }
        public Task<QuerySnapshot> get(Source source) {
            final String uid = FirebaseAuth.getInstance().getUid();
            // Runs one blocking query request on the worker pool; with an empty previous list,
            // every document is reported as ADDED.
            return Tasks.call(database.workers, () -> {
                JSONObject value = database.execute("query", body(), uid);
                return new QuerySnapshot(database.snapshots(
                        value.getJSONArray("records")), Collections.<DocumentSnapshot>emptyList());
            });
        }

        public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
            return addSnapshotListener(MetadataChanges.INCLUDE, listener);
        }

        public ListenerRegistration addSnapshotListener(MetadataChanges changes,
                EventListener<QuerySnapshot> listener) {
            return addListener(false, listener);
        }

        public ListenerRegistration addServiceSnapshotListener(EventListener<QuerySnapshot> listener) {
            return addListener(true, listener);
        }

        private ListenerRegistration addListener(boolean service,
                EventListener<QuerySnapshot> listener) {
            // Each subscription remembers the documents of its last delivery, so
            // getDocumentChanges reports the difference from that; the first delivery, including a
            // replayed cached frame, lists every document as ADDED.
            return database.listen(new Subscription("query", body(), service) {
                private List<DocumentSnapshot> previous = Collections.emptyList();
                @Override void snapshot(Frame frame) {
                    List<DocumentSnapshot> documents = frame.documents;
                    QuerySnapshot snapshot = new QuerySnapshot(documents, previous);
                    previous = documents; listener.onEvent(snapshot, null);
                }
                @Override void failure(OracleException error) { listener.onEvent(null, error); }
            });
        }

        public enum Direction { ASCENDING, DESCENDING }
    }

    /**
     * One server subscription, shared by every listener whose request maps to the same reuseKey
     * (null for a private watch). type and body come from the first listener. subscribed tells
     * whether listen has been sent on the current socket; latest keeps the last successful frame
     * of a shared watch.
     */
    private final class Watch {
        final String key = Long.toString(++nextKey);
        final String reuseKey;
        final String type;
        final JSONObject body;
        final List<Subscription> listeners = new ArrayList<>();
        /**
         * Removes the watch only if no listener has returned; it is queued when the last listener
         * leaves and cancelled when one joins.
         */
        final Runnable expire = () -> { if (listeners.isEmpty()) removeWatch(this); };
        Frame latest;
        boolean subscribed;

        Watch(String reuseKey, Subscription listener) {
            this.reuseKey = reuseKey;
            this.type = listener.type;
            this.body = listener.body;
        }
    }

    /**
     * A snapshot with the elapsed-realtime moment it was stored, used by the 60-second freshness
     * check.
     */
    private static final class ProfilePreview {
        final DocumentSnapshot document;
        final long recordedAt = SystemClock.elapsedRealtime();
        ProfilePreview(DocumentSnapshot document) { this.document = document; }
    }

    /**
     * cancelled is volatile because remove() sets it on the caller's thread while the main thread
     * reads it; watch is set and cleared only in main-thread code.
     */
    private abstract static class Subscription {
        final String type;
        final JSONObject body;
        final boolean service;
        volatile boolean cancelled;
        Watch watch;
        Subscription(String type, JSONObject body, boolean service) {
            this.type = type; this.body = body; this.service = service;
        }
        abstract void snapshot(Frame frame);
        abstract void failure(OracleException error);
    }

    /**
     * A decoded socket message: a nonzero status is a failure; otherwise document is used by
     * document watches, possibly null for a missing one, and documents by query watches.
     */
    private static final class Frame {
        final String key;
        final int status;
        final DocumentSnapshot document;
        final List<DocumentSnapshot> documents;
        Frame(String key, int status, DocumentSnapshot document, List<DocumentSnapshot> documents) {
            this.key = key; this.status = status; this.document = document; this.documents = documents;
        }
        void deliver(Subscription listener) {
            // A failure is converted through forStatus, so a status of 404 reaches the listener as
            // NOT_FOUND.
            if (status == 0) listener.snapshot(this); else listener.failure(OracleException.forStatus(status));
        }
    }

    /**
     * A write batch that can also read; runTransaction commits its buffered writes together with
     * the versions it has read.
     */
    public static final class Transaction extends WriteBatch {
        public interface Function<T> { T apply(Transaction transaction) throws Exception; }
        private final String uid;
        private final JSONObject versions = new JSONObject();
        private final Map<String, DocumentSnapshot> reads = new LinkedHashMap<>();
        Transaction(OracleDatabase database, String uid) { super(database); this.uid = uid; }

        /**
         * Each path is fetched at most once per attempt, and later reads return the same snapshot.
         * The version seen, or JSON null for a missing document, is recorded and sent with the
         * commit; a 409 from that commit makes runTransaction rerun the callback with a new
         * Transaction.
         */
        public DocumentSnapshot get(DocumentReference reference) throws Exception {
            String path = reference.path;
            DocumentSnapshot cached = reads.get(path);
            if (cached != null) return cached;
            JSONObject value = database.execute("get", object("path", path), uid);
            DocumentSnapshot snapshot = database.snapshot(path, value.optJSONObject("record"));
            reads.put(path, snapshot);
            versions.put(path, snapshot.version == null ? JSONObject.NULL : snapshot.version);
            return snapshot;
        }
    }

    /**
     * Collects encoded writes in call order as {op, path, data}; a delete carries data ["v",
     * null]. Nothing is sent until commit, which posts all of them in one request.
     */
    public static class WriteBatch {
        final JSONArray writes = new JSONArray();
        final OracleDatabase database;
        WriteBatch(OracleDatabase database) { this.database = database; }
        public WriteBatch set(DocumentReference reference, Map<String, ?> data) {
            return write("set", reference, data);
        }
        public WriteBatch set(DocumentReference reference, Map<String, ?> data, SetOptions options) {
            return write("merge", reference, data);
        }
        public WriteBatch update(DocumentReference reference, Map<String, ?> data) {
            return write("update", reference, data);
        }
        public WriteBatch update(DocumentReference reference, String field, Object value, Object... more) {
            // The extra arguments must be field and value pairs; fields assembles them in order.
            return update(reference, fields(field, value, more));
        }
        public WriteBatch delete(DocumentReference reference) {
            return write("delete", reference, null);
        }
        private WriteBatch write(String operation, DocumentReference reference, Map<String, ?> data) {
            writes.put(object("op", operation, "path", reference.path, "data", encode(data)));
            return this;
        }
        public Task<Void> commit() { return database.sendWrites(writes); }
    }

    /**
     * A path naming one document; creating one does no I/O.
     */
    public static final class DocumentReference {
        private final OracleDatabase database;
        private final String path;
        DocumentReference(OracleDatabase database, String path) { this.database = database; this.path = path; }
        public String getPath() { return path; }
        /**
         * The id is the last path segment; a path with no slash is returned whole.
         */
        public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
        public CollectionReference getParent() {
            return new CollectionReference(database, path.substring(0, path.lastIndexOf('/')));
        }
        public CollectionReference collection(String child) { return database.collection(path + "/" + child); }
        public Task<DocumentSnapshot> get() { return get(Source.SERVER); }
        /**
         * Public-profile paths go through the display cache. The lookup is chained onto a
         * completed Task so that it runs on the main thread, where the caches are kept, whatever
         * thread calls this. The uid is captured now, so a later account switch makes
         * displayProfile fail with 401 instead of serving another account's cache.
         */
        public Task<DocumentSnapshot> getForDisplay() {
            if (!path.startsWith("publicProfiles/")) return get();
            final String uid = FirebaseAuth.getInstance().getUid();
            return Tasks.forResult(this)
                    .onSuccessTask(reference -> database.displayProfile(reference, uid));
        }
        /**
         * Runs one blocking read on the worker pool; a missing document gives a snapshot whose
         * exists() is false rather than an error.
         */
        public Task<DocumentSnapshot> get(Source source) {
            final String uid = FirebaseAuth.getInstance().getUid();
            return Tasks.call(database.workers, () -> database.snapshot(path,
                    database.execute("get", object("path", path), uid).optJSONObject("record")));
        }
        public Task<Void> set(Map<String, ?> data) { return database.batch().set(this, data).commit(); }
        public Task<Void> set(Map<String, ?> data, SetOptions options) { return database.batch().set(this, data, options).commit(); }
        public Task<Void> update(Map<String, ?> data) { return database.batch().update(this, data).commit(); }
        public Task<Void> update(String field, Object value, Object... more) { return update(fields(field, value, more)); }
        public Task<Void> delete() { return database.batch().delete(this).commit(); }
        public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
            return addSnapshotListener(MetadataChanges.INCLUDE, listener);
        }
        public ListenerRegistration addSnapshotListener(MetadataChanges changes,
                EventListener<DocumentSnapshot> listener) {
            return addListener(false, listener);
        }
        public ListenerRegistration addServiceSnapshotListener(EventListener<DocumentSnapshot> listener) {
            return addListener(true, listener);
        }
        private ListenerRegistration addListener(boolean service, EventListener<DocumentSnapshot> listener) {
            return database.listen(new Subscription("get", object("path", path), service) {
                @Override void snapshot(Frame frame) {
                    // A null document in a frame becomes a non-existing snapshot of this
                    // reference, so a successful event always carries a snapshot.
                    listener.onEvent(frame.document == null ? new DocumentSnapshot(DocumentReference.this, null, null) : frame.document, null);
                }
                @Override void failure(OracleException error) { listener.onEvent(null, error); }
            });
        }
    }

    /**
     * Immutable view of one document; version is the server's version string and is null when the
     * document does not exist.
     */
    public static final class DocumentSnapshot {
        private final DocumentReference reference;
        private final Map<String, Object> data;
        private final String version;
        DocumentSnapshot(DocumentReference reference, Map<String, Object> data, String version) {
            this.reference = reference; this.data = data; this.version = version;
        }
        public DocumentReference getReference() { return reference; }
        public String getId() { return reference.getId(); }
        public boolean exists() { return data != null; }
        /**
         * Returns a shallow copy: the top-level map can be changed by the caller, but nested maps
         * and lists are shared with the snapshot.
         */
        public Map<String, Object> getData() { return data == null ? null : new LinkedHashMap<>(data); }
        public boolean contains(String field) { return data != null && data.containsKey(field); }
        public Object get(String field) { return data == null ? null : data.get(field); }
        public String getString(String field) { return cast(field, String.class); }
        public Boolean getBoolean(String field) { return cast(field, Boolean.class); }
        public Timestamp getTimestamp(String field) { return cast(field, Timestamp.class); }
        public Blob getBlob(String field) { return cast(field, Blob.class); }
        public Date getDate(String field) { Timestamp value = getTimestamp(field); return value == null ? null : value.toDate(); }
        public Date getDate(String field, ServerTimestampBehavior behavior) { return getDate(field); }
        /**
         * Any numeric value is accepted and converted with longValue, so 2.9 becomes 2.
         */
        public Long getLong(String field) { Number value = cast(field, Number.class); return value == null ? null : value.longValue(); }
        public SnapshotMetadata getMetadata() { return SnapshotMetadata.INSTANCE; }
        /**
         * Returns null both for a missing field and for a value of another type, such as getString
         * on a number.
         */
        private <T> T cast(String field, Class<T> type) {
            Object value = get(field);
            return type.isInstance(value) ? type.cast(value) : null;
        }
        public enum ServerTimestampBehavior { ESTIMATE }
    }

    /**
     * Every snapshot reports server data with no pending local writes.
     */
    public static final class SnapshotMetadata {
        static final SnapshotMetadata INSTANCE = new SnapshotMetadata();
        public boolean isFromCache() { return false; }
        public boolean hasPendingWrites() { return false; }
    }

    public static final class QuerySnapshot implements Iterable<DocumentSnapshot> {
        private final List<DocumentSnapshot> documents;
        private final List<DocumentChange> changes;
        /**
         * Compares the current documents with the previous delivery by id. Example: previous [a
         * v1, b v1] and current [a v2, c v1] give a MODIFIED, c ADDED, then b REMOVED; an
         * unchanged version gives no entry. Additions and modifications come first in current
         * order, then removals in previous order.
         */
        QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentSnapshot> previous) {
            this.documents = Collections.unmodifiableList(documents);
            Map<String, DocumentSnapshot> old = new LinkedHashMap<>();
            previous.forEach(value -> old.put(value.getId(), value));
            List<DocumentChange> values = new ArrayList<>();
            for (DocumentSnapshot document : documents) {
                DocumentSnapshot before = old.remove(document.getId());
                if (before == null) values.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                else if (!document.version.equals(before.version)) values.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
            old.values().forEach(value -> values.add(new DocumentChange(DocumentChange.Type.REMOVED, value)));
            changes = Collections.unmodifiableList(values);
        }
        public List<DocumentSnapshot> getDocuments() { return documents; }
        public List<DocumentChange> getDocumentChanges() { return changes; }
        public boolean isEmpty() { return documents.isEmpty(); }
        public int size() { return documents.size(); }
        public SnapshotMetadata getMetadata() { return SnapshotMetadata.INSTANCE; }
        @Override public Iterator<DocumentSnapshot> iterator() { return documents.iterator(); }
    }

    public static final class DocumentChange {
        public enum Type { ADDED, MODIFIED, REMOVED }
        private final Type type;
        private final DocumentSnapshot document;
        DocumentChange(Type type, DocumentSnapshot document) { this.type = type; this.document = document; }
        public Type getType() { return type; }
        public DocumentSnapshot getDocument() { return document; }
    }

    /**
     * Builds an ordered field map from a first pair plus more alternating pairs. Example: ("a", 1,
     * "b", 2) gives {a=1, b=2}. An odd number of extra arguments throws before anything is
     * written, and a repeated name keeps its last value at the position where it first appeared.
     */
    private static Map<String, Object> fields(String first, Object value, Object... more) {
        if (more.length % 2 != 0) throw new IllegalArgumentException("Missing field value");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(first, value);
        for (int i = 0; i < more.length; i += 2) values.put((String) more[i], more[i + 1]);
        return values;
    }
}
