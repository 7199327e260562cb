/*
 * Holds a default status endpoint and builds an engine info string that includes the platform
 * name.
 */
package com.obtalor.riderchat.shared

import kotlin.jvm.JvmStatic

object SharedCoreStatus {
    const val ORACLE_DEFAULT_BASE_URL =
        "https://voice-relay.example/api/oracle/status/data"

    @JvmStatic
    fun getEngineInfo(): String {
        return "RiderChat KMP Core (${platformName()}) | RNNoise: Korumalı Referans"
    }
}
