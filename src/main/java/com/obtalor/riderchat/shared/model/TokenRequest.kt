/*
 * Serializable request holding a room name and identity, with an optional password that defaults
 * to null.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(val roomName: String, val identity: String, val password: String? = null)
