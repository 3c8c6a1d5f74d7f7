/*
 * Sends one HTTP request on the IO dispatcher and returns the status code with the body decoded as
 * UTF-8. Error statuses come back as results rather than exceptions, while failures to connect or
 * transfer propagate from the call.
 */
package ru.miriza.app.android

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.miriza.app.core.HttpResult
import ru.miriza.app.core.HttpTransport

/**
 * HTTP на [HttpURLConnection]: ответы с ошибкой тоже возвращаем как [HttpResult]
 * (тело берётся из errorStream), сами не ретраим.
 */
object AndroidHttp : HttpTransport {

    override suspend fun send(
        method: String,
        url: String,
        jsonBody: String?,
        bearer: String?,
        timeoutMs: Int,
    ): HttpResult = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // The connect timeout is fixed at 15 seconds; only the read timeout follows timeoutMs.
            conn.connectTimeout = 15_000
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "TrueVoice-Android")
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
            if (jsonBody != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Codes 400 and above read errorStream, which may be null, so a missing body becomes
            // an empty string; e.g. a 404 with no body yields HttpResult(404, "").
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            HttpResult(code, text.orEmpty())
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            conn.disconnect()
        }
    }
}
