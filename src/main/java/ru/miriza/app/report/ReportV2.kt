/*
 * Turns a version-2 consultation report, held as a kotlinx JSON object, into Compose cards and
 * into a plain-text export. ReportCardsV2 walks the sections in a fixed order and hands each JSON
 * value to a section renderer, which builds its rows from Item, SubHead and WarningBox. Both paths
 * read fields through txt, objects and facts, so non-primitive values, non-object array entries,
 * empty objects and blank strings drop out instead of failing. The status maps and color helpers
 * turn the report's Russian status wording into labels, warnings and badge colors, and the cards
 * and the export share them. The anamnesis-gaps section is emitted last in both paths, even when
 * there are no gaps.
 */
package ru.miriza.app.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.miriza.app.ui.Ios
import ru.miriza.app.ui.IosBadge
import ru.miriza.app.ui.IosText

/**
 * Next-visit status meaning the visit never came up; hasOutcomes, Outcomes and the export compare
 * against this same wording and treat it like a blank status.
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
 * Keeps every other property of CardText and overrides only size and spacing. A 19sp line height
 * on 14sp text spaces lines at about 1.36 times the font size.
 */
private val NoteText = CardText.copy(fontSize = 14.sp, lineHeight = 19.sp)

/** A report is version 2 when it has a "clinical_picture" or an "outcomes" key. */
fun isV2(root: JsonObject): Boolean = root.containsKey("clinical_picture") || root.containsKey("outcomes")

/**
 * The top-level isV2(JsonObject) and this extension compile to the same JVM signature, so one of
 * them needs its own JVM name.
 */
@JvmName("isV2Of")
fun JsonObject.isV2(): Boolean = isV2(this)

/**
 * Draws one ReportCard per non-empty section. Sections that are missing, empty, or of the wrong
 * JSON shape for their renderer are skipped without a card.
 */
@Composable
fun ReportCardsV2(root: JsonObject) {
    // Known sections in fixed order, then any other keys; anamnesis gaps always get their own card at the end
    val keys = V2_ORDER + root.keys.filter { it !in V2_ORDER && it != "anamnesis_gaps" }
    // Keys not in V2_ORDER come after the known ones, in the object's own key order; the filter
    // keeps any key from being drawn twice.
    keys.forEach { key ->
        val el = root[key] ?: return@forEach
        if (isEmpty(el)) return@forEach
        // Unknown keys get their heading from ReportTitles instead of V2_TITLES.
        val title = V2_TITLES[key] ?: ReportTitles.title(key)
        // Several branches end in ContentForElement; that function tells the list kinds apart by
        // their row fields, not by the key.
        when (key) {
            "summary" ->
                ReportCard(title) { IosText(txt(el), style = CardText) }
            "clinical_picture" ->
                (el as? JsonObject)?.let { if (hasClinical(it)) ReportCard(title) { ClinicalPicture(it) } }
            "objective_findings" ->
                ReportCard(title) { objects(el).forEach { Item(txt(it, "finding"), txt(it, "teeth")) } }
            "treatment_options" ->
                ReportCard(title) { ContentForElement(el) }
            "treatment_plan" ->
                (el as? JsonObject)?.let { if (objects(it["steps"]).isNotEmpty()) ReportCard(title) { TreatmentPlan(it) } }
            "recommendations" ->
                (el as? JsonObject)?.let { ReportCard(title) { Recommendations(it) } }
            "outcomes" ->
                (el as? JsonObject)?.let { if (hasOutcomes(it)) ReportCard(title) { Outcomes(it) } }
            "patient_questions" ->
                ReportCard(title) { ContentForElement(el) }
            "risk_flags" ->
                ReportCard(title) { ContentForElement(el) }
            else ->
                ReportCard(title) { ContentForElement(el) }
        }
    }
    // Drawn even when root has no "anamnesis_gaps" key, so this highlighted card always closes the
    // report.
    ReportCard(V2_TITLES.getValue("anamnesis_gaps"), highlight = true) {
        AnamnesisGapsContent(root)
    }
}

// True when the clinical picture holds any part that the card and the plain-text export show.
private fun hasClinical(cp: JsonObject): Boolean =
    txt(cp, "reason_for_visit").isNotBlank() || objects(cp["complaints"]).isNotEmpty() ||
        objects(cp["presumed_diagnoses"]).isNotEmpty() || facts(cp["anamnesis"]).isNotEmpty() ||
        objects(cp["timeline"]).count { txt(it, "event").isNotBlank() } >= 2

// The parts of the clinical picture in the order of the plain-text export.
@Composable
private fun ClinicalPicture(cp: JsonObject) {
    // Stays true until some part is drawn, so only the first SubHead gets no top padding. For
    // example, with no reason for visit but some complaints, "Жалобы" is drawn with first = true.
    var first = true
    txt(cp, "reason_for_visit").takeIf { it.isNotBlank() }?.let {
        IosText(labeled("Причина обращения", it), CardText)
        first = false
    }
    // Complaint rows whose text is blank are dropped inside Item, but the heading still shows once
    // the list is non-empty.
    objects(cp["complaints"]).takeIf { it.isNotEmpty() }?.let { l ->
        SubHead("Жалобы", first)
        l.forEach { Item(txt(it, "text"), txt(it, "teeth"), txt(it, "details")) }
        first = false
    }
    objects(cp["presumed_diagnoses"]).takeIf { it.isNotEmpty() }?.let { l ->
        SubHead("Предполагаемые диагнозы", first)
        // The diagnosis source goes into an inline badge, and the basis becomes the grey note.
        l.forEach { Item(txt(it, "diagnosis"), txt(it, "teeth"), txt(it, "basis"), badge = txt(it, "source")) }
        first = false
    }
    facts(cp["anamnesis"]).takeIf { it.isNotEmpty() }?.let { l ->
        SubHead("Анамнез", first)
        l.forEach { Item(it) }
        first = false
    }
    // As in the export, a lone event adds no ordering and is not shown.
    objects(cp["timeline"]).filter { txt(it, "event").isNotBlank() }.takeIf { it.size >= 2 }?.let { l ->
        SubHead("Хронология", first)
        // The timeline is last, so first needs no update here.
        Timeline(l)
    }
}

// List sections are told apart by their rows, as the export prints them: treatment options,
// patient questions and risk flags; anything else goes to the generic Node.
@Composable
private fun ContentForElement(el: JsonElement) {
    // Checks run in this order, so a row holding both "option" and "question" is drawn as a
    // treatment option. A match on any one row sends every row through that branch, and rows
    // without that field draw nothing because Item returns on blank text.
    val rows = objects(el)
    when {
        rows.any { "option" in it } -> rows.forEach { TreatmentOption(it) }
        rows.any { "question" in it } -> rows.forEach {
            val answered = txt(it, "answered")
            // The raw "да"/"частично"/"нет" value picks both the badge text and its color; any
            // other value gives an empty badge, which Item does not show.
            Item(txt(it, "question"), note = txt(it, "answer"), badge = answeredBadge(answered), badgeColor = answeredColor(answered))
        }
        rows.any { "issue" in it } -> rows.forEach {
            val severity = txt(it, "severity")
            // The severity is shown as written; only "высокая" and "средняя" get red or orange.
            Item(txt(it, "issue"), note = txt(it, "recommendation"), badge = severity, badgeColor = severityColor(severity))
        }
        else -> Node(el, 0)
    }
}

// With no gaps, the card says so instead of staying blank, as the export does.
@Composable
private fun AnamnesisGapsContent(root: JsonObject) {
    // Entries that are not objects or are empty are already dropped by objects, so such entries
    // alone also give the "all clarified" text.
    val gaps = objects(root["anamnesis_gaps"])
    if (gaps.isEmpty()) IosText("Важное для этой жалобы и плана лечения уточнено.", CardText, Ios.colors.secondaryLabel)
    else gaps.forEach { GapItem(it) }
}

// Draws one row per event with a dot, connecting line segments and the event texts.
@Composable
private fun Timeline(list: List<JsonObject>) {
    // The card's tint colors the dots and the dates, and a 35%-alpha copy of it colors the
    // connecting line.
    val tint = LocalCardTint.current
    val line = tint.copy(alpha = 0.35f)
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        list.forEachIndexed { i, e ->
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                Box(Modifier.width(16.dp).fillMaxHeight()) {
                    // The dot sits 5dp down and is 10dp tall, so its centre is at 10dp. This upper
                    // segment runs from 0 to 10dp and joins the previous row's lower segment.
                    if (i > 0) Box(Modifier.align(Alignment.TopCenter).width(2.dp).height(10.dp).background(line))
                    // The lower segment starts at the dot's centre and runs to the row's bottom.
                    // With three events, the first row has only this segment, the middle row has
                    // both, and the last row has only the upper one.
                    if (i < list.lastIndex) Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp).width(2.dp).fillMaxHeight().background(line))
                    // Drawn after the segments so the dot covers the point where they meet.
                    Box(Modifier.align(Alignment.TopCenter).padding(top = 5.dp).size(10.dp).clip(CircleShape).background(tint))
                }
                // The 12dp bottom padding on every row but the last is the gap the line crosses
                // between events.
                Column(Modifier.weight(1f).padding(start = 10.dp, bottom = if (i < list.lastIndex) 12.dp else 0.dp)) {
                    val date = txt(e, "when").ifBlank { "дата не уточнена" }
                    IosText(date, Ios.footnote, tint, weight = FontWeight.SemiBold)
                    IosText(txt(e, "event"), CardText)
                }
            }
        }
    }
}

@Composable
private fun TreatmentOption(entry: JsonObject) {
    // An empty status gives an empty badge, which Item hides; optionColor falls back to grey for
    // unknown statuses.
    val status = entry.txt("status")
    Item(
        text = entry.txt("option"),
        teeth = entry.txt("teeth"),
        note = listOf(
            if (entry.txt("proposed_by") == "пациент") "Предложил пациент" else "",
            labeled("Плюсы", entry.txt("pros")),
            labeled("Ограничения", entry.txt("limitations")),
            labeled("Стоимость", entry.txt("cost")),
            labeled("Пациент", entry.txt("patient_view")),
        ).filter { it.isNotBlank() }.joinToString("\n"),
        badge = status,
        badgeColor = optionColor(status),
        badgeBelow = true,
        bold = true,
    )
}

@Composable
private fun TreatmentPlan(entry: JsonObject) {
    val status = entry.txt("status")
    // The plan badge is hidden both when the status is blank and when it is "не обсуждался".
    if (status.isNotBlank() && status != "не обсуждался") {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.Start) {
            IosBadge(status, planColor(status))
        }
    }
    // Steps are numbered from 1 in array order, after objects has dropped empty and non-object
    // entries.
    objects(entry["steps"]).forEachIndexed { i, step ->
        val stepStatus = step.txt("status")
        // Example: a step marked "утверждён" in a plan marked "окончательно утверждён" shows no
        // badge, while the same step in a "предложен врачом" plan shows a green "утверждён" badge.
        Item(
            text = step.txt("step"),
            teeth = step.txt("teeth"),
            note = listOf(step.txt("timing"), step.txt("cost"))
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            // The step status is shown only when it differs from the plan status
            badge = if (stepStatus.isNotBlank() && !samePlanStatus(stepStatus, status)) stepStatus else "",
            badgeColor = stepColor(stepStatus),
            number = i + 1,
        )
    }
}

@Composable
private fun Recommendations(entry: JsonObject) {
    // Plays the same role as first in ClinicalPicture, across the three groups and the
    // instructions.
    var firstGroup = true
    listOf(
        Triple("examinations", "Дополнительные обследования", "name"),
        Triple("consultations", "Консультации специалистов", "name"),
        Triple("next_actions", "Дальнейшие действия", "name"),
    ).forEach { (field, title, titleField) ->
        val rows = objects(entry[field]).filter { it.txt(titleField).isNotBlank() }
        // Groups with no named rows get no heading and leave firstGroup unchanged.
        if (rows.isEmpty()) return@forEach
        SubHead(title, firstGroup)
        rows.forEach { row ->
            Item(
                text = row.txt(titleField),
                note = listOf(row.txt("purpose"), row.txt("conditions"))
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
            )
        }
        firstGroup = false
    }
    // Instruction texts are plain strings, so each is drawn as a bullet with no note.
    val instructions = facts(entry["patient_instructions"])
    if (instructions.isNotEmpty()) {
        SubHead("Указания пациенту", firstGroup)
        instructions.forEach { text -> Item(text = text) }
    }
}

// True when anything was agreed or the next visit was actually discussed
private fun hasOutcomes(entry: JsonObject): Boolean {
    // A next_visit that is not an object counts as no status.
    val nextVisit = entry["next_visit"] as? JsonObject
    val nextVisitText = nextVisit?.txt("status").orEmpty()
    // Agreements whose text is blank do not count, matching the filter Outcomes applies before
    // drawing them.
    return objects(entry["agreed"]).any { it.txt("text").isNotBlank() } ||
        (
            nextVisitText.isNotBlank() &&
                nextVisitText != "следующий приём не обсуждался"
            )
}

@Composable
private fun Outcomes(o: JsonObject) {
    // Order on the card: the warning box, then the agreements, then the next-visit row; each
    // SubHead is "first" only when nothing above it was drawn.
    val visit = o["next_visit"] as? JsonObject
    val status = visit?.let { txt(it, "status") } ?: ""
    // Only the four statuses listed in VISIT_WARNINGS produce a box. A confirmed booking,
    // "следующий приём не нужен", or an unknown status produces none.
    val warn = VISIT_WARNINGS[status]
    // visit is non-null here: every key in VISIT_WARNINGS is non-blank, and status is "" when
    // visit is null.
    if (warn != null) WarningBox(warn, visitWarningText(visit!!, status))

    val agreed = objects(o["agreed"]).filter { txt(it, "text").isNotBlank() }
    if (agreed.isNotEmpty()) {
        SubHead("Что согласовано", first = warn == null)
        agreed.forEach { a ->
            val who = txt(a, "who").takeIf { it != "не определено" } ?: ""
            // Example: kind "устно", who "врач", and a blank when give the note "устно · врач".
            val meta = listOf(txt(a, "kind"), who, txt(a, "when"))
                .filter { it.isNotBlank() }.joinToString(" · ")
            Item(txt(a, "text"), note = meta)
        }
    }
    if (visit != null && status.isNotBlank() && status != "следующий приём не обсуждался") {
        SubHead("Следующий приём", first = agreed.isEmpty() && warn == null)
        // The row shows the date as written, or "Дата не назначена" when it is blank.
        val dateTime = txt(visit, "date_time").ifBlank { "Дата не назначена" }
        // An unlisted status is shown unchanged as the badge; visitColor makes it grey.
        val label = VISIT_SHORT[status] ?: status
        Item(dateTime, badge = label, badgeColor = visitColor(status))
    }
}

// Falls back to the capitalised status when the visit gives no details.
private fun visitWarningText(visit: JsonObject, status: String): String {
    // Each part is trimmed and loses trailing dots before the parts are joined with ". " and one
    // final dot is added. Example: "нет даты." and actor "пациент" give "нет даты. Следующий шаг:
    // пациент."; with no parts, "сначала обследование" gives "Сначала обследование.".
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
    // The red fill is stronger in dark mode (20% versus 9% alpha), while the border stays at 45%.
    val c = Ios.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .clip(shape)
            .background(c.red.copy(alpha = if (c.isDark) 0.20f else 0.09f))
            .border(1.dp, c.red.copy(alpha = .45f), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        IosText(title, CardText, c.red, weight = FontWeight.Bold)
        // The title always shows; the message line is drawn only when it is non-blank.
        if (message.isNotBlank()) IosText(message, CardText, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
private fun SubHead(text: String, first: Boolean = false) {
    // The 12dp top gap separates groups inside one card; first drops it so the card does not open
    // with empty space.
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

/**
 * One bullet row: a numbered circle when number is set, otherwise a 6dp dot. Teeth go before the
 * text, and the badge sits to the right of the title or below it when badgeBelow is true. A blank
 * text draws nothing, and a blank badge or note is not shown.
 */
@Composable
private fun Item(text: String, teeth: String = "", note: String = "",
                          badge: String = "", badgeColor: Color = Ios.colors.secondaryLabel,
                          italic: Boolean = false, bold: Boolean = false,
                          number: Int? = null, badgeBelow: Boolean = false) {
    if (text.isBlank()) return
    val cardTint = LocalCardTint.current  // берём цвет карточки из контекста
    val colors = Ios.colors
    // Example: teeth "36" and text "кариес" give the title "36 · кариес".
    val title = if (teeth.isNotBlank()) "$teeth · $text" else text
    val badgeInline = badge.isNotBlank() && !badgeBelow
    val badgeBlock = badge.isNotBlank() && badgeBelow
    val st = if (italic) CardText.copy(fontStyle = FontStyle.Italic) else CardText
    val fw = if (bold) FontWeight.SemiBold else null
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        if (number != null) {
            // The 20dp circle uses the tint at 14% alpha behind a number in full tint.
            Box(Modifier.padding(top = 1.dp, end = 10.dp).size(20.dp)
                    .clip(CircleShape).background(cardTint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center) {
                IosText(number.toString(), Ios.footnote, cardTint, weight = FontWeight.SemiBold)
            }
        } else {
            // The 8dp top padding lowers the small dot to roughly the middle of the first text
            // line.
            Box(Modifier.padding(top = 8.dp, end = 10.dp).size(6.dp)
                    .clip(CircleShape).background(cardTint))
        }
        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth()) {
                // The title takes the remaining width, so a long title wraps instead of pushing
                // the inline badge out of the row.
                IosText(title, st, modifier = Modifier.weight(1f).padding(
                    end = if (badgeInline) 8.dp else 0.dp), weight = fw)
                if (badgeInline) Box(Modifier.padding(top = 1.dp)) { IosBadge(badge, badgeColor) }
            }
            if (badgeBlock) Box(Modifier.padding(top = 3.dp, bottom = 1.dp)) { IosBadge(badge, badgeColor) }
            if (note.isNotBlank()) IosText(note, NoteText, color = colors.secondaryLabel,
                modifier = Modifier.padding(top = 1.dp))
        }
    }
}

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
    s == "запись подтверждена" -> Ios.colors.green
    // Covers the four VISIT_WARNINGS statuses; "следующий приём не нужен" and unknown statuses
    // fall through to grey.
    VISIT_WARNINGS.containsKey(s) -> Ios.colors.red
    else -> Ios.colors.secondaryLabel
}

// подпись к состоянию ответа: «да» / «частично» / «нет»
private fun answeredBadge(s: String): String = when (s) {
    "да" -> "ответ дан"; "частично" -> "частично"; "нет" -> "без ответа"; else -> ""
}

/**
 * Uses the same keys as answeredBadge, so the label and its color always match.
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
 * Reads a missing key as "" through the one-argument txt.
 */
private fun txt(o: JsonObject, key: String): String = txt(o[key])

// the same as txt(o, key), called on the object
@JvmName("txtOf")
private fun JsonObject.txt(key: String): String = txt(this[key])

@JvmName("hasOutcomesOf")
private fun JsonObject.hasOutcomes(): Boolean = hasOutcomes(this)

// JsonObject is a Map, so callers cast to JsonElement to reach this rather than Map.isEmpty.
private fun JsonElement.isEmpty(): Boolean = isEmpty(this)

// массив объектов → только непустые
private fun objects(e: JsonElement?): List<JsonObject> =
    (e as? JsonArray)?.filterIsInstance<JsonObject>()?.filterNot { isEmpty(it) } ?: emptyList()

// массив {"text":"…"} → строки
private fun facts(e: JsonElement?): List<String> =
    objects(e).map { txt(it, "text") }.filter { it.isNotBlank() }

// «подпись: значение», при пустом значении — пустая строка
private fun labeled(label: String, value: String): String =
    if (value.isBlank()) "" else "$label: $value"

// ——— plain-text export ———

fun reportV2ToPlainText(root: JsonObject): String {
    // Builds the text export in the same section order as the cards. Unlike the cards, it does not
    // print keys outside that fixed list.
    val b = StringBuilder()

    fun head(title: String) {
        // Example: head("Кратко") appends "═══ КРАТКО ═══" and a newline.
        b.append("═══ ").append(title.uppercase()).append(" ═══").append('\n')
    }

    fun sub(title: String) {
        b.append(title).append(':').append('\n')
    }

    // One bulleted item: teeth and status share its row, each detail line goes below it.
    fun line(
        text: String,
        teeth: String = "",
        detail: String = "",
        status: String = "",
        bullet: String = "•",
    ) {
        // Example: line("кариес", "36", "a\nb", "да") writes "• кариес • зубы/блок: 36 — да"
        // followed by two "    ↳ " lines for a and b. A blank text still prints its bullet.
        val row = buildString {
            append(text)
            if (teeth.isNotBlank()) append(" • зубы/блок: ").append(teeth)
            if (status.isNotBlank()) append(" — ").append(status)
        }
        b.append(bullet).append(' ').append(row).append('\n')
        if (detail.isNotBlank()) {
            // Blank detail lines are skipped, so joining parts that turned out empty leaves no
            // stray arrows.
            detail.split("\n").filter { it.isNotBlank() }.forEach {
                b.append("    ↳ ").append(it.trim()).append('\n')
            }
        }
    }

    txt(root["summary"]).takeIf { it.isNotBlank() }?.let {
        head("Кратко"); b.append(it).append('\n')
    }

    (root["clinical_picture"] as? JsonObject)?.takeUnless { (it as JsonElement).isEmpty() }?.let { cp ->
        head(V2_TITLES.getValue("clinical_picture"))
        // Each part prints only when it has content, in the same order ClinicalPicture draws them.
        cp.txt("reason_for_visit").takeIf { it.isNotBlank() }?.let {
            b.append("Причина обращения: ").append(it).append('\n')
        }
        objects(cp["complaints"]).takeIf { it.isNotEmpty() }?.let { l ->
            sub("Жалобы")
            l.forEach { line(it.txt("text"), it.txt("teeth"), it.txt("details")) }
        }
        objects(cp["presumed_diagnoses"]).takeIf { it.isNotEmpty() }?.let { l ->
            sub("Предполагаемые диагнозы")
            l.forEach { line(it.txt("diagnosis"), it.txt("teeth"), it.txt("basis"), it.txt("source")) }
        }
        facts(cp["anamnesis"]).takeIf { it.isNotEmpty() }?.let { l ->
            sub("Анамнез")
            l.forEach { line(it) }
        }
        // The same two-event threshold as the card, so a lone event is left out here too.
        objects(cp["timeline"]).filter { it.txt("event").isNotBlank() }.takeIf { it.size >= 2 }?.let { l ->
            sub("Хронология")
            // Each event prints as "○ <date> — <event>", with the same fallback date text as the
            // card.
            l.forEach { b.append("○ ").append(it.txt("when").ifBlank { "дата не уточнена" }).append(" — ").append(it.txt("event")).append('\n') }
        }
    }

    objects(root["objective_findings"]).takeIf { it.isNotEmpty() }?.let { l ->
        head(V2_TITLES.getValue("objective_findings"))
        l.forEach { line(it.txt("finding"), it.txt("teeth")) }
    }

    objects(root["treatment_options"]).takeIf { it.isNotEmpty() }?.let { l ->
        head(V2_TITLES.getValue("treatment_options"))
        l.forEach { o ->
            val detail = listOf(
                if (o.txt("proposed_by") == "пациент") "Предложил пациент" else "",
                labeled("Плюсы", o.txt("pros")),
                labeled("Ограничения", o.txt("limitations")),
                labeled("Стоимость", o.txt("cost")),
                labeled("Пациент", o.txt("patient_view")),
            ).filter { it.isNotBlank() }.joinToString("\n")
            // The option status follows a dash on the main row, and the detail lines come from the
            // same parts as the card's note.
            line(o.txt("option"), o.txt("teeth"), detail, o.txt("status"))
        }
    }

    (root["treatment_plan"] as? JsonObject)?.let { plan ->
        val steps = objects(plan["steps"])
        // The heading is printed only when there are steps, matching the card's condition.
        if (steps.isNotEmpty()) {
            head(V2_TITLES.getValue("treatment_plan"))
            plan.txt("status").takeIf { it.isNotBlank() && it != "не обсуждался" }?.let {
                b.append("Статус: ").append(it).append('\n')
            }
            steps.forEachIndexed { i, st ->
                val detail = listOf(st.txt("timing"), st.txt("cost")).filter { it.isNotBlank() }.joinToString(" · ")
                // Steps use "1.", "2.", and so on as bullets. Unlike the card, each step's status
                // is always printed.
                line(st.txt("step"), st.txt("teeth"), detail, st.txt("status"), bullet = "${i + 1}.")
            }
        }
    }

    (root["recommendations"] as? JsonObject)?.takeUnless { (it as JsonElement).isEmpty() }?.let { recs ->
        head(V2_TITLES.getValue("recommendations"))
        listOf(
            "examinations" to "Дополнительные обследования",
            "consultations" to "Консультации специалистов",
            "next_actions" to "Дальнейшие действия",
        ).forEach { (key, label) ->
            objects(recs[key]).filter { it.txt("name").isNotBlank() }.takeIf { it.isNotEmpty() }?.let { l ->
                sub(label)
                // Rows with a blank name were filtered out, so every printed recommendation has a
                // title.
                l.forEach { line(it.txt("name"), detail = listOf(it.txt("purpose"), it.txt("conditions")).filter { s -> s.isNotBlank() }.joinToString(" · ")) }
            }
        }
        facts(recs["patient_instructions"]).takeIf { it.isNotEmpty() }?.let { l ->
            sub("Указания пациенту")
            l.forEach { line(it) }
        }
    }

    // Next-visit warning first, then the agreements, then the next appointment.
    (root["outcomes"] as? JsonObject)?.takeIf { it.hasOutcomes() }?.let { out ->
        head(V2_TITLES.getValue("outcomes"))
        val next = out["next_visit"] as? JsonObject
        val status = next?.txt("status") ?: ""
        // next is non-null whenever this map lookup succeeds, by the same reasoning as in
        // Outcomes.
        VISIT_WARNINGS[status]?.let { warning ->
            b.append("(!) ").append(warning).append(". ").append(visitWarningText(next!!, status)).append('\n')
        }
        objects(out["agreed"]).filter { it.txt("text").isNotBlank() }.takeIf { it.isNotEmpty() }?.let { l ->
            sub("Что согласовано")
            l.forEach { a ->
                val who = a.txt("who").takeIf { it != "не определено" } ?: ""
                val lead = listOf(a.txt("kind"), who, a.txt("when"))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                line(a.txt("text"), detail = lead)
            }
        }
        if (next != null && status.isNotBlank() && status != "следующий приём не обсуждался") {
            // Example: date "12 марта" and status "запись подтверждена" give "Следующий приём: 12
            // марта [записан]".
            b.append("Следующий приём: ").append(next.txt("date_time").ifBlank { "дата не назначена" })
                .append(" [").append(VISIT_SHORT[status] ?: status).append("]\n")
        }
    }

    objects(root["patient_questions"]).takeIf { it.isNotEmpty() }?.let { l ->
        head(V2_TITLES.getValue("patient_questions"))
        // Unknown answered values give an empty status, so no " — " is appended.
        l.forEach { line(it.txt("question"), detail = it.txt("answer"), status = answeredBadge(it.txt("answered"))) }
    }

    objects(root["risk_flags"]).takeIf { it.isNotEmpty() }?.let { l ->
        head(V2_TITLES.getValue("risk_flags"))
        l.forEach { line(it.txt("issue"), detail = it.txt("recommendation"), status = it.txt("severity")) }
    }

    (root["consultation_quality"] as? JsonObject)?.takeUnless { (it as JsonElement).isEmpty() }?.let { q ->
        head(V2_TITLES.getValue("consultation_quality"))
        plainGeneric(q, b)
    }

    // The heading always prints, so the export ends with this section as the cards do.
    head(V2_TITLES.getValue("anamnesis_gaps"))
    val gaps = objects(root["anamnesis_gaps"])
    if (gaps.isEmpty()) {
        b.append("Важное для этой жалобы и плана лечения уточнено.\n")
    } else {
        gaps.forEach { g ->
            val topic = g.txt("topic")
            val question = g.txt("suggested_question")
            val extra = listOf(
                g.txt("why_important"),
                if (question.isBlank()) "" else "«${question.trim().trim('«', '»', '"')}»",
            ).filter { it.isNotBlank() }.joinToString("\n")
            line(topic, detail = extra, status = g.txt("priority"))
        }
    }

    // trimEnd drops the final newline that every append path leaves.
    return b.toString().trimEnd()
}

private fun StringBuilder.reportV2ToPlainTextHead(text: String) {
    // Puts a blank line between sections but none before the first heading.
    if (isNotEmpty()) append('\n')
    append(text.uppercase()).append('\n')
}

private fun StringBuilder.reportV2ToPlainTextSub(text: String) {
    append(text).append(":\n")
}

private fun StringBuilder.reportV2ToPlainTextLine(
    text: String,
    label: String = "",
    explanation: String = "",
    source: String = "",
    marker: String = "•",
) {
    // Unlike line in the export, a blank text writes nothing at all.
    if (text.isBlank()) return
    append(marker).append(' ')
    // The label goes before the text and is separated by " · ".
    if (label.isNotBlank()) append(label).append(" · ")
    append(text)
    // Example: text "кариес" with source "снимок" gives "• кариес [снимок]".
    if (source.isNotBlank()) append(" [").append(source).append(']')
    append('\n')
    // Each non-blank explanation line is indented by three spaces under the item.
    explanation.lines().filter { it.isNotBlank() }.forEach { line ->
        append("   ").append(line).append('\n')
    }
}
