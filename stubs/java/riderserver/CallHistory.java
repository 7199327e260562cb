// Server replacement for RiderChat's backend (runs on loopback; see README): the call history of chat-api, read from privateCalls.
package riderserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * call-history and call-traffic, POSTed to /api/oracle/status/data/&lt;route&gt; with the user's
 * token. The history is the user's finished privateCalls documents (as caller or callee), newest
 * first, each seen from the user's side.
 */
final class CallHistory {
    private static final int PAGE = 20;
    private final RiderServer server;
    /** uid to the time the user cleared the history; older calls stay out of it. */
    private final Map<String, Long> clearedAt = new HashMap<>();
    /** "uid/callId" to the bytes the user's device counted for that call. */
    private final Map<String, Long> traffic = new HashMap<>();

    CallHistory(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "call-history", this::history);
        routes.put(RiderServer.DATA + "call-traffic", this::traffic);
    }

    /**
     * {cursor|null} → {items: [{id, peer, name, outgoing, video, reason, seconds, at, bytes}], next};
     * {action: "clear"} → {ok}. The cursor is the "at/id" of the last item of the previous page.
     */
    private synchronized Object history(Call call) throws Failure {
        String uid = call.uid();
        if ("clear".equals(call.text("action"))) {
            clearedAt.put(uid, System.currentTimeMillis());
            return Json.object("ok", true);
        }
        if (!call.text("action").isEmpty()) throw new Failure(400, "Bilinmeyen işlem.");
        List<Map<String, Object>> items = new ArrayList<>();
        for (String side : new String[] {"callerUid", "calleeUid"}) {
            for (Object record : (List<?>) server.documents.query(Json.object("path", "privateCalls",
                    "filters", List.of(List.of(side, "==", List.of("v", uid))))).get("records")) {
                Map<String, Object> item = item(uid, (Map<?, ?>) record);
                if (item != null) items.add(item);
            }
        }
        items.sort((a, b) -> a.get("at").equals(b.get("at")) ? ((String) b.get("id")).compareTo((String) a.get("id"))
                : Long.compare((Long) b.get("at"), (Long) a.get("at")));
        int start = 0;
        Object cursor = call.body.get("cursor");
        if (cursor instanceof String) {
            while (start < items.size() && !cursor.equals(key(items.get(start)))) start++;
            start++;
        }
        List<Map<String, Object>> page = items.subList(Math.min(start, items.size()), Math.min(start + PAGE, items.size()));
        return Json.object("items", page, "next", start + PAGE < items.size() ? key(page.get(page.size() - 1)) : null);
    }

    /**
     * {callId, bytes} → {ok}: keeps the user's byte count for a call the user took part in;
     * {callId, videoUsed: true} → {ok}: marks the call as a video call (videoUsed).
     */
    private synchronized Object traffic(Call call) throws Failure {
        String uid = call.uid();
        String path = "privateCalls/" + call.text("callId");
        Map<?, ?> record = (Map<?, ?>) server.documents.get(path).get("record");
        Map<?, ?> fields = record == null ? Map.of() : fields(record);
        if (!uid.equals(value(fields.get("callerUid"))) && !uid.equals(value(fields.get("calleeUid")))) {
            throw new Failure(404, "Arama bulunamadı.");
        }
        if (call.flag("videoUsed")) {
            server.documents.commit(Json.object("writes", List.of(Json.object("path", path, "op", "update",
                    "data", List.of("m", Json.object("videoUsed", List.of("v", true)))))));
            return Json.object("ok", true);
        }
        if (!(call.body.get("bytes") instanceof Number) || ((Number) call.body.get("bytes")).longValue() < 0) {
            throw new Failure(400, "Geçersiz veri.");
        }
        traffic.put(uid + "/" + call.text("callId"), ((Number) call.body.get("bytes")).longValue());
        return Json.object("ok", true);
    }

    /**
     * One call from the user's side, or null while it still rings or runs, or before a clear.
     * Ended with both sides connected: completed, lasting from the later connection to the end;
     * with one side: accepted_unverified; with none: cancelled (outgoing) or missed (an invite's
     * inviter counts as connected as on its parent call). Declined with the busy record in the
     * direct chat: busy.
     */
    private Map<String, Object> item(String uid, Map<?, ?> record) throws Failure {
        Map<?, ?> fields = fields(record);
        String path = (String) record.get("path");
        String id = path.substring(path.lastIndexOf('/') + 1);
        String status = String.valueOf(value(fields.get("status")));
        Object created = value(fields.get("createdAt"));
        long at = created instanceof Number ? ((Number) created).longValue() : 0;
        // A call that rang 20 s unanswered is missed: its caller ends it then, or has gone.
        Object ended = value(fields.get("updatedAt"));
        long last = status.equals("ringing") ? System.currentTimeMillis() : ended instanceof Number ? ((Number) ended).longValue() : 0;
        boolean unanswered = (status.equals("ringing") || status.equals("ended")) && at > 0 && last - at >= Calls.RING_MS;
        if (!status.equals("ended") && !status.equals("declined") && !unanswered || at <= clearedAt.getOrDefault(uid, -1L)) return null;
        boolean outgoing = uid.equals(value(fields.get("callerUid")));
        String peer = String.valueOf(value(fields.get(outgoing ? "calleeUid" : "callerUid")));
        Object callerConnected = value(fields.get("callerConnectedAt")), calleeConnected = value(fields.get("calleeConnectedAt"));
        Object parentId = value(fields.get("parentCallId"));
        if (parentId != null && callerConnected == null) {
            // An invite's inviter connects on the call it runs, the parent.
            Map<?, ?> parent = (Map<?, ?>) server.documents.get("privateCalls/" + parentId).get("record");
            Map<?, ?> parentFields = parent == null ? Map.of() : fields(parent);
            boolean parentCaller = value(fields.get("callerUid")).equals(value(parentFields.get("callerUid")));
            callerConnected = value(parentFields.get(parentCaller ? "callerConnectedAt" : "calleeConnectedAt"));
        }
        String reason;
        Long seconds = null;
        if (status.equals("declined")) {
            reason = server.documents.get("directMessages/" + pair(uid, peer) + "/messages/busy_" + id).get("record") != null
                    ? "busy" : "declined";
        } else if (callerConnected instanceof Number && calleeConnected instanceof Number) {
            reason = "completed";
            long connected = Math.max(((Number) callerConnected).longValue(), ((Number) calleeConnected).longValue());
            if (ended instanceof Number) seconds = Math.max(0, ((Number) ended).longValue() - connected) / 1000;
        } else if (callerConnected != null || calleeConnected != null) {
            reason = "accepted_unverified";
        } else {
            reason = outgoing && !unanswered ? "cancelled" : "missed";
        }
        Map<?, ?> profile = (Map<?, ?>) server.documents.get("publicProfiles/" + peer).get("record");
        Object name = profile == null ? null : value(fields(profile).get("username"));
        Map<String, Object> item = Json.object("id", id, "peer", peer, "outgoing", outgoing,
                "video", video(value(fields.get("videoRequested")), value(fields.get("videoUsed"))), "reason", reason,
                "seconds", seconds, "at", at, "bytes", traffic.get(uid + "/" + id));
        if (name != null) item.put("name", name);
        return item;
    }

    private static String key(Map<String, Object> item) {
        return item.get("at") + "/" + item.get("id");
    }

    /** A video call: asked for with the camera (videoRequested), or a camera was used in it. */
    static boolean video(Object requested, Object used) {
        return Boolean.TRUE.equals(requested) || Boolean.TRUE.equals(used);
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private static Map<?, ?> fields(Map<?, ?> record) {
        return (Map<?, ?>) ((List<?>) record.get("body")).get(1);
    }

    private static Object value(Object pair) {
        return pair == null ? null : ((List<?>) pair).get(1);
    }
}
