/*
 * Serializable pair of room name and event; with no defaults, both keys must be present to decode.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VoiceEventRequest(
    val roomName: String,
    val event: String,
)
