/*
 * Serializable social action payload: a required action name plus optional fields that default to
 * null when left unset or absent from input.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class SocialActionRequest(
    val action: String,
    val groupId: String? = null,
    val targetUid: String? = null,
    val title: String? = null,
    val accept: Boolean? = null,
    val visible: Boolean? = null
)
