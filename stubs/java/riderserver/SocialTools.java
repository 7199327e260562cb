// Server replacement for RiderChat's backend (runs on loopback; see README): chat-api's rider-social-tools endpoint.
package riderserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import riderserver.RiderServer.Failure;

/**
 * RiderSocialTools POSTs {operation, action, …} to rider-social-tools; each operation (achievements,
 * mutual, music, report, role, export-profile) has its handler in {@link #operations}, which reads
 * the action itself.
 */
final class SocialTools {
    /** Operation name to handler; each service adds its own. */
    final Map<String, RiderServer.Route> operations = new ConcurrentHashMap<>();

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "rider-social-tools", call -> {
            RiderServer.Route operation = operations.get(call.text("operation"));
            if (operation == null) throw new Failure(400, "Bilinmeyen işlem.");
            return operation.answer(call);
        });
    }
}
