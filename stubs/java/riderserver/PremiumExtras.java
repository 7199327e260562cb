// Server replacement for RiderChat's backend (runs on loopback; see README): premium-extras of premium.example, the room identity that room screens and cards read.
package riderserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * {action: "room-get", roomId} → the room's identity {style, cover, entrySound, welcome}: what its
 * owner saved, or no style and no cover. Saving one (room-set, room-clear) needs Premium, which
 * only a redeemed code gives; no code is served yet, so it is refused.
 */
final class PremiumExtras {
    /** roomId to its saved identity. */
    private final Map<String, Map<String, Object>> identities = new ConcurrentHashMap<>();

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "premium-extras", this::answer);
    }

    private Object answer(Call call) throws Failure {
        String action = call.text("action");
        if ("room-set".equals(action) || "room-clear".equals(action)) throw new Failure(403, "Premium üyelik gerekli.");
        if (!"room-get".equals(action)) throw new Failure(400, "Bilinmeyen işlem.");
        Map<String, Object> saved = identities.get(call.text("roomId"));
        return saved != null ? saved : Json.object("style", "", "cover", "none", "entrySound", "", "welcome", "");
    }
}
