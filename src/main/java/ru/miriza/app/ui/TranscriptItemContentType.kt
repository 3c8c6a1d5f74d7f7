/*
 * Reads items[index], so an out-of-range index throws, then returns null, giving every row the
 * same content type.
 */
package ru.miriza.app.ui

import ru.miriza.app.core.AiLine

internal class TranscriptItemContentType(
    private val items: List<AiLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
