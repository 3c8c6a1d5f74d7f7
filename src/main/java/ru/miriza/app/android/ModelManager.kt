/*
 * The speech model on the phone: its files (SpeechConfig.MODEL_FILES) live in their own folder
 * under the app's files. download fetches the .tar.bz2 archive on a "model-download" thread, trying
 * the addresses in order and resuming a partial file, checks the archive's size and SHA-256,
 * unpacks the model files into a staging folder, checks each file's size and SHA-256 and only then
 * puts the folder in place. Progress, errors and the installed flag are published through state.
 */
package ru.miriza.app.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import ru.miriza.app.core.SpeechModel
import ru.miriza.app.core.SpeechModelState

/** Модель распознавания на телефоне: проверка, скачивание и установка. */
object ModelManager : SpeechModel {
    /**
     * What is fetched and how it is checked; SpeechConfig's constants by default, so a test can
     * point them at a small archive.
     */
    var archiveUrls: List<String> = SpeechConfig.MODEL_ARCHIVE_URLS
    var archiveSize: Long = SpeechConfig.MODEL_ARCHIVE_SIZE
    var archiveSha256: String = SpeechConfig.MODEL_ARCHIVE_SHA256
    var fileSha256: Map<String, String> = SpeechConfig.MODEL_FILES
    var fileSizes: Map<String, Long> = SpeechConfig.MODEL_FILE_SIZES

    private lateinit var app: Context
    private val _state = MutableStateFlow(SpeechModelState())
    override val state: StateFlow<SpeechModelState> = _state

    fun init(context: Context) {
        app = context.applicationContext
        refresh()
    }

    private fun dir(context: Context) = File(context.filesDir, SpeechConfig.MODEL_LOCAL_DIR)

    fun file(context: Context, name: String): File = File(dir(context), name)

    /** Every model file is in place with its expected size. */
    fun isInstalled(context: Context): Boolean =
        fileSha256.keys.all { file(context, it).let { f -> f.isFile && f.length() == fileSizes[it] } }

    /** A running download keeps its text and progress. */
    override fun refresh() {
        _state.update { it.copy(installed = isInstalled(app)) }
    }

    /** Does nothing while a download runs or the model is installed. */
    override fun download() {
        synchronized(this) {
            if (_state.value.busy || isInstalled(app)) return
            _state.value = SpeechModelState(busy = true, progress = 0f, text = "Скачивание модели…")
        }
        kotlin.concurrent.thread(name = "model-download") {
            val error = try {
                install()
                null
            } catch (e: Exception) {
                e.message ?: "Не удалось скачать модель"
            }
            _state.value = SpeechModelState(installed = isInstalled(app), text = error.orEmpty())
        }
    }

    private fun install() {
        val part = File(app.filesDir, SpeechConfig.MODEL_LOCAL_DIR + ".tar.bz2.part")
        fetch(part)
        if (part.length() != archiveSize || sha256(part.inputStream()) != archiveSha256) {
            // A wrong archive is never resumed: the next download starts over.
            part.delete()
            throw IOException("Архив модели повреждён, скачайте его заново")
        }
        _state.update { it.copy(progress = -1f, text = "Распаковка модели…") }
        val staging = File(app.filesDir, SpeechConfig.MODEL_LOCAL_DIR + ".tmp")
        staging.deleteRecursively()
        staging.mkdirs()
        TarArchiveInputStream(BZip2CompressorInputStream(part.inputStream().buffered())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                // The archive's own folder is dropped; files other than the model's are skipped.
                val name = entry.name.substringAfterLast('/')
                if (entry.isDirectory || name !in fileSha256) continue
                File(staging, name).outputStream().use { tar.copyTo(it) }
            }
        }
        for ((name, hash) in fileSha256) {
            val f = File(staging, name)
            if (!f.isFile || f.length() != fileSizes[name] || sha256(f.inputStream()) != hash) {
                staging.deleteRecursively()
                part.delete()
                throw IOException("Файл модели $name повреждён, скачайте её заново")
            }
        }
        val target = dir(app)
        target.deleteRecursively()
        if (!staging.renameTo(target)) throw IOException("Не удалось установить модель")
        part.delete()
    }

    /**
     * Brings [part] to the archive's size: up to DOWNLOAD_ATTEMPTS tries over the addresses in
     * order, each resuming from what is already on disk; a stalled read fails the try.
     */
    private fun fetch(part: File) {
        var last: Exception? = null
        for (attempt in 0 until SpeechConfig.DOWNLOAD_ATTEMPTS) {
            if (part.length() >= archiveSize) return
            try {
                fetchFrom(archiveUrls[attempt % archiveUrls.size], part)
            } catch (e: IOException) {
                last = e
            }
        }
        if (part.length() < archiveSize) throw IOException("Не удалось скачать модель: ${last?.message ?: "обрыв связи"}", last)
    }

    private fun fetchFrom(url: String, part: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = SpeechConfig.DOWNLOAD_STALL_MS
            conn.readTimeout = SpeechConfig.DOWNLOAD_STALL_MS
            val have = part.length()
            if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
            // 206 continues the partial file; 200 sends the whole archive again.
            val append = when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_PARTIAL -> true
                HttpURLConnection.HTTP_OK -> false
                else -> throw IOException("HTTP $code")
            }
            var done = if (append) have else 0L
            java.io.FileOutputStream(part, append).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        _state.update { it.copy(progress = (done.toFloat() / archiveSize).coerceIn(0f, 1f)) }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        input.use {
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
