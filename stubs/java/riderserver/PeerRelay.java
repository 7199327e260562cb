// Server replacement for RiderChat's backend (runs on loopback; see README): media-relay's peer socket for direct-chat files.
package riderserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * WSS /peer?peer=&lt;uid&gt;&amp;lazy=1 (DirectPeerMedia): pairs a user's socket with the peer's
 * socket for the same two users: both get {pair, session, offer, lazy:true}, the newcomer making
 * the offer; when one drops the other gets {left} and waits again. "prepare" goes to the
 * side that makes the offer, "offer", "answer" and "ice" to the other side. A sender's
 * {begin, id, kind} gets {transfer, id, receipt}; the receiver's {received, id, receipt} then
 * gives the sender {complete, id}; {cancel, id} ends the transfer.
 */
final class PeerRelay {
    /** The open sockets by "uid/peer". */
    private final Map<String, Link> links = new HashMap<>();

    void register(Map<String, RiderServer.Route> routes) {
        routes.put(RiderServer.DATA + "peer", this::open);
    }

    private Object open(Call call) throws Failure {
        String peer = call.request.getRequestUrl().queryParameter("peer");
        if (peer == null || !peer.matches("[A-Za-z0-9_-]{1,128}") || peer.equals(call.uid())) {
            throw new Failure(400, "Geçersiz istek.");
        }
        return new MockResponse().withWebSocketUpgrade(new Link(call.uid(), peer));
    }

    private final class Link extends WebSocketListener {
        final String uid, peer;
        WebSocket socket;
        Link partner;
        String session;
        boolean offerer;
        /** This side's transfer: its id and receipt. */
        String transfer, receipt;

        Link(String uid, String peer) {
            this.uid = uid;
            this.peer = peer;
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (PeerRelay.this) {
                socket = webSocket;
                Link replaced = links.put(uid + "/" + peer, this);
                if (replaced != null) {
                    replaced.drop();
                    replaced.socket.close(1000, null);
                }
                Link waiting = links.get(peer + "/" + uid);
                if (waiting != null && waiting.partner == null) pair(waiting);
            }
        }

        /** Pairs this new socket, which makes the offer, with the waiting one. */
        private void pair(Link waiting) {
            session = UUID.randomUUID().toString();
            waiting.session = session;
            partner = waiting;
            waiting.partner = this;
            waiting.offerer = false;
            offerer = true;
            waiting.send(Json.object("action", "pair", "session", session, "offer", false, "lazy", true));
            send(Json.object("action", "pair", "session", session, "offer", true, "lazy", true));
        }

        void send(Map<String, Object> message) {
            socket.send(Json.write(message));
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                Map<?, ?> message = (Map<?, ?>) Json.parse(text);
                synchronized (PeerRelay.this) {
                    if (partner == null || !session.equals(message.get("session"))) return;
                    relay(String.valueOf(message.get("action")), message);
                }
            } catch (RuntimeException error) {
                System.err.println("riderserver: peer: " + error);
            }
        }

        private void relay(String action, Map<?, ?> message) {
            Object id = message.get("id");
            switch (action) {
                case "prepare":
                    (offerer ? this : partner).send(Json.object("action", "prepare", "session", session));
                    break;
                case "offer": case "answer": case "ice":
                    partner.send(Json.object("action", action, "session", session, "payload", message.get("payload")));
                    break;
                case "begin":
                    if (!(id instanceof String) || !((String) id).matches("[A-Za-z0-9]{20}")) return;
                    transfer = (String) id;
                    receipt = UUID.randomUUID().toString();
                    send(Json.object("action", "transfer", "session", session, "id", transfer, "receipt", receipt));
                    break;
                case "received":
                    if (partner.transfer == null || !partner.transfer.equals(id) || !partner.receipt.equals(message.get("receipt"))) return;
                    partner.transfer = null;
                    partner.send(Json.object("action", "complete", "session", session, "id", id));
                    break;
                case "cancel":
                    if (transfer != null && transfer.equals(id)) transfer = null;
                    break;
                default:
            }
        }

        /** Leaves the pair: the partner is told and waits for a new socket. */
        private void drop() {
            links.remove(uid + "/" + peer, this);
            if (partner == null) return;
            partner.partner = null;
            partner.session = null;
            partner.transfer = null;
            partner.send(Json.object("action", "left"));
            partner = null;
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (PeerRelay.this) { drop(); }
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (PeerRelay.this) { drop(); }
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            synchronized (PeerRelay.this) { drop(); }
        }
    }
}
