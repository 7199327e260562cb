// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The signed-in account as this device last saw it: the e-mail and verified flag change only on
 * reload(), while ID tokens are minted from the stored account.
 */
public class FirebaseUser {
    /** A cached token is handed out again for up to an hour, as the real one is. */
    private static final long TOKEN_LIFETIME_S = 3600;
    private final FirebaseAuth.Account account;
    private volatile String email;
    private volatile boolean verified;
    private volatile GetTokenResult token;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        email = account.email;
        verified = account.verified;
        token = mint();
    }

    public String getUid() { return account.uid; }

    public String getEmail() { return email; }

    public boolean isEmailVerified() { return verified; }

    public FirebaseUserMetadata getMetadata() { return new FirebaseUserMetadata(account.createdAt); }

    public Task<Void> reload() {
        return FirebaseAuth.later(() -> {
            email = account.email;
            verified = account.verified;
            return null;
        });
    }

    /** Minted here, so it is ready at once; a forced or stale one is minted afresh. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        GetTokenResult cached = token;
        if (forceRefresh || System.currentTimeMillis() / 1000 - cached.issuedAt >= TOKEN_LIFETIME_S) token = cached = mint();
        return Tasks.forResult(cached);
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.send(account.email, "VERIFY_EMAIL", account);
            return null;
        });
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            if (!account.email.equalsIgnoreCase(credential.email.trim()))
                throw new FirebaseAuthException("ERROR_USER_MISMATCH", "The credential belongs to another account.");
            if (!account.password.equals(credential.password))
                throw new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is wrong.");
            return null;
        });
    }

    /** Mails a VERIFY_AND_CHANGE_EMAIL code to the new address; the e-mail changes once it is applied. */
    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        return FirebaseAuth.later(() -> {
            String address = FirebaseAuth.checkedEmail(newEmail);
            if (FirebaseAuth.find(address) != null)
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already used by another account.");
            FirebaseAuth.send(address, "VERIFY_AND_CHANGE_EMAIL", account);
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkPassword(password);
            account.password = password;
            return null;
        });
    }

    private GetTokenResult mint() {
        long now = System.currentTimeMillis() / 1000;
        try {
            String claims = new JSONObject().put("uid", account.uid).put("email", account.email)
                    .put("email_verified", account.verified).put("iat", now).toString();
            return new GetTokenResult("rcid." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.getBytes(StandardCharsets.UTF_8)), now);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
