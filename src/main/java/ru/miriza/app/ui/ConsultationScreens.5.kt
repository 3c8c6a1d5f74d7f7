package ru.miriza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.miriza.app.AppGraph
import ru.miriza.app.data.timecode

// Content of the recording screen: voice orb, elapsed timer, status lines,
// the speech model download prompt and the record button.
@Composable
internal fun ColumnScope.RecordingScreenContent(
    recording: Boolean,
    busy: Boolean,
    c: IosColors,
    graph: AppGraph,
    recorderState: State<RecorderState>,
    speechModelState: State<SpeechModelState>,
    folderPath: String,
) {
    Box(
        Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        graph.platform.VoiceOrb(Modifier.fillMaxSize(), recording)
    }
    // Elapsed time is read only while recording. Otherwise the timer shows zeros even if the state
    // still holds an old value.
    IosText(
        if (recording) timecode(recorderState.value.elapsedSec) else "00:00:00",
        TextStyle(
            fontSize = 54.sp,
            fontWeight = FontWeight.Light,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
    // Order matters: speaking wins over the phase text, any recording wins over busy, and busy
    // wins over a missing model. A blank phase falls back to the default recording text.
    val hint = when {
        recording && recorderState.value.speaking -> "Слушаю…"
        recording -> recorderState.value.phase.ifBlank { "Идёт запись" }
        busy -> "Уже идёт запись другой консультации"
        !speechModelState.value.installed -> "Нужна модель распознавания"
        else -> "Готово к записи"
    }
    IosText(
        hint,
        Ios.headline.copy(textAlign = TextAlign.Center),
        color = if (recording) c.label else c.secondaryLabel,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    )
    if (recording) {
        IosText(
            "Фраз: ${recorderState.value.phrases}. " +
                "Экран можно выключить — запись продолжится.",
            Ios.footnote.copy(textAlign = TextAlign.Center),
            color = c.secondaryLabel,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
        )
    }
    // A recorder error shows in every state, including after a recording has stopped.
    recorderState.value.error?.let { error ->
        IosText(
            error,
            Ios.footnote.copy(textAlign = TextAlign.Center),
            color = c.red,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
        )
    }
    // Readiness lights show only when this screen is idle.
    if (!recording && !busy) {
        VSpace(10)
        ReadinessLights(graph, speechModelState.value.installed)
    }
    VSpace(20)
    // Without an installed model there is no record button, so a recording cannot start from this
    // screen until the download finishes.
    if (!speechModelState.value.installed) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            IosText(
                speechModelState.value.text.ifBlank {
                    "Модель распознавания GigaAM-v3 скачивается один раз и дальше работает без интернета."
                },
                Ios.footnote.copy(textAlign = TextAlign.Center),
                color = c.secondaryLabel,
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            )
            // While a download is running, the progress bar takes the button's place, so a second
            // download cannot be started from here.
            if (speechModelState.value.busy) {
                IosProgressBar(speechModelState.value.progress)
            } else {
                IosButton(
                    "Скачать модель",
                    onClick = { graph.platform.speechModel.download() },
                )
            }
        }
        VSpace(24)
    } else {
        Box(Modifier.fillMaxWidth().padding(bottom = 28.dp), contentAlignment = Alignment.Center) {
            RecordButton(recording, !busy) {
                if (recording) {
                    graph.platform.recorder.stop()
                } else {
                    // Recording starts only from the permission callback, and it goes into
                    // folderPath.
                    graph.platform.ensureMicPermission { graph.platform.recorder.start(folderPath) }
                }
            }
        }
    }
}
