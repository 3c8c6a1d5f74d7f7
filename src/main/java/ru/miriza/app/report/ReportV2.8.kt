package ru.miriza.app.report

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// ——— plain-text export ———

fun reportV2ToPlainText(root: JsonObject): String {
    val b = StringBuilder()

    fun head(title: String) {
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
        val row = buildString {
            append(text)
            if (teeth.isNotBlank()) append(" • зубы/блок: ").append(teeth)
            if (status.isNotBlank()) append(" — ").append(status)
        }
        b.append(bullet).append(' ').append(row).append('\n')
        if (detail.isNotBlank()) {
            // Each non-blank line of detail becomes its own trimmed, indented sub-line. Blank
            // lines are dropped.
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
        // Timeline is printed only when at least two events have text; a lone event adds no
        // ordering, so it is skipped. A blank "when" becomes "дата не уточнена".
        objects(cp["timeline"]).filter { it.txt("event").isNotBlank() }.takeIf { it.size >= 2 }?.let { l ->
            sub("Хронология")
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
            line(o.txt("option"), o.txt("teeth"), detail, o.txt("status"))
        }
    }

    (root["treatment_plan"] as? JsonObject)?.let { plan ->
        val steps = objects(plan["steps"])
        // The plan section is keyed on steps. A status with no steps prints nothing.
        if (steps.isNotEmpty()) {
            head(V2_TITLES.getValue("treatment_plan"))
            // "не обсуждался" is treated as no status and omitted.
            plan.txt("status").takeIf { it.isNotBlank() && it != "не обсуждался" }?.let {
                b.append("Статус: ").append(it).append('\n')
            }
            steps.forEachIndexed { i, st ->
                val detail = listOf(st.txt("timing"), st.txt("cost")).filter { it.isNotBlank() }.joinToString(" · ")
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
        // The appointment line needs a non-blank status other than "not discussed". Unknown
        // statuses fall back to the raw text inside the brackets.
        if (next != null && status.isNotBlank() && status != "следующий приём не обсуждался") {
            b.append("Следующий приём: ").append(next.txt("date_time").ifBlank { "дата не назначена" })
                .append(" [").append(VISIT_SHORT[status] ?: status).append("]\n")
        }
    }

    objects(root["patient_questions"]).takeIf { it.isNotEmpty() }?.let { l ->
        head(V2_TITLES.getValue("patient_questions"))
        l.forEach { line(it.txt("question"), detail = it.txt("answer"), status = answeredBadge(it.txt("answered"))) }
    }

    objects(root["risk_flags"]).takeIf { it.isNotEmpty() }?.let { l ->
        head(V2_TITLES.getValue("risk_flags"))
        l.forEach { line(it.txt("issue"), detail = it.txt("recommendation"), status = it.txt("severity")) }
    }

    (root["consultation_quality"] as? JsonObject)?.takeUnless { (it as JsonElement).isEmpty() }?.let { q ->
        head(V2_TITLES.getValue("consultation_quality"))
        val quality = StringBuilder()
        plainGeneric(q, quality)
        b.append(quality)
    }

    // This header is always written, unlike the other sections. An absent or empty gaps list
    // prints a positive note instead of leaving the section blank.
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

    // Removes the trailing newline every writer leaves after its last line.
    return b.toString().trimEnd()
}
