/*
 * Writes the signed-in user's public profile into publicProfiles/{uid} with merge writes, and
 * separately updates only the writing language. publishPublicProfile builds the field map once;
 * given a rider id it writes at once, otherwise it first reads users/{uid} for riderId and writes
 * from the success callback. That callback re-checks the ticket and that the username and photo
 * have not changed since the map was built. Failures are only logged.
 */
package com.obtalor.riderchat;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class RiderProfilePublisher {
    private final MainActivity host;

    RiderProfilePublisher(MainActivity host) {
        this.host = host;
    }

    void publishWritingLanguage() {
        String uid = host.myUid();
        if (uid == null) return;
        host.database().collection("publicProfiles").document(uid)
                .update("writingLanguage", RiderLanguage.writing())
                .addOnFailureListener(error -> Log.w("RiderChat", "Writing language sync", error));
    }

    void publishPublicProfile() {
        publishPublicProfile(null);
    }

    void publishPublicProfile(String knownRiderId) {
        final FirebaseUser user = host.auth.getCurrentUser();
        // Nothing is published without a signed-in user and a username of at least three
        // characters after trimming; "ab " trims to 2 and is skipped.
        if (user == null || host.username == null || host.username.trim().length() < 3) return;
        final String owner = user.getUid();
        final long ticket = host.socialTicket();
        if (!host.socialCurrent(owner, ticket)) return;
        final Map<String, Object> publicProfile = new HashMap<>();
        publicProfile.put("username", host.username);
        // A missing photo is written as an empty string rather than left out, so the merge
        // overwrites any earlier photo.
        publicProfile.put("photoBase64", host.profilePhotoBase64 == null ? "" : host.profilePhotoBase64);
        publicProfile.put("writingLanguage", RiderLanguage.writing());
        // joinedAt is only added when the account reports a positive creation time.
        if (user.getMetadata() != null && user.getMetadata().getCreationTimestamp() > 0) {
            publicProfile.put("joinedAt", new Timestamp(new Date(user.getMetadata().getCreationTimestamp())));
        }
        if (knownRiderId != null && !knownRiderId.isEmpty()) {
            publicProfile.put("riderId", knownRiderId);
            host.database().collection("publicProfiles").document(user.getUid())
                    .set(publicProfile, OracleDatabase.SetOptions.merge())
                    .addOnFailureListener(error -> Log.w("RiderChat", "Profil eşitlenemedi", error));
            return;
        }
        host.database().collection("users").document(user.getUid()).get()
                .addOnSuccessListener(snapshot -> {
                    if (!host.socialCurrent(owner, ticket)) return;
                    // The map holds the username and photo from when the call started; if either
                    // differs now, this write is dropped as stale.
                    if (!Objects.equals(publicProfile.get("username"), host.username)
                            || !Objects.equals(publicProfile.get("photoBase64"),
                            host.profilePhotoBase64 == null ? "" : host.profilePhotoBase64)) return;
                    // The language is read again because it may have changed while the users
                    // document was loading.
                    publicProfile.put("writingLanguage", RiderLanguage.writing());
                    String snapshotRiderId = snapshot.getString("riderId");
                    // An empty or absent riderId is left out, so the merge keeps whatever riderId
                    // the public profile already has.
                    if (snapshotRiderId != null && !snapshotRiderId.isEmpty()) {
                        publicProfile.put("riderId", snapshotRiderId);
                    }
                    host.database().collection("publicProfiles").document(user.getUid())
                            .set(publicProfile, OracleDatabase.SetOptions.merge())
                            .addOnFailureListener(error -> Log.w("RiderChat", "Profil eşitlenemedi", error));
                })
                .addOnFailureListener(error -> Log.w("RiderChat", "Profil ID okunamadı", error));
    }
}
