/*
 * A mutable container for one section's content lists.
 */
package ru.miriza.app.pipeline

/** Один раздел документа (заголовок + его содержимое). */
class MemoSection(val title: String) {
    val paragraphs = ArrayList<String>()
    val bullets = ArrayList<String>()
    var tableHeader: List<String> = emptyList()
    val rows = ArrayList<List<String>>()
    val notes = ArrayList<String>()

    /**
     * A set tableHeader alone does not make a section non-empty.
     */
    val isEmpty get() = paragraphs.isEmpty() && bullets.isEmpty() && rows.isEmpty() && notes.isEmpty()
}
