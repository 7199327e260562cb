/*
 * Serializable token reply; defaults let missing keys decode, leaving ok false and the other
 * fields null.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val url: String? = null,
    val error: String? = null,
)
