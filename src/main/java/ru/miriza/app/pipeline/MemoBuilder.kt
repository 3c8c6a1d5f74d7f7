/*
 * Turns a visit's protocol and memo JSON, together with the clinic, doctor and template data from
 * MemoInput, into a MemoDocument of up to ten titled sections. It then renders that document as
 * plain text or as A4-styled HTML. build reads the JSON only through the tolerant helpers str,
 * objects and strings, so missing keys or wrong types give empty values rather than errors.
 * Sections left with no content are dropped before the document is returned. Stage prices pass
 * through includedAmount, which withholds amounts still awaiting doctor confirmation, and both
 * renderers close with the same cost disclaimer.
 */
package ru.miriza.app.pipeline

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Builds the patient memo from the structured protocol and memo JSON, keeping only
 * the questions the patient chose, and renders it as plain text or printable HTML.
 */
object MemoBuilder {

    // ---- build ------------------------------------------------------------

    fun build(i: MemoInput): MemoDocument {
        // p supplies the clinical structure (prescriptions, agreed plan, next visit) and m
        // supplies the memo texts; s collects sections in display order, which becomes the
        // numbering the patient sees.
        val p = i.protocol
        val m = i.memo
        val s = mutableListOf<MemoSection>()

        // 1. brief, plain-language summary of the visit
        var sec = MemoSection("Коротко о визите")
        val vs = str(m, "visitSummary")
        // The section is added even when the summary is blank; the isEmpty filter at the end
        // removes it in that case.
        if (vs.isNotBlank()) sec.paragraphs += vs
        s += sec

        // 2. what was found — plain words, prefixed with the tooth description
        //    when the FDI code is valid
        sec = MemoSection("Что мы выявили")
        // fdi is read with str, so an FDI code stored as a JSON number reads as empty and gets no
        // tooth prefix.
        for (fp in objects(m["findingsPlain"])) {
            val plain = str(fp, "plain")
            val fdi = str(fp, "fdi")
            if (plain.isBlank()) continue
            // The tooth prefix is added only for a valid FDI code. The description gets its first
            // letter uppercased, e.g. "Зуб 11 — …" + ": " before the plain text.
            val prefix = if (Fdi.isValid(fdi)) {
                val name = Fdi.describe(fdi)
                (if (name.isEmpty()) { name } else { name[0].uppercaseChar() + name.substring(1) }) + ": "
            } else ""
            sec.bullets += prefix + plain
        }
        s += sec

        // 3. what was done today
        sec = MemoSection("Что сделали сегодня")
        // strings drops non-string and blank entries, so these bullets hold only trimmed text.
        sec.bullets += strings(m["doneTodayPlain"])
        s += sec

        // 4. clinician recommendations: the visit's own + each template's
        //    standard recommendations, titled
        sec = MemoSection("Рекомендации врача")
        sec.bullets += strings(m["recommendationsPlain"])
        // Each template with non-blank recommendations adds two notes, a title line and then the
        // text, which HTML renders as two separate note paragraphs.
        for (t in i.templates) {
            if (t.recommendations.isNotBlank()) {
                sec.notes += "Стандартные рекомендации — ${t.title}:"
                sec.notes += t.recommendations
            }
        }
        s += sec

        // 5. prescriptions table — only if the protocol lists meds
        sec = MemoSection("Назначенные препараты")
        // Prescriptions with a blank name are dropped; their other columns may still be empty,
        // which shows as blank cells in HTML and is omitted in plain text.
        val meds = objects(p["prescriptions"]).filter { str(it, "name").isNotBlank() }
        if (meds.isNotEmpty()) {
            sec.tableHeader = listOf("Препарат", "Доза", "Как принимать", "Сколько дней")
            for (pr in meds) {
                sec.rows += listOf(
                    str(pr, "name"),
                    str(pr, "dose"),
                    str(pr, "schedule"),
                    str(pr, "duration")
                )
            }
        }
        s += sec

        // 6. the plan: agreed stages with visits and costs, the total,
        //    the discussed options and the chosen one
        sec = MemoSection("План лечения")
        val agreedPlan = p["agreedPlan"] as? JsonObject
        val stages = objects(agreedPlan?.get("stages")).filter { str(it, "title").isNotBlank() }
        val explanations = objects(m["stageExplanations"])
        // Explanations are keyed by their integer order so each stage can look up its "why" text;
        // a later explanation with the same order overwrites an earlier one.
        val whyByOrder = HashMap<Int?, String>()
        for (e in explanations) {
            val order = (e["order"] as? JsonPrimitive)?.longOrNull?.toInt()
            whyByOrder[order] = str(e, "why")
        }
        if (stages.isNotEmpty()) {
            sec.tableHeader = listOf("Этап", "Зубы", "Что делаем и зачем", "Посещений", "Стоимость")
            val costs = ArrayList<Long?>()
            for (st in stages) {
                // A stage without a numeric order is shown as 0, and 0 is also the number checked
                // against confirmedStageCosts.
                val order = (st["order"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
                val cost = includedAmount(st, order, i.confirmedStageCosts)
                costs += cost
                // Title and explanation are joined with ". " and blank parts are left out with
                // their separator, so a stage with no explanation shows only its title.
                val reason = listOf(str(st, "title"), whyByOrder[order] ?: "")
                    .filter { it.isNotBlank() }.joinToString(". ")
                // Cells follow the five header columns; a null cost shows "уточняется" instead of
                // a price.
                sec.rows += listOf(
                    "$order",
                    strings(st["teeth"]).joinToString(", "),
                    reason,
                    str(st, "visitsEstimate"),
                    cost?.let { PlanMath.rub(it) } ?: "уточняется"
                )
            }
            // The total note is added only when at least one stage exists; when PlanMath.total
            // returns null, the note says the final cost is still to be clarified.
            val total = PlanMath.total(costs)
            sec.notes += if (total != null) "Итого: ${PlanMath.rub(total)} ориентировочно" else "Итоговая стоимость уточняется"
        }
        // the discussed options + the chosen option
        val optionsList = objects(m["optionsPlain"]).filter { str(it, "name").isNotBlank() }
        // Example: option A with plain text "быстро" and option B with none produce "Обсуждали
        // варианты: A — быстро; B".
        if (optionsList.isNotEmpty()) {
            sec.notes += "Обсуждали варианты: " + optionsList.joinToString("; ") { o ->
                str(o, "name") + (if (str(o, "plain").isBlank()) "" else " — ${str(o, "plain")}")
            }
        }
        val chosen = str(agreedPlan, "chosenOption")
        // The chosen option is shown only when patientAgreed is the JSON boolean true; a missing
        // flag, false, or a non-boolean value hides it.
        if (chosen.isNotBlank() && (agreedPlan?.get("patientAgreed") as? JsonPrimitive)?.booleanOrNull == true) {
            sec.notes += "Вы выбрали: $chosen"
        }
        s += sec

        // 7. next visit — the confirmed date/time, else ask the clinic
        sec = MemoSection("Следующий визит")
        val nv = p["nextVisit"] as? JsonObject
        val nvPurpose = str(nv, "purpose")
        val nvPrep = strings(nv?.get("preparation"))
        val nvStatus = str(nv, "status")
        // The order of checks matters: a confirmed visit wins. Otherwise a status other than the
        // two "not needed / not discussed" phrases, or a non-blank purpose, asks the patient to
        // agree the date with the clinic. With neither, no date line is written.
        when {
            i.confirmedVisit != null -> sec.paragraphs += "Дата и время: ${i.confirmedVisit}"
            nvStatus.isNotBlank() && nvStatus != "следующий приём не нужен" && nvStatus != "следующий приём не обсуждался" ->
                sec.paragraphs += "Дату визита согласуйте с клиникой."
            nvPurpose.isNotBlank() -> sec.paragraphs += "Дату визита согласуйте с клиникой."
        }
        if (nvPurpose.isNotBlank()) sec.paragraphs += "Цель: $nvPurpose"
        if (nvPrep.isNotEmpty()) sec.bullets += nvPrep.map { "Как подготовиться: $it" }
        s += sec

        // 8. red flags — from every template, titled when there are several
        sec = MemoSection("Когда срочно обратиться в клинику")
        // A title line goes before each block only when two or more templates contribute, so the
        // flags of a single template appear untitled.
        val flags = i.templates.filter { it.redFlags.isNotBlank() }
        for (t in flags) {
            if (flags.size > 1) sec.paragraphs += "${t.title}:"
            sec.paragraphs += t.redFlags
        }
        s += sec

        // 9. questions + answers — the subset the patient chose to keep
        sec = MemoSection("Ваши вопросы на приёме")
        // idx counts only the object entries returned by objects, so keptQuestions must hold
        // positions in that filtered list; a kept entry missing either its question or its answer
        // is left out.
        objects(m["patientQuestions"]).forEachIndexed { idx, q ->
            if (idx in i.keptQuestions) {
                val question = str(q, "question")
                val answer = str(q, "answer")
                if (question.isNotBlank() && answer.isNotBlank()) sec.bullets += "$question → $answer"
            }
        }
        s += sec

        // 10. key points — at most 5
        sec = MemoSection("Главное запомнить")
        // take(5) keeps the first five entries that remain after blank and non-string entries are
        // dropped.
        sec.bullets += strings(m["keyPoints"]).take(5)
        s += sec

        // The result is the name followed by the title in parentheses, with blank parts dropped; a
        // title without a name gives just "(title)", and both blank give "".
        val doctor = listOf(i.doctorName, i.doctorTitle.takeIf { it.isNotBlank() }?.let { "($it)" } ?: "")
            .filter { it.isNotBlank() }.joinToString(" ")
        // listOfNotNull keeps only the non-blank clinic fields, each with its label, always in the
        // order phone, address, messenger, hours.
        val contacts = listOfNotNull(
            i.clinicPhone.takeIf { it.isNotBlank() }?.let { "Телефон: $it" },
            i.clinicAddress.takeIf { it.isNotBlank() }?.let { "Адрес: $it" },
            i.clinicMessenger.takeIf { it.isNotBlank() }?.let { "Мессенджер: $it" },
            i.clinicHours.takeIf { it.isNotBlank() }?.let { "Часы работы: $it" }
        )
        // Sections are filtered by isEmpty here, so the renderers number only the kept sections
        // and the numbering has no gaps.
        return MemoDocument(
            clinicName = i.clinicName,
            date = i.visitDate.format(),
            patient = i.patientName,
            doctor = doctor,
            sections = s.filter { !it.isEmpty },
            contacts = contacts
        )
    }

    /**
     * Stage cost to display: the price amount, or null when it is missing or when
     * the stage needs doctor confirmation that has not been given.
     */
    fun includedAmount(stage: JsonObject, order: Int, confirmed: Set<Int>): Long? {
        // A missing or non-numeric priceAmount returns null before confirmation is checked.
        // Example: amount 5000 at order 2 with needsDoctorConfirmation true gives null unless 2 is
        // in confirmed; without the flag it gives 5000 either way.
        val amount = (stage["priceAmount"] as? JsonPrimitive)?.longOrNull ?: return null
        val needs = (stage["needsDoctorConfirmation"] as? JsonPrimitive)?.booleanOrNull == true
        return if (needs && order !in confirmed) null else amount
    }

    // ---- renderers --------------------------------------------------------

    /** Plain-text rendering. */
    fun toPlainText(d: MemoDocument): String {
        val b = StringBuilder()
        // Clinic and doctor lines are skipped when blank, while the title, date and patient lines
        // are always written.
        if (d.clinicName.isNotBlank()) b.append(d.clinicName).append('\n')
        b.append("ПАМЯТКА ПОСЛЕ КОНСУЛЬТАЦИИ\n").append("Дата визита: ").append(d.date).append('\n')
            .append("Пациент: ").append(d.patient).append('\n')
        if (d.doctor.isNotBlank()) b.append("Врач: ").append(d.doctor).append('\n')
        for ((idx, s) in d.sections.withIndex()) {
            // Within each section the output order is paragraphs, bullets, table rows, then notes,
            // the same order toHtml uses.
            b.append('\n').append(idx + 1).append(". ").append(s.title).append('\n')
            for (t in s.paragraphs) b.append(t).append('\n')
            for (x in s.bullets) b.append("• ").append(x).append('\n')
            if (s.rows.isNotEmpty()) {
                for (row in s.rows) {
                    // Each row becomes one bullet of "header: value" pairs joined by " | ". zip
                    // stops at the shorter list and blank cells are dropped, so a medicine with no
                    // dose prints only its name, schedule and duration.
                    val cells = s.tableHeader.zip(row).filter { it.second.isNotBlank() }
                        .joinToString(" | ") { "${it.first}: ${it.second}" }
                    b.append("• ").append(cells).append('\n')
                }
            }
            for (n in s.notes) b.append(n).append('\n')
        }
        if (d.contacts.isNotEmpty()) b.append("\nКонтакты клиники: ").append(d.contacts.joinToString("; ")).append('\n')
        b.append("\nСтоимость указана по итогам консультации и носит информационный характер. ")
            .append("Окончательная стоимость и объём работ фиксируются в плане лечения и договоре.\n")
            .append("Памятка не заменяет консультацию врача.")
        // Every non-breaking space in the assembled text becomes an ordinary space, so the
        // plain-text output contains ordinary spaces only.
        return b.toString().replace('\u00A0', ' ')
    }

    /**
     * & is replaced first so the ampersands inside the entities added afterwards are not escaped a
     * second time.
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Printable HTML rendering. Font is the platform fallback — no webfont. */
    fun toHtml(d: MemoDocument): String {
        // Stylesheet and page header form one template; the pre-line rule on p, .note and .foot
        // makes newlines inside the text print as line breaks.
        val b = StringBuilder(
            """<!doctype html><html lang="ru"><head><meta charset="utf-8"><style>
            @page { size: A4; margin: 16mm 14mm; }
            body { font-family: -apple-system, "Helvetica Neue", Arial, sans-serif; font-size: 11.5pt; line-height: 1.45; color: #1c1c1e; }
            .top { display: flex; justify-content: space-between; align-items: baseline; border-bottom: 2px solid #0E7C7B; padding-bottom: 6px; }
            .clinic { font-weight: 700; font-size: 13pt; color: #0E7C7B; }
            h1 { font-size: 15pt; margin: 14px 0 4px; letter-spacing: .5px; }
            .meta { color: #3c3c43; margin-bottom: 8px; }
            h2 { font-size: 12pt; margin: 16px 0 6px; color: #0E7C7B; page-break-after: avoid; }
            ul { margin: 0 0 4px 18px; padding: 0; } li { margin: 2px 0; }
            p { margin: 2px 0; white-space: pre-line; }
            table { border-collapse: collapse; width: 100%; margin: 4px 0; font-size: 10.5pt; page-break-inside: avoid; }
            th, td { border: 1px solid #c7c7cc; padding: 4px 6px; text-align: left; vertical-align: top; }
            th { background: #f2f2f7; }
            .note { color: #3c3c43; margin: 3px 0; white-space: pre-line; }
            .urgent { background: #fff6e0; border: 1px solid #D99A06; border-radius: 6px; padding: 6px 10px; }
            .foot { margin-top: 18px; border-top: 1px solid #c7c7cc; padding-top: 8px; font-size: 9.5pt; color: #3c3c43; white-space: pre-line; }
            </style></head><body><div class="top"><div class="clinic">${escapeHtml(d.clinicName)}</div><div>${escapeHtml(d.date)}</div></div><h1>ПАМЯТКА ПОСЛЕ КОНСУЛЬТАЦИИ</h1><div class="meta">Пациент: <b>${escapeHtml(d.patient)}</b>${if (d.doctor.isNotBlank()) " &nbsp;·&nbsp; Врач: ${escapeHtml(d.doctor)}" else ""}</div>"""
        )
        for ((idx, sec) in d.sections.withIndex()) {
            // The red-flag section is recognised by its title prefix, so this depends on the title
            // set in build; a matching section's content is wrapped in the highlighted urgent box.
            val isUrgent = sec.title.startsWith("Когда срочно")
            b.append("<h2>").append(idx + 1).append(". ").append(escapeHtml(sec.title)).append("</h2>")
            if (isUrgent) b.append("<div class=\"urgent\">")
            for (t in sec.paragraphs) b.append("<p>").append(escapeHtml(t)).append("</p>")
            if (sec.bullets.isNotEmpty()) {
                b.append("<ul>")
                for (x in sec.bullets) b.append("<li>").append(escapeHtml(x)).append("</li>")
                b.append("</ul>")
            }
            if (sec.rows.isNotEmpty()) {
                // HTML keeps the full grid, blank cells included, unlike the plain-text form,
                // which drops blank cells.
                b.append("<table><tr>")
                for (h in sec.tableHeader) b.append("<th>").append(escapeHtml(h)).append("</th>")
                b.append("</tr>")
                for (row in sec.rows) {
                    b.append("<tr>")
                    for (cell in row) b.append("<td>").append(escapeHtml(cell)).append("</td>")
                    b.append("</tr>")
                }
                b.append("</table>")
            }
            for (n in sec.notes) b.append("<p class=\"note\">").append(escapeHtml(n)).append("</p>")
            if (isUrgent) b.append("</div>")
        }
        b.append("<div class=\"foot\">")
        if (d.contacts.isNotEmpty()) {
            // The two newlines leave a blank line before the disclaimer, because .foot uses
            // pre-line.
            b.append("<b>Контакты клиники:</b> ").append(escapeHtml(d.contacts.joinToString(" · "))).append("\n\n")
        }
        b.append(
            escapeHtml(
                "Стоимость указана по итогам консультации и носит информационный характер. " +
                "Окончательная стоимость и объём работ фиксируются в плане лечения и договоре.\n" +
                "Памятка не заменяет консультацию врача."
            )
        )
        b.append("</div></body></html>")
        return b.toString()
    }

    // ---- helpers ----------------------------------------------------------

    private fun str(o: JsonObject?, key: String): String =
        ((o?.get(key) as? JsonPrimitive)?.takeIf { it.isString })?.content?.trim() ?: ""

    /**
     * Null or non-array input gives an empty list, and array elements that are not objects are
     * skipped without error.
     */
    private fun objects(e: JsonElement?): List<JsonObject> =
        (e as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /**
     * Keeps only string primitives, trimmed, and drops any that are empty after trimming; numbers,
     * booleans and nested values are skipped.
     */
    private fun strings(e: JsonElement?): List<String> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim() }
            ?.filter { it.isNotEmpty() } ?: emptyList()
}
