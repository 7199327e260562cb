// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

/** A sign-in that needs a second factor. The in-process accounts have none, so it is never thrown. */
public class FirebaseAuthMultiFactorException extends FirebaseAuthException {
    public FirebaseAuthMultiFactorException(String errorCode, String message) { super(errorCode, message); }
}
