// Server replacement for RiderChat's backend (runs on loopback; see README): the account routes of chat-api.
package riderserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * account-deletion, own-penalties, own-appeals, security-center and member-directory, each POSTed
 * to /api/oracle/status/data/&lt;route&gt; with the signed-in user's token.
 */
final class Accounts {
    private static final long DELETE_AFTER_MS = 7L * 24 * 60 * 60 * 1000;
    private static final int DIRECTORY_PAGE = 20;
    private final RiderServer server;
    /**
     * Penalties given by moderators: id, uid, kind (account|message|room|call|warning), reason,
     * at, until (ms, 0 = permanent), revokedAt (0 = in force), claimed (ended notice taken).
     */
    final List<Map<String, Object>> penalties = new ArrayList<>();
    /** Appeals: id, uid, penaltyId, kind, reason, state (pending|accepted|rejected), note, at. */
    final List<Map<String, Object>> appeals = new ArrayList<>();
    /** Accounts left out of the member directory. */
    final Set<String> hidden = new HashSet<>();
    /** Accounts whose data was deleted (deleted-peer answers true for them). */
    final Set<String> purged = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** uid to the time (ms) its data is deleted. */
    final Map<String, Long> deletions = new HashMap<>();
    /** uid to {sessions issued before (ms), the token that asked}. */
    private final Map<String, Object[]> revocations = new HashMap<>();

    Accounts(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "account-deletion", this::deletion);
        routes.put(RiderServer.DATA + "own-penalties", this::ownPenalties);
        routes.put(RiderServer.DATA + "own-appeals", this::ownAppeals);
        routes.put(RiderServer.DATA + "security-center", this::securityCenter);
        routes.put(RiderServer.DATA + "member-directory", this::memberDirectory);
    }

    /** The account penalty (or other kind) in force for the user, or null. */
    synchronized Map<String, Object> active(String uid, String kind) {
        for (Map<String, Object> penalty : penalties) {
            if (uid.equals(penalty.get("uid")) && kind.equals(penalty.get("kind"))
                    && inForce(penalty, System.currentTimeMillis())) return penalty;
        }
        return null;
    }

    /** Gives the user a penalty from now until the time (ms, 0 = permanent), as a moderator does; returns its id. */
    synchronized String penalize(String uid, String kind, String reason, long until) {
        String id = UUID.randomUUID().toString();
        penalties.add(Json.object("id", id, "uid", uid, "kind", kind, "reason", reason,
                "at", System.currentTimeMillis(), "until", until, "revokedAt", 0L));
        return id;
    }

    /** Lifts a penalty before its end, as a moderator does. */
    synchronized void revokePenalty(String id) {
        for (Map<String, Object> penalty : penalties) {
            if (id.equals(penalty.get("id"))) penalty.put("revokedAt", System.currentTimeMillis());
        }
    }

    private static boolean inForce(Map<String, Object> penalty, long now) {
        long until = ((Number) penalty.get("until")).longValue();
        return ((Number) penalty.get("revokedAt")).longValue() == 0 && (until == 0 || until > now);
    }

    /** Tokens issued (iat, seconds or ms) before the user revoked other sessions, except the asking one. */
    synchronized boolean revoked(String uid, Object iat, String token) {
        Object[] revocation = revocations.get(uid);
        if (revocation == null || token.equals(revocation[1])) return false;
        long issued = iat instanceof Number ? ((Number) iat).longValue() : 0;
        return (issued < 100_000_000_000L ? issued * 1000 : issued) < (Long) revocation[0];
    }

    /** Deletes the data of accounts whose deletion date has passed. */
    synchronized void sweep() {
        long now = System.currentTimeMillis();
        deletions.entrySet().removeIf(deletion -> {
            if (deletion.getValue() > now) return false;
            server.documents.purge(deletion.getKey());
            purged.add(deletion.getKey());
            hidden.remove(deletion.getKey());
            return true;
        });
    }

    /** resume → {restored}; status → {enabled, accountBanned, deleteAt}; schedule → {deleteAt}. */
    private synchronized Object deletion(Call call) throws Failure {
        String uid = call.uid();
        switch (call.text("action")) {
            case "resume":
                return Json.object("restored", deletions.remove(uid) != null);
            case "status":
                return Json.object("enabled", true, "accountBanned", active(uid, "account") != null,
                        "deleteAt", deletions.get(uid));
            case "schedule":
                if (active(uid, "account") != null) {
                    throw new Failure(403, "Hesap silme için yönetim ile iletişime geç.");
                }
                return Json.object("deleteAt", deletions.computeIfAbsent(uid,
                        key -> System.currentTimeMillis() + DELETE_AFTER_MS));
            default:
                throw unknown();
        }
    }

    /**
     * {} → {serverTime, active, warnings, ended}: penalties in force, warnings not revoked, and
     * ended ones whose notice is not yet claimed; {action:"claim-ended", id} → {claimed}, true once.
     */
    private synchronized Object ownPenalties(Call call) throws Failure {
        String uid = call.uid();
        long now = System.currentTimeMillis();
        if (call.text("action").equals("claim-ended")) {
            Map<String, Object> penalty = find(penalties, uid, call.text("id"));
            boolean claimed = penalty != null && !"warning".equals(penalty.get("kind"))
                    && !inForce(penalty, now) && !Boolean.TRUE.equals(penalty.get("claimed"));
            if (claimed) penalty.put("claimed", true);
            return Json.object("claimed", claimed);
        }
        if (!call.text("action").isEmpty()) throw unknown();
        List<Object> active = new ArrayList<>();
        List<Object> warnings = new ArrayList<>();
        List<Object> ended = new ArrayList<>();
        for (Map<String, Object> penalty : penalties) {
            if (!uid.equals(penalty.get("uid"))) continue;
            Map<String, Object> item = Json.object("id", penalty.get("id"), "kind", penalty.get("kind"),
                    "reason", penalty.get("reason"), "at", penalty.get("at"), "until", penalty.get("until"),
                    "revokedAt", penalty.get("revokedAt"));
            if ("warning".equals(penalty.get("kind"))) {
                if (((Number) penalty.get("revokedAt")).longValue() == 0) warnings.add(item);
            } else if (inForce(penalty, now)) {
                active.add(item);
            } else if (!Boolean.TRUE.equals(penalty.get("claimed"))) {
                ended.add(item);
            }
        }
        return Json.object("serverTime", now, "active", active, "warnings", warnings, "ended", ended);
    }

    /** list → {items: [{id, penaltyId, kind, state, note, at}]}, newest first; submit {penaltyId, reason}. */
    private synchronized Object ownAppeals(Call call) throws Failure {
        String uid = call.uid();
        switch (call.text("action")) {
            case "list": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> appeal : appeals) {
                    if (uid.equals(appeal.get("uid"))) items.add(0, Json.object("id", appeal.get("id"),
                            "penaltyId", appeal.get("penaltyId"), "kind", appeal.get("kind"),
                            "state", appeal.get("state"), "note", appeal.get("note"), "at", appeal.get("at")));
                }
                return Json.object("items", items);
            }
            case "submit": {
                Map<String, Object> penalty = find(penalties, uid, call.text("penaltyId"));
                String reason = call.text("reason").trim();
                if (penalty == null) throw new Failure(404, "Ceza bulunamadı.");
                if (reason.length() < 5 || reason.length() > 500) {
                    throw new Failure(400, "İtiraz gerekçesi 5–500 karakter olmalı.");
                }
                for (Map<String, Object> appeal : appeals) {
                    if (penalty.get("id").equals(appeal.get("penaltyId")) && "pending".equals(appeal.get("state"))) {
                        throw new Failure(409, "Bu ceza için bekleyen bir itirazın var.");
                    }
                }
                appeals.add(Json.object("id", UUID.randomUUID().toString(), "uid", uid,
                        "penaltyId", penalty.get("id"), "kind", penalty.get("kind"), "reason", reason,
                        "state", "pending", "note", "", "at", System.currentTimeMillis()));
                return Json.object("ok", true);
            }
            default:
                throw unknown();
        }
    }

    /**
     * Super admins only. {} → {databaseReady, rootMfaEnforced, counts}; revokeOthers → {ok}: tokens
     * the user was issued before now stop working, except the one that asked, and every device
     * session but the one that token registered is revoked (those devices sign out).
     */
    private synchronized Object securityCenter(Call call) throws Failure {
        String uid = call.uid();
        if (!server.superAdmin(uid)) throw new Failure(403, "Bu işleme erişim yetkin yok.");
        if (call.text("action").equals("revokeOthers")) {
            revocations.put(uid, new Object[] {System.currentTimeMillis() / 1000 * 1000, call.token});
            server.security.revoke(uid, server.security.devicesOf(uid, call.token), false);
            return Json.object("ok", true);
        }
        // This server checks no second factor, so it reports MFA as not enforced.
        return Json.object("databaseReady", true, "rootMfaEnforced", false, "counts", server.counts());
    }

    /**
     * get-hidden → {hidden}; set-hidden {hidden} → {hidden}; list {cursor} → {hidden:true} for a
     * hidden caller, else {items: [{uid, username, photoBase64, riderId, friend}], next}: the public
     * profiles of visible accounts, not the caller's, none blocked either way, by uid after the
     * cursor (the last uid of the page before), a page at a time.
     */
    private synchronized Object memberDirectory(Call call) throws Failure {
        String uid = call.uid();
        switch (call.text("action")) {
            case "get-hidden":
                return Json.object("hidden", hidden.contains(uid));
            case "set-hidden":
                if (call.flag("hidden")) hidden.add(uid); else hidden.remove(uid);
                return Json.object("hidden", hidden.contains(uid));
            case "list":
                return hidden.contains(uid) ? Json.object("hidden", true) : directory(uid, call.text("cursor"));
            default:
                throw unknown();
        }
    }

    private Map<String, Object> directory(String uid, String cursor) throws Failure {
        List<Object> items = new ArrayList<>();
        String next = null;
        for (Object item : (List<?>) server.documents.query(Json.object("path", "publicProfiles")).get("records")) {
            Map<?, ?> record = (Map<?, ?>) item;
            String person = ((String) record.get("path")).substring("publicProfiles/".length());
            if (person.compareTo(cursor) <= 0 || person.equals(uid) || hidden.contains(person)
                    || Friends.blocked(server, uid, person)) continue;
            if (items.size() == DIRECTORY_PAGE) { next = ((Map<?, ?>) items.get(items.size() - 1)).get("uid").toString(); break; }
            Map<String, Object> entry = Json.object("uid", person,
                    "friend", Friends.exists(server, "friendships/" + Friends.pairId(uid, person)));
            for (String name : new String[] {"username", "photoBase64", "riderId"}) {
                Object value = Friends.value(record.get("body"), name);
                if (value != null) entry.put(name, value);
            }
            items.add(entry);
        }
        Map<String, Object> page = Json.object("items", items);
        if (next != null) page.put("next", next);
        return page;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String uid, String id) {
        for (Map<String, Object> item : items) {
            if (uid.equals(item.get("uid")) && id.equals(item.get("id"))) return item;
        }
        return null;
    }

    private static Failure unknown() {
        return new Failure(400, "Bilinmeyen işlem.");
    }
}
