package ru.miriza.app.pipeline

/**
 * Reversible de-identifier: replaces personal data in text with labels and can restore it.
 *
 * Each entity gets a stable label like [ИМЯ 1.2] where the first number is the entity
 * within its category (one per distinct person/phone/…) and the second is the surface form
 * seen, in order of appearance, so Russian declension round-trips losslessly.
 *
 * The label → surface map is used both to substitute originals back into a text ([reidentify])
 * and to re-apply the SAME labels to further text via [fromMap].
 *
 * [forPatient] takes the patient's name to recognize its inflected forms; [fromMap] rebuilds
 * a de-identifier from a previously produced label map.
 */
class Deidentifier private constructor(private val patientParts: List<String>) {

    private class Entity(val key: String, val forms: MutableList<String> = mutableListOf())
    private data class Span(val start: Int, val end: Int, val category: String, val key: String, val priority: Int)

    private val entities = linkedMapOf<String, MutableList<Entity>>()

    private val nameRegexes: List<Pair<Int, Regex>> = patientParts.mapIndexed { i, p -> i to nameRegex(p) }

    /** Total entity mentions replaced since creation. */
    var replaced = 0
        private set

    /** entity label ("[ИМЯ 1.2]") → surface form, for [reidentify]. */
    val map: Map<String, String>
        get() = buildMap {
            for ((category, list) in entities) {
                list.forEachIndexed { ei, ent ->
                    ent.forms.forEachIndexed { fi, form -> put(label(category, ei + 1, fi + 1), form) }
                }
            }
        }

    fun process(text: String): String {
        if (text.isEmpty()) return text
        val spans = mutableListOf<Span>()

        // Literal reuse of previously registered surface forms.
        for ((category, list) in entities) {
            for (ent in list) for (form in ent.forms) {
                // Forms seen before, or restored by fromMap, get their old label even when no
                // detector would match them now. The entity key makes register find the same
                // entity.
                add(text, spans, Regex(NOT_LETTER_BEFORE + Regex.escape(form) + NOT_LETTER_AFTER), category, 0) { ent.key }
            }
        }

        add(text, spans, EMAIL, CAT_EMAIL, 1) { it.value.lowercase() }
        add(text, spans, SNILS, CAT_SNILS, 2) { digits(it.value) }
        // The span is the whole match, including the word and separators. Only the key comes from
        // the digits in group 1.
        add(text, spans, SNILS_WORD, CAT_SNILS, 2) { digits(it.groupValues[1]) }
        add(text, spans, POLICY, CAT_POLICY, 3) { digits(it.value) }
        add(text, spans, PASSPORT, CAT_PASSPORT, 4) { digits(it.value) }
        // Keeping the last ten digits makes "+7 912 345-67-89" and "89123456789" share the key
        // "9123456789", so they are one entity.
        add(text, spans, PHONE, CAT_PHONE, 5) { digits(it.value).takeLast(10) }
        // Ten digits starting with 9 and no prefix get the same key as PHONE matches for that
        // number.
        add(text, spans, PHONE_BARE, CAT_PHONE, 5) { digits(it.value).takeLast(10) }
        add(text, spans, DATE_NUM, CAT_DATE, 6) { digits(it.value) }
        add(text, spans, DATE_WORDS, CAT_DATE, 6) { it.value.lowercase() }
        for ((idx, rx) in nameRegexes) {
            // Each name part is its own entity, keyed by its position.
            add(text, spans, rx, CAT_PATIENT, 7) { "pt:$idx" }
        }

        // Capitalized words: known given names, patronymics and surname forms.
        for (m in WORD.findAll(text)) {
            val word = m.value
            if (!word.first().isUpperCase()) continue
            val atStart = sentenceStart(text, m.range.first)
            val key = nameKey(word, atStart)
            if (key != null) spans += Span(m.range.first, m.range.last + 1, CAT_NAME, key, 8)
        }

        if (spans.isEmpty()) return text

        // Lower priority numbers win at the same start, and longer spans break ties, so forms
        // already registered (priority 0) beat every detector and detectors beat the name
        // heuristics (8).
        spans.sortWith(compareBy<Span> { it.start }.thenBy { it.priority }.thenByDescending { it.end - it.start })

        val out = StringBuilder()
        var cursor = 0
        for (s in spans) {
            // The greedy left-to-right pass drops any span starting inside one already emitted. A
            // later, longer match never displaces an earlier one.
            if (s.start < cursor) continue // overlaps something already taken
            out.append(text, cursor, s.start)
            val surface = text.substring(s.start, s.end)
            out.append(register(s.category, s.key, surface))
            // Every substitution is counted, including repeats of known forms.
            replaced++
            cursor = s.end
        }
        out.append(text, cursor, text.length)
        return out.toString()
    }

    private fun add(
        text: String, spans: MutableList<Span>, rx: Regex, category: String, priority: Int,
        keyOf: (MatchResult) -> String?,
    ) {
        for (m in rx.findAll(text)) {
            val key = keyOf(m) ?: continue
            spans += Span(m.range.first, m.range.last + 1, category, key, priority)
        }
    }

    private fun register(category: String, key: String, surface: String): String {
        val list = entities.getOrPut(category) { mutableListOf() }
        var ei = list.indexOfFirst { it.key == key }
        // A new entity takes the next number in its category, and numbering is 1-based.
        if (ei < 0) { list.add(Entity(key)); ei = list.lastIndex }
        val ent = list[ei]
        var fi = ent.forms.indexOf(surface)
        if (fi < 0) { ent.forms.add(surface); fi = ent.forms.lastIndex }
        return label(category, ei + 1, fi + 1)
    }

    /** Identity key for a capitalized word, or null if it's not a name we recognize. */
    private fun nameKey(word: String, atSentenceStart: Boolean): String? {
        // ё is folded to е before the dictionary lookup.
        val lower = word.lowercase().replace('ё', 'е')
        NameDictionary.baseOf(lower)?.let { base ->
            if (atSentenceStart && base in AMBIGUOUS_NAMES) return null
            return "f:$base"
        }
        // The key drops the suffix, so "Ивановичем" and "Ивановна" both give "p:иван".
        PATRONYMIC.matchEntire(word)?.let { return "p:${it.groupValues[1].lowercase()}" }
        // Surname patterns are skipped at sentence start, where any word is capitalized, and for
        // words shorter than five letters.
        if (atSentenceStart || word.length < 5 || lower in SURNAME_STOP) return null
        if (DRUG_ENDINGS.any { lower.endsWith(it) }) return null
        // The key is stem plus suffix without the case ending, so "Сидоров", "Сидорова" and
        // "Сидоровым" all give "s:сидоров".
        SURNAME_OV.matchEntire(word)?.let { return "s:${it.groupValues[1].lowercase()}${it.groupValues[2].lowercase()}" }
        SURNAME_SKY.matchEntire(word)?.let { return "s:${it.groupValues[1].lowercase()}${it.groupValues[2].lowercase()}" }
        return null
    }

    /** Identity key for a prior-label form being re-registered. */
    private fun keyFor(category: String, form: String): String? = when (category) {
        CAT_PHONE -> digits(form).takeLast(10)
        CAT_DATE -> if (form.any { it.isLetter() }) form.lowercase() else digits(form)
        CAT_EMAIL -> form.lowercase()
        CAT_PATIENT -> nameRegexes.firstOrNull { it.second.matches(form) }?.let { "pt:${it.first}" }
        CAT_NAME -> nameKey(form, atSentenceStart = false)
        else -> digits(form)
    }

    private fun sentenceStart(text: String, at: Int): Boolean {
        var i = at - 1
        // Spaces, quotes, brackets and dashes are skipped backwards. Text start or terminal
        // punctuation or a colon before them marks a sentence start.
        while (i >= 0 && (text[i].isWhitespace() || text[i] in "«\"„“(—–-")) i--
        return i < 0 || text[i] in ".!?…:"
    }

    companion object {
        // Text-based "not inside a word" guards.
        private const val NOT_LETTER_BEFORE = "(?<![\\p{L}\\p{N}])"
        private const val NOT_LETTER_AFTER = "(?![\\p{L}\\p{N}])"

        // Optional Russian case endings after a patient name root.
        private const val ENDINGS = "(?:ого|его|ому|ему|ой|ей|ою|ею|ом|ем|ым|им|ых|их|ам|ям|ах|ях|а|я|ы|и|е|у|ю|ь|й)?"
        private const val MONTHS = "января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря"

        private val EMAIL = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.-]*\\w")
        private val SNILS = Regex("(?<!\\d)\\d{3}-\\d{3}-\\d{3}[ -]\\d{2}(?!\\d)")
        private val SNILS_WORD = Regex("(?iu)снилс\\D{0,12}(\\d[\\d -]{9,14}\\d)")
        private val POLICY = Regex("(?<!\\d)\\d{4}\\s?\\d{4}\\s?\\d{4}\\s?\\d{4}(?!\\d)")
        private val PASSPORT = Regex("(?<!\\d)\\d{2}\\s?\\d{2}\\s\\d{6}(?!\\d)")
        private val PHONE = Regex("(?:\\+7|(?<!\\d)8)[\\s\\-(]*\\d{3}[\\s\\-)]*\\d{3}[\\s\\-]*\\d{2}[\\s\\-]*\\d{2}(?!\\d)")
        private val PHONE_BARE = Regex("(?<!\\d)9\\d{9}(?!\\d)")
        private val DATE_NUM = Regex("(?<!\\d)\\d{1,2}[./]\\d{1,2}[./](?:19|20)\\d{2}(?!\\d)")
        private val DATE_WORDS = Regex("(?iu)(?<!\\d)\\d{1,2}\\s+(?:$MONTHS)\\s+(?:19|20)\\d{2}(?:\\s*(?:года|г\\.))?")

        private val WORD = Regex("[А-ЯЁа-яё]+(?:-[А-ЯЁа-яё]+)?")
        private val PATRONYMIC = Regex(
            "^([А-ЯЁ][а-яё]+?)(?:ович|евич|овна|евна|ична|инична)(?:а|у|ем|е|ы|ой)?$",
        )
        private val SURNAME_OV = Regex(
            "^([А-ЯЁ][а-яё]{2,}?)(ов|ев|ёв|ин|ын)(?:а|у|ым|ой|е|ых|ыми|ою)?$",
        )
        private val SURNAME_SKY = Regex(
            "^([А-ЯЁ][а-яё]{2,}?)(ск|цк)(?:ий|ого|ому|им|ом|ая|ой|ую|ие|их|ими)$",
        )
        // Lower-cased words that look like surnames but are never treated as such.
        private val SURNAME_STOP = setOf(
            "кетанов", "аспирин", "анальгин", "пенталгин", "супрастин", "диазолин",
            "метформин", "гепарин", "варфарин", "инсулин", "аугментин",
            "москва", "питер", "петербург", "россия", "господин", "госпожа",
            "магазин", "бензин", "витамин", "кофеин", "никотин", "ультракаин", "убистезин",
            "септанест",
        )

        // Russian given names that are also common ordinary words: never treated as names
        // at sentence start.
        private val AMBIGUOUS_NAMES = setOf(
            "вера", "надежда", "любовь", "роза", "лев", "слава", "лука", "ника", "майя", "злата",
        )
        // Drug-name suffixes: words ending in these are not surnames.
        private val DRUG_ENDINGS = listOf(
            "мицин", "циклин", "циллин", "флоксацин", "каин", "фрин", "морфин", "тамин",
        )

        /**
         * The case, spacing and "." or "," separator are lenient, and a missing form number means
         * form 1.
         */
        private val RELABEL = Regex("""\[\s*(ПАЦИЕНТ|ИМЯ|ТЕЛЕФОН|EMAIL|ДАТА|СНИЛС|ПОЛИС|ПАСПОРТ)\s*(\d+)(?:\s*[.,]\s*(\d+))?\s*]""", RegexOption.IGNORE_CASE)
        /**
         * Only the exact format produced by label is accepted here.
         */
        private val ANY_LABEL = Regex("""\[(ПАЦИЕНТ|ИМЯ|ТЕЛЕФОН|EMAIL|ДАТА|СНИЛС|ПОЛИС|ПАСПОРТ) (\d+)\.(\d+)]""")

        /** Restore surface forms into text that contains labels; unknown labels stay as-is. */
        fun reidentify(text: String, map: Map<String, String>): String {
            if (text.isEmpty() || map.isEmpty()) return text
            return RELABEL.replace(text) { m ->
                val cat = m.groupValues[1].uppercase()
                val n = m.groupValues[2]; val mm = m.groupValues[3]
                val key = if (mm.isNotEmpty()) "[$cat $n.$mm]" else "[$cat $n.1]"
                // An unknown form number falls back to form 1 of the same entity, then to the text
                // unchanged.
                map[key] ?: map["[$cat $n.1]"] ?: m.value
            }
        }

        fun label(category: String, n: Int, m: Int) = "[$category $n.$m]"

        const val CAT_PATIENT = "ПАЦИЕНТ"
        const val CAT_NAME = "ИМЯ"
        const val CAT_PHONE = "ТЕЛЕФОН"
        const val CAT_EMAIL = "EMAIL"
        const val CAT_DATE = "ДАТА"
        const val CAT_SNILS = "СНИЛС"
        const val CAT_POLICY = "ПОЛИС"
        const val CAT_PASSPORT = "ПАСПОРТ"

        /** Build for a patient whose name parts are matched in all their inflected forms. */
        fun forPatient(patientFullName: String?): Deidentifier {
            val parts = patientFullName.orEmpty()
                .split(' ', '\t', ',')
                .map { it.trim('.', ' ') }
                .filter { it.length >= 3 }
            return Deidentifier(parts)
        }

        /** Rebuild from a label → surface map such as the one returned by [map]. */
        fun fromMap(map: Map<String, String>, patientFullName: String?): Deidentifier {
            val d = forPatient(patientFullName)
            val parsed = map.entries.mapNotNull { (label, form) -> ANY_LABEL.matchEntire(label)?.let { Triple(it, form, label) } }
                .sortedWith(compareBy({ it.first.groupValues[1] }, { it.first.groupValues[2].toInt() }, { it.first.groupValues[3].toInt() }))
            for ((m, form, _) in parsed) {
                val cat = m.groupValues[1]; val n = m.groupValues[2].toInt()
                val list = d.entities.getOrPut(cat) { mutableListOf() }
                // Placeholder entities keep entity n at index n-1 when lower numbers are absent
                // from the map.
                while (list.size < n - 1) list.add(Entity("restored:$cat:${list.size + 1}"))
                // The identity key is recomputed so new mentions in later text join this entity.
                // Without a key, a placeholder is used.
                if (list.size < n) list.add(Entity(d.keyFor(cat, form) ?: "restored:$cat:$n"))
                // Form m lands at index m-1 only when form numbers run from 1 without gaps.
                list[n - 1].forms.add(form)
            }
            return d
        }

        /** Regex that matches any inflected form of a single name part. */
        private fun nameRegex(name: String): Regex {
            // For parts longer than three letters one final vowel or soft sign is dropped:
            // "Петрова" → "петров", which with ENDINGS matches "Петрову" and "Петровой".
            val root = name.lowercase().let { if (it.length > 3 && it.last() in "аяйьеоыи") it.dropLast(1) else it }
            return Regex("$NOT_LETTER_BEFORE${Regex.escape(root)}$ENDINGS$NOT_LETTER_AFTER", RegexOption.IGNORE_CASE)
        }

        private fun digits(s: String) = s.filter { it.isDigit() }
    }
}
