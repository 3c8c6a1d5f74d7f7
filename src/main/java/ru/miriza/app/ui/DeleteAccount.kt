/*
 * Deletes the signed-in account on the server and reflects the outcome locally.
 */
package ru.miriza.app.ui

import androidx.compose.runtime.MutableState
import ru.miriza.app.AppGraph
import ru.miriza.app.api.ApiResult

internal suspend fun deleteAccount(graph: AppGraph, accountError: MutableState<String?>) {
    // Success blanks both token and email; failure keeps stored settings and shows the server
    // message.
    when (val result = graph.api.deleteAccount()) {
        is ApiResult.Ok ->
            graph.repo.updateSettings { it.copy(token = "", email = "") }
        is ApiResult.Err -> accountError.value = result.message
    }
}
