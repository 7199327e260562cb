// Server replacement for RiderChat's backend (runs on loopback; see README): HTTPS/WSS front, sign-in check and route table.
package riderserver;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * One loopback server for every host the app names: the app's setting riderchat.server sends all
 * of them here, and X-Rider-Host tells which one was meant. Routes are looked up by path in
 * {@link #routes}; each answers from its input and the data held in memory. Super admins are the
 * uids listed in the system property riderserver.superAdmins (comma separated); nobody else is.
 */
public final class RiderServer implements Closeable {
    static final String DATA = "/api/oracle/status/data/";
    private static final String TRUST_PASSWORD = "riderserver";
    private static final List<String> COUNTERS = Arrays.asList("authRejected", "authBusy",
            "httpUnauthorized", "httpForbidden", "httpLimited", "httpServerError");
    /** One certificate per JVM, so every client built in it trusts every server started in it. */
    private static HeldCertificate certificate;

    /** Path (without query) to handler; new services register theirs here. */
    final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Path prefix to handler, for paths that carry ids (when no route matches); a signed-in user's. */
    final Map<String, Route> prefixes = new ConcurrentHashMap<>();
    /** Paths served without a signed-in user (every other one refuses with 401). */
    final Set<String> open = ConcurrentHashMap.newKeySet();
    /** Path prefix to handler, served without a signed-in user, for paths that carry ids (when no route matches). */
    final Map<String, Route> openPrefixes = new ConcurrentHashMap<>();
    final Documents documents = new Documents();
    final Accounts accounts = new Accounts(this);
    final AccountSecurity security = new AccountSecurity(this);
    final Legal legal = new Legal();
    final Social social = new Social(this);
    final SocialTools tools = new SocialTools();
    final Notify notify = new Notify(this);
    final Moderation moderation = new Moderation(this);
    final Premium premium = new Premium(this);
    final MediaRooms media = new MediaRooms();
    final PremiumProfile premiumProfile = new PremiumProfile(this);
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    /** Returns a JSON body (a Map), a ready MockResponse, or null for 204. */
    interface Route { Object answer(Call call) throws Failure; }

    /** A refusal: the status and the user-facing text sent as {"error": …}. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String error) { super(error); this.status = status; }
    }

    private RiderServer() {
        for (String name : COUNTERS) counts.put(name, new AtomicLong());
        routes.put(DATA + "get", call -> documents.get(call.uid(), call.body.get("path")));
        routes.put(DATA + "query", call -> documents.query(call.uid(), call.body));
        routes.put(DATA + "commit", call -> documents.commit(call.uid(), call.body));
        routes.put(DATA + "ws", call -> new MockResponse().withWebSocketUpgrade(documents.socket(call.uid())));
        accounts.register(routes);
        new CallHistory(this).register(routes);
        social.register(routes);
        tools.register(routes);
        notify.register(routes);
        moderation.register();
        media.register(routes, open);
        new Rooms(this).register(routes);
        new Calls(this).register(routes);
        new Friends(this).register(routes);
        new Explore(this).register();
        new GroupCalls(this).register();
        new Groups(this).register(routes);
        new Statuses(this).register(routes, prefixes);
        security.register(routes);
        premium.register(routes);
        premiumProfile.register(routes);
        new ProfileTools(this).register();
        new PremiumExtras(this).register(routes);
        new DirectMessages(this).register(routes);
        new PeerRelay().register(routes);
        legal.register(routes, open);
        new Music(this).register(routes);
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one) and makes this JVM trust it. */
    public static RiderServer start(int port) throws IOException {
        RiderServer rider = new RiderServer();
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(certificate()).build();
        rider.server.useHttps(tls.sslSocketFactory(), false);
        rider.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        rider.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // MockWebServer also queues every request for takeRequest; drop one per request.
                rider.server.takeRequest(0, TimeUnit.NANOSECONDS);
                return rider.answer(request);
            }
        });
        rider.server.start(InetAddress.getByName("127.0.0.1"), port);
        return rider;
    }

    /** e.g. "https://127.0.0.1:PORT", the value for the app's riderchat.server. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getPort();
    }

    @Override public void close() throws IOException {
        server.shutdown();
    }

    /** Usage: RiderServer [port]; serves until the process ends. */
    public static void main(String[] args) throws Exception {
        RiderServer rider = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("riderchat.server=" + rider.baseUrl()
                + " trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }

    /**
     * Makes the certificate for 127.0.0.1 and localhost once, writes it to a PKCS12 trust store in
     * a temp dir and points javax.net.ssl.trustStore* at it, so the default trust of clients made
     * after this (okhttp's platform trust, HttpsURLConnection) accepts the server.
     */
    private static synchronized HeldCertificate certificate() throws IOException {
        if (certificate != null) return certificate;
        HeldCertificate held = new HeldCertificate.Builder().commonName("RiderChat loopback")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        File file = Files.createTempFile("riderserver-trust", ".p12").toFile();
        file.deleteOnExit();
        try (OutputStream output = new FileOutputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("riderserver", held.certificate());
            store.store(output, TRUST_PASSWORD.toCharArray());
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return certificate = held;
    }

    boolean superAdmin(String uid) {
        return Arrays.asList(System.getProperty("riderserver.superAdmins", "").split(",")).contains(uid);
    }

    /** Counters since start, as the security center shows them. */
    Map<String, Object> counts() {
        Map<String, Object> output = Json.object();
        for (String name : COUNTERS) output.put(name, counts.get(name).get());
        return output;
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            accounts.sweep();
            Route route = routes.get(path);
            boolean free = open.contains(path);
            if (route == null) for (Map.Entry<String, Route> prefix : openPrefixes.entrySet()) {
                if (path.startsWith(prefix.getKey())) { route = prefix.getValue(); free = true; }
            }
            if (route == null) for (Map.Entry<String, Route> prefix : prefixes.entrySet()) {
                if (path.startsWith(prefix.getKey())) route = prefix.getValue();
            }
            if (route == null) throw new Failure(404, "Bilinmeyen adres.");
            Call call = new Call(this, request);
            if (!free) call.uid();
            Object answer = route.answer(call);
            if (answer instanceof MockResponse) return (MockResponse) answer;
            return answer == null ? new MockResponse().setResponseCode(204) : json(200, answer);
        } catch (Failure failure) {
            return json(failure.status, Json.object("error", failure.getMessage()));
        } catch (RuntimeException error) {
            // Malformed input (wrong JSON shapes) lands here.
            System.err.println("riderserver: " + path + ": " + error);
            return json(400, Json.object("error", "Geçersiz istek."));
        }
    }

    private MockResponse json(int status, Object body) {
        String counter = status == 401 ? "httpUnauthorized" : status == 403 ? "httpForbidden"
                : status == 429 ? "httpLimited" : status >= 500 ? "httpServerError" : null;
        if (counter != null) counts.get(counter).incrementAndGet();
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(Json.write(body));
    }

    /**
     * The user named by an ID token ("rcid." + Base64url of {"uid","email","email_verified","iat"}),
     * unless its sessions were revoked after it was issued.
     */
    private String user(String token) throws Failure {
        try {
            if (token.startsWith("rcid.")) {
                Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(
                        Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8));
                Object uid = claims.get("uid");
                if (uid instanceof String && !((String) uid).isEmpty()
                        && !accounts.revoked((String) uid, claims.get("iat"), token)) return (String) uid;
            }
        } catch (RuntimeException ignored) {
        }
        throw refused();
    }

    private Failure refused() {
        counts.get("authRejected").incrementAndGet();
        return new Failure(401, "Oturum doğrulanamadı.");
    }

    /**
     * One request: its JSON body (empty unless the type is JSON) and the signed-in user, from
     * "Authorization: Bearer …" or the body's firebaseToken.
     */
    static final class Call {
        final RecordedRequest request;
        final Map<String, Object> body;
        final String token;
        private final RiderServer server;
        private final String uid;

        @SuppressWarnings("unchecked")
        Call(RiderServer server, RecordedRequest request) throws Failure {
            this.server = server;
            this.request = request;
            String type = request.getHeader("Content-Type");
            body = type != null && type.contains("json")
                    ? (Map<String, Object>) Json.parse(request.getBody().clone().readUtf8()) : Json.object();
            String header = request.getHeader("Authorization");
            token = header != null && header.startsWith("Bearer ") ? header.substring(7)
                    : body.get("firebaseToken") instanceof String ? (String) body.get("firebaseToken") : null;
            uid = token == null ? null : server.user(token);
        }

        String uid() throws Failure {
            if (uid == null) throw server.refused();
            return uid;
        }

        /** The host the app named (X-Rider-Host), or the one it reached. */
        String host() {
            String host = request.getHeader("X-Rider-Host");
            return host != null ? host : request.getRequestUrl().host();
        }

        String text(String key) {
            Object value = body.get(key);
            return value == null ? "" : value.toString();
        }

        boolean flag(String key) {
            return Boolean.TRUE.equals(body.get(key));
        }
    }
}
