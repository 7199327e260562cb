package com.obtalor.riderchat;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

final class RiderHttpClient {
    /**
     * Keeps at most 8 idle connections, each evicted after 2 minutes idle. While the system
     * property riderchat.server is set (e.g. "https://127.0.0.1:8443", the server replacement),
     * every request, WebSocket handshakes included, goes to that scheme, host and port with its
     * path and query, X-Rider-Host naming the host it was meant for; unset, nothing changes.
     */
    private static final OkHttpClient SHARED = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(8, 2, TimeUnit.MINUTES))
            .addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl target = target(request.url());
                if (target == null) return chain.proceed(request);
                // The response carries the caller's own request again.
                return chain.proceed(request.newBuilder().url(target)
                        .header("X-Rider-Host", request.url().host()).build())
                        .newBuilder().request(request).build();
            })
            .build();

    private RiderHttpClient() {
    }

    /** All default callers share one client and its connection pool; callers needing
     * other settings derive a builder from it via builder(). */
    static OkHttpClient shared() {
        return SHARED;
    }

    static OkHttpClient.Builder builder() {
        return SHARED.newBuilder();
    }

    /** The URL to open for code that makes its own connection (see SHARED). */
    static String url(String url) {
        HttpUrl target = target(HttpUrl.get(url));
        return target == null ? url : target.toString();
    }

    private static HttpUrl target(HttpUrl url) {
        String server = System.getProperty("riderchat.server");
        if (server == null) return null;
        HttpUrl base = HttpUrl.get(server);
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
