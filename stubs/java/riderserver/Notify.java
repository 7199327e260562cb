// Server replacement for RiderChat's backend (runs on loopback; see README): notify-relay's notify endpoint.
package riderserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import riderserver.RiderServer.Call;

/**
 * RiderNotifications.dispatch POSTs {kind, id, pair?, targetUid?} with the sender's bearer token
 * after a message, call, room invite or friend request. Each accepted event is kept in
 * {@link #events} with its sender; 204.
 */
final class Notify {
    private final RiderServer server;
    /** The events as received, each with "senderUid" added. */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    Notify(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "notify", this::notify);
    }

    private Object notify(Call call) throws RiderServer.Failure {
        Map<String, Object> event = Json.object();
        event.putAll(call.body);
        event.put("senderUid", call.uid());
        events.add(event);
        return null;
    }
}
