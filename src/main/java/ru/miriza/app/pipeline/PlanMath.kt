package ru.miriza.app.pipeline

/** Money helpers for the treatment plan. */
object PlanMath {

    /** Exact sum of item prices in roubles. Null when the list is empty or any item carries no
     *  price. */
    fun total(amounts: List<Long?>): Long? =
        if (amounts.isEmpty() || amounts.any { it == null }) null else amounts.sumOf { it!! }

    /** "120 000 ₽" — group thousands with a non-breaking space, append the rouble sign. No
     *  locale dependence. */
    fun rub(amount: Long): String {
        val digits = amount.toString()
        val grouped = buildString {
            // A separator goes before each digit whose count of remaining digits is a multiple of
            // three. For example, 120000 gives "120 000" and 1234567 gives "1 234 567".
            digits.forEachIndexed { i, c ->
                if (i > 0 && (digits.length - i) % 3 == 0) append('\u00a0') // NBSP between thousands
                append(c)
            }
        }
        // The non-breaking space keeps the rouble sign on the same line as the number.
        return "$grouped\u00a0₽"
    }
}
