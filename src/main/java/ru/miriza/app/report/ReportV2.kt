package ru.miriza.app.report

import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * This status wording appears in neither VISIT_WARNINGS nor VISIT_SHORT, so a lookup with it
 * returns null from both maps. The keys in those maps must match the report's wording exactly.
 */
private val VISIT_NOT_DISCUSSED = "следующий приём не обсуждался"

// Section order of a version-2 report; `anamnesis_gaps` is not part of it.
private val V2_ORDER = listOf(
    "summary", "clinical_picture", "objective_findings", "treatment_options", "treatment_plan",
    "recommendations", "outcomes", "patient_questions", "risk_flags", "consultation_quality",
)

/** Section headings of a version-2 report, by section key. */
private val V2_TITLES = mapOf(
    "summary" to "Кратко",
    "clinical_picture" to "Общая клиническая картина",
    "objective_findings" to "Объективные данные",
    "treatment_options" to "Варианты лечения",
    "treatment_plan" to "Предварительный план лечения",
    "recommendations" to "Рекомендации",
    "outcomes" to "Итоги и договорённости",
    "patient_questions" to "Вопросы пациента",
    "risk_flags" to "Сигналы риска",
    "consultation_quality" to "Качество консультации",
    "anamnesis_gaps" to "Что врач не уточнил",
)

// Next-visit status as worded in the report -> warning text.
private val VISIT_WARNINGS = mapOf(
    "дата согласована, запись требует подтверждения" to "Запись не подтверждена",
    "повторный приём необходим, дата не назначена" to "Не записан на повторный приём",
    "пациент сам свяжется с клиникой" to "Не записан на повторный приём",
    "сначала обследование" to "Не записан на повторный приём",
)

// Next-visit status as worded in the report -> short label.
private val VISIT_SHORT = mapOf(
    "запись подтверждена" to "записан",
    "дата согласована, запись требует подтверждения" to "не подтверждено",
    "повторный приём необходим, дата не назначена" to "дата не назначена",
    "пациент сам свяжется с клиникой" to "пациент свяжется сам",
    "сначала обследование" to "после обследования",
    "следующий приём не нужен" to "не нужен",
)

/**
 * Keeps every other property of cardText and overrides only size and spacing. A 19sp line height
 * on 14sp text spaces lines at about 1.36 times the font size.
 */
private val NoteText = cardText.copy(fontSize = 14.sp, lineHeight = 19.sp)

/** A report is version 2 when it has a "clinical_picture" or an "outcomes" key. */
fun isV2(root: JsonObject): Boolean = root.containsKey("clinical_picture") || root.containsKey("outcomes")
