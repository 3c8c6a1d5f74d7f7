package ru.miriza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.anon.Anonymizer
import ru.miriza.app.core.AiLine
import ru.miriza.app.data.timecode
import ru.miriza.app.pipeline.Deidentifier
import ru.miriza.app.pipeline.TranscriptBuilder

/**
 * «Проверка текста»: транскрипт консультации в том виде, в каком он уйдёт с телефона, —
 * реплики с таймкодами, персональные данные заменены метками.
 */
@Composable
fun ReviewScreen(g: AppGraph, consultationId: String) {
    val data by g.repo.data.collectAsState()
    val c = data.consultations.firstOrNull { it.id == consultationId }
    if (c == null) {
        IosScreen("Проверка текста", "Назад", onBack = { g.nav.back() }) {
            AnalysisScreensComposables.consultationDeletedLambda(this)
        }
        return
    }
    val patient = data.patients.firstOrNull { it.id == c.patientId }
    // One de-identifier for the whole text, so a person or phone keeps one label on every line
    // and its map restores them all.
    val deid = remember(c.text, patient?.fullName) { Deidentifier.forPatient(patient?.fullName) }
    val lines = remember(deid) {
        TranscriptBuilder.fromText(c.text).map { AiLine(it.id, it.start, it.end, it.text, deid.process(it.text)) }
    }

    IosScreen("Проверка текста", "Консультация", onBack = { g.nav.back() }) {
        IosFootnote("Так текст уйдёт на сервер: имена, телефоны, даты и номера документов заменены метками. Замен: ${deid.replaced}.")
        IosSection("Текст для анализа") {
            IosRows(lines) { l ->
                IosText("${timecode(l.start)}  ${l.sent}", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
        }
        VSpace(16)
        Box(Modifier.padding(horizontal = 16.dp)) {
            IosButton("Отправить на анализ", enabled = lines.isNotEmpty(), onClick = {
                val a = g.pipeline.startConsultation(c.id, lines, deid.map)
                g.nav.replace(Screen.AiAnalysis(c.id, a.id))
            })
        }
        VSpace(10)
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The older short report: the whole text, de-identified by the simple Anonymizer.
            IosTintedButton("Краткий отчёт", enabled = lines.isNotEmpty(), onClick = {
                val a = g.analyses.start(c.id, Anonymizer.apply(c.text, patient).text, "consultation")
                g.nav.replace(Screen.Report(c.id, a.id))
            })
        }
        VSpace(32)
    }
}
