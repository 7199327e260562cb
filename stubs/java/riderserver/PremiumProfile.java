// Server replacement for RiderChat's backend (runs on loopback; see README): premium-profile, the Premium look and voice bio of a profile.
package riderserver;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * premium-profile (premium.example and chat-api, one path): get {userId?} → the profile's Premium
 * look {active, style, pattern, frame, badge, voiceBase64 or null, voiceSeconds, expiresAt,
 * riderId, username}, shown only while its owner has Premium; set-style and set-voice (Premium
 * members), delete-voice.
 */
final class PremiumProfile {
    private static final Map<String, Object> DEFAULT = Json.object("style", "rider", "badge", "premium",
            "pattern", "facets", "frame", "royal");
    private final RiderServer server;
    /** uid to its saved look {style, badge, pattern, frame} and voice {voiceBase64, voiceSeconds}. */
    private final Map<String, Map<String, Object>> profiles = new HashMap<>();

    PremiumProfile(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "premium-profile", this::answer);
    }

    /** The user's look {style, badge, pattern, frame}, the defaults where none is saved. */
    synchronized Map<String, Object> look(String uid) {
        Map<String, Object> look = Json.object();
        for (String key : DEFAULT.keySet()) look.put(key, profile(uid).get(key));
        return look;
    }

    /** Saves a look (as set-style does) for a Premium member, the founder badge for super admins only. */
    synchronized void setLook(String uid, Map<?, ?> look) throws Failure {
        if (!server.premium.premium(uid)) throw new Failure(403, "Premium üyelik gerekli.");
        Map<String, Object> values = Json.object();
        for (String key : DEFAULT.keySet()) {
            Object value = look.get(key);
            if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 40) {
                throw new Failure(400, "Geçersiz tasarım.");
            }
            values.put(key, value);
        }
        if ("founder".equals(values.get("badge")) && !server.superAdmin(uid)) {
            throw new Failure(403, "Kurucu rozeti yalnızca yöneticilere özeldir.");
        }
        profile(uid).putAll(values);
    }

    /** The stored voice bio (Base64), or null. */
    synchronized String voice(String uid) {
        return (String) profile(uid).get("voiceBase64");
    }

    private Map<String, Object> profile(String uid) {
        return profiles.computeIfAbsent(uid, key -> {
            Map<String, Object> profile = Json.object("voiceBase64", null, "voiceSeconds", 0);
            profile.putAll(DEFAULT);
            return profile;
        });
    }

    private synchronized Object answer(Call call) throws Failure {
        String uid = call.uid();
        switch (call.text("action")) {
            case "get":
                String target = call.text("userId").isEmpty() ? uid : call.text("userId");
                boolean active = server.premium.premium(target);
                Map<String, Object> output = Json.object("active", active);
                output.putAll(profile(target));
                if (!active) output.put("voiceBase64", null);
                output.put("expiresAt", server.premium.status(target).get("expiresAt"));
                Map<?, ?> user = (Map<?, ?>) server.documents.get("users/" + target).get("record");
                Map<?, ?> fields = user == null ? Map.of() : (Map<?, ?>) ((List<?>) user.get("body")).get(1);
                for (String key : new String[] {"riderId", "username"}) {
                    output.put(key, fields.get(key) == null ? "" : ((List<?>) fields.get(key)).get(1));
                }
                return output;
            case "set-style":
                setLook(uid, call.body);
                return look(uid);
            case "set-voice":
                if (!server.premium.premium(uid)) throw new Failure(403, "Premium üyelik gerekli.");
                Object seconds = call.body.get("voiceSeconds");
                if (!(seconds instanceof Long) || (Long) seconds < 1 || (Long) seconds > 15) {
                    throw new Failure(400, "Sesli biyografi 1–15 saniye olmalı.");
                }
                byte[] audio;
                try {
                    audio = Base64.getDecoder().decode(call.text("voiceBase64"));
                } catch (IllegalArgumentException error) {
                    throw new Failure(400, "Ses kaydı okunamadı.");
                }
                if (audio.length == 0) throw new Failure(400, "Ses kaydı okunamadı.");
                if (audio.length > 135_000) throw new Failure(413, "Kayıt 135 KB sınırını aştı.");
                profile(uid).put("voiceBase64", call.text("voiceBase64"));
                profile(uid).put("voiceSeconds", seconds);
                return Json.object("ok", true);
            case "delete-voice":
                profile(uid).put("voiceBase64", null);
                profile(uid).put("voiceSeconds", 0);
                return Json.object("ok", true);
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }
}
