/*
 * Holds a decoded reply: a success flag, an optional status and error, and a raw JSON payload.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so keys absent from the input decode to false or null.
 */
@Serializable
data class GenericOracleResponse(
    val ok: Boolean = false,
    val active: Boolean? = null,
    val status: String? = null,
    val error: String? = null,
    val data: JsonObject? = null,
)
