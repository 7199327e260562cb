/*
 * Keeps one direct peer-to-peer link to a single chat partner and moves media files over a WebRTC
 * data channel. connect opens a Session whose WebSocket carries JSON signaling; the Session builds
 * a PeerConnection, trades SDP and ICE, and opens a data channel, and ICE plus channel state drive
 * the readiness callback. send registers one Outgoing file; after the peer answers with transfer,
 * a JSON header and then 16 KiB binary chunks are pumped as the channel buffer drains. The
 * receiver rebuilds chunks into an Incoming temp file, checks its format and stores it under the
 * files directory, pruned to a disk limit. Session work runs on one single-threaded executor, and
 * a session counts only while it is both current and the executor-side session; failures swap in a
 * fresh Session reopened after 12 seconds.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

final class DirectPeerMedia {
    private static final OkHttpClient HTTP = RiderHttpClient.shared();
    /**
     * One thread, so queued tasks run one at a time in submission order; Session fields are read
     * and written from these tasks.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    /**
     * Readiness callbacks and each send's success or fallback runnable are delivered on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String BASE = "wss://media-relay.example/api/oracle/status/data/peer";
    private static final String CHANNEL = "riderchat-media";
    /**
     * 16,384 bytes: the size of each outgoing binary message and the largest incoming data-channel
     * message accepted.
     */
    private static final int CHUNK = 16 * 1024;
    /**
     * Upper bound on the outgoing source size and on incoming video; incoming voice and photo are
     * capped at 3,145,728 bytes instead.
     */
    private static final int MAX = 13_000_000;
    /**
     * Total size save allows for stored files with 20-character names under direct-peer-media
     * before it deletes the oldest.
     */
    private static final long DISK_LIMIT = 256_000_000L;
    /**
     * Static, so it is built on the first createRtc and shared by every instance.
     */
    private static PeerConnectionFactory factory;
    private final Context context;
    private final Runnable readinessChanged;
    /**
     * The session most recently opened by connect or retry, or null after close; read from any
     * thread.
     */
    private volatile Session current;
    /**
     * Changed only by updateReady and cleared through it when a session resets or closes.
     */
    private volatile boolean ready;
    /**
     * The executor-side view of current; connect and close set it through queued IO tasks, so it
     * trails current until those run.
     */
    private Session session;

    DirectPeerMedia(Context context, Runnable readinessChanged) {
        this.context = context.getApplicationContext();
        this.readinessChanged = readinessChanged;
    }

    /**
     * Ignores sessions that are no longer current and repeated values, so readinessChanged is
     * posted once per actual change; the listener must query ready() for the value.
     */
    private synchronized void updateReady(Session candidate, boolean value) {
        if (candidate != current || ready == value) return;
        ready = value;
        MAIN.post(readinessChanged);
    }

    /**
     * Records a 60-second demand for the media connection and asks for it now; if no pair has
     * arrived yet, signal's pair branch calls requestMedia itself while the window is open.
     * Example: at elapsedRealtime 5,000 the window lasts until 65,000.
     */
    void prepare() {
        Session candidate = current;
        if (candidate == null) return;
        IO.execute(() -> {
            if (!active(candidate)) return;
            candidate.wantsMediaUntil = SystemClock.elapsedRealtime() + 60_000L;
            candidate.requestMedia();
        });
    }

    /**
     * Returns early when already linked to the same pair; otherwise the old session is closed
     * first, and ids outside 1 to 128 letters, digits, underscores or hyphens leave no session at
     * all.
     */
    synchronized void connect(String uid, String peer) {
        Session existing = current;
        if (existing != null && existing.uid.equals(uid) && existing.peer.equals(peer)) return;
        close();
        if (!validUid(uid) || !validUid(peer)) return;
        Session opening = new Session(uid, peer);
        current = opening;
        // Queued after close's teardown task, so active(opening) stays false until this task runs.
        IO.execute(() -> session = opening);
        open(opening);
    }

    /**
     * Gets an auth token, then opens the signaling socket on IO with the token as bearer; a token
     * failure goes to retry.
     */
    private void open(Session opening) {
        RiderStatusApi.auth(token -> IO.execute(() -> {
            // Drops the attempt if the session was replaced meanwhile or the signed-in user no
            // longer matches uid.
            if (!active(opening) || !opening.uid.equals(FirebaseAuth.getInstance().getUid())) return;
            Request request = new Request.Builder()
                    .url(BASE + "?peer=" + opening.peer + "&lazy=1")
                    .header("Authorization", RiderSecurity.bearer(token))
                    .build();
            // Assigned inside the IO task that creates the socket, so any listener task queued to
            // IO runs after this and its socket check can match.
            opening.socket = HTTP.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onMessage(WebSocket ws, String message) {
                    IO.execute(() -> {
                        // Messages from an older socket, or arriving after the session was
                        // replaced, are ignored.
                        if (!active(opening) || opening.socket != ws) return;
                        try {
                            opening.signal(new JSONObject(message));
                        } catch (Exception ignored) {
                            // A malformed message or any exception thrown by signal tears down
                            // peer state, cancels the socket and hands over to retry.
                            opening.reset();
                            ws.cancel();
                            lost(ws);
                        }
                    });
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    lost(ws);
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    // Answers the peer's close with normal code 1000 before treating the socket as
                    // lost.
                    ws.close(1000, null);
                    lost(ws);
                }

                @Override
                public void onClosed(WebSocket ws, int code, String reason) {
                    lost(ws);
                }

                // Funnels failure and close into retry, but only for the socket the session still
                // holds; retry clears the field and close ends the session before cancelling, so
                // their own cancels trigger no second retry.
                private void lost(WebSocket ws) {
                    IO.execute(() -> {
                        if (!active(opening) || opening.socket != ws) return;
                        DirectPeerMedia.this.retry(opening);
                    });
                }
            });
        }), e -> IO.execute(() -> retry(opening)));
    }

    /**
     * Swaps a failing session for a fresh one on the same pair, carrying over the media-request
     * window, and reopens it after 12 seconds unless connect, close or another retry has replaced
     * it meanwhile. reset posts any pending send's fallback and clears readiness.
     */
    private synchronized void retry(Session failed) {
        if (!active(failed)) return;
        WebSocket socket = failed.socket;
        // Cleared before cancel so the cancelled socket's callbacks fail the socket check in lost.
        failed.socket = null;
        failed.reset();
        Session replacement = new Session(failed.uid, failed.peer);
        replacement.wantsMediaUntil = failed.wantsMediaUntil;
        // Both fields change together, so the replacement is active at once, unlike after connect.
        current = replacement;
        session = replacement;
        if (socket != null) socket.cancel();
        // The delay runs on the main thread; open only requests a token there and continues on IO.
        MAIN.postDelayed(() -> {
            if (replacement == current) open(replacement);
        }, 12_000L);
    }

    /**
     * True only while readiness holds and the current session matches both ids; uid and peer must
     * be non-null.
     */
    boolean ready(String uid, String peer) {
        Session candidate = current;
        return ready && candidate != null && uid.equals(candidate.uid) && peer.equals(candidate.peer);
    }

    /**
     * Readiness and current are cleared at once under the monitor; teardown runs later on IO, and
     * session is cleared only if it still points to the old one.
     */
    synchronized void close() {
        Session previous = current;
        updateReady(previous, false);
        current = null;
        if (previous == null) return;
        IO.execute(() -> {
            previous.reset();
            if (previous.socket != null) previous.socket.cancel();
            if (session == previous) session = null;
        });
    }

    /**
     * Each callback checks this, so work queued for a replaced or closed session does nothing.
     */
    private boolean active(Session candidate) {
        return candidate == session && candidate == current;
    }

    /**
     * Posts fallback at once when no active ready session matches these ids, another send is in
     * flight, or the file is empty, missing (length 0) or over MAX. Otherwise it records the job
     * and signals begin; bytes flow only after the peer replies transfer, success is posted on
     * complete, fallback on failure or timeout.
     */
    void send(String uid, String peer, String id, String kind, File source, Runnable success, Runnable fallback) {
        IO.execute(() -> {
            Session target = session;
            if (target == null || !active(target) || !ready(uid, peer) || target.outgoing != null
                    || source.length() <= 0 || source.length() > MAX) {
                MAIN.post(fallback);
                return;
            }
            Outgoing sending = new Outgoing(id, kind, source, success, fallback);
            target.outgoing = sending;
            target.sendSignal("begin", id, kind, null);
            // The timeout covers the whole transfer: if this same job is still outgoing after 20
            // seconds it is cancelled; a newer job is left alone.
            IO.schedule(() -> {
                if (target.outgoing == sending) target.finish(false);
            }, 20, TimeUnit.SECONDS);
        });
    }

    /**
     * The id must be exactly 20 letters or digits and both ids must pass validUid, so no slash or
     * dot reaches the path; a missing or non-regular file gives null.
     */
    File stored(String uid, String peer, String id) {
        if (!validUid(uid) || !validUid(peer) || id == null || !id.matches("[A-Za-z0-9]{20}")) return null;
        File folder = new File(context.getFilesDir(), "direct-peer-media/" + uid + "/" + peer);
        File file = new File(folder, id);
        return file.isFile() ? file : null;
    }

    /**
     * Same layout stored reads: files/direct-peer-media/uid/peer/id, used for both sent copies and
     * received files.
     */
    private File destination(Session target, String id) {
        return new File(context.getFilesDir(), "direct-peer-media/" + target.uid + "/" + target.peer + "/" + id);
    }

    private static boolean validUid(String uid) {
        return uid != null && uid.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * Moves the temp file into place, then deletes stored files oldest-first by modification time
     * until the total fits DISK_LIMIT, skipping the file just saved. Example: 250 MB stored plus a
     * 10 MB save gives 260 MB, so old files go until at most 256 MB remain; a failed delete leaves
     * its size counted.
     */
    private void save(File temp, File dest) throws IOException {
        // REPLACE_EXISTING overwrites an earlier file with the same id.
        Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ArrayList<File> files = new ArrayList<>();
        listFiles(new File(context.getFilesDir(), "direct-peer-media"), files);
        files.sort(Comparator.comparingLong(File::lastModified));
        long total = files.stream().mapToLong(File::length).sum();
        // Evict the oldest stored files until the total fits the disk limit.
        for (File file : files) {
            if (total <= DISK_LIMIT) return;
            long size = file.length();
            if (!dest.equals(file) && file.delete()) total -= size;
        }
    }

    /**
     * Only names of 20 letters or digits are collected, so temp files and other names are neither
     * counted nor pruned; an unreadable directory adds nothing.
     */
    private static void listFiles(File directory, ArrayList<File> files) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File file : children) {
            if (file.isDirectory()) listFiles(file, files);
            else if (file.getName().matches("[A-Za-z0-9]{20}")) files.add(file);
        }
    }

    /**
     * Initializes WebRTC and builds the shared factory on first use; it is reached only through
     * createRtc, which runs on IO tasks.
     */
    private PeerConnectionFactory factory() {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context.getApplicationContext()).createInitializationOptions());
            factory = PeerConnectionFactory.builder()
                    .setOptions(new PeerConnectionFactory.Options())
                    .createPeerConnectionFactory();
        }
        return factory;
    }

    private static JSONObject json(String key, Object value) {
        JSONObject result = new JSONObject();
        put(result, key, value);
        return result;
    }

    /**
     * Turns JSONException into an unchecked exception, so message builders need no try blocks.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * One signaling socket plus at most one peer connection and data channel for a uid and peer
     * pair, and at most one outgoing and one incoming transfer. It observes both the connection
     * and the channel; each callback moves onto IO and checks active before touching state.
     */
    private final class Session implements PeerConnection.Observer, DataChannel.Observer {
        final String uid;
        final String peer;
        /**
         * Remote ICE candidates that arrive before the remote description is set; capped at 128
         * and flushed in remote.
         */
        final List<IceCandidate> candidates = new ArrayList<>();
        WebSocket socket;
        PeerConnection rtc;
        DataChannel data;
        Outgoing outgoing;
        Incoming incoming;
        /**
         * Signaling session id from pair; null means unpaired, and messages carrying another id
         * are ignored.
         */
        String room;
        /**
         * Set by pair; the offerer creates the data channel and the offer.
         */
        boolean offerer;
        /**
         * When true, the peer connection is built only after prepare instead of right on pair.
         */
        boolean lazy;
        /**
         * elapsedRealtime deadline of the last prepare() demand; zero means none.
         */
        long wantsMediaUntil;
        /**
         * Set after the remote description is applied; until then incoming candidates are queued.
         */
        boolean remoteSet;
        /**
         * True while ICE is CONNECTED or COMPLETED.
         */
        boolean iceReady;

        Session(String uid, String peer) {
            this.uid = uid;
            this.peer = peer;
        }

        /**
         * left and pair reset all peer state first; pair then records room and role and builds the
         * connection now or, in lazy mode, requests it if a media demand is still open. Example:
         * lazy with wantsMediaUntil 65,000 at 30,000 sends prepare. Other actions need a matching
         * session id.
         */
        void signal(JSONObject msg) throws Exception {
            String action = msg.getString("action");
            if ("left".equals(action)) {
                reset();
                return;
            }
            if ("pair".equals(action)) {
                reset();
                room = msg.getString("session");
                offerer = msg.getBoolean("offer");
                lazy = msg.optBoolean("lazy");
                if (!lazy) createRtc();
                else if (wantsMediaUntil > SystemClock.elapsedRealtime()) requestMedia();
                return;
            }
            if (room == null || !room.equals(msg.optString("session"))) return;
            switch (action) {
                case "prepare":
                    // Only the offerer builds on prepare; the answerer builds when the offer
                    // arrives.
                    if (lazy && offerer) createRtc();
                    break;
                case "offer":
                    if (!offerer) {
                        // createRtc may hand over to retry and leave rtc null, hence the check.
                        createRtc();
                        if (rtc != null) remote(action, msg.getJSONObject("payload").getString("sdp"));
                    }
                    break;
                case "answer":
                    if (offerer && rtc != null) remote(action, msg.getJSONObject("payload").getString("sdp"));
                    break;
                case "ice":
                    JSONObject candidate = msg.getJSONObject("payload");
                    IceCandidate ice = new IceCandidate(candidate.optString("mid"), candidate.getInt("line"),
                            candidate.getString("sdp"));
                    // Candidates arriving before the remote description are queued; beyond 128
                    // they are dropped.
                    if (rtc != null && remoteSet) rtc.addIceCandidate(ice);
                    else if (candidates.size() < 128) candidates.add(ice);
                    break;
                // The peer accepted our begin: a copy of the source is saved under the same id so
                // stored can find it, then the source is opened, a text header with id, kind, size
                // and the peer's receipt goes out, and binary chunks follow.
                case "transfer":
                    // Ignores transfer for an unknown or stale id.
                    if (outgoing == null || !outgoing.id.equals(msg.optString("id"))) break;
                    JSONObject header = json("id", outgoing.id);
                    put(header, "kind", outgoing.kind);
                    put(header, "size", outgoing.source.length());
                    put(header, "receipt", msg.getString("receipt"));
                    File dest = destination(this, outgoing.id);
                    if (!dest.getParentFile().isDirectory() && !dest.getParentFile().mkdirs()) {
                        finish(false);
                        return;
                    }
                    // An IOException here leaves signal and is caught in the socket's onMessage,
                    // which resets and retries the session; finally removes the temp if the move
                    // didn't happen.
                    File copy = File.createTempFile("peer-", ".part", context.getCacheDir());
                    try {
                        Files.copy(outgoing.source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        save(copy, dest);
                    } finally {
                        copy.delete();
                    }
                    outgoing.input = new FileInputStream(outgoing.source);
                    // The header goes as a text message; receive uses the binary flag to tell the
                    // header from chunks.
                    if (!sendData(header.toString().getBytes(StandardCharsets.UTF_8), false)) {
                        finish(false);
                        return;
                    }
                    pump();
                    break;
                case "complete":
                    // The peer confirmed receipt, so success is posted.
                    if (outgoing != null && outgoing.id.equals(msg.optString("id"))) finish(true);
                    break;
            }
        }

        /**
         * Sends prepare for the room only while paired in lazy mode with no peer connection yet
         * and a socket present.
         */
        void requestMedia() {
            if (room == null || !lazy || rtc != null || socket == null) return;
            JSONObject request = json("action", "prepare");
            put(request, "session", room);
            socket.send(request.toString());
        }

        /**
         * Builds the connection once per pairing with one STUN server and unified-plan SDP;
         * creation failure retries. A 20-second watchdog retries if this same connection lacks
         * connected ICE and an open channel by then. Only the offerer creates the channel and
         * offer; the answerer gets the channel in onDataChannel.
         */
        void createRtc() {
            if (rtc != null) return;
            PeerConnection.IceServer stun = PeerConnection.IceServer
                    .builder("stun:stun.l.google.com:19302").createIceServer();
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(List.of(stun));
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtc = factory().createPeerConnection(config, this);
            if (rtc == null) {
                retry(this);
                return;
            }
            PeerConnection opening = rtc;
            IO.schedule(() -> {
                if (active(this) && rtc == opening
                        && (!iceReady
                        || data == null
                        || data.state() != DataChannel.State.OPEN)) retry(this);
            }, 20, TimeUnit.SECONDS);
            if (!offerer) return;
            DataChannel channel = rtc.createDataChannel(CHANNEL, new DataChannel.Init());
            // Without a channel no offer is sent, and the watchdog retries later.
            if (channel == null) return;
            bind(channel);
            rtc.createOffer(offerAnswer("offer"), new MediaConstraints());
        }

        /**
         * Once the SDP is created it is set as the local description and then sent over signaling
         * as action; each step re-checks active and that rtc is still the same connection. Create
         * or set failures fall to Sdp's empty handlers, leaving the watchdog to retry.
         */
        Sdp offerAnswer(String action) {
            PeerConnection connection = rtc;
            return new Sdp() {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                    IO.execute(() -> {
                        if (!active(Session.this) || rtc != connection) return;
                        connection.setLocalDescription(new Sdp() {
                            @Override
                            public void onSetSuccess() {
                                IO.execute(() -> {
                                    if (active(Session.this) && rtc == connection) {
                                        sendSignal(action, null, null, json("sdp", description.description));
                                    }
                                });
                            }
                        }, description);
                    });
                }
            };
        }

        /**
         * Callers ensure rtc is set. After success the queued candidates are flushed and, for an
         * offer, an answer is created.
         */
        void remote(String action, String sdp) {
            PeerConnection connection = rtc;
            connection.setRemoteDescription(new Sdp() {
                @Override
                public void onSetSuccess() {
                    IO.execute(() -> {
                        if (!active(Session.this) || rtc != connection) return;
                        remoteSet = true;
                        candidates.forEach(connection::addIceCandidate);
                        candidates.clear();
                        if ("offer".equals(action)) connection.createAnswer(offerAnswer("answer"),
                                new MediaConstraints());
                    });
                }
            }, new SessionDescription("offer".equals(action) ? SessionDescription.Type.OFFER
                    : SessionDescription.Type.ANSWER, sdp));
        }

        /**
         * No-op without socket or room; example: {"action":"cancel","session":room,"id":id}.
         */
        void sendSignal(String action, String id, String kind, JSONObject payload) {
            if (socket == null || room == null) return;
            JSONObject message = json("action", action);
            put(message, "session", room);
            if (id != null) put(message, "id", id);
            if (kind != null) put(message, "kind", kind);
            if (payload != null) put(message, "payload", payload);
            socket.send(message.toString());
        }

        /**
         * False when the channel is missing, not open, or refuses the send.
         */
        boolean sendData(byte[] bytes, boolean binary) {
            return data != null && data.state() == DataChannel.State.OPEN
                    && data.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary));
        }

        /**
         * Keeps only the first channel with the expected label and disposes others; state() then
         * publishes readiness if it is already open.
         */
        void bind(DataChannel channel) {
            if (channel == null) return;
            if (data != null || !CHANNEL.equals(channel.label())) {
                channel.dispose();
                return;
            }
            data = channel;
            data.registerObserver(this);
            state();
        }

        /**
         * A channel that closes while not ready retries the session.
         */
        void state() {
            if (!active(Session.this)) return;
            updateReady(Session.this, iceReady && data != null && data.state() == DataChannel.State.OPEN);
            if (!ready && data != null && data.state() == DataChannel.State.CLOSED) retry(this);
        }

        /**
         * Runs after transfer starts, when the buffered amount changes and when ICE reports while
         * ready; it sends chunks until 128,000 bytes are buffered. Example: from empty, if nothing
         * drains, eight 16,384-byte chunks go out (131,072) before it stops.
         */
        void pump() {
            Outgoing job = outgoing;
            if (job == null || job.input == null || !ready || data == null) return;
            try {
                // Keep sending chunks while the channel's send buffer has room.
                while (data.bufferedAmount() < 128_000L) {
                    int count = job.input.read(job.buffer);
                    // End of file closes the input but keeps outgoing, so complete or the
                    // 20-second timeout decides the outcome.
                    if (count < 0) {
                        job.close();
                        return;
                    }
                    // A short final read is trimmed to its length so the receiver's remaining
                    // count reaches exactly zero.
                    if (!sendData(count == job.buffer.length ? job.buffer : Arrays.copyOf(job.buffer, count), true)) {
                        finish(false);
                        return;
                    }
                }
            } catch (IOException ignored) {
                finish(false);
            }
        }

        /**
         * Clears outgoing first so repeated calls do nothing; failure sends cancel while room is
         * set and posts fallback.
         */
        void finish(boolean sent) {
            Outgoing job = outgoing;
            outgoing = null;
            if (job == null) return;
            job.close();
            if (!sent) sendSignal("cancel", job.id, null, null);
            MAIN.post(sent ? job.success : job.fallback);
        }

        /**
         * A text message starts a new file, dropping any partial one; the header must be at most
         * 512 bytes with a 20-character id, a known kind, a 36-character lowercase hex receipt and
         * a size within limits (MAX for video, 3,145,728 otherwise).
         */
        void receive(byte[] bytes, boolean binary) throws Exception {
            if (!binary) {
                if (incoming != null) incoming.close();
                incoming = null;
                if (bytes.length > 512) return;
                JSONObject header = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                String id = header.getString("id");
                String kind = header.getString("kind");
                String receipt = header.getString("receipt");
                long size = header.getLong("size");
                if (!id.matches("[A-Za-z0-9]{20}") || !List.of("voice", "photo", "video").contains(kind)
                        || !receipt.matches("[a-f0-9-]{36}") || size <= 0
                        || size > ("video".equals(kind) ? MAX : 3_145_728)) return;
                incoming = new Incoming(id, kind, receipt, size, context.getCacheDir());
                return;
            }
            Incoming job = incoming;
            if (job == null) return;
            // A chunk over CHUNK or over the bytes still expected aborts the file. Example: size
            // 40,000 arrives as 16,384, 16,384 and 7,232; remaining goes 23,616, 7,232, 0.
            if (bytes.length > CHUNK || bytes.length > job.remaining) {
                job.close();
                incoming = null;
                return;
            }
            job.output.write(bytes);
            job.remaining -= bytes.length;
            if (job.remaining != 0) return;
            incoming = null;
            try {
                job.output.close();
                // A changed signed-in user or content failing valid drops the file; finally
                // deletes the temp, which after save is already gone.
                if (!uid.equals(FirebaseAuth.getInstance().getUid()) || !valid(job.temp, job.kind)) return;
                File dest = destination(this, job.id);
                if (!dest.getParentFile().isDirectory() && !dest.getParentFile().mkdirs()) return;
                save(job.temp, dest);
                JSONObject confirmation = json("action", "received");
                put(confirmation, "id", job.id);
                put(confirmation, "session", room);
                put(confirmation, "receipt", job.receipt);
                // The receipt goes back over signaling so the sender can answer complete.
                if (socket != null) socket.send(confirmation.toString());
            } finally {
                job.close();
            }
        }

        /**
         * Returns the session to unpaired; finish runs before room is cleared so its cancel can
         * still be sent. The socket is kept for a later pair.
         */
        void reset() {
            updateReady(this, false);
            finish(false);
            if (incoming != null) {
                incoming.close();
                incoming = null;
            }
            if (data != null) {
                // Removed before closing so the dying channel calls nothing on this session.
                data.unregisterObserver();
                data.close();
                data.dispose();
                data = null;
            }
            if (rtc != null) {
                rtc.dispose();
                rtc = null;
            }
            room = null;
            remoteSet = false;
            iceReady = false;
            candidates.clear();
        }

        /**
         * The send buffer drained, so pump can queue more chunks.
         */
        @Override public void onBufferedAmountChange(long previous) {
            IO.execute(this::pump);
        }

        @Override public void onStateChange() {
            IO.execute(this::state);
        }

        /**
         * Runs on a WebRTC thread: bytes are copied out before queueing, and any failure in
         * receive only discards the incoming file.
         */
        @Override public void onMessage(DataChannel.Buffer message) {
            if (message.data.remaining() > CHUNK) return;
            byte[] bytes = new byte[message.data.remaining()];
            message.data.get(bytes);
            IO.execute(() -> {
                if (!active(this) || data == null) return;
                try {
                    receive(bytes, message.binary);
                } catch (Exception ignored) {
                    if (incoming != null) {
                        incoming.close();
                        incoming = null;
                    }
                }
            });
        }

        /**
         * Sends each local candidate with the mid, line and sdp fields the ice branch reads.
         */
        @Override public void onIceCandidate(IceCandidate ice) {
            IO.execute(() -> {
                if (!active(this) || rtc == null) return;
                JSONObject candidate = json("mid", ice.sdpMid);
                put(candidate, "line", ice.sdpMLineIndex);
                put(candidate, "sdp", ice.sdp);
                sendSignal("ice", null, null, candidate);
            });
        }

        /**
         * The answerer receives the offerer's channel here.
         */
        @Override public void onDataChannel(DataChannel channel) {
            IO.execute(() -> {
                if (active(this) && rtc != null) bind(channel);
                else channel.dispose();
            });
        }

        /**
         * FAILED retries at once; DISCONNECTED fails any outgoing job and gives this same
         * connection 10 seconds to reconnect before a retry. When ready, pump resumes a stalled
         * transfer.
         */
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            IO.execute(() -> {
                if (!active(this) || rtc == null) return;
                iceReady = state == PeerConnection.IceConnectionState.CONNECTED
                        || state == PeerConnection.IceConnectionState.COMPLETED;
                if (state == PeerConnection.IceConnectionState.FAILED) {
                    retry(Session.this);
                    return;
                }
                state();
                // state() may have retried, replacing this session.
                if (!active(Session.this)) return;
                if (!iceReady && outgoing != null
                        && (state == PeerConnection.IceConnectionState.FAILED
                        || state == PeerConnection.IceConnectionState.DISCONNECTED)) finish(false);
                if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    PeerConnection disconnected = rtc;
                    IO.schedule(() -> {
                        if (active(this) && rtc == disconnected && !iceReady) retry(this);
                    }, 10, TimeUnit.SECONDS);
                }
                if (ready) pump();
            });
        }

        /**
         * Remaining observer callbacks are not used.
         */
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
    }

    /**
     * Empty base observer; subclasses override only the success callback they need.
     */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    /**
     * One send job; buffer is reused for each chunk, and input stays null until transfer and after
     * close.
     */
    private static final class Outgoing {
        final String id;
        final String kind;
        final File source;
        final Runnable success;
        final Runnable fallback;
        final byte[] buffer = new byte[CHUNK];
        FileInputStream input;
        Outgoing(String id, String kind, File source, Runnable success, Runnable fallback) {
            this.id = id;
            this.kind = kind;
            this.source = source;
            this.success = success;
            this.fallback = fallback;
        }
        /**
         * Repeated calls do nothing once input is null.
         */
        void close() {
            if (input == null) return;
            try {
                input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }
    }

    /**
     * A receive job writing to a temp file in the cache folder; remaining counts down from the
     * declared size.
     */
    private static final class Incoming {
        final String id;
        final String kind;
        final String receipt;
        final File temp;
        final FileOutputStream output;
        long remaining;

        Incoming(String id, String kind, String receipt, long size, File folder) throws IOException {
            this.id = id;
            this.kind = kind;
            this.receipt = receipt;
            remaining = size;
            temp = File.createTempFile("peer-", ".part", folder);
            try {
                output = new FileOutputStream(temp);
            } catch (IOException e) {
                temp.delete();
                throw e;
            }
        }

        /**
         * Always deletes the temp file; after save moved it there is nothing left to delete.
         */
        void close() {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            temp.delete();
        }
    }

    /**
     * A photo must decode as JPEG bounds with positive sides and a longest side of at most 2400.
     * Otherwise each track must be AVC (video only, longest side at most 1920) or AAC, and a
     * required track must exist. Example: voice with one AAC track passes; video with only AAC
     * fails; unreadable files fail.
     */
    private static boolean valid(File file, String kind) {
        if ("photo".equals(kind)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            return "image/jpeg".equals(options.outMimeType)
                    && options.outWidth > 0
                    && options.outHeight > 0
                    && Math.max(options.outWidth, options.outHeight) <= 2400;
        }
        MediaExtractor media = new MediaExtractor();
        try {
            media.setDataSource(file.getAbsolutePath());
            boolean required = false;
            for (int i = 0; i < media.getTrackCount(); i++) {
                MediaFormat format = media.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) && "video".equals(kind)) {
                    if (Math.max(format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT)) > 1920) return false;
                    required = true;
                    continue;
                }
                if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                    if ("voice".equals(kind)) required = true;
                    continue;
                }
                return false;
            }
            return required;
        } catch (Exception ignored) {
            return false;
        } finally {
            media.release();
        }
    }
}
