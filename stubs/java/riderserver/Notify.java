// Server replacement for RiderChat's backend (runs on loopback; see README): notify-relay's notify endpoint and the push sockets devices keep.
package riderserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * RiderNotifications.dispatch POSTs {kind, id, pair?, targetUid?} with the sender's bearer token
 * after a message, call, room invite or friend request. The relay checks that the sender made what
 * the event names (403 otherwise, 404 when it is absent), finds the recipient and, unless the
 * recipient blocked the sender or the same event came before, pushes {kind, recipientUid,
 * senderUid, targetId, title, text, issued, roomName} to each of the recipient's device tokens
 * (users/{uid}/fcmTokens/*); 204. Each accepted event is kept in {@link #events} with its sender.
 * Devices hold WSS /push?token=… (the FirebaseMessaging stand-in); a push for a token with no open
 * socket waits for it.
 */
final class Notify {
    private final RiderServer server;
    /** The events as received, each with "senderUid" added. */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /** kind/id/sender of the events already pushed, so a retried call is not sent twice. */
    private final Set<String> sent = ConcurrentHashMap.newKeySet();
    private final Map<String, WebSocket> devices = new ConcurrentHashMap<>();
    private final Map<String, List<String>> queued = new ConcurrentHashMap<>();

    Notify(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "notify", this::notify);
        routes.put(RiderServer.DATA + "push", this::device);
        server.open.add(RiderServer.DATA + "push");
    }

    private Object notify(Call call) throws Failure {
        String me = call.uid();
        String kind = call.text("kind");
        String id = call.text("id");
        if (!id.matches("[A-Za-z0-9_-]{1,128}")) throw new Failure(400, "Geçersiz bildirim.");
        String recipient;
        String text = "";
        String roomName = "";
        switch (kind) {
            case "message":
            case "invite": {
                String pair = call.text("pair");
                String[] members = pair.split("_");
                if (members.length != 2 || !members[0].equals(me) && !members[1].equals(me)) throw new Failure(403, "Bu sohbetin üyesi değilsin.");
                Map<String, Object> message = read("directMessages/" + pair + "/messages/" + id);
                if (message == null) throw new Failure(404, "Mesaj bulunamadı.");
                if (!me.equals(message.get("senderUid"))) throw new Failure(403, "Bu mesaj senin değil.");
                recipient = members[0].equals(me) ? members[1] : members[0];
                text = message.get("text") instanceof String ? (String) message.get("text") : "";
                roomName = message.get("roomName") instanceof String ? (String) message.get("roomName") : "";
                break;
            }
            case "call": {
                Map<String, Object> privateCall = read("privateCalls/" + id);
                if (privateCall == null) throw new Failure(404, "Arama bulunamadı.");
                if (!me.equals(privateCall.get("callerUid")) || !"ringing".equals(privateCall.get("status"))
                        || !(privateCall.get("calleeUid") instanceof String)) throw new Failure(403, "Bu arama senin değil.");
                recipient = (String) privateCall.get("calleeUid");
                break;
            }
            case "friend_request": {
                recipient = call.text("targetUid");
                if (!id.equals(me) || !recipient.matches("[A-Za-z0-9_-]{1,128}")) throw new Failure(403, "Bu istek senin değil.");
                Map<String, Object> request = read("friendRequests/" + recipient + "/incoming/" + id);
                if (request == null) throw new Failure(404, "İstek bulunamadı.");
                if (!"pending".equals(request.get("status"))) throw new Failure(403, "İstek artık geçerli değil.");
                break;
            }
            default:
                throw new Failure(400, "Bilinmeyen bildirim.");
        }
        Map<String, Object> event = Json.object();
        event.putAll(call.body);
        event.put("senderUid", me);
        events.add(event);
        if (read("blocks/" + recipient + "/people/" + me) != null || !sent.add(kind + "/" + id + "/" + me)) return null;
        Map<String, Object> data = Json.object("kind", kind, "targetId", id, "text", text, "roomName", roomName);
        send(recipient, me, data);
        return null;
    }

    /** Pushes data (kind, targetId, …) to each of the recipient's tokens with its sender's name and the time of issue. */
    void send(String recipient, String sender, Map<String, Object> data) {
        try {
            push(recipient, sender, data);
        } catch (Failure failure) {
            System.err.println("riderserver: push to " + recipient + ": " + failure.getMessage());
        }
    }

    private void push(String recipient, String sender, Map<String, Object> data) throws Failure {
        Map<String, Object> profile = sender == null ? null : read("publicProfiles/" + sender);
        if (profile == null && sender != null) profile = read("users/" + sender);
        data.put("recipientUid", recipient);
        if (sender != null) data.put("senderUid", sender);
        data.put("title", profile != null && profile.get("username") instanceof String ? profile.get("username") : "Rider Chat");
        data.put("issued", String.valueOf(System.currentTimeMillis()));
        String frame = Json.write(data);
        for (Object record : (List<?>) server.documents.query(Json.object("path", "users/" + recipient + "/fcmTokens")).get("records")) {
            Object token = fields(((Map<?, ?>) record).get("body")).get("token");
            if (token instanceof List && ((List<?>) token).get(1) instanceof String) deliver((String) ((List<?>) token).get(1), frame);
        }
    }

    private synchronized void deliver(String token, String frame) {
        WebSocket socket = devices.get(token);
        if (socket == null || !socket.send(frame)) queued.computeIfAbsent(token, key -> new ArrayList<>()).add(frame);
    }

    /** WSS /push?token=…: a device's socket; what waited for the token goes out at once. */
    private Object device(Call call) throws Failure {
        String token = call.request.getRequestUrl().queryParameter("token");
        if (token == null || !token.matches("[A-Za-z0-9_-]{20,256}")) throw new Failure(400, "Geçersiz cihaz.");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                synchronized (Notify.this) {
                    devices.put(token, webSocket);
                    List<String> waiting = queued.remove(token);
                    if (waiting != null) for (String frame : waiting) deliver(token, frame);
                }
            }

            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                devices.remove(token, webSocket);
            }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                devices.remove(token, webSocket);
            }
        });
    }

    private static Map<?, ?> fields(Object body) {
        return (Map<?, ?>) ((List<?>) body).get(1);
    }

    /** The document's top-level fields as plain values (times as ms), or null. */
    private Map<String, Object> read(String path) throws Failure {
        Map<?, ?> record = (Map<?, ?>) server.documents.get(path).get("record");
        if (record == null) return null;
        Map<String, Object> output = Json.object();
        fields(record.get("body")).forEach((key, value) -> output.put((String) key, ((List<?>) value).get(1)));
        return output;
    }
}
