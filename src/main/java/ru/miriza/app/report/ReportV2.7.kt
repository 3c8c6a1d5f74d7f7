package ru.miriza.app.report

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.miriza.app.ui.Ios

/**
 * Exact, case-sensitive match. Any other status, including an empty one, is grey.
 */
@Composable
private fun optionColor(s: String): Color = when (s) {
    "принят" -> Ios.colors.green
    "отклонён" -> Ios.colors.red
    "на рассмотрении" -> Ios.colors.orange
    else -> Ios.colors.secondaryLabel
}

@Composable
private fun planColor(s: String): Color = when (s) {
    "окончательно утверждён" -> Ios.colors.green
    "предварительно согласован" -> Ios.colors.orange
    else -> Ios.colors.secondaryLabel
}

/**
 * Step statuses use "утверждён" where plans use "окончательно утверждён"; samePlanStatus maps
 * between the two sets.
 */
@Composable
private fun stepColor(s: String): Color = when (s) {
    "утверждён" -> Ios.colors.green
    "предварительно согласован" -> Ios.colors.orange
    else -> Ios.colors.secondaryLabel
}

// «совпал ли статус пункта плана с самим планом»
private fun samePlanStatus(step: String, plan: String): Boolean = when (step) {
    "утверждён" -> plan == "окончательно утверждён"
    "предварительно согласован" -> plan == "предварительно согласован"
    "предложен" -> plan == "предложен врачом"
    else -> false
}

@Composable
private fun visitColor(s: String): Color = when {
    // Checked before VISIT_WARNINGS, so this status stays green even if the map also lists it.
    s == "запись подтверждена" -> Ios.colors.green
    // Any other status that is a key in VISIT_WARNINGS is red.
    VISIT_WARNINGS.containsKey(s) -> Ios.colors.red
    else -> Ios.colors.secondaryLabel
}

// подпись к состоянию ответа: «да» / «частично» / «нет»
private fun answeredBadge(s: String): String = when (s) {
    "да" -> "ответ дан"; "частично" -> "частично"; "нет" -> "без ответа"; else -> ""
}

/**
 * Uses the same keys as answeredBadge. An unknown value is grey here while its badge is empty.
 */
@Composable
private fun answeredColor(s: String): Color = when (s) {
    "да" -> Ios.colors.green; "частично" -> Ios.colors.orange; "нет" -> Ios.colors.red
    else -> Ios.colors.secondaryLabel
}

@Composable
private fun severityColor(s: String): Color = when (s) {
    "высокая" -> Ios.colors.red; "средняя" -> Ios.colors.orange; else -> Ios.colors.secondaryLabel
}

// текст примитива без пробелов по краям; плейсхолдер → пустая строка
private fun txt(e: JsonElement?): String = (e as? JsonPrimitive)?.content?.trim().orEmpty()
    .let { if (isPlaceholder(it)) "" else it }

/**
 * An absent key or a non-primitive value, such as an object or array, yields an empty string.
 */
private fun txt(o: JsonObject, key: String): String = txt(o[key])

// массив объектов → только непустые
private fun objects(e: JsonElement): List<JsonObject> =
    (e as? JsonArray)?.filterIsInstance<JsonObject>()?.filterNot { isEmpty(it) } ?: emptyList()

// массив {"text":"…"} → строки
private fun facts(e: JsonElement): List<String> =
    objects(e).map { txt(it, "text") }.filter { it.isNotBlank() }

// «подпись: значение», при пустом значении — пустая строка
private fun labeled(label: String, value: String): String =
    if (value.isBlank()) "" else "$label: $value"
