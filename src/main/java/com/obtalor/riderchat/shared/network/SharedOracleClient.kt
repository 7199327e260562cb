/*
 * Sends JSON POST requests to a configurable oracle endpoint through one shared Ktor client and
 * reports each outcome as a Result. configure sets the base URL, and postJson joins it with a
 * route, adds a bearer token, and turns non-success statuses and thrown exceptions into failures.
 * postJsonFromJava runs postJson on a background scope and passes the outcome to a Java callback.
 */
package com.obtalor.riderchat.shared.network

import com.obtalor.riderchat.shared.session.SharedSessionController
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Oracle sunucusuna POST atan ortak Ktor istemcisi.
 * Yalnızca taşıma katmanıdır.
 */
object SharedOracleClient {

    @JvmStatic
    var baseUrl: String = "https://oracle-host.example/api/oracle/status/data"
        /**
         * The URL can only be changed through configure.
         */
        private set

    private val jsonConfig = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    private val httpClient = HttpClient {
        install(ContentNegotiation) {
            json(jsonConfig)
        }
    }

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @JvmStatic
    fun configure(oracleBaseUrl: String) {
        if (oracleBaseUrl.isNotBlank()) {
            baseUrl = oracleBaseUrl.trimEnd('/')
        }
    }

    suspend fun postJson(
        route: String,
        jsonBody: String?,
        overrideToken: String? = null
    ): Result<String> {
        return try {
            // A route of "status" becomes "/status", so the join always has one slash.
            val path = if (route.startsWith("/")) route else "/$route"
            // An explicit token wins over the session token, and the Authorization header is left
            // out when the token is null or empty.
            val token = overrideToken ?: SharedSessionController.getActiveToken()
            val response = httpClient.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                if (!token.isNullOrEmpty()) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                setBody(jsonBody)
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                Result.success(body)
            } else {
                // A failure message carries the status code and the raw body, for example "Oracle
                // HTTP 401: ...".
                Result.failure(Exception("Oracle HTTP ${response.status.value}: $body"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Java köprüsü — aynı Ktor istemcisini kullanır. */
    @JvmStatic
    fun postJsonFromJava(
        route: String,
        jsonBody: String,
        callback: JavaOracleCallback
    ) {
        // Because of SupervisorJob, one failing request does not cancel the others. Callbacks run
        // on a Default dispatcher thread, not on the caller's thread.
        ioScope.launch {
            val result = postJson(route, jsonBody)
            result.onSuccess { body -> callback.onSuccess(body) }
            // A fixed fallback text is used when the exception has no message.
            result.onFailure { e -> callback.onError(e.message ?: "Sunucuya ulaşılamadı.") }
        }
    }

    interface JavaOracleCallback {
        fun onSuccess(responseBody: String)
        fun onError(errorMessage: String)
    }
}
