/*
 * Builds a Compose form for editing a protocol JSON object in place. JsonEditor gives each visible
 * top-level key its own section and hands its value to EditNode. EditNode picks a widget from the
 * key and the element type, and recurses into arrays and objects. Edits never mutate anything:
 * each level rebuilds a copy of its JsonObject or JsonArray and passes it up through onValue,
 * until onChange hands the new root to the caller, which owns the state. The field argument
 * carries the enclosing section key down so that choices can tell apart same-named keys such as
 * kind or status, and newItem supplies templates for new list items.
 */
package ru.miriza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import ru.miriza.app.pipeline.ProtocolFields
import ru.miriza.app.pipeline.ProtocolOps

/**
 * Matched by key alone and checked before the element type, so these keys always get a digit field
 * even if the stored value is a string.
 */
private val NUMBER_KEYS = setOf("priceAmount", "order")
/**
 * Matched by key alone like NUMBER_KEYS; any value that is not a boolean is shown as the unclear
 * choice.
 */
private val BOOL_KEYS = setOf("patientAgreed", "discussed")
/**
 * String lists under these keys are edited on one line and split on commas, spaces or semicolons;
 * other string lists use one item per line.
 */
private val COMMA_LISTS = setOf("teeth", "templateIds")

/**
 * Набор полей пустого пункта для известных массивов объектов — используется,
 * когда в списке нет объекта-образца.
 */
private val SHAPES: Map<String, List<String>> = mapOf(
        "complaints" to listOf("text", "teeth", "kind", "quote"),
        "timeline" to listOf("when", "event", "quote"),
        "teeth" to listOf("fdi", "finding", "quote"),
        "diagnoses" to listOf("text", "icd10", "teeth", "source", "quote"),
        "procedureToday" to listOf("text", "teeth", "anesthesia", "quote"),
        "treatmentOptionsDiscussed" to listOf("name", "teeth", "pros", "cons", "priceText", "patientView", "status", "quote"),
        "stages" to listOf("order", "title", "teeth", "description", "visitsEstimate", "priceAmount", "priceText", "priceQuote", "needsDoctorConfirmation"),
        "recommendations" to listOf("text", "kind", "quote"),
        "prescriptions" to listOf("name", "dose", "schedule", "duration", "quote"),
        "agreements" to listOf("text", "kind", "who", "when", "quote"),
        "patientQuestions" to listOf("question", "answered", "answer", "quote"),
        "riskFlags" to listOf("text", "severity", "quote"),
        "forgottenAnamnesisQuestions" to listOf("topic", "question", "why", "priority"),
        "findingsPlain" to listOf("fdi", "plain"),
        "stageExplanations" to listOf("order", "why"),
        "optionsPlain" to listOf("name", "plain"),
)

/**
 * Редактор документа протокола: для каждого видимого ключа из [keys] строит секцию,
 * форма которой собирается рекурсивно по значению (строка/список/объект).
 */
@Composable
fun JsonEditor(value: JsonObject, keys: List<String>, onChange: (JsonObject) -> Unit) {
    // Sections follow the order of keys; a key missing from value is skipped, so this editor never
    // creates top-level fields.
    keys.forEach { key ->
        val v = value[key] ?: return@forEach
        if (key in ProtocolFields.HIDDEN) return@forEach
        IosSection(title = ProtocolFields.title(key)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // top = true hides the inner label because the section already shows the title,
                // and the edited value replaces only this key in a copy of the object.
                EditNode(field = key, key = key, value = v, top = true) { newVal ->
                    onChange(JsonObject(value + (key to newVal)))
                }
            }
        }
    }
}

/** Допустимые варианты для строковых полей, где домен ограничен. */
private fun choices(field: String, key: String): List<String>? = when (key) {
    "severity" -> listOf("высокий", "средний", "низкий")
    "priority" -> listOf("высокая", "средняя", "низкая")
    "kind" -> when (field) {
        "complaints" -> listOf("основная", "дополнительная")
        "recommendations" -> listOf("обследование", "консультация специалиста", "дальнейшее действие", "указание пациенту")
        "agreements" -> listOf("решение", "действие пациента", "обещание врача", "отложено")
        else -> null
    }
    "answered" -> listOf("да", "частично", "нет")
    "status" -> when (field) {
        "agreedPlan" -> listOf("предложен врачом", "предварительно согласован", "окончательно утверждён", "не обсуждался")
        "nextVisit" -> listOf(
            "запись подтверждена",
            "дата согласована, запись требует подтверждения",
            "повторный приём необходим, дата не назначена",
            "пациент сам свяжется с клиникой",
            "сначала обследование",
            "следующий приём не нужен",
            "следующий приём не обсуждался",
        )
        "treatmentOptionsDiscussed" -> listOf("принят", "отклонён", "на рассмотрении", "только обсуждался")
        else -> null
    }
    "source" -> listOf("врач, предварительно", "врач, окончательно")
    else -> null
}

/** Шаблон новой записи для списка [key]: пустая копия первого объекта, иначе форма
 * из [SHAPES], иначе пустая строка. */
private fun newItem(key: String, list: JsonArray): JsonElement {
    (list.firstOrNull() as? JsonObject)?.let { return ProtocolOps.blankLike(it) }
    // Only an empty list reaches this shape (a first object returns above, a first primitive falls
    // through to the empty string). Choices are looked up with the list key as the field.
    if (list.firstOrNull() !is JsonPrimitive && SHAPES.containsKey(key)) {
        // For an empty stages list this yields order 1 (size 0 + 1), priceAmount null,
        // needsDoctorConfirmation false, teeth [] and empty strings elsewhere.
        return JsonObject(SHAPES.getValue(key).associateWith { field ->
            when {
                // teeth is tested first, so it becomes an empty array even though it is also in
                // COMMA_LISTS.
                field == "teeth" -> JsonArray(emptyList())
                field == "order" -> JsonPrimitive(list.size + 1)
                field in NUMBER_KEYS || field in BOOL_KEYS -> JsonNull
                field == "needsDoctorConfirmation" -> JsonPrimitive(false)
                else -> choices(key, field)?.first()?.let { JsonPrimitive(it) } ?: JsonPrimitive("")
            }
        })
    }
    // Reached when the first item is a primitive, or when the list is empty and its key has no
    // entry in SHAPES.
    return JsonPrimitive("")
}

/**
 * Renders one node; the first matching branch of the when draws it and returns, so the order of
 * branches decides, e.g. a number key wins over a choice domain. key is this node's JSON key;
 * field is the section key that choices uses to look up its options.
 */
@Composable
private fun EditNode(
    field: String,
    key: String,
    value: JsonElement,
    top: Boolean = false,
    onValue: (JsonElement) -> Unit,
) {
    val colors = Ios.colors
    val label = if (top) "" else ProtocolFields.title(key)
    when {
        // Число.
        key in NUMBER_KEYS -> {
            // Values that are not whole numbers, such as strings or fractions, show as an empty
            // field, and the first edit replaces them.
            val str = (value as? JsonPrimitive)?.longOrNull?.toString() ?: ""
            Labeled(label) {
                IosField(str, { s ->
                    val n = s.filter { it.isDigit() }.take(9).toLongOrNull()
                    onValue(if (n == null) JsonNull else JsonPrimitive(n))
                }, placeholder = if (key == "priceAmount") "не названа" else "", keyboard = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            return
        }
        // Булево.
        key in BOOL_KEYS -> {
            val b = (value as? JsonPrimitive)?.booleanOrNull
            Labeled(label) {
                val selected = when (b) { true -> "да"; false -> "нет"; null -> "неясно" }
                // Picking "неясно" writes JsonNull, matching how a missing or unreadable boolean
                // is shown.
                Chips(listOf("да", "нет", "неясно"), selected) { v ->
                    onValue(when (v) { "да" -> JsonPrimitive(true); "нет" -> JsonPrimitive(false); else -> JsonNull })
                }
            }
            return
        }
        // Строка с ограниченным доменом.
        value is JsonPrimitive && choices(field, key) != null -> {
            Labeled(label) {
                // Not null here because the branch condition has just checked the same call.
                val opts = choices(field, key)!!
                // A stored value outside the options, including JsonNull whose content is "null",
                // highlights no chip until one is tapped.
                val s = value.content
                Chips(opts, s) { v -> onValue(JsonPrimitive(v)) }
            }
            return
        }
        // Строка — свободно.
        value is JsonPrimitive -> {
            Labeled(label) {
                // JsonNull is shown as empty instead of its content "null"; any edit stores a
                // string, so a number edited here becomes a string.
                val s = if (value is JsonNull) "" else value.content
                IosField(
                    s, { onValue(JsonPrimitive(it)) },
                    placeholder = if (top) "Не обсуждалось" else "",
                    singleLine = false,
                    keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
            }
            return
        }
        // This branch takes lists of primitives. Top-level teeth is excluded because its items are
        // objects. An empty list whose key has an entry in SHAPES, and which is not a comma list,
        // falls to the array branch below so that adding an item builds an object; e.g. an empty
        // diagnoses list gets item cards, while an empty teeth list inside a complaint gets a text
        // field.
        value is JsonArray &&
                value.all { it is JsonPrimitive } &&
                !(top && key == "teeth") &&
                (key in COMMA_LISTS || value.isNotEmpty() || !SHAPES.containsKey(key)) -> {
            // Список строк одним полем: через запятую или по одному на строку.
            Labeled(label) {
                val asComma = key in COMMA_LISTS
                val current = value.mapNotNull { (it as? JsonPrimitive)?.content }
                // E.g. ["11","12"] shows as "11, 12" in comma mode and as "11\n12" otherwise.
                val joined = current.joinToString(if (asComma) ", " else "\n")
                // The typed text stays shown while it reads as the same list, so a separator or a
                // space typed after an item is kept until the next letter comes.
                val typed = remember { mutableStateOf(joined) }
                // In comma mode a space also separates items, so "11, 12 13;14" parses to [11, 12,
                // 13, 14] and an item cannot contain a space.
                val items = { text: String ->
                    val parts = if (asComma) text.split(',', ' ', ';') else text.split('\n')
                    parts.map { it.trim() }.filter { it.isNotEmpty() }
                }
                // remember has no key, so typed can go stale after an outside change; the
                // comparison then falls back to the text built from the stored list.
                IosField(
                    if (items(typed.value) == current) typed.value else joined,
                    { text ->
                        typed.value = text
                        // Every keystroke stores the parsed list; clearing the field stores an
                        // empty array.
                        onValue(JsonArray(items(text).map(::JsonPrimitive)))
                    },
                    placeholder = if (asComma) "через запятую" else "по одному на строку",
                    singleLine = asComma,
                )
            }
            return
        }
        // Массив объектов (или произвольный массив).
        value is JsonArray -> {
            if (label.isNotEmpty()) SubLabel(label)
            // Each item gets a bordered card of its own; edits and removals copy the list and
            // change only index i.
            value.forEachIndexed { i, item ->
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, colors.separator.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The item gets the same field and key as its list, so object items resolve
                    // choices against the list's section.
                    EditNode(field, key, item) { newVal ->
                        val n = value.toMutableList(); n[i] = newVal
                        onValue(JsonArray(n))
                    }
                    IosText(
                        "Удалить пункт", Ios.footnote, colors.red,
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).iosClickable {
                            val n = value.toMutableList(); n.removeAt(i)
                            onValue(JsonArray(n))
                        },
                    )
                }
            }
            IosText(
                "+ Добавить пункт",
                color = colors.accent,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp).iosClickable {
                    // Appends a template built from the current list, see newItem.
                    onValue(JsonArray(value + newItem(key, value)))
                },
            )
            return
        }
        // Объект: каждое видимое поле редактируется отдельно.
        value is JsonObject -> {
            // A nested object gets a bold heading unless it sits at the top or directly in a list
            // item, where the label is empty or equal to the parent's.
            if (label.isNotEmpty()) SubLabel(label)
            value.forEach { (k, v) ->
                if (k in ProtocolFields.HIDDEN) return@forEach
                // Inside stages the field becomes "agreedPlan.stages", so stage keys such as
                // status do not pick up the options of the enclosing section.
                EditNode(if (key == "stages") "agreedPlan.stages" else field, k, v) { newVal ->
                    onValue(JsonObject(value + (k to newVal)))
                }
            }
            return
        }
    }
}

@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (label.isNotEmpty()) {
            // The caption is drawn only when there is one; top-level nodes pass an empty label.
            IosText(label, Ios.footnote, Ios.colors.secondaryLabel, Modifier.padding(start = 16.dp, top = 6.dp))
        }
        content()
    }
}

@Composable
private fun SubLabel(text: String) {
    IosText(text, Ios.subhead, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp), weight = FontWeight.SemiBold)
}

/**
 * Single-choice row that scrolls sideways so long option lists fit; the selection is matched by
 * exact string equality, and tapping the chosen chip sends it again rather than clearing it.
 */
@Composable
fun Chips(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    val colors = Ios.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { opt ->
            val on = opt == selected
            // Draws the chosen chip filled with the accent color and in bold, and the others
            // plain; one line each so chips keep their width in the scrolling row.
            IosText(
                opt, Ios.footnote, if (on) Color.White else colors.label,
                Modifier.clip(CircleShape)
                    .background(if (on) colors.accent else colors.fill)
                    .iosClickable { onSelect(opt) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                weight = if (on) FontWeight.SemiBold else null,
                maxLines = 1,
            )
        }
    }
}
