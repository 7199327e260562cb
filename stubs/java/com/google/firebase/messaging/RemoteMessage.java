// Stand-in for Firebase Cloud Messaging (push delivery needs Google's servers): a data message; see README.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/** The data of one push, as the server sent it. */
public final class RemoteMessage {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() { return data; }
}
