/*
 * Suspending abstraction that sends an HTTP request with an optional JSON body and bearer token.
 */
package ru.miriza.app.core

interface HttpTransport {
    suspend fun send(
        method: String,
        url: String,
        jsonBody: String?,
        bearer: String?,
        timeoutMs: Int,
    ): HttpResult
}
