/*
 * Serializable snapshot whose defaults describe an inactive "free" tier with expiresAtMs at 0.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PremiumSnapshot(
    val active: Boolean = false,
    val expiresAtMs: Long = 0L,
    val tier: String = "free",
)
