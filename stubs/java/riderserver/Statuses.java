// Server replacement for RiderChat's backend (runs on loopback; see README): photo and video statuses (media-server /api/oracle/status/…) and status-likes.
package riderserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * RiderStatusApi: POST /multi keeps the uploaded bytes and appends {statusId, kind, createdAt,
 * expiresAt} to riderStatuses/{uid}.items (at most six live); GET /{owner}/{id}/media hands them
 * to the owner and friends; POST …/view counts a friend's view once per X-View-Session in
 * riderStatusMedia/{id}/viewers/{uid}; DELETE /{owner}/{id} is the owner's. Statuses end on this
 * server's clock. status-likes: set and status of a like, a user's count of likes received and the
 * leaderboard (friends: the user and theirs; global).
 */
final class Statuses {
    private static final String ROOT = "/api/oracle/status/";
    private static final int LIVE = 6;
    /** Added to this server's clock for statuses (tests move time on). */
    static volatile long skew;
    private final RiderServer server;
    /** Status id to {owner, kind, bytes}. */
    private final Map<String, Object[]> media = new HashMap<>();
    /** "statusId/viewer/session" of each counted view. */
    private final Set<String> views = new HashSet<>();
    /** Owner to status id to the uids that like it. */
    private final Map<String, Map<String, Set<String>>> likes = new LinkedHashMap<>();

    Statuses(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes, Map<String, RiderServer.Route> prefixes) {
        prefixes.put(ROOT, this::media);
        routes.put(RiderServer.DATA + "status-likes", this::likes);
    }

    static long now() {
        return System.currentTimeMillis() + skew;
    }

    private synchronized Object media(Call call) throws Failure {
        String uid = call.uid();
        List<String> path = call.request.getRequestUrl().pathSegments();
        List<String> rest = path.subList(3, path.size());
        String method = call.request.getMethod();
        if (rest.size() == 1 && rest.get(0).equals("multi") && method.equals("POST")) return upload(uid, call);
        if (rest.size() < 2 || rest.get(0).equals("data") || rest.size() > 3) throw new Failure(404, "Bilinmeyen adres.");
        String owner = rest.get(0), id = rest.get(1), action = rest.size() == 3 ? rest.get(2) : "";
        if (action.isEmpty() && method.equals("DELETE")) return delete(uid, owner, id);
        if (action.equals("media") && method.equals("GET")) {
            Object[] stored = media.get(live(uid, owner, id));
            return new MockResponse().setHeader("Content-Type", "video".equals(stored[1]) ? "video/mp4" : "application/octet-stream")
                    .setBody(new Buffer().write((byte[]) stored[2]));
        }
        if (action.equals("view") && method.equals("POST")) {
            if (uid.equals(owner)) return null;
            live(uid, owner, id);
            String viewer = "riderStatusMedia/" + id + "/viewers/" + uid;
            Map<String, Object> old = Groups.read(server.documents, viewer);
            long count = old == null || !(old.get("count") instanceof Number) ? 0 : ((Number) old.get("count")).longValue();
            if (views.add(id + "/" + uid + "/" + call.request.getHeader("X-View-Session"))) count++;
            Groups.commit(server.documents, Groups.write(viewer, "set", Json.object("lastViewedAt", Groups.NOW, "count", count)));
            return null;
        }
        throw new Failure(404, "Bilinmeyen adres.");
    }

    /** Raw bytes with X-Status-Kind photo|video and X-Status-Hours 12|24|36. */
    private Object upload(String uid, Call call) throws Failure {
        String kind = String.valueOf(call.request.getHeader("X-Status-Kind"));
        String hours = String.valueOf(call.request.getHeader("X-Status-Hours"));
        byte[] bytes = call.request.getBody().clone().readByteArray();
        if (!kind.equals("photo") && !kind.equals("video")) throw new Failure(400, "Geçersiz anlık türü.");
        if (!List.of("12", "24", "36").contains(hours)) throw new Failure(400, "Anlık süresi 12, 24 veya 36 saat olmalı.");
        if (bytes.length == 0) throw new Failure(400, "Anlık dosyası boş.");
        List<Map<String, Object>> items = items(uid);
        if (items.size() >= LIVE) throw new Failure(409, "Aynı anda en fazla 6 anlık paylaşabilirsin.");
        long now = now();
        String id = UUID.randomUUID().toString();
        items.add(Json.object("statusId", id, "kind", kind, "createdAt", now, "expiresAt", now + Long.parseLong(hours) * 3_600_000L));
        save(uid, items);
        media.put(id, new Object[] {uid, kind, bytes});
        return Json.object();
    }

    private Object delete(String uid, String owner, String id) throws Failure {
        if (!uid.equals(owner)) throw new Failure(403, "Anlığı yalnızca sahibi silebilir.");
        List<Map<String, Object>> items = items(owner);
        if (!items.removeIf(item -> id.equals(item.get("statusId")))) throw new Failure(404, "Bu anlık artık görünmüyor.");
        save(owner, items);
        media.remove(id);
        List<Object> gone = new ArrayList<>();
        for (String path : server.documents.under("riderStatusMedia/" + id)) gone.add(Json.object("path", path, "op", "delete"));
        if (!gone.isEmpty()) Groups.commit(server.documents, gone.toArray());
        return Json.object();
    }

    /** The owner's live status with this id, for the owner or a friend; returns the id. */
    private String live(String uid, String owner, String id) throws Failure {
        if (!uid.equals(owner) && !friends(uid, owner)) throw new Failure(403, "Bu anlığı göremezsin.");
        for (Map<String, Object> item : items(owner)) if (id.equals(item.get("statusId")) && media.containsKey(id)) return id;
        throw new Failure(404, "Bu anlık artık görünmüyor.");
    }

    /** The owner's statuses not yet ended, times in ms. */
    private List<Map<String, Object>> items(String owner) throws Failure {
        Map<String, Object> doc = Groups.read(server.documents, "riderStatuses/" + owner);
        List<Map<String, Object>> live = new ArrayList<>();
        if (doc != null && doc.get("items") instanceof List) for (Object item : (List<?>) doc.get("items")) {
            @SuppressWarnings("unchecked") Map<String, Object> fields = (Map<String, Object>) item;
            if (fields.get("expiresAt") instanceof Number && ((Number) fields.get("expiresAt")).longValue() > now()) live.add(fields);
            else media.remove(String.valueOf(fields.get("statusId")));
        }
        return live;
    }

    private void save(String owner, List<Map<String, Object>> items) throws Failure {
        List<Object> stored = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> copy = new LinkedHashMap<>(item);
            copy.put("createdAt", new Date(((Number) item.get("createdAt")).longValue()));
            copy.put("expiresAt", new Date(((Number) item.get("expiresAt")).longValue()));
            stored.add(copy);
        }
        Groups.commit(server.documents, Groups.write("riderStatuses/" + owner, "set", Json.object("items", stored)));
    }

    private boolean friends(String a, String b) throws Failure {
        return Groups.read(server.documents, "friendships/" + (a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a)) != null;
    }

    /** {action: set|status {targetUid, statusId[, liked]} → {liked}; count {targetUid} → {count}; leaderboard {scope} → {items}}. */
    private synchronized Object likes(Call call) throws Failure {
        String uid = call.uid();
        String target = call.text("targetUid");
        switch (call.text("action")) {
            case "set": {
                if (uid.equals(target)) throw new Failure(400, "Kendi anlığını beğenemezsin.");
                String id = live(uid, target, call.text("statusId"));
                Set<String> people = likes.computeIfAbsent(target, key -> new LinkedHashMap<>()).computeIfAbsent(id, key -> new LinkedHashSet<>());
                if (call.flag("liked")) people.add(uid); else people.remove(uid);
                return Json.object("liked", people.contains(uid));
            }
            case "status":
                return Json.object("liked", likes.getOrDefault(target, Map.of()).getOrDefault(call.text("statusId"), Set.of()).contains(uid));
            case "count":
                return Json.object("count", received(target));
            case "leaderboard": {
                Set<String> people = new LinkedHashSet<>();
                if (call.text("scope").equals("global")) {
                    people.addAll(likes.keySet());
                } else {
                    people.add(uid);
                    List<?> records = (List<?>) server.documents.query(Json.object("path", "friendships",
                            "filters", List.of(List.of("members", "array-contains", List.of("v", uid))))).get("records");
                    for (Object record : records) {
                        for (Object member : (List<?>) Groups.plainFields(((Map<?, ?>) record).get("body")).get("members")) people.add(String.valueOf(member));
                    }
                }
                List<Map<String, Object>> items = new ArrayList<>();
                for (String person : people) {
                    long count = received(person);
                    if (count == 0) continue;
                    Map<String, Object> profile = Groups.read(server.documents, "publicProfiles/" + person);
                    items.add(Json.object("uid", person, "name", profile == null ? "RiderChat" : profile.get("username"),
                            "photoBase64", profile == null ? null : profile.get("photoBase64"), "count", count));
                }
                items.sort((x, y) -> Long.compare((Long) y.get("count"), (Long) x.get("count")));
                return Json.object("items", items.subList(0, Math.min(50, items.size())));
            }
            default:
                throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    private long received(String owner) {
        long count = 0;
        for (Set<String> people : likes.getOrDefault(owner, Map.of()).values()) count += people.size();
        return count;
    }
}
