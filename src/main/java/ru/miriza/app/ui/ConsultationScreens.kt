/*
 * Compose screens for one consultation: its detail page with the editable transcript, the
 * recording page, the patient consent page and the readiness lights shown before recording. Each
 * screen collects repository and platform state flows and reads them during composition. User
 * actions go to the repository, the recorder, the API or the navigator held by the shared graph.
 * The detail screen keeps a local copy of the text, pulls in text that grows from outside and
 * saves edits after a pause. Consent is stored on the consultation and gates recording and AI
 * analysis: a missing record routes through the consent screen, and a refusal disables both.
 */
package ru.miriza.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.api.ApiResult
import ru.miriza.app.api.MeDto
import ru.miriza.app.core.Analysis
import ru.miriza.app.core.ClinicDefaults
import ru.miriza.app.core.Consent
import ru.miriza.app.core.Consultation
import ru.miriza.app.core.Patient
import ru.miriza.app.core.RecorderState
import ru.miriza.app.core.SpeechModelState
import ru.miriza.app.data.timecode

/**
 * Shows the consultation detail page, or a placeholder page when the id is no longer in the
 * repository, for example right after deletion. The editor works on local state seeded from the
 * stored text. The two effects below reconcile stored and local text in both directions, and the
 * editor's focus decides which action the top bar shows.
 */
@Composable
fun ConsultationScreen(graph: AppGraph, consultationId: String) {
    val data by graph.repo.data.collectAsState()
    val recState by graph.platform.recorder.state.collectAsState()
    val consultation = data.consultations.firstOrNull { it.id == consultationId }
    // Returning early here skips every remember and effect below, so a vanished consultation never
    // reaches the save effect or the action bar.
    if (consultation == null) { IosScreen("Консультация", "Назад", onBack = { graph.nav.back() }, content = ConsultationScreensComposables.consultationDeletedLambda) ; return }
    val patient = data.patients.firstOrNull { it.id == consultation.patientId }

    // Keyed on the id, so the local copy is seeded once per consultation and is not reset when the
    // stored text changes; later stored changes arrive only through the pull effect below.
    val text = remember(consultationId) { mutableStateOf(consultation.text) }
    // Written by the text field's focus listener in the text section, not by this screen; it
    // switches the top bar between the done and share actions.
    val editing = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current

    val rec = recState
    // Recording counts only while the recorder is active for this consultation.
    val isRecordingThis = rec.active && rec.consultationId == consultationId
    val colors = Ios.colors

    // Consent gate
    val consent = consultation.consent
    // With no consent record, recording is not gated. Only a record that is present and not
    // accepted counts as declined.
    val declined = consent != null && !consent.accepted

    // Pull external text changes into the editor as they arrive.
    LaunchedEffect(consultation.text) {
        // The stored text replaces the editor only when it extends what the editor holds, ignoring
        // trailing whitespace. Example: editor "Pain " and stored "Pain in knee" give
        // startsWith("Pain") true, so the editor takes the stored text; an editor changed to
        // "Ache" is kept. An empty editor matches any stored text.
        if (consultation.text != text.value && consultation.text.startsWith(text.value.trimEnd())) text.value = consultation.text
    }
    // Debounce save on edit.
    LaunchedEffect(text.value) {
        // Each change of text.value restarts this effect and cancels the pending delay, so the
        // save runs only 600 ms after the last keystroke. Text that already equals the stored text
        // is not saved, so text pulled in by the effect above does not trigger a save.
        if (text.value != consultation.text) { delay(600); graph.repo.setText(consultationId, text.value) }
    }

    // Back label is the patient's first name when known.
    val backLabel = patient?.fullName?.substringBefore(' ') ?: "Назад"

    // Back saves the editor text at once. Leaving the screen cancels a pending debounced save, so
    // without this the edits from the last 600 ms would not reach the repository.
    IosScreen(
        "",
        backLabel,
        onBack = { graph.repo.setText(consultationId, text.value); graph.nav.back() },
        false,
        trailing = { ConsultationScreenActions(graph, consultationId, consultation, text, editing, focus) },
    ) {
        ConsultationBody(patient, graph, consultation, colors, declined, isRecordingThis, consultationId, text, editing, confirmDelete)
    }
    // The delete row only raises this flag; deletion happens on confirm, and dismissing clears the
    // flag.
    if (confirmDelete.value) {
        // The repository is flushed after deleting and before navigating back.
        IosAlert("Удалить консультацию?", "Текст и анализы этой консультации будут удалены без возможности восстановления.", "Удалить", onConfirm = { graph.repo.deleteConsultation(consultationId); graph.repo.flush(); graph.nav.back() }, onDismiss = { confirmDelete.value = false })
    }
}

/** Whether the consultation text is being edited (its field has focus). */
private fun isEditing(editingState: MutableState<Boolean>) = editingState.value

/** The consultation text as it stands in the editor. */
private fun consultationText(textState: MutableState<String>) = textState.value

// Top-bar actions of the consultation screen: save while editing, otherwise share the text.
@Composable
private fun RowScope.ConsultationScreenActions(
    graph: AppGraph,
    consultationId: String,
    consultation: Consultation,
    textState: MutableState<String>,
    editingState: MutableState<Boolean>,
    focusManager: FocusManager
) {
    // Editing means the text field has focus. Done saves immediately and clears focus, and the
    // focus listener then sets editing to false, so the share action returns.
    if (isEditing(editingState)) {
        // The click lambda is remembered per key set and reads the text through the MutableState
        // at click time, so it saves the current text, not the text at composition.
        IosBarButton(
            text = "Готово",
            prominent = true,
            onClick = remember(graph, consultationId, textState, focusManager) {
                {
                    graph.repo.setText(consultationId, consultationText(textState))
                    focusManager.clearFocus()
                }
            }
        )
    } else {
        // Share is disabled for blank text; the check runs at composition, so it follows every
        // change of the text.
        IosBarButton(
            text = "Поделиться",
            enabled = consultationText(textState).isNotBlank(),
            onClick = remember(graph, consultation, textState) {
                {
                    // The subject uses the consultation's creation time, so every share of one
                    // consultation gets the same subject. The body is read from the state at tap
                    // time.
                    graph.platform.shareText(
                        subject = "Консультация ${graph.platform.formatDateTime(consultation.createdAt)}",
                        text = consultationText(textState)
                    )
                }
            }
        )
    }
}

// Consultation detail screen content.

@Composable
private fun ColumnScope.ConsultationBody(
    patient: Patient?, graph: AppGraph, c: Consultation, colors: IosColors,
    declined: Boolean, recording: Boolean, cid: String,
    text: MutableState<String>, focused: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
) {
    // The title falls back to a generic label when the patient record is missing, and wraps to at
    // most two lines.
    IosText(
        patient?.fullName ?: "Консультация",
        Ios.largeTitle.copy(fontSize = 28.sp),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp),
        maxLines = 2,
    )
    // The subtitle is the creation time, plus a recording count only when there are recordings.
    // For example, three recordings append " · записей: 3".
    IosText(
        graph.platform.formatDateTime(c.createdAt) +
            (if (c.recordings.isNotEmpty()) " · записей: ${c.recordings.size}" else ""),
        Ios.subhead,
        color = colors.secondaryLabel,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
    VSpace(16)

    // Record / AI analysis action buttons
    Row(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Enabled unless consent was declined. While this consultation is recording it stays
        // enabled, so the live recording can still be opened after a refusal.
        IosButton(
            if (recording) "● Идёт запись" else "Записать",
            modifier = Modifier.weight(1f),
            tint = colors.red,
            enabled = !declined || recording,
        ) {
            // Without a consent record the consent screen comes first and then continues to
            // recording. A declined record cannot reach this branch while idle, because the button
            // is disabled.
            if (c.consent == null && !recording) graph.nav.go(Screen.ConsentAsk(cid, next = "record"))
            else graph.nav.go(Screen.RecordingView(cid))
        }
        // Analysis needs non-blank text, no recording running for this consultation and no
        // declined consent.
        IosTintedButton(
            "Анализ ИИ",
            modifier = Modifier.weight(1f),
            enabled = text.value.isBlank().not() && !recording && !declined,
        ) {
            // Saves the editor text at once, so the next screen sees the latest text without
            // waiting for the debounce.
            graph.repo.setText(cid, text.value)
            if (c.consent == null) graph.nav.go(Screen.ConsentAsk(cid, next = "review"))
            else graph.nav.go(Screen.Review(cid))
        }
    }
    // Recording was declined for this consultation: offer to ask for consent again
    if (declined) {
        // Shown only for a declined consent. Asking again reopens the consent screen, which on
        // agreement replaces itself with the recording view.
        IosSection(footer = "Запись и ИИ-анализ для этой консультации отключены. Текст можно вести вручную.") {
            IosRow("Пациент отказался от записи", showChevron = false, valueColor = colors.red)
            IosDivider()
            IosRow(
                "Пациент передумал",
                valueColor = colors.accent,
                onClick = { graph.nav.go(Screen.ConsentAsk(cid, next = "record")) },
            )
        }
    }

    if (c.analyses.isNotEmpty()) {
        IosSection("ИИ-анализы") {
            // Analyses are listed newest first by creation time.
            IosRows(c.analyses.sortedByDescending { it.createdAt }) { a ->
                ConsultationAnalysisRow(graph, cid, colors, a)
            }
        }
    }

    IosSection(
        "Текст консультации",
        "Текст можно править или вставить готовый (например, из другой программы). Изменения сохраняются автоматически.",
    ) {
        // The focused state passed here is the same state the top bar reads as editing.
        ConsultationTextSection(colors, text, focused)
    }

    IosSection {
        // Only sets the flag that shows the confirmation alert in ConsultationScreen; the lambda
        // captures nothing but the state holder, so it is remembered once.
        IosRow(
            "Удалить консультацию",
            showChevron = false, valueColor = colors.red,
            onClick = remember { { confirmDelete.value = true } },
        )
    }
    VSpace(32)
}

// One row of the consultation's analyses list: date, optional subtitle and a status badge.
@Composable
private fun ConsultationAnalysisRow(g: AppGraph, consultationId: String, colors: IosColors, a: Analysis) {
    // Null when the analysis has no pipeline or the pipeline has no latest entry; a done analysis
    // then shows the plain ready badge.
    val latest = a.pipeline?.latest
    val date = g.platform.formatDateTime(a.createdAt)
    // Only analyses of kind "consultation" get a subtitle listing their parts.
    val subtitle = if (a.kind == "consultation") "Протокол, проверка, коммуникация, памятка" else null
    IosRow(
        date,
        subtitle,
        trailing = {
            if (a.status == "done" && latest != null) {
                // A done analysis with a pipeline result is shown as approved or draft by that
                // result's approved flag.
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
                // Any status other than done, pending or expired ends here, including an unknown
                // value, and shows the error badge.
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
        // The hint is drawn first in the Box, so the text field sits over it at the same top-left
        // spot. It hides as soon as the text is not empty, even when the text is only a space.
        if (text.value.isEmpty()) {
            IosText(
                "Нажмите «Записать» — распознанные фразы появятся здесь. Готовый текст можно вставить: нажмите сюда и удерживайте.",
                color = colors.tertiaryLabel
            )
        }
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

/**
 * Recording page for one consultation. It keeps the recorder and speech model states as State
 * objects and passes them down, so the content reads current values from them. A recorder held by
 * another consultation counts as busy.
 */
@Composable
fun RecordingScreen(g: AppGraph, consultationId: String) {
    val recorderState = g.platform.recorder.state.collectAsState()
    val speechState = g.platform.speechModel.state.collectAsState()
    // Recording belongs to this consultation, or to another one.
    val recordingHere = recorderState.value.active && recorderState.value.consultationId == consultationId
    // Passed to the content as busy: the record button is disabled and no readiness lights are
    // shown.
    val recordingElsewhere = recorderState.value.active && recorderState.value.consultationId != consultationId
    val colors = Ios.colors
    // Keyed on Unit, so the speech model status is refreshed once each time the screen enters
    // composition.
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
    consultationId: String,
) {
    // weight(1f) gives the orb all the height the other items leave, so they keep their own sizes
    // below it.
    Box(
        Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        graph.platform.VoiceOrb(Modifier.fillMaxSize(), recording)
    }
    // The timer shows elapsed seconds only while this consultation is recording. Otherwise it
    // stays at zero, even while another consultation records.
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
    // The first matching case wins: speaking beats the recorder's phase text, and a blank phase
    // falls back to the generic recording label. Example: recording with speaking false and phase
    // "" shows the generic label; idle, not busy and with no model shows the model hint.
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
    // The phrase count and the note that recording goes on with the screen off are shown only
    // while recording here.
    if (recording) {
        IosText(
            "Фраз: ${recorderState.value.phrases}. " +
                "Экран можно выключить — запись продолжится.",
            Ios.footnote.copy(textAlign = TextAlign.Center),
            color = c.secondaryLabel,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
        )
    }
    // A recorder error is shown in every state of this screen, recording or not.
    recorderState.value.error?.let { error ->
        IosText(
            error,
            Ios.footnote.copy(textAlign = TextAlign.Center),
            color = c.red,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp),
        )
    }
    // Readiness lights appear only when the recorder is idle, and they run their checks when they
    // first compose.
    if (!recording && !busy) {
        VSpace(10)
        ReadinessLights(graph, speechModelState.value.installed)
    }
    VSpace(20)
    // Without an installed model the download area takes the place of the record button, so
    // recording cannot start until the model is present.
    if (!speechModelState.value.installed) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The model's own status text is shown when it is not blank, the default explanation
            // otherwise.
            IosText(
                speechModelState.value.text.ifBlank {
                    "Модель распознавания GigaAM-v3 скачивается один раз и дальше работает без интернета."
                },
                Ios.footnote.copy(textAlign = TextAlign.Center),
                color = c.secondaryLabel,
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            )
            // While the model is busy its progress replaces the download button, so a second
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
        // The button stays visible while another consultation records, but it is disabled.
        Box(Modifier.fillMaxWidth().padding(bottom = 28.dp), contentAlignment = Alignment.Center) {
            RecordButton(recording, !busy) {
                if (recording) {
                    // This branch is reached only when this consultation is recording.
                    graph.platform.recorder.stop()
                } else {
                    // Recording starts only from the permission callback, and it goes into
                    // this consultation.
                    graph.platform.ensureMicPermission { graph.platform.recorder.start(consultationId) }
                }
            }
        }
    }
}

/**
 * Record control: a fixed 78 dp ring around a red shape that morphs between a circle and a rounded
 * square.
 */
@Composable
fun RecordButton(recording: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The ring uses a translucent label colour in dark mode and the tertiary label colour otherwise.
    val colors = Ios.colors
    // Idle: 62 dp with a 31 dp corner, half the size, so the shape is a full circle. Recording: 30
    // dp with 7 dp corners, a rounded square. Size and corner both animate over 220 ms and move
    // together.
    val size by animateDpAsState(
        targetValue = if (recording) 30.dp else 62.dp,
        animationSpec = tween(220),
        label = "rec-size",
    )
    val corner by animateDpAsState(
        targetValue = if (recording) 7.dp else 31.dp,
        animationSpec = tween(220),
        label = "rec-corner",
    )
    Box(
        modifier = Modifier
            .size(78.dp)
            .border(
                width = 4.dp,
                color = if (colors.isDark) colors.label.copy(alpha = 0.85f) else colors.tertiaryLabel,
                shape = CircleShape,
            )
            .clip(CircleShape)
            .iosClickable(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(corner))
                .background(colors.red),
        )
    }
}

/**
 * Thin progress bar with a right-aligned percentage label below it.
 */
@Composable
fun IosProgressBar(progress: Float) {
    // UIProgressView: a 4pt hairline track with the percentage in footnote type.
    // A negative progress shows a fixed 15% bar without a percentage label.
    val colors = Ios.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.fill),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill takes the progress, clamped to 0..1, as its share of the track width; for
            // example 0.42 fills 42 %.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (progress < 0) 0.15f else progress.coerceIn(0f, 1f))
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.accent),
            )
        }
        if (progress >= 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted spacer pushes the label to the right edge, and the 2 dp spacer sets
                // it just inside that edge.
                Spacer(Modifier.weight(1f))
                // The percentage truncates toward zero: 0.999 shows "99 %".
                IosText("${(progress * 100).toInt()} %", Ios.footnote, colors.secondaryLabel)
                Spacer(Modifier.width(2.dp))
            }
        }
    }
}

// Consent screen: the patient reads the consent text and either agrees or refuses.
// The answer is stored together with the version of the consent text.
@Composable
fun ConsentScreen(graph: AppGraph, consultationId: String, next: String) {
    // Settings are collected, so the shown text and its version follow the current consent text.
    val settings by graph.repo.settings.collectAsState()
    val colors = Ios.colors
    // The version is computed from the same text that is displayed, and both answers below store
    // it.
    val version = ClinicDefaults.consentVersion(settings.consentText)
    IosScreen("Согласие пациента", "Назад", onBack = { graph.nav.back() }) {
        IosFootnote("Прочитайте или покажите пациенту текст и отметьте его ответ.")
        IosSection("Текст согласия") {
            IosText(
                settings.consentText,
                style = Ios.body.copy(fontSize = 24.sp),
                modifier = Modifier.padding(16.dp)
            )
        }
        VSpace(20)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Agreement is stored and flushed. The consent screen is then replaced rather than
            // covered, so back from the next screen returns to the consultation. next "review"
            // opens the review; any other value opens the recording view.
            IosButton("Пациент согласен", onClick = {
                graph.repo.setConsent(consultationId, Consent(version, true, graph.platform.nowMillis()))
                graph.repo.flush()
                graph.nav.replace(if (next == "review") Screen.Review(consultationId) else Screen.RecordingView(consultationId))
            })
            // Refusal stores a declined consent and returns. The consultation screen then disables
            // recording and analysis and offers to ask again.
            IosTintedButton("Пациент отказался", color = colors.red, onClick = {
                graph.repo.setConsent(consultationId, Consent(version, false, graph.platform.nowMillis()))
                graph.repo.flush()
                graph.nav.back()
            })
        }
        VSpace(32)
    }
}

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
    // Incremented by pill taps; as an effect key, each increment reruns every check.
    var tapCount by remember { mutableStateOf(0) }
    var mic by remember { mutableStateOf<String?>(null) }
    var server by remember { mutableStateOf<Boolean?>(null) }
    // Account data is not cleared when a run starts; it changes only when a run reaches its final
    // step.
    var me by remember { mutableStateOf<MeDto?>(null) }
    val colors = Ios.colors

    // A change of either key cancels a run still in progress and starts a new one. The microphone
    // and server values are cleared first, so their lights show the checking state until the new
    // results arrive.
    LaunchedEffect(tapCount, settings.signedIn) {
        mic = null
        server = null
        // The platform reports the microphone status through a callback.
        mic = suspendCancellableCoroutine { cont ->
            graph.platform.checkMicrophone(ReadinessLightsResumer(cont))
        }
        // Only an Ok health result counts as reachable; any other result turns both the network
        // and the analysis light red.
        server = graph.api.health() is ApiResult.Ok
        // The account is requested only when the server answered and the user is signed in. A
        // non-Ok account answer makes the safe cast yield null.
        if (server == true && settings.signedIn) {
            me = (graph.api.me() as? ApiResult.Ok)?.value
        }
        // Server down or signed out: no account data.
        else me = null
    }

    // Status strings outside the four known values show a neutral unchecked state; null means the
    // check has not finished.
    val micLight = when (mic) {
        "ok" -> Light("Микрофон", "есть сигнал", colors.green)
        "silent" -> Light("Микрофон", "тишина — проверьте", colors.orange)
        "denied" -> Light("Микрофон", "нет доступа", colors.red)
        "undetermined" -> Light("Микрофон", "нажмите, чтобы разрешить", colors.orange)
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

    // Cases are checked top to bottom. A reachable server with a signed-in user but no account
    // data, for example after a failed account request, still shows green.
    val analyzeLight = when {
        server == null ->
            Light("Сервер анализа", "проверка…", colors.tertiaryLabel)
        server == false ->
            Light("Сервер анализа", "недоступен", colors.red)
        !settings.signedIn ->
            Light("Сервер анализа", "войдите в аккаунт", colors.orange)
        me == null ->
            Light("Сервер анализа", "доступен", colors.green)
        else -> if (me!!.canAnalyze) {
            // Reached only with me non-null. Smart casts do not apply to a delegated var, so the
            // branch above unwraps it with !!.
            Light("Сервер анализа", "анализ доступен", colors.green)
        } else {
            Light("Сервер анализа", "анализ недоступен", colors.orange)
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A tap on an undetermined microphone first asks for permission and reruns the checks
            // from the permission callback. In every other state, including denied, the tap reruns
            // them at once.
            LightPill(micLight, Modifier.weight(1f)) {
                if (mic == "undetermined") {
                    graph.platform.ensureMicPermission { tapCount++ }
                } else {
                    tapCount++
                }
            }
            // The other pills rerun all checks on tap. The recognition pill itself does not
            // change, because it reflects only the installed flag.
            LightPill(netLight, Modifier.weight(1f)) { tapCount++ }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LightPill(recLight, Modifier.weight(1f)) { tapCount++ }
            LightPill(analyzeLight, Modifier.weight(1f)) { tapCount++ }
        }
    }
}

// Bumps the refresh counter; if the microphone permission is still undetermined or denied,
// it asks for it first and bumps the counter from the permission callback.
private fun checkMicrophone(
    graph: AppGraph,
    permissionStatus: MutableState<String>,
    refreshCount: MutableState<Int>,
) {
    if (permissionStatus.value != "undetermined" && permissionStatus.value != "denied") {
        refreshCount.value = refreshCount.value + 1
    } else {
        graph.platform.ensureMicPermission {
            refreshCount.value = refreshCount.value + 1
        }
    }
}

/**
 * Status pill: a coloured dot, then a title and a status, each on one line. The weighted column
 * lets the text take the remaining width.
 */
@Composable
private fun LightPill(
    light: Light,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Ios.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.cell)
            .iosClickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(light.color),
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            IosText(light.title, Ios.footnote, maxLines = 1, weight = FontWeight.SemiBold)
            IosText(light.status, Ios.caption, color = colors.secondaryLabel, maxLines = 1)
        }
    }
}
