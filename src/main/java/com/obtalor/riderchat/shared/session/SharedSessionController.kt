/*
 * Holds the single active rider session in a StateFlow that UI can collect, plus a generation
 * counter bumped on every update and clear. Callers take a ticket from currentTicket or
 * updateSession, then later ask matchesScope whether the same user is still active and no session
 * change has happened since, so stale work can be dropped.
 */
package com.obtalor.riderchat.shared.session

import com.obtalor.riderchat.shared.model.RiderSession

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SharedSessionController {
    private val _currentSession = MutableStateFlow<RiderSession?>(null)
    val currentSession: StateFlow<RiderSession?> = _currentSession.asStateFlow()

    private var generation: Long = 0

    /**
     * Returns the current monotonic session generation ticket.
     */
    @JvmStatic
    fun currentTicket(): Long {
        return generation
    }

    /**
     * Updates the user session and increments the generation ticket.
     */
    @JvmStatic
    fun updateSession(uid: String, username: String, idToken: String, isPremium: Boolean): Long {
        generation++
        _currentSession.value = RiderSession(
            uid = uid.trim(),
            username = username.trim(),
            idToken = idToken,
            isPremium = isPremium,
            sessionScopeGeneration = generation
        )
        return generation
    }

    @JvmStatic
    fun matchesScope(ownerUid: String?, ticket: Long): Boolean {
        val active = _currentSession.value ?: return false
        // Any update, even for the same uid, changes generation, so older tickets fail; a null
        // owner or no active session also fails.
        return ownerUid != null && ownerUid == active.uid && ticket == generation
    }

    /**
     * Accessors for the active identity.
     */
    @JvmStatic
    fun getActiveUid(): String? = _currentSession.value?.uid

    @JvmStatic
    fun getActiveToken(): String? = _currentSession.value?.idToken

    @JvmStatic
    fun isPremiumActive(): Boolean = _currentSession.value?.isPremium ?: false

    /**
     * Clears the active session and increments the generation ticket.
     */
    @JvmStatic
    fun clearSession() {
        // Bumping before clearing makes tickets issued for the old session stop matching, even if
        // the same uid signs in again later.
        generation++
        _currentSession.value = null
    }
}
