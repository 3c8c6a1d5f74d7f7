/*
 * Holds fixed clinic content: the current patient consent wording, earlier wordings kept in a set,
 * and a list of patient memo templates for after procedures. consentVersion turns any consent text
 * into a version string by hashing its characters. The same text always gives the same tag, and an
 * edit gives a different one except for rare hash collisions. The templates are built once, each
 * from a key, a title and two trimIndent multi-line blocks. The first block holds care advice and
 * the second lists symptoms that need attention. None of these values can be reassigned after
 * initialization.
 */
package ru.miriza.app.core

/**
 * Because this is a Kotlin object, the consent texts and templates are created once, on first
 * access, and every caller shares them.
 */
object ClinicDefaults {

    /**
     * A compile-time constant split with + across lines; the space before each closing quote keeps
     * words from running together. The second entry of OLD_CONSENT_TEXTS is this text plus further
     * sentences, so editing this constant also changes that old entry and the version computed for
     * it.
     */
    const val CONSENT_TEXT =
        "Разговор на приёме будет записываться на телефон врача для подготовки " +
        "протокола приёма, упрощения заполнения медицинской документации и контроля " +
        "качества оказываемых услуг."

    /** Прежние редакции текста согласия. */
    val OLD_CONSENT_TEXTS: Set<String> = setOf(
        "Разговор на приёме записывается на телефон врача, чтобы подготовить " +
        "протокол приёма. Звук не сохраняется: телефон сразу распознаёт речь " +
        "и хранит только текст. Для ИИ-анализа текст без ФИО и контактов " +
        "передаётся через сервер TrueVoice-M в сервис Yandex AI Studio. " +
        "Пациент вправе отказаться — тогда запись и ИИ-анализ не используются.",
        CONSENT_TEXT + " Звук не сохраняется: телефон сразу распознаёт речь " +
        "и хранит только текст. Для ИИ-анализа текст без ФИО и контактов " +
        "передаётся через сервер TrueVoice-M в сервис Yandex AI Studio. " +
        "Пациент вправе отказаться — тогда запись и ИИ-анализ не используются."
    )

    /**
     * Версия текста согласия: дата редакции и короткий хеш текста
     * (последние 6 шестнадцатеричных цифр).
     */
    fun consentVersion(text: String): String {
        // The hash starts from a fixed non-zero seed. An empty text skips the loop, so its version
        // comes from the seed alone.
        var hash = 1125899906842597L
        // Each character is mixed in with a multiply-by-31 step, so the result depends on
        // character order as well as content, and swapping two characters changes the version.
        for (ch in text) {
            // Long multiplication wraps silently on overflow in Kotlin, so very long texts never
            // throw. Only the bits that survive the wrap reach the result.
            hash = hash * 31L + ch.code.toLong()
        }
        // ushr is a logical shift, so the shifted value is never negative and toString(16) never
        // emits a minus sign. The lowest 8 bits of the hash are dropped.
        val v = (hash ushr 8).toString(16)
        // The last 6 hex digits are bits 8–31 of the hash. If the shifted value has fewer digits,
        // for example "1f", padStart turns it into "00001f", so the suffix after the fixed prefix
        // is always exactly 6 characters.
        return "2026-11-01+" + v.takeLast(6).padStart(6, '0')
    }

    /** Шаблоны памяток пациенту после процедур. */
    val templates: List<MemoTemplate> = listOf(
        MemoTemplate(
            "after_filling",
            "После пломбы",
            """
                Не ешьте 2 часа, пока действует анестезия, чтобы не прикусить щёку или язык.
                Первые сутки не жуйте твёрдую пищу на стороне лечёного зуба.
                В первые дни возможна кратковременная чувствительность к холодному.
            """.trimIndent(),
            """
                Сильная или нарастающая боль, которая не проходит после обезболивающего.
                Пломба выпала или откололась.
                Отёк десны или щеки.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_endo",
            "После лечения каналов",
            """
                Не нагружайте зуб жеванием до постоянной реставрации.
                Небольшая боль при накусывании в течение 2–3 дней — обычное явление.
                Не пропускайте следующий визит: временная пломба не рассчитана на долгий срок.
            """.trimIndent(),
            """
                Боль усиливается или не проходит дольше 3 дней.
                Отёк десны, щеки или лица.
                Температура выше 38 °C.
                Временная пломба выпала.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_extraction",
            "После удаления зуба",
            """
                Держите тампон 20–30 минут.
                Не ешьте 2–3 часа, в первые сутки не пейте горячее.
                В первые сутки не полощите рот активно и не трогайте лунку языком.
                Не курите и не употребляйте алкоголь минимум 2 суток.
                Первые дни избегайте бани, сауны и тяжёлых физических нагрузок.
            """.trimIndent(),
            """
                Кровотечение, которое не останавливается после прижатия тампона 20–30 минут.
                Нарастающий отёк после третьих суток.
                Температура выше 38 °C на 2-е сутки и позже.
                Сильная боль, которая усиливается на 2–3-и сутки.
                Неприятный запах или привкус из лунки.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_hygiene",
            "После профессиональной гигиены",
            """
                Два часа не ешьте и не пейте красящие напитки (кофе, чай, вино).
                В течение суток возможна повышенная чувствительность зубов.
                Чистите зубы мягкой щёткой.
            """.trimIndent(),
            """
                Кровоточивость дёсен не проходит больше недели.
                Сильная боль в дёснах или отёк.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_implant",
            "После имплантации",
            """
                Прикладывайте холод к щеке по 15–20 минут в первые часы.
                Не жуйте на стороне операции, пока врач не разрешит.
                Не курите и не употребляйте алкоголь.
                Принимайте назначенные препараты по схеме врача.
            """.trimIndent(),
            """
                Кровотечение, которое не останавливается.
                Нарастающий отёк или боль после третьих суток.
                Температура выше 38 °C.
                Подвижность импланта или расхождение швов.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_whitening",
            "После отбеливания",
            """
                48 часов соблюдайте «белую диету»: без кофе, чая, красного вина, ягод, цветных соусов и курения.
                Временная чувствительность зубов — обычное явление.
            """.trimIndent(),
            """
                Сильная боль в зубах, которая не проходит больше суток.
                Ожог или белые пятна на дёснах.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_crown",
            "После установки коронки",
            """
                Не ешьте 2 часа после фиксации.
                Первые сутки не жуйте твёрдую и липкую пищу на этой стороне.
                Чистите зубы и пространство у коронки, пользуйтесь нитью или ирригатором.
            """.trimIndent(),
            """
                Коронка шатается или снялась.
                Боль при накусывании, которая не проходит.
                Отёк десны вокруг коронки.
            """.trimIndent()
        ),
        MemoTemplate(
            "after_anesthesia",
            "После местной анестезии",
            """
                Не ешьте и не пейте горячее, пока не пройдёт онемение (обычно 2–3 часа).
                Не прикусывайте онемевшие губу, щёку и язык.
            """.trimIndent(),
            """
                Онемение не проходит больше суток.
                Отёк, сыпь, затруднённое дыхание — вызывайте скорую помощь (103 или 112).
            """.trimIndent()
        )
    )
}
