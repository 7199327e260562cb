/*
 * Sends, accepts and rejects friend requests against two collections. A request lives at
 * friendRequests/{recipient}/incoming/{sender}, and a friendship lives at friendships/{pairId}.
 * Each operation captures the user id and the social ticket up front, and every asynchronous
 * callback re-checks host.socialCurrent with that pair before showing anything, so results are
 * dropped once the check fails. Sending chains four steps in order: a friendship lookup, a lookup
 * of the caller's own earlier request, a lookup of a reverse request, and finally the write.
 * Accepting validates the request and writes the friendship in a single transaction.
 */
package com.obtalor.riderchat;

import android.util.Log;

final class RiderFriendActions {
    private final MainActivity host;
    RiderFriendActions(MainActivity host) { this.host = host; }

    /**
     * Convenience overload that runs a no-op callback.
     */
    void sendFriendRequest(String other) { sendFriendRequest(other, () -> {}); }

    /**
     * The sent callback runs only after a successful write or when a pending request already
     * exists. It does not run for an accepted or unknown earlier status, or on any failure.
     */
    void sendFriendRequest(String other, Runnable sent) {
        String uid = host.myUid();
        long ticket = host.socialTicket();
        // Returns silently when the social state is not current or no target is given.
        if (!host.socialCurrent(uid, ticket) || other == null) return;
        if (uid.equals(other)) { host.themedNotice("Arkadaş eklenemedi", "Kendine arkadaşlık isteği gönderemezsin.", false); return; }
        // pairId gives both users the same friendship document, so this one read covers either
        // direction.
        host.database().collection("friendships").document(MainActivity.pairId(uid, other)).get().addOnSuccessListener(friend -> {
            if (!host.socialCurrent(uid, ticket)) return;
            if (friend.exists()) { host.themedNotice("Zaten arkadaşsınız", "Bu kullanıcı zaten arkadaş listende.", true); return; }
            // The caller writes into the recipient's inbox, keyed by the caller's uid. The same
            // reference is reused for the final write.
            OracleDatabase.DocumentReference outgoing = host.database().collection("friendRequests").document(other).collection("incoming").document(uid);
            outgoing.get().addOnSuccessListener(existing -> {
                if (!host.socialCurrent(uid, ticket)) return;
                // An existing record blocks a new request whatever its status. Only the message
                // differs between pending, accepted and anything else.
                if (existing.exists()) {
                    String status = existing.getString("status");
                    if ("pending".equals(status)) { sent.run(); host.themedNotice("İstek zaten gönderildi", "Bu kullanıcıya daha önce arkadaşlık isteği gönderdin.", true); }
                    else if ("accepted".equals(status)) host.themedNotice("İstek kabul edilmiş", "Bu istek daha önce kabul edilmiş. Arkadaş listesini kontrol et.", true);
                    else host.themedNotice("Önceki istek mevcut", "Bu kullanıcıya ait eski bir istek kaydı var. Yeniden istek göndermek için eski kaydın silinmesi gerekiyor.", false);
                    return;
                }
                // Reads the reverse direction: a request the other user placed in the caller's
                // inbox.
                host.database().collection("friendRequests").document(uid).collection("incoming").document(other).get().addOnSuccessListener(incoming -> {
                    if (!host.socialCurrent(uid, ticket)) return;
                    // Only a pending reverse request stops the send. A reverse record with any
                    // other status lets the new request be written.
                    if (incoming.exists() && "pending".equals(incoming.getString("status"))) { host.themedNotice("Gelen istek var", "Bu kullanıcı sana zaten arkadaşlık isteği göndermiş. Arkadaşlarım ekranından kabul edebilirsin.", true); return; }
                    java.util.Map<String, Object> data = new java.util.HashMap<>();
                    data.put("fromUid", uid); data.put("toUid", other); data.put("status", "pending");
                    data.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
                    outgoing.set(data).addOnSuccessListener(v -> {
                        if (!host.socialCurrent(uid, ticket)) return;
                        // The notification is dispatched only after the write succeeds.
                        RiderNotifications.dispatch("friend_request", uid, null, other);
                        sent.run(); host.themedNotice("İstek gönderildi", "Arkadaşlık isteğin başarıyla gönderildi.", true);
                    }).addOnFailureListener(e -> { if (host.socialCurrent(uid, ticket)) friendRequestError(e); });
                }).addOnFailureListener(e -> { if (host.socialCurrent(uid, ticket)) friendRequestError(e); });
            }).addOnFailureListener(e -> { if (host.socialCurrent(uid, ticket)) friendRequestError(e); });
        }).addOnFailureListener(e -> { if (host.socialCurrent(uid, ticket)) friendRequestError(e); });
    }

    /**
     * Logs the exception, then shows a permission-specific message for PERMISSION_DENIED codes and
     * a connectivity message for every other failure.
     */
    void friendRequestError(Exception e) {
        Log.e("RiderChatFriends", "Arkadaşlık isteği işlemi başarısız", e);
        if (e instanceof OracleDatabase.OracleException && ((OracleDatabase.OracleException) e).getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED) {
            host.themedNotice("İstek gönderilemedi", "Arkadaşlık isteği için erişim izni reddedildi. Lütfen tekrar dene.", false);
        } else {
            host.themedNotice("İstek gönderilemedi", "İşlem tamamlanamadı. İnternet bağlantını kontrol edip tekrar dene.", false);
        }
    }

    /**
     * Accepts only a request addressed to the caller by that exact sender.
     */
    void acceptFriend(String other) {
        String uid = host.myUid();
        long ticket = host.socialTicket();
        if (!host.socialCurrent(uid, ticket) || other == null) return;
        OracleDatabase.DocumentReference request = host.database().collection("friendRequests").document(uid).collection("incoming").document(other);
        OracleDatabase.DocumentReference friendship = host.database().collection("friendships").document(MainActivity.pairId(uid, other));
        // The friendship creation and the status change to accepted commit together or not at all.
        // A friendship therefore cannot exist without its request being marked.
        host.database().runTransaction(tx -> {
            OracleDatabase.DocumentSnapshot r = tx.get(request);
            // Throwing aborts the transaction, and the failure listener then shows the message
            // through errorText.
            if (!r.exists() || !"pending".equals(r.getString("status")) || !uid.equals(r.getString("toUid")) || !other.equals(r.getString("fromUid"))) throw new IllegalStateException(RiderLanguage.t("İstek artık geçerli değil."));
            java.util.Map<String, Object> f = new java.util.HashMap<>();
            // acceptedRequestPath records which request produced this friendship.
            f.put("members", java.util.Arrays.asList(uid, other)); f.put("acceptedRequestPath", request.getPath()); f.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
            tx.set(friendship, f); tx.update(request, "status", "accepted"); return null;
        }).addOnSuccessListener(v -> { if (host.socialCurrent(uid, ticket)) host.message("Arkadaş eklendi."); }).addOnFailureListener(e -> { if (host.socialCurrent(uid, ticket)) host.message(host.errorText(e)); });
    }

    /**
     * Sets the status to rejected directly, without reading it first. Success shows nothing; only
     * failures are reported.
     */
    void rejectFriend(String other) {
        String uid = host.myUid();
        long ticket = host.socialTicket();
        if (!host.socialCurrent(uid, ticket) || other == null) return;
        host.database().collection("friendRequests").document(uid).collection("incoming").document(other).update("status", "rejected").addOnFailureListener(e -> { if (host.socialCurrent(uid, ticket)) host.message(host.errorText(e)); });
    }
}
