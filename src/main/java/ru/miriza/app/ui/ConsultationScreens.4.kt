package ru.miriza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.core.Analysis

// One row of the consultation's analyses list: date, optional subtitle and a status badge.
@Composable
private fun ConsultationAnalysisRow(g: AppGraph, consultationId: String, colors: IosColors, a: Analysis) {
    val latest = a.pipeline?.latest
    val date = g.platform.formatDateTime(a.createdAt)
    // Only consultation analyses get a subtitle. Other kinds show the date alone.
    val subtitle = if (a.kind == "consultation") "Протокол, проверка, коммуникация, памятка" else null
    IosRow(
        date,
        subtitle,
        trailing = {
            if (a.status == "done" && latest != null) {
                // The done-with-pipeline branch must come before the plain "done" check; otherwise
                // finished analyses would never show their approved or draft state.
                val (label, color) = if (latest.approved) {
                    "утверждён" to colors.green
                } else {
                    "черновик" to colors.orange
                }
                IosBadge(label, color)
            } else if (a.status == "done") {
                IosBadge("готов", colors.green)
            } else if (a.status == "pending") {
                IosBadge("готовится", colors.orange)
            } else if (a.status == "expired") {
                IosBadge("не получен", colors.secondaryLabel)
            } else {
                IosBadge("ошибка", colors.red)
            }
        }
    ) {
        // Consultation analyses open the AI view, everything else opens the report.
        if (a.kind == "consultation") {
            g.nav.go(Screen.AiAnalysis(consultationId, a.id))
        } else {
            g.nav.go(Screen.Report(consultationId, a.id))
        }
    }
}

// Editable transcript section; shows a hint while the text is empty.
@Composable
private fun ColumnScope.ConsultationTextSection(
    colors: IosColors,
    text: MutableState<String>,
    focused: MutableState<Boolean>
) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // The hint is drawn before the text field in the same Box, so the field paints over it.
        // The hint disappears as soon as any character is entered.
        if (text.value.isEmpty()) {
            IosText(
                "Нажмите «Записать» — распознанные фразы появятся здесь. Готовый текст можно вставить: нажмите сюда и удерживайте.",
                color = colors.tertiaryLabel
            )
        }
        // Focus changes are written back to the caller's state so it can react while the
        // transcript is being edited.
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 216.dp)
                .onFocusChanged { focused.value = it.isFocused },
            textStyle = Ios.body.copy(color = colors.label, lineHeight = 24.sp),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            cursorBrush = SolidColor(colors.accent)
        )
    }
}

@Composable
fun RecordingScreen(g: AppGraph, consultationId: String) {
    val recorderState = g.platform.recorder.state.collectAsState()
    val speechState = g.platform.speechModel.state.collectAsState()
    // Recording belongs to this consultation, or to another one.
    val recordingHere = recorderState.value.active && recorderState.value.consultationId == consultationId
    // When the recorder is inactive, both flags are false. They can never both be true.
    val recordingElsewhere = recorderState.value.active && recorderState.value.consultationId != consultationId
    val colors = Ios.colors
    // Keyed on Unit, so the speech model refreshes once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        g.platform.speechModel.refresh()
    }
    IosScreen("Запись", "Текст", { g.nav.back() }, false, scrollable = false) {
        RecordingScreenContent(
            recordingHere,
            recordingElsewhere,
            colors,
            g,
            recorderState,
            speechState,
            consultationId
        )
    }
}
