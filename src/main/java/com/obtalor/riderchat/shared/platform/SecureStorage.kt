package com.obtalor.riderchat.shared.platform

/**
 * Key-value store for secrets such as the Firebase ID token that OracleApiClient reads.
 */
interface SecureStorage {
    fun getString(key: String): String?
}
