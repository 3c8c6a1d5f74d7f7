/*
 * Abstracts text storage keyed by name, where read may return null instead of text.
 */
package ru.miriza.app.core

interface FileStore {
    fun read(name: String): String?
    fun write(name: String, text: String)
}
