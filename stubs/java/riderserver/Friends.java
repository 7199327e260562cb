// Server replacement for RiderChat's backend (runs on loopback; see README): friend and block access rules of the document database, and chat-api's profile-likes.
package riderserver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * The rules the app's friend flows expect: friendRequests/{to}/incoming/{from} is created only by
 * {from} as pending and its status changed only by {to} (pending to accepted or rejected); either
 * side may delete it. friendships/{a_b} is made only by a member holding a pending request from the
 * other, and deleted by a member. blocks/{uid}/people/{other} is written by {uid} alone. Across a
 * block (either way) no request or friendship is made; a blocked user can neither read the
 * blocker's publicProfiles document nor write a direct message to the blocker.
 */
final class Friends {
    private final RiderServer server;

    Friends(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        server.documents.writeRules.add(this::write);
        server.documents.readRules.add(this::read);
        // A block or unblock changes what the blocked user may read of the blocker's profile.
        server.documents.linked.add(path -> path.matches("blocks/[^/]+/people/[^/]+") ? "publicProfiles/" + path.split("/")[1] : null);
        routes.put(RiderServer.DATA + "profile-likes", this::profileLikes);
    }

    /** True when either user blocked the other. */
    static boolean blocked(RiderServer server, String one, String other) throws Failure {
        return exists(server, "blocks/" + one + "/people/" + other) || exists(server, "blocks/" + other + "/people/" + one);
    }

    static boolean exists(RiderServer server, String path) throws Failure {
        return server.documents.get(path).get("record") != null;
    }

    /** The plain value of a top-level field of a wire body (["m", {name: [tag, value]}]), or null. */
    static Object value(Object body, String name) {
        if (body == null) return null;
        Object field = ((Map<?, ?>) ((List<?>) body).get(1)).get(name);
        return field == null ? null : ((List<?>) field).get(1);
    }

    /** A stored document's top-level field, or null. */
    static Object field(RiderServer server, String path, String name) throws Failure {
        Map<?, ?> record = (Map<?, ?>) server.documents.get(path).get("record");
        return record == null ? null : value(record.get("body"), name);
    }

    static String pairId(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private void read(String uid, String path) throws Failure {
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("publicProfiles") && !parts[1].equals(uid)
                && exists(server, "blocks/" + parts[1] + "/people/" + uid)) throw refused();
    }

    private void write(String uid, String path, Object old, Object data) throws Failure {
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[0].equals("friendRequests") && parts[2].equals("incoming")) {
            request(uid, parts[1], parts[3], old, data);
        } else if (parts.length == 2 && parts[0].equals("friendships")) {
            friendship(uid, parts[1], old, data);
        } else if (parts.length == 4 && parts[0].equals("blocks") && parts[2].equals("people")) {
            if (!parts[1].equals(uid)) throw refused();
        } else if (parts.length == 4 && parts[0].equals("directMessages") && parts[2].equals("messages")
                && old == null && data != null) {
            List<String> pair = Arrays.asList(parts[1].split("_"));
            for (String peer : pair) {
                if (!peer.equals(uid) && pair.contains(uid) && exists(server, "blocks/" + peer + "/people/" + uid)) throw refused();
            }
        }
    }

    private void request(String uid, String to, String from, Object old, Object data) throws Failure {
        if (data == null) {
            if (!uid.equals(to) && !uid.equals(from)) throw refused();
        } else if (old == null) {
            if (!uid.equals(from) || from.equals(to) || !"pending".equals(value(data, "status"))
                    || !from.equals(value(data, "fromUid")) || !to.equals(value(data, "toUid"))
                    || blocked(server, from, to)) throw refused();
        } else {
            Object status = value(data, "status");
            Map<String, Object> rest = new java.util.HashMap<>((Map<String, Object>) ((List<?>) data).get(1));
            rest.put("status", ((Map<?, ?>) ((List<?>) old).get(1)).get("status"));
            if (!uid.equals(to) || !"pending".equals(value(old, "status"))
                    || !"accepted".equals(status) && !"rejected".equals(status)
                    || !rest.equals(((List<?>) old).get(1))) throw refused();
        }
    }

    private void friendship(String uid, String pair, Object old, Object data) throws Failure {
        if (data == null) {
            List<String> members = old == null ? Arrays.asList(pair.split("_")) : memberUids((List<?>) value(old, "members"));
            if (!members.contains(uid)) throw refused();
            return;
        }
        List<String> members = memberUids((List<?>) value(data, "members"));
        if (members.size() != 2 || !members.contains(uid) || !pair.equals(pairId(members.get(0), members.get(1)))) throw refused();
        String other = members.get(0).equals(uid) ? members.get(1) : members.get(0);
        if (!"pending".equals(field(server, "friendRequests/" + uid + "/incoming/" + other, "status"))
                || blocked(server, uid, other)) throw refused();
    }

    /** The uids of a members list, in wire form ([["v", uid], …]) or plain. */
    private static List<String> memberUids(List<?> members) {
        List<String> uids = new java.util.ArrayList<>();
        if (members != null) for (Object member : members) {
            uids.add(String.valueOf(member instanceof List ? ((List<?>) member).get(1) : member));
        }
        return uids;
    }

    /**
     * status {targetUid} → {liked, count}; set {targetUid, liked} → {liked, count}, keeping
     * profileLikes/{target}/people/{me}; count {targetUid} → {count}. Nobody likes their own
     * profile; across a block neither status nor set is answered.
     */
    private Object profileLikes(Call call) throws Failure {
        String uid = call.uid();
        String target = call.text("targetUid");
        if (target.isEmpty() || target.contains("/")) throw new Failure(400, "Geçersiz istek.");
        String likes = "profileLikes/" + target + "/people";
        String action = call.text("action");
        if (action.equals("count")) return Json.object("count", count(likes));
        if (!action.equals("status") && !action.equals("set")) throw new Failure(400, "Bilinmeyen işlem.");
        if (blocked(server, uid, target)) throw refused();
        if (action.equals("set")) {
            if (target.equals(uid)) throw new Failure(403, "Kendi profilini beğenemezsin.");
            Map<String, Object> write = Json.object("path", likes + "/" + uid, "op", call.flag("liked") ? "set" : "delete");
            if (call.flag("liked")) write.put("data", Arrays.asList("m", Json.object("likedAt", Arrays.asList("now", null))));
            server.documents.commit(Json.object("writes", List.of(write)));
        }
        return Json.object("liked", exists(server, likes + "/" + uid), "count", count(likes));
    }

    private int count(String collection) throws Failure {
        return ((List<?>) server.documents.query(Json.object("path", collection)).get("records")).size();
    }

    private static Failure refused() {
        return new Failure(403, "Bu işleme erişim yetkin yok.");
    }
}
