// Server replacement for RiderChat's backend (runs on loopback; see README): RiderPro media collections (premium's riderpro-collection-* actions).
package riderserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * A RiderPro member's collections: up to 3, each with up to 8 photos and 1 video. list {userId} →
 * {active, items:[{id, name, color, coverId, media:[{id, kind}]}]}; media {userId, collectionId,
 * mediaId} → {id, kind, data}; create {name}, rename, color, delete, add {kind, data}, cover and
 * remove change the caller's own, while its RiderPro is active.
 */
final class ProCollections {
    private static final List<String> COLORS = List.of("theme", "gold", "ruby", "emerald", "diamond", "amethyst", "steel");
    private static final int MAX_PHOTO = 165_000, MAX_VIDEO = 1_200_000;
    private final Premium premium;
    /** uid to its collections {id, name, color, coverId, media:[{id, kind, data}]}. */
    private final Map<String, List<Map<String, Object>>> collections = new HashMap<>();

    ProCollections(Premium premium) {
        this.premium = premium;
    }

    /** Called under the Premium lock with the action's part after "riderpro-collection-". */
    Object answer(String uid, String action, Call call) throws Failure {
        if (action.equals("list")) {
            String owner = call.text("userId").isEmpty() ? uid : call.text("userId");
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> group : collections.getOrDefault(owner, List.of())) {
                Map<String, Object> item = new java.util.LinkedHashMap<>(group);
                List<Object> media = new ArrayList<>();
                for (Object entry : (List<?>) group.get("media")) media.add(Json.object("id", ((Map<?, ?>) entry).get("id"), "kind", ((Map<?, ?>) entry).get("kind")));
                item.put("media", media);
                items.add(item);
            }
            return Json.object("active", premium.riderPro(owner), "items", items);
        }
        if (action.equals("media")) {
            String owner = call.text("userId").isEmpty() ? uid : call.text("userId");
            return media(group(owner, call.text("collectionId")), call.text("mediaId"));
        }
        if (!premium.riderPro(uid)) throw new Failure(403, "RiderPro üyeliği gerekli.");
        List<Map<String, Object>> mine = collections.computeIfAbsent(uid, key -> new ArrayList<>());
        if (action.equals("create")) {
            if (mine.size() >= 3) throw new Failure(409, "En fazla 3 koleksiyon oluşturabilirsin.");
            Map<String, Object> group = Json.object("id", UUID.randomUUID().toString(), "name", name(call),
                    "color", "theme", "coverId", null, "media", new ArrayList<>());
            mine.add(group);
            return group;
        }
        Map<String, Object> group = group(uid, call.text("collectionId"));
        @SuppressWarnings("unchecked") List<Map<String, Object>> media = (List<Map<String, Object>>) group.get("media");
        switch (action) {
            case "rename": group.put("name", name(call)); break;
            case "color":
                if (!COLORS.contains(call.text("color"))) throw new Failure(400, "Geçersiz renk.");
                group.put("color", call.text("color"));
                break;
            case "delete": mine.remove(group); break;
            case "add":
                String kind = call.text("kind");
                if (!kind.equals("photo") && !kind.equals("video")) throw new Failure(400, "Geçersiz medya.");
                long same = media.stream().filter(item -> kind.equals(item.get("kind"))).count();
                if (same >= (kind.equals("photo") ? 8 : 1)) throw new Failure(409, kind.equals("photo")
                        ? "Bir koleksiyonda en fazla 8 fotoğraf olabilir." : "Bir koleksiyonda en fazla 1 video olabilir.");
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(call.text("data"));
                } catch (IllegalArgumentException error) {
                    throw new Failure(400, "Medya okunamadı.");
                }
                if (bytes.length == 0 || bytes.length > (kind.equals("photo") ? MAX_PHOTO : MAX_VIDEO)) throw new Failure(413, "Medya çok büyük.");
                Map<String, Object> item = Json.object("id", UUID.randomUUID().toString(), "kind", kind, "data", call.text("data"));
                media.add(item);
                if (group.get("coverId") == null && kind.equals("photo")) group.put("coverId", item.get("id"));
                return Json.object("id", item.get("id"));
            case "cover":
                media(group, call.text("mediaId"));
                group.put("coverId", call.text("mediaId"));
                break;
            case "remove":
                media.remove(media(group, call.text("mediaId")));
                if (call.text("mediaId").equals(group.get("coverId"))) group.put("coverId", null);
                break;
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
        return Json.object("ok", true);
    }

    private Map<String, Object> group(String owner, String id) throws Failure {
        for (Map<String, Object> group : collections.getOrDefault(owner, List.of())) if (group.get("id").equals(id)) return group;
        throw new Failure(404, "Koleksiyon bulunamadı.");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> media(Map<String, Object> group, String id) throws Failure {
        for (Map<String, Object> item : (List<Map<String, Object>>) group.get("media")) if (item.get("id").equals(id)) return item;
        throw new Failure(404, "Medya bulunamadı.");
    }

    private static String name(Call call) throws Failure {
        String name = call.text("name").trim();
        if (name.isEmpty() || name.length() > 40) throw new Failure(400, "Koleksiyon adı 1–40 karakter olmalı.");
        return name;
    }
}
