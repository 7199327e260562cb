/*
 * Drives live counters on the profile screen: likes from profileLikes/{uid}/people, and friends
 * plus online friends from friendships whose members contain uid. The friend-count observer keeps
 * one child listener per friend on that friend's newest presence session and stores each friend's
 * online-until time. A refresh runnable on host.friendPresenceHandler recounts these times and
 * reschedules itself at the next expiry. Each callback first checks the screen version and
 * host.socialCurrent with the ticket captured at start, and a single cleanup runnable removes all
 * listeners of a friend-count observation.
 */
package com.obtalor.riderchat;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RiderProfilePresence {
    private final MainActivity host;
    /**
     * Cleanup of the most recent friend-count observation, run and released by clear().
     */
    private Runnable activeCleanup;

    RiderProfilePresence(MainActivity host) {
        this.host = host;
    }

    void clear() {
        Runnable cleanup = activeCleanup;
        activeCleanup = null;
        if (cleanup != null) cleanup.run();
    }

    void observeProfileLikes(String uid, TextView likes) {
        int version = host.screenVersion;
        long ticket = host.socialTicket();
        if (!host.socialCurrent(uid, ticket)) return;
        host.observeScreen(host.database().collection("profileLikes")
                .document(uid).collection("people").addSnapshotListener((snapshots, error) -> {
                    // A callback arriving after the screen version changed or the ticket went
                    // stale leaves the view and cache untouched.
                    if (!host.onScreen(version) || !host.socialCurrent(uid, ticket)) return;
                    if (error == null && snapshots != null) {
                        host.ownProfileCache.cachedLikeCount = snapshots.size();
                        likes.setText(snapshots.size() + "\n" + RiderLanguage.t("Beğeni"));
                    }
                }));
    }

    void observeProfileFriendCounts(String uid, TextView friends, TextView online) {
        // Runs the previous observation's cleanup first, so only one set of friend listeners is
        // live at a time.
        clear();
        int version = host.screenVersion;
        long ticket = host.socialTicket();
        if (!host.socialCurrent(uid, ticket)) return;
        // Single-element arrays act as mutable holders that the lambdas below can capture.
        boolean[] closed = {false};
        OracleDatabase.ListenerRegistration[] parent = {null};
        RiderPresenceTickets tickets = new RiderPresenceTickets();
        Map<String, Long> onlineUntilByFriend = new HashMap<>();
        Map<String, OracleDatabase.ListenerRegistration> sessions = new HashMap<>();
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Refresh is triggered from many callbacks; dropping any queued copy first keeps
                // at most one scheduled run.
                host.friendPresenceHandler.removeCallbacks(this);
                if (closed[0] || !host.onScreen(version) || !host.socialCurrent(uid, ticket)) return;
                long now = System.currentTimeMillis();
                long expiryTime = Long.MAX_VALUE;
                int count = 0;
                for (Long until : onlineUntilByFriend.values()) {
                    if (until <= now) continue;
                    count++;
                    expiryTime = Math.min(expiryTime, until);
                }
                // Entries exist only for friends whose session listener has reported, so the count
                // is shown only once all have; with 3 sessions and 2 entries nothing is written
                // yet.
                if (onlineUntilByFriend.size() >= sessions.size()) {
                    host.ownProfileCache.cachedOnlineCount = count;
                    online.setText(count + "\n" + RiderLanguage.t("Çevrimiçi"));
                }
                if (expiryTime != Long.MAX_VALUE) {
                    // Wakes again when the earliest friend expires; an until of now + 40000 reruns
                    // in 40 seconds and the count drops.
                    host.friendPresenceHandler.postDelayed(this, expiryTime - now);
                }
            }
        };
        Runnable resetChildren = () -> {
            tickets.clear();
            host.friendPresenceHandler.removeCallbacks(refresh);
            for (OracleDatabase.ListenerRegistration child
                    : new ArrayList<>(sessions.values())) child.remove();
            sessions.clear();
            onlineUntilByFriend.clear();
        };
        Runnable cleanup = () -> {
            if (closed[0]) return;
            closed[0] = true;
            resetChildren.run();
            if (parent[0] != null) { parent[0].remove(); parent[0] = null; }
        };
        activeCleanup = cleanup;
        online.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                cleanup.run();
                // A later observation may already own activeCleanup, so it is only reset when it
                // still points here.
                if (activeCleanup == cleanup) activeCleanup = null;
            }
        });
        OracleDatabase.Query friendships = host.database().collection("friendships")
                .whereArrayContains("members", uid);
        parent[0] = friendships.addSnapshotListener((snapshots, error) -> {
            if (closed[0] || !host.onScreen(version) || !host.socialCurrent(uid, ticket)) return;
            // On a query error both counters show dashes and all per-friend listeners are dropped,
            // while the parent listener stays registered.
            if (error != null || snapshots == null) {
                friends.setText(RiderLanguage.t("👥  —\nArkadaş"));
                online.setText(RiderLanguage.t("🟢  —\nÇevrimiçi"));
                resetChildren.run();
                return;
            }
            Set<String> friendIds = new HashSet<>();
            for (OracleDatabase.DocumentSnapshot snapshot : snapshots) {
                Object members = snapshot.get("members");
                if (members instanceof List) {
                    for (Object member : (List<?>) members) {
                        if (member instanceof String && !uid.equals(member)) friendIds.add((String) member);
                    }
                }
            }
            // Friends no longer present in any friendship lose their presence listener and stored
            // expiry.
            for (String removed : new ArrayList<>(sessions.keySet())) {
                if (friendIds.contains(removed)) continue;
                tickets.remove(removed);
                sessions.remove(removed).remove();
                onlineUntilByFriend.remove(removed);
            }
            host.ownProfileCache.cachedFriendCount = friendIds.size();
            friends.setText(friendIds.size() + "\n" + RiderLanguage.t("Arkadaş"));
            for (String friendUid : friendIds) {
                if (sessions.containsKey(friendUid)) continue;
                // The ticket opened here must still be current in the callback, so a callback tied
                // to an earlier listener for this friend is ignored.
                Object ticket2 = tickets.open(friendUid);
                sessions.put(friendUid, latestFriendSessions(friendUid).addSnapshotListener(
                        (state, presenceError) -> {
                            if (closed[0] || !host.onScreen(version)
                                    || !host.socialCurrent(uid, ticket)
                                    || !tickets.current(friendUid, ticket2)) return;
                            onlineUntilByFriend.put(friendUid,
                                    friendOnlineUntil(presenceError == null ? state : null));
                            refresh.run();
                        }));
            }
            refresh.run();
        });
        // If cleanup ran before parent[0] was assigned it could not remove the listener, so it is
        // removed here.
        if (closed[0] && parent[0] != null) { parent[0].remove(); parent[0] = null; }
    }

    OracleDatabase.Query latestFriendSessions(String uid) {
        return host.database().collection("friendPresence").document(uid).collection("sessions")
                .orderBy("seenAt", OracleDatabase.Query.Direction.DESCENDING)
                .limit(1L);
    }

    /**
     * Treats a friend as online until 150000 ms (2.5 minutes) after the newest session's seenAt;
     * with no session or no timestamp it returns 0, which is never later than now.
     */
    long friendOnlineUntil(OracleDatabase.QuerySnapshot sessions) {
        Timestamp newest = null;
        if (sessions != null && !sessions.isEmpty()) {
            OracleDatabase.DocumentSnapshot session = sessions.getDocuments().get(0);
            newest = session.getTimestamp("seenAt");
        }
        return newest == null ? 0 : newest.toDate().getTime() + (150_000L);
    }
}
