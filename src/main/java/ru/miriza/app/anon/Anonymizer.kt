package ru.miriza.app.anon

import ru.miriza.app.core.Patient

/**
 * Локальное обезличивание: телефон, e-mail, дата, ФИО пациента
 * со всеми падежами. Возвращает очищенный текст и число замен.
 */
object Anonymizer {

    private val endings =
        "(?:ого|его|ому|ему|ой|ей|ою|ею|ом|ем|ым|им|ых|их|ам|ям|ах|ях|а|я|ы|и|е|у|ю|ь|й)?"
    private const val NOT_LETTER_AFTER = "(?![\\p{L}\\p{N}])"
    private const val NOT_LETTER_BEFORE = "(?<![\\p{L}\\p{N}])"

    private val phone = Regex("(?:\\+7|8)[\\s\\-(]*\\d{3}[\\s\\-)]*\\d{3}[\\s\\-]*\\d{2}[\\s\\-]*\\d{2}")
    private val email = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.-]+")
    private val date = Regex("(?<![\\p{L}\\p{N}])\\d{1,2}[./]\\d{1,2}[./](?:19|20)\\d{2}(?![\\p{L}\\p{N}])")

    fun apply(text: String, patient: Patient?): AnonResult {
        var s = text
        var replaced = 0

        fun replace(re: Regex, token: String) {
            s = re.replace(s) { replaced++; token }
        }

        // Email goes first so the phone and date patterns cannot match digits inside an address.
        replace(email, "[EMAIL]")
        replace(phone, "[ТЕЛЕФОН]")
        replace(date, "[ДАТА]")

        if (patient != null) {
            val nameParts = patient.fullName.split(' ', '\t')
                .map { it.trim(',', '.', ' ') }
                .filter { it.length >= 3 } // фамилия, имя, отчество
            for (part in nameParts) {
                // Each name part counts separately: "Иванов Иван" adds 2 to replaced, though
                // merging leaves one token.
                replace(nameRegex(part), "[ПАЦИЕНТ]")
            }
            // слипшиеся подряд идущие токены сводим в один
            s = Regex("\\[ПАЦИЕНТ](?:\\s+\\[ПАЦИЕНТ])+").replace(s, "[ПАЦИЕНТ]")
        }
        return AnonResult(s, replaced)
    }

    private fun nameRegex(name: String): Regex {
        var stem = name.lowercase()
        // Only stems over three letters lose a final vowel: "Мария" becomes "мари", which then
        // matches "Марией", and "Анна" becomes "анн"; "Иван" stays whole.
        if (stem.length > 3 && "аяйьеоыи".contains(stem.last())) {
            stem = stem.dropLast(1)
        }
        // The lookarounds stop a stem from matching inside a longer word.
        val pattern = NOT_LETTER_BEFORE + Regex.escape(stem) + endings + NOT_LETTER_AFTER
        return Regex(pattern, RegexOption.IGNORE_CASE)
    }
}
