package ru.miriza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.miriza.app.AppGraph

@Composable
fun ConsultationScreen(graph: AppGraph, consultationId: String) {
    val data by graph.repo.data.collectAsState()
    val recState by graph.platform.recorder.state.collectAsState()
    val consultation = data.consultations.firstOrNull { it.id == consultationId }
    if (consultation == null) { IosScreen("Консультация", "Назад", onBack = { graph.nav.back() }) { IosGroupLabel("Запись не найдена", first = true) } ; return }
    val patient = data.patients.firstOrNull { it.id == consultation.patientId }

    // Keyed on consultationId, so switching consultations resets the editor, but repository
    // updates to the same consultation do not.
    val text = remember(consultationId) { mutableStateOf(consultation.text) }
    var confirmDelete by remember { mutableStateOf(false) }
    var outcomeOpen by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current

    val rec = recState
    // The recognition hint shows only while the recorder is active for this consultation.
    val isRecordingThis = rec.active && rec.consultationId == consultationId
    val colors = Ios.colors

    // Consent gate
    val consent = consultation.consent
    // With no consent record, playback is not gated. Only a record that is present and not
    // accepted counts as pending.
    val pendingConsent = consent != null && !consent.accepted

    // Pull external text changes into the editor as they arrive.
    LaunchedEffect(consultation.text) {
        // Only adopt repository text that extends what is already typed, ignoring trailing spaces,
        // so dictation appends flow in without overwriting a divergent user edit. Example: editor
        // "Жалобы " and repo "Жалобы на боль" gives an update, while editor "Жалоба" is kept.
        if (consultation.text != text.value && consultation.text.startsWith(text.value.trimEnd())) text.value = consultation.text
    }
    // Debounce save on edit.
    LaunchedEffect(text.value) {
        // Each keystroke restarts this effect and cancels the pending delay, so the save runs 600
        // ms after the last edit. The equality check skips writing back text that was just pulled
        // in from the repository.
        if (text.value != consultation.text) { delay(600); graph.repo.setText(consultationId, text.value) }
    }

    // Back label is the patient's first name when known.
    val backLabel = patient?.fullName?.substringBefore(' ') ?: "Назад"

    IosScreen(
        "",
        backLabel,
        onBack = { graph.repo.setText(consultationId, text.value); graph.nav.back() },
        false,
        trailing = { IosNavLabel("Готово", onClick = { focus.clearFocus(); graph.repo.setText(consultationId, text.value); graph.nav.back() }) },
    ) {
        IosGroupLabel("Запись · **${patient?.fullName?.substringBefore(' ') ?: "?"}**", first = true)

        IosGroup { ConsentCallout(consultation, graph, colors) }

        // Text editor (primary, big)
        IosGroup {
            BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                textStyle = Ios.text.textSubhead.copy(color = colors.title),
                cursorBrush = SolidColor(colors.blue),
                decorationBox = { inner ->
                    if (text.value.isEmpty()) Text("Начните говорить или диктуйте…", style = Ios.text.textSubhead.copy(color = colors.caption))
                    inner()
                })
            if (isRecordingThis) Text("…распознавание идёт", color = colors.secondaryLabel, style = Ios.text.textCaption1.copy(fontStyle = androidx.compose.ui.text.font.FontStyle.Italic), modifier = Modifier.padding(16.dp))
        }

        // Audio player
        consultation.audioMeta?.let { meta -> IosGroupLabel("АУДИОЗАПИСЬ"); IosGroup { AudioPlayerRow(meta, pendingConsent, colors) } }

        // AI outcome card
        consultation.outcome?.let { oc ->
            IosGroupLabel("ПРОТОКОЛ · ${oc.createdAt}", "Черновик")
            IosGroup {
                // Matches entries like "**Препарат:** Ибупрофен 200 мг/таб — 2 раза, 400 мг". The
                // prefix is stripped, leaving "Ибупрофен 200 мг/таб — 2 раза, 400 мг".
                val medLines = Regex("""\*\*Препарат:\*\* (.+?) ([\d.,]+ \S+)/\S+ — (.+?), ([\d.,]+ \S+)""")
                    .findAll(oc.text).map { it.value.removePrefix("**Препарат:**").trim() }.toList()
                Column(Modifier.padding(16.dp)) {
                    Text(oc.text, style = Ios.text.textFootnote.copy(color = colors.label))
                    if (medLines.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text("Препараты", style = Ios.text.textFootnote.copy(color = colors.label))
                        Spacer(Modifier.height(6.dp))
                        for (l in medLines) Text("  $l", style = Ios.text.textFootnote.copy(color = colors.label))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Shows the caveat when present, otherwise honestModel.
                    consultation.speech?.let { sp -> Text(sp.caveat ?: sp.honestModel, style = Ios.text.textCaption2); Spacer(Modifier.height(4.dp)) }
                    Text("модель: ${oc.generator.model} · черновик; возможны неточности", style = Ios.text.textCaption2)
                    Spacer(Modifier.height(12.dp))
                    InfoNote("Черновик от ИИ. Клинически значимые числа проходят программную сверку. Проверяю я. Готовый протокол попадает пациенту только после подтверждения.")
                }
            }
        }
    }
    if (confirmDelete) {
        IosAlert("Удалить консультацию?", "Текст и анализы этой консультации будут удалены без возможности восстановления.", "Удалить", onConfirm = { graph.repo.deleteConsultation(consultationId); graph.repo.flush(); graph.nav.back() }, onDismiss = { confirmDelete = false })
    }
}
