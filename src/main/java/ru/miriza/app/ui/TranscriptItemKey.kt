/*
 * Turns a key function of (index, item) into an index-only key by looking the item up in items.
 */
package ru.miriza.app.ui

import ru.miriza.app.core.AiLine

internal class TranscriptItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<AiLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
