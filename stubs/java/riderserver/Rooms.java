// Server replacement for RiderChat's backend (runs on loopback; see README): password rooms (room-password) and voice-room tokens.
package riderserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * room-password (RoomPasswordApi): create a closed or hidden room, change, share and send its
 * password, accept a sent invite and unlock a room with its password; and the voice-room token of
 * /api/oracle/token ({roomId}, no action): a LiveKit-style JWT for a member of the room. Passwords
 * are kept here, not in the room documents: share hands one back to the owner, send writes it into
 * the invite message the friend sees.
 */
final class Rooms {
    private static final String TOKEN = "/api/oracle/token";
    private static final String NO_PASSWORD = "Önce bu oda için şifre belirle.";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A field value standing for the server time. */
    private static final Object NOW = new Object();
    private final RiderServer server;
    /** Room id to its password. */
    private final Map<String, String> passwords = new HashMap<>();

    Rooms(RiderServer server) {
        this.server = server;
    }

    /** After Social: the token path keeps its other callers ({action}) and takes {roomId} here. */
    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "room-password", this::password);
        RiderServer.Route other = routes.get(TOKEN);
        routes.put(TOKEN, call -> call.body.containsKey("roomId") && !call.body.containsKey("action")
                ? voiceToken(call) : other.answer(call));
    }

    private synchronized Object password(Call call) throws Failure {
        String uid = call.uid();
        String action = call.text("action");
        if (action.equals("create")) return create(uid, call);
        if (action.equals("accept")) return accept(uid, call.text("peer"), call.text("id"));
        String roomId = call.text("roomId");
        Map<String, Object> room = room(roomId);
        switch (action) {
            case "unlock":
                if (!call.text("password").equals(passwords.get(roomId))) throw new Failure(403, "Oda şifresi yanlış.");
                return join(uid, roomId, room);
            case "change":
                owner(uid, room);
                String password = call.text("password");
                checkPassword(password);
                passwords.put(roomId, password);
                return Json.object();
            case "share":
                owner(uid, room);
                return Json.object("password", saved(roomId));
            case "send": {
                owner(uid, room);
                String peer = call.text("peer");
                String pair = pair(uid, peer);
                if (read("friendships/" + pair) == null) throw new Failure(403, "Yalnızca arkadaşlarını davet edebilirsin.");
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("senderUid", uid);
                message.put("type", "room_invite");
                message.put("roomId", roomId);
                message.put("roomName", room.get("name"));
                message.put("visibility", room.get("visibility"));
                message.put("inviteCode", "");
                message.put("roomPassword", saved(roomId));
                message.put("createdAt", NOW);
                commit(write("directMessages/" + pair + "/messages/" + id(), message));
                return Json.object();
            }
            default:
                throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    /** {roomId (device-made UUID), name 3–40, capacity 10|20|50, visibility closed|hidden, password 6–64}. */
    private Object create(String uid, Call call) throws Failure {
        String roomId = call.text("roomId");
        String name = call.text("name").trim();
        String visibility = call.text("visibility");
        Object capacity = call.body.get("capacity");
        if (!roomId.matches("[a-f0-9-]{36}")) throw new Failure(400, "Geçersiz oda.");
        if (name.length() < 3 || name.length() > 40) throw new Failure(400, "Oda adı 3-40 karakter olmalı");
        if (!visibility.equals("closed") && !visibility.equals("hidden")) throw new Failure(400, "Şifreli oda kapalı veya gizli olmalı.");
        if (!(capacity instanceof Number) || !List.of(10L, 20L, 50L).contains(((Number) capacity).longValue())) {
            throw new Failure(400, "Katılımcı sınırı 10, 20 veya 50 olmalı.");
        }
        String password = call.text("password");
        checkPassword(password);
        if (read("rooms/" + roomId) != null) throw new Failure(409, "Bu oda zaten var.");
        Map<String, Object> room = new LinkedHashMap<>();
        room.put("name", name);
        room.put("ownerId", uid);
        room.put("createdAt", NOW);
        room.put("visibility", visibility);
        room.put("maxParticipants", ((Number) capacity).longValue());
        commit(write("rooms/" + roomId, room));
        passwords.put(roomId, password);
        return Json.object();
    }

    /** An invite message from peer to this user: a public room's, or the owner's with the room's current password. */
    private Object accept(String uid, String peer, String id) throws Failure {
        Map<String, Object> message = read("directMessages/" + pair(uid, peer) + "/messages/" + id);
        if (message == null || !"room_invite".equals(message.get("type")) || !peer.equals(message.get("senderUid"))) {
            throw new Failure(404, "Davet bulunamadı.");
        }
        String roomId = String.valueOf(message.get("roomId"));
        Map<String, Object> room = room(roomId);
        if (!"public".equals(room.get("visibility")) && (!peer.equals(room.get("ownerId"))
                || !String.valueOf(message.get("roomPassword")).equals(passwords.get(roomId)))) {
            throw new Failure(410, "Davet artık geçerli değil.");
        }
        return join(uid, roomId, room);
    }

    /** Makes the user a member (members and the joinedRooms index) → {roomId, name, legacyInviteCode}. */
    private Object join(String uid, String roomId, Map<String, Object> room) throws Failure {
        List<?> invites = (List<?>) server.documents.query(Json.object("path", "roomInvites", "limit", 1,
                "filters", List.of(List.of("roomId", "==", List.of("v", roomId))))).get("records");
        String code = invites.isEmpty() ? "" : last((String) ((Map<?, ?>) invites.get(0)).get("path"));
        Map<String, Object> user = read("users/" + uid);
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("username", user == null ? null : user.get("username"));
        member.put("joinedAt", NOW);
        member.put("inviteCode", code);
        Map<String, Object> index = new LinkedHashMap<>();
        index.put("joinedAt", NOW);
        index.put("inviteCode", code);
        commit(write("rooms/" + roomId + "/members/" + uid, member), write("users/" + uid + "/joinedRooms/" + roomId, index));
        return Json.object("roomId", roomId, "name", room.get("name"), "legacyInviteCode", code);
    }

    /**
     * {roomId, firebaseToken, mfaProof} → {serverUrl, token}: for a member of the room (the join
     * writes the membership first), a JWT whose "sub" is the uid and whose grant names the room.
     */
    private Object voiceToken(Call call) throws Failure {
        String uid = call.uid();
        String roomId = call.text("roomId");
        room(roomId);
        if (read("rooms/" + roomId + "/members/" + uid) == null) throw new Failure(403, "Önce odaya katıl.");
        server.moderation.penalty(uid, "room");
        Map<String, Object> user = read("users/" + uid);
        return Json.object("serverUrl", MediaRooms.URL,
                "token", server.media.token(uid, user == null ? "" : user.get("username"), roomId));
    }

    private static void checkPassword(String password) throws Failure {
        if (password.length() < 6 || password.length() > 64) throw new Failure(400, "Oda şifresi 6-64 karakter olmalı.");
    }

    private Map<String, Object> room(String roomId) throws Failure {
        Map<String, Object> room = roomId.matches("[A-Za-z0-9-]{1,64}") ? read("rooms/" + roomId) : null;
        if (room == null) throw new Failure(404, "Oda artık mevcut değil.");
        return room;
    }

    /** Passwords belong to closed and hidden rooms and are the owner's (or a super admin's) to manage. */
    private void owner(String uid, Map<String, Object> room) throws Failure {
        if ("public".equals(room.get("visibility"))) throw new Failure(400, "Açık odalar şifre kullanmaz.");
        if (!uid.equals(room.get("ownerId")) && !server.superAdmin(uid)) {
            throw new Failure(403, "Oda şifresini yalnızca oda sahibi yönetebilir.");
        }
    }

    private String saved(String roomId) throws Failure {
        String password = passwords.get(roomId);
        if (password == null) throw new Failure(409, NO_PASSWORD);
        return password;
    }

    private static String pair(String a, String b) throws Failure {
        if (!b.matches("[A-Za-z0-9_-]{1,128}") || a.equals(b)) throw new Failure(400, "Geçersiz kişi.");
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private static String id() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return id.toString();
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The document's fields as plain values (maps and lists unwrapped, times as ms), or null. */
    private Map<String, Object> read(String path) throws Failure {
        return Groups.read(server.documents, path);
    }

    /** A set of flat fields; null ones are left out. */
    private static Map<String, Object> write(String path, Map<String, Object> fields) {
        Map<String, Object> data = new LinkedHashMap<>();
        fields.forEach((key, value) -> {
            if (value != null) data.put(key, value == NOW ? List.of("now", "") : List.of("v", value));
        });
        return Json.object("path", path, "op", "set", "data", List.of("m", data));
    }

    private void commit(Object... writes) throws Failure {
        server.documents.commit(Json.object("writes", List.of(writes)));
    }
}
