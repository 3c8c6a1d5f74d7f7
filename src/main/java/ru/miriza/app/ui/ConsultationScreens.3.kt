package ru.miriza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.core.Consultation
import ru.miriza.app.core.Patient

// Consultation detail screen content.

@Composable
private fun ColumnScope.ConsultationBody(
    patient: Patient?, graph: AppGraph, c: Consultation, colors: IosColors,
    declined: Boolean, recording: Boolean, cid: String,
    text: MutableState<String>, textDraft: MutableState<String?>, confirmDelete: MutableState<Boolean>,
) {
    // Falls back to a generic title when no patient is linked.
    IosText(
        patient?.fullName ?: "Консультация",
        Ios.largeTitle.copy(fontSize = 28.sp),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp),
        maxLines = 2,
    )
    IosText(
        "${graph.platform.formatDateTime(c.createdAt)}" +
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
        // Stays enabled during an active recording even when declined, so the running recording
        // can still be reopened.
        IosButton(
            if (recording) "● Идёт запись" else "Записать",
            modifier = Modifier.weight(1f),
            tint = colors.red,
            enabled = !declined || recording,
        ) {
            // Consent is asked only before a new recording starts; an active recording goes
            // straight to its view.
            if (c.consent == null && !recording) graph.nav.go(Screen.ConsentAsk(cid, mode = "record"))
            else graph.nav.go(Screen.RecordingView(cid))
        }
        IosTintedButton(
            "Анализ ИИ",
            modifier = Modifier.weight(1f),
            isEnabled = text.value.isBlank().not() && !recording && !declined,
        ) {
            // Stores the current text before leaving, so the consent or review screen gets the
            // latest edits.
            graph.repo.setText(cid, text.value)
            if (c.consent == null) graph.nav.go(Screen.ConsentAsk(cid, mode = "review"))
            else graph.nav.go(Screen.Review(cid))
        }
    }
    // Recording was declined for this consultation: offer to ask for consent again
    if (declined) {
        IosSection(footer = "Запись и ИИ-анализ для этой консультации отключены. Текст можно вести вручную.") {
            IosRow("Пациент отказался от записи", showChevron = false, valueColor = colors.red)
            IosDivider()
            IosRow(
                "Пациент передумал",
                valueColor = colors.accent,
                onClick = { graph.nav.go(Screen.ConsentAsk(cid, mode = "record")) },
            )
        }
    }

    if (c.analyses.isNotEmpty()) {
        IosSection("ИИ-анализы") {
            // Newest analysis first.
            IosRows(c.analyses.sortedByDescending { it.createdAt }) { a ->
                AnalysisRow(graph, cid, colors, a)
            }
        }
    }

    IosSection(
        "Текст консультации",
        "Текст можно править или вставить готовый (например, из другой программы). Изменения сохраняются автоматически.",
    ) {
        IosTextField(
            textDraft,
            placeholder = "Текст консультации появится здесь после расшифровки записи.",
            managed = true,
            maxLines = 12,
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 160.dp),
        )
    }

    IosSection {
        IosRow(
            "Удалить консультацию",
            showChevron = false, valueColor = colors.red,
            onClick = remember { { confirmDelete.value = true } },
        )
    }
    VSpace(32)
}
