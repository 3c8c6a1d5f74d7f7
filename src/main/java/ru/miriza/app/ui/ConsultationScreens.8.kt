package ru.miriza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.miriza.app.AppGraph
import ru.miriza.app.api.ApiResult
import ru.miriza.app.api.MeDto

/**
 * Readiness lights: a 2×2 grid of pills showing microphone, network,
 * recognition and analysis-server status (green = ready, orange = check,
 * red = blocked). The checks run on first composition, whenever the
 * signed-in state changes and whenever the tap counter is bumped.
 *
 * Two Rows with weight(1f) halves keep a fixed 2×2 grid.
 */
@Composable
private fun ReadinessLights(graph: AppGraph, modelInstalled: Boolean) {
    val settings by graph.repo.settings.collectAsState()
    var tapCount by remember { mutableStateOf(0) }
    var mic by remember { mutableStateOf<String?>(null) }
    var server by remember { mutableStateOf<Boolean?>(null) }
    var me by remember { mutableStateOf<MeDto?>(null) }
    val colors = Ios.colors

    // Changing either key cancels the running check and starts a new one. Resetting both to null
    // first shows "проверка…" until the new results arrive.
    LaunchedEffect(tapCount, settings.signedIn) {
        mic = null
        server = null
        // The platform reports the microphone status through a callback.
        mic = suspendCancellableCoroutine { cont ->
            graph.platform.checkMicrophone { status, _ -> cont.resume(status) }
        }
        // The health check starts only after the microphone callback has resumed, so the network
        // light waits on the microphone check.
        server = graph.api.health() is ApiResult.Ok
        if (server == true && settings.signedIn) {
            me = (graph.api.me() as? ApiResult.Ok)?.value
        }
        // Server down or signed out: no account data.
        else me = null
    }

    val micLight = when (mic) {
        "ok" -> Light("Микрофон", "есть сигнал", colors.green)
        "silent" -> Light("Микрофон", "тишина — проверьте", colors.orange)
        "denied" -> Light("Микрофон", "нет доступа", colors.red)
        "undetermined" -> Light("Микрофон", "нажмите, чтобы разрешить", colors.orange)
        // Null means a check is in progress. Any unrecognised status falls to the else branch.
        null -> Light("Микрофон", "проверка…", colors.tertiaryLabel)
        else -> Light("Микрофон", "не проверен", colors.tertiaryLabel)
    }

    val netLight = when (server) {
        true -> Light("Интернет", "есть связь", colors.green)
        false -> Light("Интернет", "нет связи (VPN?)", colors.red)
        null -> Light("Интернет", "проверка…", colors.tertiaryLabel)
    }

    // Recognition depends only on whether the model is installed, not on the network.
    val recLight = if (modelInstalled) {
        Light("Распознавание", "модель на телефоне", colors.green)
    } else {
        Light("Распознавание", "нет модели", colors.red)
    }

    // Order matters: server reachability is decided before sign-in, and sign-in before account
    // data.
    val analyzeLight = when {
        server == null ->
            Light("Сервер анализа", "проверка…", colors.tertiaryLabel)
        server == false ->
            Light("Сервер анализа", "недоступен", colors.red)
        !settings.signedIn ->
            Light("Сервер анализа", "войдите в аккаунт", colors.orange)
        // Server is up and signed in, but me() gave no Ok result or has not finished yet.
        // Reachability alone still counts as green.
        me == null ->
            Light("Сервер анализа", "доступен", colors.green)
        else -> if (me!!.canAnalyze) {
            Light("Сервер анализа", "анализ доступен", colors.green)
        } else {
            Light("Сервер анализа", "анализ недоступен", colors.orange)
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LightPill(micLight, Modifier.weight(1f)) {
                // Permission not yet asked: request it, and re-run the checks only once the
                // platform answers. Other taps just re-run the checks.
                if (mic == "undetermined") {
                    graph.platform.requestMicrophone { tapCount++ }
                } else {
                    tapCount++
                }
            }
            LightPill(netLight, Modifier.weight(1f)) { tapCount++ }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LightPill(recLight, Modifier.weight(1f)) { tapCount++ }
            LightPill(analyzeLight, Modifier.weight(1f)) { tapCount++ }
        }
    }
}
