/*
 * Holds a Gregorian date as plain year, month and day and does day arithmetic by converting to a
 * count of days since 1970-01-01 and back. epochDay and ofEpochDay are inverse conversions over
 * 400-year eras of 146097 days, with years shifted to start in March so the leap day falls last.
 * Ordering and plusDays go through that count, while plusMonths works on a month index and clamps
 * the day.
 */
package ru.miriza.app.pipeline

/** Календарная дата без `LocalDate`: чистая календарная математика. */
data class SimpleDate(val year: Int, val month: Int, val day: Int) : Comparable<SimpleDate> {
    /** Дни от 1970-01-01. */
    val epochDay: Long
        get() {
            // January and February count toward the previous year.
            val y = (if (month <= 2) year - 1 else year).toLong()
            // Floors the division for negative years.
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = y - era * 400
            val mp = ((month + 9) % 12).toLong()
            val doy = (153 * mp + 2) / 5 + day - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            // Check: 1970-01-01 gives y=1969, era 4, yoe 369, doy 306, doe 135080, so
            // 584388+135080-719468 = 0.
            return era * 146097 + doe - 719468
        }

    /** ISO day-of-week: понедельник=1 … воскресенье=7. */
    val dayOfWeek: Int get() = (((epochDay + 3) % 7 + 7) % 7 + 1).toInt()

    fun plusDays(n: Long): SimpleDate = ofEpochDay(epochDay + n)

    /**
     * Month arithmetic with clamping: 31.01.2024 plus one month gives index 24289, year 2024,
     * month 2, day clamped to 29.
     */
    fun plusMonths(n: Int): SimpleDate {
        val total = year * 12 + (month - 1) + n
        val y = total / 12
        val m = total % 12 + 1
        return SimpleDate(y, m, day.coerceAtMost(lengthOfMonth(y, m)))
    }

    fun format(): String = "${two(day)}.${two(month)}.$year"

    override fun compareTo(other: SimpleDate): Int = epochDay.compareTo(other.epochDay)

    companion object {
        fun ofEpochDay(epochDay: Long): SimpleDate {
            val z = epochDay + 719468
            val era = (if (z >= 0) z else z - 146096) / 146097
            val doe = z - era * 146097
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
            val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
            return SimpleDate((y + if (m <= 2) 1 else 0).toInt(), m, d)
        }

        fun lengthOfMonth(y: Int, m: Int): Int = when (m) {
            2 -> if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) 29 else 28
            4, 6, 9, 11 -> 30; else -> 31
        }

        fun parse(s: String): SimpleDate? {
            // Accepts d.m.yy through dd.mm.yyyy with surrounding spaces; a two-digit year is read
            // as 2000+yy, so "5.3.24" is 05.03.2024.
            val m = Regex("^\\s*(\\d{1,2})\\.(\\d{1,2})\\.(\\d{2}|\\d{4})\\s*$").matchEntire(s) ?: return null
            val (d, mo, yRaw) = m.destructured
            val y = if (yRaw.length == 2) 2000 + yRaw.toInt() else yRaw.toInt()
            val month = mo.toInt(); val day = d.toInt()
            // Rejects impossible dates such as 30.02 or month 13.
            if (month !in 1..12 || day !in 1..lengthOfMonth(y, month)) return null
            return SimpleDate(y, month, day)
        }

        private fun two(v: Int): String = if (v < 10) "0$v" else v.toString()
    }
}
