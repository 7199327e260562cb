/*
 * Sends JSON POST requests to one backend base URL for call tokens, social actions,
 * security-center queries and voice events, and decodes each reply into a model type. Every call
 * goes through applyAuth, which reads the stored ID token on each request and adds the platform
 * header, plus a bearer header when a token is present. All calls share one HttpClient, which
 * stays open until close is called.
 */
package com.obtalor.riderchat.shared.network

import com.obtalor.riderchat.shared.model.GenericOracleResponse
import com.obtalor.riderchat.shared.model.SecurityCenterRequest
import com.obtalor.riderchat.shared.model.SocialActionRequest
import com.obtalor.riderchat.shared.model.TokenRequest
import com.obtalor.riderchat.shared.model.TokenResponse
import com.obtalor.riderchat.shared.model.VoiceEventRequest
import com.obtalor.riderchat.shared.platform.SecureStorage
import com.obtalor.riderchat.shared.platform.platformName
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class OracleApiClient(
    private val baseUrl: String,
    private val storage: SecureStorage
) {
    private val cleanBase = baseUrl.trimEnd('/')

    private val client = HttpClient {
        install(ContentNegotiation) {
            // Unknown response fields are ignored, so extra server fields don't break decoding,
            // and fields left at their default values are still written into request bodies.
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            })
        }
    }

    private fun HttpRequestBuilder.applyAuth() {
        // The token is read on every request, so a newly stored token takes effect on the next
        // call without rebuilding the client.
        val token = storage.getString("firebase_id_token")
        contentType(ContentType.Application.Json)
        header("X-Rider-Platform", platformName())
        // With a null or blank token, the request is still sent, just without an Authorization
        // header.
        if (!token.isNullOrBlank()) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
    }

    suspend fun fetchLiveKitToken(roomName: String, identity: String, password: String? = null): TokenResponse {
        return client.post("$cleanBase/api/oracle/token") {
            applyAuth()
            setBody(TokenRequest(roomName, identity, password))
        }.body()
    }

    suspend fun fetchPrivateCallToken(targetUid: String): TokenResponse {
        return client.post("$cleanBase/api/private-call-token") {
            applyAuth()
            // The map is serialized as a JSON object with a single targetUid key.
            setBody(mapOf("targetUid" to targetUid))
        }.body()
    }

    suspend fun postSocialAction(request: SocialActionRequest): GenericOracleResponse {
        return client.post("$cleanBase/api/social") {
            applyAuth()
            setBody(request)
        }.body()
    }

    /**
     * Without an argument, the request asks for the "snapshot" action.
     */
    suspend fun querySecurityCenter(action: String = "snapshot"): GenericOracleResponse {
        return client.post("$cleanBase/api/oracle/status/data/security-center") {
            applyAuth()
            setBody(SecurityCenterRequest(action))
        }.body()
    }

    suspend fun sendVoiceEvent(roomName: String, event: String): GenericOracleResponse {
        return client.post("$cleanBase/api/voice-event") {
            applyAuth()
            setBody(VoiceEventRequest(roomName, event))
        }.body()
    }

    /**
     * The shared client can't send requests once it is closed, so call this only when this
     * instance will make no more calls.
     */
    fun close() {
        client.close()
    }
}
