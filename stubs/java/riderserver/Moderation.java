// Server replacement for RiderChat's backend (runs on loopback; see README): roles, reports, penalties and appeals of the management console.
package riderserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * rider-social-tools operations role ({action:get} → {role}) and report (submit, mine, lookup, list,
 * detail, claim, release, resolve, penalize, penalties, revoke, banned-users, appeals,
 * appeal-resolve, roster, assign, role-history, audit, clear-history). Super admins are
 * riderserver.superAdmins; they name up to 3 admins and 10 moderators, whom they may suspend.
 * Penalties go to the store own-penalties reads, and the document routes refuse a penalized kind's
 * writes with 403 RIDER_PENALTY:&lt;kind&gt;, as do room voice tokens.
 */
final class Moderation {
    private static final int MAX_ADMINS = 3, MAX_MODERATORS = 10, PAGE = 20, CONTEXT = 30;
    private final RiderServer server;
    /** uid → {role admin|moderator, suspended, assignedAt}. */
    private final Map<String, Map<String, Object>> staff = new LinkedHashMap<>();
    /** id, uid (reporter), kind, category, reason, targetUid, path, contentId, state, claimedBy, createdAt, priority, sensitive, evidence, context, note. */
    private final List<Map<String, Object>> reports = new ArrayList<>();
    /** id, actor, target, previousRole, role, at. */
    private final List<Map<String, Object>> roleHistory = new ArrayList<>();
    /** actor, target, action, role, at: every console action. */
    private final List<Map<String, Object>> audit = new ArrayList<>();

    Moderation(RiderServer server) {
        this.server = server;
    }

    void register() {
        server.tools.operations.put("role", call -> Json.object("role", role(call.uid())));
        server.tools.operations.put("report", this::report);
        server.documents.writeRules.add(this::check);
    }

    /** super, admin, moderator or "" (suspended staff have none). */
    synchronized String role(String uid) {
        if (server.superAdmin(uid)) return "super";
        Map<String, Object> member = staff.get(uid);
        return member == null || Boolean.TRUE.equals(member.get("suspended")) ? "" : (String) member.get("role");
    }

    /**
     * A penalized kind's writes (messages: any chat message; call: a new private call) and deletes
     * of others' rooms and messages, except by the room's owner or a super admin.
     */
    private void check(String uid, String path, Object old, Object data) throws Failure {
        String[] parts = path.split("/");
        boolean message = parts.length == 2 && parts[0].equals("globalMessages")
                || parts.length >= 4 && parts[parts.length - 2].equals("messages");
        if (data == null) {
            if (old == null || server.superAdmin(uid)) return;
            Map<?, ?> fields = (Map<?, ?>) Groups.plain(old);
            if (parts.length == 2 && parts[0].equals("rooms") && !uid.equals(fields.get("ownerId"))
                    || message && fields.get("senderUid") != null && !uid.equals(fields.get("senderUid"))) {
                throw new Failure(403, "Bu işleme erişim yetkin yok.");
            }
            return;
        }
        if (message && old == null) penalty(uid, "message");
        if (parts.length == 2 && parts[0].equals("privateCalls") && old == null) penalty(uid, "call");
    }

    /** 403 RIDER_PENALTY:kind while the user has that kind of penalty in force. */
    void penalty(String uid, String kind) throws Failure {
        if (server.accounts.active(uid, kind) != null) throw new Failure(403, "RIDER_PENALTY:" + kind);
    }

    private synchronized Object report(Call call) throws Failure {
        String uid = call.uid();
        String role = role(uid);
        String action = call.text("action");
        switch (action) {
            case "submit": return submit(uid, call);
            case "mine": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> report : reports) if (uid.equals(report.get("uid"))) items.add(0,
                        Json.object("id", report.get("id"), "category", report.get("category"),
                                "state", report.get("state"), "createdAt", report.get("createdAt")));
                return Json.object("items", items);
            }
            default:
        }
        if (role.isEmpty()) throw forbidden();
        boolean superAdmin = role.equals("super");
        switch (action) {
            case "lookup": {
                Map<String, Object> id = read("riderIds/" + call.text("riderId").toLowerCase(java.util.Locale.ROOT));
                if (id == null) throw new Failure(404, "Kullanıcı bulunamadı.");
                return Json.object("person", person((String) id.get("uid")));
            }
            case "list": return list(call.text("state"));
            case "detail": {
                Map<String, Object> report = find(reports, call.text("id"));
                return Json.object("evidence", report.get("evidence"), "context", report.get("context"));
            }
            case "claim": case "release": {
                Map<String, Object> report = open(call.text("id"));
                Object by = report.get("claimedBy");
                if (by != null && !by.equals(uid) && !superAdmin) throw new Failure(409, "Bu şikâyeti başka bir yetkili inceliyor.");
                report.put("claimedBy", action.equals("claim") ? uid : null);
                return log(uid, (String) report.get("targetUid"), "report-" + action, role);
            }
            case "resolve": {
                Map<String, Object> report = open(call.text("id"));
                String decision = call.text("decision");
                if (!decision.equals("accepted") && !decision.equals("rejected")) throw invalid();
                if (call.text("note").trim().length() < 3) throw new Failure(400, "Not gerekli.");
                if (report.get("claimedBy") != null && !uid.equals(report.get("claimedBy")) && !superAdmin) {
                    throw new Failure(409, "Bu şikâyeti başka bir yetkili inceliyor.");
                }
                report.put("state", decision);
                report.put("note", call.text("note").trim());
                return log(uid, (String) report.get("targetUid"), "report-" + decision, role);
            }
            case "penalize": return penalize(uid, role, call);
            case "penalties": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> penalty : server.accounts.penalties) {
                    if (call.flag("activeOnly") && !inForce(penalty)) continue;
                    items.add(0, penaltyItem(penalty));
                }
                return Json.object("items", items);
            }
            case "revoke": {
                Map<String, Object> penalty = find(server.accounts.penalties, call.text("id"));
                if (!superAdmin && !uid.equals(penalty.get("actor"))) throw forbidden();
                if (!inForce(penalty)) throw new Failure(409, "Ceza zaten sona ermiş.");
                if (call.text("reason").trim().length() < 3) throw new Failure(400, "Gerekçe gerekli.");
                server.accounts.revokePenalty((String) penalty.get("id"));
                penalty.put("revokeReason", call.text("reason").trim());
                return log(uid, (String) penalty.get("uid"), "revoke", (String) penalty.get("kind"));
            }
            default:
        }
        if (!superAdmin) throw forbidden();
        switch (action) {
            case "banned-users": {
                List<Map<String, Object>> banned = new ArrayList<>();
                for (Map<String, Object> penalty : server.accounts.penalties) {
                    if ("account".equals(penalty.get("kind")) && inForce(penalty)) banned.add(penalty);
                }
                int from = call.text("cursor").isEmpty() ? 0 : Integer.parseInt(call.text("cursor"));
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> penalty : banned.subList(Math.min(from, banned.size()), Math.min(from + PAGE, banned.size()))) {
                    items.add(penaltyItem(penalty));
                }
                return Json.object("items", items, "next", from + PAGE < banned.size() ? String.valueOf(from + PAGE) : null);
            }
            case "appeals": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> appeal : server.accounts.appeals) if ("pending".equals(appeal.get("state"))) items.add(
                        Json.object("id", appeal.get("id"), "person", person((String) appeal.get("uid")),
                                "kind", appeal.get("kind"), "reason", appeal.get("reason"), "at", appeal.get("at")));
                return Json.object("items", items);
            }
            case "appeal-resolve": {
                Map<String, Object> appeal = find(server.accounts.appeals, call.text("id"));
                String decision = call.text("decision");
                if (!"pending".equals(appeal.get("state"))) throw new Failure(409, "İtiraz zaten değerlendirildi.");
                if (!decision.equals("accepted") && !decision.equals("rejected")) throw invalid();
                if (call.text("note").trim().length() < 3) throw new Failure(400, "Gerekçe gerekli.");
                appeal.put("state", decision);
                appeal.put("note", call.text("note").trim());
                if (decision.equals("accepted")) server.accounts.revokePenalty((String) appeal.get("penaltyId"));
                return log(uid, (String) appeal.get("uid"), "appeal-" + decision, (String) appeal.get("kind"));
            }
            case "roster": {
                List<Object> items = new ArrayList<>();
                int admins = 0, moderators = 0;
                for (Map.Entry<String, Map<String, Object>> entry : staff.entrySet()) {
                    Map<String, Object> item = person(entry.getKey());
                    item.putAll(entry.getValue());
                    item.put("online", read("friendPresence/" + entry.getKey()) != null);
                    items.add(item);
                    if ("admin".equals(entry.getValue().get("role"))) admins++; else moderators++;
                }
                return Json.object("items", items, "adminCount", admins, "moderatorCount", moderators);
            }
            case "assign": return assign(uid, call.text("targetUid"), call.text("role"));
            case "role-history": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> entry : roleHistory) {
                    Map<String, Object> item = new LinkedHashMap<>(entry);
                    item.put("actorPerson", person((String) entry.get("actor")));
                    item.put("targetPerson", person((String) entry.get("target")));
                    items.add(0, item);
                }
                return Json.object("items", items);
            }
            case "audit": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> entry : audit) {
                    Map<String, Object> item = new LinkedHashMap<>(entry);
                    item.put("actorPerson", person((String) entry.get("actor")));
                    if (entry.get("target") != null) item.put("targetPerson", person((String) entry.get("target")));
                    items.add(0, item);
                }
                return Json.object("items", items);
            }
            case "clear-history": {
                boolean all = call.flag("all");
                String id = call.text("id");
                if (call.text("kind").equals("penalty")) {
                    server.accounts.penalties.removeIf(penalty -> !inForce(penalty) && (all || id.equals(penalty.get("id"))));
                } else if (call.text("kind").equals("role")) {
                    roleHistory.removeIf(entry -> all || id.equals(entry.get("id")));
                } else {
                    throw invalid();
                }
                return log(uid, null, "clear-history", call.text("kind"));
            }
            default:
                throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    /** Any user: a report on a person, content or (child_safety_tip) a Rider ID; the content and ≤30 earlier messages kept as evidence. */
    private Object submit(String uid, Call call) throws Failure {
        String reason = call.text("reason").trim();
        if (reason.length() < 5 || reason.length() > 500) throw new Failure(400, "Şikâyet gerekçesi 5–500 karakter olmalı.");
        String kind = call.text("kind");
        String target = call.text("targetUid");
        if (kind.equals("child_safety_tip")) {
            Map<String, Object> id = read("riderIds/" + call.text("riderId").replaceFirst("^@", "").toLowerCase(java.util.Locale.ROOT));
            if (id == null) throw new Failure(404, "Kullanıcı bulunamadı.");
            target = (String) id.get("uid");
        }
        String path = call.text("path");
        Map<String, Object> evidence = Json.object("path", path.isEmpty() ? null : path);
        List<Object> context = new ArrayList<>();
        if (!path.isEmpty()) {
            Map<String, Object> content = read(path);
            if (content != null) {
                evidence.putAll(Json.object("text", content.get("text"), "type", content.get("type"),
                        "status", content.get("status"), "at", content.get("createdAt")));
                if (call.flag("includeContext")) {
                    long at = ((Number) content.get("createdAt")).longValue();
                    List<?> earlier = (List<?>) server.documents.query(Json.object("path", path.substring(0, path.lastIndexOf('/')),
                            "ordering", List.of(List.of("createdAt", "desc")))).get("records");
                    for (Object record : earlier) {
                        Map<?, ?> message = (Map<?, ?>) Groups.plain(((Map<?, ?>) record).get("body"));
                        if (((Number) message.get("createdAt")).longValue() >= at || context.size() >= CONTEXT) continue;
                        context.add(0, Json.object("at", message.get("createdAt"), "text", message.get("text"), "type", message.get("type")));
                    }
                }
            }
        }
        boolean sensitive = call.text("category").equals("child_safety");
        Map<String, Object> report = Json.object("id", UUID.randomUUID().toString(), "uid", uid, "kind", kind,
                "category", call.text("category"), "reason", reason, "targetUid", target.isEmpty() ? null : target,
                "path", path, "contentId", call.text("contentId"), "state", "open", "claimedBy", null,
                "createdAt", System.currentTimeMillis(), "priority", sensitive ? 3 : 1, "sensitive", sensitive,
                "evidence", evidence, "context", context);
        reports.add(report);
        return Json.object("id", report.get("id"));
    }

    /** open (claimed or not), accepted or rejected reports, oldest first. */
    private Object list(String state) throws Failure {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> report : reports) {
            if (!state.equals(report.get("state"))) continue;
            Map<String, Object> item = Json.object("id", report.get("id"), "kind", report.get("kind"),
                    "category", report.get("category"), "reason", report.get("reason"), "state", report.get("state"),
                    "priority", report.get("priority"), "sensitive", report.get("sensitive"), "createdAt", report.get("createdAt"),
                    "person", report.get("targetUid") == null ? null : person((String) report.get("targetUid")),
                    "claimedBy", report.get("claimedBy") == null ? null : person((String) report.get("claimedBy")));
            items.add(item);
        }
        return Json.object("items", items);
    }

    /** Moderators 15 min–24 h, admins up to 30 days, only super admins permanently (0). */
    private Object penalize(String uid, String role, Call call) throws Failure {
        String target = call.text("targetUid");
        String kind = call.text("kind");
        long minutes = ((Number) call.body.getOrDefault("minutes", -1)).longValue();
        if (!List.of("warning", "message", "room", "call", "account").contains(kind) || read("users/" + target) == null) throw invalid();
        long cap = role.equals("super") ? Long.MAX_VALUE : role.equals("admin") ? 43_200 : 1_440;
        if (minutes < 0 || minutes == 0 && !role.equals("super") || minutes > 0 && (minutes < 15 || minutes > cap)) {
            throw new Failure(403, "Bu süre için yetkin yok.");
        }
        if (call.text("reason").trim().length() < 3) throw new Failure(400, "Gerekçe gerekli.");
        if (server.superAdmin(target) || !role.equals("super") && !role(target).isEmpty()) throw forbidden();
        String id = server.accounts.penalize(target, kind, call.text("reason").trim(),
                minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L);
        find(server.accounts.penalties, id).put("actor", uid);
        log(uid, target, "penalize", kind);
        return Json.object("id", id);
    }

    /** admin or moderator (≤3, ≤10), suspend or restore, none removes. */
    private Object assign(String uid, String target, String role) throws Failure {
        if (server.superAdmin(target) || read("users/" + target) == null) throw invalid();
        Map<String, Object> member = staff.get(target);
        String previous = member == null ? "" : (String) member.get("role");
        switch (role) {
            case "admin": case "moderator": {
                long count = staff.entrySet().stream().filter(entry -> !entry.getKey().equals(target)
                        && role.equals(entry.getValue().get("role"))).count();
                if (count >= (role.equals("admin") ? MAX_ADMINS : MAX_MODERATORS)) throw new Failure(409, "Bu rol için yer kalmadı.");
                staff.put(target, Json.object("role", role, "suspended", false, "assignedAt", System.currentTimeMillis()));
                break;
            }
            case "suspend": case "restore":
                if (member == null) throw invalid();
                member.put("suspended", role.equals("suspend"));
                break;
            case "none":
                if (staff.remove(target) == null) throw invalid();
                break;
            default:
                throw invalid();
        }
        roleHistory.add(Json.object("id", UUID.randomUUID().toString(), "actor", uid, "target", target,
                "previousRole", previous, "role", role, "at", System.currentTimeMillis()));
        return log(uid, target, "assign", role);
    }

    private Map<String, Object> log(String actor, String target, String action, String role) {
        audit.add(Json.object("actor", actor, "target", target, "action", action, "role", role, "at", System.currentTimeMillis()));
        if (action.matches("penalize|revoke|appeal-.*")) server.notify.send(target, null, Json.object("kind", "penalty", "targetId", target));
        return Json.object("ok", true);
    }

    private Map<String, Object> penaltyItem(Map<String, Object> penalty) throws Failure {
        Map<String, Object> item = new LinkedHashMap<>(penalty);
        item.put("person", person((String) penalty.get("uid")));
        if (penalty.get("actor") != null) item.put("actorPerson", person((String) penalty.get("actor")));
        else item.put("actorName", "RiderChat");
        return item;
    }

    /** {uid, name, riderId} from the account's profile. */
    private Map<String, Object> person(String uid) throws Failure {
        Map<String, Object> profile = read("users/" + uid);
        return Json.object("uid", uid, "name", profile == null ? "Kullanıcı" : profile.get("username"),
                "riderId", profile == null ? "" : profile.get("riderId"));
    }

    private Map<String, Object> open(String id) throws Failure {
        Map<String, Object> report = find(reports, id);
        if (!"open".equals(report.get("state"))) throw new Failure(409, "Şikâyet zaten sonuçlandı.");
        return report;
    }

    private static boolean inForce(Map<String, Object> penalty) {
        long until = ((Number) penalty.get("until")).longValue();
        return ((Number) penalty.get("revokedAt")).longValue() == 0 && (until == 0 || until > System.currentTimeMillis());
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id) throws Failure {
        for (Map<String, Object> item : items) if (id.equals(item.get("id"))) return item;
        throw new Failure(404, "Kayıt bulunamadı.");
    }

    private Map<String, Object> read(String path) throws Failure {
        return Groups.read(server.documents, path);
    }

    private static Failure forbidden() {
        return new Failure(403, "Bu işleme erişim yetkin yok.");
    }

    private static Failure invalid() {
        return new Failure(400, "Geçersiz istek.");
    }
}
