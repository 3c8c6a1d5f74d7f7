/*
 * Root composable that shows the screen the navigator currently points to, inside the theme and
 * one shared background with safe-area padding. AnimatedContent is keyed on the stack depth paired
 * with the current screen, and comparing the old and new depth decides whether the slide runs as a
 * push or a pop. Each Screen variant is then mapped to its composable, which receives the same
 * AppGraph plus any ids the variant carries.
 */
package ru.miriza.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.miriza.app.ui.AiAnalysisScreen
import ru.miriza.app.ui.CalendarScreen
import ru.miriza.app.ui.ConsentScreen
import ru.miriza.app.ui.ConsentTextScreen
import ru.miriza.app.ui.ConsultationScreen
import ru.miriza.app.ui.HomeScreen
import ru.miriza.app.ui.Ios
import ru.miriza.app.ui.LoginScreen
import ru.miriza.app.ui.MemoTemplateEditScreen
import ru.miriza.app.ui.MemoTemplatesScreen
import ru.miriza.app.ui.PatientCardScreen
import ru.miriza.app.ui.PatientEditScreen
import ru.miriza.app.ui.PatientListScreen
import ru.miriza.app.ui.RecordingScreen
import ru.miriza.app.ui.ReportScreen
import ru.miriza.app.ui.ReviewScreen
import ru.miriza.app.ui.SettingsScreen
import ru.miriza.app.ui.TrueVoiceTheme
import ru.miriza.app.ui.WeatherCityScreen

@Composable
fun App(g: AppGraph) {
    TrueVoiceTheme {
        // Один фон + safe-area на корне.
        Box(Modifier.fillMaxSize().background(Ios.colors.background).safeDrawingPadding()) {
            // Pairing depth with the screen means a change in depth alone still counts as a new
            // state, so pushing a screen equal to the current one animates too; a replace at equal
            // depth uses the forward slide because the test is >=.
            AnimatedContent(
                // Ключ: глубина стека и текущий экран; направление анимации — по глубине
                targetState = g.nav.stack.size to g.nav.current,
                transitionSpec = {
                    if (targetState.first >= initialState.first) {
                        // Forward: the new screen enters from a full width to the right while the
                        // old one moves a third of its width left, e.g. at 390 px wide it ends at
                        // -130.
                        slideInHorizontally(tween(320)) { it } togetherWith
                            slideOutHorizontally(tween(320)) { -it / 3 }
                    } else {
                        // Back: the revealed screen returns from a third of its width on the left
                        // and the leaving one exits a full width to the right.
                        slideInHorizontally(tween(320)) { -it / 3 } togetherWith
                            slideOutHorizontally(tween(320)) { it }
                    }
                },
                label = "nav",
            ) { (_, screen) ->
                when (screen) {
                    Screen.Home -> HomeScreen(g)
                    Screen.Calendar -> CalendarScreen(g)
                    Screen.WeatherCity -> WeatherCityScreen(g)
                    Screen.PatientList -> PatientListScreen(g)
                    is Screen.PatientCard -> PatientCardScreen(g, screen.patientId)
                    is Screen.PatientEdit -> PatientEditScreen(g, screen.patientId)
                    is Screen.ConsultationView -> ConsultationScreen(g, screen.consultationId)
                    is Screen.RecordingView -> RecordingScreen(g, screen.consultationId)
                    is Screen.Review -> ReviewScreen(g, screen.consultationId)
                    is Screen.Report -> ReportScreen(g, screen.consultationId, screen.analysisId)
                    is Screen.ConsentAsk -> ConsentScreen(g, screen.consultationId, screen.next)
                    is Screen.AiAnalysis -> AiAnalysisScreen(g, screen.consultationId, screen.analysisId)
                    Screen.MemoTemplates -> MemoTemplatesScreen(g)
                    is Screen.MemoTemplateEdit -> MemoTemplateEditScreen(g, screen.templateId)
                    Screen.ConsentTextEdit -> ConsentTextScreen(g)
                    Screen.SettingsView -> SettingsScreen(g)
                    Screen.Login -> LoginScreen(g)
                }
            }
        }
    }
}
