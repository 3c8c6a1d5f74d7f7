/*
 * Stand-in for the language model behind the app's server (POST /v1/analyses): each result is
 * computed from the request by plain deterministic rules instead of a model, shaped as the app
 * reads it (data/PipelineRunner.applyConsultation / applyFollowUp, pipeline/ProtocolFields,
 * ui/JsonEditor, pipeline/MemoBuilder, report/ReportV2). Speakers alternate doctor/patient by
 * segment id unless the request names their roles; complaints are quoted from the patient;
 * allergies, medications and illnesses are found by keywords. Texts are echoed as they came, so
 * de-identification labels such as [ПАЦИЕНТ 1.1] go back unchanged.
 */
package ru.miriza.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.math.roundToInt

/** One transcript segment of a request, with the role the rules gave it. */
internal class StubSegment(val id: Int, val start: Double, val end: Double, val text: String, val role: String)

internal object StubAnalysis {
    const val DOCTOR = "doctor"
    const val PATIENT = "patient"

    /** The protocol's sections, in the app's order; the string ones and the rest as the app shapes them. */
    private val ORDER = listOf(
        "summary", "reasonForVisit", "complaints", "anamnesisMorbi", "anamnesisVitae", "allergies",
        "currentMedications", "timeline", "examination", "teeth", "diagnoses", "procedureToday",
        "treatmentOptionsDiscussed", "agreedPlan", "recommendations", "prescriptions", "nextVisit",
        "agreements", "informedConsentDiscussed", "patientQuestions", "riskFlags",
        "forgottenAnamnesisQuestions",
    )
    private val STRING_FIELDS = setOf(
        "summary", "reasonForVisit", "anamnesisMorbi", "anamnesisVitae", "allergies", "currentMedications", "examination",
    )
    private val QUOTE_KEYS = setOf("quote", "priceQuote", "agreementQuote", "evidence", "anchorQuote", "questionQuote", "answerQuote")
    private val NOT_DISCUSSED = setOf("", "не обсуждался", "следующий приём не обсуждался")

    private val COMPLAINT = listOf(
        "болит", "болят", "боль", "болел", "ноет", "ноют", "беспоко", "шата", "кровоточ", "чувствител",
        "реагир", "опух", "отек", "скол", "сломал", "выпал", "жалоб", "застрева",
    )
    private val AGREED = listOf("договорил", "запиш", "назнача", "рекоменд", "сделаем", "планируем", "приходите", "придите")
    private val NEXT_VISIT = listOf("приходите", "придите", "следующ", "повторн", "запиш", "записа", "запись")

    /** A topic of the history the doctor should ask about, the protocol field it goes to, and how to ask. */
    private class Topic(val category: String, val field: String, val stems: List<String>, val title: String, val question: String, val why: String, val priority: String)

    private val TOPICS = listOf(
        Topic("allergy", "allergies", listOf("аллерг", "непереносим"), "Аллергии",
            "Есть ли у вас аллергия на лекарства или на анестезию?",
            "От этого зависит выбор анестезии и препаратов.", "высокая"),
        Topic("medication", "currentMedications",
            listOf("принима", "таблет", "препарат", "антибиот", "обезбол", "пью"),
            "Принимаемые препараты", "Какие лекарства вы сейчас принимаете?",
            "Некоторые препараты влияют на кровоточивость и на назначения.", "высокая"),
        Topic("diagnosis", "anamnesisVitae",
            listOf("диабет", "гипертон", "давлен", "астм", "гепатит", "сердц", "сердеч", "инфаркт", "инсульт", "заболеван", "болезн", "щитовид", "эпилеп", "беремен"),
            "Общие заболевания", "Есть ли у вас хронические заболевания: сердце, давление, диабет?",
            "Общее здоровье определяет, какое лечение безопасно.", "средняя"),
    )

    // ---- kinds ------------------------------------------------------------

    /** kind "consultation": roles, a protocol with the complaint quoted, its field meta, omissions, communication and metrics. */
    fun consultation(segs: List<StubSegment>): JsonObject {
        val complaint = segs.firstOrNull { it.role == PATIENT && hits(it.text, COMPLAINT) }
            ?: segs.firstOrNull { it.role == PATIENT && it.text.isNotBlank() }
        val protocol = emptyProtocol().toMutableMap()
        val meta = LinkedHashMap<String, JsonElement>()
        if (complaint != null) {
            val text = complaint.text.trim()
            protocol["reasonForVisit"] = JsonPrimitive(text)
            protocol["complaints"] = buildJsonArray {
                addJsonObject { put("text", text); put("teeth", teeth(text)); put("kind", "основная"); put("quote", text) }
            }
            meta["reasonForVisit"] = supported(listOf(text))
            meta["complaints"] = supported(listOf(text))
        }
        return buildJsonObject {
            putJsonArray("roles") { segs.forEach { s -> addJsonObject { put("id", s.id); put("role", s.role) } } }
            put("protocol", JsonObject(protocol))
            put("fieldMeta", JsonObject(meta))
            putJsonObject("verification") { put("omissions", omissions(segs, JsonObject(protocol), setOfNotNull(complaint))) }
            put("communication", communicationOf(segs))
            put("metrics", metricsOf(segs))
        }
    }

    /** kind "verify": each filled field is supported when its quotes (or its text) stand in the transcript; omissions the protocol lacks. */
    fun verify(segs: List<StubSegment>, protocol: JsonObject): JsonObject {
        val transcript = norm(segs.joinToString(" ") { it.text })
        fun verbatim(s: String) = norm(s).let { it.length >= 8 && transcript.contains(it) }
        val meta = ORDER.filter { filled(protocol[it]) }.associateWith { key ->
            val quotes = strings(protocol.getValue(key)) { k -> k in QUOTE_KEYS }.filter(::verbatim)
            val sources = quotes.ifEmpty { strings(protocol.getValue(key)) { k -> k !in QUOTE_KEYS }.filter(::verbatim) }
            supported(sources.distinct())
        }
        return buildJsonObject {
            put("fieldMeta", JsonObject(meta))
            putJsonObject("verification") { put("omissions", omissions(segs, protocol, emptySet())) }
        }
    }

    /** kind "communication". */
    fun communication(segs: List<StubSegment>): JsonObject = buildJsonObject {
        put("communication", communicationOf(segs))
        put("metrics", metricsOf(segs))
    }

    /** kind "memo": the patient memo put together from the protocol sent, and the templates that fit today's procedures. */
    fun memo(p: JsonObject, templates: List<Pair<String, String>>): JsonObject {
        val recs = objects(p["recommendations"]).map { str(it, "text") }.filter { it.isNotBlank() }
        val meds = objects(p["prescriptions"]).filter { str(it, "name").isNotBlank() }
        val done = objects(p["procedureToday"]).map { str(it, "text") }.filter { it.isNotBlank() }
        val diagnoses = objects(p["diagnoses"]).filter { str(it, "text").isNotBlank() }
        val purpose = str(p["nextVisit"] as? JsonObject, "purpose")
        val reason = str(p, "reasonForVisit")
        val summary = listOf(
            str(p, "summary").ifBlank { if (reason.isBlank()) "" else "Причина обращения: ${reason.trimEnd('.')}." },
            if (diagnoses.isEmpty()) "" else "Диагноз: " + diagnoses.joinToString("; ") { str(it, "text") } + ".",
        ).filter { it.isNotBlank() }.joinToString(" ")
        val doneText = norm(done.joinToString(" "))
        val templateIds = templates.filter { (_, title) ->
            val words = norm(title).split(' ').filter { it.length >= 5 && it != "после" }
            words.isNotEmpty() && words.all { doneText.contains(it.take(5)) }
        }.map { it.first }
        val memo = buildJsonObject {
            put("visitSummary", summary)
            putJsonArray("findingsPlain") {
                objects(p["teeth"]).filter { str(it, "finding").isNotBlank() }
                    .forEach { t -> addJsonObject { put("fdi", str(t, "fdi")); put("plain", str(t, "finding")) } }
                diagnoses.forEach { d ->
                    addJsonObject { put("fdi", strings(d["teeth"]) { true }.firstOrNull() ?: ""); put("plain", str(d, "text")) }
                }
            }
            putJsonArray("doneTodayPlain") { done.forEach { add(it) } }
            putJsonArray("recommendationsPlain") { recs.take(MAX_RECOMMENDATIONS).forEach { add(it) } }
            putJsonArray("stageExplanations") {
                objects((p["agreedPlan"] as? JsonObject)?.get("stages")).filter { str(it, "description").isNotBlank() }.forEach { st ->
                    addJsonObject { put("order", st["order"] ?: JsonNull); put("why", str(st, "description")) }
                }
            }
            putJsonArray("optionsPlain") {
                objects(p["treatmentOptionsDiscussed"]).filter { str(it, "name").isNotBlank() }.forEach { o ->
                    val plain = listOf("плюсы" to text(o["pros"]), "минусы" to text(o["cons"]), "цена" to text(o["priceText"]))
                        .filter { it.second.isNotBlank() }.joinToString("; ") { "${it.first}: ${it.second}" }
                    addJsonObject { put("name", str(o, "name")); put("plain", plain) }
                }
            }
            putJsonArray("patientQuestions") {
                objects(p["patientQuestions"]).filter { str(it, "question").isNotBlank() }.forEach { q ->
                    addJsonObject { put("question", str(q, "question")); put("answer", str(q, "answer")) }
                }
            }
            putJsonArray("keyPoints") {
                (recs.take(3) + meds.map { listOf(str(it, "name"), str(it, "schedule")).filter(String::isNotBlank).joinToString(": ") } +
                    listOfNotNull(purpose.takeIf { it.isNotBlank() }?.let { "Следующий визит: $it" })).take(5).forEach { add(it) }
            }
            putJsonArray("templateIds") { templateIds.forEach { add(it) } }
            put("extraRecommendationsDropped", (recs.size - MAX_RECOMMENDATIONS).coerceAtLeast(0))
        }
        return buildJsonObject { put("memo", memo) }
    }

    /**
     * The older short report (no kind): a report of the second form from the plain text sent.
     * Complaints are the lines (not questions) that speak of pain or trouble; agreements and the
     * next visit are found by keywords; history topics never mentioned are the anamnesis gaps.
     */
    fun report(text: String, sourceLabel: String): JsonObject {
        val lines = text.replace("\r\n", "\n").split('\n')
            .map { it.trim().replace(TIMECODE, "").trim() }
            .filter { it.isNotEmpty() && !HEADER.matches(it) }
        val complaints = lines.filter { hits(it, COMPLAINT) && !it.endsWith("?") }
        val agreed = lines.filter { hits(it, AGREED) }
        val visit = lines.filter { hits(it, NEXT_VISIT) }
        val visitDate = visit.firstNotNullOfOrNull { DATE_OR_TIME.find(it)?.value }.orEmpty()
        return buildJsonObject {
            put("summary", listOf(
                "${sourceLabel.ifBlank { "Консультация" }}: реплик в тексте — ${lines.size}.",
                complaints.firstOrNull()?.let { "Жалоба: $it" }.orEmpty(),
            ).filter { it.isNotBlank() }.joinToString(" "))
            putJsonObject("clinical_picture") {
                put("reason_for_visit", complaints.firstOrNull().orEmpty())
                putJsonArray("complaints") {
                    complaints.take(5).forEach { c ->
                        addJsonObject { put("text", c); put("teeth", teeth(c).joinToString(", ") { (it as JsonPrimitive).content }); put("details", "") }
                    }
                }
                putJsonArray("anamnesis") {
                    // A question is kept with the line that answers it.
                    lines.indices.filter { i -> TOPICS.any { hits(lines[i], it.stems) } }.forEach { i ->
                        val answer = lines.getOrNull(i + 1)?.takeIf { lines[i].endsWith("?") }
                        addJsonObject { put("text", listOfNotNull(lines[i], answer).joinToString(" ")) }
                    }
                }
            }
            putJsonObject("outcomes") {
                putJsonArray("agreed") {
                    agreed.forEach { addJsonObject { put("text", it); put("kind", "решение"); put("who", "не определено"); put("when", "") } }
                }
                putJsonObject("next_visit") {
                    when {
                        visit.isEmpty() -> put("status", "следующий приём не обсуждался")
                        visitDate.isNotBlank() -> {
                            put("status", "дата согласована, запись требует подтверждения"); put("date_time", visitDate)
                            put("what_is_missing", "Подтверждение записи"); put("next_actor", "клиника")
                        }
                        else -> {
                            put("status", "повторный приём необходим, дата не назначена")
                            put("what_is_missing", "Дата следующего приёма"); put("next_actor", "клиника")
                        }
                    }
                }
            }
            putJsonArray("anamnesis_gaps") {
                TOPICS.filter { t -> lines.none { hits(it, t.stems) } }.forEach { t ->
                    addJsonObject {
                        put("topic", t.title); put("why_important", t.why)
                        put("suggested_question", t.question); put("priority", t.priority)
                    }
                }
            }
        }
    }

    // ---- rules ------------------------------------------------------------

    /** Roles as the request names them, else doctor for odd ids and patient for even ones. */
    fun roleOf(id: Int, given: Map<Int, String>): String = given[id] ?: if (id % 2 != 0) DOCTOR else PATIENT

    /**
     * For each topic whose field the protocol leaves empty, the first segment (outside [skip] and
     * not taken by an earlier topic) that speaks of it; a doctor's question is answered by the
     * next segment. Mentions already in the protocol's text are left out.
     */
    private fun omissions(segs: List<StubSegment>, protocol: JsonObject, skip: Set<StubSegment>): JsonArray {
        val known = norm(strings(protocol) { true }.joinToString(" "))
        val used = skip.toMutableSet()
        return buildJsonArray {
            for (t in TOPICS) {
                if (filled(protocol[t.field])) continue
                val i = segs.indices.firstOrNull { segs[it] !in used && hits(segs[it].text, t.stems) && !known.contains(norm(segs[it].text)) } ?: continue
                val hit = segs[i]
                used += hit
                val answer = segs.getOrNull(i + 1)?.takeIf { hit.role == DOCTOR && hit.text.trim().endsWith("?") && it.role == PATIENT }
                addJsonObject {
                    put("field", t.field); put("category", t.category)
                    put("suggestion", (answer ?: hit).text.trim()); put("quote", hit.text.trim())
                    put("why", "${t.title}: упомянуто в разговоре, в протоколе не отражено.")
                }
            }
        }
    }

    private fun communicationOf(segs: List<StubSegment>): JsonObject {
        val doctorQ = segs.filter { it.role == DOCTOR && it.text.contains('?') }
        val patientQ = segs.indices.filter { segs[it].role == PATIENT && segs[it].text.contains('?') }
        val answers = patientQ.associateWith { i -> segs.getOrNull(i + 1)?.takeIf { it.role == DOCTOR }?.text?.trim() }
        return buildJsonObject {
            put("summary", "Врач задал вопросов: ${doctorQ.size}. Пациент задал вопросов: ${patientQ.size}, " +
                "ответ прозвучал на ${answers.values.count { it != null }}.")
            putJsonArray("doctorQuestions") { doctorQ.forEach { q -> addJsonObject { put("text", q.text.trim()); put("quote", q.text.trim()) } } }
            putJsonArray("patientQuestions") {
                patientQ.forEach { i ->
                    addJsonObject {
                        put("question", segs[i].text.trim()); put("answered", if (answers[i] != null) "да" else "нет")
                        put("answer", answers[i].orEmpty()); put("quote", segs[i].text.trim())
                    }
                }
            }
        }
    }

    private fun metricsOf(segs: List<StubSegment>): JsonObject {
        fun words(role: String) = segs.filter { it.role == role }.sumOf { s -> s.text.split(WORD_SPLIT).count { it.isNotBlank() } }
        val dw = words(DOCTOR)
        val pw = words(PATIENT)
        return buildJsonObject {
            put("segments", segs.size)
            put("doctorSegments", segs.count { it.role == DOCTOR })
            put("patientSegments", segs.count { it.role == PATIENT })
            put("doctorWords", dw)
            put("patientWords", pw)
            put("doctorTalkSharePercent", if (dw + pw == 0) 0 else (dw * 100.0 / (dw + pw)).roundToInt())
            put("durationSeconds", if (segs.isEmpty()) 0 else (segs.maxOf { it.end } - segs.minOf { it.start }).roundToInt())
            put("doctorQuestions", segs.count { it.role == DOCTOR && it.text.contains('?') })
            put("patientQuestions", segs.count { it.role == PATIENT && it.text.contains('?') })
        }
    }

    /** Every section present: strings and lists empty, the plan and the next visit "not discussed". */
    private fun emptyProtocol(): JsonObject = JsonObject(ORDER.associateWith { key ->
        when (key) {
            in STRING_FIELDS -> JsonPrimitive("")
            "agreedPlan" -> buildJsonObject {
                put("status", "не обсуждался"); put("chosenOption", ""); put("patientAgreed", JsonNull); putJsonArray("stages") {}
            }
            "nextVisit" -> buildJsonObject {
                put("status", "следующий приём не обсуждался"); put("whenPhrase", ""); put("explicitDate", "")
                put("purpose", ""); putJsonArray("preparation") {}; put("whatIsMissing", ""); put("nextActor", "")
            }
            "informedConsentDiscussed" -> buildJsonObject { put("discussed", false); put("quote", "") }
            else -> JsonArray(emptyList())
        }
    })

    private fun supported(sources: List<String>): JsonObject = buildJsonObject {
        put("status", if (sources.isEmpty()) "unsupported" else "supported")
        put("unsupported", sources.isEmpty())
        putJsonArray("sources") { sources.forEach { add(it) } }
    }

    /** Tooth numbers (FDI) named in a text that speaks of a tooth. */
    private fun teeth(text: String): JsonArray =
        if (!norm(text).contains("зуб")) JsonArray(emptyList())
        else JsonArray(FDI.findAll(text).map { JsonPrimitive(it.value) }.distinct().toList())

    // ---- helpers ----------------------------------------------------------

    private const val MAX_RECOMMENDATIONS = 7
    private val TIMECODE = Regex("""^\[\d{1,2}:\d{2}:\d{2}]\s*""")
    private val HEADER = Regex("""^—\s*Запись\s+\d+\s*—$""")
    private val DATE_OR_TIME = Regex("""\[ДАТА[^\]]*]|\b\d{1,2}[:.]\d{2}\b|\b\d{1,2}\s+(января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря)""")
    private val FDI = Regex("""(?<!\d)([1-4][1-8]|[5-8][1-5])(?!\d)""")
    private val WORD_SPLIT = Regex("""[^\p{L}\p{N}]+""")

    private fun norm(s: String) = s.lowercase().replace('ё', 'е').replace(WORD_SPLIT, " ").trim()

    private fun hits(text: String, stems: List<String>): Boolean =
        norm(text).split(' ').any { w -> stems.any { w.startsWith(it) } }

    /** Has content as the app counts it: non-blank text, numbers, true, or a status other than "not discussed". */
    private fun filled(e: JsonElement?): Boolean = when (e) {
        null, is JsonNull -> false
        is JsonPrimitive -> if (e.isString) e.content.isNotBlank() else e.booleanOrNull != false
        is JsonArray -> e.any { filled(it) }
        is JsonObject -> e.any { (k, v) -> k != "status" && k !in QUOTE_KEYS && filled(v) } ||
            (e["status"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty() !in NOT_DISCUSSED
    }

    /** Non-blank string values in [e] whose object key passes [key] (array items count as their parent's key). */
    private fun strings(e: JsonElement?, key: (String) -> Boolean): List<String> {
        val out = mutableListOf<String>()
        fun walk(x: JsonElement?, k: String?) {
            when (x) {
                is JsonObject -> x.forEach { (kk, v) -> walk(v, kk) }
                is JsonArray -> x.forEach { walk(it, k) }
                is JsonPrimitive -> if (x.isString && x.content.isNotBlank() && (k == null || key(k))) out += x.content.trim()
                null -> {}
            }
        }
        walk(e, null)
        return out
    }

    private fun objects(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    private fun str(o: JsonObject?, key: String): String = ((o?.get(key) as? JsonPrimitive)?.takeIf { it.isString })?.content?.trim().orEmpty()

    /** A string, or the strings of a list joined. */
    private fun text(e: JsonElement?): String = strings(e) { true }.joinToString(", ")
}
