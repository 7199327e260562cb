/*
 * Holds a rider's uid, username and idToken together as one serializable value.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

/**
 * Input missing isPremium or sessionScopeGeneration still decodes, taking false and 0.
 */
@Serializable
data class RiderSession(
    val uid: String,
    val username: String,
    val idToken: String,
    val isPremium: Boolean = false,
    val sessionScopeGeneration: Long = 0L
)
