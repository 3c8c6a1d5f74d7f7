package ru.miriza.app.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Платформенные зависимости, нужные общему коду.
 */
interface Platform {
    val files: FileStore
    val speechModel: SpeechModel
    val recorder: Recorder
    val http: HttpTransport

    /** Имя платформы. */
    val platformName: String

    /** Имя устройства. */
    val deviceName: String

    /** Версия сборки приложения. */
    val appVersion: String

    /** Стабильный ключ этой установки; по умолчанию пуст. */
    val deviceKey: String get() = ""

    /** Показывать ли загрузку модели на главном экране; по умолчанию нет. */
    val modelDownloadOnHome: Boolean get() = false

    /** Текущее время в миллисекундах. */
    fun nowMillis(): Long

    fun formatDateTime(epochMillis: Long): String

    fun dateParts(epochMillis: Long): DateParts

    fun ensureMicPermission(onGranted: () -> Unit)

    /** Проверка микрофона; по умолчанию сообщает "unknown" и уровень 0. */
    fun checkMicrophone(onResult: (String, Float) -> Unit) {
        // Answers at once without using the recorder, so callers must handle "unknown" with level
        // 0.
        onResult("unknown", 0.0f)
    }

    @Composable
    fun VoiceOrb(modifier: Modifier, active: Boolean)

    /** Отправка текста в системные share-targets. */
    fun shareText(subject: String, text: String)

    /** Отправка PDF; по умолчанию отдаёт запасной текст через [shareText]. */
    fun sharePdf(html: String, fileName: String, fallbackText: String) {
        // The default drops html and passes fileName as the share subject, so only the fallback
        // text is sent.
        shareText(fileName, fallbackText)
    }
}
