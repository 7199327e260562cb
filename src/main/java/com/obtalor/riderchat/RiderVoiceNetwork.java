/*
 * Builds three OkHttp clients that differ only in address family and TLS version, and uses one of
 * them to POST a room id, a Firebase ID token and a proof value to a fixed endpoint, returning the
 * LiveKit server URL and token from the JSON reply. initialize() must run before networkModes(),
 * automaticClient() or requestVoiceToken() hand out usable clients. Each request carries a
 * ConnectionTrace as a tag, and the clients' event listener writes the current connection stage
 * into it. Any failure becomes a TokenRequestException holding the last stage, detail, HTTP status
 * and whether the error class counts as retryable. close() cancels calls and drops pooled
 * connections for every initialized client.
 */
package com.obtalor.riderchat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONObject;

// LiveKit token bağlantısı; IPv4/IPv6 ve TLS ayarlarıyla ayrı istemciler kullanır.
final class RiderVoiceNetwork {
private static final String TOKEN_ENDPOINT = "https://token-service.example/api/oracle/token";
/**
 * These three are null until initialize() runs; close() skips null clients.
 */
private OkHttpClient automaticClient;
private OkHttpClient ipv4Client;
private OkHttpClient ipv4Tls12Client;

// HTTP istemcilerini başlatır
void initialize() {
    // Keeps the MODERN_TLS cipher suites but allows only TLS 1.2, for the third fallback client.
    final ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();
    // Resolves through the system resolver and keeps only IPv4 results. A host with only IPv6
    // records fails here with UnknownHostException, which retryableNetworkError treats as
    // retryable.
    final Dns ipv4Only = new Dns() {
        @Override public List<InetAddress> lookup(String host) throws java.net.UnknownHostException {
            List<InetAddress> all = Dns.SYSTEM.lookup(host);
            List<InetAddress> v4 = new ArrayList<>();
            for (InetAddress address : all) if (address instanceof Inet4Address) v4.add(address);
            if (v4.isEmpty()) throw new java.net.UnknownHostException(RiderLanguage.t("IPv4 adresi bulunamadı: ") + host);
            return v4;
        }
    };
    automaticClient = createHttpClient(Dns.SYSTEM, ConnectionSpec.MODERN_TLS);
    ipv4Client = createHttpClient(ipv4Only, ConnectionSpec.MODERN_TLS);
    ipv4Tls12Client = createHttpClient(ipv4Only, tls12);
}

/**
 * Returns null if initialize() has not run yet.
 */
OkHttpClient automaticClient() { return automaticClient; }

// HTTP istemcisi oluşturur
private OkHttpClient createHttpClient(final Dns dns, final ConnectionSpec tls) {
    // Each client resolves and negotiates TLS only as given by dns and tls, follows no redirects
    // and does not retry failed connections itself, so a failure reaches requestVoiceToken at
    // once. The pool keeps zero idle connections, so every call opens a fresh connection. Connect,
    // read and write are each limited to 15 seconds, and the whole call to 35.
    return RiderHttpClient.builder()
            .dns(dns)
            .connectionSpecs(Collections.singletonList(tls))
            .followRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
            // Its own dispatcher: close() stops it without stopping the app's other calls.
            .dispatcher(new okhttp3.Dispatcher())
            .eventListenerFactory(call -> new EventListener() {
                // A new listener is built for each call and reads the ConnectionTrace tag that
                // requestVoiceToken attaches. For calls without that tag, trace is null and every
                // update is skipped.
                private final ConnectionTrace trace = call.request().tag(ConnectionTrace.class);
                private void update(String stage, String detail) { if (trace != null) trace.set(stage, detail); }
                @Override public void dnsStart(Call call, String domainName) { update("DNS çözümleme", domainName); }
                @Override public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) { update("DNS tamamlandı", inetAddressList.size() + " adres"); }
                @Override public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) { update("TCP bağlantısı", inetSocketAddress.getAddress() == null ? inetSocketAddress.getHostString() : inetSocketAddress.getAddress().getHostAddress()); }
                @Override public void secureConnectStart(Call call) { update("TLS el sıkışması", "HTTPS güvenli bağlantı kuruluyor"); }
                @Override public void secureConnectEnd(Call call, Handshake handshake) { update("TLS tamamlandı", handshake == null ? "" : handshake.tlsVersion().javaName()); }
                @Override public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) { update("Bağlantı kuruldu", protocol == null ? "" : protocol.toString()); }
                @Override public void requestHeadersStart(Call call) { update("İstek başlıkları gönderiliyor", ""); }
                @Override public void requestBodyStart(Call call) { update("POST gövdesi gönderiliyor", ""); }
                @Override public void requestBodyEnd(Call call, long byteCount) { update("POST gönderildi", byteCount + " bayt"); }
                @Override public void responseHeadersStart(Call call) { update("Sunucu yanıtı bekleniyor", ""); }
                // Records the status as soon as headers arrive, so a later failure while reading
                // the body still reports it.
                @Override public void responseHeadersEnd(Call call, Response response) { if (trace != null) trace.httpStatus = response.code(); update("Yanıt başlıkları alındı", "HTTP " + response.code()); }
                @Override public void responseBodyStart(Call call) { update("Yanıt okunuyor", ""); }
                // Keeps the last stage and appends the exception class, so a detail of "512 bayt"
                // becomes "512 bayt | SocketTimeoutException".
                @Override public void callFailed(Call call, IOException ioe) { if (trace != null) trace.detail = trace.detail + " | " + ioe.getClass().getSimpleName(); }
            })
            .build();
}

// Deneme sıralamasını döndürür
NetworkMode[] networkModes() {
    // The order is automatic resolution first, then IPv4 only, then IPv4 with only TLS 1.2. Before
    // initialize(), every client here is null.
    return new NetworkMode[] {
            new NetworkMode("Otomatik IPv4/IPv6 + TLS", automaticClient),
            new NetworkMode("Yalnızca IPv4 + otomatik TLS", ipv4Client),
            new NetworkMode("IPv4 + TLS 1.2", ipv4Tls12Client)
    };
}

// Ağ problemleri için otomatik yeniden denenebilir mi bilgisini verir
private boolean retryableNetworkError(Throwable error) {
    // Only transport-level exception classes count as retryable; InterruptedIOException also
    // covers the call timeout. Failures that requestVoiceToken raises itself, such as bad JSON or
    // an HTTP error status, are built as not retryable.
    return error instanceof SocketException || error instanceof SocketTimeoutException
            || error instanceof ConnectException || error instanceof UnknownHostException || error instanceof SSLException
            || error instanceof InterruptedIOException;
}

// Oda için token isteyip LiveKit bağlantı bilgilerini döner
TokenResult requestVoiceToken(OkHttpClient client, String roomId, String firebaseIdToken) throws TokenRequestException {
    // A fresh trace for each request, so the stage and detail from an earlier attempt never carry
    // into this one.
    ConnectionTrace trace = new ConnectionTrace();
    try {
        JSONObject json = new JSONObject();
        json.put("roomId", roomId);
        json.put("firebaseToken", firebaseIdToken);
        json.put("mfaProof", RiderSecurity.proof());
        RequestBody bodySent = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(TOKEN_ENDPOINT)
                .tag(ConnectionTrace.class, trace)
                .header("Accept", "application/json")
                .header("Connection", "close")
                .post(bodySent)
                .build();
        // Marks a stage before the call starts, so a failure before any listener event still
        // reports this stage rather than the initial one.
        trace.set("Oracle token isteği", "");
        try (Response response = client.newCall(request).execute()) {
            trace.httpStatus = response.code();
            trace.set("Yanıt gövdesi okunuyor", "HTTP " + response.code());
            // A null body is read as an empty string, which then fails JSON parsing below.
            String bodyText = response.body() == null ? "" : response.body().string();
            JSONObject result;
            try {
                // The body is parsed before the status is checked so that an error reply's "error"
                // field can be used. An HTTP 500 with a non-JSON body therefore ends here with
                // status 500 and the JSON message, not the HTTP one.
                result = new JSONObject(bodyText);
            } catch (Exception bad) {
                throw new TokenRequestException(trace.stage, trace.detail, trace.httpStatus, false, "Sunucudan geçerli JSON alınamadı", bad);
            }
            if (!response.isSuccessful()) {
                throw new TokenRequestException("HTTP sunucu yanıtı", trace.detail, trace.httpStatus, false,
                        "HTTP " + response.code() + ": " + result.optString("error", RiderLanguage.t("Sunucu hatası")), null);
            }
            String serverUrl = result.optString("serverUrl", "");
            String token = result.optString("token", "");
            if (!serverUrl.startsWith("wss://") || token.isEmpty()) throw new TokenRequestException("Yanıt doğrulama", trace.detail, trace.httpStatus, false, "LiveKit bağlantı bilgileri eksik", null);
            return new TokenResult(serverUrl, token);
        }
    } catch (TokenRequestException known) {
        // Rethrown unchanged so the generic handler below does not replace its stage and message.
        throw known;
    } catch (Exception error) {
        // Any other failure, including I/O errors from the call, keeps the last traced stage,
        // detail and status. Retryability comes from the error class alone.
        throw new TokenRequestException(trace.stage, trace.detail, trace.httpStatus, retryableNetworkError(error), RiderUiValues.errorText(error), error);
    }
}

// İstemcileri kapatır
void close() {
    // For each initialized client, cancels queued and running calls, shuts down the dispatcher's
    // executor and drops pooled connections.
    for (NetworkMode mode : networkModes()) if (mode.client != null) { mode.client.dispatcher().cancelAll(); mode.client.dispatcher().executorService().shutdown(); mode.client.connectionPool().evictAll(); }
}

static class TokenResult {
    final String serverUrl;
    final String token;
    TokenResult(String serverUrl, String token) { this.serverUrl = serverUrl; this.token = token; }
}

/**
 * stage and detail come from the trace at the moment of failure. httpStatus stays -1 when no
 * response headers arrived.
 */
static class TokenRequestException extends Exception {
    final String stage;
    final String detail;
    final int httpStatus;
    final boolean retryable;
    TokenRequestException(String stage, String detail, int httpStatus, boolean retryable, String message, Throwable cause) {
        super(message, cause);
        this.stage = stage;
        this.detail = detail;
        this.httpStatus = httpStatus;
        this.retryable = retryable;
    }
}

static class NetworkMode {
    final String name;
    final OkHttpClient client;
    NetworkMode(String name, OkHttpClient client) { this.name = name; this.client = client; }
}

/**
 * Written by the listener callbacks and read when the exception is built. The fields are volatile
 * so that these writes are visible to the reading thread.
 */
private static class ConnectionTrace {
    volatile String stage = RiderLanguage.t("İstek hazırlanıyor");
    volatile String detail = "";
    volatile int httpStatus = -1;
    void set(String stage, String detail) { this.stage = stage; this.detail = detail; }
}
}
