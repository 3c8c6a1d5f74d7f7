package ru.miriza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.miriza.app.AppGraph
import ru.miriza.app.Screen
import ru.miriza.app.core.ClinicDefaults
import ru.miriza.app.core.Consent

// Consent screen: the patient reads the consent text and either agrees or refuses.
// The answer is stored together with the version of the consent text.
@Composable
fun ConsentScreen(graph: AppGraph, consultationId: String, next: String) {
    val settings by graph.repo.settings.collectAsState()
    val colors = Ios.colors
    // The version is derived from the text shown right now, so each stored answer matches the
    // exact wording the patient saw.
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
            // Replacing this screen keeps Back from returning to it. Only "review" leads to
            // Review; any other value of next opens RecordingView.
            IosButton("Пациент согласен", onClick = {
                graph.repo.setConsent(consultationId, Consent(version, true, graph.platform.nowMillis()))
                graph.repo.flush()
                graph.nav.replace(if (next == "review") Screen.Review(consultationId) else Screen.RecordingView(consultationId))
            })
            // A refusal is still stored and flushed, with false, before going back instead of
            // forward.
            IosTintedButton("Пациент отказался", color = colors.red, onClick = {
                graph.repo.setConsent(consultationId, Consent(version, false, graph.platform.nowMillis()))
                graph.repo.flush()
                graph.nav.back()
            })
        }
        VSpace(32)
    }
}
