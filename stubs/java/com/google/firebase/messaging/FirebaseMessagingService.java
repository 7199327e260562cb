// Stand-in for Firebase Cloud Messaging (push delivery needs Google's servers): the app's push service base; see README.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service an app registers for com.google.firebase.MESSAGING_EVENT. FirebaseMessaging creates
 * it on the application and calls it on a background thread.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** The host's part: the service's context is the application. */
    final void attach(Context application) { attachBaseContext(application); }
}
