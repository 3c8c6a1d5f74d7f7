/*
 * Maps an inflected Russian first name back to its nominative form. A fixed word list is expanded
 * once, on the first lookup, into a table from each generated case form to the name's lowercase
 * base, with «ё» replaced by «е». Lookups apply the same normalization to the input word.
 * caseForms picks the set of case forms from the name's ending.
 */
package ru.miriza.app.pipeline

/**
 * Словарь русских имён: по падежной форме слова находит имя
 * в именительном падеже.
 */
object NameDictionary {

    /** Имена в именительном падеже. */
    private val NAMES = """
        Агата Азат Айгуль Айдар Аким Александр Александра Алексей
        Алена Алина Алиса Алла Альберт Альбина Алёна Амина Анастасия
        Анатолий Ангелина Андрей Андрюша Анна Антон Антонина Аня
        Арина Аркадий Арсений Артем Артур Артём Асель Ахмед Богдан
        Борис Боря Вадик Вадим Валентин Валентина Валерий Валерия
        Валя Ваня Варвара Варя Василий Василиса Вася Венера
        Вениамин Вера Вероника Вика Виктор Виктория Виолетта Виталий
        Витя Владимир Владислав Владислава Вова Володя Всеволод
        Вячеслав Галина Галя Гена Геннадий Георгий Герман Глеб Гоша
        Григорий Гриша Гульнара Давид Даниил Данил Даня Дарья Даша
        Демид Денис Диана Дима Динара Дмитрий Ева Евгений
        Евгения Егор Екатерина Елена Елизавета Елисей Ефим Жанна
        Женя Зарина Захар Зина Зинаида Злата Зоя Иван
        Игорь Изабелла Ильдар Илья Илюша Инна Иосиф Ира Ирина
        Камила Камиль Карина Катя Кира Кирилл Коля Константин
        Костя Кристина Ксения Ксюша Лариса Лев Лейла Лена
        Леонид Леша Лиана Лида Лидия Лиза Лилия Луиза Лука Люба
        Любовь Люда Людмила Лёва Лёня Лёша Магомед Майя Макс Максим
        Марат Маргарита Марина Мария Марк Матвей Маша Милана
        Мирон Мирослава Михаил Миша Мурат Надежда Надя Назар
        Настя Наталия Наталья Наташа Нелли Нестор Ника Никита
        Николай Нина Нонна Оксана Олег Олежек Олеся Ольга Оля
        Остап Павел Паша Петр Петя Платон Полина Поля Прохор
        Пётр Раиса Расул Регина Римма Ринат Рита Роберт Родион
        Роза Рома Роман Ростислав Руслан Рустам Савелий Самуил
        Саша Света Светлана Святослав Семен Семён Сергей Сережа
        Серёжа Слава Снежана Соня София Софья Станислав Станислава
        Степан Стефания Стёпа Тагир Таисия Тамара Таня Татьяна
        Тима Тимофей Тимур Тихон Толя Тома Тоша Ульяна Федор Федя
        Филипп Фёдор Харитон Шамиль Шура Эвелина Эдуард Элина
        Эльвира Эльдар Эмилия Эмиль Эрик Юлия Юля Юра Юрий Яков
        Яна Ярик Ярослав Ярослава
    """.trimIndent().split(Regex("\\s+")).filter { it.isNotBlank() }

    /** (нижний регистр падежной формы) → именительный канон. */
    private val forms: Map<String, String> by lazy {
        val map = HashMap<String, String>()
        for (n in NAMES) {
            // Folding ё to е makes «Алёна» and «Алена» share the base «алена».
            val base = n.lowercase().replace('ё', 'е')
            // putIfAbsent lets the name listed earlier keep a shared form: «александра» is first
            // produced as the genitive of «александр», so it resolves to «александр».
            for (f in caseForms(base)) map.putIfAbsent(f, base)
        }
        map
    }

    /** Канон слова-имени (или null, если это не имя). */
    fun baseOf(lowerWord: String): String? = forms[lowerWord.lowercase().replace('ё', 'е')]

    /** Падежные формы имени по его окончанию. */
    internal fun caseForms(base: String): List<String> {
        // Each branch except the fixed «лев» and «павел» lists and the consonant case builds its
        // forms from the base minus its last letter.
        val stem = base.dropLast(1)
        // For names in «а», after ж, ш, щ, ч or ц the instrumental ends in «ей»: «маша» gives «машей».
        val instrumentalVowel = if (stem.isNotEmpty() && stem.last() in "жшщчц") "е" else "о"
        return when {
            // This branch is checked before the «я» branch, which would give «марие»; «мария»
            // yields «марии», «марию», «марией», «мариею».
            base.endsWith("ия") -> listOf(base, stem + "и", stem + "ю", stem + "ей", stem + "ею")
            base.endsWith("а") -> listOf(
                base,
                stem + (if (stem.isNotEmpty() && stem.last() in "гкхжшщч") "и" else "ы"),
                stem + "е", stem + "у",
                stem + instrumentalVowel + "й", stem + instrumentalVowel + "ю",
            )
            base.endsWith("я") -> listOf(base, stem + "и", stem + "е", stem + "ю", stem + "ей", stem + "ею")
            // «андрей» gives «андрея», «андрею», «андреем», «андрее».
            base.endsWith("й") || base.endsWith("ь") -> listOf(base, stem + "я", stem + "ю", stem + "ем", stem + "е")
            // The vowel «е» drops out when «лев» and «павел» decline, so these names need explicit
            // lists.
            base == "лев" -> listOf("лев", "льва", "льву", "львом", "льве")
            base == "павел" -> listOf("павел", "павла", "павлу", "павлом", "павле")
            base.endsWith("ья") -> listOf(base, stem + "и", stem + "е", stem + "ю", stem + "ей")
            else -> listOf(base, base + "а", base + "у", base + "ом", base + "е") // имена на согласный: «Иван», «Федор»
        }
    }
}
