// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

/** An ID token: "rcid." + Base64url (no padding) of {"uid","email","email_verified","iat"}. */
public class GetTokenResult {
    private final String token;
    final long issuedAt;

    GetTokenResult(String token, long issuedAt) {
        this.token = token;
        this.issuedAt = issuedAt;
    }

    public String getToken() { return token; }
}
