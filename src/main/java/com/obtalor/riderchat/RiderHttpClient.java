package com.obtalor.riderchat;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

final class RiderHttpClient {
    /**
     * Keeps at most 8 idle connections, each evicted after 2 minutes idle.
     */
    private static final OkHttpClient SHARED = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(8, 2, TimeUnit.MINUTES))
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
}
