package ru.miriza.app.pipeline

/**
 * Индекс нормализованного транскрипта: цитата → реплика, в которой она стоит.
 */
class TranscriptIndex(private val lines: List<TranscriptLine>) {

    /** Нормализованный транскрипт одной строкой. */
    val normalized: String

    /** Для каждого символа [normalized] — индекс реплики, из которой он пришёл. */
    private val lineAt: IntArray

    init {
        val sb = StringBuilder()
        val owner = mutableListOf<Int>()
        for ((i, line) in lines.withIndex()) {
            val norm = QuoteGuard.normalize(line.text)
            // A line that normalizes to empty adds no characters, so a quote can never resolve to
            // it.
            if (norm.isEmpty()) continue
            // The separator space belongs to the following line, so `owner` keeps exactly one
            // entry per character of `normalized`.
            if (sb.isNotEmpty()) { sb.append(' '); owner += i }
            sb.append(norm)
            repeat(norm.length) { owner += i }
        }
        normalized = sb.toString()
        lineAt = owner.toIntArray()
    }

    /** Цитата дословно содержится в транскрипте. */
    fun isVerbatim(quote: String): Boolean = QuoteGuard.isVerbatim(quote, normalized)

    /** Реплика, в которой стоит [quote], либо null. */
    fun lineOf(quote: String): TranscriptLine? {
        val needle = QuoteGuard.normalize(QuoteGuard.clean(quote))
        // Needles under QuoteGuard.MIN_LENGTH characters never resolve. Longer ones resolve to the
        // line holding their first character at the first match.
        if (needle.length < QuoteGuard.MIN_LENGTH) return null
        val pos = normalized.indexOf(needle)
        return if (pos < 0) null else lines[lineAt[pos]]
    }
}
