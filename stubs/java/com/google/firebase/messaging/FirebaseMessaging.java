// Stand-in for Firebase Cloud Messaging (push delivery needs Google's servers): a device token and delivery from the server replacement; see README.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Hands out one random registration token for the life of the process. Google's push servers
 * can't be reached; while the system property riderchat.server is set, the device keeps a WSS to
 * the server replacement (/api/oracle/status/data/push?token=…) and each push it sends is handed,
 * on a background thread, to the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT, made on the application as the host would. The new token
 * goes to that service's onNewToken once.
 */
public class FirebaseMessaging {
    private static final String EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token;
    private final ExecutorService handler = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Firebase-Messaging");
        thread.setDaemon(true);
        return thread;
    });
    private OkHttpClient client;
    private WebSocket socket;
    private boolean announced;

    private FirebaseMessaging() {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static FirebaseMessaging getInstance() {
        INSTANCE.connect();
        return INSTANCE;
    }

    /** Answers later on the main thread, as the real registration does. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(token));
        return source.getTask();
    }

    /** Opens the push socket unless one is open (or the setting is unset). */
    private synchronized void connect() {
        String server = System.getProperty("riderchat.server");
        if (server == null || socket != null) return;
        if (client == null) client = new OkHttpClient();
        HttpUrl url = HttpUrl.get(server).newBuilder().encodedPath("/api/oracle/status/data/push")
                .addQueryParameter("token", token).build();
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    Map<String, String> data = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!json.isNull(key)) data.put(key, json.optString(key));
                    }
                    handler.execute(() -> {
                        FirebaseMessagingService service = service();
                        if (service != null) service.onMessageReceived(new RemoteMessage(data));
                    });
                } catch (Exception error) {
                    Log.w("FirebaseMessaging", "Push dropped", error);
                }
            }

            @Override public void onClosing(WebSocket webSocket, int code, String reason) { closed(webSocket); }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) { closed(webSocket); }
        });
        if (announced) return;
        announced = true;
        handler.execute(() -> {
            FirebaseMessagingService service = service();
            if (service != null) service.onNewToken(token);
        });
    }

    private synchronized void closed(WebSocket closed) {
        if (socket == closed) socket = null;
    }

    /** The app's messaging service, made on the current application, or null when none is registered. */
    private static FirebaseMessagingService service() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app == null) return null;
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(EVENT).setPackage(app.getPackageName()), 0);
            if (found == null || found.isEmpty()) return null;
            FirebaseMessagingService service = (FirebaseMessagingService) app.getClassLoader()
                    .loadClass(found.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
            service.attach(app);
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException error) {
            Log.w("FirebaseMessaging", "No messaging service", error);
            return null;
        }
    }
}
