/*
 * Lists each screen the Navigator can hold on its back stack; screens without parameters are
 * singletons, and the rest carry the ids they show. Data objects and classes compare by value, so
 * backTo predicates can match screens by their contents.
 */
package ru.miriza.app

/**
 * Sealed, so an exhaustive when over Screen needs a new branch for each case added here.
 */
sealed interface Screen {
    data object Login : Screen
    data class ConsentAsk(val consultationId: String, val next: String) : Screen
    data object Home : Screen
    data object PatientList : Screen
    data class PatientCard(val patientId: String) : Screen
    data class PatientEdit(val patientId: String?) : Screen
    data class ConsultationView(val consultationId: String) : Screen
    data class RecordingView(val consultationId: String) : Screen
    data class Review(val consultationId: String) : Screen
    data class AiAnalysis(val consultationId: String, val analysisId: String) : Screen
    data class Report(val consultationId: String, val analysisId: String) : Screen
    data object Calendar : Screen
    data object WeatherCity : Screen
    data object SettingsView : Screen
    data object MemoTemplates : Screen
    data class MemoTemplateEdit(val templateId: String?) : Screen
    /** Редактор текста согласия. */
    data object ConsentTextEdit : Screen
}
