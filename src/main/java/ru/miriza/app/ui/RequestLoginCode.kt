/*
 * Requests a login code for the entered email and updates form state from the reply.
 */
package ru.miriza.app.ui

import androidx.compose.runtime.MutableState
import ru.miriza.app.AppGraph
import ru.miriza.app.api.ApiResult

internal suspend fun requestLoginCode(
    graph: AppGraph,
    email: MutableState<String>,
    codeSent: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    when (val result = graph.api.requestCode(email.value)) {
        is ApiResult.Ok -> codeSent.value = true
        is ApiResult.Err -> message.value = result.message
    }
    // Busy is cleared on both outcomes so the form can be used again.
    busy.value = false
}
