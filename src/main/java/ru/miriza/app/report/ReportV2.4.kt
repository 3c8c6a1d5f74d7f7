package ru.miriza.app.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import ru.miriza.app.ui.IosBadge

@Composable
private fun TreatmentOption(entry: JsonObject) {
    val status = entry.txt("status")
    Item(
        title = entry.txt("option"),
        trailing = entry.txt("teeth"),
        secondary = listOf(
            if (entry.txt("proposed_by") == "пациент") "Предложил пациент" else "",
            labeled("Плюсы", entry.txt("pros")),
            labeled("Ограничения", entry.txt("limitations")),
            labeled("Стоимость", entry.txt("cost")),
            labeled("Пациент", entry.txt("patient_view")),
        ).filter { it.isNotBlank() }.joinToString("\n"),
        note = status,
        color = optionColor(status),
        multiline = true,
        emphasized = true,
    )
}

@Composable
private fun TreatmentPlan(entry: JsonObject) {
    val status = entry.txt("status")
    // A blank status or "не обсуждался" shows no badge.
    if (status.isNotBlank() && status != "не обсуждался") {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.Start) {
            IosBadge(status, planColor(status))
        }
    }
    // Steps are numbered from 1 in list order.
    objects(entry["steps"]).forEachIndexed { i, step ->
        val stepStatus = step.txt("status")
        Item(
            title = step.txt("step"),
            trailing = step.txt("teeth"),
            secondary = listOf(step.txt("timing"), step.txt("cost"))
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            // The step status is shown only when it differs from the plan status
            note = if (stepStatus.isNotBlank() && !samePlanStatus(stepStatus, status)) stepStatus else "",
            color = stepColor(stepStatus),
            index = i + 1,
        )
    }
}

@Composable
private fun Recommendations(entry: JsonObject) {
    var firstGroup = true
    listOf(
        Triple("examinations", "Дополнительные обследования", "name"),
        Triple("consultations", "Консультации специалистов", "name"),
        Triple("next_actions", "Дальнейшие действия", "name"),
    ).forEach { (field, title, titleField) ->
        val rows = objects(entry[field]).filter { it.txt(titleField).isNotBlank() }
        // A group whose rows all lack a title shows no heading at all.
        if (rows.isEmpty()) return@forEach
        SubHead(title, firstGroup)
        rows.forEach { row ->
            Item(
                title = row.txt(titleField),
                secondary = listOf(row.txt("purpose"), row.txt("conditions"))
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
            )
        }
        // The flag is cleared only after a group has actually rendered, so skipped empty groups
        // never take the first-heading styling from a later group.
        firstGroup = false
    }
    val instructions = facts(entry["patient_instructions"])
    if (instructions.isNotEmpty()) {
        // If no recommendation group rendered, this heading is the first one and gets its styling.
        SubHead("Указания пациенту", firstGroup)
        instructions.forEach { text -> Item(title = text) }
    }
}

// True when anything was agreed or the next visit was actually discussed
private fun hasOutcomes(entry: JsonObject): Boolean {
    // A missing or non-object next_visit counts as not discussed.
    val nextVisit = entry["next_visit"] as? JsonObject
    val nextVisitText = nextVisit?.txt("status").orEmpty()
    return objects(entry["agreed"]).any { it.txt("text").isNotBlank() } ||
        (
            nextVisitText.isNotBlank() &&
                nextVisitText != "следующий приём не обсуждался"
            )
}
