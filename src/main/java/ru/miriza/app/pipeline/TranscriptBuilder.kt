package ru.miriza.app.pipeline

/**
 * Разбирает текст транскрипта в список реплик с таймингами.
 *
 * Поддерживает обе формы входа:
 *   1) plain текст — реплики в строках;
 *   2) текст, размеченный таймкодами `[HH:MM:SS] ...` — тогда берём существующие таймкоды.
 */
object TranscriptBuilder {

    /**
     * Hours take one or two digits. Minutes and seconds are not range-checked, so "[0:75:00]"
     * parses as 4500 s.
     */
    private val timed = Regex("""^\[(\d{1,2}):(\d{2}):(\d{2})]\s*(.*)$""")
    private val header = Regex("""^—\s*Запись\s+\d+\s*—$""")

    /**
     * Разбирает текст транскрипта в нумерованный список реплик.
     *
     * Заголовки-разделители (`— Запись N —`) не становятся репликами и сдвигают таймкоды
     * следующей записи за последний тайминг предыдущей (+1 с), чтобы реплики двух записей
     * не слипались во времени.
     */
    fun fromText(text: String): List<TranscriptLine> {
        val pairs = mutableListOf<Pair<Double, String>>()
        var cur = 0.0           // текущая позиция с учётом сдвигов между записями
        var offset = 0.0        // сдвиг от последнего заголовка

        for (raw in text.replace("\r\n", "\n").split('\n')) {
            val line = raw.trim()
            when {
                line.isEmpty() -> continue

                header.matches(line) -> {
                    // `cur` already includes the old offset, so the next record's timecodes
                    // restart after it. For example, a last cue at 125 s gives an offset of 126,
                    // and "[00:00:03]" then becomes 129 s.
                    offset = cur + 1.0
                    continue
                }

                else -> {
                    val m = timed.matchEntire(line)
                    if (m != null) {
                        val body = m.groupValues[4]
                        if (body.isBlank()) continue
                        val sec = m.groupValues[1].toInt() * 3600.0 +
                            m.groupValues[2].toInt() * 60.0 +
                            m.groupValues[3].toInt()
                        cur = sec + offset
                        pairs += cur to body.trim()
                    } else {
                        // An untimed line reuses the last start, or 0.0 before any timecode.
                        pairs += cur to line
                    }
                }
            }
        }

        return pairs.mapIndexed { i, (s, t) ->
            val next = pairs.getOrNull(i + 1)
            // A line ends at the next start only if that start is strictly later; otherwise it
            // ends 5 s after its own start. For starts 10, 10, 14, the first line ends at 15 and
            // the second at 14.
            val end = if (next != null && next.first > s) next.first else s + 5.0
            TranscriptLine(i + 1, s, end, t)
        }
    }
}
