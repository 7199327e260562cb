// Server replacement for RiderChat's backend (runs on loopback; see README): premium.example's premium and premium-gifts, the Premium and RiderPro memberships.
package riderserver;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * Premium and RiderPro come only from codes: a super admin creates them ("RIDER-…" for Premium,
 * "RIDERPRO-…" for RiderPro, durationDays 0 = unlimited), a user redeems one once, and it runs
 * from then on the server clock until it expires or is revoked. Active RiderPro counts as Premium.
 * premium-gifts: an active Premium member makes one 3-day Premium code a month.
 */
final class Premium {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final RiderServer server;
    /**
     * Codes by id, newest last: id, code, tier (premium|riderpro), durationDays, status
     * (unused|used|revoked), createdBy, holder (once used), until (ms once used, 0 = unlimited).
     */
    final Map<String, Map<String, Object>> codes = new LinkedHashMap<>();
    /** uid to its RiderPro look {frame, theme}. */
    private final Map<String, Map<String, Object>> looks = new HashMap<>();
    private final ProCollections collections = new ProCollections(this);
    /** uid to the month (yyyy-MM, server clock) of its last gift code. */
    private final Map<String, String> gifts = new HashMap<>();

    Premium(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "premium", this::premiumRoute);
        routes.put(RiderServer.DATA + "premium-gifts", this::gifts);
    }

    /** Whether the user has Premium now (RiderPro counts). */
    synchronized boolean premium(String uid) {
        return end(uid, "premium") != null || riderPro(uid);
    }

    /** Whether the user has RiderPro now. */
    synchronized boolean riderPro(String uid) {
        return end(uid, "riderpro") != null;
    }

    /** The end (ms, 0 = unlimited) of the user's membership of the tier in force now, or null. */
    private Long end(String uid, String tier) {
        long now = System.currentTimeMillis();
        Long end = null;
        for (Map<String, Object> code : codes.values()) {
            if (!uid.equals(code.get("holder")) || !tier.equals(code.get("tier")) || !"used".equals(code.get("status"))) continue;
            long until = (Long) code.get("until");
            if (until == 0) return 0L;
            if (until > now && (end == null || until > end)) end = until;
        }
        return end;
    }

    private synchronized Object premiumRoute(Call call) throws Failure {
        String uid = call.uid();
        String action = call.text("action");
        switch (action) {
            case "status": return status(uid);
            case "redeem": redeem(uid, call.text("code"), "premium"); return status(uid);
            case "riderpro-status": return proStatus(uid);
            case "riderpro-profile": return proStatus(call.text("userId"));
            case "riderpro-redeem": redeem(uid, call.text("code"), "riderpro"); return proStatus(uid);
            case "riderpro-frame":
                look(uid).put("frame", required(call, "frame"));
                return proStatus(uid);
            case "riderpro-style":
                Map<String, Object> look = look(uid);
                look.put("theme", required(call, "theme"));
                if (call.flag("matchFrame")) look.put("frame", "theme_auto");
                return proStatus(uid);
            default:
        }
        if (action.startsWith("riderpro-collection-")) return collections.answer(uid, action.substring(20), call);
        if (!action.startsWith("admin-") && !action.startsWith("riderpro-admin-")) throw new Failure(400, "Bilinmeyen işlem.");
        if (!server.superAdmin(uid)) throw new Failure(403, "Yetkin yok.");
        String tier = action.startsWith("riderpro-") ? "riderpro" : "premium";
        switch (action.substring(action.indexOf("admin-") + 6)) {
            case "list": return list(tier);
            case "create":
                int count = tier.equals("premium") ? 1 : number(call, "count");
                if (count < 1 || count > 50) throw new Failure(400, "Kod sayısı 1–50 olmalı.");
                List<Object> made = new ArrayList<>();
                for (int i = 0; i < count; i++) made.add(create(uid, tier, number(call, "durationDays")));
                return Json.object("code", made.get(0), "codes", made);
            case "revoke":
                code(call.text("id"), tier).put("status", "revoked");
                return Json.object("ok", true);
            case "extend":
                Map<String, Object> code = code(call.text("id"), tier);
                if (!"used".equals(code.get("status"))) throw new Failure(409, "Yalnızca kullanılmış kod uzatılır.");
                int days = number(call, "durationDays");
                long until = (Long) code.get("until");
                if (days == 0) code.put("until", 0L);
                else if (until != 0) code.put("until", Math.max(until, System.currentTimeMillis()) + days * DAY);
                return Json.object("ok", true);
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    /** {active, expiresAt (ms) or null}: Premium, or RiderPro in its place. */
    synchronized Map<String, Object> status(String uid) {
        Long premium = end(uid, "premium"), pro = end(uid, "riderpro");
        Long end = premium == null ? pro : premium;
        if (premium != null && pro != null) end = premium == 0 || pro == 0 ? 0 : Math.max(premium, pro);
        return Json.object("active", end != null, "expiresAt", end == null || end == 0 ? null : (Object) end);
    }

    /** {active, expiresAt (null = unlimited, 0 when none), frame, theme} of the user's RiderPro. */
    private Map<String, Object> proStatus(String uid) {
        Long end = end(uid, "riderpro");
        Map<String, Object> output = Json.object("active", end != null, "expiresAt", end == null ? (Object) 0L : end == 0 ? null : end);
        output.putAll(looks.getOrDefault(uid, Json.object("frame", "classic", "theme", "aurora_crystal")));
        return output;
    }

    /** The user's look to change; RiderPro members only (a super admin too needs a code). */
    private Map<String, Object> look(String uid) throws Failure {
        if (!riderPro(uid)) throw new Failure(403, "RiderPro üyeliği gerekli.");
        return looks.computeIfAbsent(uid, key -> Json.object("frame", "classic", "theme", "aurora_crystal"));
    }

    private void redeem(String uid, String text, String tier) throws Failure {
        Map<String, Object> code = null;
        for (Map<String, Object> item : codes.values()) if (item.get("code").equals(text.trim().toUpperCase())) code = item;
        if (code == null || !tier.equals(code.get("tier"))) throw new Failure(404, "Kod geçersiz.");
        if ("revoked".equals(code.get("status"))) throw new Failure(410, "Bu kod iptal edilmiş.");
        if (!"unused".equals(code.get("status"))) throw new Failure(409, "Bu kod daha önce kullanılmış.");
        // A code adds its days after the membership the user already has.
        Long end = end(uid, tier);
        long days = ((Number) code.get("durationDays")).longValue();
        code.put("status", "used");
        code.put("holder", uid);
        code.put("usedAt", System.currentTimeMillis());
        code.put("until", days == 0 || end != null && end == 0 ? 0L
                : (end == null ? System.currentTimeMillis() : end) + days * DAY);
    }

    String create(String uid, String tier, int days) throws Failure {
        if (days < 0) throw new Failure(400, "Geçersiz süre.");
        StringBuilder text = new StringBuilder(tier.equals("premium") ? "RIDER" : "RIDERPRO");
        for (int i = 0; i < 12; i++) text.append(i % 4 == 0 ? "-" : "").append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        String id = Long.toString(System.nanoTime(), 36) + RANDOM.nextInt(1000);
        codes.put(id, Json.object("id", id, "code", text.toString(), "tier", tier, "durationDays", days,
                "status", "unused", "createdBy", uid, "createdAt", System.currentTimeMillis()));
        return text.toString();
    }

    /** {items}: the tier's codes, newest first, each with its holder's riderId and name once used. */
    private Map<String, Object> list(String tier) throws Failure {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> code : codes.values()) {
            if (!tier.equals(code.get("tier"))) continue;
            Map<String, Object> item = Json.object("id", code.get("id"), "code", code.get("code"),
                    "durationDays", code.get("durationDays"), "status", code.get("status"), "riderId", "");
            Object holder = code.get("holder");
            if (holder != null) {
                Map<?, ?> user = (Map<?, ?>) server.documents.get("users/" + holder).get("record");
                Map<?, ?> fields = user == null ? Map.of() : (Map<?, ?>) ((List<?>) user.get("body")).get(1);
                Object riderId = value(fields.get("riderId")), username = value(fields.get("username"));
                item.put("riderId", riderId == null ? "" : riderId);
                item.put("username", username == null ? "" : username);
                item.put("profile", Json.object("uid", holder, "riderId", item.get("riderId"), "username", item.get("username")));
                item.put("expiresAt", (Long) code.get("until") == 0 ? null : code.get("until"));
            }
            items.add(0, item);
        }
        return Json.object("items", items);
    }

    private Map<String, Object> code(String id, String tier) throws Failure {
        Map<String, Object> code = codes.get(id);
        if (code == null || !tier.equals(code.get("tier"))) throw new Failure(404, "Kod bulunamadı.");
        return code;
    }

    /** premium-gifts: status → {active, remaining}; create → {code}, a 3-day Premium code. */
    private synchronized Object gifts(Call call) throws Failure {
        String uid = call.uid();
        String month = ZonedDateTime.now(ZoneOffset.UTC).toString().substring(0, 7);
        int remaining = month.equals(gifts.get(uid)) ? 0 : 1;
        switch (call.text("action")) {
            case "status": return Json.object("active", premium(uid), "remaining", remaining);
            case "create":
                if (!premium(uid)) throw new Failure(403, "Hediye kodu için aktif Premium üyeliği gerekli.");
                if (remaining == 0) throw new Failure(429, "Bu ayki hediye hakkın kullanıldı.");
                gifts.put(uid, month);
                return Json.object("code", create(uid, "premium", 3));
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    private static String required(Call call, String key) throws Failure {
        String value = call.text(key);
        if (value.isEmpty() || value.length() > 120) throw new Failure(400, "Geçersiz seçim.");
        return value;
    }

    private static int number(Call call, String key) throws Failure {
        if (!(call.body.get(key) instanceof Number)) throw new Failure(400, "Geçersiz istek.");
        return ((Number) call.body.get(key)).intValue();
    }

    private static Object value(Object pair) {
        return pair == null ? null : ((List<?>) pair).get(1);
    }
}
