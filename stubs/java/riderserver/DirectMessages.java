// Server replacement for RiderChat's backend (runs on loopback; see README): direct-message receipts, undo and replies, mentions, message requests and the deleted peer.
package riderserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * chat-server message-receipt (delivered, seen, undo, reply on directMessages/{pair}); chat-api
 * mention-search and mention-notify for every chat scope the app names (a direct pair,
 * globalMessages, rooms/{id}/messages, socialGroups/{id}/messages) and deleted-peer; premium
 * premium-message-requests (send, accept, decline). Everything is read from and written to the
 * document store, so the app's listeners see the changes.
 */
final class DirectMessages {
    /** Message requests a Premium member may send in a day. */
    private static final int DAILY_REQUESTS = 10;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** The location map's tile path (RiderLocationShare). */
    private static final String TILES = "/ArcGIS/rest/services/World_Street_Map/MapServer/tile/";
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    private final RiderServer server;

    DirectMessages(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "message-receipt", this::receipt);
        routes.put(RiderServer.DATA + "mention-search", this::mentionSearch);
        routes.put(RiderServer.DATA + "mention-notify", this::mentionNotify);
        routes.put(RiderServer.DATA + "deleted-peer", call -> Json.object("deleted",
                server.accounts.purged.contains(call.text("peer"))));
        routes.put(RiderServer.DATA + "premium-message-requests", this::messageRequest);
        server.openPrefixes.put(TILES, call -> tile(call.request.getRequestUrl().encodedPath().substring(TILES.length())));
    }

    /** GET {z}/{y}/{x}: a plain street-map tile (256 px PNG of one colour) for the location map. */
    private static okhttp3.mockwebserver.MockResponse tile(String zyx) throws Failure {
        if (!zyx.matches("\\d{1,2}/\\d{1,7}/\\d{1,7}")) throw new Failure(404, "Karo bulunamadı.");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D paint = image.createGraphics();
        // Every z/y/x gets this same flat fill, while the real World_Street_Map tile service
        // returns the drawn streets and map features of the tile that was asked for.
        paint.setColor(new java.awt.Color(0xEE, 0xEA, 0xE2));
        paint.fillRect(0, 0, 256, 256);
        paint.dispose();
        okio.Buffer png = new okio.Buffer();
        try {
            javax.imageio.ImageIO.write(image, "png", png.outputStream());
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
        return new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "image/png").setBody(png);
    }

    // ---- message-receipt ----

    private synchronized Object receipt(Call call) throws Failure {
        String me = call.uid();
        String peer = call.text("peer");
        String chat = "directMessages/" + pair(me, peer);
        String id = call.text("id");
        String action = call.text("action");
        if (!id.matches("[A-Za-z0-9]{20}")) throw new Failure(400, "Geçersiz mesaj.");
        Map<String, Object> message = read(chat + "/messages/" + id);
        if (action.equals("reply")) return reply(call, me, chat, id, message);
        if (!action.equals("seen") && !action.equals("delivered") && !action.equals("undo")) throw unknown();
        if (message == null) throw new Failure(action.equals("undo") ? 409 : 404, "Mesaj bulunamadı.");
        long at = time(message.get("createdAt"));
        if (action.equals("undo")) return undo(me, peer, chat, id, message, at);
        if (!peer.equals(message.get("senderUid"))) throw new Failure(403, "Bu mesaj karşı tarafın değil.");
        List<Object> writes = new ArrayList<>();
        forward(writes, chat + "/deliveryStates/" + me, at);
        Map<String, Object> privacy = read("messagePrivacy/" + me);
        boolean shareSeen = privacy == null || !Boolean.FALSE.equals(privacy.get("shareSeen"));
        if (action.equals("seen") && shareSeen) forward(writes, chat + "/seenStates/" + me, at);
        if (!writes.isEmpty()) commit(writes);
        return Json.object();
    }

    /** Moves a through pointer to at, never back. */
    private void forward(List<Object> writes, String path, long at) throws Failure {
        Map<String, Object> state = read(path);
        if (state != null && time(state.get("through")) >= at) return;
        writes.add(set(path, "through", List.of("t", at)));
    }

    /** Only the caller's newest message, while the peer's seen pointer has not reached it. */
    private Object undo(String me, String peer, String chat, String id, Map<String, Object> message, long at) throws Failure {
        if (!me.equals(message.get("senderUid"))) throw new Failure(409, "Yalnızca kendi mesajını geri alabilirsin.");
        List<?> newest = records(Json.object("path", chat + "/messages", "limit", 1,
                "filters", List.of(List.of("senderUid", "==", List.of("v", me))),
                "ordering", List.of(List.of("createdAt", "desc"))));
        if (newest.isEmpty() || !(chat + "/messages/" + id).equals(((Map<?, ?>) newest.get(0)).get("path"))) {
            throw new Failure(409, "Yalnızca son mesajını geri alabilirsin.");
        }
        Map<String, Object> seen = read(chat + "/seenStates/" + peer);
        if (seen != null && time(seen.get("through")) >= at) throw new Failure(409, "Mesaj görüldü, geri alınamaz.");
        List<Object> writes = new ArrayList<>();
        writes.add(Json.object("path", chat + "/messages/" + id, "op", "delete"));
        writes.add(Json.object("path", chat + "/media/" + id, "op", "delete"));
        for (Object reaction : records(Json.object("path", chat + "/messages/" + id + "/reactions"))) {
            writes.add(Json.object("path", ((Map<?, ?>) reaction).get("path"), "op", "delete"));
        }
        commit(writes);
        return Json.object();
    }

    /** A reply from a notification: written as messages/{replyId}; a retry of the same reply is taken again. */
    private Object reply(Call call, String me, String chat, String id, Map<String, Object> original) throws Failure {
        String replyId = call.text("replyId");
        String text = call.text("text").trim();
        if (!replyId.matches("[A-Za-z0-9]{20}")) throw new Failure(400, "Geçersiz mesaj.");
        if (text.isEmpty() || text.length() > 1000) throw new Failure(400, "Mesaj 1-1000 karakter olmalı.");
        if (original == null) throw new Failure(404, "Mesaj bulunamadı.");
        Map<String, Object> existing = read(chat + "/messages/" + replyId);
        if (existing != null) {
            if (me.equals(existing.get("senderUid")) && text.equals(existing.get("text"))) return Json.object();
            throw new Failure(409, "Bu mesaj kimliği kullanılmış.");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("senderUid", List.of("v", me));
        fields.put("text", List.of("v", text));
        if (!call.text("senderLanguage").isEmpty()) fields.put("senderLanguage", List.of("v", call.text("senderLanguage")));
        fields.put("createdAt", List.of("now", ""));
        fields.put("replyToId", List.of("v", id));
        fields.put("replySenderUid", List.of("v", String.valueOf(original.get("senderUid"))));
        commit(List.of(Json.object("path", chat + "/messages/" + replyId, "op", "set", "data", List.of("m", fields))));
        server.notify.events.add(Json.object("kind", "message", "id", replyId,
                "pair", chat.substring(chat.indexOf('/') + 1), "senderUid", me));
        server.notify.send(call.text("peer"), me, Json.object("kind", "message", "targetId", replyId, "text", text));
        return Json.object();
    }

    // ---- mentions ----

    /** {scope, query} → up to 5 {uid, name, riderId} of the scope's other members whose name or Rider ID holds the query. */
    private synchronized Object mentionSearch(Call call) throws Failure {
        String me = call.uid();
        String scope = call.text("scope");
        Set<String> members = members(scope, me);
        String query = call.text("query").trim().toLowerCase(Locale.ROOT);
        if (query.startsWith("@")) query = query.substring(1);
        List<Object> items = new ArrayList<>();
        for (String uid : members) {
            if (uid.equals(me) || items.size() == 5) continue;
            Map<String, Object> profile = read("publicProfiles/" + uid);
            if (profile == null) continue;
            String name = profile.get("username") == null ? "" : profile.get("username").toString();
            Object riderId = profile.get("riderId");
            if (riderId == null) {
                Map<String, Object> user = read("users/" + uid);
                riderId = user == null ? null : user.get("riderId");
            }
            String rider = riderId == null ? "" : riderId.toString();
            if (name.toLowerCase(Locale.ROOT).contains(query) || rider.toLowerCase(Locale.ROOT).contains(query)) {
                items.add(Json.object("uid", uid, "name", name, "riderId", rider));
            }
        }
        return Json.object("items", items);
    }

    /** {scope, id} → {sent}: the mentioned members other than the sender, who must be the caller. */
    private synchronized Object mentionNotify(Call call) throws Failure {
        String me = call.uid();
        String scope = call.text("scope");
        Set<String> members = members(scope, me);
        String id = call.text("id");
        Map<String, Object> message = id.matches("[A-Za-z0-9_-]{1,128}") ? read(scope + "/" + id) : null;
        if (message == null) throw new Failure(404, "Mesaj bulunamadı.");
        if (!me.equals(message.get("senderUid"))) throw new Failure(403, "Yalnızca kendi mesajının bahsetmelerini bildirebilirsin.");
        Set<String> sent = new LinkedHashSet<>();
        if (message.get("mentions") instanceof List) for (Object mention : (List<?>) message.get("mentions")) {
            Object uid = mention instanceof Map ? ((Map<?, ?>) mention).get("uid") : null;
            if (uid instanceof String && !uid.equals(me) && members.contains(uid)) sent.add((String) uid);
        }
        for (String uid : sent) {
            server.notify.events.add(Json.object("kind", "mention", "scope", scope, "id", id, "targetUid", uid, "senderUid", me));
            server.notify.send(uid, me, Json.object("kind", "mention", "scope", scope, "targetId", id, "text", message.get("text")));
        }
        return Json.object("sent", sent.size());
    }

    /**
     * The members of a chat scope, the caller among them (else 403): the pair of a direct chat,
     * every listed profile for globalMessages, a room's members and owner, a group's members.
     */
    private Set<String> members(String scope, String me) throws Failure {
        String[] parts = scope.split("/", -1);
        Set<String> members = new LinkedHashSet<>();
        if (scope.equals("globalMessages")) {
            for (Object profile : records(Json.object("path", "publicProfiles"))) {
                String uid = last((String) ((Map<?, ?>) profile).get("path"));
                if (!server.accounts.hidden.contains(uid)) members.add(uid);
            }
            return members;
        }
        if (parts.length != 3 || !parts[2].equals("messages") || !parts[1].matches("[A-Za-z0-9_-]{1,128}")) throw badScope();
        if (parts[0].equals("directMessages")) {
            String[] pair = parts[1].split("_");
            if (pair.length != 2 || !parts[1].equals(pair(pair[0], pair[1]))) throw badScope();
            members.add(pair[0]);
            members.add(pair[1]);
        } else if (parts[0].equals("rooms")) {
            Map<String, Object> room = read("rooms/" + parts[1]);
            if (room == null) throw new Failure(404, "Oda artık mevcut değil.");
            if (room.get("ownerId") instanceof String) members.add((String) room.get("ownerId"));
            for (Object member : records(Json.object("path", "rooms/" + parts[1] + "/members"))) {
                members.add(last((String) ((Map<?, ?>) member).get("path")));
            }
        } else if (parts[0].equals("socialGroups")) {
            Map<String, Object> group = read("socialGroups/" + parts[1]);
            if (group == null) throw new Failure(404, "Grup bulunamadı.");
            if (group.get("members") instanceof List) for (Object member : (List<?>) group.get("members")) {
                if (member instanceof String) members.add((String) member);
            }
        } else {
            throw badScope();
        }
        if (!members.contains(me)) throw new Failure(403, "Bu sohbetin üyesi değilsin.");
        return members;
    }

    private static Failure badScope() {
        return new Failure(400, "Geçersiz sohbet.");
    }

    // ---- premium-message-requests ----

    private synchronized Object messageRequest(Call call) throws Failure {
        String me = call.uid();
        String peer = call.text("userId");
        String action = call.text("action");
        if (peer.equals(me)) throw new Failure(400, "Kendine istek gönderemezsin.");
        String path = "messageRequests/" + pair(me, peer);
        Map<String, Object> request = read(path);
        switch (action) {
            case "send":
                return send(call, me, peer, path, request);
            case "accept":
            case "decline": {
                if (request == null || !"pending".equals(request.get("status")) || !me.equals(request.get("to"))) {
                    throw new Failure(404, "İstek artık geçerli değil.");
                }
                List<Object> writes = new ArrayList<>();
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("status", List.of("v", action.equals("accept") ? "accepted" : "declined"));
                fields.put("answeredAt", List.of("now", ""));
                writes.add(Json.object("path", path, "op", "merge", "data", List.of("m", fields)));
                if (action.equals("accept")) {
                    Map<String, Object> message = new LinkedHashMap<>();
                    message.put("senderUid", List.of("v", peer));
                    message.put("text", List.of("v", String.valueOf(request.get("text"))));
                    message.put("createdAt", List.of("now", ""));
                    writes.add(Json.object("path", "directMessages/" + pair(me, peer) + "/messages/" + id(),
                            "op", "set", "data", List.of("m", message)));
                }
                commit(writes);
                return Json.object();
            }
            default:
                throw unknown();
        }
    }

    /**
     * Refuses friends, a block either way, a receiver who takes no requests, an open request and a
     * sender without Premium or without requests left today; otherwise writes the pending request.
     */
    private Object send(Call call, String me, String peer, String path, Map<String, Object> request) throws Failure {
        String text = call.text("text").trim();
        if (text.isEmpty() || text.length() > 1000) throw new Failure(400, "Mesaj 1-1000 karakter olmalı.");
        if (read("publicProfiles/" + peer) == null && read("users/" + peer) == null) throw new Failure(404, "Kullanıcı bulunamadı.");
        if (read("friendships/" + pair(me, peer)) != null) throw new Failure(409, "Zaten arkadaşsınız; sohbetten yazabilirsin.");
        if (read("blocks/" + me + "/people/" + peer) != null || read("blocks/" + peer + "/people/" + me) != null) {
            throw new Failure(403, "Bu kişiye mesaj isteği gönderilemez.");
        }
        Map<String, Object> privacy = read("messagePrivacy/" + peer);
        if (privacy != null && "nobody".equals(privacy.get("requests"))) throw new Failure(403, "Bu kişi mesaj isteği kabul etmiyor.");
        if (request != null && ("pending".equals(request.get("status")) || "accepted".equals(request.get("status")))) {
            throw new Failure(409, "Bu kişiyle açık bir mesaj isteğin var.");
        }
        if (!server.premium.premium(me)) throw new Failure(403, "Bu özellik yalnızca aktif Premium üyeler için kullanılabilir.");
        long now = System.currentTimeMillis();
        int today = 0;
        for (Object sent : records(Json.object("path", "messageRequests",
                "filters", List.of(List.of("from", "==", List.of("v", me)))))) {
            Object created = fields(((Map<?, ?>) sent).get("body")).get("createdAt");
            if (created != null && now - time(Groups.plain(created)) < DAY_MS) today++;
        }
        if (today >= DAILY_REQUESTS) throw new Failure(429, "Bugünkü mesaj isteği hakkın doldu.");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("members", List.of("a", List.of(List.of("v", me), List.of("v", peer))));
        fields.put("from", List.of("v", me));
        fields.put("fromName", List.of("v", call.text("name").trim()));
        fields.put("to", List.of("v", peer));
        fields.put("status", List.of("v", "pending"));
        fields.put("text", List.of("v", text));
        fields.put("createdAt", List.of("now", ""));
        commit(List.of(Json.object("path", path, "op", "set", "data", List.of("m", fields))));
        server.notify.send(peer, me, Json.object("kind", "premium_request", "targetId", pair(me, peer), "text", text));
        return Json.object("remaining", DAILY_REQUESTS - today - 1);
    }

    // ---- store helpers ----

    private static String pair(String a, String b) throws Failure {
        if (!b.matches("[A-Za-z0-9_-]{1,128}") || a.equals(b)) throw new Failure(400, "Geçersiz kişi.");
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private static String id() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return id.toString();
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static long time(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static Failure unknown() {
        return new Failure(400, "Bilinmeyen işlem.");
    }

    private List<?> records(Map<String, Object> query) throws Failure {
        return (List<?>) server.documents.query(query).get("records");
    }

    /** The document's fields as plain values (maps and lists unwrapped, times as ms), or null. */
    private Map<String, Object> read(String path) throws Failure {
        return Groups.read(server.documents, path);
    }

    private static Map<?, ?> fields(Object body) {
        return (Map<?, ?>) ((List<?>) body).get(1);
    }

    private static Map<String, Object> set(String path, String field, Object value) {
        return Json.object("path", path, "op", "merge", "data", List.of("m", Json.object(field, value)));
    }

    private void commit(List<Object> writes) throws Failure {
        server.documents.commit(Json.object("writes", writes));
    }
}
