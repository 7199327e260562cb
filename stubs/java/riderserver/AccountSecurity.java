// Server replacement for RiderChat's backend (runs on loopback; see README): the account-security route (authenticator and device sessions).
package riderserver;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * POST /api/oracle/status/data/account-security {action, …} with the signed-in user's token.
 * The authenticator is RFC 6238 TOTP (HMAC-SHA1, 30 s steps, 6 digits, one step either way) with
 * a secret made here; a passed code gives a proof (64 hex) that status accepts until the
 * authenticator is turned off. Device sessions live at accountSessions/{uid}/devices/{deviceId}
 * {device, createdAt, revoked}, where the app watches its own.
 */
final class AccountSecurity {
    private static final long SETUP_MS = 10 * 60 * 1000;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final RiderServer server;
    /** uid to the enabled secret, a pending {secret, until}, recovery codes left, proofs, last step used. */
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, Object[]> pending = new HashMap<>();
    private final Map<String, Set<String>> recovery = new HashMap<>();
    private final Map<String, Set<String>> proofs = new HashMap<>();
    private final Map<String, Long> lastStep = new HashMap<>();
    /** The token that registered each device ("uid/deviceId"), to know a caller's own device. */
    private final Map<String, String> registeredBy = new HashMap<>();

    AccountSecurity(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "account-security", this::answer);
    }

    /** Whether a request's mfaProof is one the user got from a passed code. */
    synchronized boolean proofValid(String uid, String proof) {
        return proof != null && proofs.getOrDefault(uid, Set.of()).contains(proof);
    }

    private synchronized Object answer(Call call) throws Failure {
        String uid = call.uid();
        String code = call.text("code").replace(" ", "");
        switch (call.text("action")) {
            case "status": {
                boolean enabled = secrets.containsKey(uid);
                // No account is made to have one here (the security center reports MFA as not enforced).
                return Json.object("enabled", enabled, "required", false,
                        "verified", enabled && proofValid(uid, call.text("proof")));
            }
            case "setup": {
                if (secrets.containsKey(uid)) throw new Failure(409, "İki aşamalı doğrulama zaten etkin.");
                byte[] key = new byte[20];
                RANDOM.nextBytes(key);
                String secret = base32(key);
                pending.put(uid, new Object[] {secret, System.currentTimeMillis() + SETUP_MS});
                return Json.object("secret", secret, "uri", "otpauth://totp/RiderChat:" + uid + "?secret="
                        + secret + "&issuer=RiderChat&algorithm=SHA1&digits=6&period=30");
            }
            case "enable": {
                Object[] setup = pending.get(uid);
                if (setup == null || (Long) setup[1] < System.currentTimeMillis()) {
                    throw new Failure(410, "Kurulumun süresi doldu, yeniden başlat.");
                }
                if (!totp(uid, (String) setup[0], code)) throw wrongCode();
                pending.remove(uid);
                secrets.put(uid, (String) setup[0]);
                Set<String> codes = new HashSet<>();
                while (codes.size() < 10) codes.add(hex(4) + "-" + hex(4));
                recovery.put(uid, codes);
                return Json.object("proof", proof(uid), "recoveryCodes", new ArrayList<>(codes));
            }
            case "verify": {
                checkCode(uid, code);
                Map<String, Object> answer = Json.object("proof", proof(uid));
                if (code.contains("-")) answer.put("recoveryLeft", recovery.get(uid).size());
                return answer;
            }
            case "disable":
                checkCode(uid, code);
                secrets.remove(uid);
                recovery.remove(uid);
                proofs.remove(uid);
                return Json.object("ok", true);
            case "register": {
                String device = device(call);
                server.documents.commit(write(uid, device, "set", Json.object("device", List.of("v", call.text("device")),
                        "createdAt", List.of("t", System.currentTimeMillis()), "revoked", List.of("v", false))));
                registeredBy.put(uid + "/" + device, call.token);
                return Json.object("ok", true);
            }
            case "sessions": {
                List<Object> sessions = new ArrayList<>();
                for (Object record : records(uid)) {
                    Map<?, ?> item = (Map<?, ?>) record;
                    Map<?, ?> fields = (Map<?, ?>) ((List<?>) item.get("body")).get(1);
                    String path = (String) item.get("path");
                    sessions.add(0, Json.object("deviceId", path.substring(path.lastIndexOf('/') + 1),
                            "device", value(fields.get("device")), "createdAt", value(fields.get("createdAt")),
                            "revoked", Boolean.TRUE.equals(value(fields.get("revoked")))));
                }
                return Json.object("sessions", sessions);
            }
            case "revoke": {
                String device = device(call);
                if (records(uid).stream().noneMatch(item -> ((Map<?, ?>) item).get("path")
                        .equals(path(uid, device)))) throw new Failure(404, "Oturum bulunamadı.");
                revoke(uid, Set.of(device), true);
                return Json.object("ok", true);
            }
            case "revokeOthers":
                revoke(uid, Set.of(device(call)), false);
                return Json.object("ok", true);
            default:
                throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    /**
     * Marks device sessions revoked: the named ones (only) or every one but them. Without a named
     * device the caller's own is the one its token registered.
     */
    synchronized void revoke(String uid, Set<String> devices, boolean only) throws Failure {
        List<Object> writes = new ArrayList<>();
        for (Object record : records(uid)) {
            String path = (String) ((Map<?, ?>) record).get("path");
            if (devices.contains(path.substring(path.lastIndexOf('/') + 1)) != only) continue;
            writes.addAll((List<?>) write(uid, path.substring(path.lastIndexOf('/') + 1), "merge",
                    Json.object("revoked", List.of("v", true))).get("writes"));
        }
        if (!writes.isEmpty()) server.documents.commit(Json.object("writes", writes));
    }

    /** The devices the token registered, for security-center's revokeOthers. */
    synchronized Set<String> devicesOf(String uid, String token) {
        Set<String> devices = new HashSet<>();
        registeredBy.forEach((key, by) -> {
            if (key.startsWith(uid + "/") && by.equals(token)) devices.add(key.substring(uid.length() + 1));
        });
        return devices;
    }

    private static String device(Call call) throws Failure {
        String device = call.text("deviceId");
        if (device.isEmpty() || device.contains("/")) throw new Failure(400, "Cihaz kimliği eksik.");
        return device;
    }

    private static String path(String uid, String device) {
        return "accountSessions/" + uid + "/devices/" + device;
    }

    private static Map<String, Object> write(String uid, String device, String op, Map<String, Object> fields) {
        return Json.object("writes", List.of(Json.object("op", op, "path", path(uid, device), "data", List.of("m", fields))));
    }

    private List<?> records(String uid) throws Failure {
        return (List<?>) server.documents.query(Json.object("path", "accountSessions/" + uid + "/devices",
                "ordering", List.of(List.of("createdAt", "asc")))).get("records");
    }

    private static Object value(Object pair) {
        return pair == null ? null : ((List<?>) pair).get(1);
    }

    /** A current TOTP code or an unused recovery code of the enabled authenticator. */
    private void checkCode(String uid, String code) throws Failure {
        String secret = secrets.get(uid);
        if (secret == null) throw new Failure(400, "İki aşamalı doğrulama etkin değil.");
        if (!(code.contains("-") ? recovery.get(uid).remove(code.toLowerCase()) : totp(uid, secret, code))) throw wrongCode();
    }

    /** RFC 6238 with one step of clock drift either way; a step once used is not accepted again. */
    private boolean totp(String uid, String secret, String code) {
        if (!code.matches("\\d{6}")) return false;
        long step = System.currentTimeMillis() / 30_000;
        for (long at = step - 1; at <= step + 1; at++) {
            if (at > lastStep.getOrDefault(uid, Long.MIN_VALUE) && code(secret, at).equals(code)) {
                lastStep.put(uid, at);
                return true;
            }
        }
        return false;
    }

    /** The 6-digit code of a base32 secret at a 30 s step (RFC 4226 dynamic truncation). */
    static String code(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unbase32(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1_000_000;
            return String.format("%06d", binary);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String proof(String uid) {
        String proof = hex(32);
        proofs.computeIfAbsent(uid, key -> new HashSet<>()).add(proof);
        return proof;
    }

    private static Failure wrongCode() {
        return new Failure(400, "Doğrulama kodu hatalı.");
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder output = new StringBuilder();
        for (byte b : random) output.append(String.format("%02x", b));
        return output.toString();
    }

    private static String base32(byte[] data) {
        StringBuilder output = new StringBuilder();
        for (int bit = 0; bit < data.length * 8; bit += 5) {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                int at = bit + i;
                value = value << 1 | (at < data.length * 8 ? data[at / 8] >> (7 - at % 8) & 1 : 0);
            }
            output.append(BASE32.charAt(value));
        }
        return output.toString();
    }

    private static byte[] unbase32(String text) {
        String clean = text.toUpperCase().replaceAll("[^A-Z2-7]", "");
        byte[] output = new byte[clean.length() * 5 / 8];
        for (int bit = 0; bit < output.length * 8; bit++) {
            int value = BASE32.indexOf(clean.charAt(bit / 5));
            if ((value >> (4 - bit % 5) & 1) != 0) output[bit / 8] |= (byte) (0x80 >> (bit % 8));
        }
        return output;
    }
}
