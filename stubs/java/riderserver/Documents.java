// Server replacement for RiderChat's backend (runs on loopback; see README): the document database behind /get, /query, /commit and /ws.
package riderserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import riderserver.RiderServer.Failure;

/**
 * Documents by path, their bodies kept in the wire form the app sends: every value a pair
 * [tag, value] with tag m (map), a (list), t (epoch ms), b (base64) or v (plain). Each write gives
 * the document a new version. Realtime sockets get a frame at once for each watch and another after
 * every commit that touches the watched document or a document of the watched collection.
 */
final class Documents {
    private final TreeMap<String, Doc> docs = new TreeMap<>();
    private final Set<Socket> sockets = new LinkedHashSet<>();
    private long clock;
    /** Checks on a user's writes (each service adds its own); one that throws refuses the commit. */
    final List<WriteRule> writeRules = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Checks on a user's reads of a document or collection path (/get, /query and /ws watches). */
    final List<ReadRule> readRules = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** For a written path, another path whose watches a read rule may now answer otherwise (or null). */
    final List<java.util.function.UnaryOperator<String>> linked = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** old and data are wire bodies (["m", {…}]); data is null for a delete. */
    interface WriteRule { void check(String uid, String path, Object old, Object data) throws Failure; }

    interface ReadRule { void check(String uid, String path) throws Failure; }

    private static final class Doc {
        final Object body;
        final String version;
        Doc(Object body, String version) { this.body = body; this.version = version; }
    }

    /** A user's /get: the read rules first. */
    synchronized Map<String, Object> get(String uid, Object path) throws Failure {
        for (ReadRule rule : readRules) rule.check(uid, path(path, true));
        return get(path);
    }

    /** A user's /query: the read rules first. */
    synchronized Map<String, Object> query(String uid, Map<?, ?> body) throws Failure {
        for (ReadRule rule : readRules) rule.check(uid, path(body.get("path"), false));
        return query(body);
    }

    /** A user's /commit: every write passes the write rules, or nothing is written. */
    synchronized Map<String, Object> commit(String uid, Map<?, ?> body) throws Failure {
        return commit(body, uid);
    }

    /** {"record": {path, body, version} or null}. */
    synchronized Map<String, Object> get(Object path) throws Failure {
        String document = path(path, true);
        Doc doc = docs.get(document);
        return Json.object("record", doc == null ? null
                : Json.object("path", document, "body", doc.body, "version", doc.version));
    }

    /**
     * {"records": […]}: the direct children of body.path that pass every filter, in the requested
     * order (or by the first inequality field, or by id), after the "after" cursor, up to "limit".
     * Documents lacking an ordered or filtered field are left out; ties go by path.
     */
    synchronized Map<String, Object> query(Map<?, ?> body) throws Failure {
        String path = path(body.get("path"), false);
        List<?> filters = body.get("filters") == null ? List.of() : (List<?>) body.get("filters");
        List<Object[]> order = new ArrayList<>();
        if (body.get("ordering") != null) for (Object item : (List<?>) body.get("ordering")) {
            order.add(new Object[] {((List<?>) item).get(0), "desc".equals(((List<?>) item).get(1))});
        }
        for (Object item : filters) {
            Object op = ((List<?>) item).get(1);
            if (order.isEmpty() && (">".equals(op) || ">=".equals(op))) order.add(new Object[] {((List<?>) item).get(0), false});
        }
        boolean lastDescending = !order.isEmpty() && (Boolean) order.get(order.size() - 1)[1];
        java.util.Comparator<Map.Entry<String, Object>> comparator = (a, b) -> {
            for (Object[] field : order) {
                int c = compare(field(a.getValue(), (String) field[0]), field(b.getValue(), (String) field[0]));
                if (c != 0) return (Boolean) field[1] ? -c : c;
            }
            return lastDescending ? b.getKey().compareTo(a.getKey()) : a.getKey().compareTo(b.getKey());
        };
        List<Map.Entry<String, Object>> matches = new ArrayList<>();
        next:
        for (Map.Entry<String, Doc> entry : docs.subMap(path + "/", path + "0").entrySet()) {
            if (entry.getKey().indexOf('/', path.length() + 1) >= 0) continue;
            Object doc = entry.getValue().body;
            for (Object[] field : order) if (field(doc, (String) field[0]) == null) continue next;
            for (Object item : filters) if (!accepts(doc, (List<?>) item)) continue next;
            matches.add(Map.entry(entry.getKey(), doc));
        }
        matches.sort(comparator);
        Map<?, ?> after = (Map<?, ?>) body.get("after");
        if (after != null) {
            Map.Entry<String, Object> cursor = Map.entry(path(after.get("path"), true), after.get("body"));
            matches.removeIf(entry -> comparator.compare(entry, cursor) <= 0);
        }
        int limit = body.get("limit") == null ? matches.size() : ((Number) body.get("limit")).intValue();
        List<Object> records = new ArrayList<>();
        for (Map.Entry<String, Object> entry : matches.subList(0, Math.max(0, Math.min(limit, matches.size())))) {
            records.add(Json.object("path", entry.getKey(), "body", entry.getValue(),
                    "version", docs.get(entry.getKey()).version));
        }
        return Json.object("records", records);
    }

    /**
     * Applies every write or none: set replaces, merge deep-merges maps into the document or creates
     * it, update replaces top-level fields of an existing document (404 otherwise), delete removes.
     * ["now", null] anywhere becomes the server time. "versions" (from transactions) must still
     * match each read document's version, null meaning absent, or the commit fails with 409.
     */
    synchronized Map<String, Object> commit(Map<?, ?> body) throws Failure {
        return commit(body, null);
    }

    /** As commit(body); a non-null uid's writes pass the write rules. */
    private Map<String, Object> commit(Map<?, ?> body, String uid) throws Failure {
        Map<?, ?> versions = (Map<?, ?>) body.get("versions");
        if (versions != null) for (Map.Entry<?, ?> read : versions.entrySet()) {
            Doc doc = docs.get(path(read.getKey(), true));
            if (!Objects.equals(doc == null ? null : doc.version, read.getValue())) {
                throw new Failure(409, "Veri değişti, tekrar dene.");
            }
        }
        Object now = List.of("t", System.currentTimeMillis());
        Map<String, Object> staged = new LinkedHashMap<>();
        for (Object item : (List<?>) body.get("writes")) {
            Map<?, ?> write = (Map<?, ?>) item;
            String path = path(write.get("path"), true);
            Object old = staged.containsKey(path) ? staged.get(path) : docs.containsKey(path) ? docs.get(path).body : null;
            String op = String.valueOf(write.get("op"));
            Object data = op.equals("delete") ? null : resolve(write.get("data"), now);
            if (data != null && !"m".equals(((List<?>) data).get(0))) throw invalid();
            if (op.equals("merge")) {
                data = merge(old, data);
            } else if (op.equals("update")) {
                if (old == null) throw new Failure(404, "Kayıt bulunamadı.");
                Map<String, Object> fields = new LinkedHashMap<>(fields(old));
                fields.putAll(fields(data));
                data = List.of("m", fields);
            } else if (!op.equals("set") && !op.equals("merge") && !op.equals("delete")) {
                throw invalid();
            }
            if (uid != null) for (WriteRule rule : writeRules) rule.check(uid, path, old, data);
            staged.put(path, data);
        }
        for (Map.Entry<String, Object> entry : staged.entrySet()) {
            if (entry.getValue() == null) docs.remove(entry.getKey());
            else docs.put(entry.getKey(), new Doc(entry.getValue(), Long.toString(++clock)));
        }
        changed(staged.keySet());
        return Json.object("ok", true);
    }

    /**
     * Removes a deleted account's data: every document whose path names the uid (alone or in a
     * "a_b" pair id) or whose top-level "uid" field is it. Direct chats stay for the peer to read:
     * a friendship's members and the deleted uid go to its chat's document (directMessages/{a_b}).
     */
    synchronized void purge(String uid) {
        Set<String> gone = new LinkedHashSet<>();
        docs.forEach((path, doc) -> {
            if (path.startsWith("directMessages/")) return;
            for (String segment : path.split("/")) {
                if (segment.equals(uid) || Arrays.asList(segment.split("_")).contains(uid)) gone.add(path);
            }
            Object owner = fields(doc.body).get("uid");
            if (owner != null && uid.equals(((List<?>) owner).get(1))) gone.add(path);
        });
        Set<String> written = new LinkedHashSet<>(gone);
        for (String path : gone) if (path.matches("friendships/[^/]+")) {
            String chat = "directMessages/" + path.substring("friendships/".length());
            docs.put(chat, new Doc(List.of("m", Map.of("members", fields(docs.get(path).body).get("members"),
                    "deletedUid", List.of("v", uid))), Long.toString(++clock)));
            written.add(chat);
        }
        docs.keySet().removeAll(gone);
        changed(written);
    }

    /** The user's documents (path to wire body), found as purge finds them. */
    synchronized Map<String, Object> owned(String uid) {
        Map<String, Object> owned = new LinkedHashMap<>();
        docs.forEach((path, doc) -> {
            Object owner = fields(doc.body).get("uid");
            for (String segment : path.split("/")) {
                if (segment.equals(uid) || Arrays.asList(segment.split("_")).contains(uid)) owned.put(path, doc.body);
            }
            if (owner != null && uid.equals(((List<?>) owner).get(1))) owned.put(path, doc.body);
        });
        return owned;
    }

    /** The paths of every document below the path (in its subcollections, at any depth). */
    synchronized List<String> under(String path) {
        return new ArrayList<>(docs.subMap(path + "/", path + "0").keySet());
    }

    /** A realtime connection for /ws of the user. */
    Socket socket(String uid) {
        return new Socket(uid);
    }

    /** Watches by the app's key; listen sends a first frame, remove drops the watch. */
    final class Socket extends WebSocketListener {
        private final Map<String, Map<?, ?>> watches = new LinkedHashMap<>();
        private final String uid;
        private WebSocket socket;

        Socket(String uid) {
            this.uid = uid;
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (Documents.this) { socket = webSocket; sockets.add(this); }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                Map<?, ?> message = (Map<?, ?>) Json.parse(text);
                String key = String.valueOf(message.get("key"));
                synchronized (Documents.this) {
                    if ("listen".equals(message.get("action"))) {
                        watches.put(key, message);
                        frame(key, message);
                    } else if ("remove".equals(message.get("action"))) {
                        watches.remove(key);
                    }
                }
            } catch (RuntimeException error) {
                System.err.println("riderserver: ws: " + error);
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (Documents.this) { sockets.remove(this); }
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            synchronized (Documents.this) { sockets.remove(this); }
        }

        /** {"key", "record"} for a document, {"key", "records"} for a query, {"key", "status"} on failure. */
        private void frame(String key, Map<?, ?> watch) {
            Map<String, Object> frame;
            try {
                Map<?, ?> body = (Map<?, ?>) watch.get("body");
                frame = "query".equals(watch.get("type")) ? query(uid, body) : get(uid, body.get("path"));
            } catch (Failure failure) {
                frame = Json.object("status", failure.status);
            } catch (RuntimeException error) {
                frame = Json.object("status", 400);
            }
            frame.put("key", key);
            socket.send(Json.write(frame));
        }
    }

    /** Sends new frames to the watches of the changed documents and of their collections. */
    private void changed(Set<String> written) {
        Set<String> paths = new LinkedHashSet<>(written);
        for (String path : written) for (java.util.function.UnaryOperator<String> link : linked) {
            if (link.apply(path) != null) paths.add(link.apply(path));
        }
        for (Socket socket : sockets) {
            socket.watches.forEach((key, watch) -> {
                Object watched = ((Map<?, ?>) watch.get("body")).get("path");
                boolean query = "query".equals(watch.get("type"));
                for (String path : paths) {
                    if (path.equals(watched) || query && path.substring(0, path.lastIndexOf('/')).equals(watched)) {
                        socket.frame(key, watch);
                        return;
                    }
                }
            });
        }
    }

    /** A document path has an even number of non-empty segments, a collection path an odd one. */
    private static String path(Object value, boolean document) throws Failure {
        String path = (String) value;
        String[] segments = path == null ? new String[0] : path.split("/", -1);
        if (segments.length == 0 || segments.length % 2 == (document ? 1 : 0)
                || Arrays.asList(segments).contains("")) throw new Failure(400, "Geçersiz yol.");
        return path;
    }

    private static Failure invalid() {
        return new Failure(400, "Geçersiz veri.");
    }

    /** Checks the tags and puts the server time in place of ["now", null]. */
    private static Object resolve(Object value, Object now) throws Failure {
        List<?> pair = (List<?>) value;
        Object inner = pair.size() == 2 ? pair.get(1) : null;
        switch (pair.size() == 2 ? String.valueOf(pair.get(0)) : "") {
            case "now":
                return now;
            case "m": {
                Map<String, Object> output = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) inner).entrySet()) {
                    output.put((String) entry.getKey(), resolve(entry.getValue(), now));
                }
                return List.of("m", output);
            }
            case "a": {
                List<Object> output = new ArrayList<>();
                for (Object item : (List<?>) inner) output.add(resolve(item, now));
                return List.of("a", output);
            }
            case "t":
                if (inner instanceof Number) return pair;
                break;
            case "b":
                if (inner instanceof String) return pair;
                break;
            case "v":
                if (!(inner instanceof Map) && !(inner instanceof List)) return pair;
                break;
            default:
        }
        throw invalid();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object body) {
        return (Map<String, Object>) ((List<?>) body).get(1);
    }

    private static Object field(Object body, String name) {
        return fields(body).get(name);
    }

    /** Maps in both merge key by key; anything else is replaced. */
    private static Object merge(Object old, Object added) {
        if (old == null || !"m".equals(((List<?>) old).get(0)) || !"m".equals(((List<?>) added).get(0))) return added;
        Map<String, Object> output = new LinkedHashMap<>(fields(old));
        fields(added).forEach((key, value) -> output.put(key, merge(output.get(key), value)));
        return List.of("m", output);
    }

    private static boolean accepts(Object doc, List<?> filter) throws Failure {
        Object value = field(doc, (String) filter.get(0));
        Object wanted = filter.get(2);
        if (value == null) return false;
        switch (String.valueOf(filter.get(1))) {
            case "==":
                return compare(value, wanted) == 0;
            case ">":
                return rank(value) == rank(wanted) && compare(value, wanted) > 0;
            case ">=":
                return rank(value) == rank(wanted) && compare(value, wanted) >= 0;
            case "array-contains":
                return "a".equals(((List<?>) value).get(0))
                        && ((List<?>) ((List<?>) value).get(1)).stream().anyMatch(item -> compare(item, wanted) == 0);
            case "in":
                return ((List<?>) ((List<?>) wanted).get(1)).stream().anyMatch(item -> compare(value, item) == 0);
            default:
                throw new Failure(400, "Geçersiz sorgu.");
        }
    }

    /** Type order as in Firestore: null, boolean, number, timestamp, string, bytes, list, map. */
    private static int rank(Object value) {
        Object inner = ((List<?>) value).get(1);
        switch (String.valueOf(((List<?>) value).get(0))) {
            case "t": return 3;
            case "b": return 5;
            case "a": return 6;
            case "m": return 7;
            default: return inner == null ? 0 : inner instanceof Boolean ? 1 : inner instanceof Number ? 2 : 4;
        }
    }

    private static int compare(Object a, Object b) {
        int rank = rank(a);
        if (rank != rank(b)) return Integer.compare(rank, rank(b));
        Object x = ((List<?>) a).get(1);
        Object y = ((List<?>) b).get(1);
        switch (rank) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) x, (Boolean) y);
            case 2: case 3:
                return x instanceof Long && y instanceof Long ? Long.compare((Long) x, (Long) y)
                        : Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            case 4: case 5:
                return ((String) x).compareTo((String) y);
            case 6:
                return compareLists((List<?>) x, (List<?>) y);
            default:
                List<Object> p = new ArrayList<>();
                List<Object> q = new ArrayList<>();
                new TreeMap<>((Map<?, ?>) x).forEach((key, value) -> { p.add(List.of("v", key)); p.add(value); });
                new TreeMap<>((Map<?, ?>) y).forEach((key, value) -> { q.add(List.of("v", key)); q.add(value); });
                return compareLists(p, q);
        }
    }

    private static int compareLists(List<?> x, List<?> y) {
        for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
            int c = compare(x.get(i), y.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(x.size(), y.size());
    }
}
