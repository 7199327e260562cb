/*
 * Starts and receives private calls between friends, with a guard that the caller is not already
 * in one. Outgoing calls pass through an accepted-call check, then a server read of the friendship
 * record, then creation of a ringing call document, and finally open CallActivity and send a
 * notification. Each step is tied to a launch id from the gate and is dropped if that launch is no
 * longer current. Incoming ringing calls arrive through one snapshot listener that is versioned by
 * a generation counter. A call that comes in while a call is already active is declined and logged
 * as a missed call in the pair's direct messages.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class RiderCallController {
    /**
     * The owning activity supplies the signed-in uid, the database, lifecycle flags and user
     * messages.
     */
    private final MainActivity host;
    private final RiderCallLaunchGate outgoing = new RiderCallLaunchGate();
    /**
     * At most one incoming listener exists at a time, because startIncomingCallListener returns
     * early while this is non-null.
     */
    private OracleDatabase.ListenerRegistration incomingCallListener;
    /**
     * Id of the last call shown, so later snapshots of the same ringing document do not reopen the
     * call screen.
     */
    private String lastIncomingCallId;
    /**
     * Incremented on every start and stop, so callbacks from an older listener see a different
     * value and stop.
     */
    private long listenerGeneration;

    RiderCallController(MainActivity host) { this.host = host; }

    /**
     * Runs only when uid is the callee of a fresh call. Inside the transaction the call is read
     * again, so a call that was answered, has expired or has changed parties since the snapshot is
     * left untouched. The missed-call record id is built from the call id as "busy_" plus that id,
     * so repeated snapshots of one call write to the same message instead of adding duplicates.
     * Failures are only logged.
     */
    static void recordBusyCall(Context context, OracleDatabase.DocumentSnapshot callDoc, String uid) {
        String callerUid = callDoc.getString("callerUid");
        String calleeUid = callDoc.getString("calleeUid");
        if (callerUid == null || calleeUid == null || !calleeUid.equals(uid) || !isFreshIncomingCall(callDoc)) return;
        OracleDatabase db = OracleDatabase.getInstance();
        OracleDatabase.DocumentReference call = callDoc.getReference(); OracleDatabase.DocumentReference record = db.collection("directMessages").document(MainActivity.pairId(callerUid, calleeUid)).collection("messages").document("busy_" + callDoc.getId());
        db.runTransaction(tx -> { OracleDatabase.DocumentSnapshot latest = tx.get(call); if (!isFreshIncomingCall(latest) || !callerUid.equals(latest.getString("callerUid")) || !calleeUid.equals(latest.getString("calleeUid"))) return false; Map<String, Object> m = new HashMap<>(); m.put("senderUid", calleeUid); m.put("callerUid", callerUid); m.put("calleeUid", calleeUid); m.put("type", "missed_call"); m.put("callId", call.getId()); m.put("createdAt", OracleDatabase.FieldValue.serverTimestamp()); tx.update(call, "status", "declined", "updatedAt", OracleDatabase.FieldValue.serverTimestamp()); tx.set(record, m); return true; })
                .addOnFailureListener(error -> Log.w("RiderCallBusy", "Busy call could not be recorded", error));
    }

    /**
     * A call is fresh only while it is ringing and has a createdAt timestamp less than 20 seconds
     * old. For example, a call created 19,999 ms ago is fresh and one created 20,000 ms ago is
     * not. A document without createdAt, such as one whose server timestamp has not resolved yet,
     * is never fresh.
     */
    static boolean isFreshIncomingCall(OracleDatabase.DocumentSnapshot call) { Timestamp createdAt = call.getTimestamp("createdAt"); return "ringing".equals(call.getString("status")) && createdAt != null && System.currentTimeMillis() - createdAt.toDate().getTime() < 20_000L; }
    /**
     * An async callback may act only if its launch is still the gate's current one, the same user
     * is signed in, the activity is alive and the account is not blocked.
     */
    private boolean launchCurrent(long launchId, String uid) { return outgoing.current(launchId) && uid.equals(host.myUid()) && !host.isFinishing() && !host.isDestroyed() && !RiderPenalties.accountBlocked(); }

    /**
     * The generation is raised before the registration is removed, so any snapshot already queued
     * for the old listener is ignored. Clearing lastIncomingCallId lets a call that is still
     * ringing show again after the listener restarts.
     */
    void stopIncomingCalls() { listenerGeneration++; outgoing.reset(); OracleDatabase.ListenerRegistration registration = incomingCallListener; incomingCallListener = null; lastIncomingCallId = null; if (registration != null) registration.remove(); }

    void openCallFromPush(Intent intent) {
        if (intent == null || !"call".equals(intent.getStringExtra("kind"))) return;
        // The extras are removed so the same intent cannot open the call a second time if it is
        // handled again.
        String callId = intent.getStringExtra("targetId"); intent.removeExtra("kind"); intent.removeExtra("targetId");
        // The id must be exactly 36 lowercase hex or dash characters, the form
        // UUID.randomUUID().toString() produces in startPrivateCall.
        if (callId == null || !callId.matches("[a-f0-9-]{36}") || host.auth.getCurrentUser() == null) return;
        Intent activity = new Intent(host, CallActivity.class); activity.putExtra("callId", callId); activity.putExtra("incoming", true); host.startActivity(activity);
    }

    /**
     * Reports true when uid has an accepted top-level call that is really live. It queries calls
     * where uid is the caller, then calls where uid is the callee, both from the server. Any query
     * failure reports true, so an unknown state blocks a new call instead of allowing a second
     * one.
     */
    void isUserInAcceptedCall(String uid, Consumer<Boolean> result) {
        host.database().collection("privateCalls").whereEqualTo("callerUid", uid).whereEqualTo("status", "accepted").get(OracleDatabase.Source.SERVER)
            .addOnSuccessListener(outgoingCalls -> host.database().collection("privateCalls").whereEqualTo("calleeUid", uid).whereEqualTo("status", "accepted").get(OracleDatabase.Source.SERVER)
            .addOnSuccessListener(incomingCalls -> {
                List<OracleDatabase.DocumentSnapshot> parentCalls = new ArrayList<>();
                for (OracleDatabase.DocumentSnapshot call : outgoingCalls.getDocuments()) {
                    // Documents with a parentCallId are skipped, so only top-level calls decide
                    // whether the user is busy.
                    if (call.getString("parentCallId") == null) parentCalls.add(call);
                }
                for (OracleDatabase.DocumentSnapshot call : incomingCalls.getDocuments()) {
                    if (call.getString("parentCallId") == null) parentCalls.add(call);
                }
                checkRealCallPresence(uid, parentCalls, 0, result);
            }).addOnFailureListener(error -> { Log.w("RiderCallBusy", "Incoming busy check failed", error); result.accept(true); }))
            .addOnFailureListener(error -> { Log.w("RiderCallBusy", "Outgoing busy check failed", error); result.accept(true); });
    }

    /**
     * Walks the list one call at a time by recursing on index, and stops at the first call that
     * counts as live. An empty or fully checked list gives false. A change of signed-in user, or
     * any failed resume request, gives true.
     */
    void checkRealCallPresence(String uid, List<OracleDatabase.DocumentSnapshot> calls, int index, Consumer<Boolean> result) {
        if (!uid.equals(host.myUid())) { result.accept(true); return; } if (index >= calls.size()) { result.accept(false); return; }
        OracleDatabase.DocumentSnapshot call = calls.get(index); Date updatedAt = call.getDate("updatedAt");
        // A call updated within the last 90 seconds counts as live without a network request. For
        // example, updatedAt 30 s ago gives true at once, while 120 s ago falls through to the
        // privateResume check.
        if (updatedAt != null && System.currentTimeMillis() - updatedAt.getTime() < 90_000L) { result.accept(true); return; }
        JSONObject request = SocialApi.data("callId", call.getId());
        SocialApi.request("privateResume", request, value -> {
            if (!uid.equals(host.myUid())) { result.accept(true); return; }
            if (value.optBoolean("active", false)) result.accept(true); else checkRealCallPresence(uid, calls, index + 1, result);
        }, error -> { Log.w("RiderCallBusy", "Live presence check failed: " + error); result.accept(true); });
    }

    void startIncomingCallListener() {
        // Captures the new generation value so the snapshot callback can tell whether its listener
        // has since been replaced or stopped.
        String uid = host.myUid(); if (uid == null || incomingCallListener != null) return; final long generation = ++listenerGeneration;
        incomingCallListener = host.database().collection("privateCalls").whereEqualTo("calleeUid", uid).whereEqualTo("status", "ringing")
            .addSnapshotListener((snapshot, error) -> {
                // Ignore snapshots from a listener that was replaced or belongs to another account.
                if (generation != listenerGeneration || error != null || snapshot == null || !uid.equals(host.myUid()) || host.isDestroyed()) return;
                for (OracleDatabase.DocumentSnapshot doc : snapshot.getDocuments()) {
                    if (!isFreshIncomingCall(doc)) continue;
                    // The call is declined as busy even when the activity is not resumed.
                    if (PrivateCallService.busyForIncoming(doc.getId())) { recordBusyCall(host, doc, uid); continue; }
                    // At most one call screen opens per snapshot. If the activity is not resumed,
                    // lastIncomingCallId stays unchanged, so a later snapshot can still show the
                    // call.
                    if (host.resumed && !doc.getId().equals(lastIncomingCallId)) { lastIncomingCallId = doc.getId(); showIncomingCallUi(doc); break; }
                }
            });
    }

    void showIncomingCallUi(OracleDatabase.DocumentSnapshot doc) {
        // Rechecks the lifecycle and busy state, because the state may have changed since the
        // listener accepted the document.
        if (!host.resumed || host.isFinishing() || host.isDestroyed()) return; if (PrivateCallService.busyForIncoming(doc.getId())) { recordBusyCall(host, doc, host.myUid()); return; }
        Intent intent = new Intent(host, CallActivity.class); intent.putExtra("callId", doc.getId()); intent.putExtra("incoming", true); host.startActivity(intent);
    }

    void startPrivateCall(String otherUid, String otherName) { startPrivateCall(otherUid, otherName, false); }
    void startPrivateCall(String otherUid, String otherName, boolean withCamera) {
        // Calls with no signed-in user, no other party, or the user's own uid are ignored.
        if (RiderPenalties.block(host, "call")) return; final String myUid = host.myUid(); if (myUid == null || otherUid == null || myUid.equals(otherUid)) return;
        if (PrivateCallService.activeCallId() != null) { host.message("Devam eden bir özel araman var. Önce görüşmeni bitir."); return; }
        // A zero launch id means the gate refused to start a new launch, so nothing is sent.
        final long launchId = outgoing.begin(); if (launchId == 0) return;
        String callId = UUID.randomUUID().toString(); Map<String, Object> call = new HashMap<>(); call.put("callerUid", myUid); call.put("calleeUid", otherUid); call.put("status", "ringing"); if (withCamera) call.put("videoRequested", true); call.put("createdAt", OracleDatabase.FieldValue.serverTimestamp()); call.put("updatedAt", OracleDatabase.FieldValue.serverTimestamp());
        String pairId = MainActivity.pairId(myUid, otherUid);
        isUserInAcceptedCall(myUid, alreadyInCall -> {
            // Every return path calls outgoing.finish(launchId), so the gate is always released
            // whichever check stops the launch.
            if (!launchCurrent(launchId, myUid)) { outgoing.finish(launchId); return; } if (alreadyInCall) { outgoing.finish(launchId); host.message("Devam eden bir özel araman var. Önce görüşmeni bitir."); return; }
            host.database().collection("friendships").document(pairId).get(OracleDatabase.Source.SERVER).addOnSuccessListener(friendship -> {
                // The active-call check is repeated here, because a call may have started during
                // the accepted-call lookup.
                if (!launchCurrent(launchId, myUid)) { outgoing.finish(launchId); return; } if (PrivateCallService.activeCallId() != null) { outgoing.finish(launchId); host.message("Devam eden bir özel araman var. Önce görüşmeni bitir."); return; }
                // The call is created only if the server friendship document lists both uids as
                // members.
                List<String> members = (List<String>) friendship.get("members"); if (!friendship.exists() || members == null || !members.contains(myUid) || !members.contains(otherUid)) { outgoing.finish(launchId); host.message("Arama başlatılamadı: Sunucuda bu iki hesaba ait geçerli arkadaşlık kaydı bulunamadı."); return; }
                host.database().collection("privateCalls").document(callId).set(call).addOnSuccessListener(unused -> {
                    // The notification is sent only after the call document exists, so the callee
                    // can load it from the call id.
                    if (!launchCurrent(launchId, myUid)) { outgoing.finish(launchId); return; } outgoing.finish(launchId); Intent intent = new Intent(host, CallActivity.class); intent.putExtra("callId", callId); intent.putExtra("displayName", otherName); intent.putExtra("startWithCamera", withCamera); host.startActivity(intent);
                    RiderNotifications.dispatch("call", callId, null, null);
                }).addOnFailureListener(error -> { boolean current = launchCurrent(launchId, myUid); outgoing.finish(launchId); if (!current) return; Log.e("RiderChatPrivateCall", "privateCalls CREATE rejected", error); if (error instanceof OracleDatabase.OracleException && ((OracleDatabase.OracleException) error).getCode() == OracleDatabase.OracleException.Code.ABORTED) { host.message("Arama çakışması: devam eden aramanı kontrol et ve tekrar dene."); } else { host.message(RiderLanguage.t("Özel arama başlatılamadı: ") + host.errorText(error)); } });
            }).addOnFailureListener(error -> { boolean current = launchCurrent(launchId, myUid); outgoing.finish(launchId); if (!current) return; Log.e("RiderChatPrivateCall", "Friendship server read failed", error); host.message(RiderLanguage.t("Arkadaşlık sunucudan doğrulanamadı: ") + host.errorText(error)); });
        });
    }
}
