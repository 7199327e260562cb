// Server replacement for RiderChat's backend (runs on loopback; see README): private calls' media tokens, resume check and call results.
package riderserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * Private calls live in privateCalls/{id} (written by the app). Here: the call's media token of
 * /api/oracle/token ({callId}, no action; PrivateCallService) for a party of an accepted call, the
 * room being the top-level call's id (a guest's invite names its parent); SocialApi privateResume
 * {callId} → {active}; and, as the backend does, a call_result message in the pair's direct chat
 * once a call ends, is declined (not busy) or rings 20 s unanswered.
 */
final class Calls {
    private static final String TOKEN = "/api/oracle/token";
    /** A ringing call older than this is missed (RiderCallController.isFreshIncomingCall). */
    static final long RING_MS = 20_000L;
    private final RiderServer server;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "riderserver-calls");
        thread.setDaemon(true);
        return thread;
    });

    Calls(RiderServer server) {
        this.server = server;
    }

    /** After Rooms: the token path keeps its other callers and takes {callId} (no action) here. */
    void register(Map<String, RiderServer.Route> routes) {
        RiderServer.Route other = routes.get(TOKEN);
        routes.put(TOKEN, call -> call.body.containsKey("callId") && !call.body.containsKey("action")
                ? token(call) : other.answer(call));
        server.social.actions.put("privateResume", this::resume);
        server.documents.writeRules.add(this::watch);
    }

    /** {callId} → {serverUrl, token}; 403 unless the user may be in the call's media room now. */
    private Object token(Call call) throws Failure {
        String uid = call.uid();
        String room = room(uid, call.text("callId"));
        if (room == null) throw new Failure(403, "Bu aramaya katılamazsın.");
        Map<String, Object> user = read("users/" + uid);
        return Json.object("serverUrl", MediaRooms.URL,
                "token", server.media.token(uid, user == null ? "" : user.get("username"), room));
    }

    /** {callId} → {active}: the user may join it and someone is in its media room. */
    private Object resume(Call call) throws Failure {
        String room = room(call.uid(), call.text("callId"));
        return Json.object("active", room != null && !server.media.members(room).isEmpty());
    }

    private Map<String, Object> callOf(String id) throws Failure {
        return id.matches("[a-f0-9-]{36}") ? read("privateCalls/" + id) : null;
    }

    /**
     * The media room of an accepted call for one of its two parties, or for the callee of an
     * accepted invite whose accepted parent names the user in the invite's guest slot; else null.
     */
    private String room(String uid, String id) throws Failure {
        Map<String, Object> call = callOf(id);
        if (call == null || !"accepted".equals(call.get("status"))) return null;
        Object parentId = call.get("parentCallId");
        if (parentId == null) return uid.equals(call.get("callerUid")) || uid.equals(call.get("calleeUid")) ? id : null;
        Map<String, Object> parent = callOf(String.valueOf(parentId));
        boolean slot = parent != null && (id.equals(parent.get("guestCallId")) && uid.equals(parent.get("guestUid"))
                || id.equals(parent.get("secondGuestCallId")) && uid.equals(parent.get("secondGuestUid")));
        return slot && uid.equals(call.get("calleeUid")) && "accepted".equals(parent.get("status")) ? (String) parentId : null;
    }

    /** Write rule that only watches: new ringing calls and calls that finish get their result later. */
    private void watch(String uid, String path, Object old, Object data) {
        String[] parts = path.split("/");
        if (parts.length != 2 || !parts[0].equals("privateCalls") || data == null) return;
        Object before = old == null ? null : value(old, "status"), after = value(data, "status");
        if (old == null && "ringing".equals(after)) {
            later.schedule(() -> result(parts[1], "ringing"), RING_MS + 500, TimeUnit.MILLISECONDS);
        } else if (("ringing".equals(before) || "accepted".equals(before))
                && ("ended".equals(after) || "declined".equals(after))) {
            later.schedule(() -> result(parts[1], (String) before), 300, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Writes directMessages/{pair}/messages/call_{id} once, as the call stands now: declined (a
     * busy decline has its missed_call record already), ended after an accept (completed with
     * both sides connected and its duration, accepted_unverified with one, failed with none),
     * ended or still ringing 20 s after it began: missed.
     */
    private void result(String id, String before) {
        try {
            Map<String, Object> call = read("privateCalls/" + id);
            if (call == null) return;
            String status = String.valueOf(call.get("status")), caller = (String) call.get("callerUid"), callee = (String) call.get("calleeUid");
            String chat = "directMessages/" + CallHistory.pair(caller, callee) + "/messages/";
            Object created = call.get("createdAt"), callerAt = call.get("callerConnectedAt"), calleeAt = call.get("calleeConnectedAt");
            String reason;
            Long seconds = null;
            if (status.equals("ringing")) {
                if (!(created instanceof Number) || System.currentTimeMillis() - ((Number) created).longValue() < RING_MS) return;
                reason = "missed";
            } else if (status.equals("declined")) {
                if (read(chat + "busy_" + id) != null) return;
                reason = "declined";
            } else if (!status.equals("ended")) {
                return;
            } else if (!before.equals("accepted")) {
                reason = "missed";
            } else if (callerAt instanceof Number && calleeAt instanceof Number) {
                reason = "completed";
                Object ended = call.get("updatedAt");
                long connected = Math.max(((Number) callerAt).longValue(), ((Number) calleeAt).longValue());
                if (ended instanceof Number) seconds = Math.max(0, ((Number) ended).longValue() - connected) / 1000;
            } else {
                reason = callerAt != null || calleeAt != null ? "accepted_unverified" : "failed";
            }
            if (read(chat + "call_" + id) != null) return;
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("senderUid", List.of("v", caller));
            message.put("type", List.of("v", "call_result"));
            message.put("callerUid", List.of("v", caller));
            message.put("calleeUid", List.of("v", callee));
            message.put("callId", List.of("v", id));
            message.put("reason", List.of("v", reason));
            message.put("video", List.of("v", CallHistory.video(call.get("videoRequested"), call.get("videoUsed"))));
            if (seconds != null) message.put("durationSeconds", List.of("v", seconds));
            message.put("createdAt", List.of("now", ""));
            server.documents.commit(Json.object("writes", List.of(Json.object("path", chat + "call_" + id,
                    "op", "set", "data", List.of("m", message)))));
        } catch (Failure | RuntimeException error) {
            System.err.println("riderserver: call result " + id + ": " + error);
        }
    }

    /** The document's top-level fields as plain values (times as ms), or null. */
    private Map<String, Object> read(String path) throws Failure {
        Map<?, ?> record = (Map<?, ?>) server.documents.get(path).get("record");
        if (record == null) return null;
        Map<String, Object> fields = new LinkedHashMap<>();
        ((Map<?, ?>) ((List<?>) record.get("body")).get(1)).forEach((key, pair) -> fields.put((String) key, ((List<?>) pair).get(1)));
        return fields;
    }

    private static Object value(Object body, String field) {
        Object pair = ((Map<?, ?>) ((List<?>) body).get(1)).get(field);
        return pair == null ? null : ((List<?>) pair).get(1);
    }
}
