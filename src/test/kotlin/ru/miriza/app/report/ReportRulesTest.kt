package ru.miriza.app.report

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.miriza.app.anon.Anonymizer
import ru.miriza.app.core.Patient

/** The rules the short report rests on: what leaves the phone, and the text that is shared. */
class ReportRulesTest {

    @Test fun anonymizerReplacesContactsDatesAndNameInAnyCase() {
        val p = Patient("p", "Петрова Мария Ивановна", createdAt = 0)
        val r = Anonymizer.apply(
            "Марией Петровой звонили на +7 (912) 345-67-89, почта maria.p@mail.ru, была 12.03.2024. Иван пришёл.", p,
        )
        assertEquals("[ПАЦИЕНТ] звонили на [ТЕЛЕФОН], почта [EMAIL], была [ДАТА]. Иван пришёл.", r.text)
        assertEquals(5, r.replaced)
    }

    @Test fun v2PlainTextKeepsOnlyWhatWasSaid() {
        val report = """```json
            {"summary": "Боль у [ПАЦИЕНТ] в зубе 36",
             "clinical_picture": {"reason_for_visit": "боль", "complaints": [{"text": "ноет", "teeth": "36", "details": "неделю\n\nночью"}],
                                  "timeline": [{"when": "", "event": "началось"}]},
             "treatment_plan": {"status": "не обсуждался", "steps": [{"step": "Лечение каналов", "teeth": "36", "timing": "2 визита", "status": "предложен"}]},
             "outcomes": {"agreed": [{"text": "нет данных"}], "next_visit": {"status": "следующий приём не обсуждался"}},
             "anamnesis_gaps": []}
            ```"""
        assertEquals(
            """
            ═══ КРАТКО ═══
            Боль у Иванов Иван в зубе 36
            ═══ ОБЩАЯ КЛИНИЧЕСКАЯ КАРТИНА ═══
            Причина обращения: боль
            Жалобы:
            • ноет • зубы/блок: 36
                ↳ неделю
                ↳ ночью
            ═══ ПРЕДВАРИТЕЛЬНЫЙ ПЛАН ЛЕЧЕНИЯ ═══
            1. Лечение каналов • зубы/блок: 36 — предложен
                ↳ 2 визита
            ═══ ЧТО ВРАЧ НЕ УТОЧНИЛ ═══
            Важное для этой жалобы и плана лечения уточнено.
            """.trimIndent(),
            reportToPlainText(report, "Иванов Иван"),
        )
    }

    @Test fun v2PlainTextWarnsOfMissingVisitAndQuotesGaps() {
        val report = """
            {"outcomes": {"agreed": [{"text": "КТ", "kind": "обследование", "who": "не определено", "when": "завтра"}],
                          "next_visit": {"status": "повторный приём необходим, дата не назначена", "reason": "Нет расписания."}},
             "clinical_picture": {"timeline": [{"when": "год назад", "event": "пломба"}, {"when": " ", "event": "боль"}]},
             "anamnesis_gaps": [{"topic": "Аллергия", "priority": "высокий", "suggested_question": "«Есть аллергия?»"}]}
            """
        assertEquals(
            """
            ═══ ОБЩАЯ КЛИНИЧЕСКАЯ КАРТИНА ═══
            Хронология:
            ○ год назад — пломба
            ○ дата не уточнена — боль
            ═══ ИТОГИ И ДОГОВОРЁННОСТИ ═══
            (!) Не записан на повторный приём. Нет расписания.
            Что согласовано:
            • КТ
                ↳ обследование · завтра
            Следующий приём: дата не назначена [дата не назначена]
            ═══ ЧТО ВРАЧ НЕ УТОЧНИЛ ═══
            • Аллергия — высокий
                ↳ «Есть аллергия?»
            """.trimIndent(),
            reportToPlainText(report),
        )
    }
}
