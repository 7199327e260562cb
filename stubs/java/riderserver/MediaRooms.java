// Server replacement for RiderChat's backend (runs on loopback; see README): the media rooms the LiveKit stand-in joins (no media).
package riderserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import riderserver.RiderServer.Failure;

/**
 * A table of media rooms, each by name: who is in it, what each one publishes (track id, source,
 * muted) and who is speaking. The LiveKit stand-in opens WSS /rtc?access_token=… at the token's
 * serverUrl; the token (signed here, see {@link #token}) names the user (sub) and the room
 * (video.room). On join the newcomer gets {type:"joined", participants}, the others
 * {type:"participant", participant}; then {type:"publish"|"unpublish"|"mute"|"speaking", …} from
 * one reach the others as {…, identity}, and a socket that closes (or a join under the same
 * identity) sends {type:"left", identity}. Only this metadata travels; there are no frames.
 */
final class MediaRooms {
    static final String URL = "wss://livekit.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    /** Room name to its members by identity. */
    private final Map<String, Map<String, Member>> rooms = new LinkedHashMap<>();

    MediaRooms() {
        RANDOM.nextBytes(signingKey);
    }

    void register(Map<String, RiderServer.Route> routes, Set<String> open) {
        routes.put("/rtc", call -> {
            Map<?, ?> claims = claims(call.request.getRequestUrl().queryParameter("access_token"));
            Map<?, ?> grant = (Map<?, ?>) claims.get("video");
            return new MockResponse().withWebSocketUpgrade(
                    new Member(String.valueOf(grant.get("room")), String.valueOf(claims.get("sub"))));
        });
        open.add("/rtc");
    }

    /** A LiveKit-style access token (HS256 JWT) for the user in the room, valid for six hours. */
    String token(String uid, Object name, String room) {
        long now = System.currentTimeMillis() / 1000;
        String header = encode(Json.write(Json.object("alg", "HS256", "typ", "JWT")));
        String payload = encode(Json.write(Json.object("iss", "riderserver", "sub", uid,
                "name", name == null ? "" : name, "iat", now, "nbf", now, "exp", now + 6 * 3600,
                "video", Json.object("room", room, "roomJoin", true, "canPublish", true, "canSubscribe", true))));
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    /** The identities in the room now. */
    synchronized Set<String> members(String room) {
        Map<String, Member> members = rooms.get(room);
        return members == null ? Set.of() : new LinkedHashSet<>(members.keySet());
    }

    /** Marks a member speaking or silent, as the media server would from the audio levels. */
    synchronized void speaking(String room, String identity, boolean speaking) {
        Member member = rooms.getOrDefault(room, Map.of()).get(identity);
        if (member == null) return;
        member.speaking = speaking;
        String text = Json.write(Json.object("type", "speaking", "identity", identity, "speaking", speaking));
        for (Member each : rooms.get(room).values()) each.socket.send(text);
    }

    /** The claims of a token signed here and not expired; else 401. */
    private Map<?, ?> claims(String token) throws Failure {
        try {
            String[] parts = token.split("\\.");
            Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (parts.length == 3 && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                    parts[2].getBytes(StandardCharsets.UTF_8))
                    && ((Number) claims.get("exp")).longValue() > System.currentTimeMillis() / 1000
                    && claims.get("video") instanceof Map) return claims;
        } catch (RuntimeException ignored) {
        }
        throw new Failure(401, "Geçersiz erişim anahtarı.");
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** One connection: a participant of a room and its published tracks by id. */
    private final class Member extends WebSocketListener {
        final String room;
        final String identity;
        final Map<String, Map<String, Object>> tracks = new LinkedHashMap<>();
        boolean speaking;
        private WebSocket socket;

        Member(String room, String identity) {
            this.room = room;
            this.identity = identity;
        }

        Map<String, Object> describe() {
            return Json.object("identity", identity, "tracks", new ArrayList<>(tracks.values()), "speaking", speaking);
        }

        void others(Map<String, Object> message) {
            String text = Json.write(message);
            for (Member member : rooms.getOrDefault(room, Map.of()).values()) if (member != this) member.socket.send(text);
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (MediaRooms.this) {
                socket = webSocket;
                Map<String, Member> members = rooms.computeIfAbsent(room, name -> new LinkedHashMap<>());
                // A second join under the same identity replaces the first, as LiveKit does.
                Member old = members.get(identity);
                if (old != null) {
                    old.leave();
                    old.socket.close(1000, "duplicate identity");
                }
                List<Object> present = new ArrayList<>();
                for (Member member : members.values()) present.add(member.describe());
                members.put(identity, this);
                socket.send(Json.write(Json.object("type", "joined", "participants", present)));
                others(Json.object("type", "participant", "participant", describe()));
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                Map<?, ?> message = (Map<?, ?>) Json.parse(text);
                String sid = String.valueOf(message.get("sid"));
                synchronized (MediaRooms.this) {
                    if (rooms.getOrDefault(room, Map.of()).get(identity) != this) return;
                    switch (String.valueOf(message.get("type"))) {
                        case "publish":
                            tracks.put(sid, Json.object("sid", sid, "source", message.get("source"),
                                    "muted", Boolean.TRUE.equals(message.get("muted"))));
                            break;
                        case "unpublish":
                            if (tracks.remove(sid) == null) return;
                            break;
                        case "mute":
                            if (!tracks.containsKey(sid)) return;
                            tracks.get(sid).put("muted", Boolean.TRUE.equals(message.get("muted")));
                            break;
                        case "speaking":
                            speaking = Boolean.TRUE.equals(message.get("speaking"));
                            break;
                        default:
                            return;
                    }
                    Map<String, Object> relay = Json.object();
                    message.forEach((key, value) -> relay.put(String.valueOf(key), value));
                    relay.put("identity", identity);
                    others(relay);
                }
            } catch (RuntimeException error) {
                System.err.println("riderserver: rtc: " + error);
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (MediaRooms.this) { leave(); }
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (MediaRooms.this) { leave(); }
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            synchronized (MediaRooms.this) { leave(); }
        }

        /** Drops this connection from its room (once) and tells the others. */
        private void leave() {
            Map<String, Member> members = rooms.get(room);
            if (members == null || members.get(identity) != this) return;
            members.remove(identity);
            others(Json.object("type", "left", "identity", identity));
            if (members.isEmpty()) rooms.remove(room);
        }
    }
}
