// Server replacement for RiderChat's backend (runs on loopback; see README): the social actions of voice-server's token endpoint.
package riderserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * SocialApi POSTs {action, firebaseToken, mfaProof, …} to /api/oracle/token; each action has its
 * handler in {@link #actions}.
 */
final class Social {
    private final RiderServer server;
    /** Action name to handler; new actions are added here. */
    final Map<String, RiderServer.Route> actions = new ConcurrentHashMap<>();

    Social(RiderServer server) {
        this.server = server;
        actions.put("role", this::role);
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put("/api/oracle/token", call -> {
            RiderServer.Route action = actions.get(call.text("action"));
            if (action == null) throw new Failure(400, "Bilinmeyen işlem.");
            return action.answer(call);
        });
    }

    /** {} → {role}: "super" for the super admins; no other role is kept here, so "" for the rest. */
    private Object role(Call call) throws Failure {
        return Json.object("role", server.superAdmin(call.uid()) ? "super" : "");
    }
}
