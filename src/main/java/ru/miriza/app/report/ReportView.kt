/*
 * Renders a JSON report, given as text, in two layouts (titled sections or styled cards) and also
 * flattens it to indented plain text for copying. Each entry point strips code fences and parses
 * the text into a JsonObject; if that fails, it shows or returns the raw text instead. Top-level
 * keys are ordered by ReportTitles.sectionOrder, with unknown keys appended in their JSON order.
 * The recursive Node composable and the plain function walk the same shapes side by side. Facts
 * (objects with only text, time and quote) become bullets, primitives become labelled fields, and
 * objects with a non-blank status get a status badge or status line. isEmpty and isPlaceholder
 * decide what is dropped, so the views and the text export hide the same content.
 */
package ru.miriza.app.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.miriza.app.data.appJson
import ru.miriza.app.ui.Ios
import ru.miriza.app.ui.IosBadge
import ru.miriza.app.ui.IosSection
import ru.miriza.app.ui.IosText

// «Красивый вид» отчёта (секциями или карточками) и его чистый текст для копирования.

const val GAPS = "anamnesis_gaps"
/**
 * Key whose primitive value is shown as a bare line without a label. When it holds a non-blank
 * primitive, it turns its object into a header with a badge in Node, or a "title: status" line in
 * plain.
 */
private const val STATUS = "status"

/** Цвет маркеров и заголовка текущей карточки. */
val LocalCardTint: ProvidableCompositionLocal<Color> = staticCompositionLocalOf { Color(0xFF0E7C7B) }

private val HIGHLIGHTED = setOf(GAPS)

/**
 * Card titles that override ReportTitles. getValue on GAPS in ReportCards depends on this entry
 * existing.
 */
private val CARD_TITLES = mapOf(GAPS to "О чём врач забыл спросить")

/**
 * Body style shared by card fallbacks, bullets, gap items and field values, so all card text uses
 * the same 22sp line height.
 */
val CardText = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, letterSpacing = (-0.2).sp)

// Служебные поля, которые не показываются.
private val HIDDEN = setOf("time", "quote", "participants", "transcript_quality")

/**
 * Section layout: one IosSection for each non-empty top-level key, in orderedKeys order, each
 * drawing its value through Node at depth 0. remember is keyed on content, so the JSON is parsed
 * again only when the text changes.
 */
@Composable
fun ReportView(content: String) {
    val root = remember(content) { parse(content) }

    // A null root covers both invalid JSON and valid JSON whose top level is not an object; either
    // way the full raw text is shown.
    if (root == null) {
        IosSection(title = "Ответ не удалось разобрать", footer = "Показан исходный текст ответа.") {
            IosText(
                text = content,
                style = Ios.footnote,
                modifier = Modifier.padding(16.dp),
            )
        }
        return
    }

    // Каждая непустая секция — отдельная IosSection.
    val keys = orderedKeys(root)
    // Keys come from the root itself, so the lookup cannot really miss. isEmpty drops null, blank,
    // placeholder-only and all-hidden values, so no empty section is drawn.
    for (key in keys) {
        val value = root[key] ?: continue
        if (isEmpty(value)) continue
        IosSection(title = ReportTitles.title(key)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            ) { Node(value, 0) }
        }
    }
}

/**
 * То же отображение, но каждый раздел лежит отдельной карточкой.
 * «О чём врач забыл спросить» — подсвеченной карточкой.
 */
@Composable
fun ReportCards(content: String, patientName: String = "") {
    // Подставляем имя пациента вместо токена [ПАЦИЕНТ] до разбора.
    val root = remember(content, patientName) { parse(restoreNames(content, patientName)) }

    // Если JSON не разобрался — карточка с началом сырого ответа, а не пустая страница.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Unlike ReportView, the fallback shows at most the first 400 characters of the trimmed
        // content, which is the text before the name substitution.
        if (root == null) {
            ReportCard(title = "ИИ не подготовил отчёт", highlight = false) {
                IosText(
                    text = content.trim().take(400),
                    style = Ios.footnote,
                    color = Ios.colors.secondaryLabel,
                )
                IosText(
                    text = "Отправьте анализ ещё раз из консультации. Если повторится — проверьте текст на экране «Проверка текста».",
                    style = CardText,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        } else if (root.isV2()) {
            // Отчёт второй версии отрисовывается отдельно.
            ReportCardsV2(root)
        } else {
            // In this branch, GAPS is appended when absent so the gaps card is drawn every time;
            // if present, it keeps its place from orderedKeys. Example: keys [a, b] become [a, b,
            // anamnesis_gaps].
            val keys = orderedKeys(root).let { if (!it.contains(GAPS)) it + GAPS else it }
            for (key in keys) {
                val value = root[key]
                // The gaps card is drawn even when its value is missing, null or empty, unlike
                // every other key.
                if (key == GAPS) {
                    ReportCard(
                        title = CARD_TITLES.getValue(GAPS),
                        highlight = true,
                    ) {
                        // Only non-empty object elements survive. A non-array value, strings in
                        // the array or objects that are all placeholders leave the list empty, and
                        // the card then shows the "all asked" message.
                        val gaps = (value as? JsonArray)
                            ?.mapNotNull { it as? JsonObject }
                            ?.filter { !isEmpty(it) }
                            .orEmpty()
                        if (gaps.isEmpty()) {
                            IosText(
                                text = "Важные для этой жалобы и плана лечения вопросы заданы.",
                                style = CardText,
                                color = Ios.colors.secondaryLabel,
                            )
                        } else {
                            for (g in gaps) GapItem(g)
                        }
                    }
                } else {
                    // Other keys are skipped when absent or empty, as in ReportView.
                    if (value == null || isEmpty(value)) continue
                    // A card-specific title takes priority over the ReportTitles one.
                    val cardTitle = CARD_TITLES[key] ?: ReportTitles.title(key)
                    ReportCard(title = cardTitle, highlight = key in HIGHLIGHTED) { Node(value, 0) }
                }
            }
        }
    }
}

/** Один вопрос «забытого»: приоритет бейджем + тема + почему важно + готовая фраза. */
@Composable
fun GapItem(o: JsonObject) {
    val c = Ios.colors

    // Same dot-and-text layout as Bullet, but the text column stacks topic, priority badge, reason
    // and suggested question.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Точка цвета текущей карточки.
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 10.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(LocalCardTint.current),
        )
        // weight(1f) gives the text all the width left after the dot, so long text wraps instead
        // of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The topic is shown even when blank or a placeholder; only priority, reason and
                // question are filtered.
                IosText(
                    text = str(o, "topic"),
                    style = CardText,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    weight = FontWeight.SemiBold,
                )
                // The badge is hidden for a blank or placeholder priority. It shows the raw
                // priority text, while priorityColor compares a trimmed, lowercased copy.
                val priority = str(o, "priority")
                if (priority.isNotBlank() && !isPlaceholder(priority)) {
                    Box(modifier = Modifier.padding(top = 1.dp)) {
                        IosBadge(text = priority, color = priorityColor(priority))
                    }
                }
            }
            val why = str(o, "why_important")
            if (why.isNotBlank() && !isPlaceholder(why)) {
                IosText(text = why, style = CardText, color = c.secondaryLabel)
            }
            // Unlike why_important, the suggested question is trimmed before display.
            val q = str(o, "suggested_question")
            if (q.isNotBlank() && !isPlaceholder(q)) {
                IosText(
                    text = q.trim(),
                    style = CardText.copy(fontStyle = FontStyle.Italic),
                )
            }
        }
    }
}

/**
 * Picks a badge colour after trimming and lowercasing the priority; any unmatched value gets
 * secondaryLabel.
 */
@Composable
private fun priorityColor(p: String): Color = when (p.trim().lowercase()) {
    "" -> Ios.colors.red
    "" -> Ios.colors.orange
    else -> Ios.colors.secondaryLabel
}

/** Карточка раздела: заголовок капсом, подсветка важного, цвет маркеров через [LocalCardTint]. */
@Composable
fun ReportCard(title: String, highlight: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val c = Ios.colors
    val shape = RoundedCornerShape(16.dp)
    // Highlighted cards get a translucent gold fill that is slightly stronger in the dark theme
    // (alpha 0.16 against 0.11); other cards use the cell colour.
    val bg = if (highlight) c.gold.copy(alpha = if (c.isDark) 0.16f else 0.11f) else c.cell
    val borderColor = if (highlight) c.gold.copy(alpha = 0.4f) else c.separator.copy(alpha = 0.3f)
    // Cards without highlight use the accent colour. Highlighted cards use gold in the dark theme
    // and a fixed darker amber in the light theme.
    val tint = if (!highlight) c.accent else if (c.isDark) c.gold else Color(0xFFA86F00)

    // Providing the tint here makes every Bullet and GapItem dot inside content match the title
    // colour, without passing the colour down.
    CompositionLocalProvider(LocalCardTint provides tint) {
        // clip comes before background so the fill follows the rounded corners; the border reuses
        // the same shape so its outline matches.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(bg)
                .border(1.dp, borderColor, shape)
                .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 16.dp),
        ) {
            IosText(
                text = title.uppercase(),
                style = Ios.footnote.copy(letterSpacing = 0.9.sp),
                color = tint,
                modifier = Modifier.padding(bottom = 8.dp),
                weight = FontWeight.Bold,
            )
            content()
        }
    }
}

/** Рекурсивный вывод узла JSON: факты — маркерами, поля — подписями, статусы — бейджами. */
@Composable
fun Node(e: JsonElement, depth: Int) {
    val c = Ios.colors
    when (e) {
        is JsonObject -> {
            // A fact collapses to one bullet, and its time and quote are ignored. {text, time} is
            // a fact, while {text, note} is walked field by field.
            if (isFact(e)) {
                Bullet(str(e, "text"))
                return
            }
            // Fields come in the JSON's own key order. Hidden and empty fields are skipped before
            // any heading is drawn, so an empty subsection leaves no orphan title.
            for ((k, v) in e) {
                if (k in HIDDEN || isEmpty(v)) continue
                // A primitive status inside an ordinary object is shown as bare text, with no
                // label.
                if (k == STATUS && v is JsonPrimitive) {
                    IosText(
                        text = v.content,
                        style = CardText,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    )
                } else if (v is JsonPrimitive) {
                    // Other primitive fields become a small grey label above the value.
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        IosText(text = ReportTitles.title(k), style = Ios.footnote, color = c.secondaryLabel)
                        IosText(
                            text = v.content,
                            style = CardText,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else if (v is JsonObject && hasStatus(v)) {
                    // A nested object with a non-blank status becomes a header row with the status
                    // as a coloured badge. Its other fields follow through Rest.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        IosText(
                            text = ReportTitles.title(k),
                            style = CardText,
                            modifier = Modifier.weight(1f).padding(end = 10.dp),
                            weight = FontWeight.SemiBold,
                        )
                        Box(modifier = Modifier.padding(top = 1.dp)) {
                            IosBadge(text = str(v, STATUS), color = statusColor(str(v, STATUS)))
                        }
                    }
                    Column(modifier = Modifier.fillMaxWidth()) { Rest(v) }
                } else {
                    // Arrays and objects without a status get a subhead, and their content is
                    // drawn one level deeper.
                    IosText(
                        text = ReportTitles.title(k),
                        style = Ios.subhead,
                        color = c.label,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp),
                        weight = FontWeight.SemiBold,
                    )
                    // Indentation starts only from depth 1, so top-level subsections line up with
                    // the card edge; each deeper level adds another 8dp.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .padding(start = if (depth > 0) 8.dp else 0.dp),
                    ) { Node(v, depth + 1) }
                }
            }
        }
        is JsonArray -> e.filter { !isEmpty(it) }.forEachIndexed { i, el ->
            if (el is JsonObject && !isFact(el)) {
                // Разделитель между составными элементами списка.
                if (i > 0) {
                    // i counts positions in the filtered list, so a thin separator appears before
                    // each composite item except when it is the first non-empty element. Facts and
                    // primitives never get one.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .height(0.5.dp)
                            .background(c.separator),
                    )
                }
                // Array elements go one level deeper, so subsections nested inside them are
                // indented.
                Column(modifier = Modifier.fillMaxWidth()) { Node(el, depth + 1) }
            } else Node(el, depth + 1)
        }
        is JsonPrimitive -> if (e !is JsonNull) Bullet(e.content)
    }
}

/** Поля объекта со статусом, кроме самого статуса. */
@Composable
private fun Rest(o: JsonObject) {
    // Each remaining value goes straight to Node at depth 1, with no label. A primitive field
    // therefore shows as a bullet without its key, unlike in the parent object.
    for ((k, v) in o) {
        if (k == STATUS || k in HIDDEN || isEmpty(v)) continue
        Node(v, 1)
    }
}

/**
 * Blank text draws nothing, which also drops facts with blank text. With CardText's 22sp line
 * height, the 8dp top padding plus half of the 6dp dot puts the dot's centre at 11dp, the middle
 * of the first line.
 */
@Composable
private fun Bullet(text: String) {
    if (text.isBlank()) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 10.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(LocalCardTint.current),
        )
        IosText(text = text, style = CardText, modifier = Modifier.weight(1f))
    }
}

/**
 * Colours known status words green, red or orange after trimming and lowercasing; any other status
 * keeps the neutral secondary colour.
 */
@Composable
private fun statusColor(status: String): Color = when (status.trim().lowercase()) {
    "да", "есть", "выполнено" -> Ios.colors.green
    "нет", "не выполнено" -> Ios.colors.red
    "частично" -> Ios.colors.orange
    else -> Ios.colors.secondaryLabel
}

/**
 * Чистый текст отчёта: заголовки секций, поля и вложенные пункты с отступами.
 * Пустое/плейсхолдерное не выводится.
 */
fun reportToPlainText(content: String, patientName: String = ""): String {
    // Как и в ReportCards, сначала подставляем имя пациента.
    val root = parse(restoreNames(content, patientName)) ?: return content
    // When root.isV2() holds, the whole text comes from reportV2ToPlainText. Input that cannot be
    // parsed returns the original content, without the name substituted.
    if (root.isV2()) return reportV2ToPlainText(root)
    // Each non-empty section gives an upper-cased title line, its body from plain at depth 0 and
    // an empty line; trimEnd then drops the trailing newlines.
    val sb = StringBuilder()
    for (key in orderedKeys(root)) {
        val section = root[key] ?: continue
        if (isEmpty(section)) continue
        sb.append(ReportTitles.title(key).uppercase()).append('\n')
        plain(section, sb, 0)
        sb.append('\n')
    }
    return sb.toString().trimEnd()
}

/**
 * Flattens any element with the same rules as the report body, starting with no indentation.
 */
fun plainGeneric(e: JsonElement, sb: StringBuilder) {
    plain(e, sb, 0)
}

/**
 * Text counterpart of Node with the same cases. Indentation is two spaces per depth level, so
 * depth 2 adds four spaces.
 */
private fun plain(e: JsonElement, sb: StringBuilder, depth: Int) {
    val ind = "  ".repeat(depth)
    when (e) {
        is JsonObject -> {
            // A fact writes a single line with its text, or nothing when the text is blank.
            if (isFact(e)) {
                val t = str(e, "text"); if (t.isNotBlank()) sb.append(ind).append("").append(t).append('\n')
                return
            }
            for ((k, v) in e) {
                if (k in HIDDEN || isEmpty(v)) continue
                // A primitive status is written bare, and continue skips the "title: value" branch
                // below.
                if (k == STATUS && v is JsonPrimitive) { sb.append(ind).append(v.content).append('\n'); continue }
                if (v is JsonPrimitive) {
                    sb.append(ind).append(ReportTitles.title(k)).append(": ").append(v.content).append('\n')
                } else if (v is JsonObject && hasStatus(v)) {
                    // A status object puts its status after the title, then its other fields one
                    // level deeper. As in Rest, primitive sub-fields lose their keys.
                    sb.append(ind).append(ReportTitles.title(k)).append(": ").append(str(v, STATUS)).append('\n')
                    for ((sk, sv) in v) {
                        if (sk == STATUS || sk in HIDDEN || isEmpty(sv)) continue
                        plain(sv, sb, depth + 1)
                    }
                } else {
                    // Containers get a "Title:" line, with their content indented one level below
                    // it.
                    sb.append(ind).append(ReportTitles.title(k)).append(":\n")
                    plain(v, sb, depth + 1)
                }
            }
        }
        is JsonArray -> e.filter { !isEmpty(it) }.let { items -> items.forEachIndexed { i, el ->
            if (el is JsonObject && !isFact(el)) {
                // Comparing i with items.size - 1 on the filtered list puts the separator after
                // every composite item but the last. Unlike Node, array elements stay at the same
                // depth here.
                plain(el, sb, depth); if (i < items.size - 1) sb.append(ind).append("")
            } else plain(el, sb, depth)
        } }
        is JsonPrimitive -> if (e !is JsonNull) sb.append(ind).append("").append(e.content).append('\n')
    }
}

/**
 * Strips one leading ```json or ``` fence and a trailing ``` before parsing; removePrefix calls
 * run in order, so after "```json" is removed the second finds nothing. A parse error or a top
 * level that is not an object gives null.
 */
private fun parse(content: String): JsonObject? {
    val cleaned = content.trim()
        .removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
    return try { appJson.parseToJsonElement(cleaned) as? JsonObject } catch (_: Exception) { null }
}

/**
 * Known sections come in ReportTitles.sectionOrder, keeping only those present, and the rest
 * follow in JSON order. With sectionOrder [a, b] and keys {x, b, a}, the result is [a, b, x].
 */
private fun orderedKeys(root: JsonObject): List<String> {
    val known = ReportTitles.sectionOrder.filter { root.containsKey(it) }
    val unknown = root.keys.filter { it !in ReportTitles.sectionOrder }
    return known + unknown
}

/**
 * A fact needs a text key and may add only time or quote; any other key makes it an ordinary
 * record.
 */
private fun isFact(o: JsonObject) = "text" in o && o.keys.all { it == "text" || it == "time" || it == "quote" }

/**
 * The status must be a primitive with non-blank content, and a placeholder status still counts. An
 * object or array under status does not.
 */
private fun hasStatus(o: JsonObject) = (o[STATUS] as? JsonPrimitive)?.content?.isNotBlank() == true

/**
 * A missing key and a non-primitive value both read as an empty string, which callers then treat
 * as blank.
 */
private fun str(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.content.orEmpty()

// Плейсхолдеры, которые ИИ иногда подставляет вместо «нет данных» — такие поля
// в карточке надо скрыть целиком, а не показывать фразу-заглушку.
private val PLACEHOLDERS = setOf(
    "не указано", "не указана", "не указан", "не указаны", "имя не указано",
    "нет данных", "не определено", "не определён", "", "", "-", "",
)

/** Подставляет имя пациента вместо токена [ПАЦИЕНТ]. */
fun restoreNames(content: String, patientName: String): String =
    content.replace("[ПАЦИЕНТ]", patientName.ifBlank { "" })

/** true — поле только с плейсхолдером «нет данных», такое прячем. */
fun isPlaceholder(s: String): Boolean = s.trim().lowercase() in PLACEHOLDERS

/**
 * Пусто: null, пустая строка или плейсхолдер, либо массив/объект только из пустого
 * (скрытые ключи не в счёт).
 */
fun isEmpty(e: JsonElement): Boolean = when (e) {
    is JsonNull -> true
    is JsonPrimitive -> e.content.isBlank() || isPlaceholder(e.content)
    is JsonArray -> e.all { isEmpty(it) }
    is JsonObject -> e.all { (k, v) -> k in HIDDEN || isEmpty(v) }
}
