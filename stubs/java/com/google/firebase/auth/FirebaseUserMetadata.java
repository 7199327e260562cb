// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creationTimestamp;

    FirebaseUserMetadata(long creationTimestamp) { this.creationTimestamp = creationTimestamp; }

    /** Milliseconds since the epoch when the account was created. */
    public long getCreationTimestamp() { return creationTimestamp; }
}
