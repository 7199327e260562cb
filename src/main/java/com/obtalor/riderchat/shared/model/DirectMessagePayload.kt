package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

/** Wire format for direct chat messages. */
@Serializable
data class DirectMessagePayload(
    val id: String,
    val senderUid: String,
    val recipientUid: String,
    val text: String,
    val replyToId: String? = null,
    val createdAtMs: Long = 0L,
    val delivered: Boolean = false,
    val seen: Boolean = false
)
