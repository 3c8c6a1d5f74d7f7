/*
 * Each public method passes an HTTP method, a path and an optional JSON body to the shared private
 * call. For every request, call reads Settings again, builds the URL, adds the token only on
 * authenticated requests and sends through HttpTransport. The result is always an ApiResult.
 * Transport exceptions become status 0 "network". Non-2xx statuses take their code and message
 * from the error body or from status defaults. Unparseable success bodies become "bad_response".
 * deviceId is a supplier evaluated per request and stamped into verify, the analysis bodies and
 * the me query.
 */
package ru.miriza.app.api

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.miriza.app.core.HttpTransport
import ru.miriza.app.core.Settings
import ru.miriza.app.data.appJson

/**
 * Typed TrueVoice backend client. Network and HTTP failures are classified
 * into [ApiResult], with a readable message for each.
 */
class TrueVoiceApi(
    private val http: HttpTransport,
    private val settings: () -> Settings,
    private val deviceId: () -> String = { "" },
) {

    // --- Auth ---

    suspend fun requestCode(email: String): ApiResult<Unit> =
        call(
            "POST", "/v1/auth/request-code",
            appJson.encodeToString(EmailBody(email)), auth = false,
        ) { }

    // Sent without a token, and the body carries the current deviceId alongside the login fields.
    suspend fun verify(
        email: String,
        code: String,
        deviceName: String,
        platform: String,
        appVersion: String,
    ): ApiResult<VerifyDto> =
        call(
            "POST", "/v1/auth/verify",
            appJson.encodeToString(
                VerifyBody.serializer(),
                VerifyBody(email, code, deviceName, platform, appVersion, deviceId()),
            ),
            auth = false,
        ) { appJson.decodeFromString(VerifyDto.serializer(), it) }

    suspend fun me(): ApiResult<MeDto> {
        val id = deviceId()
        // A blank id drops the query entirely; for example id "abc" gives "/v1/me?deviceId=abc".
        val path = if (id.isBlank()) "/v1/me" else "/v1/me?deviceId=$id"
        return call("GET", path, null) { appJson.decodeFromString(MeDto.serializer(), it) }
    }

    // Sends an empty JSON object as the body rather than no body.
    suspend fun logout(): ApiResult<Unit> =
        call("POST", "/v1/auth/logout", "{}") { }

    suspend fun deleteAccount(): ApiResult<Unit> =
        call("DELETE", "/v1/account", null) { }

    // --- Analysis ---

    /**
     * Starts an analysis from a prepared [PipelineBody], stamped with this
     * device's id.
     */
    suspend fun startPipeline(body: PipelineBody): ApiResult<AnalysisDto> =
        call(
            "POST", "/v1/analyses",
            appJson.encodeToString(PipelineBody.serializer(), body.copy(deviceId = deviceId())),
            auth = true, timeoutMs = ANALYSIS_TIMEOUT_MS,
        ) { appJson.decodeFromString(AnalysisDto.serializer(), it) }

    /**
     * Cheap reachability probe without authentication; only an HTTP 2xx
     * counts as reachable.
     */
    suspend fun health(): ApiResult<Unit> =
        call("GET", "/v1/health", null, auth = false, timeoutMs = 8_000) { }

    // Same endpoint as startPipeline, but the body is built here from raw text plus a
    // caller-chosen requestId.
    suspend fun startAnalysis(requestId: String, text: String, sourceLabel: String): ApiResult<AnalysisDto> =
        call(
            "POST", "/v1/analyses",
            appJson.encodeToString(AnalysisBody.serializer(), AnalysisBody(requestId, text, sourceLabel, deviceId())),
            auth = true, timeoutMs = ANALYSIS_TIMEOUT_MS,
        ) { appJson.decodeFromString(AnalysisDto.serializer(), it) }

    suspend fun getAnalysis(requestId: String): ApiResult<AnalysisDto> =
        call("GET", "/v1/analyses/$requestId", null, auth = true, timeoutMs = POLL_TIMEOUT_MS) {
            appJson.decodeFromString(AnalysisDto.serializer(), it)
        }

    // parse runs only on 2xx bodies; any exception it throws is turned into an Err.
    private suspend fun <T> call(
        method: String, path: String, body: String?,
        auth: Boolean = true, timeoutMs: Int = REQUEST_TIMEOUT_MS,
        parse: (String) -> T,
    ): ApiResult<T> {
        val s = settings()
        val url = s.serverUrl.trimEnd('/') + path
        val res = try {
            // An empty stored token becomes null, so the transport receives no token even when
            // auth is true.
            http.send(method, url, body, if (auth) s.token.ifEmpty { null } else null, timeoutMs)
        } catch (e: Exception) {
            // Status 0 distinguishes transport failures, such as timeouts or unreachable hosts,
            // from real HTTP statuses.
            return ApiResult.Err(
                0, "network",
                "Нет связи с сервером. Проверьте интернет. Если включён VPN — добавьте api.service.example в исключения.",
            )
        }
        // For example, a 404 with a non-JSON body yields code "http_404" and message "Ошибка
        // сервера (404).".
        if (res.code !in 200..299) {
            val (errCode, errMsg) = parseError(res.body)
            return ApiResult.Err(res.code, errCode ?: "http_${res.code}", errMsg ?: defaultMessage(res.code))
        }
        return try {
            ApiResult.Ok(parse(res.body))
        } catch (e: Exception) {
            // The successful status is kept, so callers can tell a bad payload from an HTTP error.
            ApiResult.Err(res.code, "bad_response", "Сервер вернул непонятный ответ.")
        }
    }

    // Pull {"error":{"code","message"}} out of a failure body if present.
    private fun parseError(body: String): Pair<String?, String?> = try {
        // A missing or non-object "error" gives null to null; a non-JSON body throws and is caught
        // below.
        val err = appJson.parseToJsonElement(body).jsonObject["error"] as? JsonObject
        err?.get("code")?.jsonPrimitive?.content to err?.get("message")?.jsonPrimitive?.content
    } catch (e: Exception) {
        null to null
    }

    // Friendly defaults keyed off status when the body has no message.
    private fun defaultMessage(code: Int): String = when (code) {
        401 -> "Сеанс завершён. Войдите заново."
        402 -> "Подписка не оплачена."
        403 -> "Доступ к анализу закрыт."
        429 -> "Лимит анализов исчерпан."
        410 -> "Результат больше не хранится на сервере."
        in 500..599 -> "Сервер временно недоступен. Попробуйте позже."
        else -> "Ошибка сервера ($code)."
    }

    private companion object {
        const val REQUEST_TIMEOUT_MS = 30_000
        // Timeout for fetching an existing analysis.
        const val POLL_TIMEOUT_MS = 60_000
        // Starting an analysis waits for the server to answer.
        const val ANALYSIS_TIMEOUT_MS = 150_000
    }
}
