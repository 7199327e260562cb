// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** A refused sign-in call, named by its error code (ERROR_WRONG_PASSWORD, ...). */
public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
