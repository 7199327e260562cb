// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

/** An e-mail and password pair, checked by FirebaseUser.reauthenticate. */
public class AuthCredential {
    final String email, password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
