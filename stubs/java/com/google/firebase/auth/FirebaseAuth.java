// Stand-in for Firebase Authentication (not served): in-process accounts; see README.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * E-mail and password accounts kept for the life of the process. Calls answer later on the main
 * thread, as the real service does; e-mails sent by the service land in {@link #outbox()}.
 */
public class FirebaseAuth {
    public interface AuthStateListener { void onAuthStateChanged(FirebaseAuth auth); }

    /** An e-mail the service sent: kind VERIFY_EMAIL, PASSWORD_RESET or VERIFY_AND_CHANGE_EMAIL. */
    public record OutOfBandCode(String email, String kind, String code, String uid) {}

    /** One account as the service stores it. */
    static final class Account {
        final String uid;
        final long createdAt = System.currentTimeMillis();
        volatile String email, password;
        volatile boolean verified;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final List<OutOfBandCode> OUTBOX = new CopyOnWriteArrayList<>();
    private static final Set<String> USED = ConcurrentHashMap.newKeySet();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts null in each process, whereas Firebase restores the last signed-in user from disk.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    /**
     * Needs no initialised FirebaseApp here; Firebase's getInstance throws IllegalStateException
     * when the default app is not set up.
     */
    public static FirebaseAuth getInstance() { return INSTANCE; }

    /** Every e-mail sent so far, oldest first. */
    public static List<OutOfBandCode> outbox() { return new ArrayList<>(OUTBOX); }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            String address = checkedEmail(email);
            // Firebase fails here with FirebaseAuthUserCollisionException, and with other
            // subclasses for other errors; this stub throws plain FirebaseAuthException carrying
            // just the error code.
            if (find(address) != null)
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already used by another account.");
            checkPassword(password);
            Account account = new Account(randomString(28), address, password);
            ACCOUNTS.put(account.uid, account);
            signIn(account);
            return new AuthResult();
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            Account account = find(checkedEmail(email));
            if (account == null)
                throw new FirebaseAuthException("ERROR_USER_NOT_FOUND", "No account has this email address.");
            if (!account.password.equals(password))
                throw new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is wrong.");
            signIn(account);
            return new AuthResult();
        });
    }

    /** Succeeds for unknown addresses too, so the answer does not tell which ones are registered. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            Account account = find(checkedEmail(email));
            if (account != null) send(account.email, "PASSWORD_RESET", account);
            return null;
        });
    }

    /** Applies a VERIFY_EMAIL or VERIFY_AND_CHANGE_EMAIL code, as opening the mailed link does. */
    public Task<Void> applyActionCode(String code) {
        return later(() -> {
            OutOfBandCode mail = take(code, "VERIFY_EMAIL", "VERIFY_AND_CHANGE_EMAIL");
            Account account = ACCOUNTS.get(mail.uid());
            if (mail.kind().equals("VERIFY_AND_CHANGE_EMAIL")) {
                if (find(mail.email()) != null)
                    throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already used by another account.");
                account.email = mail.email();
            } else if (!mail.email().equals(account.email)) {
                throw new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid.");
            }
            account.verified = true;
            return null;
        });
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return later(() -> {
            checkPassword(newPassword);
            OutOfBandCode mail = take(code, "PASSWORD_RESET");
            ACCOUNTS.get(mail.uid()).password = newPassword;
            return null;
        });
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** The listener also hears the current state once, right after it is added. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        MAIN.post(() -> { if (listeners.contains(listener)) listener.onAuthStateChanged(this); });
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    private void signIn(Account account) {
        currentUser = new FirebaseUser(account);
        notifyListeners();
    }

    private void notifyListeners() {
        MAIN.post(() -> { for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this); });
    }

    /** Runs work on the main thread after the caller returns and completes the task with its answer. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        MAIN.post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    static Account find(String email) {
        for (Account account : ACCOUNTS.values()) if (account.email.equals(email)) return account;
        return null;
    }

    static String checkedEmail(String email) throws FirebaseAuthException {
        // A null or empty address fails the task with ERROR_INVALID_EMAIL here; Firebase throws
        // IllegalArgumentException from the call itself for null or empty input.
        String address = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(address).matches())
            throw new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        return address;
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6)
            throw new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be at least 6 characters long.");
    }

    static void send(String email, String kind, Account account) {
        OUTBOX.add(new OutOfBandCode(email, kind, randomString(32), account.uid));
    }

    /** Marks a mailed code of one of the kinds used and returns it; each code works once. */
    private static OutOfBandCode take(String code, String... kinds) throws FirebaseAuthException {
        // Codes never expire here, while Firebase's out-of-band codes do.
        for (OutOfBandCode mail : OUTBOX) {
            if (mail.code().equals(code) && List.of(kinds).contains(mail.kind()) && USED.add(code)) return mail;
        }
        throw new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid or was already used.");
    }

    static String randomString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return out.toString();
    }
}
