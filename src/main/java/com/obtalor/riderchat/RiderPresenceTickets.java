/*
 * Holds one current ticket per uid, letting asynchronous work confirm by identity that it still
 * belongs to that uid's latest open() call.
 */
package com.obtalor.riderchat;

import java.util.HashMap;
import java.util.Map;

final class RiderPresenceTickets {
    private final Map<String, Object> active = new HashMap<>();

    Object open(String uid) {
        Object ticket = new Object();
        active.put(uid, ticket);
        return ticket;
    }

    boolean current(String uid, Object ticket) {
        return ticket != null && active.get(uid) == ticket;
    }

    void remove(String uid) { active.remove(uid); }

    void clear() { active.clear(); }
}
