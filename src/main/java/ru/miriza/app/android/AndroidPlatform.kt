/*
 * Implements the shared Platform interface on Android. It supplies a file store under
 * filesDir/data, the HttpURLConnection transport, and the recorder and model singletons, each
 * given the application context when this object is built. It also provides the clock,
 * Russian-locale date formatting, calendar fields and device identifiers. The activity field is
 * assigned from outside; sharing, printing and the microphone permission request use it when
 * present, and otherwise fall back to the application context or do nothing.
 */
package ru.miriza.app.android

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.miriza.app.core.DateParts
import ru.miriza.app.core.FileStore
import ru.miriza.app.core.HttpTransport
import ru.miriza.app.core.Platform
import ru.miriza.app.core.Recorder
import ru.miriza.app.core.SpeechModel

/** Реализация Platform для Android. */
class AndroidPlatform(private val app: Context) : Platform {

    /** Текущая MainActivity, если есть. */
    var activity: MainActivity? = null

    override val files: FileStore =
        AndroidFileStore(File(app.filesDir, "data"))
    override val http: HttpTransport = AndroidHttp
    /**
     * Constructing this property gives AndroidRecorder its context; its start and stop read that
     * context, so this must run before either is called.
     */
    override val recorder: Recorder = AndroidRecorder.also { it.init(app) }
    override val speechModel: SpeechModel = ModelManager.also { it.init(app) }

    override fun nowMillis(): Long = System.currentTimeMillis()

    /**
     * Formats in the device's default time zone; e.g. 0L gives 01.01.1970 03:00 when the zone is
     * Moscow time.
     */
    override fun formatDateTime(epochMillis: Long): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru")).format(Date(epochMillis))

    /**
     * Any exception from the package manager, or a null versionName, yields "?".
     */
    override val appVersion: String =
        runCatching {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull() ?: "?"

    override val deviceName: String = Build.MANUFACTURER + " " + Build.MODEL

    override val platformName: String = "android"

    /**
     * Computed on first access and then cached for the life of this object.
     */
    override val deviceKey: String by lazy { DeviceKey.value(app) }

    override fun dateParts(epochMillis: Long): DateParts {
        val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
        // Calendar: 1=вс ... 7=сб → наш формат 1=пн ... 7=вс.
        val dow = c.get(Calendar.DAY_OF_WEEK).let { if (it == Calendar.SUNDAY) 7 else it - 1 }
        // Month is shifted from Calendar's 0-based value, so January gives 1; with the weekday
        // mapping above, a Sunday gives dayOfWeek 7 and a Monday gives 1.
        return DateParts(
            year = c.get(Calendar.YEAR),
            month = c.get(Calendar.MONTH) + 1,
            day = c.get(Calendar.DAY_OF_MONTH),
            dayOfWeek = dow,
            hour = c.get(Calendar.HOUR_OF_DAY),
            minute = c.get(Calendar.MINUTE),
        )
    }

    @Composable
    override fun VoiceOrb(modifier: Modifier, active: Boolean) =
        RobotHead(modifier, active)

    /** Системное «Поделиться» для текста. */
    override fun shareText(subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, subject)
        val act = activity
        // Without an activity the chooser is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (act != null) act.startActivity(chooser)
        else app.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Печать HTML через MemoPrint. */
    override fun sharePdf(html: String, fileName: String, fallbackText: String) {
        val act = activity
        // A finishing activity is treated like none, so the plain-text fallback is shared with the
        // file name as its subject.
        if (act != null && !act.isFinishing) {
            MemoPrint.print(act, html, fileName)
        } else {
            // Нет живой Activity — пускаем текст через «Поделиться».
            shareText(fileName, fallbackText)
        }
    }

    override fun checkMicrophone(onResult: (status: String, level: Float) -> Unit) =
        MicCheck.run(app, onResult)

    /** Запрашивает разрешение на микрофон через MainActivity, если она есть. */
    override fun ensureMicPermission(onGranted: () -> Unit) {
        // With no activity attached the request is dropped and onGranted is never called.
        activity?.requestMic(onGranted)
    }

    override val modelDownloadOnHome: Boolean = true
}
