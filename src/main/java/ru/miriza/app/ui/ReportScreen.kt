/*
 * Shows one analysis of one consultation, looked up by id in the collected repository data on
 * every recomposition. A missing consultation or analysis returns early with a placeholder screen.
 * Otherwise the body follows the analysis status, and the share action appears only for a finished
 * report. Deletion goes through a confirmation alert.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.miriza.app.AppGraph
import ru.miriza.app.data.AnalysisRunner
import ru.miriza.app.report.ReportCards
import ru.miriza.app.report.reportToPlainText

/**
 * Краткий отчёт ИИ по консультации: карточки готового отчёта, ожидание с повтором,
 * сообщение об ошибке; отчёт можно отправить текстом или удалить.
 */
@Composable
fun ReportScreen(g: AppGraph, consultationId: String, analysisId: String) {
    val data by g.repo.data.collectAsState()
    val consultation = data.consultations.firstOrNull { it.id == consultationId }
    if (consultation == null) {
        // Both early returns stop composition here, so nothing below runs with a null consultation
        // or analysis.
        IosScreen("Отчёт", "Назад", onBack = { g.nav.back() }, content = AnalysisScreensComposables.consultationDeletedLambda)
        return
    }
    val analysis = consultation.analyses.firstOrNull { it.id == analysisId }
    if (analysis == null) {
        IosScreen("Отчёт", "Назад", onBack = { g.nav.back() }, content = AnalysisScreensComposables.analysisDeletedLambda)
        return
    }
    // Имя подставляется вместо [ПАЦИЕНТ] и в карточках, и в отправляемом тексте.
    val patientName = data.patients.firstOrNull { it.id == consultation.patientId }?.fullName.orEmpty()
    var confirmDelete by remember { mutableStateOf(false) }
    // Only a finished report can be shared, because the trailing button is drawn only when this is
    // true.
    val done = analysis.status == AnalysisRunner.STATUS_DONE

    IosScreen(
        "Отчёт",
        "Назад",
        onBack = { g.nav.back() },
        trailing = {
            if (done) IosBarButton("Поделиться", onClick = {
                g.platform.shareText(
                    "Отчёт ${g.platform.formatDateTime(analysis.createdAt)}",
                    reportToPlainText(analysis.content, patientName),
                )
            })
        },
    ) {
        when (analysis.status) {
            AnalysisRunner.STATUS_DONE -> ReportCards(analysis.content, patientName)
            AnalysisRunner.STATUS_PENDING -> {
                // The message of the last network error stays until a poll succeeds.
                EmptyState("Отчёт готовится", analysis.errorMessage)
                // A job that ended (no network, or polling ran out) is started again by hand.
                if (!g.analyses.isRunning(analysis.id)) {
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        IosButton("Попробовать снова", onClick = { g.analyses.resumePending() })
                    }
                }
            }
            // An expired result with no stored message gets a fixed explanation instead of a blank
            // line. Any other status not named here falls to the generic error state.
            AnalysisRunner.STATUS_EXPIRED ->
                EmptyState("Отчёт не получен", analysis.errorMessage.ifBlank { "Результат больше не хранится на сервере." })
            else -> EmptyState("Ошибка", analysis.errorMessage)
        }
        IosSection {
            // The row only raises confirmDelete, and nothing is removed until the alert is
            // confirmed.
            IosRow("Удалить отчёт", labelColor = Ios.colors.red, showChevron = false, onClick = { confirmDelete = true })
        }
        VSpace(32)
    }

    if (confirmDelete) {
        // After deleteAnalysis, the collected data no longer holds this analysis, so without
        // navigating back the screen would fall to its deleted placeholder. flush runs before
        // leaving, and dismissing the alert just clears the flag.
        IosAlert(
            "Удалить отчёт?",
            "Отчёт будет удалён с телефона. Восстановить его будет нельзя.",
            "Удалить",
            onConfirm = {
                g.repo.deleteAnalysis(consultationId, analysisId)
                g.repo.flush()
                g.nav.back()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}
