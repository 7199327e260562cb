/*
 * Debounces network changes for one connection generation. A usable network clears the outage flag
 * and timer, while the first loss starts a single outage timer. If the network is still unusable
 * after outageLimitMs(), that timer disconnects and reports either a disconnect or an error.
 */
package com.obtalor.riderchat

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun LiveKitManager.checkConnectivity(attempt: Int) {
    // Ağ değişiminin oturması için kısa bekleme.
    delay(150L)
    if (attempt != generation) return
    if (networkUsable()) {
        networkWasUnavailable = false
        networkLossJob?.cancel()
        networkLossJob = null
    } else if (!networkWasUnavailable) {
        // Kesinti süresi ilk kayıptan itibaren sayılır.
        networkWasUnavailable = true
        networkLossJob?.cancel()
        networkLossJob = scope.launch { checkConnectivityOutage(attempt) }
    }
}

private suspend fun LiveKitManager.checkConnectivityOutage(attempt: Int) {
    delay(outageLimitMs())
    if (attempt != generation || networkUsable()) return
    val callback = sessionCallback
    // Captured before disconnect() so that the report matches the session state at the moment of
    // the outage.
    val wasConnected = connected
    disconnect()
    if (wasConnected) callback?.onDisconnected()
    else callback?.onError(RiderLanguage.t("İnternet bağlantısı kesildi; oturum sonlandırıldı"))
}
