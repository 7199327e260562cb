package riderserver;

import java.util.Map;

/** For tests outside this package: what the server keeps, read and seeded in-process. */
public final class ServerState {
    private ServerState() {
    }

    /** The stored document's fields in wire form ({name: [tag, value]}), or null when absent. */
    public static Map<?, ?> document(RiderServer server, String path) {
        try {
            Map<?, ?> record = (Map<?, ?>) server.documents.get(path).get("record");
            return record == null ? null : (Map<?, ?>) ((java.util.List<?>) record.get("body")).get(1);
        } catch (RiderServer.Failure e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Deletes the document as the server itself would (no access rules). */
    public static void delete(RiderServer server, String path) {
        try {
            server.documents.commit(Json.object("writes", java.util.List.of(Json.object("path", path, "op", "delete"))));
        } catch (RiderServer.Failure e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A moderator's penalty for the user until the time (ms, 0 = permanent); returns its id. */
    public static String penalize(RiderServer server, String uid, String kind, String reason, long until) {
        return server.accounts.penalize(uid, kind, reason, until);
    }

    /** Closes a device session as another device of the account would (account-security revoke). */
    public static void revokeSession(RiderServer server, String uid, String deviceId) {
        try {
            server.security.revoke(uid, java.util.Set.of(deviceId), true);
        } catch (RiderServer.Failure e) {
            throw new IllegalStateException(e);
        }
    }

    /** friendships/{pair} {members: [one, other]}, written by the server itself (no access rules). */
    public static void befriend(RiderServer server, String one, String other, String pair) {
        set(server, "friendships/" + pair, Json.object("members", java.util.List.of("a",
                java.util.List.of(java.util.List.of("v", one), java.util.List.of("v", other)))));
    }

    /** friendRequests/{to}/incoming/{from} in that status, as another user's answer leaves it. */
    public static void request(RiderServer server, String to, String from, String status) {
        set(server, "friendRequests/" + to + "/incoming/" + from, Json.object("fromUid", java.util.List.of("v", from),
                "toUid", java.util.List.of("v", to), "status", java.util.List.of("v", status)));
    }

    /** blocks/{blocker}/people/{blocked}, as the blocker's privacy screen leaves it. */
    public static void block(RiderServer server, String blocker, String blocked) {
        set(server, "blocks/" + blocker + "/people/" + blocked, Json.object("createdAt", java.util.List.of("t", 1L)));
    }

    private static void set(RiderServer server, String path, Map<String, Object> fields) {
        try {
            server.documents.commit(Json.object("writes", java.util.List.of(Json.object("path", path, "op", "set",
                    "data", java.util.List.of("m", fields)))));
        } catch (RiderServer.Failure e) {
            throw new IllegalStateException(e);
        }
    }

    public static void revokePenalty(RiderServer server, String id) {
        server.accounts.revokePenalty(id);
    }

    /** Ends the membership a redeemed code gave a moment ago, as the server clock passing its end would. */
    public static void expire(RiderServer server, String code) {
        synchronized (server.premium) {
            for (Map<String, Object> item : server.premium.codes.values()) {
                if (code.equals(item.get("code"))) item.put("until", System.currentTimeMillis() - 1);
            }
        }
    }

    /** Who is in the media room now (identities). */
    public static java.util.Set<String> mediaMembers(RiderServer server, String room) {
        return server.media.members(room);
    }

    /** Marks a media room member speaking or silent, as the media server would from its audio. */
    public static void speaking(RiderServer server, String room, String identity, boolean speaking) {
        server.media.speaking(room, identity, speaking);
    }

    /** A new unused code of the tier (premium|riderpro), as a super admin makes it. */
    public static String code(RiderServer server, String tier, int days) {
        synchronized (server.premium) {
            try {
                return server.premium.create("test", tier, days);
            } catch (RiderServer.Failure e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Stands for the server time in write(). */
    public static final Object NOW = new Object();

    /**
     * Sets a document as another user's app or the server would have written it: field names and
     * plain values (String, Number, Boolean, Date, List and Map of plain values, NOW).
     */
    public static void write(RiderServer server, String path, Object... fields) {
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], wire(fields[i + 1]));
        try {
            server.documents.commit(Json.object("writes", java.util.List.of(
                    Json.object("path", path, "op", "set", "data", java.util.List.of("m", data)))));
        } catch (RiderServer.Failure e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object wire(Object value) {
        if (value == NOW) return java.util.List.of("now", "");
        if (value instanceof java.util.Date) return java.util.List.of("t", ((java.util.Date) value).getTime());
        if (value instanceof java.util.List) {
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (Object item : (java.util.List<?>) value) items.add(wire(item));
            return java.util.List.of("a", items);
        }
        if (value instanceof Map) {
            java.util.Map<String, Object> items = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> items.put((String) key, wire(item)));
            return java.util.List.of("m", items);
        }
        return java.util.List.of("v", value);
    }

    /** The paths of the documents below the path. */
    public static java.util.List<String> under(RiderServer server, String path) {
        return server.documents.under(path);
    }

    /** The notify relay's events so far (message, mention, …), each with its senderUid. */
    public static java.util.List<Map<String, Object>> events(RiderServer server) {
        return server.notify.events;
    }

    /** Makes a scheduled account deletion due, as if its 7 days had passed. */
    public static void deletionDue(RiderServer server, String uid) {
        synchronized (server.accounts) {
            server.accounts.deletions.computeIfPresent(uid, (key, at) -> 0L);
        }
    }

    /** Refuses every user's reads under the path from now on, as an access rule would; run the result to lift it. */
    public static Runnable refuseReads(RiderServer server, String prefix) {
        Documents.ReadRule rule = (uid, path) -> {
            if (path.startsWith(prefix)) throw new RiderServer.Failure(403, "Erişim yok.");
        };
        server.documents.readRules.add(rule);
        return () -> server.documents.readRules.remove(rule);
    }

    /** Moves the status server's clock on (or back) by ms. */
    public static void advanceStatusClock(long ms) {
        Statuses.skew += ms;
    }
}
