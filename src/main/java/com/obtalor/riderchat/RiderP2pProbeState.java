/*
 * Tracks one signaling session through a one-way sequence. pair accepts a single 36-character
 * session id of lowercase hex and dashes for the sfu transport. markReady then allows ready once,
 * and confirm accepts probe-ready once, only after ready and only for the same session. close is
 * permanent and drops the session, after which every check reports false or null.
 */
package com.obtalor.riderchat;

final class RiderP2pProbeState {
    private String session;
    private boolean paired;
    private boolean readySent;
    private boolean probeReady;
    private boolean closed;

    boolean pair(String candidate, String transport) {
        if (closed || paired || candidate == null || !candidate.matches("[a-f0-9-]{36}")
                || !"sfu".equals(transport)) {
            return false;
        }
        session = candidate;
        paired = true;
        return true;
    }

    boolean matches(String candidate) {
        return !closed && paired && session.equals(candidate);
    }

    String session() {
        return closed ? null : session;
    }

    boolean markReady() {
        if (closed || !paired || readySent) return false;
        readySent = true;
        return true;
    }

    boolean confirm(String candidate, String transport) {
        if (!matches(candidate) || !readySent || probeReady
                || !"sfu".equals(transport)) {
            return false;
        }
        probeReady = true;
        return true;
    }

    void close() {
        closed = true;
        session = null;
    }

    boolean closed() {
        return closed;
    }

    String transport() {
        return "sfu";
    }
}
