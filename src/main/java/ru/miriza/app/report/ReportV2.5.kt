package ru.miriza.app.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import ru.miriza.app.ui.Ios
import ru.miriza.app.ui.IosText

@Composable
private fun Outcomes(o: JsonObject) {
    val visit = o["next_visit"] as? JsonObject
    val status = visit?.let { txt(it, "status") } ?: ""
    val warn = VISIT_WARNINGS[status]
    if (warn != null) WarningBox(warn, visitWarningText(visit!!, status))

    val agreed = objects(o["agreed"]).filter { txt(it, "text").isNotBlank() }
    if (agreed.isNotEmpty()) {
        // Sections after the first get top padding, so the first visible section starts flush with
        // the block above it.
        SubHead("Что согласовано", first = warn == null)
        agreed.forEach { a ->
            val who = txt(a, "who").takeIf { it != "не определено" } ?: ""
            val meta = listOf(txt(a, "kind"), who, txt(a, "when"))
                .filter { it.isNotBlank() }.joinToString(" · ")
            Item(txt(a, "text"), details = meta)
        }
    }
    // The section is hidden when the status is blank or says the next visit was not discussed.
    if (visit != null && status.isNotBlank() && status != "следующий приём не обсуждался") {
        SubHead("Следующий приём", first = agreed.isEmpty() && warn == null)
        val when_ = txt(visit, "date_time").ifBlank { "Дата не назначена" }
        // Statuses with no short label show their full text as the tag.
        val label = VISIT_SHORT[status] ?: status
        Item(when_, tag = label, tagColor = visitColor(status))
    }
}

// Falls back to the capitalised status when the visit gives no details.
private fun visitWarningText(visit: JsonObject, status: String): String {
    val actor = txt(visit, "next_actor")
    val parts = listOf(
        txt(visit, "what_is_missing"),
        txt(visit, "reason"),
        if (actor.isBlank()) "" else "Следующий шаг: $actor",
    ).filter { it.isNotBlank() }
        .map { it.trim().trimEnd('.') }
    val text = if (parts.isNotEmpty()) parts.joinToString(". ") else status.replaceFirstChar { it.uppercase() }
    return "$text."
}

@Composable
private fun WarningBox(title: String, message: String) {
    val c = Ios.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .clip(shape)
            .background(c.red.copy(alpha = if (c.isDark()) 0.20f else 0.09f))
            .border(1.dp, c.red.copy(alpha = .45f), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        IosText(title, cardText, c.red, weight = FontWeight.Bold)
        if (message.isNotBlank()) IosText(message, cardText, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
private fun SubHead(text: String, first: Boolean = false) {
    IosText(
        text,
        Ios.subhead,
        Ios.colors.label,
        Modifier
            .fillMaxWidth()
            .padding(top = if (first) 0.dp else 12.dp, bottom = 2.dp),
        weight = FontWeight.SemiBold,
    )
}
