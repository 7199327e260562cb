/*
 * Serializable request carrying one action name, which defaults to "snapshot" when omitted.
 */
package com.obtalor.riderchat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class SecurityCenterRequest(
    val action: String = "snapshot"
)
