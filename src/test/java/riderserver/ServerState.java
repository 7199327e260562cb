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
}
