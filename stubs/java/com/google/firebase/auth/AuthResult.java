// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

/** The result of a sign-in or registration; the project reads the user from FirebaseAuth instead. */
public class AuthResult {
    AuthResult() {}
}
