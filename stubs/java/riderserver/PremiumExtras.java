// Server replacement for RiderChat's backend (runs on loopback; see README): premium-extras of premium.example: room identity, gallery and garage, personal presets.
package riderserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * {action: "room-get", roomId} → the room's identity {style, cover, entrySound, welcome, image,
 * name}: what its owner saved, or no style and no cover. Saving one (room-set, room-clear,
 * room-cover-upload) is for the room's owner with Premium. The gallery (gallery-list|add|delete|
 * reorder|react|summary, up to 10 photos, shown while its owner has Premium) and the garage card
 * (garage-save); personal presets of the Premium look (preset-list|save|apply|delete, up to 5).
 */
final class PremiumExtras {
    private static final int MAX_PHOTOS = 10, MAX_PRESETS = 5, MAX_IMAGE = 150_000;
    private static final List<String> EMOJIS = List.of("❤️", "🔥", "😍", "👏", "💎", "🏍️");
    private final RiderServer server;
    /** roomId to its saved identity. */
    private final Map<String, Map<String, Object>> identities = new ConcurrentHashMap<>();
    /** uid to its gallery photos in order: {id, image, reactions: {uid: emoji}}. */
    private final Map<String, List<Map<String, Object>>> galleries = new HashMap<>();
    /** uid to its garage card {brandModel, details, photo}. */
    private final Map<String, Map<String, Object>> garages = new HashMap<>();
    /** uid to its presets {id, name, style, badge, pattern, frame}. */
    private final Map<String, List<Map<String, Object>>> presets = new HashMap<>();

    PremiumExtras(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "premium-extras", this::answer);
    }

    private synchronized Object answer(Call call) throws Failure {
        String uid = call.uid();
        String action = call.text("action");
        if (action.startsWith("room-")) return room(uid, action, call);
        if (action.startsWith("preset-")) return preset(uid, action, call);
        List<Map<String, Object>> mine = galleries.computeIfAbsent(uid, key -> new ArrayList<>());
        switch (action) {
            case "gallery-list": return list(uid, call.text("userId").isEmpty() ? uid : call.text("userId"));
            case "gallery-summary":
                String owner = call.text("userId");
                return Json.object("active", server.premium.premium(owner),
                        "hasPhotos", !galleries.getOrDefault(owner, List.of()).isEmpty());
            case "gallery-add":
                premium(uid);
                if (mine.size() >= MAX_PHOTOS) throw new Failure(409, "Vitrinde en fazla 10 fotoğraf olabilir.");
                mine.add(Json.object("id", UUID.randomUUID().toString(), "image", image(call.text("image")), "reactions", new LinkedHashMap<>()));
                return Json.object("ok", true);
            case "gallery-delete":
                if (!mine.removeIf(photo -> photo.get("id").equals(call.text("photoId")))) throw new Failure(404, "Fotoğraf bulunamadı.");
                return Json.object("ok", true);
            case "gallery-reorder":
                List<?> ids = call.body.get("photoIds") instanceof List ? (List<?>) call.body.get("photoIds") : List.of();
                List<Map<String, Object>> ordered = new ArrayList<>();
                for (Object id : ids) for (Map<String, Object> photo : mine) if (photo.get("id").equals(id) && !ordered.contains(photo)) ordered.add(photo);
                if (ordered.size() != mine.size() || ids.size() != mine.size()) throw new Failure(400, "Fotoğraf sırası geçersiz.");
                mine.clear();
                mine.addAll(ordered);
                return Json.object("ok", true);
            case "gallery-react":
                String emoji = call.text("emoji");
                if (!emoji.isEmpty() && !EMOJIS.contains(emoji)) throw new Failure(400, "Geçersiz tepki.");
                for (Map<String, Object> photo : galleries.getOrDefault(call.text("userId"), List.of())) {
                    if (!photo.get("id").equals(call.text("photoId"))) continue;
                    @SuppressWarnings("unchecked") Map<String, Object> reactions = (Map<String, Object>) photo.get("reactions");
                    if (emoji.isEmpty()) reactions.remove(uid); else reactions.put(uid, emoji);
                    return Json.object("ok", true);
                }
                throw new Failure(404, "Fotoğraf bulunamadı.");
            case "garage-save":
                String photo = call.text("photo");
                garages.put(uid, Json.object("brandModel", limited(call, "brandModel", 80), "details", limited(call, "details", 500),
                        "photo", photo.isEmpty() ? "" : image(photo)));
                return Json.object("ok", true);
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    /** {active, garage, photos:[{id, image, mine, reactions:{emoji: count}}]}; photos while the owner has Premium. */
    private Map<String, Object> list(String viewer, String owner) {
        boolean active = server.premium.premium(owner);
        List<Object> photos = new ArrayList<>();
        if (active) for (Map<String, Object> photo : galleries.getOrDefault(owner, List.of())) {
            Map<?, ?> reactions = (Map<?, ?>) photo.get("reactions");
            Map<String, Object> counts = new LinkedHashMap<>();
            for (Object emoji : reactions.values()) counts.merge((String) emoji, 1L, (a, b) -> (Long) a + (Long) b);
            Object mine = reactions.get(viewer);
            photos.add(Json.object("id", photo.get("id"), "image", photo.get("image"), "mine", mine == null ? "" : mine, "reactions", counts));
        }
        return Json.object("active", active, "garage", garages.getOrDefault(owner, Json.object()), "photos", photos);
    }

    private Object room(String uid, String action, Call call) throws Failure {
        String roomId = call.text("roomId");
        Map<?, ?> record = (Map<?, ?>) server.documents.get("rooms/" + roomId).get("record");
        Map<?, ?> fields = record == null ? Map.of() : (Map<?, ?>) ((List<?>) record.get("body")).get(1);
        if (action.equals("room-get")) {
            Map<String, Object> saved = identities.get(roomId);
            Map<String, Object> output = saved != null ? new LinkedHashMap<>(saved)
                    : Json.object("style", "", "cover", "none", "entrySound", "", "welcome", "");
            if (fields.get("name") != null) output.put("name", ((List<?>) fields.get("name")).get(1));
            return output;
        }
        if (fields.get("ownerId") == null || !uid.equals(((List<?>) fields.get("ownerId")).get(1))) {
            throw new Failure(403, "Oda kimliğini yalnızca oda sahibi düzenleyebilir.");
        }
        premium(uid);
        switch (action) {
            case "room-set":
                String welcome = call.text("welcome").trim();
                if (welcome.length() > 180) throw new Failure(400, "Karşılama mesajı en fazla 180 karakter olabilir.");
                Map<String, Object> identity = Json.object("style", limited(call, "style", 40), "cover", limited(call, "cover", 40),
                        "entrySound", limited(call, "entrySound", 40), "welcome", welcome);
                Map<String, Object> old = identities.get(roomId);
                if (old != null && old.get("image") != null) identity.put("image", old.get("image"));
                identities.put(roomId, identity);
                return identity;
            case "room-cover-upload":
                identities.computeIfAbsent(roomId, key -> Json.object("style", "", "cover", "none", "entrySound", "", "welcome", ""))
                        .put("image", image(call.text("image")));
                return Json.object("ok", true);
            case "room-clear":
                identities.remove(roomId);
                return Json.object("ok", true);
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    private Object preset(String uid, String action, Call call) throws Failure {
        premium(uid);
        List<Map<String, Object>> mine = presets.computeIfAbsent(uid, key -> new ArrayList<>());
        switch (action) {
            case "preset-list": return Json.object("items", mine);
            case "preset-save":
                if (mine.size() >= MAX_PRESETS) throw new Failure(409, "En fazla 5 koleksiyon kaydedebilirsin.");
                String name = call.text("name").trim();
                if (name.isEmpty() || name.length() > 48) throw new Failure(400, "Koleksiyon adı 1–48 karakter olmalı.");
                Map<String, Object> preset = Json.object("id", UUID.randomUUID().toString(), "name", name);
                for (String key : new String[] {"style", "badge", "pattern", "frame"}) preset.put(key, limited(call, key, 40));
                mine.add(preset);
                return preset;
            case "preset-apply":
                for (Map<String, Object> item : mine) {
                    if (item.get("id").equals(call.text("id"))) {
                        server.premiumProfile.setLook(uid, item);
                        return server.premiumProfile.look(uid);
                    }
                }
                throw new Failure(404, "Koleksiyon bulunamadı.");
            case "preset-delete":
                if (!mine.removeIf(item -> item.get("id").equals(call.text("id")))) throw new Failure(404, "Koleksiyon bulunamadı.");
                return Json.object("ok", true);
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    private void premium(String uid) throws Failure {
        if (!server.premium.premium(uid)) throw new Failure(403, "Premium üyelik gerekli.");
    }

    /** A Base64 image of at most 150 000 bytes, as the app prepares them. */
    private static String image(String encoded) throws Failure {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException error) {
            throw new Failure(400, "Fotoğraf okunamadı.");
        }
        if (bytes.length == 0 || bytes.length > MAX_IMAGE) throw new Failure(400, "Fotoğraf okunamadı.");
        return encoded;
    }

    private static String limited(Call call, String key, int max) throws Failure {
        String value = call.text(key).trim();
        if (value.length() > max) throw new Failure(400, "Geçersiz değer.");
        return value;
    }
}
