/*
 * Orders remote participants by identity string; compareValues places null identities before any
 * non-null one.
 */
package com.obtalor.riderchat

import io.livekit.android.room.participant.RemoteParticipant
import java.util.Comparator
import kotlin.comparisons.compareValues

object RemoteParticipantIdentityComparator : Comparator<RemoteParticipant> {
    override fun compare(a: RemoteParticipant, b: RemoteParticipant): Int {
        return compareValues(a.identity?.value, b.identity?.value)
    }
}
