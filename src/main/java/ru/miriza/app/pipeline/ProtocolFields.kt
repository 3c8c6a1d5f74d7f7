/*
 * Holds the constant tables that turn the protocol's JSON keys into a Russian display layout.
 * ORDER sets the order in which top-level sections are shown, STRING_FIELDS marks the sections
 * whose value is one string, and for list sections PRIMARY picks the item key used as each card's
 * headline while HIDDEN lists item keys kept out of the card body. CATEGORY_FIELD routes an item's
 * category to a section, and CATEGORY_TITLES labels the categories themselves. The title function
 * resolves any section or item key to a label, and the raw key is shown when neither title map
 * knows it.
 */
package ru.miriza.app.pipeline

/**
 * Field order and Russian titles for displaying the structured protocol.
 */
object ProtocolFields {
    /** Top-level section order and display titles. */
    val ORDER: List<String> = listOf(
        "summary", "reasonForVisit", "complaints", "anamnesisMorbi", "anamnesisVitae", "allergies",
        "currentMedications", "timeline", "examination", "teeth", "diagnoses", "procedureToday",
        "treatmentOptionsDiscussed", "agreedPlan", "recommendations", "prescriptions", "nextVisit",
        "agreements", "informedConsentDiscussed", "patientQuestions", "riskFlags",
        "forgottenAnamnesisQuestions",
    )
    /**
     * Has exactly one entry for each of the 22 keys in ORDER, so no top-level section falls back
     * to its raw key. The title function checks this map before KEY_TITLES. A key present in both
     * maps therefore gets this map's label. For example, "teeth" resolves to the section title
     * here and not to the shorter item label in KEY_TITLES. "patientQuestions" also sits in both
     * maps, with the same text in each.
     */
    val TITLES: Map<String, String> = mapOf(
        "summary" to "Кратко", "reasonForVisit" to "Причина обращения", "complaints" to "Жалобы",
        "anamnesisMorbi" to "Анамнез заболевания", "anamnesisVitae" to "Анамнез жизни",
        "allergies" to "Аллергии", "currentMedications" to "Принимаемые препараты",
        "timeline" to "Хронология", "examination" to "Осмотр", "teeth" to "Находки по зубам",
        "diagnoses" to "Диагнозы врача", "procedureToday" to "Сделано сегодня",
        "treatmentOptionsDiscussed" to "Варианты лечения", "agreedPlan" to "План лечения",
        "recommendations" to "Рекомендации", "prescriptions" to "Назначения",
        "nextVisit" to "Следующий визит", "agreements" to "Договорённости",
        "informedConsentDiscussed" to "Информированное согласие",
        "patientQuestions" to "Вопросы пациента", "riskFlags" to "Сигналы риска",
        "forgottenAnamnesisQuestions" to "Что врач не уточнил",
    )

    /** Item keys hidden from the card body. */
    val HIDDEN = setOf(
        "quote", "priceQuote", "agreementQuote", "questionQuote", "answerQuote",
        "needsDoctorConfirmation", "templateIds", "extraRecommendationsDropped",
    )

    /** Per section, the item key shown as the card's headline. */
    val PRIMARY = mapOf(
        "complaints" to "text", "timeline" to "event", "teeth" to "finding", "diagnoses" to "text",
        "procedureToday" to "text", "treatmentOptionsDiscussed" to "name", "recommendations" to "text",
        "prescriptions" to "name", "agreements" to "text", "patientQuestions" to "question",
        "riskFlags" to "text", "forgottenAnamnesisQuestions" to "question",
    )

    /** Sections whose value is a single string. */
    val STRING_FIELDS = setOf(
        "summary", "reasonForVisit", "anamnesisMorbi", "anamnesisVitae", "allergies",
        "currentMedications", "examination",
    )

    /** Item category → the section it belongs in. */
    val CATEGORY_FIELD = mapOf(
        "allergy" to "allergies",
        "medication" to "currentMedications",
        "diagnosis" to "anamnesisVitae",
        "timing" to "anamnesisMorbi",
        "plan" to "agreements",
        "other" to "agreements",
    )

    /** Display titles for item categories. */
    val CATEGORY_TITLES = mapOf(
        "allergy" to "Аллергии",
        "medication" to "Препараты",
        "diagnosis" to "Заболевания",
        "timing" to "Сроки",
        "plan" to "План и договорённости",
        "other" to "Другое",
    )

    /** Russian title for a [KEY_TITLES] / [TITLES] key, falling back to the raw key. */
    fun title(key: String): String = TITLES[key] ?: KEY_TITLES[key] ?: key

    /** Russian titles for item keys. */
    val KEY_TITLES = mapOf(
        "text" to "Текст", "teeth" to "Зубы", "kind" to "Тип", "when" to "Когда",
        "event" to "Событие", "fdi" to "Зуб", "finding" to "Находка", "icd10" to "МКБ-10",
        "source" to "Источник", "anesthesia" to "Анестезия",
        "name" to "Название", "pros" to "Плюсы", "cons" to "Минусы", "priceText" to "Цена (как прозвучала)",
        "patientView" to "Мнение пациента", "status" to "Статус", "chosenOption" to "Выбранный вариант",
        "patientAgreed" to "Пациент согласился",
        "stages" to "Этапы", "order" to "№", "title" to "Этап", "description" to "Описание",
        "visitsEstimate" to "Посещений", "priceAmount" to "Стоимость, ₽", "dose" to "Доза",
        "schedule" to "Как принимать", "duration" to "Сколько дней", "whenPhrase" to "Когда (как прозвучало)",
        "explicitDate" to "Названная дата", "purpose" to "Цель", "preparation" to "Подготовка",
        "whatIsMissing" to "Чего не хватает", "nextActor" to "Кто делает следующий шаг", "who" to "Кто",
        "discussed" to "Обсуждалось", "question" to "Вопрос", "answered" to "Ответ получен",
        "answer" to "Ответ", "severity" to "Важность", "topic" to "Тема", "why" to "Почему важно",
        "priority" to "Важность",
        "visitSummary" to "Коротко о визите", "findingsPlain" to "Что мы выявили",
        "plain" to "Простыми словами", "doneTodayPlain" to "Что сделали сегодня",
        "recommendationsPlain" to "Рекомендации", "stageExplanations" to "Зачем этапы",
        "optionsPlain" to "Варианты", "patientQuestions" to "Вопросы пациента",
        "keyPoints" to "Главное запомнить",
    )
}
