// Server replacement for RiderChat's backend (runs on loopback; see README): group voice calls (SocialApi groupJoin, groupCallEnd).
package riderserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * A group's running call is socialGroups/{id}.activeCall {callId, mode, startedBy, startedAt}; its
 * media room is "group-&lt;groupId&gt;-&lt;callId&gt;" in the media room table. groupJoin lets a member
 * into the running call, or starts one (with a group_call message in the group's chat);
 * groupCallEnd lets the starter or an admin end it for everyone.
 */
final class GroupCalls {
    private static final String ENDED = "Görüşme artık açık değil.";
    private final RiderServer server;

    GroupCalls(RiderServer server) {
        this.server = server;
    }

    void register() {
        server.social.actions.put("groupJoin", this::join);
        server.social.actions.put("groupCallEnd", this::end);
    }

    /**
     * {groupId, callId|null, mode "call"|"room"} → {roomId, callId, mode, serverUrl, token}. A
     * named call must be the running one; with none running a "call" starts, a "room" never does.
     */
    private synchronized Object join(Call call) throws Failure {
        String uid = call.uid(), groupId = call.text("groupId"), mode = call.text("mode");
        if (!mode.equals("call") && !mode.equals("room")) throw new Failure(400, "Geçersiz görüşme türü.");
        Map<String, Object> group = group(groupId, uid);
        Map<?, ?> active = active(group);
        Object asked = call.body.get("callId");
        String callId;
        if (active == null) {
            if (asked instanceof String || mode.equals("room")) throw new Failure(409, ENDED);
            callId = UUID.randomUUID().toString();
            Map<String, Object> user = read("users/" + uid);
            Map<String, Object> started = new LinkedHashMap<>();
            started.put("callId", List.of("v", callId));
            started.put("mode", List.of("v", mode));
            started.put("startedBy", List.of("v", uid));
            started.put("startedAt", List.of("now", ""));
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("senderUid", List.of("v", uid));
            message.put("senderName", List.of("v", user == null ? "" : String.valueOf(user.get("username"))));
            message.put("type", List.of("v", "group_call"));
            message.put("callId", List.of("v", callId));
            message.put("text", List.of("v", "Grup görüşmesi"));
            message.put("createdAt", List.of("now", ""));
            server.documents.commit(Json.object("writes", List.of(
                    Json.object("path", "socialGroups/" + groupId, "op", "update",
                            "data", List.of("m", Json.object("activeCall", List.of("m", started)))),
                    Json.object("path", "socialGroups/" + groupId + "/messages/" + UUID.randomUUID().toString().replace("-", "").substring(0, 20),
                            "op", "set", "data", List.of("m", message)))));
        } else {
            callId = String.valueOf(active.get("callId"));
            if (asked instanceof String && !asked.equals(callId) || !mode.equals(active.get("mode"))) throw new Failure(409, ENDED);
        }
        String roomId = "group-" + groupId + "-" + callId;
        Map<String, Object> user = read("users/" + uid);
        return Json.object("roomId", roomId, "callId", callId, "mode", mode, "serverUrl", MediaRooms.URL,
                "token", server.media.token(uid, user == null ? "" : user.get("username"), roomId));
    }

    /** {groupId, callId} → {}: the running call's starter or a group admin clears it. */
    private synchronized Object end(Call call) throws Failure {
        String uid = call.uid(), groupId = call.text("groupId");
        Map<String, Object> group = group(groupId, uid);
        Map<?, ?> active = active(group);
        if (active == null || !call.text("callId").equals(active.get("callId"))) throw new Failure(409, ENDED);
        Object admins = group.get("admins");
        if (!uid.equals(active.get("startedBy")) && !(admins instanceof List && ((List<?>) admins).contains(uid))) {
            throw new Failure(403, "Görüşmeyi yalnızca başlatan veya bir yönetici bitirebilir.");
        }
        server.documents.commit(Json.object("writes", List.of(Json.object("path", "socialGroups/" + groupId, "op", "update",
                "data", List.of("m", Json.object("activeCall", java.util.Arrays.asList("v", null)))))));
        return Json.object();
    }

    /** The group, for one of its members. */
    private Map<String, Object> group(String groupId, String uid) throws Failure {
        Map<String, Object> group = groupId.matches("[A-Za-z0-9]{20}") ? read("socialGroups/" + groupId) : null;
        if (group == null) throw new Failure(404, "Grup bulunamadı.");
        Object members = group.get("members");
        if (!(members instanceof List) || !((List<?>) members).contains(uid)) throw new Failure(403, "Bu grubun üyesi değilsin.");
        return group;
    }

    private static Map<?, ?> active(Map<String, Object> group) {
        Object call = group.get("activeCall");
        return call instanceof Map && ((Map<?, ?>) call).get("callId") instanceof String
                && !((String) ((Map<?, ?>) call).get("callId")).isEmpty() ? (Map<?, ?>) call : null;
    }

    /** The document's fields as plain values (maps and lists unwrapped), or null. */
    private Map<String, Object> read(String path) throws Failure {
        return Groups.read(server.documents, path);
    }
}
