/*
 * Verifies the email and code together with device details; success stores the returned token and
 * lowercased email, resumes queued work and goes back, failure shows the error.
 */
package ru.miriza.app.ui

import androidx.compose.runtime.MutableState
import ru.miriza.app.AppGraph
import ru.miriza.app.api.ApiResult

internal suspend fun verifyLogin(
    graph: AppGraph,
    email: MutableState<String>,
    code: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val platform = graph.platform
    when (
        val result =
            graph.api.verify(
                email = email.value,
                code = code.value,
                deviceName = platform.deviceName,
                platform = platform.platformName,
                appVersion = platform.appVersion
            )
    ) {
        is ApiResult.Ok -> {
            // Settings are saved first, so queued work resumes only after the new token is stored.
            graph.repo.updateSettings {
                it.copy(
                    token = result.value.token,
                    email = email.value.lowercase()
                )
            }
            // Work queued while signed out can continue now
            graph.analyses.resumePending()
            graph.pipeline.resumePending()
            graph.nav.back()
        }
        is ApiResult.Err -> message.value = result.message
    }
    // Runs on both outcomes, clearing busy even after navigating back.
    busy.value = false
}
