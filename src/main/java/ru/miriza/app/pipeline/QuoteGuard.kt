package ru.miriza.app.pipeline

/**
 * Страж дословности цитат. Цитата считается дословной, только если её
 * нормализованная форма (нижний регистр, ё→е, пунктуация → пробел) содержится в
 * нормализованной стенограмме. Спикер-префикс `[N][роль]` снимается. Порог длины 8.
 */
object QuoteGuard {
    /**
     * A quote whose normalized length is under 8 always fails, even if it occurs in the
     * transcript.
     */
    const val MIN_LENGTH = 8
    private val nonWord = Regex("[^\\p{L}\\p{N}]+")
    /**
     * Strips a leading "[N]" and an optional bracketed role of up to 20 characters.
     */
    private val linePrefix = Regex("^\\s*\\[\\d+]\\s*(\\[[^\\]]{1,20}]\\s*)?")

    /**
     * For example, "Ёлка, да!" becomes "елка да".
     */
    fun normalize(s: String?): String =
        (s ?: "").lowercase().replace('ё', 'е').replace(nonWord, " ").trim()

    fun clean(quote: String?): String =
        (quote ?: "").trim().replace(linePrefix, "").trim()
            .trim('«', '»', '"', '“', '”', '„').trim()

    /**
     * normalizedTranscript must already be passed through normalize, or punctuation and case will
     * block matches.
     */
    fun isVerbatim(quote: String?, normalizedTranscript: String): Boolean {
        val nq = normalize(clean(quote))
        return nq.length >= MIN_LENGTH && normalizedTranscript.contains(nq)
    }
}
