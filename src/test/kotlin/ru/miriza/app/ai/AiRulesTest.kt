/*
 * Plain unit checks of the pipeline helpers, run without the Android UI. Deidentifier labels
 * personal data in text and JSON and restores it from its map, and PipelineJson.recheckQuotes
 * blanks quotes that TranscriptIndex cannot find. ProtocolOps inserts suggestions and keeps edit
 * marks in the field meta, and MemoBuilder renders the memo as plain text and as HTML. Inputs are
 * JSON literals parsed by json, and the assertions compare exact strings, so the wording and
 * layout these objects produce are pinned here.
 */
package ru.miriza.app.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.miriza.app.anon.Anonymizer
import ru.miriza.app.core.Patient
import ru.miriza.app.data.appJson
import ru.miriza.app.pipeline.ClinicRef
import ru.miriza.app.pipeline.Deidentifier
import ru.miriza.app.pipeline.MemoBuilder
import ru.miriza.app.pipeline.MemoInput
import ru.miriza.app.pipeline.PipelineJson
import ru.miriza.app.pipeline.ProtocolOps
import ru.miriza.app.pipeline.SimpleDate
import ru.miriza.app.pipeline.TranscriptIndex
import ru.miriza.app.pipeline.TranscriptLine

/** The rules the AI analysis rests on: de-identification, quote checks, protocol edits, the memo. */
class AiRulesTest {
    /**
     * Parses the text and takes the root as an object; input that is not an object fails.
     */
    private fun json(s: String) = appJson.parseToJsonElement(s).jsonObject

    @Test fun deidentificationRoundTrip() {
        val d = Deidentifier.forPatient("Петров Иван Сергеевич")
        val text = "Петров Иван, телефон +7 912 345-67-89. Петрову звонила Мария Кузнецова, почта ivan@mail.ru, приём 12.03.2024."
        val out = d.process(text)
        // None of the seven personal values may survive processing.
        for (secret in listOf("Петров", "Иван", "912", "Мария", "Кузнецова", "ivan@mail.ru", "12.03.2024")) {
            assertFalse(secret, out.contains(secret))
        }
        assertTrue(out, out.contains("[ПАЦИЕНТ 1.1]") && out.contains("[ПАЦИЕНТ 1.2]") && out.contains("[ТЕЛЕФОН 1.1]"))
        // Eight replacements are counted for this text.
        assertEquals(8, d.replaced)
        // Reidentifying with the map gives back the exact input.
        assertEquals(text, Deidentifier.reidentify(out, d.map))

        // A de-identifier rebuilt from the map gives known forms their old labels, also inside JSON.
        val again = Deidentifier.fromMap(d.map, "Петров Иван Сергеевич")
        // The case form of the surname that was already seen keeps its earlier label, 1.2, while
        // the phone written in a new form gets the next phone label, also 1.2. Non-string values
        // pass through unchanged.
        val sent = PipelineJson.deidentify(buildJsonObject { put("a", "Петрову перезвонить на 89123456789"); put("n", 3) }, again)
        assertEquals("[ПАЦИЕНТ 1.2] перезвонить на [ТЕЛЕФОН 1.2]", sent.jsonObject["a"]!!.jsonPrimitive.content)
        assertEquals(JsonPrimitive(3), sent.jsonObject["n"])
        // reidentify walks nested objects and arrays, not only top-level strings.
        val back = PipelineJson.reidentify(JsonObject(mapOf("x" to JsonArray(listOf(sent.jsonObject["a"]!!)))), again.map)
        assertEquals("Петрову перезвонить на 89123456789", back.jsonObject["x"]!!.jsonArray[0].jsonPrimitive.content)
        // Labels the server mangled still resolve; unknown ones stay as they are.
        assertEquals("Петров и [ИМЯ 9.1]", Deidentifier.reidentify("[пациент 1] и [ИМЯ 9.1]", d.map))

        // An upper-case СНИЛС, a short patient name and other names in their cases are hidden too.
        val more = Deidentifier.forPatient("Петрова Анна").process("СНИЛС 11223344595, пришла с Анной и Сашей, звонил Павлу.")
        assertTrue(more, more.contains("с [ПАЦИЕНТ 1.1] и") && listOf("11223344595", "Сашей", "Павлу").none { it in more })
        // Anonymizer is a separate path: it replaces the patient's name forms with a bare label
        // that has no number.
        assertEquals("Звонили [ПАЦИЕНТ].", Anonymizer.apply("Звонили Анне Петровой.", Patient("1", "Петрова Анна", createdAt = 0L)).text)
    }

    @Test fun quotesAreRecheckedAgainstTheTranscript() {
        val index = TranscriptIndex(listOf(
            TranscriptLine(1, 0.0, 4.0, "Болит верхний зуб, уже неделю.", "patient"),
            TranscriptLine(2, 4.0, 9.0, "Ставим пломбу — 7 000 рублей.", "doctor"),
        ))
        // A quote may carry a line id and a role prefix and may differ in letter case from the
        // transcript and still be accepted.
        val protocol = json("""{"complaints":[{"text":"боль","quote":"[1][пациент] «Болит ВЕРХНИЙ зуб»"},
            {"text":"давно","quote":"болит уже месяц"}],"agreedPlan":{"stages":[{"priceQuote":"пломбу 7 000"}]},
            "summary":"пломбу 7 000","agreements":[{"quote":"да"},{"quote":""}]}""")
        val (checked, violations) = PipelineJson.recheckQuotes(protocol, index)
        val c = checked.jsonObject
        assertEquals(2, violations) // the invented quote and the one under 8 letters
        assertEquals("[1][пациент] «Болит ВЕРХНИЙ зуб»", c["complaints"]!!.jsonArray[0].jsonObject["quote"]!!.jsonPrimitive.content)
        // A quote that is not found is emptied, and its entry stays in the list.
        assertEquals("", c["complaints"]!!.jsonArray[1].jsonObject["quote"]!!.jsonPrimitive.content)
        // recheckQuotes leaves agreedPlan and summary as they were.
        assertEquals(protocol["agreedPlan"], c["agreedPlan"])
        assertEquals(protocol["summary"], c["summary"])
        assertEquals(2, index.lineOf("пломбу 7 000 рублей")!!.id)
        assertEquals(1, index.lineOf("зуб уже неделю")!!.id)
        // Like a short quote, a fragment under 8 letters finds no line.
        assertNull(index.lineOf("уже"))
    }

    @Test fun protocolOps() {
        val p = json("""{"allergies":"пенициллин","agreements":[{"text":"a","kind":"действие пациента","who":"пациент","quote":"q"}],
            "agreedPlan":{"stages":[{"order":1,"title":"Лечение"}]}}""")
        // A blank or foreign field is routed by category; string fields are appended to.
        val (a1, s1) = ProtocolOps.insertSuggestion(p, "", "allergy", " лидокаин ", "q1")
        // The value is trimmed and joined to the existing text with a semicolon.
        assertEquals("allergies" to "пенициллин; лидокаин", s1 to a1["allergies"]!!.jsonPrimitive.content)
        val (a2, s2) = ProtocolOps.insertSuggestion(p, "forgottenAnamnesisQuestions", "nonsense", "позвонить", "q2")
        // A foreign field with an unknown category falls back to agreements, and the new entry's
        // kind and who are empty.
        assertEquals("agreements", s2)
        assertEquals(json("""{"text":"позвонить","kind":"","who":"","quote":"q2"}"""), a2["agreements"]!!.jsonArray[1])
        val (a3, _) = ProtocolOps.insertSuggestion(JsonObject(emptyMap()), "agreements", "", "x", "q3")
        // In an empty protocol, a direct insert into agreements with no category still gets a
        // default kind.
        assertEquals("решение", a3["agreements"]!!.jsonArray[0].jsonObject["kind"]!!.jsonPrimitive.content)
        val (a4, _) = ProtocolOps.insertSuggestion(p, "agreedPlan", "plan", "Имплантация", "")
        val stage = a4["agreedPlan"]!!.jsonObject["stages"]!!.jsonArray[1].jsonObject
        // A new plan stage takes the order after the last existing one: 1 + 1 = 2.
        assertEquals("2 Имплантация", "${stage["order"]} ${stage["title"]!!.jsonPrimitive.content}")

        // Edits: changed keys are marked; on regeneration only the doctor's marks carry over.
        assertEquals(setOf("allergies"), ProtocolOps.changedFields(p, a1))
        // markEdited keeps existing meta entries and creates unchecked entries for fields that had
        // none.
        val edited = ProtocolOps.markEdited(json("""{"allergies":{"status":"supported","sources":["s"]}}"""), setOf("allergies", "summary"))
        assertEquals(json("""{"allergies":{"status":"supported","sources":["s"],"editedByDoctor":true},
            "summary":{"status":"unchecked","editedByDoctor":true}}"""), edited)
        // markSupported replaces sources with the given quote, clears unsupported and keeps the
        // edit mark.
        val supported = ProtocolOps.markSupported(edited, "complaints", "q")
        assertEquals(json("""{"status":"supported","unsupported":false,"sources":["q"],"editedByDoctor":true}"""), supported["complaints"])
        val fresh = json("""{"allergies":{"status":"unsupported"},"summary":{"status":"supported"},"examination":{"status":"x"}}""")
        // mergeMeta starts from the fresh meta and copies over only editedByDoctor true; the false
        // mark on examination is dropped.
        val merged = ProtocolOps.mergeMeta(fresh, JsonObject(edited + ("examination" to json("""{"editedByDoctor":false}"""))))
        assertEquals(json("""{"allergies":{"status":"unsupported","editedByDoctor":true},
            "summary":{"status":"supported","editedByDoctor":true},"examination":{"status":"x"}}"""), merged)
    }

    @Test fun memoWithStagesAndCosts() {
        val protocol = json("""{"agreedPlan":{"chosenOption":"Имплант","patientAgreed":true,"stages":[
            {"order":1,"title":"Удаление","teeth":["36"],"visitsEstimate":"1","priceAmount":5000},
            {"order":2,"title":"Имплантация","teeth":["36"],"priceAmount":115000,"needsDoctorConfirmation":true},
            {"order":3,"title":""}]},
            "prescriptions":[{"name":"Нимесил","dose":"100 мг","schedule":"2 раза","duration":"3"},{"name":""}],
            "nextVisit":{"purpose":"снять швы","preparation":["поесть"]}}""")
        val memo = json("""{"visitSummary":"Осмотр","findingsPlain":[{"fdi":"36","plain":"кариес"},{"fdi":"99","plain":"налёт"}],
            "stageExplanations":[{"order":2,"why":"вместо зуба"}],
            "patientQuestions":[{"question":"Больно?","answer":"Нет"},{"question":"Долго?","answer":"Час"}],
            "keyPoints":["1","2","3","4","5","6"]}""")
        // The only thing build varies is the set of confirmed stage orders.
        fun build(confirmed: Set<Int>) = MemoBuilder.build(MemoInput("Клиника <А&Б>", "Литейный, 1", "+7 812 000-00-00", "", "",
            "Иванов И. И.", "стоматолог", "Петров Иван", SimpleDate(2024, 3, 5), protocol, memo, null, confirmed,
            listOf(ClinicRef("t1", "Удаление", "Не есть 2 часа", "Кровотечение"), ClinicRef("t2", "Имплант", "", "Отёк")), setOf(1)))

        // With nothing confirmed, the stage that needs confirmation shows its price as pending,
        // and the total is pending too.
        val pending = MemoBuilder.toPlainText(build(emptySet()))
        assertTrue(pending, pending.contains("• Этап: 2 | Зубы: 36 | Что делаем и зачем: Имплантация. вместо зуба | Стоимость: уточняется\n"))
        assertTrue(pending.contains("Итоговая стоимость уточняется"))
        // Confirming stage 2 gives a total of 5 000 + 115 000 = 120 000.
        val text = MemoBuilder.toPlainText(build(setOf(2)))
        // Tooth 36 is spelled out in words, while the finding for 99 shows only its plain text.
        // Empty prescriptions and stages are left out.
        val expected = listOf(
            "Клиника <А&Б>\nПАМЯТКА ПОСЛЕ КОНСУЛЬТАЦИИ\nДата визита: 05.03.2024\nПациент: Петров Иван\nВрач: Иванов И. И. (стоматолог)\n",
            "\n1. Коротко о визите\nОсмотр\n",
            "• Зуб 36 — первый большой коренной зуб (моляр), нижняя челюсть слева: кариес\n• налёт\n",
            "• Препарат: Нимесил | Доза: 100 мг | Как принимать: 2 раза | Сколько дней: 3\n",
            "• Этап: 1 | Зубы: 36 | Что делаем и зачем: Удаление | Посещений: 1 | Стоимость: 5 000 ₽\n",
            "Стоимость: 115 000 ₽\nИтого: 120 000 ₽ ориентировочно\nВы выбрали: Имплант\n",
            "Дату визита согласуйте с клиникой.\nЦель: снять швы\n• Как подготовиться: поесть\n",
            "Удаление:\nКровотечение\nИмплант:\nОтёк\n",
            "\n8. Ваши вопросы на приёме\n• Долго? → Час\n",
            "• 5\n\nКонтакты клиники: Телефон: +7 812 000-00-00; Адрес: Литейный, 1\n",
        )
        // Each expected block must appear verbatim.
        for (part in expected) assertTrue(part, text.contains(part))
        // The first patient question, the sixth key point and the untitled stage 3 do not appear.
        assertFalse(text.contains("Больно?") || text.contains("• 6") || text.contains("Этап: 3"))
        val html = MemoBuilder.toHtml(build(setOf(2)))
        // The HTML escapes the clinic name and puts the urgent signs inside a div of class urgent.
        assertTrue(html.contains("Клиника &lt;А&amp;Б&gt;") && html.contains("<div class=\"urgent\"><p>Удаление:</p>"))
    }
}
