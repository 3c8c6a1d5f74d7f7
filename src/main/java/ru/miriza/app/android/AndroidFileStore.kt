/*
 * Keeps named UTF-8 text files in one directory. Reads return null for absent files; writes go to
 * a temporary file that is then renamed over the target. Both methods lock on the store instance.
 */
package ru.miriza.app.android

import java.io.File
import java.io.IOException

import ru.miriza.app.core.FileStore

/** Персистентное хранилище: <filesDir>/data/<name>. */
class AndroidFileStore(private val dir: File) : FileStore {
    init {
        dir.mkdirs()
    }

    @Synchronized
    override fun read(name: String): String? {
        val f = File(dir, name)
        return if (f.isFile) f.readText(Charsets.UTF_8) else null
    }

    @Synchronized
    override fun write(name: String, text: String) {
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        val dst = File(dir, name)
        // If the first rename fails, the existing target is deleted and the rename retried once; a
        // second failure throws IOException and leaves the .tmp file behind.
        if (!tmp.renameTo(dst)) {
            dst.delete()
            if (!tmp.renameTo(dst)) throw IOException("Cannot save $name")
        }
    }
}
