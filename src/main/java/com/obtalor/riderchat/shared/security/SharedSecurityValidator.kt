/*
 * Checks that an MFA proof is exactly 64 lowercase hex characters and builds a trimmed Bearer
 * authorization header.
 */
package com.obtalor.riderchat.shared.security

import kotlin.jvm.JvmStatic

object SharedSecurityValidator {
    @JvmStatic
    fun isValidMfaProof(proof: String?): Boolean =
        proof != null && proof.matches(Regex("[a-f0-9]{64}"))

    @JvmStatic
    fun formatBearer(token: String): String = "Bearer ${token.trim()}"
}
