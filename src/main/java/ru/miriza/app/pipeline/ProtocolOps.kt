/*
 * Edits a dental-visit protocol JsonObject and a parallel metadata object keyed by field name,
 * never mutating inputs: each editing function copies into a mutable map, changes it and wraps a
 * new JsonObject. changedFields finds keys whose values differ, markEdited flags those keys in the
 * metadata, and mergeMeta carries the flags from earlier metadata into freshly built metadata.
 * insertSuggestion returns the slot it actually wrote, so callers can mark metadata for that slot.
 */
package ru.miriza.app.pipeline

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Чистая логика операций с протоколом и его метаданными на уровне JSON/JsonObject.
 *
 * - insertSuggestion: вставка предложения ассистента в field-слот (категория → слот).
 * - markSupported: статус supported + источник-цитата.
 * - markEdited: помечает поле(я) как правленные врачом (editedByDoctor).
 * - mergeMeta: переносит редакции врача в новые метаданные.
 */
object ProtocolOps {
    /**
     * A key present on only one side counts as changed because the missing side reads as null; old
     * {a:1,b:2} and new {a:1,b:3,c:4} give {b,c}.
     */
    fun changedFields(old: JsonObject, new: JsonObject): Set<String> =
        (old.keys + new.keys).filterTo(mutableSetOf()) { old[it] != new[it] }

    fun markEdited(meta: JsonObject, fields: Set<String>): JsonObject {
        // An empty set returns the same meta instance unchanged.
        if (fields.isEmpty()) return meta
        val m = meta.toMutableMap()
        for (f in fields) {
            // A field with no object entry gets a new one with status "unchecked"; an existing
            // entry keeps all its keys and only gains the flag.
            val base = (m[f] as? JsonObject)?.toMutableMap()
                ?: mutableMapOf<String, JsonElement>("status" to JsonPrimitive("unchecked"))
            base["editedByDoctor"] = JsonPrimitive(true)
            m[f] = JsonObject(base)
        }
        return JsonObject(m)
    }

    fun mergeMeta(fresh: JsonObject, previous: JsonObject): JsonObject {
        // Only entries whose editedByDoctor reads as boolean true survive.
        val edited = previous.filterValues {
            ((it as? JsonObject)?.get("editedByDoctor") as? JsonPrimitive)?.booleanOrNull == true
        }
        // Only the flag is carried over; status, sources and other keys of the previous entries
        // are not copied into fresh.
        return markEdited(fresh, edited.keys)
    }

    /** Вставляет предложение ассистента. Возвращает (новый protocol, реальное имя слота). */
    fun insertSuggestion(protocol: JsonObject, field: String, category: String, suggestion: String, quote: String): Pair<JsonObject, String> {
        // The slot comes from the category's mapping, falling back to "agreements", whenever field
        // is blank, not a known field, or "forgottenAnamnesisQuestions".
        val f = if (field.isBlank() || field !in ProtocolFields.ORDER || field == "forgottenAnamnesisQuestions")
            ProtocolFields.CATEGORY_FIELD[category] ?: "agreements" else field
        val p = protocol.toMutableMap()
        val text = suggestion.trim()

        when {
            f in ProtocolFields.STRING_FIELDS -> {
                val cur = (p[f] as? JsonPrimitive)?.content?.trim() ?: ""
                // Appends with "; ": current "caries 36" plus "x-ray" gives "caries 36; x-ray"; a
                // blank current value yields just the text.
                p[f] = JsonPrimitive(if (cur.isNotEmpty()) "$cur; $text" else text)
            }
            f == "agreedPlan" -> {
                val ap = (p["agreedPlan"] as? JsonObject)?.toMutableMap() ?: mutableMapOf<String, JsonElement>()
                val stages = (ap["stages"] as? JsonArray)?.toMutableList() ?: mutableListOf<JsonElement>()
                // The new stage's order is the count before adding plus one, so with two stages it
                // gets 3; existing stages are not renumbered.
                stages.add(JsonObject(linkedMapOf(
                    "order" to JsonPrimitive(stages.size + 1),
                    "title" to JsonPrimitive(text),
                    "teeth" to JsonArray(emptyList()),
                    "description" to JsonPrimitive(""), "visitsEstimate" to JsonPrimitive(""), "priceAmount" to JsonNull,
                    "priceText" to JsonPrimitive(""), "priceQuote" to JsonPrimitive(""), "needsDoctorConfirmation" to JsonPrimitive(false),
                )))
                ap["stages"] = JsonArray(stages)
                p["agreedPlan"] = JsonObject(ap)
            }
            f == "nextVisit" -> {
                val nv = (p["nextVisit"] as? JsonObject)?.toMutableMap() ?: mutableMapOf<String, JsonElement>()
                val cur = (nv["purpose"] as? JsonPrimitive)?.content?.trim() ?: ""
                nv["purpose"] = JsonPrimitive(if (cur.isNotEmpty()) "$cur; $text" else text)
                p["nextVisit"] = JsonObject(nv)
            }
            f == "informedConsentDiscussed" -> {
                // Overwrites any earlier value; only the quote is stored, not the suggestion text.
                p[f] = JsonObject(linkedMapOf("discussed" to JsonPrimitive(true), "quote" to JsonPrimitive(quote)))
            }
            else -> {
                val arr = (p[f] as? JsonArray)?.toMutableList() ?: mutableListOf<JsonElement>()
                // The first existing item serves as the template, so the new item gets the same
                // keys with blanked values.
                val template = arr.firstOrNull() as? JsonObject
                val primary = ProtocolFields.PRIMARY[f] ?: "text"
                val blank = LinkedHashMap<String, JsonElement>()
                if (template != null) for ((k, v) in template) blank[k] = blankLike(v)
                // The primary key overrides any template value, defaulting to "text" when the slot
                // has no mapping.
                blank[primary] = JsonPrimitive(text)
                if (f != "forgottenAnamnesisQuestions") blank["quote"] = JsonPrimitive(quote)
                if (f == "agreements" && "kind" !in blank) blank["kind"] = JsonPrimitive("решение")
                arr.add(JsonObject(blank))
                p[f] = JsonArray(arr)
            }
        }
        return JsonObject(p) to f
    }

    /** Статус supported + источник-цитата, без правки текста. */
    fun markSupported(meta: JsonObject, field: String, quote: String): JsonObject {
        val m = meta.toMutableMap()
        val base = (m[field] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        val srcs = (base["sources"] as? JsonArray)?.toMutableList() ?: mutableListOf()
        srcs.add(JsonPrimitive(quote))
        base["status"] = JsonPrimitive("supported")
        base["unsupported"] = JsonPrimitive(false)
        // distinct keeps the first occurrence, so adding an already stored quote leaves sources
        // unchanged.
        base["sources"] = JsonArray(srcs.distinct())
        base["editedByDoctor"] = JsonPrimitive(true)
        m[field] = JsonObject(base)
        return JsonObject(m)
    }

    /**
     * Strings become "", arrays become empty, objects keep their keys with blanked values, and
     * numbers and booleans become null.
     */
    fun blankLike(v: JsonElement): JsonElement = when (v) {
        is JsonArray -> JsonArray(emptyList())
        is JsonObject -> JsonObject(v.mapValues { blankLike(it.value) })
        is JsonNull -> JsonNull
        is JsonPrimitive -> when {
            v.isString -> JsonPrimitive("")
            v.booleanOrNull != null -> JsonNull
            else -> JsonNull
        }
    }

    fun hasContent(e: JsonElement?): Boolean = when (e) {
        null, is JsonNull -> false
        is JsonPrimitive -> if (e.isString) e.content.isNotBlank() else (e.booleanOrNull != false)
        is JsonArray -> e.isNotEmpty() && e.any { hasContent(it) }
        is JsonObject -> {
            // Hidden keys and "status" are skipped here; status is judged separately below.
            val any = e.any { (k, v) -> k !in ProtocolFields.HIDDEN && k != "status" && hasContent(v) }
            // A status counts as content unless blank or one of the two "not discussed" phrases.
            any || (e["status"] as? JsonPrimitive)?.content?.let { s ->
                s.isNotBlank() && s != "не обсуждался" && s != "следующий приём не обсуждался"
            } == true
        }
    }
}
