/*
 * Validates a two-digit FDI tooth code and turns it into a Russian description. describe trims the
 * input, checks it against the regex, splits it into quadrant and position digits, and picks the
 * permanent or milk name list. Milk quadrants 5–8 reuse the jaw sides of 1–4.
 */
package ru.miriza.app.pipeline

/** FDI tooth-number validation and description. */
object Fdi {
    private val QUADRANTS = mapOf(
        1 to "верхняя челюсть справа",
        2 to "верхняя челюсть слева",
        3 to "нижняя челюсть слева",
        4 to "нижняя челюсть справа",
    )

    private val PERMANENT = listOf(
        "центральный резец", "боковой резец", "клык",
        "первый малый коренной зуб (премоляр)", "второй малый коренной зуб (премоляр)",
        "первый большой коренной зуб (моляр)", "второй большой коренной зуб (моляр)",
        "зуб мудрости",
    )

    private val MILK = listOf(
        "центральный резец", "боковой резец", "клык",
        "первый коренной зуб", "второй коренной зуб",
    )

    /**
     * Quadrants 1–4 allow positions 1–8, and 5–8 allow only 1–5, so the list lookups below stay in
     * range.
     */
    private val FDI = Regex("""^([1-4][1-8]|[5-8][1-5])$""")

    fun isValid(fdi: String): Boolean = FDI.matches(fdi.trim())

    /** "зуб 13 — клык, верхняя челюсть справа" or "зуб 54 — молочный первый коренной
     *  зуб, верхняя челюсть справа". Returns the trimmed input if invalid. */
    fun describe(fdi: String): String {
        val f = fdi.trim()
        if (!isValid(f)) return f
        val q = f[0].digitToInt()
        val t = f[1].digitToInt()
        return if (q <= 4) {
            val name = PERMANENT[t - 1]
            "зуб $f — $name, ${QUADRANTS.getValue(q)}"
        } else {
            // For example, "54" gives q=5 and t=4, so MILK[3] and quadrant 1.
            val name = MILK[t - 1]
            "зуб $f — молочный $name, ${QUADRANTS.getValue(q - 4)}"
        }
    }
}
