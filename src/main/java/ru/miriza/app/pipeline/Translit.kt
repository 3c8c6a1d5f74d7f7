package ru.miriza.app.pipeline

/** Транслитерация кириллицы в латинский слаг имени файла. */
object Translit {
    private val MAP: Map<Char, String> = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch",
        'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    )

    /** Слаг для одного токена имени: транслит lowercase, затем Capitalize первой буквы. Пусто → "Patient". */
    fun slug(word: String): String {
        val out = StringBuilder()
        for (ch in word.lowercase()) {
            when {
                // 'ъ' and 'ь' map to nothing, and multi-letter values expand the slug: "ёж" gives
                // "Ezh".
                ch in MAP -> out.append(MAP.getValue(ch))
                // Latin letters and digits pass through. Spaces, hyphens and all other characters
                // are dropped.
                ch in 'a'..'z' || ch in '0'..'9' -> out.append(ch)
                // прочие символы отбрасываются
            }
        }
        var s = out.toString()
        // Also reached when every character was dropped, for example a name of punctuation only.
        if (s.isEmpty()) return "Patient"
        s = s.replaceFirstChar { it.uppercaseChar() }
        return s
    }

    /** `<Фамилия>_<YYYYMMDD>_memo.pdf` — первый токен имени в транслите и дата. */
    fun memoFileName(patientFullName: String, date: SimpleDate): String {
        // A blank name yields "" here, so the slug falls back to "Patient".
        val word = patientFullName.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
        // Month and day are zero-padded to two digits (3 → "03"). The year is written as is.
        val mm = if (date.month < 10) "0" else ""
        val dd = if (date.day < 10) "0" else ""
        val ymd = "${date.year}$mm${date.month}$dd${date.day}"
        return "${slug(word)}_${ymd}_memo.pdf"
    }
}
